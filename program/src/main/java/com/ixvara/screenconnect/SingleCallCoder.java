package com.ixvara.screenconnect;

import java.io.IOException;

public interface SingleCallCoder 
	extends Coder
{
	/**
	 * Processes input in one call, borrowing and returning working buffers through
	 * bufferProvider.
	 */
	void process(ByteArraySegment input, BufferProvider bufferProvider) throws IOException;
	
	interface BufferProvider {
		ByteArraySegment borrowByteBuffer() throws IOException;
		void returnByteBuffer(ByteArraySegment buffer) throws IOException;
	}
}
