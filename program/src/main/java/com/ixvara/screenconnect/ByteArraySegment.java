/*
 * A mutable window onto a byte array, where offset is where the window starts and count is how
 * many bytes it spans. The streams consume or fill it by moving offset forward while shrinking
 * count, and they append to it by growing count.
 */
package com.ixvara.screenconnect;

public class ByteArraySegment
    {
    public ByteArraySegment(byte[] array)
        {
        this.array = array;

        // A null array gives an empty segment.
        if (array != null)
            this.count = array.length;
        }

    public ByteArraySegment(byte[] array, int offset, int count)
        {
        this.array = array;
        this.offset = offset;
        this.count = count;
        }

    public ByteArraySegment(int count)
        {
        this.array = new byte[count];

        this.count = count;
        }

    public byte[] array;
    public int offset;
    public int count;

    public byte[] copyBytes()
        {
        byte[] bytes = new byte[this.count];
        System.arraycopy(this.array, this.offset, bytes, 0, this.count);
        return bytes;
        }

    public void addOffsetSubtractCount(int value)
        {
        this.offset += value;
        this.count -= value;
        }

    public void addCount(int value)
        {
        this.count += value;
        }

    public void clear()
        {
        // Resets offset too, so the next append starts at index 0 of the array.
        this.count = this.offset = 0;
        }

    public boolean contentEquals(ByteArraySegment other)
        {
        // A null segment counts as equal only to an empty one.
        if (other == null)
            return this.count == 0;

        if (this.count != other.count)
            return false;

        for (int index = 0; index < this.count; index += 1)
            if (this.array[this.offset + index] != other.array[other.offset + index])
                return false;

        return true;
        }
    }
