package com.ixvara.screenconnect;

import java.io.IOException;

public class WebColorScreenEncoder extends SimpleScreenEncoder {

    public WebColorScreenEncoder(BufferStream.Listener listener, SingleCallCoder coder) {
        super(listener, 8, 0, coder);
    }

    @Override
    protected void process(int[] pixels, int pixelDataOffset, int pixelWidth, int pixelHeight,
                           int pixelDataStep, int rowLength, byte[] rowBuffer) throws IOException {
        for (int row = 0, from = pixelDataOffset, to = 0; row < pixelHeight;
             row++, from += pixelDataStep, to += rowLength) {
            for (int column = 0, fromIndex = from, toIndex = to; column < pixelWidth; column++) {
                // Each channel goes to the nearest of six levels 0x33 apart; the byte indexes the
                // 6x6x6 cube that WebColorScreenDecoder reads: blue, green, red.
                int pixel = pixels[fromIndex++];
                rowBuffer[toIndex++] = (byte) (level(pixel) + level(pixel >> 8) * 6 + level(pixel >> 16) * 36);
            }
        }
    }

    private static int level(int channel) {
        return ((channel & 0xff) + 0x33 / 2) / 0x33;
    }

}
