/*
 * A coder taking one input buffer per process call, plus a provider for borrowing and returning
 * buffers.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public interface SingleCallCoder extends Coder {

    void process(ByteBuffer byteBuffer, BufferProvider bufferProvider) throws IOException;

    interface BufferProvider {

        ByteBuffer borrowByteBuffer() throws IOException;

        void returnByteBuffer(ByteBuffer bb) throws IOException;

    }

}
