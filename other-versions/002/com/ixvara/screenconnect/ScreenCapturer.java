/*
 * Base class for screen capture loops. A subclass's run captures regions and calls encode, which
 * first announces each region with a ScreenRegionStartMessage and then feeds its pixels to a
 * per-codec encoder. That encoder's filled buffers are sent as ScreenDataMessages. The encoders
 * live in a map owned by one run call and are closed when it returns.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.util.HashMap;

/**
 * Captures areas of the screen and encodes them with ScreenCodec encoders.
 */
public abstract class ScreenCapturer extends CaptureThreadRunner {
	private int codecID;
	private CoreRect viewport;
	private WaitChecker waitChecker;
	
	public ScreenCapturer(Services.MessagePreparerListener messagePreparerListener, WaitChecker waitChecker) {
		// Runs at minimum thread priority and gives the base class a function that builds a
		// ScreenMessage for a stream ID.
		super(Thread.MIN_PRIORITY, false, messagePreparerListener, 
			new Delegates.Function<Integer, Messages.ScreenMessage>() {
				@Override public Messages.ScreenMessage apply(Integer streamID) {
					return new Messages.ScreenMessage(streamID);
				}
			});
		this.waitChecker = Extensions.assertArgumentNonNull(waitChecker);
	}
	
	public int getCodecID() {
		return codecID;
	}
	
	public void setCodecID(int value) {
		codecID = value;
	}
	
	public CoreRect getViewport() {
		return viewport;
	}
	
	public void setViewport(CoreRect value) {
		viewport = value;
		// Calls the inherited signal() only after storing the value, so the runner is told of the
		// change once the new viewport is set.
		signal();
	}
	
	protected boolean shouldWait() {
		return waitChecker.shouldWait();
	}
	
	@Override
	protected void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier) throws Throwable {
		final HashMap<Integer, ScreenCodec> encoders = new HashMap<Integer, ScreenCodec>();
		try {
			run(streamID, shouldKeepCapturingSupplier, encoders);
		} finally {
			// Runs even when the subclass throws, so no encoder created for this stream is left
			// open.
			for (ScreenCodec encoder : encoders.values()) {
				Extensions.closeQuietly(encoder);
			}
		}
	}
	
	protected abstract void run(int streamID, Delegates.Supplier<Boolean> shouldKeepCapturingSupplier, HashMap<Integer, ScreenCodec> encoders) throws Throwable;
	
	protected void encode(int streamID, HashMap<Integer, ScreenCodec> encoders, int codecID, Blittable blittable, CoreRect captureBounds, int offsetX, int offsetY) throws IOException {
		Messages.ScreenRegionStartMessage screenStartMessage = new Messages.ScreenRegionStartMessage();
		screenStartMessage.streamID = streamID;
		// Only the announced bounds are shifted: capture bounds (10, 20, 100, 50) with offset
		// (1920, 0) are sent as (1930, 20, 100, 50), while pixels are still read at (10, 20).
		screenStartMessage.bounds = new CoreRect(captureBounds.x + offsetX, captureBounds.y + offsetY, captureBounds.width, captureBounds.height);
		screenStartMessage.codecID = codecID;
		// Sent before any data of the region, so the receiver switches codec before the bytes
		// arrive.
		messageReady(screenStartMessage);
		
		final BitmapData updateData = blittable.acquireBitmapData(captureBounds);
		try {
			encode(streamID, encoders, codecID, updateData);
		} finally {
			blittable.releaseBitmapData(updateData);
		}
	}

	private void encode(int streamID, HashMap<Integer, ScreenCodec> encoders, int codecID, BitmapData bitmapData) throws IOException {
		ScreenCodec encoder = encoders.get(codecID);
		// Encoders are created lazily, one per codec ID, and reused for later regions of the
		// stream.
		if (encoder == null) {
			BufferStream.Listener screenCodecListener = new BufferStream.Listener() {
				@Override public void needsBufferCycled(BufferStream bufferStream) throws IOException {
					// A cycle with no completed bytes sends nothing and only installs a buffer.
					if (bufferStream.getBufferSegment().getCompletedCount() != 0) {
						Messages.ScreenDataMessage screenDataMessage = new Messages.ScreenDataMessage();
						screenDataMessage.streamID = streamID;
						screenDataMessage.data = bufferStream.getBufferSegment().getCompletedSegment();
						ScreenCapturer.this.messageReady(screenDataMessage);
					}
					bufferStream.setBuffer(new byte[Constants.DataMessagePayloadSize], 0, Constants.DataMessagePayloadSize);
				}
			};
			
			encoder = ScreenCodec.createEncoder(screenCodecListener, codecID);
			encoders.put(codecID, encoder);
		}
				
		encoder.process(bitmapData);
	}
}
