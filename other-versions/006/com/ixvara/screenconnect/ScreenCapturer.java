/*
 * Base for a capture thread that runs at minimum priority, encodes screen bitmaps and sends the
 * bytes on as screen data messages. A subclass implements run(encoders) and calls encode for each
 * bitmap. encode makes one codec per codec ID on first use and keeps it in a map that the outer
 * run closes when the loop ends. Each new codec gets this capturer, a BufferStream.Listener.
 * Through needsBufferCycled, completed bytes leave as messages and the stream gets a fresh buffer.
 * setViewport signals the thread after storing the new region.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.util.HashMap;

/**
 * 屏幕捕获
 *
 */
public abstract class ScreenCapturer extends ThreadRunner implements BufferStream.Listener 
{
	/**
	 * 构造函数
	 * @param messagePreparerListener 消息准备
	 * @param waitChecker 等待确认
	 */
	public ScreenCapturer(MessagePreparerListener messagePreparerListener, 
			WaitChecker waitChecker) 
	{
		super(Thread.MIN_PRIORITY, false);
		// Both collaborators are checked here, so messageReady and shouldWait call them with no
		// further null checks.
		this.messagePreparerListener = Extensions.assertArgumentNonNull(messagePreparerListener);
		this.waitChecker = Extensions.assertArgumentNonNull(waitChecker);
	}
	
	/**
	 * 区域
	 */
	private CoreRect viewport;
	
	/**
	 * 编码ID
	 */
	private int codecID;
	
	/**
	 * 消息准备
	 */
	private MessagePreparerListener messagePreparerListener;
	
	/**
	 * 等待确认
	 */
	private WaitChecker waitChecker;
	
	/**
	 * 快速获取
	 */
	private boolean useFastScreenStart;
	
	public boolean getUseFastScreenStart() 
	{
		return useFastScreenStart;
	}
	public void setUseFastScreenStart(boolean value) 
	{
		this.useFastScreenStart = value;
	}
	
	public int getCodecID() 
	{
		return codecID;
	}
	public void setCodecID(int value) 
	{
		this.codecID = value;
	}
	
	public CoreRect getViewport() 
	{
		return viewport;
	}
	public void setViewport(CoreRect value)
	{
		this.viewport = value;
		// The value is stored before signalling, so a thread woken by the signal reads the new
		// viewport.
		this.signal();
	}
	
	/**
	 * 消息准备
	 * @param message
	 */
	protected void messageReady(Object message)
	{
		this.messagePreparerListener.messageReady(message);
	}
	
	/**
	 * 等待
	 * @return boolean
	 */
	protected boolean shouldWait()
	{
		return this.waitChecker.shouldWait();
	}
	
	/**
	 * 运行
	 */
	@Override
	protected void run() throws Throwable 
	{
		// The map lives for one run only; the finally block closes every codec created during it
		// through closeQuietly, whether run(encoders) returns or throws.
		HashMap<Integer, ScreenCodec> encoders = new HashMap<Integer, ScreenCodec>();
		try
		{
			this.run(encoders);
		}
		finally
		{
			for (ScreenCodec encoder : encoders.values())
				Extensions.closeQuietly(encoder);
		}
	}
	
	/**
	 * 运行
	 * @param encoders 数据编码
	 * @throws Throwable 
	 */
	protected abstract void run(HashMap<Integer, ScreenCodec> encoders) throws Throwable;
	
	/**
	 * 编码
	 * @param encoders 数据编码
	 * @param codecID 编码ID
	 * @param bitmapData 数据结构
	 * @throws IOException
	 */
	protected void encode(HashMap<Integer, ScreenCodec> encoders, int codecID, BitmapData bitmapData) throws IOException
	{
		// Codecs are kept per ID, so switching from one codec ID to another and back reuses the
		// first encoder and its state.
		ScreenCodec encoder = encoders.get(codecID);
		if (encoder == null)
		{
			encoder = ScreenCodec.createEncoder(this, codecID);
			encoders.put(codecID, encoder);
		}
		
		encoder.process(bitmapData);
	}
	
	/**
	 * 发送已写入的数据并更换新的缓冲区
	 */
	public void needsBufferCycled(BufferStream bufferStream)
	{
		// A buffer with no completed bytes produces no message; only the buffer swap below
		// happens.
		if (bufferStream.getBufferSegment().getCompletedCount() != 0)
		{
			Messages.ScreenDataMessage message = new Messages.ScreenDataMessage();
			message.data = bufferStream.getBufferSegment().getCompletedSegment();
			
			this.messageReady(message);
		}
		
		// A new array is allocated on every cycle rather than reused, so the array that
		// message.data may still refer to is not overwritten by later encoding.
		bufferStream.setBuffer
		(
			new byte[1440], 
			0, 
			1440
		);
	}
}
