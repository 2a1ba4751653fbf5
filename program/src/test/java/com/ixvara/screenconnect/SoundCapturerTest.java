/*
 * Tests SoundCapturer with a fake device whose stream produces samples from a supplier at the
 * capture format's rate. One test runs the gate through silence, tone, silence and tone. It checks
 * that silence sends nothing, that segments are marked first, middle and last, and that a segment
 * ends 500 to 1000 ms after the tone stops. Another test unmutes during capture and checks that no
 * muted sound reaches the sent audio. The last test checks that closing does not hang on a stream
 * that yields nothing.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

class SoundCapturerTest {

    /**
     * A capturer over one device whose stream gives the samples of a supplier at the capture rate.
     */
    private static class TestCapturer extends SoundCapturer {
        /**
         * Called once for each sample written into a read buffer.
         */
        private final IntSupplier samples;
        /**
         * Opens when the capturer asks for a stream, so a test can wait for capture to be under
         * way.
         */
        private final CountDownLatch opened = new CountDownLatch(1);

        TestCapturer(MessagePreparerListener messagePreparerListener, IntSupplier samples) {
            super(messagePreparerListener, new Listener() {
                public void runningDeviceChanged() {
                }

                public void sendingStartedOrStopped() {
                }
            });
            this.samples = samples;
        }

        @Override
        protected SoundStream openStream(String deviceID, boolean tryEchoCancellation) {
            final long start = System.nanoTime();
            opened.countDown();
            return new SoundStream() {
                long produced;

                public int read(ByteArraySegment data) {
                    // Due samples are the elapsed nanoseconds times the samples per second,
                    // divided by 10^9, minus those already produced. At, say, 8000 a second, 50 ms
                    // after opening with 300 produced, 400 - 300 = 100 are due.
                    long due = (System.nanoTime() - start) * SoundFormat.DEFAULT_CAPTURE_FORMAT.getSamplesPerSecond() / 1000000000L - produced;
                    // Never more than the caller's buffer holds, at one byte a sample.
                    int count = (int)Math.min(due, data.count);
                    for (int i = 0; i < count; i++)
                        data.array[data.offset + i] = (byte)samples.getAsInt();
                    produced += count;
                    return count;
                }

                public void close() {
                }
            };
        }

        public String tryGetDefaultDeviceID() {
            return "test";
        }

        public List<Services.SoundDeviceInfo> getDevices() {
            return Collections.singletonList(new Services.SoundDeviceInfo("test", "test"));
        }
    }

    /**
     * The phases of the first test, kept in a one-element array so both lambdas can change them.
     */
    private static final int SILENCE = 0, TONE = 1, SILENCE_UNTIL_LAST = 2, TONE_AGAIN = 3;

    @Test
    void gateOpensOnSoundClosesAfterTheSilenceTimeAndPositionsRunFirstMiddleLast() throws Exception {
        List<Messages.SoundMessage> messages = Collections.synchronizedList(new ArrayList<>());
        int[] phase = { SILENCE };
        long[] silenceStart = new long[1];
        long[] lastTime = new long[1];
        long testStart = System.currentTimeMillis();
        CountDownLatch done = new CountDownLatch(4);
        int[] sampleIndex = new int[1];
        // Stays -1 until the tone starts, so the check below fails if the silence phase never
        // ended.
        int[] sentInSilence = { -1 };

        // Silence for 300 ms, a tone until ten messages are out, silence until the segment ends,
        // then the tone again at once.
        TestCapturer capturer = new TestCapturer(message -> {
            Messages.SoundMessage soundMessage = (Messages.SoundMessage)message;
            messages.add(soundMessage);
            // After ten messages the tone stops and the moment is noted.
            if (phase[0] == TONE && messages.size() >= 10) {
                phase[0] = SILENCE_UNTIL_LAST;
                silenceStart[0] = System.currentTimeMillis();
            } else if (phase[0] == SILENCE_UNTIL_LAST && soundMessage.segmentPosition == Messages.SegmentPosition.LAST.ordinal()) {
                phase[0] = TONE_AGAIN;
                lastTime[0] = System.currentTimeMillis();
            } else if (phase[0] == TONE_AGAIN)
                done.countDown();
        }, () -> {
            // The switch to the tone happens inside the supplier, which records how many messages
            // went out during the silence.
            if (phase[0] == SILENCE && System.currentTimeMillis() - testStart >= 300) {
                sentInSilence[0] = messages.size();
                phase[0] = TONE;
            }
            // Alternates +100 and -100 while a tone phase is on, and gives 0 otherwise.
            return phase[0] == TONE || phase[0] == TONE_AGAIN ? (sampleIndex[0]++ % 2 == 0 ? 100 : -100) : 0;
        });
        try {
            capturer.ensureRunState(true, false);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            capturer.close();
        }

        assertEquals(0, sentInSilence[0], "silence sends nothing");
        StringBuilder positions = new StringBuilder();
        for (Messages.SoundMessage message : messages.toArray(new Messages.SoundMessage[0])) {
            // Records the first letter of each position name: F, M or L.
            positions.append(Messages.SegmentPosition.values()[message.segmentPosition].name().charAt(0));
        }
        // Unsigned samples of a +-100 tone faded in or out, or silence: a block converted twice
        // would reach below 28.
        for (byte[] frames : inflateFrames(messages))
            for (byte frame : frames)
                assertTrue((frame & 0xFF) >= 28 && (frame & 0xFF) <= 228, "sample " + (frame & 0xFF));
        // First, middles and last for the first segment; then the second segment's first and
        // middles, since the test stops before that segment ends.
        assertTrue(positions.toString().matches("FM+LFM+"), positions.toString());

        long silenceTime = lastTime[0] - silenceStart[0];
        // The gate must wait at least 500 ms of silence before closing, and must close within a
        // second.
        assertTrue(silenceTime >= 500 && silenceTime < 1000, "segment ended after " + silenceTime + " ms of silence");
    }

    @Test
    void soundCapturedWhileMutedIsNotSentWhenTheMuteEnds() throws Exception {
        List<Messages.SoundMessage> messages = Collections.synchronizedList(new ArrayList<>());
        // The test waits for five messages.
        CountDownLatch sent = new CountDownLatch(5);
        boolean[] muted = { true };
        int[] sampleIndex = new int[1];
        long testStart = System.currentTimeMillis();
        // A steady level while muted, a +-100 tone after; the mute ends where a buffer starts.
        TestCapturer capturer = new TestCapturer(message -> {
            messages.add((Messages.SoundMessage)message);
            sent.countDown();
        }, () -> muted[0] ? 30 : (sampleIndex[0]++ % 2 == 0 ? 100 : -100)) {
            @Override
            protected SoundStream openStream(String deviceID, boolean tryEchoCancellation) {
                final SoundStream stream = super.openStream(deviceID, tryEchoCancellation);
                return new SoundStream() {
                    public int read(ByteArraySegment data) {
                        // Flips the supplier's flag and the capturer's mute together inside a
                        // read, so this read's samples are the first tone samples.
                        if (muted[0] && data.count == 512 && System.currentTimeMillis() - testStart >= 300) {
                            muted[0] = false;
                            setMutedByUser(false);
                        }
                        return stream.read(data);
                    }

                    public void close() throws IOException {
                        stream.close();
                    }
                };
            }
        };
        // Muted before capture starts, so the steady level is captured from the start while muted.
        capturer.setMutedByUser(true);
        try {
            capturer.ensureRunState(true, false);
            assertTrue(sent.await(10, TimeUnit.SECONDS));
        } finally {
            capturer.close();
        }

        // The first message sent must open a segment.
        assertEquals(Messages.SegmentPosition.FIRST.ordinal(), messages.get(0).segmentPosition);
        // The tone's samples alternate about 128; two above it in a row are the steady level.
        for (byte[] frames : inflateFrames(messages))
            for (int i = 1; i < frames.length; i++)
                assertFalse((frames[i - 1] & 0xFF) > 129 && (frames[i] & 0xFF) > 129, "muted sound at " + i);
    }

    /**
     * The samples of each message, inflated through one stream as the renderer does.
     */
    private static List<byte[]> inflateFrames(List<Messages.SoundMessage> messages) throws Exception {
        List<byte[]> frameLists = new ArrayList<>();
        Inflater inflater = new Inflater();
        for (Messages.SoundMessage message : messages.toArray(new Messages.SoundMessage[0])) {
            byte[] frames = new byte[message.frameCount];
            inflater.setInput(message.frameData.array, message.frameData.offset, message.frameData.count);
            // Each message must inflate to exactly its frameCount samples, continuing the stream
            // left by the message before it.
            assertEquals(frames.length, inflater.inflate(frames));
            frameLists.add(frames);
        }
        return frameLists;
    }

    @Test
    void stopEndsWhileTheStreamGivesNothing() throws Exception {
        // Any message fails the test, since the stream never gives a sample.
        TestCapturer capturer = new TestCapturer(message -> fail("nothing to send"), () -> 0) {
            @Override
            protected SoundStream openStream(String deviceID, boolean tryEchoCancellation) {
                // Calls the parent only to open the latch; the parent's stream is discarded.
                super.openStream(deviceID, tryEchoCancellation);
                return new SoundStream() {
                    public int read(ByteArraySegment data) {
                        return 0;
                    }

                    public void close() {
                    }
                };
            }
        };
        capturer.ensureRunState(true, false);
        // Waits until the stream is open, so close runs while capture is reading a stream that
        // gives nothing.
        assertTrue(capturer.opened.await(5, TimeUnit.SECONDS));
        // close must return within two seconds; assertTimeoutPreemptively runs it on another
        // thread and aborts it otherwise.
        assertTimeoutPreemptively(Duration.ofSeconds(2), capturer::close);
    }
}
