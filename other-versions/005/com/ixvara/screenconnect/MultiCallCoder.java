/*
 * Adds a process call over two buffers plus a flush type.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public interface MultiCallCoder extends Coder 
{
    void process(ByteBuffer sourceBuffer, ByteBuffer destinationBuffer, FlushType flushType) throws IOException;
}
