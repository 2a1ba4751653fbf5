package com.ixvara.screenconnect.stubs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sound from a guest's capture device to a host's playback device, through the relay stand-in and
 * the Java Sound device stand-in.
 */
public class SoundJobTest {

    private static final int RATE = 11025;

    @TempDir
    Path directory;

    /**
     * Silence, a sweeping tone, silence, another tone, silence: 8-bit unsigned samples.
     */
    private static byte[] makeSound(List<byte[]> bursts) {
        byte[] samples = new byte[RATE * 4];
        Arrays.fill(samples, (byte) 0x80);
        int[][] spans = { { RATE * 4 / 10, RATE }, { RATE * 22 / 10, RATE } };
        for (int[] span : spans) {
            double phase = 0;
            for (int i = 0; i < span[1]; i++) {
                phase += 2 * Math.PI * (300 + 600.0 * i / span[1]) / RATE;
                samples[span[0] + i] = (byte) (0x80 + (int) Math.round(100 * Math.sin(phase)));
            }
            // The middle half of each burst comes out as it went in (its edges may be faded).
            bursts.add(Arrays.copyOfRange(samples, span[0] + span[1] / 4, span[0] + span[1] * 3 / 4));
        }
        return samples;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theGuestsCapturedSoundPlaysOnTheHost() throws Exception {
        List<byte[]> bursts = new ArrayList<byte[]>();
        byte[] sound = makeSound(bursts);
        File captureFile = this.directory.resolve("capture.wav").toFile();
        File playbackFile = this.directory.resolve("playback.wav").toFile();
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, RATE, 8, 1, 1, RATE, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(sound), format, sound.length), AudioFileFormat.Type.WAVE, captureFile);
        System.setProperty(SoundDeviceStub.CAPTURE_FILES_PROPERTY, captureFile.getPath());
        System.setProperty(SoundDeviceStub.PLAYBACK_FILE_PROPERTY, playbackFile.getPath());

        try (RelaySession session = new RelaySession()) {
            // An address with an access token starts a host, one without a guest.
            for (String tokenAndName : new String[] { "dG9rZW4x/Host", "/Guest" }) {
                session.start(session.address(tokenAndName));
            }

            // Both bursts arrive in order in the playback file.
            long end = System.currentTimeMillis() + 15000;
            boolean arrived = false;
            while (!arrived && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                byte[] played = playbackFile.exists() ? Files.readAllBytes(playbackFile.toPath()) : new byte[0];
                int first = indexOf(played, bursts.get(0), 44);
                arrived = first >= 0 && indexOf(played, bursts.get(1), first + bursts.get(0).length) >= 0;
            }
            assertTrue(arrived, "the host's playback holds the guest's sound");
        } finally {
            System.clearProperty(SoundDeviceStub.CAPTURE_FILES_PROPERTY);
            System.clearProperty(SoundDeviceStub.PLAYBACK_FILE_PROPERTY);
        }
    }
}
