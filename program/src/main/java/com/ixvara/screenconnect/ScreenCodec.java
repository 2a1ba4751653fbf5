/*
 * Base for screen encoders and decoders built on BufferStream. The public process method checks
 * the bitmap and passes its width, height and the bitmap itself to the subclass hook. Subclasses
 * borrow scratch arrays from ten reusable slots, which grow only when a larger length is
 * requested.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;

public abstract class ScreenCodec extends BufferStream implements Closeable
{
    private byte[][] workingBuffers;

    protected ScreenCodec(BufferStream.Listener listener)
    {
        super(listener);
        workingBuffers = new byte[10][];
    }

    public void process(BitmapData bitmap) throws IOException
    {
        Extensions.assertArgumentNonNull(bitmap);
        process(bitmap.getWidth(), bitmap.getHeight(), bitmap);
    }

    protected byte[] getWorkingBuffer(int minimumLength)
    {
        return getWorkingBuffer(0, minimumLength);
    }

    /**
     * The index must be 0 to 9. A slot is reallocated only when it is too short, so callers may
     * get a longer array than requested, still holding its old contents.
     */
    protected byte[] getWorkingBuffer(int index, int minimumLength)
    {
        if (workingBuffers[index] == null || workingBuffers[index].length < minimumLength)
        {
            workingBuffers[index] = new byte[minimumLength];
        }
        
        return workingBuffers[index];
    }

    protected abstract void process(int rectangleWidth, int rectangleHeight, BitmapData sourceBitmap) throws IOException;
	
}
