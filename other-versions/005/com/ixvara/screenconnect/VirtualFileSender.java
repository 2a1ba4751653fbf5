/*
 * Serves local files to a peer that reads them through virtual file messages. registerVirtualFiles
 * gives each file a random id and returns its metadata. processMessage then answers data requests
 * for an id by reading that file's stream forward to the requested position, closes the stream on
 * a request for position 0, and on a release message closes it and forgets the id. The files map
 * is guarded by its own monitor.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class VirtualFileSender implements Closeable {

    /**
     * Registered files by id; an entry stays until a release message removes it.
     */
    HashMap<UUID, Entry> files = new HashMap<>();
    MessagePreparerListener listener;

    public VirtualFileSender(MessagePreparerListener listener) {
        this.listener = Extensions.assertArgumentNonNull(listener);
    }

    @Override
    public void close() throws IOException {
        // Closes every open stream but keeps the entries registered.
        synchronized (files) {
            for (Entry e : files.values()) {
                if (e.stream != null) {
                    e.stream.close();
                }
            }
        }
    }

    public Messages.VirtualFileInfo[] registerVirtualFiles(FileData[] fileDatas, String basePath) {
        ArrayList<Messages.VirtualFileInfo> infos = new ArrayList<>();
        Entry entry;
        Messages.VirtualFileInfo info;
        synchronized (files) {
            for (FileData fileData : fileDatas) {
                info = new Messages.VirtualFileInfo();
                info.id = UUID.randomUUID();
                // With a base path, the file path is joined under it before both slash kinds are
                // converted to the virtual separator; without one, only the file path is
                // converted.
                info.filePath = Extensions.convertBothSlashesToChar(basePath == null ? fileData.getFilePath() : new File(new File(basePath), fileData.getFilePath()).getPath(), Constants.VirtualFileDirectorySeparator);
                info.creationTime = fileData.getCreationTime();
                info.lastWriteTime = fileData.getLastWriteTime();
                info.lastAccessTime = fileData.getLastAccessTime();
                info.size = fileData.getSize();
                info.isDirectory = fileData.getIsDirectory();

                entry = new Entry();
                entry.fileData = fileData;

                files.put(info.id, entry);
                infos.add(info);
            }
        }

        // Results are in the same order as fileDatas.
        return infos.toArray(new Messages.VirtualFileInfo[infos.size()]);
    }

    /**
     * Returns false for an unregistered id and true otherwise, even when the read fails.
     */
    public boolean processMessage(Messages.VirtualFileControlMessage message) {
        Entry entry;
        synchronized (files) {
            entry = files.get(message.id);
            if (entry == null)
                return false;
        }

        if (message instanceof Messages.RequestVirtualFileDataMessage) {
            Messages.RequestVirtualFileDataMessage requestMessage = (Messages.RequestVirtualFileDataMessage) message;

            // A requested position of 0 closes the stream; a later request reads from the start
            if (requestMessage.requestedPosition == 0) {
                if (entry.stream != null) {
                    Extensions.closeQuietly(entry.stream);
                    entry.stream = null;
                }
                entry.streamPosition = 0;
            } else {
                try {
                    if (entry.stream == null) {
                        entry.stream = entry.fileData.openReadStream();
                    }
                    // Only the gap between what was already sent and the request goes out:
                    // streamPosition 1000 and a request for 1500 send 500 bytes, while a request
                    // at or below 1000 sends nothing.
                    long bytesToSend = requestMessage.requestedPosition - entry.streamPosition;
                    while (bytesToSend > 0) {
                        // Send at most 50000 bytes per message
                        byte[] buffer = new byte[(int) Math.min(bytesToSend, Constants.VirtualFileBlockSize)];
                        int bytesRead = entry.stream.read(buffer, 0, buffer.length);
                        // At end of file an empty data message goes out and the loop stops; the
                        // receiver reads that empty buffer as the end of the file.
                        if (bytesRead == -1) bytesRead = 0;
                        // A short read still sends a message that holds only the bytes read, and
                        // the loop continues.
                        Messages.VirtualFileDataMessage dataMessage = new Messages.VirtualFileDataMessage(message.id, new ByteBuffer(buffer, 0, bytesRead));
                        listener.messageReady(dataMessage);
                        bytesToSend -= bytesRead;
                        entry.streamPosition += bytesRead;
                        if (bytesRead == 0)
                            break;
                    }
                } catch (Exception ex) {
                    // Read failures are ignored
                }
            }
        } else if (message instanceof Messages.ReleaseVirtualFileMessage) {
            Extensions.closeQuietly(entry.stream);
            synchronized (files) {
                files.remove(message.id);
            }
        }
        return true;
    }

    static class Entry {
        public FileData fileData;
        /**
         * Bytes already read from the stream and sent; reset to 0 when a position-0 request closes
         * the stream.
         */
        public long streamPosition;
        public InputStream stream;
    }

}
