package com.ixvara.screenconnect;

import java.io.IOException;

public class TrueColorScreenEncoder extends SimpleScreenEncoder {

    public TrueColorScreenEncoder(BufferStream.Listener bufferCycledListener, SingleCallCoder coder) {
        super(bufferCycledListener, 24, 1, coder);
    }

    @Override
    protected void process(int[] pixels, int pixelDataOffset, int pixelWidth, int pixelHeight,
                           int pixelDataStep, int rowLength, byte[] rowBuffer) throws IOException {

        // For each row of pixels in order from top to bottom
        for (int row = 0, from = pixelDataOffset, to = 0; row < pixelHeight;
             row++, from += pixelDataStep, to += rowLength) {

            // Every row is marked with the raw filter type
            rowBuffer[to] = TrueColorScreenCodec.RawFilterCode;

            // For each visible pixel in this row
            for (int column = 0, fromIndex = from,
                 toIndex = to + 1
                    ; column < pixelWidth; column++) {

                // Break the pixel into separate
                // blue, green, and red bytes
                int pixel = pixels[fromIndex++];
                rowBuffer[toIndex++] = (byte) ((pixel >> 0) & 0xff);
                rowBuffer[toIndex++] = (byte) ((pixel >> 8) & 0xff);
                rowBuffer[toIndex++] = (byte) ((pixel >> 16) & 0xff);
            }
        }
    }

}
