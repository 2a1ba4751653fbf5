/*
 * Describes a pixel rectangle at an x/y position whose RGB ints live in an array located by offset
 * and stride, with a bit shift per colour channel.
 */
package com.ixvara.screenconnect;

public interface BitmapData
    {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    int getRedBitShift();

    int getBlueBitShift();

    int getGreenBitShift();

    IntArraySegment getRowRgbPixelData(int rowIndex);

    int[] getRgbPixelData();

    int getRgbPixelDataOffset();

    int getStride();
    }
