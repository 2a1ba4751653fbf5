/*
 * Checks the screen codecs end to end, and then the ScreenRenderer that drives them. Encoding
 * hands each filled buffer to a callback that collects it, and decoding replays those buffers in
 * order. The decoded colours must match what each codec keeps: the exact colour for codec 1,
 * channels rounded to steps of 0x33 for codec 3, and a weighted grey otherwise. The second test
 * feeds the renderer two regions while its only target refuses the first acquire.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ScreenCodecTest {

    // a 5x3 view into a 7-wide array at offset 2, so stride and width differ
    static final int W = 5, H = 3, STRIDE = 7, OFFSET = 2;
    // black, white, web-colour step edges (0x19 goes down to 0, 0x1a up to 0x33), a grey and mixed colours
    static final int[] COLORS = { 0x000000, 0xffffff, 0x19191a, 0x1a4c4d, 0x808080, 0x123456, 0xfedcba, 0x00ff00 };

    @ParameterizedTest
    @ValueSource(ints = { 0, 1, 3, 4 })
    void roundTripGivesTheCodecsColoursAndRowLayout(int codecID) throws Exception {
        // The array holds 2 + 7 * 3 = 23 ints, and the colours repeat every eight, so neighbouring
        // pixels differ.
        int[] pixels = new int[OFFSET + STRIDE * H];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = COLORS[i % COLORS.length];

        LinkedList<ByteArraySegment> sent = new LinkedList<ByteArraySegment>();
        // The encoder calls this when it needs room: the filled part of the current buffer is
        // kept, and a fresh 1453-byte buffer is handed over.
        ScreenCodec encoder = ScreenCodecExtensions.createEncoder(stream -> {
            if (stream.getBufferOffset() != 0)
                sent.add(new ByteArraySegment(stream.getBuffer(), 0, stream.getBufferOffset()));
            stream.setBuffer(new byte[1453], 0, 1453);
        }, codecID);
        encoder.process(new RawBitmapData(0, 0, W, H, pixels, OFFSET, STRIDE));

        // the rows on the wire: a raw-filter byte then blue, green, red for codec 1; one byte a pixel otherwise
        int rowLength = codecID == 1 ? 1 + 3 * W : W;
        // Codecs 0 and 1 are read with zlib headers, and codecs 3 and 4 as raw deflate.
        byte[] raw = inflate(sent, codecID <= 1);
        // For codec 1 this is 3 rows of 1 + 15 = 16 bytes, 48 in all; the other codecs give 3 rows
        // of 5, 15 in all.
        assertEquals(H * rowLength, raw.length);
        for (int y = 0; y < H && codecID == 1; y++) {
            assertEquals(0, raw[y * rowLength]);
            for (int x = 0; x < W * 3; x++)
                assertEquals((pixels[OFFSET + y * STRIDE + x / 3] >> (x % 3 * 8)) & 0xff, raw[y * rowLength + 1 + x] & 0xff);
        }

        LinkedList<ByteArraySegment> received = new LinkedList<ByteArraySegment>(sent);
        // The decoder pulls one collected segment per request, in the order they were sent. The
        // copy leaves sent as it was.
        ScreenCodec decoder = ScreenCodecExtensions.createDecoder(stream -> stream.setBuffer(received.remove()), codecID);
        int[] decoded = new int[W * H];
        decoder.process(new RawBitmapData(0, 0, W, H, decoded, 0, W));

        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                assertEquals(expected(codecID, pixels[OFFSET + y * STRIDE + x]), decoded[y * W + x] & 0xffffff, "pixel " + x + "," + y);
        encoder.close();
        decoder.close();
    }

    @Test
    void rendererDropsTheDataOfARegionNoTargetTakesAndDrawsTheNextRegion() throws Exception {
        int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = COLORS[i % COLORS.length];
        int[] drawn = new int[W * H];
        int[] acquireCount = new int[1];
        CountDownLatch released = new CountDownLatch(1);
        // The target takes no region the first time it is asked, as a window without its image.
        ScreenRenderer renderer = new ScreenRenderer(10, () -> new Blittable[] { new Blittable() {
            public BitmapData acquireBitmapData(CoreRect bounds) {
                // The first acquire returns null and every later one the drawn array.
                return acquireCount[0]++ == 0 ? null : new RawBitmapData(0, 0, W, H, drawn, 0, W);
            }

            public void releaseBitmapData(BitmapData bitmapData) {
                released.countDown();
            }
        } });
        renderer.ensureRunState(true, true);
        try {
            // Each region sends a codec 1 start message, then its encoded buffers as
            // ScreenDataMessages, all through the same queue.
            for (int region = 0; region < 2; region++) {
                Messages.ScreenStartMessage start = new Messages.ScreenStartMessage();
                start.bounds = new CoreRect(0, 0, W, H);
                start.codecID = 1;
                renderer.enqueueItem(start);
                ScreenCodec encoder = ScreenCodecExtensions.createEncoder(stream -> {
                    if (stream.getBufferOffset() != 0) {
                        Messages.ScreenDataMessage data = new Messages.ScreenDataMessage();
                        data.data = new ByteArraySegment(stream.getBuffer(), 0, stream.getBufferOffset());
                        renderer.enqueueItem(data);
                    }
                    stream.setBuffer(new byte[1453], 0, 1453);
                }, 1);
                encoder.process(new RawBitmapData(0, 0, W, H, pixels, 0, W));
                encoder.close();
            }
            // The latch opens on the first release. The renderer must still be running after the
            // region it could not draw.
            assertTrue(released.await(5, TimeUnit.SECONDS));
            assertTrue(renderer.isRunning());
        } finally {
            renderer.close();
        }
        // Drops the top byte so the comparison covers only the colour.
        for (int i = 0; i < drawn.length; i++)
            drawn[i] &= 0xffffff;
        // The whole image must match, so the first region's data cannot have spilled into the
        // second region's decode.
        assertArrayEquals(pixels, drawn);
    }

    static int expected(int codecID, int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        switch (codecID) {
            case 1:
                return rgb;
            case 3:
                // step rounds to the nearest multiple of 51 (0x33). 0x19 = 25 gives (25 + 25) / 51
                // = 0, and 0x1a = 26 gives 51 / 51 = 1, which is 0x33.
                return step(r) << 16 | step(g) << 8 | step(b);
            default:
                // For 0x123456: .30 * 18 + .59 * 52 + .11 * 86 = 45.54, which rounds to 46 in all
                // three channels.
                int gray = (int) Math.round(.30 * r + .59 * g + .11 * b);
                return gray << 16 | gray << 8 | gray;
        }
    }

    static int step(int channel) {
        return (channel + 25) / 51 * 0x33;
    }

    static byte[] inflate(LinkedList<ByteArraySegment> segments, boolean zlibHeaders) throws Exception {
        // Inflater's nowrap flag is the inverse of the header flag.
        Inflater inflater = new Inflater(!zlibHeaders);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (ByteArraySegment segment : segments) {
            inflater.setInput(segment.array, segment.offset, segment.count);
            // Inflates until a call yields nothing, meaning this segment's input is used up, and
            // keeps the same inflater for the next segment.
            for (int count; (count = inflater.inflate(buffer)) != 0; )
                out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
