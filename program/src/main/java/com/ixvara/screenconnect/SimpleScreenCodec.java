package com.ixvara.screenconnect;

import java.io.IOException;

public abstract class SimpleScreenCodec extends ScreenCodec {

    // The number of bits used to represent each pixel
    private int bitsPerPixel;
    // The number of bytes encoded or decoded per row
    // that do not represent an actual pixel
    private int rowPadding;

    protected SimpleScreenCodec(BufferStream.Listener bufferCycledListener, int bitsPerPixel, int rowPadding) {
        super(bufferCycledListener);
        this.bitsPerPixel = bitsPerPixel;
        this.rowPadding = rowPadding;
    }

    protected abstract void process(int[] pixels, int pixelDataOffset, int width,
                                    int height, int pixelDataStep, int rowLength, byte[] rowBuffer)
            throws IOException;

    protected int getRowLength(int pixelWidth) {
        // Number of bytes used per row, rounded up to whole bytes,
        // not counting any trailing row padding
        int pixelDataCount = Extensions.divUp(pixelWidth * bitsPerPixel, Constants.ByteSizeBits);
        // Row length including trailing row padding
        return pixelDataCount + rowPadding;
    }

}
