package com.ixvara.screenconnect;

import java.io.IOException;

public class WebColorScreenDecoder extends SimpleScreenDecoder {
    /**
     * Six evenly spaced levels per channel, index 0-5.
     */
    final int map[] = new int[] { 0,    0x33, 0x66, 0x99, 0xCC, 0xFF };
    
    public WebColorScreenDecoder(BufferStream.Listener listener, MultiCallCoder coder) {
        super(listener, 8, 0, coder);
    }
    @Override
    protected void process(int[] pixels, int offset, int pixelWidth, int pixelHeight,  int stride, int rowLength, byte[] buf) throws IOException {
        for(int y = 0; y < pixelHeight; y++) {
            readRow(buf, rowLength);
            for(int x = 0, dx = offset, i = 0; x < pixelWidth; x++) {
                // each byte indexes a 6x6x6 color cube: blue, green, red
                int color = buf[i++] & 0xff;
                // Values 216-255 give color/36 of 6 or 7, past the end of map, so only 0-215
                // decode; e.g. 100 gives blue map[4], green map[4], red map[2].
                pixels[dx++] = map[color % 6] |
                        (map[(color % 36) / 6] << 8) | (map[color / 36] << 16);
            }
            // Output rows advance by stride, which may exceed pixelWidth; the input row restarts at buf
            // index 0.
            offset += stride;
        }
    }
}
