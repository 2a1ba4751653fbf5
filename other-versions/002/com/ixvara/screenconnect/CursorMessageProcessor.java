/*
 * Tracks the current cursor image and position from a sequence of cursor messages, leaving image
 * decoding and hot-spot lookup to subclasses. Messages pass first through a
 * SingleCaptureStreamManager whose state maps cursor ID to CursorInfo, so each cursor is built
 * once per stream and the cache starts empty when a new stream opens. Messages outside an open
 * stream are ignored. The default cursor is loaded lazily on first use, not in the constructor.
 */
package com.ixvara.screenconnect;

import java.util.HashMap;
import java.util.Map;

public abstract class CursorMessageProcessor<T>
{
	private CursorInfo<T> defaultCursor;
	private CursorInfo<T> cursor;
	private CorePoint position;

	public CorePoint getPosition()
	{
		ensureInitialized();
		return position;
	}

	public CursorInfo<T> getCursor()
	{
		ensureInitialized();
		return cursor;
	}

	public static class CursorInfo<T>
	{
		private CorePoint hotSpot;
		private T colorImage;
		private T maskImage;
		private T directImage;

		public CorePoint getHotSpot()
		{
			return hotSpot;
		}

		public T getColorImage()
		{
			return colorImage;
		}

		public T getMaskImage()
		{
			return maskImage;
		}

		public T getDirectImage()
		{
			return directImage;
		}

		public CursorInfo(CorePoint hotSpot, T colorImage, T maskImage, T directImage)
		{
			this.hotSpot = Extensions.assertArgumentNonNull(hotSpot);
			this.colorImage = colorImage;
			this.maskImage = maskImage;
			this.directImage = directImage;
		}
	}

	public CursorMessageProcessor()
	{
	}

	/**
	 * Stream state needs no release, so close does nothing and the map is simply dropped.
	 */
	private CaptureStreamManager.SingleCaptureStreamManager<Map<Integer, CursorInfo<T>>> captureStreamManager = new CaptureStreamManager.SingleCaptureStreamManager<Map<Integer, CursorInfo<T>>>(new CaptureStreamManager.StreamStateLifeCycleManager<Map<Integer, CursorInfo<T>>>()
	{
		@Override
		public Map<Integer, CursorInfo<T>> create()
		{
			return new HashMap<Integer, CursorInfo<T>>();
		}

		@Override
		public void close(Map<Integer, CursorInfo<T>> streamState)
		{
		}
	});

	public void processMessage(Messages.CursorMessage cursorMessage)
	{
		ensureInitialized();

		// Called for every message, not only position ones, so boundary messages still open and
		// close streams.
		Map<Integer, CursorInfo<T>> cursorMap = captureStreamManager.getStreamState(cursorMessage);

		Messages.CursorPositionMessage cursorPositionMessage = Extensions.as(cursorMessage, Messages.CursorPositionMessage.class);
		if (cursorMap == null || cursorPositionMessage == null)
			return;
		position = cursorPositionMessage.position;
		cursor = cursorMap.get(cursorPositionMessage.cursorID);
		// On a cache miss, a custom message decodes its colour and mask bytes and a standard one
		// loads by ID. Any other position message falls back to the default ID, and the default ID
		// reuses defaultCursor instead of loading again.
		if (cursor == null)
		{
			Messages.CustomCursorPositionMessage customCursorPositionMessage = Extensions.as(cursorPositionMessage, Messages.CustomCursorPositionMessage.class);
			Messages.StandardCursorPositionMessage standardCursorPositionMessage = Extensions.as(cursorPositionMessage, Messages.StandardCursorPositionMessage.class);
			if (customCursorPositionMessage != null)
				cursor = createCustomCursorInfo(customCursorPositionMessage.hotSpot, loadImage(customCursorPositionMessage.colorImage), loadImage(customCursorPositionMessage.maskImage));
			else
			{
				int standardCursorID = Constants.DefaultCursorID;
				if (standardCursorPositionMessage != null)
					standardCursorID = standardCursorPositionMessage.standardCursorID;
				if (standardCursorID == Constants.DefaultCursorID)
					cursor = defaultCursor;
				else
					cursor = loadStandardCursor(standardCursorID);
			}
			cursorMap.put(cursorPositionMessage.cursorID, cursor);
		}
	}

	private void ensureInitialized()
	{
		// defaultCursor doubles as the initialized flag; position starts at (0, 0).
		if (defaultCursor == null)
		{
			cursor = defaultCursor = loadStandardCursor(Constants.DefaultCursorID);
			position = new CorePoint(0, 0);
		}
	}

	private CursorInfo<T> loadStandardCursor(int standardCursorID)
	{
		T image = loadImage(standardCursorID);
		// Standard cursors have no colour image and use one image as both the mask and the direct
		// image.
		return new CursorInfo<T>(getHotSpot(standardCursorID), null, image, image);
	}

	protected abstract T loadImage(int standardCursorID);

	protected abstract T loadImage(ByteArraySegment imageBytes);

	protected abstract CorePoint getHotSpot(int standardCursorID);

	protected CursorInfo<T> createCustomCursorInfo(CorePoint hotSpot, T colorImage, T maskImage)
	{
		return new CursorInfo<T>(hotSpot, colorImage, maskImage, null);
	}
}
