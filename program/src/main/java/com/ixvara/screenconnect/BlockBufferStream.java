/*
 * Base class for the read and write block streams. Until startSecureChannel runs, blockSize is 1
 * and copyOrTransform copies bytes unchanged. Afterwards a cipher in the subclass's mode
 * transforms the bytes, and both one-block holding segments are resized to the cipher's block
 * size.
 */
package com.ixvara.screenconnect;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public abstract class BlockBufferStream extends BufferStream
    {
    public BlockBufferStream(Listener listener)
        {
        super(listener);

        this.danglingTransformedBuffer = new ByteArraySegment(new byte[this.blockSize], 0, 0);
        this.danglingUntransformedBuffer = new ByteArraySegment(new byte[this.blockSize], 0, 0);
        }

    protected abstract int getCipherMode();

    private Cipher transform;

    /**
     * A value of 1 means no cipher is set, so every byte is a block of its own.
     */
    protected int blockSize = 1;
    protected ByteArraySegment danglingTransformedBuffer;
    protected ByteArraySegment danglingUntransformedBuffer;

    public void startSecureChannel(byte[] encryptionKey, byte[] iv) throws GeneralSecurityException
        {
        // Bytes held under the old block size would be lost when the segments are replaced, so
        // both segments must be empty first.
        if (this.danglingTransformedBuffer.count != 0 || this.danglingUntransformedBuffer.count != 0)
            throw new IllegalStateException("Must flush written bytes or read available bytes before starting channel.");

        this.transform = Extensions.createCipher(
            encryptionKey, iv, this.getCipherMode());
        this.blockSize = this.transform.getBlockSize();

        this.danglingTransformedBuffer = new ByteArraySegment(new byte[this.blockSize], 0, 0);
        this.danglingUntransformedBuffer = new ByteArraySegment(new byte[this.blockSize], 0, 0);
        }

    @Override
    public int getOriginalBufferOffset()
        {
        return this.originalBufferOffset;
        }

    /**
     * Every caller passes a multiple of blockSize, so the cipher only ever sees whole blocks.
     */
    protected void copyOrTransform(byte[] inputBytes, int inputOffset, byte[] outputBytes, int outputOffset, int count)
        {
        if (this.transform == null)
            System.arraycopy(inputBytes, inputOffset, outputBytes, outputOffset, count);
        else
            Extensions.transformBlock(this.transform, inputBytes, inputOffset, count, outputBytes, outputOffset);
        }
    }
