/*
 * Reads a remote stream as a local InputStream by exchanging messages through the listener.
 * Opening a stream asks for data ahead of what has arrived; incoming data messages are routed by
 * stream ID into that stream's queue, and reads drain it, asking for more as they go. The streams
 * map is guarded by its own monitor, and each stream's buffered data by its queue's monitor.
 * Closing a stream sends a request for position 0, and releasing a file also sends a release
 * message.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class VirtualStreamReceiver implements Closeable
{
	private HashMap<UUID, Stream> streams = new HashMap<UUID, Stream>();
	private Services.MessagePreparerListener listener;

	public VirtualStreamReceiver(Services.MessagePreparerListener listener)
	{
		this.listener = Extensions.assertArgumentNonNull(listener);
	}

	@Override
	public void close()
	{
		synchronized (streams)
		{
			// Iterate over a copy since closing a stream removes it from the map.
			for (UUID fileID : new ArrayList<UUID>(streams.keySet()))
				releaseFile(fileID);
		}
	}

	public void releaseFile(UUID fileID)
	{
		synchronized (streams)
		{
			tryCloseStream(fileID);
		}

		Messages.ReleaseVirtualStreamMessage message = new Messages.ReleaseVirtualStreamMessage(fileID);
		listener.messageReady(message);
	}

	public InputStream openReadStream(UUID fileID)
	{
		Stream stream;

		synchronized (streams)
		{
			// Opening an ID that is already open closes the earlier stream first.
			tryCloseStream(fileID);
			stream = new Stream(fileID);
			streams.put(fileID, stream);
		}

		return stream;
	}

	private void tryCloseStream(UUID fileID)
	{
		// Closing removes the stream through removeStream, which re-enters the streams monitor on
		// the same thread.
		Stream stream = streams.get(fileID);
		Extensions.closeQuietly(stream);
	}

	private void removeStream(UUID fileID)
	{
		synchronized (streams)
		{
			streams.remove(fileID);
		}
	}

	private void requestPosition(UUID fileID, long position)
	{
		Messages.RequestVirtualStreamDataMessage message = new Messages.RequestVirtualStreamDataMessage(fileID, position);
		listener.messageReady(message);
	}

	/**
	 * Returns false when no open stream has this ID, so the caller knows the message was not
	 * taken.
	 */
	public boolean processMessage(Messages.VirtualStreamDataMessage virtualFileDataMessage)
	{
		Stream stream;

		synchronized (streams)
		{
			stream = streams.get(virtualFileDataMessage.streamID);

			if (stream == null)
				return false;
		}

		stream.enqueueData(virtualFileDataMessage.data);
		return true;
	}

	private class Stream extends InputStream implements Closeable
	{
		private LinkedBlockingQueue<BufferSegment> queue;
		private int bytesAvailable;
		/**
		 * Set to -1 once closed; reads then throw, and a second close does nothing.
		 */
		private long position;
		private long lastRequestedPosition;
		private UUID id;

		public Stream(UUID id)
		{
			this.id = id;
			this.queue = new LinkedBlockingQueue<BufferSegment>();

			requestPositionIfNeeded();
		}

		@Override
		public void close() throws IOException
		{
			if (position != -1)
			{
				requestPosition(id, 0);
				removeStream(id);
				position = -1;
			}
		}

		@Override
		public int available() throws IOException
		{
			return bytesAvailable;
		}

		@Override
		public int read() throws IOException
		{
			byte[] buffer = new byte[1];
			int count = read(buffer, 0, 1);

			if (count == -1)
				return -1;

			return buffer[0] & 0xFF;
		}

		@Override
		public int read(byte[] buffer, int offset, int count) throws IOException
		{
			if (position == -1)
				throw new IOException(getClass().getName());

			requestPositionIfNeeded();

			int bytesRead;

			synchronized (queue)
			{
				// Waits up to 30 s for enqueueData to signal; an empty queue after that fails the
				// read.
				if (queue.size() == 0)
				{
					Extensions.waitQuietly(queue, 30000);

					if (queue.size() == 0)
						throw new IOException("Timeout waiting for virtual file read.");
				}

				BufferSegment nextEntry = queue.peek();

				// The sender's empty segment marks the end of the stream; it stays at the head, so
				// every later read gives -1 too.
				if (nextEntry.getRemainingCount() == 0 && nextEntry.getCompletedCount() == 0)
					return -1;

				bytesRead = nextEntry.readAsMuchAsPossibleAndAdvance(buffer, offset, count);
				bytesAvailable -= bytesRead;
				position += bytesRead;

				// A drained segment is dropped, but the empty end marker never is.
				if (nextEntry.getRemainingCount() == 0 && nextEntry.getCompletedCount() != 0)
					queue.remove();
			}

			requestPositionIfNeeded();
			return bytesRead;
		}

		public void enqueueData(ByteArraySegment data)
		{
			synchronized (queue)
			{
				queue.add(new BufferSegment(data));
				bytesAvailable += data.count;
				queue.notifyAll();
			}
		}

		private void requestPositionIfNeeded()
		{
			// Keeps at least 256 KiB of requested data beyond what has arrived, topping up to 512
			// KiB. For example, with 300 KiB received and 512 KiB last requested, 512 is below
			// 556, so 812 KiB is requested.
			long receivedLength = position + bytesAvailable;

			if (lastRequestedPosition < receivedLength + 256 * 1024)
			{
				long positionToRequest = receivedLength + 512 * 1024;
				VirtualStreamReceiver.this.requestPosition(id, positionToRequest);
				lastRequestedPosition = positionToRequest;
			}
		}
	}
}
