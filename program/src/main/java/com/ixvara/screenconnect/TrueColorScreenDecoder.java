package com.ixvara.screenconnect;

import java.io.IOException;

public class TrueColorScreenDecoder extends SimpleScreenDecoder {

    protected TrueColorScreenDecoder(BufferStream.Listener bufferCycledListener, MultiCallCoder coder) {
        super(bufferCycledListener, 24, 1, coder);
    }

    @Override
    protected void process(int[] pixels, int pixelDataOffset, int pixelWidth,
                           int pixelHeight, int pixelDataStep, int rowLength, byte[] rowBuffer) throws IOException {
        for (int rowIndex = 0, rowOffset = pixelDataOffset; rowIndex < pixelHeight; rowIndex++, rowOffset += pixelDataStep) {
            // Read the next row from the compressed stream into row buffer; the
            //   contents of the row is the filtered pixel data
            readRow(rowBuffer, rowLength);
            // Use the first byte in the row (not a pixel element) to determine which
            //   filter was used to compress the row
            byte filterCode = rowBuffer[0];

            int channelIndex = 0;
            for (int rowBufferIndex = 1, pixelIndex = rowOffset,
                    leftVal = 0, upVal = 0, upLeftVal = 0; // left, up, and upLeft values for the current byte
                 rowBufferIndex < rowLength; rowBufferIndex++) {
                // Keep track of which byte in the pixel we're dealing with; each pixel
                //   is 3 bytes in the filtered row, but one int in the unfiltered row
                if (channelIndex == Constants.ColorBandCount) {
                    pixelIndex++;
                    channelIndex = 0;
                }
                if (channelIndex == 0) {
                    // Set default alpha value
                    pixels[pixelIndex] = (0xff << 24);
                }

                // For filters other than raw, we need to retrieve left, up, and upLeft values
                //   from their respective already decoded pixels
                int filteredValue = rowBuffer[rowBufferIndex] & 0xff;
                if (filterCode != TrueColorScreenCodec.RawFilterCode) {
                    leftVal = (rowBufferIndex > 3 ? unpackBgrBandFromRgb(pixels, pixelIndex - 1, channelIndex) : 0);
                    upVal = (rowIndex != 0 ? unpackBgrBandFromRgb(pixels, pixelIndex - pixelDataStep, channelIndex) : 0);
                    upLeftVal = (rowIndex != 0 && rowBufferIndex > 3 ? unpackBgrBandFromRgb(pixels, pixelIndex - pixelDataStep - 1, channelIndex) : 0);
                }

                switch (filterCode) {
                    case TrueColorScreenCodec.RawFilterCode:
                        // The value was stored unfiltered, so just store it as is
                        packBgrBandIntoRgb(pixels, pixelIndex, channelIndex, filteredValue);
                        break;
                    case TrueColorScreenCodec.LeftFilterCode:
                        packBgrBandIntoRgb(pixels, pixelIndex, channelIndex, (filteredValue + leftVal) & 0xff);
                        break;
                    case TrueColorScreenCodec.UpFilterCode:
                        packBgrBandIntoRgb(pixels, pixelIndex, channelIndex, (filteredValue + upVal) & 0xff);
                        break;
                    case TrueColorScreenCodec.AverageFilterCode:
                        packBgrBandIntoRgb(pixels, pixelIndex, channelIndex, (filteredValue + (leftVal + upVal) / 2) & 0xff);
                        break;
                    case TrueColorScreenCodec.PaethFilterCode:
                        int guess = leftVal + upVal - upLeftVal;
                        int distLeft = Math.abs(guess - leftVal);
                        int distUp = Math.abs(guess - upVal);
                        int distUpLeft = Math.abs(guess - upLeftVal);

                        packBgrBandIntoRgb(pixels, pixelIndex, channelIndex, (filteredValue + (distLeft <= distUp && distLeft <= distUpLeft ? leftVal : (distUp <= distUpLeft ? upVal : upLeftVal))) & 0xff);
                        break;
                    default:
                        throw new IllegalStateException();
                }

                // Move to the next byte in the filtered row at the end of each iteration
                channelIndex++;
            }
        }
    }

    private void packBgrBandIntoRgb(int[] rgb, int index, int channelIndex, int value) {
        rgb[index] |= (value << (channelIndex << 3));
    }

    private int unpackBgrBandFromRgb(int[] rgb, int index, int channelIndex) {
        return (rgb[index] >> (channelIndex << 3)) & 0xff;
    }

}
