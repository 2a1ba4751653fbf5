package com.ixvara.screenconnect;

/**
 * A byte array filled from its start: the completed part runs from 0 to the completed count, the
 * remaining part is the rest of the array.
 */
public class BufferSegment
{
    public BufferSegment(int count)
    {
        this.array = new byte[count];
    }

    private byte[] array;
    private int completedCount;

    public int getCompletedCount()
    {
        return this.completedCount;
    }

    public ByteArraySegment getCompletedSegment()
    {
        return new ByteArraySegment(this.array, 0, this.completedCount);
    }

    public ByteArraySegment getRemainingSegment()
    {
        return new ByteArraySegment(this.array, this.completedCount, this.array.length - this.completedCount);
    }

    public void advance(int count)
    {
        this.completedCount += count;
    }
}
