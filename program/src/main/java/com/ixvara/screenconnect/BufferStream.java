/*
 * Reads from or writes into a byte segment. The segment's offset is the next position, and its
 * count is the bytes left to read or the room left to write. When a step needs more than count
 * holds, ensureBufferCount asks the Listener to cycle the buffer, which it can do by supplying a
 * new segment through setBuffer. If the segment still falls short, ensureBufferCount throws
 * IOException. originalBufferOffset marks where the segment started, so flush can tell whether
 * anything was written.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public abstract class BufferStream
    {
    /**
     * Called when the segment runs short and, from flush, when written bytes are waiting; unless
     * the segment then holds enough bytes, ensureBufferCount throws.
     */
    public interface Listener
        {
        void needsBufferCycled(BufferStream bufferStream) throws IOException;
        }

    protected BufferStream(Listener listener)
        {
        this.listener = Extensions.assertArgumentNonNull(listener);

        this.buffer = new ByteArraySegment(0);
        }

    private Listener listener;
    protected ByteArraySegment buffer;
    protected int originalBufferOffset;

    public byte[] getBuffer()
        {
        return this.buffer.array;
        }

    public int getBufferOffset()
        {
        return this.buffer.offset;
        }

    public int getBufferCount()
        {
        return this.buffer.count;
        }

    public void setBuffer(byte[] array, int offset, int count)
        {
        // Both setBuffer overloads reset originalBufferOffset, so after a cycle flush counts only
        // the bytes written into the new segment.
        this.originalBufferOffset = offset;
        this.buffer = new ByteArraySegment(array, offset, count);
        }

    public void setBuffer(ByteArraySegment value)
        {
        this.buffer = Extensions.assertArgumentNonNull(value);
        this.originalBufferOffset = value.offset;
        }

    public int getOriginalBufferOffset()
        {
        return this.originalBufferOffset;
        }

    /**
     * Returns the byte sign-extended, so values above 127 come back negative.
     */
    public int readByte() throws IOException
        {
        this.ensureBufferCount(1);

        int result = this.buffer.array[this.buffer.offset];
        this.buffer.addOffsetSubtractCount(1);
        return result;
        }

    public int read(byte[] array, int offset, int count) throws IOException
        {
        this.ensureBufferCount(1);

        int currentCount = Math.min(count, this.buffer.count);
        System.arraycopy(this.buffer.array, this.buffer.offset, array, offset, currentCount);

        this.buffer.addOffsetSubtractCount(currentCount);

        return count - currentCount;
        }

    public void writeByte(byte value) throws IOException
        {
        this.ensureBufferCount(1);

        this.buffer.array[this.buffer.offset] = value;

        this.buffer.addOffsetSubtractCount(1);
        }

    public void write(byte[] array, int offset, int count) throws IOException
        {
        // The listener may be asked to cycle several times when count exceeds the room left.
        while (count != 0)
            {
            this.ensureBufferCount(1);

            int currentCount = Math.min(count, this.buffer.count);
            System.arraycopy(array, offset, this.buffer.array, this.buffer.offset, currentCount);

            offset += currentCount;
            count -= currentCount;

            this.buffer.addOffsetSubtractCount(currentCount);
            }
        }

    public void flush() throws IOException
        {
        if (this.buffer.offset != this.originalBufferOffset)
            this.onNeedsBufferCycled();
        }

    protected void ensureBufferCount(int count) throws IOException
        {
        if (this.buffer.count < count)
            {
            this.onNeedsBufferCycled();

            if (this.buffer.count < count)
                throw new IOException();
            }
        }

    protected void onNeedsBufferCycled() throws IOException
        {
        this.listener.needsBufferCycled(this);
        }
    }
