/*
 * Maps capture-stream messages to per-stream state: a message whose class carries
 * @CaptureStreamBoundaryMessage opens a stream, the next boundary with the same stream ID closes
 * it, and the supplied StreamStateLifeCycleManager creates and closes the state. getStreamState
 * returns null for messages of a stream that is not open, so callers drop them. The single variant
 * holds one stream at a time; the multi variant keys state by stream ID. Neither has any locking.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class CaptureStreamManager<S> implements Closeable
{
	protected StreamStateLifeCycleManager<S> streamStateLifeCycleManager;

	public interface StreamStateLifeCycleManager<S>
	{
		S create();
		void close(S streamState);
	}

	protected CaptureStreamManager(StreamStateLifeCycleManager<S> streamStateLifeCycleManager)
	{
		this.streamStateLifeCycleManager = streamStateLifeCycleManager;
	}

	/**
	 * Set from the first annotated message class seen; after that only that exact class counts as
	 * a boundary, and before it no message does.
	 */
	private Class<?> boundaryMessageClass;

	public boolean isBoundaryMessage(Messages.CaptureStreamMessage message)
	{
		Class<?> messageClass = message.getClass();
		if (boundaryMessageClass == null && messageClass.isAnnotationPresent(CaptureStreamBoundaryMessage.class))
			boundaryMessageClass = messageClass;
		return messageClass == boundaryMessageClass;
	}

	public abstract S getStreamState(Messages.CaptureStreamMessage message);

	public static class SingleCaptureStreamManager<S> extends CaptureStreamManager<S>
	{
		private int streamID = -1;
		private S streamState;
	
		public SingleCaptureStreamManager(StreamStateLifeCycleManager<S> streamStateLifeCycleManager)
		{
			super(streamStateLifeCycleManager);
		}
	
		@Override
		public S getStreamState(Messages.CaptureStreamMessage message)
		{
			boolean isBoundaryMessage = isBoundaryMessage(message);
			// A boundary with a new ID closes any previous state and opens a fresh one. A boundary
			// with the current ID ends the stream and returns null, and the -1 sentinel lets the
			// next boundary open a stream whatever its ID.
			if (message.streamID != streamID)
			{
				if (!isBoundaryMessage)
					return null;
				if (streamState != null)
					streamStateLifeCycleManager.close(streamState);
				streamID = message.streamID;
				streamState = streamStateLifeCycleManager.create();
			}
			else if (isBoundaryMessage)
			{
				streamStateLifeCycleManager.close(streamState);
				streamID = -1;
				streamState = null;
			}
			return streamState;
		}
	
		public void close() throws IOException
		{
			if (streamState != null)
			{
				streamStateLifeCycleManager.close(streamState);
				streamID = -1;
				streamState = null;
			}
		}
	}

	public static class MultiCaptureStreamManager<S> extends CaptureStreamManager<S>
	{
		private Map<Integer, S> streamStateMap = new HashMap<Integer, S>();
	
		public MultiCaptureStreamManager(StreamStateLifeCycleManager<S> streamStateCreatorDestroyer)
		{
			super(streamStateCreatorDestroyer);
		}
	
		@Override
		public S getStreamState(Messages.CaptureStreamMessage message)
		{
			// Other streams stay open while one starts; a closing boundary removes its entry,
			// closes the state and returns null.
			S streamState = streamStateMap.get(message.streamID);
			boolean isBoundaryMessage = isBoundaryMessage(message);
			if (streamState == null)
			{
				if (!isBoundaryMessage)
					return null;
				streamStateMap.put(message.streamID, streamState = streamStateLifeCycleManager.create());
			}
			else if (isBoundaryMessage)
			{
				streamStateMap.remove(message.streamID);
				streamStateLifeCycleManager.close(streamState);
				return null;
			}
			return streamState;
		}

		public void close()
		{
			// Closes each state still open, in no fixed order.
			for (S streamState : streamStateMap.values())
				streamStateLifeCycleManager.close(streamState);
		}
	}
}
