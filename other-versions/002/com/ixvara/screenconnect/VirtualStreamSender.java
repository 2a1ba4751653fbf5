/*
 * Serves registered input streams to a remote reader in answer to its control messages. Each
 * stream gets a random ID, and its underlying stream is opened lazily on first use, wrapped so
 * that the position read so far can be tracked. A data request for position P sends chunks until P
 * is reached or the stream runs out; a release, or a request for position 0, closes and forgets
 * the stream. The map is guarded by its own monitor, while reading and sending happen outside it.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;

public class VirtualStreamSender implements Closeable
{
	private HashMap<UUID, Lazy<PositionInputStream>> streamMap = new HashMap<UUID, Lazy<PositionInputStream>>();
	private Services.MessagePreparerListener listener;

	public VirtualStreamSender(Services.MessagePreparerListener listener)
	{
		this.listener = Extensions.assertArgumentNonNull(listener);
	}

	@Override
	public void close() throws IOException
	{
		reset();
	}

	public void reset() throws IOException
	{
		synchronized (streamMap)
		{
			if (!streamMap.isEmpty())
			{
				for (Lazy<PositionInputStream> entry : streamMap.values())
				{
					// Only streams that were actually opened are closed, so unused producers are
					// never run.
					if (entry.hasResolvedValue())
						entry.getValue().close();
				}

				streamMap.clear();
			}
		}
	}

	public UUID registerVirtualStream(final Lazy<InputStream> streamProducer)
	{
		UUID streamID = UUID.randomUUID();

		synchronized (streamMap)
		{
			streamMap.put(streamID, Lazy.create(new Delegates.Supplier<PositionInputStream>()
			{
				@Override
				public PositionInputStream get()
				{
					return new PositionInputStream(streamProducer.getValue());
				}
			}));
		}

		return streamID;
	}

	public long getSentByteCount(UUID streamID)
	{
		synchronized (streamMap)
		{
			Lazy<PositionInputStream> entry = streamMap.get(streamID);

			if (entry == null)
				return -1;

			return entry.getValue().getPosition();
		}
	}

	public boolean processMessage(Messages.VirtualStreamControlMessage virtualStreamControlMessage)
	{
		Messages.RequestVirtualStreamDataMessage requestVirtualStreamDataMessage = Extensions.as(virtualStreamControlMessage, Messages.RequestVirtualStreamDataMessage.class);
		Messages.ReleaseVirtualStreamMessage releaseVirtualStreamMessage = Extensions.as(virtualStreamControlMessage, Messages.ReleaseVirtualStreamMessage.class);

		Lazy<PositionInputStream> entry;

		synchronized (streamMap)
		{
			entry = streamMap.get(virtualStreamControlMessage.streamID);

			if (entry == null)
				return false;
		}

		// A release, or a request for position 0, ends the stream: it is closed if opened and
		// removed from the map, and no data is sent for it.
		if (releaseVirtualStreamMessage != null ||
			requestVirtualStreamDataMessage != null && requestVirtualStreamDataMessage.requestedPosition == 0)
		{
			if (entry.hasResolvedValue())
				Extensions.closeQuietly(entry.getValue());

			synchronized (streamMap)
			{
				streamMap.remove(virtualStreamControlMessage.streamID);
			}
		}

		else if (requestVirtualStreamDataMessage != null)
		{
			try
			{
				// The receiver asks for an absolute position, so only the gap is sent. For
				// example, at 100 KiB sent and a request for 612 KiB, 512 KiB goes out in chunks
				// no larger than the payload size.
				long remainingLength = requestVirtualStreamDataMessage.requestedPosition - entry.getValue().getPosition();

				while (true)
				{
					if (remainingLength <= 0)
						break;

					long count = Math.min(remainingLength, Constants.DataMessagePayloadSize);
					byte[] buffer = new byte[(int)count];
					int bytesRead = Math.max(entry.getValue().read(buffer, 0, buffer.length), 0);
					// An empty payload sent at the end of the data is what the receiver reads as
					// end of stream.
					Messages.VirtualStreamDataMessage message = new Messages.VirtualStreamDataMessage(virtualStreamControlMessage.streamID, new ByteArraySegment(buffer, 0, bytesRead));
					listener.messageReady(message);
					remainingLength -= bytesRead;

					// A read yielding no bytes, or the end of the stream (-1, counted as none),
					// ends the loop after that empty message is sent, so a stream shorter than the
					// requested position does not spin.
					if (bytesRead == 0)
						break;
				}
			}
			catch (Exception ex)
			{
				Constants.ExceptionTraceSource.traceException(ex);
			}
		}

		return true;
	}
}
