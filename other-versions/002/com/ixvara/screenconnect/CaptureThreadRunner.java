/*
 * Captures in repeated streams on its own thread: pick a random ID, emit an opening boundary from
 * the factory, let the subclass capture until told to stop, emit a closing boundary, repeat.
 */
package com.ixvara.screenconnect;

import java.util.Random;

public abstract class CaptureThreadRunner extends ThreadRunner implements Services.CaptureStreamProducer, Services.MessagePreparerListener
{
	private Services.MessagePreparerListener listener;
	private Delegates.Function<? super Integer, ? extends Messages.CaptureStreamMessage> boundaryMessageFactory;

	public CaptureThreadRunner(int priority, boolean rerunOnException, Services.MessagePreparerListener listener, Delegates.Function<? super Integer, ? extends Messages.CaptureStreamMessage> boundaryMessageFactory)
	{
		super(priority, rerunOnException);
		this.listener = listener;
		this.boundaryMessageFactory = boundaryMessageFactory;
	}
	
	/**
	 * Written by restartCaptureStreams from other threads and read by the continuation check,
	 * hence volatile. Clearing it before each stream absorbs earlier restart requests.
	 */
	private volatile boolean isCaptureStreamDirty;
	
	@Override
	public void restartCaptureStreams()
	{
		isCaptureStreamDirty = true;
	}
	
	@Override
	public void messageReady(Object message)
	{
		listener.messageReady(message);
	}

	@Override
	protected void run() throws Throwable
	{
		Random random = new Random();

		while (!isStopping())
		{
			isCaptureStreamDirty = false;
			// 2 << 13 is 16384, so IDs fall in 0..16383.
			int streamID = random.nextInt(2 << 13);
			messageReady(boundaryMessageFactory.apply(streamID));
			run(streamID, new Delegates.Supplier<Boolean>()
			{
				@Override
				public Boolean get()
				{
					return !isStopping() && !isCaptureStreamDirty;
				}
			});
			// Same ID as the opening boundary; sent once run returns, whether stopped or
			// restarted, but skipped if run throws.
			messageReady(boundaryMessageFactory.apply(streamID));
		}
	}

	protected abstract void run(int streamID, Delegates.Supplier<Boolean> shouldContinue) throws Throwable;
}
