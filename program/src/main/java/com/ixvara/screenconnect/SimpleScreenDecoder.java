/*
 * Decodes a bitmap row by row. process sizes a working row buffer from the pixel width and passes
 * it to the subclass routine with the pixel array, offset and stride. That routine calls readRow
 * to fill each row from the multi-call coder.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public abstract class SimpleScreenDecoder extends SimpleScreenCodec {

    private MultiCallCoder coder;

    protected SimpleScreenDecoder(BufferStream.Listener bufferCycledListener,
                                  int bitsPerPixel, int rowPadding, MultiCallCoder coder) {
        super(bufferCycledListener, bitsPerPixel, rowPadding);
        this.coder = Extensions.assertArgumentNonNull(coder);
    }

    public void close() throws IOException {
        coder.close();
    }

    protected void readRow(byte[] rowBuffer, int rowLength) throws IOException {
        ByteArraySegment rowSegment = new ByteArraySegment(rowBuffer, 0, rowLength);

        while (true) {
            // Repeats Sync-flushed process calls until rowSegment's count is zero, calling
            // ensureBufferCount(1) between attempts so input is available.
            coder.process(buffer, rowSegment, Coder.FlushType.Sync);
            if (rowSegment.count == 0) {
                break;
            }
            ensureBufferCount(1);
        }
    }

    @Override
    protected void process(int pixelWidth, int pixelHeight, BitmapData bitmapData) throws IOException {
        int rowLength = getRowLength(pixelWidth);
        byte[] rowBuffer = getWorkingBuffer(rowLength);
        process(bitmapData.getRgbPixelData(), bitmapData.getRgbPixelDataOffset(),
                pixelWidth, pixelHeight, bitmapData.getStride(), rowLength, rowBuffer);
    }

}
