package com.ixvara.screenconnect;

import java.io.Closeable;

/**
 * A stream coder that counts the bytes it has taken in and given out.
 */
public interface Coder extends Closeable {
    int getTotalInputCount();

    int getTotalOutputCount();

    int getUnusedBitTakenCount();

    enum FlushType {
        Sync
    }
}
