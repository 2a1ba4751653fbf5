/*
 * Abstract base for a minimum-priority runner that produces screen data. It holds the codec ID,
 * viewport and fast-start flag, asks the wait checker whether to wait, and passes finished
 * messages to the preparer listener. As a buffer stream listener, it turns each filled buffer into
 * a screen data message and installs a fresh payload-sized buffer.
 */
package com.ixvara.screenconnect;

import java.awt.Rectangle;
import java.io.IOException;

public abstract class ScreenCapturer extends ThreadRunner implements BufferStream.Listener 
{
	
    private int codecID;
    private Rectangle viewport;
    private boolean useFastScreenStart;
    private MessagePreparerListener messagePreparerListener;
    private WaitChecker waitChecker;

    public ScreenCapturer(MessagePreparerListener listener, WaitChecker checker)
    {
        super(Thread.MIN_PRIORITY, false);
        this.messagePreparerListener = Extensions.assertArgumentNonNull(listener);
        this.waitChecker = Extensions.assertArgumentNonNull(checker);
    }

    public boolean getUseFastScreenStart() 
    {
        return useFastScreenStart;
    }

    public void setUseFastScreenStart(boolean value) 
    {
        useFastScreenStart = value;
    }

    public int getCodecID() 
    {
        return codecID;
    }

    public void setCodecID(int value) 
    {
        codecID = value;
    }

    public Rectangle getViewport() 
    {
        return viewport;
    }

    public void setViewport(Rectangle value)
    {
        viewport = value;
        // Called after the assignment, so anything acting on the signal already reads the new
        // viewport.
        signal();
    }

    protected void messageReady(Object message)
    {
        messagePreparerListener.messageReady(message);
    }

    protected boolean shouldWait()
    {
        return waitChecker.shouldWait();
    }

    public void needsBufferCycled(BufferStream stream) throws IOException 
    {
        // An offset of zero means nothing was written, so no empty data message is sent.
        if (stream.getBufferOffset() != 0)
        {
            Messages.ScreenDataMessage message = new Messages.ScreenDataMessage();
            message.data = new ByteBuffer(stream.getBuffer(), 0, stream.getBufferOffset());
            messageReady(message);
        }

        // A new array is installed rather than the offset being reset, because the message just
        // sent still refers to the old one.
        stream.setBuffer(new byte[Constants.DataMessagePayloadSize], 0, Constants.DataMessagePayloadSize);
    }
}
