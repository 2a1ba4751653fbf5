/*
 * Decodes queued screen messages onto render targets on a maximum-priority queue thread. A start
 * message asks every target for a bitmap covering its bounds. The one target that supplies one is
 * decoded into by the decoder for the message's codec ID, created on first use, and that ID
 * becomes active. Data messages hand their bytes to the active decoder. As a
 * BufferStream.Listener, needsBufferCycled takes the next queued message itself and feeds data
 * bytes to the stream. Decoders are kept across messages and closed when the queue stops.
 */
package com.ixvara.screenconnect;

import java.util.HashMap;

@CaptureStateDependent
public class ScreenRenderer extends ReactiveThreadQueue<Messages.ScreenMessage> implements BufferStream.Listener
{
		public ScreenRenderer(int maxActiveMessages, RenderTargetProvider renderTargetProvider)
        {
	        // maxActiveMessages is not used.
	        super(Thread.MAX_PRIORITY, false);

	        this.renderTargetProvider = Extensions.assertArgumentNonNull(renderTargetProvider);
	        this.decoders = new HashMap<Integer, ScreenCodec>();
        }

        RenderTargetProvider renderTargetProvider;
        HashMap<Integer, ScreenCodec> decoders;
        /**
         * Codec ID of the latest start message that found a target; data messages are routed to
         * the decoder stored under it.
         */
        int activeCodecID;
        
        @Override
        protected void onStopped(boolean wasRunning)
        {
        	// Decoders are closed and the map cleared, so a restarted queue builds fresh decoders
        	// instead of reusing closed ones.
        	super.onStopped(wasRunning);
        	
            for (ScreenCodec decoder : this.decoders.values())
                Extensions.closeQuietly(decoder);

            this.decoders.clear();
        }
        
        @Override
        protected void processItem(Messages.ScreenMessage item) throws Exception
        {
            // Targets are fetched again for every message; bitmaps keeps one slot per target, left
            // null where nothing was acquired, so the finally block knows exactly what to release.
            Blittable[] targets = this.renderTargetProvider.getRenderTargets();
            BitmapData[] bitmaps = new BitmapData[targets.length];
            try
            {
	            if (item instanceof Messages.ScreenDataMessage)
	            {
	                Messages.ScreenDataMessage screenDataMessage = (Messages.ScreenDataMessage)item;
	                this.decoders.get(this.activeCodecID).setBuffer(screenDataMessage.data);
	            }
	            else
	            {
	                Messages.ScreenStartMessage screenStartMessage = (Messages.ScreenStartMessage)item;
	                int activeTargetIndex = -1;
	
	                for (int i = 0; i < bitmaps.length; i++)
	                {
	                    bitmaps[i] = targets[i].acquireBitmapData(screenStartMessage.bounds);
	
	                    if (bitmaps[i] != null)
	                    {
	                        // The check runs after the second bitmap is acquired; that bitmap is
	                        // still released by the finally block.
	                        if (activeTargetIndex != -1)
	                            throw new UnsupportedOperationException("Multiple targets not supported yet.");
	
	                        // The assignment inside the lookup makes this codec ID active before
	                        // the decoder is fetched or created.
	                        ScreenCodec decoder = this.decoders.get(this.activeCodecID = screenStartMessage.codecID);
	
	                        if (decoder == null)
	                        {
	                            decoder = ScreenCodec.createDecoder(this, screenStartMessage.codecID);
	                            this.decoders.put(screenStartMessage.codecID, decoder);
	                        }
	
	                        decoder.process(bitmaps[i]);
	                        activeTargetIndex = i;
	                    }
	                }
	            }
            }
            finally
            {
	            // Runs even when decoding or the multiple-target check throws, so every acquired
	            // bitmap goes back to its own target.
	            for (int i = 0; i < bitmaps.length; i++)
	            {
	                if (bitmaps[i] != null)
	                    targets[i].releaseBitmapData(bitmaps[i]);
	            }
            }
        }
        
        public void needsBufferCycled(BufferStream bufferStream)
        {
            // Only a data message yields a buffer; any other item taken here, such as a start
            // message, is removed from the queue without being processed.
            Messages.ScreenMessage item = this.dequeueItem();
            if (item instanceof Messages.ScreenDataMessage)
                bufferStream.setBuffer(((Messages.ScreenDataMessage)item).data);
        }

        /**
         * Asked once per processed message for the current set of targets.
         */
        public static interface RenderTargetProvider
        {
            public Blittable[] getRenderTargets();
        }
}
