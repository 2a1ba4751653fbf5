/*
 * Opens a TargetDataLine in the default capture format on the mixer that ClientExtensions maps the
 * device ID to. It wraps the line in a SoundStream whose reads never wait for data. Closing that
 * stream closes the line. The device list and the default device ID also come from
 * ClientExtensions.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.ByteArraySegment;
import com.ixvara.screenconnect.MessagePreparerListener;
import com.ixvara.screenconnect.Services;
import com.ixvara.screenconnect.SoundCapturer;
import com.ixvara.screenconnect.SoundFormat;

import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The program's SoundCapturer over Java Sound: a capture device is a mixer with a TargetDataLine,
 * read in SoundFormat.DEFAULT_CAPTURE_FORMAT.
 */
public class JavaSoundCapturer extends SoundCapturer {

    public JavaSoundCapturer(final MessagePreparerListener messagePreparerListener, final Listener listener) {
        super(messagePreparerListener, listener);
    }

    @Override
    protected SoundStream openStream(final String deviceID, final boolean tryEchoCancellation) throws Exception {
        AudioFormat format = ClientExtensions.convertSoundFormat(SoundFormat.DEFAULT_CAPTURE_FORMAT);
        final TargetDataLine line = (TargetDataLine) AudioSystem.getMixer(ClientExtensions.getMixerInfoFromDeviceID(deviceID))
                .getLine(new DataLine.Info(TargetDataLine.class, format));
        line.open(format);
        // The line collects nothing until it is started, so it is started before any read.
        line.start();

        return new SoundStream() {
            @Override
            public int read(final ByteArraySegment data) {
                // Takes only what the line already holds, so a line without data gives 0 at once.
                int count = Math.min(line.available(), data.count);
                // Rounds the count down to whole frames, as TargetDataLine.read requires. With
                // 4-byte frames, 10 available bytes read 8, and 3 available bytes read 0.
                count -= count % SoundFormat.DEFAULT_CAPTURE_FORMAT.getBytesPerFrame();
                return line.read(data.array, data.offset, count);
            }

            @Override
            public void close() {
                line.close();
            }
        };
    }

    @Override
    public List<Services.SoundDeviceInfo> getDevices() {
        return ClientExtensions.getSoundDeviceInfos(false);
    }

    @Override
    public String tryGetDefaultDeviceID() {
        return ClientExtensions.tryGetDefaultSoundDeviceID(false);
    }
}
