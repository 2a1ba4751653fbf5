/*
 * Adds to Coder a process call that takes input and output segments and a flush type.
 */
package com.ixvara.screenconnect;

import java.io.IOException;

public interface MultiCallCoder extends Coder {
    void process(ByteArraySegment input, ByteArraySegment output, FlushType flush) throws IOException;
}
