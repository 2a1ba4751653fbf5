/*
 * Tests when SoundRenderer starts playback. A subclass replaces the audio line's calls with
 * recorders, so the test sees the order of calls, how many frames were written before start, and
 * when start came. Each case calls ensureRunState(true, true) and then feeds silent messages
 * compressed by one Deflater. It waits up to five seconds for start and closes the renderer in
 * finally.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class SoundRendererTest {

    /**
     * A renderer over a line that plays nothing: it notes the frames written when it is started.
     */
    private static class TestRenderer extends SoundRenderer {
        /**
         * Holds one word per call. Only the first write is recorded, so the order reads as "stop
         * write start " however many writes follow.
         */
        final StringBuilder calls = new StringBuilder();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Adds up the lengths passed to write; each message has one byte per frame, so bytes equal
         * frames.
         */
        volatile long framesWritten;
        /**
         * The value -1 means start was never called; start copies framesWritten here.
         */
        volatile long framesWrittenAtStart = -1;
        volatile long startTime;

        protected void start() {
            calls.append("start ");
            framesWrittenAtStart = framesWritten;
            startTime = System.currentTimeMillis();
            // Counts down only after both values are recorded, so a caller returning from await
            // reads them set.
            started.countDown();
        }

        protected void stop() {
            calls.append("stop ");
        }

        protected void drain(long frameCount) {
            calls.append("drain ");
        }

        protected void write(byte[] data, int offset, int length) {
            if (calls.indexOf("write ") < 0)
                calls.append("write ");
            framesWritten += length;
        }

        protected long getFramePosition() {
            // The play position stays at 0, so buffered frames are never counted as played.
            return 0;
        }
    }

    private static final int FRAMES = 1024;

    /**
     * Compresses 1024 zero bytes with SYNC_FLUSH, so each message ends on a byte boundary. The
     * Deflater is shared, so messages must be enqueued in the order they were made. deflate
     * returns the compressed size, which becomes the segment length.
     */
    private static Messages.SoundMessage message(Deflater deflater, Messages.SegmentPosition position) {
        byte[] frames = new byte[FRAMES];
        byte[] output = new byte[FRAMES * 2];
        deflater.setInput(frames);
        Messages.SoundMessage message = new Messages.SoundMessage();
        message.segmentPosition = position.ordinal();
        message.frameCount = FRAMES;
        message.frameData = new ByteArraySegment(output, 0, deflater.deflate(output, 0, output.length, Deflater.SYNC_FLUSH));
        return message;
    }

    @Test
    void startsPlayingOnceItsBufferHoldsMoreThan750MillisecondsOrNoMoreSoundComes() throws Exception {
        // 9 messages of 1024 frames are the first to pass 750 ms at 11025 frames a second.
        TestRenderer renderer = new TestRenderer();
        Deflater deflater = new Deflater();
        renderer.ensureRunState(true, true);
        try {
            renderer.enqueueItem(message(deflater, Messages.SegmentPosition.FIRST));
            for (int i = 0; i < 11; i++)
                renderer.enqueueItem(message(deflater, Messages.SegmentPosition.MIDDLE));
            // At 11025 frames a second, 8 messages (8192 frames) are about 743 ms and 9 messages
            // (9216 frames) are about 836 ms.
            assertTrue(renderer.started.await(5, TimeUnit.SECONDS));
            // The line is stopped before any write, and started only after buffering.
            assertEquals("stop write start ", renderer.calls.toString());
            assertEquals(9 * FRAMES, renderer.framesWrittenAtStart);
        } finally {
            renderer.close();
        }

        // Two messages, then nothing: playback starts 500 ms after the first came.
        renderer = new TestRenderer();
        deflater = new Deflater();
        renderer.ensureRunState(true, true);
        try {
            long enqueueTime = System.currentTimeMillis();
            renderer.enqueueItem(message(deflater, Messages.SegmentPosition.FIRST));
            renderer.enqueueItem(message(deflater, Messages.SegmentPosition.MIDDLE));
            assertTrue(renderer.started.await(5, TimeUnit.SECONDS));
            assertEquals(2 * FRAMES, renderer.framesWrittenAtStart);
            // 450 leaves 50 ms of slack below the 500 ms wait.
            assertTrue(renderer.startTime - enqueueTime >= 450, "started after " + (renderer.startTime - enqueueTime) + " ms");
        } finally {
            renderer.close();
        }
    }
}
