package com.ixvara.screenconnect;

import java.io.IOException;

public abstract class SimpleScreenEncoder extends SimpleScreenCodec implements SingleCallCoder.BufferProvider {

    private SingleCallCoder coder;

    protected SimpleScreenEncoder(BufferStream.Listener bufferCycledListener, int bitsPerPixel, int rowPadding,
                                  SingleCallCoder coder) {
        super(bufferCycledListener, bitsPerPixel, rowPadding);
        this.coder = Extensions.assertArgumentNonNull(coder);
    }

    public void close() throws IOException {
        coder.close();
    }

    @Override
    protected void process(int pixelWidth, int pixelHeight, BitmapData bitmapData) throws IOException {
        int rowLength = getRowLength(pixelWidth);
        int dataLength = pixelHeight * rowLength;
        byte[] buffer = getWorkingBuffer(dataLength);
        process(bitmapData.getRgbPixelData(), bitmapData.getRgbPixelDataOffset(),
                pixelWidth, pixelHeight, bitmapData.getStride(), rowLength, buffer);
        coder.process(new ByteArraySegment(buffer, 0, dataLength), this);
    }

    @Override
    public ByteArraySegment borrowByteBuffer() throws IOException {
        if (buffer.count == 0) {
            // If the receive buffer is unusable, get a new one
            onNeedsBufferCycled();
        }

        return buffer;
    }

    @Override
    @SuppressWarnings("ReferenceEquality")
    public void returnByteBuffer(ByteArraySegment returnedBuffer) throws IOException {
        // Assert that we're returning the expected receive buffer
        if (returnedBuffer != buffer) {
            throw new IllegalArgumentException();
        }

        // If any data has been received since we got the original receive
        // buffer, then the data we've received used some the buffer
        if (originalBufferOffset != buffer.offset) {
            onNeedsBufferCycled();
        }
    }

}
