/*
 * Consumes queued screen messages on its own thread and draws them. Desktop size messages go to
 * the size callback. A region start message sets the active codec and decodes into the bitmap of
 * the one render target that accepts the region. Screen data messages become the active decoder's
 * buffer. Decoders are kept per stream in a map that the capture stream manager creates and
 * closes, and decoders can pull further queued data through needsBufferCycled while they decode.
 */
package com.ixvara.screenconnect;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives screen data and renders it.
 */
public class ScreenRenderer extends ThreadQueue<Messages.ScreenMessage> implements BufferStream.Listener {
	private Delegates.Consumer<CoreRect[]> desktopSizeChangeProcessor;
	private Delegates.Supplier<Blittable[]> targetProvider;
	
	public ScreenRenderer(Delegates.Consumer<CoreRect[]> desktopSizeChangeProcessor, Delegates.Supplier<Blittable[]> renderTargetProvider) {
		super(Thread.NORM_PRIORITY + 1, false);
		this.desktopSizeChangeProcessor = Extensions.assertArgumentNonNull(desktopSizeChangeProcessor);
		this.targetProvider = Extensions.assertArgumentNonNull(renderTargetProvider);
	}
	
	@Override
	protected void run() throws Exception {
		// -1 means no region has started yet, so data that arrives first finds no decoder.
		int activeCodecID = -1;
		CaptureStreamManager<Map<Integer, ScreenCodec>> captureStreamManager = new CaptureStreamManager.SingleCaptureStreamManager<Map<Integer, ScreenCodec>>(
			new CaptureStreamManager.StreamStateLifeCycleManager<Map<Integer, ScreenCodec>>() {
				@Override public Map<Integer, ScreenCodec> create() {
					return new HashMap<Integer, ScreenCodec>();
				}

				@Override public void close(Map<Integer, ScreenCodec> streamDecoderMap) {
					for (ScreenCodec screenCodec : streamDecoderMap.values()) {
						Extensions.closeQuietly(screenCodec);
					}
				}	
			}
		);
		
		try {
			while (true) {
				Messages.ScreenMessage item = dequeueItem();
				if (item == null) {
					break;
				}
				
				Map<Integer, ScreenCodec> streamDecoderMap = captureStreamManager.getStreamState(item);
				// Messages for which the manager returns no stream state are skipped.
				if (streamDecoderMap == null) {
					continue;
				}
				
				Messages.DesktopSizeMessage desktopSizeMessage = Extensions.as(item, Messages.DesktopSizeMessage.class);
				Messages.ScreenDataMessage screenDataMessage = Extensions.as(item, Messages.ScreenDataMessage.class);
				Messages.ScreenRegionStartMessage screenRegionStartMessage = Extensions.as(item, Messages.ScreenRegionStartMessage.class);
				if (desktopSizeMessage != null) {
					desktopSizeChangeProcessor.accept(desktopSizeMessage.monitorVirtualBounds);
				} else if (screenDataMessage != null) {
					// Data of a codec that no target has taken yet finds no decoder and is dropped.
					ScreenCodec decoder = streamDecoderMap.get(activeCodecID);
					if (decoder != null) {
						decoder.setBuffer(screenDataMessage.data);
					}
				} else if (screenRegionStartMessage != null) {
					// Set before decoding, so the data messages that follow this region go to the
					// decoder of its codec.
					activeCodecID = screenRegionStartMessage.codecID;
					int firstIndex = -1;
					Blittable[] targets = targetProvider.get();
					BitmapData[] bitmapDatas = new BitmapData[targets.length];
					try {
						for (int i = 0; i < bitmapDatas.length; i++) {
							bitmapDatas[i] = targets[i].acquireBitmapData(screenRegionStartMessage.bounds);
							// A target that returns no bitmap for these bounds is passed over.
							// Only the first target that returns one is decoded into, and a second
							// such target throws.
							if (bitmapDatas[i] == null) {
								continue;
							}
						
							if (firstIndex != -1) {
								throw new UnsupportedOperationException("Multiple targets not supported yet.");
							}					
							
							ScreenCodec decoder = streamDecoderMap.get(activeCodecID);
							if (decoder == null) {
								decoder = ScreenCodec.createDecoder(this, screenRegionStartMessage.codecID);
								streamDecoderMap.put(screenRegionStartMessage.codecID, decoder);
							}
							
							decoder.process(bitmapDatas[i]);
							firstIndex = i;
						}
					} finally {
						// Releases every bitmap that was acquired, also when decoding or the
						// multiple-target check throws.
						for (int i = 0; i < bitmapDatas.length; i++) {
							if (bitmapDatas[i] == null) {
								continue;
							}
							
							targets[i].releaseBitmapData(bitmapDatas[i]);
						}
					}
				}
			}
		} finally {
			// Runs both when a null item ends the loop and on an exception, so the per-stream
			// decoder maps are handed to the close callback above.
			captureStreamManager.close();
		}
	}

	/**
	 * Called by decoders created with this renderer as their listener when they need more input.
	 * It takes the next queued message on the calling thread and, if that message is screen data,
	 * installs its payload as the buffer.
	 */
	public void needsBufferCycled(BufferStream bufferStream) {
		final Messages.ScreenMessage item = dequeueItem();
		if (item instanceof Messages.ScreenDataMessage) {
			bufferStream.setBuffer(((Messages.ScreenDataMessage)item).data);
		}
	}
}
