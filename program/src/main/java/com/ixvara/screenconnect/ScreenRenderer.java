/*
 * Decodes queued screen messages into render targets on a maximum-priority queue thread. A start
 * message sets the active codec, acquires bitmap data from each target for its bounds, and runs
 * that codec's decoder on the one target that returns data. The renderer is passed to each new
 * decoder as its buffer listener, and needsBufferCycled feeds it the next data message from the
 * same queue. Decoders are cached by codec ID and are all closed and cleared when the thread
 * stops.
 */
package com.ixvara.screenconnect;

import static com.ixvara.screenconnect.Extensions.*;

import com.ixvara.screenconnect.Messages.*;

import java.io.IOException;
import java.util.HashMap;

@CaptureStateDependent
public class ScreenRenderer 
	extends ThreadQueue<ScreenMessage> 
	implements BufferStream.Listener
{
	RenderTargetProvider renderTargetProvider;
	HashMap<Integer, ScreenCodec> decoders;
	int activeCodecID;

	public ScreenRenderer(int backBufferCapacity, RenderTargetProvider renderTargetProvider) {
		super(Thread.MAX_PRIORITY, false);
		this.renderTargetProvider = assertArgumentNonNull(renderTargetProvider);
		this.decoders = new HashMap<Integer, ScreenCodec>();
	}
	
	@Override
	protected void onStopped(boolean runSuccessful){
		super.onStopped(runSuccessful);
		
		for ( ScreenCodec decoder : decoders.values() )
			closeQuietly(decoder);
		decoders.clear();
	}
	
	@Override
	protected void processItem(ScreenMessage message)
		throws Exception
	{
		Blittable[] targets = renderTargetProvider.getRenderTargets();

		BitmapData[] bitmapDatas = new BitmapData[targets.length];
		
		try {
			if ( message instanceof ScreenDataMessage ) {
				// Data messages feed the decoder of the last start message's codec; data before any
				// start message, or of a codec that no target has taken yet, finds no decoder and is
				// dropped.
				ScreenCodec decoder = decoders.get(activeCodecID);
				if ( decoder != null )
					decoder.setBuffer(((ScreenDataMessage)message).data);
				return;
			}
			
			ScreenStartMessage startMessage = (ScreenStartMessage)message;
			activeCodecID = startMessage.codecID;
				
			int acquiredIndex = -1;
			for ( int i = 0; i < bitmapDatas.length; ++i ) {
				// A target that returns null takes no part in this frame. Whatever was acquired is
				// released in the finally block, even when decoding throws.
				bitmapDatas[i] = targets[i].acquireBitmapData(startMessage.bounds);
				if ( bitmapDatas[i] == null )
					continue;
				
				if ( acquiredIndex != -1 )
					throw new UnsupportedOperationException("Multiple targets not supported yet.");
				
				acquiredIndex = i;
				ScreenCodec decoder = decoders.get(activeCodecID);
				if ( decoder == null ) {
					decoder = ScreenCodecExtensions.createDecoder(this, startMessage.codecID);
					decoders.put(startMessage.codecID, decoder);
				}
				
				decoder.process(bitmapDatas[i]);
			}
		}
		finally {
			for ( int i = 0; i < bitmapDatas.length; ++i )
				if ( bitmapDatas[i] != null ) {
					targets[i].releaseBitmapData(bitmapDatas[i]);
				}
		}
	}
	
	public void needsBufferCycled(BufferStream source) throws IOException {
		// Takes the next queued message and blocks while the queue is empty. A stop, or any
		// message other than data, ends the cycle with an IOException.
		ScreenMessage message = dequeueItem();
		if ( message == null || ! ( message instanceof ScreenDataMessage ) )
			throw new IOException();
		
		source.setBuffer(((ScreenDataMessage)message).data);
	}
	
	public interface RenderTargetProvider {
		Blittable[] getRenderTargets();
	}
}
