/*
 * Serves registered local files to a remote receiver in blocks, in answer to its control messages.
 * Registration gives each file a random ID and a descriptor with a normalized path. A data request
 * reads the file forward from its stream position up to the requested position and sends each
 * block as a data message. A release message closes the stream and unregisters the ID.
 */
package com.ixvara.screenconnect;

import static com.ixvara.screenconnect.Extensions.*;

import com.ixvara.screenconnect.Messages.*;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class VirtualFileSender
	implements Closeable
{
	HashMap<UUID, Entry> files = new HashMap<UUID, Entry>();
	MessagePreparerListener listener;

	public VirtualFileSender(MessagePreparerListener listener) {
		this.listener = assertArgumentNonNull(listener);
	}
	
	public void close() throws IOException {
		synchronized ( files ) {
			for ( Entry entry : files.values() ) 
				if ( entry.stream != null )
					entry.stream.close();
		}
	}
	
	public VirtualFileInfo[] registerVirtualFiles(FileData[] fileData, String sourceDirectory) {
		ArrayList<VirtualFileInfo> infos = new ArrayList<VirtualFileInfo>();
		synchronized ( files ) {
			for ( FileData fd : fileData ) {
				VirtualFileInfo vfi = new VirtualFileInfo();
				vfi.id = UUID.randomUUID();
				vfi.filePath = sourceDirectory == null 
					? fd.getFilePath()
					: new File(new File(sourceDirectory), fd.getFilePath()).getPath();
				// Both kinds of slash become the one separator, so paths read the same whatever
				// the local platform.
				vfi.filePath = convertBothSlashesToChar(vfi.filePath, Constants.VirtualFileDirectorySeparator);
				vfi.creationTime = fd.getCreationTime();
				vfi.lastWriteTime = fd.getLastWriteTime();
				vfi.lastAccessTime = fd.getLastAccessTime();
				vfi.size = fd.getSize();
				vfi.isDirectory = fd.getIsDirectory();
				
				Entry entry = new Entry();
				entry.fileData = fd;
				files.put(vfi.id, entry);
				infos.add(vfi);
			}
		}
		return infos.toArray(new VirtualFileInfo[infos.size()]);
	}
	
	public boolean processMessage(VirtualFileControlMessage messageObject) 
	{
		Entry entry;
		synchronized ( files ) {
			entry = files.get(messageObject.id);
			if ( entry == null )
				return false;
		}

		if ( messageObject instanceof RequestVirtualFileDataMessage ) {
			RequestVirtualFileDataMessage request = (RequestVirtualFileDataMessage)messageObject;
			// Position 0 closes the read stream; the entry stays registered, and a later request
			// reads it again from the start.
			if ( request.requestedPosition == 0 ) {
				if ( entry.stream != null ) {
					closeQuietly(entry.stream);
					entry.stream = null;
				}
				entry.streamPosition = 0;
			} else {
				try {
					if ( entry.stream == null )
						entry.stream = entry.fileData.openReadStream();
					// Reads only go forward: a request at or behind streamPosition sends nothing.
					// For example, with streamPosition 1000, a request for 5000 sends blocks
					// totalling up to 4000 bytes.
					long streamNeeded = request.requestedPosition - entry.streamPosition;
					while ( streamNeeded > 0 ) {
						byte[] data = new byte[(int)Math.min(streamNeeded, Constants.VirtualFileBlockSize)];
						int read = entry.stream.read(data, 0, data.length);
						// End of file is sent as a zero-length block, which the receiver reads as
						// end of stream, and then the loop stops.
						if ( read == -1 )
                            read = 0;
						listener.messageReady(new VirtualFileDataMessage(messageObject.id, new ByteArraySegment(data, 0, read)));
						streamNeeded -= read;
						entry.streamPosition += read;
						if ( read == 0 )
                            break;
					}
				} catch ( Exception ex ) {
				}
			}
		} else if ( messageObject instanceof ReleaseVirtualFileMessage ) {
			// The stream field is not cleared after closing, because the whole entry is removed
			// next.
			closeQuietly(entry.stream);
			synchronized ( files ) {
				files.remove(messageObject.id);
			}
		}
		
		return true;
	}

	static class Entry {
		public FileData fileData;
		public InputStream stream;
		public long streamPosition;
	}
}
