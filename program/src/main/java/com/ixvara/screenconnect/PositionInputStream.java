/*
 * Wraps an input stream and counts the bytes read through it, starting at zero, so callers can ask
 * how far they have read.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extends InputStream and tracks the current position.
 *
 */
public class PositionInputStream extends InputStream {
	private InputStream stream;
	private long position;

	public PositionInputStream(InputStream stream) {
		this.stream = stream;
	}
	
	public long getPosition() {
		return position;
	}
	
	@Override 
	public int read(byte[] b, int off, int len) throws IOException {
		final int bytesRead = stream.read(b, off, len);
		// A -1 at the end of the stream leaves the count unchanged.
		if (bytesRead >= 0) {
			position += bytesRead;
		}
		
		return bytesRead;
	}

	@Override 
	public int read() throws IOException {
		final int nextByte = stream.read();
		if (nextByte >= 0) {
			position++;
		}
		
		return nextByte;
	}
	
	@Override public void close() throws IOException {
		stream.close();
	}
}
