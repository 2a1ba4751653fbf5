/*
 * Decodes 8-bit grayscale screen data by reading one byte per pixel for each row into rowBuffer
 * and spreading it into a packed RGB int in pixels.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public class GrayscaleScreenDecoder extends SimpleScreenDecoder {

    public GrayscaleScreenDecoder(BufferStream.Listener bufferCycledListener, MultiCallCoder coder) {
        super(bufferCycledListener, 8, 0, coder);
    }

    @Override
    protected void process(int[] pixels, int pixelDataOffset, int pixelWidth, int pixelHeight,
                           int pixelDataStep, int rowLength, byte[] rowBuffer) throws IOException {
        // rowOffset moves by pixelDataStep, so any gap between rows in pixels is skipped, and
        // rowBuffer is refilled for each row.
        for (int row = 0, rowOffset = pixelDataOffset; row < pixelHeight; row++, rowOffset += pixelDataStep) {
            readRow(rowBuffer, rowLength);
            for (int column = 0, pixelIndex = rowOffset; column < pixelWidth; column++) {
                // the gray level goes into all three channels
                int gray = rowBuffer[column] & 0xff;
                // The mask keeps signed bytes from sign-extending; for example, byte 0x80 gives
                // gray 128 and pixel 0x808080 with the top byte left at zero.
                pixels[pixelIndex++] = gray | (gray << 8) | (gray << 16);
            }
        }
    }

}
