package com.ixvara.screenconnect;

import java.util.ArrayList;
import java.util.List;

/**
 * Lends a coder buffers of one size to fill. A buffer the coder has filled completely is
 * completed when the next one is borrowed; completeCurrent completes the filled part of the last.
 */
public class BufferProducer implements SingleCallCoder.BufferProvider
{
    public BufferProducer(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    private int bufferSize;
    private ByteArraySegment current;
    private List<ByteArraySegment> completedBuffers = new ArrayList<ByteArraySegment>();

    public ByteArraySegment borrowByteBuffer()
    {
        // The coder writes at the segment's offset and moves it on, so offset is the filled count.
        if (this.current == null || this.current.count == 0)
        {
            this.completeCurrent();
            this.current = new ByteArraySegment(this.bufferSize);
        }

        return this.current;
    }

    public void returnByteBuffer(ByteArraySegment buffer)
    {
    }

    public void completeCurrent()
    {
        if (this.current != null && this.current.offset != 0)
            this.completedBuffers.add(new ByteArraySegment(this.current.array, 0, this.current.offset));

        this.current = null;
    }

    public List<ByteArraySegment> getCompletedBuffers()
    {
        return this.completedBuffers;
    }
}
