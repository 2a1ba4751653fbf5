/*
 * Encodes screen pixels as 8-bit grayscale by turning each packed RGB int into one weighted
 * luminance byte and writing all rows back to back into rowBuffer. The method only fills the
 * buffer and makes no stream call itself.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public class GrayscaleScreenEncoder extends SimpleScreenEncoder {

    public GrayscaleScreenEncoder(BufferStream.Listener bufferCycledListener, SingleCallCoder coder) {
        super(bufferCycledListener, 8, 0, coder);
    }

    @Override
    protected void process(int[] pixels, int pixelDataOffset, int pixelWidth, int pixelHeight,
                           int pixelDataStep, int rowLength, byte[] rowBuffer) throws IOException {
        // from steps by pixelDataStep through the source and to steps by rowLength through
        // rowBuffer, so the buffer must hold pixelHeight rows of rowLength bytes.
        for (int row = 0, from = pixelDataOffset, to = 0; row < pixelHeight;
             row++, from += pixelDataStep, to += rowLength) {
            for (int column = 0, fromIndex = from, toIndex = to; column < pixelWidth; column++) {
                // One byte per pixel: the channels weighted by ColorMultipliersRgb, rounded
                int pixel = pixels[fromIndex++];
                // Red is read from bits 16 to 23, green from bits 8 to 15 and blue from bits 0 to
                // 7, the same packing that GrayscaleScreenDecoder writes back.
                rowBuffer[toIndex++] = (byte) Math.round(
                        ((pixel >> 16) & 0xff) * Constants.ColorMultipliersRgb[0]
                        + ((pixel >> 8) & 0xff) * Constants.ColorMultipliersRgb[1]
                        + (pixel & 0xff) * Constants.ColorMultipliersRgb[2]);
            }
        }
    }

}
