/*
 * Exposes files held by the remote sender as local input streams that fetch data on demand.
 * Opening a stream closes any open one for the same ID and registers the new one in a lock-guarded
 * map. Each stream asks for data through request messages, and incoming data messages are routed
 * by ID into that stream's queue. Reads block on the queue with a timeout. Closing a stream sends
 * a position-zero request and unregisters it, and releasing a file also sends a release message.
 */
package com.ixvara.screenconnect;

import static com.ixvara.screenconnect.Extensions.*;

import com.ixvara.screenconnect.Messages.*;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class VirtualFileReceiver
	implements Closeable
{
	HashMap<UUID, Stream> streams = new HashMap<UUID, Stream>();
	MessagePreparerListener listener;

	public VirtualFileReceiver(MessagePreparerListener listener) {
		this.listener = assertArgumentNonNull(listener);
	}
	
	public void close() {
		synchronized ( streams ) {
			// closing a stream removes it from the map
			for ( UUID id : new ArrayList<UUID>(streams.keySet()) )
				releaseFile(id);
		}
	}
	
	public void releaseFile(UUID fileID) {
		synchronized ( streams ) {
			tryCloseStream(fileID);
		}

		// The release message is sent outside the map lock, and it is sent even when no stream was
		// open for the ID.
		listener.messageReady(new ReleaseVirtualFileMessage(fileID));
	}
	
	public InputStream openReadStream(UUID fileID) {
		Stream stream;
		synchronized ( streams ) {
			tryCloseStream(fileID);
			stream = new Stream(fileID);
			streams.put(fileID, stream);
		}
		return stream;
	}

	void tryCloseStream(UUID fileID) {
		closeQuietly(streams.get(fileID));
	}
	
	void removeStream(UUID fileID) {
		synchronized ( streams ) {
			streams.remove(fileID);
		}
	}
	
	void requestPosition(UUID id, long requestedPosition) {
		listener.messageReady(new RequestVirtualFileDataMessage(id, requestedPosition));
	}
		
	public boolean processMessage(VirtualFileDataMessage message) {
		Stream stream;
		synchronized ( streams ) {
			stream = streams.get(message.id);
			// Data for an unknown or closed ID is not consumed, and false tells the caller that no
			// stream took it.
			if ( stream == null )
				return false;
		}
		stream.enqueueData(message.data);
		return true;
	}
	
	class Stream 
		extends InputStream
		implements Closeable
	{
		LinkedBlockingQueue<ByteArraySegment> queue;
		int bytesAvailable;
		/**
		 * Counts bytes received rather than bytes read; -1 marks a closed stream.
		 */
		long position;
		long lastRequestedPosition;
		UUID id;
		
		public Stream(UUID id) {
			this.id = id;
			queue = new LinkedBlockingQueue<ByteArraySegment>();
			requestPositionIfNeeded();
		}

		public void close() throws IOException {
			// Close runs only once: after it, the -1 mark makes later closes do nothing and later
			// reads throw.
			if ( position != -1 ) {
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
			byte[] buffer = new byte[1];
			if ( read(buffer, 0, 1) == -1 )
				return -1;
			
			return buffer[0] & 0xFF;
		}
		
		@Override 
		public int read(byte[] buffer, int offset, int count)
			throws IOException
		{
			if ( position == -1 )
				throw new IOException(getClass().getName());
			requestPositionIfNeeded();
			
			int read;
			synchronized ( queue ) {
				if ( queue.size() == 0 ) {
					waitQuietly(queue, Constants.VirtualFileReadTimeoutMilliseconds);
					if ( queue.size() == 0 )
						throw new IOException("Timeout waiting for virtual file read.");
				}
				ByteArraySegment segment = queue.peek();
				// The sender's zero-length segment marks the end of the file; it stays at the head
				// so every later read gives -1 too.
				if ( segment.count == 0 )
					return -1;
				read = Math.min(segment.count, count);
				bytesAvailable -= read;
				System.arraycopy(segment.array, segment.offset, buffer, offset, read);
				// A partly used segment is trimmed in place and stays at the head. For example, a
				// 100-byte segment read with count 40 copies 40 bytes and keeps 60 for the next
				// read.
				if ( segment.count > count )
					segment.addOffsetSubtractCount(count);
				else
					queue.remove();
			}
			requestPositionIfNeeded();

			return read;
		}
		
		public void enqueueData(ByteArraySegment data) {
			synchronized ( queue ) {
				queue.add(data);
				position += data.count;
				bytesAvailable += data.count;
				queue.notifyAll();
			}
		}
		
		void requestPositionIfNeeded() {
			if ( bytesAvailable < Constants.VirtualFileMinBytesAhead ) {
				// The read point is position minus bytesAvailable, and the request reaches a fixed
				// distance past it. With position 1000, 200 bytes buffered and a distance of 4096,
				// the target is 1000 + 4096 - 200 = 4896. Only a target beyond the last one is
				// sent, so repeated reads do not resend requests.
				long requestedPosition = position + Constants.VirtualFileRequestBytesAhead - bytesAvailable;
				if ( requestedPosition > lastRequestedPosition ) {
					VirtualFileReceiver.this.requestPosition(id, requestedPosition);
					lastRequestedPosition = requestedPosition;
				}
			}
		}
	}
}
