/*
 * Reads bytes from a raw incoming buffer. After startSecureChannel it decrypts them one cipher
 * block at a time; before that it copies them unchanged. Whole blocks that fit the request go
 * straight into the caller's array. Leftover raw bytes collect in danglingUntransformedBuffer
 * until a block is complete, and its transformed result then waits in danglingTransformedBuffer to
 * be handed out piece by piece.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

public class BlockBufferReadStream extends BlockBufferStream
    {
    public BlockBufferReadStream(BufferStream.Listener listener)
        {
        super(listener);
        }

    @Override
    protected int getCipherMode()
        {
        return Cipher.DECRYPT_MODE;
        }

    public InputStream getNativeStream()
        {
        return nativeStream;
        }

    private class NativeStream extends InputStream
        {
        @Override
        public int read() throws IOException
            {
            // readByte returns a sign-extended byte, so the mask turns it into the 0 to 255 range
            // that InputStream.read requires.
            return BlockBufferReadStream.this.readByte() & 0xff;
            }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
            {
            return BlockBufferReadStream.this.read(b, off, len);
            }
        }

    NativeStream nativeStream = new NativeStream();

    /**
     * True when transformed bytes are waiting, or when held and buffered raw bytes together can
     * complete a block; fewer raw bytes than that cannot yield anything yet.
     */
    public boolean isAnyAvailable()
        {
        return this.danglingTransformedBuffer.count != 0
            || this.danglingUntransformedBuffer.count + this.buffer.count >= this.blockSize;
        }

    /**
     * Discards zero bytes, such as the padding that BlockBufferWriteStream.flush adds to a partial
     * block, and stops at the first non-zero byte or when the buffer runs dry. It never asks the
     * listener to cycle the buffer, so it only sees bytes already present.
     */
    public void skipAvailableUntilNonZero()
        {
        for (;;)
            {
            if (this.danglingTransformedBuffer.count != 0)
                {
                if (this.danglingTransformedBuffer.array[this.danglingTransformedBuffer.offset] != 0)
                    return;
                this.danglingTransformedBuffer.addOffsetSubtractCount(1);
                }
            else if (this.danglingUntransformedBuffer.count == this.blockSize)
                this.transformDangling();
            else if (this.buffer.count == 0)
                return;
            else
                this.copyBufferToDangling();
            }
        }

    @Override
    public int readByte() throws IOException
        {
        if (this.danglingTransformedBuffer.count != 0)
            {
            int result = this.danglingTransformedBuffer.array[this.danglingTransformedBuffer.offset];
            this.danglingTransformedBuffer.addOffsetSubtractCount(1);
            return result;
            }

        byte[] buffer = new byte[1];
        this.read(buffer, 0, 1);
        return buffer[0];
        }

    /**
     * Returns after the first step that yields bytes, so a call may return fewer than len; it
     * loops only while moving raw bytes toward a complete block.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
        {
        for (;;)
            {
            if (this.danglingTransformedBuffer.count != 0)
                {
                int danglingReadCount = Math.min(len, this.danglingTransformedBuffer.count);
                System.arraycopy(this.danglingTransformedBuffer.array,
                    this.danglingTransformedBuffer.offset, b, off, danglingReadCount);
                this.danglingTransformedBuffer.addOffsetSubtractCount(danglingReadCount);
                return danglingReadCount;
                }

            if (this.danglingUntransformedBuffer.count == this.blockSize)
                this.transformDangling();
            else if (this.danglingUntransformedBuffer.count != 0)
                {
                this.ensureBufferCount(1);
                this.copyBufferToDangling();
                }
            else
                {
                this.ensureBufferCount(1);

                // Example with a 16-byte block: 40 raw bytes and len 100 give min(40, 100) / 16 *
                // 16 = 32 bytes transformed directly, and the other 8 move to the dangling block
                // on a later call.
                int bytesToTransform = Math.min(this.buffer.count, len) / this.blockSize * this.blockSize;
                if (bytesToTransform != 0)
                    {
                    this.copyOrTransform(this.buffer.array, this.buffer.offset, b, off, bytesToTransform);
                    this.buffer.addOffsetSubtractCount(bytesToTransform);
                    return bytesToTransform;
                    }
                // Fewer than one block is available or requested, so the bytes wait in the
                // dangling block until it fills.
                this.copyBufferToDangling();
                }
            }
        }

    void copyBufferToDangling()
        {
        int partialReadCount = Math.min(this.buffer.count, this.blockSize - this.danglingUntransformedBuffer.count);
        System.arraycopy(this.buffer.array, this.buffer.offset, this.danglingUntransformedBuffer.array,
            this.danglingUntransformedBuffer.count, partialReadCount);
        this.buffer.addOffsetSubtractCount(partialReadCount);
        this.danglingUntransformedBuffer.addCount(partialReadCount);
        }

    /**
     * Called only with a full block; afterwards the untransformed block is empty and the
     * transformed one holds blockSize bytes from offset 0.
     */
    void transformDangling()
        {
        this.copyOrTransform(
            this.danglingUntransformedBuffer.array, 0, this.danglingTransformedBuffer.array, 0, this.blockSize);
        this.danglingTransformedBuffer.offset = 0;
        this.danglingTransformedBuffer.count = this.blockSize;
        this.danglingUntransformedBuffer.clear();
        }
    }
