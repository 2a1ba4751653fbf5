/*
 * Writes bytes into an outgoing buffer. After startSecureChannel it encrypts them one cipher block
 * at a time; before that it copies them unchanged. A partial block waits in
 * danglingUntransformedBuffer, while whole blocks are transformed straight into the buffer. flush
 * zero-pads any partial block and then asks the listener to cycle the buffer.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

public class BlockBufferWriteStream extends BlockBufferStream
    {
    public BlockBufferWriteStream(BufferStream.Listener listener)
        {
        super(listener);
        }

    @Override
    protected int getCipherMode()
        {
        return Cipher.ENCRYPT_MODE;
        }

    public OutputStream getNativeStream()
        {
        return nativeStream;
        }

    private class NativeStream extends OutputStream
        {
        @Override
        public void write(int b) throws IOException
            {
            BlockBufferWriteStream.this.writeByte((byte)b);
            }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
            {
            BlockBufferWriteStream.this.write(b, off, len);
            }
        }

    NativeStream nativeStream = new NativeStream();

    @Override
    public void writeByte(byte b) throws IOException
        {
        // A byte that leaves the block still incomplete is simply appended; the byte that would
        // fill it goes through write, so the full block gets transformed. With blockSize 1 this
        // test always fails, so every byte goes through write.
        if (this.danglingUntransformedBuffer.count < this.blockSize - 1)
            {
            this.danglingUntransformedBuffer.array[this.danglingUntransformedBuffer.count] = b;
            this.danglingUntransformedBuffer.addCount(1);
            }
        else
            this.write(new byte[] { b }, 0, 1);
        }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
        {
        if (len == 0)
            return;

        // A partial block is topped up first so that bytes keep their order; if it is still
        // incomplete afterwards, len is now 0 and the method returns.
        if (this.danglingUntransformedBuffer.count != 0)
            {
            int appendCount = Math.min(len, this.blockSize - this.danglingUntransformedBuffer.count);
            System.arraycopy(b, off, this.danglingUntransformedBuffer.array, this.danglingUntransformedBuffer.count, appendCount);
            off += appendCount;
            len -= appendCount;
            this.danglingUntransformedBuffer.addCount(appendCount);

            if (this.danglingUntransformedBuffer.count == this.blockSize)
                {
                this.transformAndWriteBlocks(this.danglingUntransformedBuffer.array, 0, this.blockSize);
                this.danglingUntransformedBuffer.clear();
                }
            }

        if (len == 0)
            return;

        int bytesWritten = this.transformAndWriteBlocks(b, off, len);
        off += bytesWritten;
        len -= bytesWritten;

        if (len == 0)
            return;

        // Fewer than blockSize bytes remain here and the dangling block is empty, so these bytes
        // start a new partial block.
        System.arraycopy(b, off,
            this.danglingUntransformedBuffer.array, this.danglingUntransformedBuffer.count, len);
        this.danglingUntransformedBuffer.addCount(len);
        }

    @Override
    public void flush() throws IOException
        {
        if (this.danglingUntransformedBuffer.count != 0 || this.buffer.offset != this.originalBufferOffset)
            {
            if (this.danglingUntransformedBuffer.count != 0)
                {
                // Fills the rest of the block with zeros so the partial block can be transformed;
                // BlockBufferReadStream.skipAvailableUntilNonZero can skip such zeros later.
                for (int zeroPadOffset = this.danglingUntransformedBuffer.count; 
                        zeroPadOffset < this.blockSize; 
                        zeroPadOffset += 1)
                    this.danglingUntransformedBuffer.array[zeroPadOffset] = 0;

                this.transformAndWriteBlocks(this.danglingUntransformedBuffer.array, 0, this.blockSize);
                this.danglingUntransformedBuffer.clear();
                }

            if (this.buffer.offset != this.originalBufferOffset)
                this.onNeedsBufferCycled();
            }
        }

    /**
     * Returns the number of bytes written, always a multiple of blockSize, and leaves the
     * remainder to the caller. Example with a 16-byte block: 50 input bytes and 40 bytes of room
     * write 32, cycle the buffer for room, then write 16, returning 48 and leaving 2. The final
     * ensureBufferCount keeps room for at least one more block.
     */
    int transformAndWriteBlocks(byte[] inputBytes, int inputOffset, int inputCount) throws IOException
        {
        int bytesWritten = 0;

        while (inputCount >= this.blockSize)
            {
            this.ensureBufferCount(this.blockSize);

            int currentCopyCount = Math.min(inputCount, this.buffer.count) / this.blockSize * this.blockSize;
            this.copyOrTransform(
                inputBytes, inputOffset, this.buffer.array, this.buffer.offset, currentCopyCount);

            bytesWritten += currentCopyCount;
            inputOffset += currentCopyCount;
            inputCount -= currentCopyCount;

            this.buffer.addOffsetSubtractCount(currentCopyCount);
            }

        this.ensureBufferCount(this.blockSize);

        return bytesWritten;
        }
    }
