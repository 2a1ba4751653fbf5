/*
 * Base for a minimum-priority capture thread that encodes bitmaps and hands the bytes out as
 * screen data messages. A subclass's run loop calls encode with a codec ID. The encoder for that
 * ID is created on first use and kept in a map that belongs to that one run, and every encoder in
 * it is closed when the run ends. Each encoder gets this object as its buffer listener, so every
 * buffer cycle turns the filled part into one message for the preparer listener.
 */
package com.ixvara.screenconnect;

import static com.ixvara.screenconnect.Extensions.*;

import com.ixvara.screenconnect.Messages.*;

import java.io.IOException;
import java.util.HashMap;

public abstract class ScreenCapturer 
	extends ThreadRunner 
	implements BufferStream.Listener
{
	private CoreRect viewport;
	private WaitChecker waitChecker;
	private int codecID;
	private boolean useFastScreenStart;
	private MessagePreparerListener messagePreparerListener;

	public ScreenCapturer(MessagePreparerListener messagePreparerListener, WaitChecker waitChecker) {
		super(Thread.MIN_PRIORITY, false);
		this.messagePreparerListener = assertArgumentNonNull(messagePreparerListener);
		this.waitChecker = assertArgumentNonNull(waitChecker);
	}

	public boolean getUseFastScreenStart() { return useFastScreenStart; }
	public void setUseFastScreenStart(boolean value) { useFastScreenStart = value; }
	
	public int getCodecID() { return codecID; }
	public void setCodecID(int value) { codecID = value; }
	
	public CoreRect getViewport() { return viewport; }
	/**
	 * Signalling wakes anything waiting on the shared lock, so the capture loop sees the new
	 * region without waiting out its timeout.
	 */
	public void setViewport(CoreRect value) { 
		viewport = value; 
		signal();
	}
	
	protected void messageReady(Object message) {
		messagePreparerListener.messageReady(message);
	}
	
	protected boolean shouldWait() {
		return waitChecker.shouldWait();
	}
	
	@Override
	protected void run()
		throws Throwable
	{
		// A new map per run means a restarted thread begins with fresh encoders.
		HashMap<Integer, ScreenCodec> encoders = new HashMap<Integer, ScreenCodec>();
		 
		try {
			run(encoders);
		} finally {
			for ( ScreenCodec encoder : encoders.values() ) 
				closeQuietly(encoder);
		}
	}
	
	protected abstract void run(HashMap<Integer, ScreenCodec> encoders)
		throws Throwable;
	
	protected void encode(HashMap<Integer, ScreenCodec> encoders, int codecID, BitmapData bitmapData)
		throws IOException
	{
		ScreenCodec codec = encoders.get(codecID);
		if ( codec == null ) { 
			codec = ScreenCodecExtensions.createEncoder(this, codecID);
			encoders.put(codecID, codec);
		}
			
		codec.process(bitmapData);
	}
	
	public void needsBufferCycled(BufferStream source) throws IOException {
		// An offset of zero means nothing was written, so no empty message goes out. In both cases
		// a fresh payload-sized buffer replaces the old one, because the old array now backs the
		// sent message.
		if ( source.getBufferOffset() != 0 ) {
			ScreenDataMessage message = new ScreenDataMessage();
			message.data = new ByteArraySegment(source.getBuffer(), 0, source.getBufferOffset());
			messageReady(message);
		}
		source.setBuffer(new byte[Constants.DataMessagePayloadSize], 0, Constants.DataMessagePayloadSize);
	}
}
