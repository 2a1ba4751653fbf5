/*
 * Wraps a socket in block-buffered read and write streams and exposes them as DataInput and
 * DataOutput. The constructor only stores the socket and the listener, and initialize() must run
 * before reader or writer is used, because it creates both streams. When the read stream runs out
 * it refills its buffer from the socket. When the write stream fills or is cycled, it sends the
 * pending bytes, resets its buffer and then notifies the listener it was given. close() shuts down
 * the socket halves and closes the socket.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class NetworkConnection implements Closeable {

    public NetworkConnection(Socket socket, BufferStream.Listener writeStreamListener) {
        this.socket = socket;

        Extensions.assertArgumentNonNull(socket);
        this.writeStreamListener = writeStreamListener;
        Extensions.assertArgumentNonNull(writeStreamListener);
    }

    public void initialize() throws IOException {
        socketInputStream = socket.getInputStream();
        socketOutputStream = socket.getOutputStream();

        readStream = new BlockBufferReadStream(new BufferStream.Listener() {
            @Override
            public void needsBufferCycled(BufferStream stream) throws IOException {
                // The stream's current buffer is reused, and MaximumPacketSize bytes are allocated
                // only while that buffer is empty.
                byte[] buffer = readStream.getBuffer();
                if (buffer.length == 0)
                    buffer = new byte[MaximumPacketSize];

                // A read returns -1 at end of stream, which the check below turns into
                // SocketException so that a closed peer cannot pass as a successful refill.
                int count = socketInputStream.read(buffer, 0, buffer.length);
                if (count <= 0)
                    throw new SocketException();

                // Only the count bytes that were actually read become readable; for example, a
                // 300-byte read exposes offsets 0 to 299.
                readStream.setBuffer(buffer, 0, count);
            }
        });
        writeStream = new BlockBufferWriteStream(new BufferStream.Listener() {
            @Override
            public void needsBufferCycled(BufferStream stream) throws IOException {
                // The bytes between the original offset and the current offset are those written
                // since the last cycle, and they are sent only when there are any.
                if (writeStream.getBufferOffset() != writeStream.getOriginalBufferOffset())
                    socketOutputStream.write(writeStream.getBuffer(), writeStream.getOriginalBufferOffset(), writeStream.getBufferOffset() - writeStream.getOriginalBufferOffset());

                byte[] buffer = writeStream.getBuffer();
                if (buffer.length == 0)
                    buffer = new byte[MaximumPacketSize];

                // The whole buffer becomes writable again, and the outer listener runs only after
                // the pending bytes have reached the socket.
                writeStream.setBuffer(buffer, 0, buffer.length);
                writeStreamListener.needsBufferCycled(stream);
            }
        });

        reader = new DataInputStream(readStream.getNativeStream());
        writer = new DataOutputStream(writeStream.getNativeStream());
    }

    /**
     * Shutting input and output down before closing skips halves that are already shut, and a
     * socket that never connected; the socket is closed even when a shutdown throws. isDisposed is
     * set only when a socket exists.
     */
    public void close() throws IOException {
        if (socket != null) {
            try {
                if (socket.isConnected() && !socket.isInputShutdown())
                    socket.shutdownInput();
                if (socket.isConnected() && !socket.isOutputShutdown())
                    socket.shutdownOutput();
            } finally {
                socket.close();

                isDisposed = true;
            }
        }
    }

    /**
     * Sets the size of both stream buffers; each buffer is allocated lazily, when its stream first
     * cycles with an empty buffer.
     */
    private static final int MaximumPacketSize = Constants.StreamBufferSize;

    /**
     * Both stay null until initialize() runs.
     */
    public DataInput reader;
    public DataOutput writer;

    public Socket socket;

    public BlockBufferReadStream readStream;
    public BlockBufferWriteStream writeStream;
    public InputStream socketInputStream;
    public OutputStream socketOutputStream;
    public BufferStream.Listener writeStreamListener;

    /**
     * Set by close() once the socket has been closed, even when a shutdown call throws.
     */
    public boolean isDisposed;
}
