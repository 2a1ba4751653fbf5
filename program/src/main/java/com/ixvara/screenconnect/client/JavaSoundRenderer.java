package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.SoundFormat;
import com.ixvara.screenconnect.SoundRenderer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The program's SoundRenderer over Java Sound: plays on the default device's SourceDataLine in
 * SoundFormat.DEFAULT_RENDER_FORMAT, opened for each run of the renderer.
 */
public class JavaSoundRenderer extends SoundRenderer {

    private SourceDataLine line;

    @Override
    protected void run() throws Throwable {
        AudioFormat format = ClientExtensions.convertSoundFormat(SoundFormat.DEFAULT_RENDER_FORMAT);
        this.line = AudioSystem.getSourceDataLine(format);
        // The renderer fills up to 750 ms and one message more into the stopped line before it
        // starts it, so the line holds a second.
        this.line.open(format, SoundFormat.DEFAULT_RENDER_FORMAT.getNumBytesForMilliseconds(1000));
        try {
            super.run();
        } finally {
            this.line.close();
        }
    }

    @Override
    protected void start() {
        this.line.start();
    }

    @Override
    protected void stop() {
        this.line.stop();
    }

    @Override
    protected void drain(final long frameCount) {
        this.line.drain();
    }

    @Override
    protected void write(final byte[] data, final int offset, final int length) {
        this.line.write(data, offset, length);
    }

    @Override
    protected long getFramePosition() {
        return this.line.getLongFramePosition();
    }
}
