/*
 * Turns files sent over the message channel into local InputStreams. openReadStream registers a
 * Stream for each file id, and the Stream asks for data ahead of its reader through
 * requestPosition. processMessage queues the data that comes back, and read drains the queue,
 * waiting up to a timeout when it is empty. The streams map is guarded by its own monitor, and
 * each queue by its own.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class VirtualFileReceiver implements Closeable {

    /**
     * Open streams by file id; every access in this class synchronizes on the map, and reentrant
     * monitors let Stream.close call removeStream while the caller already holds it.
     */
    HashMap<UUID, Stream> streams = new HashMap<>();
    MessagePreparerListener listener;

    public VirtualFileReceiver(MessagePreparerListener listener) {
        this.listener = Extensions.assertArgumentNonNull(listener);
    }

    @Override
    public void close() {
        synchronized (streams) {
            // Iterate over a copy, since closing a stream removes it from the map
            for (UUID fileId : new ArrayList<>(streams.keySet())) {
                releaseFile(fileId);
            }
        }
    }

    /**
     * Any open stream is closed before the release message goes out, so its position-0 request is
     * sent ahead of the release.
     */
    public void releaseFile(UUID fileId) {
        synchronized (streams) {
            tryCloseStream(fileId);
        }
        Messages.ReleaseVirtualFileMessage message = new Messages.ReleaseVirtualFileMessage(fileId);
        listener.messageReady(message);
    }

    /**
     * A second open for the same id closes the earlier stream first, so only the newest Stream for
     * an id receives data.
     */
    public InputStream openReadStream(UUID fileId) {
        synchronized (streams) {
            tryCloseStream(fileId);

            Stream stream = new Stream(fileId);
            streams.put(fileId, stream);
            return stream;
        }
    }

    void tryCloseStream(UUID fileId) {
        Extensions.closeQuietly(streams.get(fileId));
    }

    void removeStream(UUID fileId) {
        synchronized (streams) {
            streams.remove(fileId);
        }
    }

    void requestPosition(UUID fileId, long pos) {
        Messages.RequestVirtualFileDataMessage message = new Messages.RequestVirtualFileDataMessage(fileId, pos);
        listener.messageReady(message);
    }

    /**
     * Returns false for an id with no open stream; the enqueue runs outside the map lock, under
     * the queue's own monitor.
     */
    public boolean processMessage(Messages.VirtualFileDataMessage message) {
        Stream stream;
        synchronized (streams) {
            stream = streams.get(message.id);
            if (stream == null)
                return false;
        }

        stream.enqueueData(message.data);
        return true;
    }

    class Stream extends InputStream implements Closeable {

        LinkedBlockingQueue<ByteBuffer> queue;
        /**
         * Bytes queued and not yet read; position counts every byte received, so position minus
         * bytesAvailable is how far the reader has got.
         */
        int bytesAvailable;
        long position;
        /**
         * Highest end position already asked for; it only grows, so repeated checks send no
         * duplicate requests.
         */
        long lastRequestedPosition;
        UUID id;

        public Stream(UUID id) {
            this.id = id;
            queue = new LinkedBlockingQueue<>();
            // With nothing buffered yet, this can send the first request before any read.
            requestPositionIfNeeded();
        }

        @Override
        public void close() throws IOException {
            // A position of -1 marks the stream as closed
            if (position != -1) {
                // The sender treats a request for position 0 as a signal to close its side of the
                // file.
                requestPosition(id, 0);
                removeStream(id);
                position = -1;
            }
        }

        @Override
        public int available() throws IOException {
            return bytesAvailable;
        }

        @Override
        public int read() throws IOException {
            byte[] bytes = new byte[1];
            return read(bytes, 0, 1) == -1 ? -1 : bytes[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int bytesToRead;
            ByteBuffer headByteBuffer;

            if (position == -1)
                throw new IOException(getClass().getName());

            requestPositionIfNeeded();
            synchronized (queue) {
                if (queue.size() == 0) {
                    // enqueueData calls notifyAll on this monitor, which ends the wait early when
                    // data arrives.
                    Extensions.waitQuietly(queue, Constants.VirtualFileReadTimeoutMilliseconds);
                    if (queue.size() == 0)
                        throw new IOException("Timeout waiting for virtual file read.");
                }

                headByteBuffer = queue.peek();
                // The sender's empty message marks the end of the file; it stays at the head, so
                // every later read gives -1 too.
                if (headByteBuffer.count == 0)
                    return -1;
                // A call returns bytes from the head buffer only; a 10-byte head with len 4 copies
                // 4 bytes, leaves 6 in the head and drops bytesAvailable by 4.
                bytesAvailable -= (bytesToRead = Math.min(headByteBuffer.count, len));
                System.arraycopy(headByteBuffer.buffer, headByteBuffer.offset, b, off, bytesToRead);

                if (headByteBuffer.count > len) {
                    headByteBuffer.addOffsetSubtractCount(len);
                } else {
                    queue.remove();
                }
            }
            requestPositionIfNeeded();

            return bytesToRead;
        }

        public void enqueueData(ByteBuffer data) {
            synchronized (queue) {
                queue.add(data);
                position += data.count;
                bytesAvailable += data.count;
                queue.notifyAll();
            }
        }

        void requestPositionIfNeeded() {
            long requestPosition;
            if (bytesAvailable < Constants.VirtualFileMinBytesAhead) {
                // The target is the reader's offset plus the look-ahead: with position 300 and 100
                // bytes unread the reader is at 200, so a look-ahead of 1000 asks for data up to
                // 1200.
                requestPosition = position + Constants.VirtualFileRequestBytesAhead - bytesAvailable;
                if (requestPosition > lastRequestedPosition) {
                    requestPosition(id, requestPosition);
                    lastRequestedPosition = requestPosition;
                }
            }
        }

    }

}
