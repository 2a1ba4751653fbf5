/*
 * Runs IncrementalScreenCapturer against an in-memory 100 by 70 screen and records each
 * ScreenStartMessage it sends. The first capture must cover the whole screen. Afterwards, each
 * single-pixel change must bring exactly one start message for the tile holding that pixel, and an
 * unchanged screen must bring none.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IncrementalScreenCapturerTest {

    static final int W = 100, H = 70;
    final int[] screen = new int[W * H];
    final BlockingQueue<Messages.ScreenStartMessage> starts = new LinkedBlockingQueue<Messages.ScreenStartMessage>();

    @Test
    void onlyChangedTilesAreSentAgain() throws Exception {
        IncrementalScreenCapturer capturer = new IncrementalScreenCapturer(message -> {
            if (message instanceof Messages.ScreenStartMessage)
                starts.add((Messages.ScreenStartMessage) message);
        }, () -> false, 10, 10, 1) {
            @Override
            protected ScreenManager[] createScreenManagers() {
                // Replaces the real screen sources with the single array-backed screen below.
                return new ScreenManager[] { new ArrayScreen() };
            }
        };
        capturer.setCodecID(1);
        capturer.setUseFastScreenStart(true);
        capturer.ensureRunState(true, false);
        try {
            assertEquals(new CoreRect(0, 0, W, H), nextStart().bounds);
            // Nothing has changed, so no further start message may arrive within 200 ms.
            assertNull(starts.poll(200, TimeUnit.MILLISECONDS));

            // The pixel at x 70, y 40 falls in column 70/32 = 2 and row 40/32 = 1 of 32-pixel
            // tiles, so the region starts at 64, 32.
            screen[40 * W + 70] = 0xff0000; // tile 2,1
            assertEquals(new CoreRect(64, 32, 32, 32), nextStart().bounds);
            screen[69 * W + 99] = 0x00ff00; // tile 3,2, cut off at the screen's edge
            // The pixel at x 99, y 69 falls in the tile starting at 96, 64, and the screen ends at
            // 100 by 70, so the region is cut to 4 by 6.
            assertEquals(new CoreRect(96, 64, 4, 6), nextStart().bounds);
            assertNull(starts.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            capturer.close();
        }
    }

    Messages.ScreenStartMessage nextStart() throws InterruptedException {
        // On timeout poll returns null, and the next line then throws, failing the test.
        Messages.ScreenStartMessage start = starts.poll(5, TimeUnit.SECONDS);
        assertEquals(1, start.codecID);
        return start;
    }

    class ArrayScreen implements ScreenManager {
        public CoreRect captureScreen(CoreRect viewport) {
            return new CoreRect(0, 0, W, H);
        }

        public BitmapData acquireBitmapData(CoreRect r) {
            // A start offset of r.y * W + r.x with stride W views the region inside the full
            // screen array.
            return new RawBitmapData(r.x, r.y, r.width, r.height, screen, r.y * W + r.x, W);
        }

        public void releaseBitmapData(BitmapData bitmapData) {
        }

        public void close() {
        }
    }
}
