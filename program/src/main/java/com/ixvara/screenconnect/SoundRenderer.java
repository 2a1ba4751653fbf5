/*
 * Plays queued sound messages on a normal-priority queue thread: it inflates each message's
 * compressed frames and writes them to an abstract output. It compares frames written with the
 * output's frame position to know how much audio is still buffered. When a segment starts with too
 * little left, it drains, stops playback, refills until the level is above the minimum or a wait
 * cutoff passes, and then starts again.
 */
package com.ixvara.screenconnect;

import com.ixvara.screenconnect.Messages.*;

import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

@CaptureStateDependent
public abstract class SoundRenderer 
	extends ThreadQueue<SoundMessage>
{
	/**
	 * A new Inflater per run, so compression state runs across all messages of one run; the last
	 * run's is ended when the next starts.
	 */
	Inflater inflater;
	long frameWrittenCount;

	public SoundRenderer() {
		super(Thread.NORM_PRIORITY, false);
	}
	
	@Override
	protected void onStarting(){
		super.onStarting();
		
		if ( inflater != null )
			inflater.end();
		inflater = new Inflater();
		frameWrittenCount = 0;
	}
	
	@Override
	protected void processItem(SoundMessage message)
		throws Exception
	{
		// Messages partway through a segment are written at once, so only a segment's first
		// message checks the buffer level.
		if ( message.segmentPosition != 0 ) 
			writeItem(message);
		else {
			long millisLeftToPlay = getMillisLeftToPlay();
			if ( millisLeftToPlay > Constants.AudioBufferMinimumMilliseconds ) 
				writeItem(message);
			else {
				// Drain runs only when some audio is still queued, before playback is stopped for
				// the refill.
				if ( millisLeftToPlay > 0 )  
					drain(frameWrittenCount);
					
				// refill for up to 500 ms before playback is restarted
				long timeCutoff = System.currentTimeMillis() + Constants.AudioBufferWaitMilliseconds;
				stop();

				do {
					writeItem(message);
				} while ( getMillisLeftToPlay() <= Constants.AudioBufferMinimumMilliseconds
					&& (message = dequeueItem(timeCutoff)) != null );				
				
				start();
			}
		}

	}
	
	private long getMillisLeftToPlay() {
	   	// Converts unplayed frames to milliseconds, multiplying first to keep integer precision.
	   	// For example, at a sample rate of 48000 with 4800 unplayed frames, this gives 1000 * 4800
	   	// / 48000 = 100 ms.
	   	return Constants.MillisecondsPerSecond * (frameWrittenCount - getFramePosition()) / Constants.AudioSampleRate;
	}
	
	private void writeItem(SoundMessage message)
		throws DataFormatException
	{
		byte[] bytes;
		if ( message.frameCount != 0 ) {
			bytes = new byte[message.frameCount * Constants.AudioFrameSizeBytes];
			inflater.setInput(message.frameData.array, message.frameData.offset, message.frameData.count);
			// The inflated size must match the frame count exactly, otherwise the run stops with
			// an exception.
			if ( inflater.inflate(bytes, 0, bytes.length) != bytes.length )
				throw new IllegalStateException();
		} else
			bytes = new byte[0];
		
		write(bytes, 0, bytes.length);
		frameWrittenCount += message.frameCount;
	}
	
	protected abstract void start();
	protected abstract void stop();
	protected abstract void drain(long frameCount);
	protected abstract void write(byte[] data, int offset, int length);
	protected abstract long getFramePosition();

	public static interface Listener extends Services.SoundDeviceManagerListener
	{
		void renderingStartedOrStopped(boolean started, boolean playingAloud);
		void rendererStartedOrStopped(boolean started, UUID streamID);
	}
}
