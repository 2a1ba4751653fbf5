package com.ixvara.screenconnect;

/**
 * A view onto an int array, holding a start offset and the number of ints after it.
 */
public class IntArraySegment
    {
    public IntArraySegment(int[] array, int offset, int count)
        {
        this.array = array;
        this.offset = offset;
        this.count = count;
        }

    public int[] array;
    public int offset;
    public int count;
    }
