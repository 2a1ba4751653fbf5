/*
 * A maximum-priority queue thread that draws incoming screen messages onto render targets. A start
 * message acquires bits from the targets for its bounds, then selects or creates the decoder for
 * its codec ID and runs it over the acquired bitmap. The renderer is passed to each decoder as its
 * buffer listener, so needsBufferCycled feeds the decoder the next queued data message on this
 * same thread. Decoders are cached by codec ID and closed when the thread stops.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.util.HashMap;

@CaptureStateDependent
public class ScreenRenderer extends ThreadQueue<Messages.ScreenMessage> implements BufferStream.Listener {
    HashMap<Integer, ScreenCodec> decoders;
    int activeCodecID;
    ScreenRenderer.RenderTargetProvider renderTargetProvider;

    public ScreenRenderer(int maximumCount, ScreenRenderer.RenderTargetProvider renderTargetProvider) {
        super(Thread.MAX_PRIORITY, false);
        this.renderTargetProvider = Extensions.assertArgumentNonNull(renderTargetProvider);
        this.decoders = new HashMap<>();
    }

    @Override
    protected void onStopped(boolean runSuccessful) {
        super.onStopped(runSuccessful);

        // Closes each cached decoder quietly, so one failure does not prevent the others from
        // closing, then clears the map so no closed decoder is reused.
        for (ScreenCodec decoder : this.decoders.values()) {
            Extensions.closeQuietly(decoder);
        }

        this.decoders.clear();
    }

    @Override
    protected void processItem(Messages.ScreenMessage message) throws Exception {
        Blittable[] renderTargets = this.renderTargetProvider.getRenderTargets();
        // Runs parallel to renderTargets; entries stay null for targets that give no bits, and the
        // finally block releases only non-null entries.
        BitmapData[] bitmapDatas = new BitmapData[renderTargets.length];

        try {
            if (message instanceof Messages.ScreenDataMessage) {
                Messages.ScreenDataMessage dataMessage = (Messages.ScreenDataMessage) message;
                // Relies on an earlier start message having set activeCodecID and created its
                // decoder.
                this.decoders.get(this.activeCodecID).setBuffer(dataMessage.data);
            } else {
                // Any message that is not a data message is treated by this cast as a start
                // message.
                Messages.ScreenStartMessage startMessage = (Messages.ScreenStartMessage) message;
                int targetIndex = -1;

                for (int index = 0; index < bitmapDatas.length; ++index) {
                    bitmapDatas[index] = renderTargets[index].acquireBits(startMessage.bounds);
                    if (bitmapDatas[index] != null) {
                        // Only one target may accept the bounds; a second non-null acquisition
                        // throws, and the finally block still releases both.
                        if (targetIndex != -1) {
                            throw new UnsupportedOperationException("Multiple targets not supported yet.");
                        }

                        this.activeCodecID = startMessage.codecID;
                        ScreenCodec decoder = this.decoders.get(this.activeCodecID);
                        // A decoder is created on first use of each codec ID and kept for later
                        // start messages.
                        if (decoder == null) {
                            decoder = ScreenCodecExtensions.createDecoder(this, startMessage.codecID);
                            this.decoders.put(startMessage.codecID, decoder);
                        }

                        decoder.process(bitmapDatas[index]);
                        targetIndex = index;
                    }
                }
            }
        } finally {
            // Runs even when decoding throws, so every acquired bitmap is handed back to its
            // target.
            for (int index = 0; index < bitmapDatas.length; ++index) {
                if (bitmapDatas[index] != null) {
                    renderTargets[index].releaseBits(bitmapDatas[index]);
                }
            }

        }

    }

    public void needsBufferCycled(BufferStream stream) throws IOException {
        Messages.ScreenMessage item = this.dequeueItem();
        // Only a queued data message can refill the stream; a null result or a start message fails
        // the read with an IOException.
        if (item != null && item instanceof Messages.ScreenDataMessage) {
            Messages.ScreenDataMessage message = (Messages.ScreenDataMessage) item;
            stream.setBuffer(message.data);
        } else {
            throw new IOException();
        }
    }

    /**
     * Called once per processed message, so the set of targets can change between messages.
     */
    public interface RenderTargetProvider {
        Blittable[] getRenderTargets();
    }
}
