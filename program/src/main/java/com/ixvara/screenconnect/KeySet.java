package com.ixvara.screenconnect;

/**
 * One key and one initialization vector for each direction of a secure channel.
 */
public class KeySet {
    public byte[] clientWriteKey;
    public byte[] clientWriteInitializationVector;
    public byte[] serverWriteKey;
    public byte[] serverWriteInitializationVector;
}
