/*
 * Pulls a remote file's bytes on demand, exposing them as a blocking InputStream. openReadStream
 * registers a stream under the file id, and the stream sends request messages through the listener
 * asking the sender for data up to an absolute position. processMessage routes each incoming data
 * message to the matching stream's queue, where read waits for it. The id-to-stream map is guarded
 * by locking the map itself, while each stream's queue uses its own monitor. releaseFile closes a
 * stream and tells the sender to drop the file, and close does this for every open id.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class VirtualFileReceiver implements Closeable
{
    private MessagePreparerListener listener;
    private HashMap<UUID, Stream> streams = new HashMap<>();

    public VirtualFileReceiver(MessagePreparerListener listener)
    {
        this.listener = Extensions.assertArgumentNonNull(listener);
    }

    @Override
    public void close() // Release all files so the sender doesn't retain them
    {
        synchronized (streams)
        {
            // closing a stream removes it from the map, so iterate over a copy
            for (UUID id : new ArrayList<>(streams.keySet()))
                releaseFile(id);
        }
    }

    public void releaseFile(UUID id)
    {
        synchronized (streams)
        {
            // Closing sends the position-0 request and removes the map entry before the release
            // message goes out.
            tryCloseStream(id);
        }

        Messages.ReleaseVirtualFileMessage message = new Messages.ReleaseVirtualFileMessage(id);
        this.listener.messageReady(message);
    }

    public InputStream openReadStream(UUID id)
    {
        Stream stream;
        synchronized (streams)
        {
            // Reopening an id first closes the old stream, so the sender resets to position 0
            // before the new stream's constructor requests fresh data.
            tryCloseStream(id);
            stream = new Stream(id);
            streams.put(id, stream);
        }
        return stream;
    }

    private void tryCloseStream(UUID id)
    {
        Extensions.closeQuietly(streams.get(id));
    }

    private void removeStream(UUID id)
    {
        synchronized (streams)
        {
            streams.remove(id);
        }
    }

    private void requestPosition(UUID id, long position)
    {
        Messages.RequestVirtualFileDataMessage message = new Messages.RequestVirtualFileDataMessage(id, position);
        this.listener.messageReady(message);
    }

    public boolean processMessage(Messages.VirtualFileDataMessage message)
    {
        Stream stream;
        synchronized (streams)
        {
            stream = streams.get(message.id);
            // False means no stream is open for this id, for example when data arrives after the
            // stream was closed.
            if (stream == null)
                return false;
        }
        // Enqueuing happens outside the map lock and takes only the stream's queue lock.
        stream.enqueueData(message.data);
        return true;
    }

    private class Stream extends InputStream implements Closeable
    {
        private UUID id;
        private LinkedBlockingQueue<BufferSegment> queue;
        /**
         * Bytes queued but not yet read, changed only under the queue lock.
         */
        private int bytesAvailable;
        /**
         * Bytes consumed so far, or -1 once the stream is closed.
         */
        private long position;
        /**
         * Highest absolute position already asked of the sender.
         */
        private long lastRequestedPosition;

        public Stream(UUID id)
        {
            this.id = id;
            this.queue = new LinkedBlockingQueue<>();
            requestPositionIfNeeded();
        }

        @Override
        public void close() throws IOException
        {
            // Position -1 marks the stream as closed, so repeated closes send the reset request
            // and remove the entry only once.
            if (this.position != -1)
            {
                requestPosition(this.id, 0);
                removeStream(this.id);
                this.position = -1;
            }
        }

        @Override
        public int available() throws IOException
        {
            return this.bytesAvailable;
        }

        @Override
        public int read() throws IOException
        {
            byte[] data = new byte[1];
            int count = this.read(data, 0, 1);
            if (count == -1)
                return -1;

            // Masking returns byte 0xFF as 255, so it cannot be mistaken for the end-of-stream -1.
            return data[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException
        {
            if (this.position == -1)
                throw new IOException(getClass().getName());

            this.requestPositionIfNeeded();

            int returnValue;
            synchronized (this.queue)
            {
                if (this.queue.size() == 0)
                {
                    // Waits once, up to the timeout, for enqueueData's notifyAll, and gives up
                    // with an exception if the queue is still empty.
                    Extensions.waitQuietly(this.queue, Constants.VirtualFileReadTimeoutMilliseconds);
                    if (this.queue.size() == 0)
                        throw new IOException("Timeout waiting for virtual file read.");
                }
                BufferSegment segment = this.queue.peek();
                // The sender's empty data message marks the end of the file; it stays at the
                // head, so every later read gives -1 too.
                if (segment.getRemainingCount() == 0 && segment.getCompletedCount() == 0)
                    return -1;
                returnValue = segment.readAsMuchAsPossibleAndAdvance(buffer, offset, length);
                this.bytesAvailable -= returnValue;
                this.position += returnValue;
                // Only a segment that delivered all its bytes is dropped.
                if (segment.getRemainingCount() == 0 && segment.getCompletedCount() != 0)
                    this.queue.remove();
            }

            this.requestPositionIfNeeded();

            return returnValue;
        }

        public void enqueueData(ByteArraySegment data)
        {
            synchronized (this.queue)
            {
                this.queue.add(new BufferSegment(data));
                this.bytesAvailable += data.count;
                this.queue.notifyAll();
            }
        }

        /**
         * Keeps a window of 200000 bytes outstanding and asks for more once less than half is
         * left. Starting at position 0 with nothing queued, 0 < 100000, so it requests 200000.
         * After 100001 bytes have arrived, 200000 < 200001, so it requests 300001.
         */
        private void requestPositionIfNeeded()
        {
            final int bufferLength = 200000;
            long positionNeedingData = this.position + this.bytesAvailable;
            if (this.lastRequestedPosition < positionNeedingData + bufferLength / 2)
            {
                long positionToSendRequestFor = positionNeedingData + bufferLength;
                requestPosition(this.id, positionToSendRequestFor);
                this.lastRequestedPosition = positionToSendRequestFor;
            }
        }
    }
}
