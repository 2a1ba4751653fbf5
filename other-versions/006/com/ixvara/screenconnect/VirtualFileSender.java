/*
 * Serves file contents to a remote reader in response to control messages. registerVirtualFiles
 * gives each FileData a random id, keeps it in the map and returns its metadata for the other
 * side. processMessage handles a data request by reading from the file's lazily opened stream and
 * emitting data messages up to the requested position. It handles a release message by closing the
 * stream and forgetting the entry. The map is locked only for lookups and updates, while stream
 * reads run outside that lock.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class VirtualFileSender implements Closeable
{
    MessagePreparerListener listener;
    HashMap<UUID, Entry> files = new HashMap<>();

    public VirtualFileSender(MessagePreparerListener listener)
    {
        this.listener = Extensions.assertArgumentNonNull(listener);
    }

    @Override
    public void close() throws IOException
    {
        synchronized (this.files)
        {
            for (Entry entry : this.files.values())
            {
                // Closes the open source streams but leaves the entries registered.
                if (entry.stream != null)
                    entry.stream.close();
            }
        }
    }

    public Messages.VirtualFileInfo[] registerVirtualFiles(FileData[] fileDatas, String basePath)
    {
        List<Messages.VirtualFileInfo> fileInfos = new ArrayList<>();
        synchronized (this.files)
        {
            for (FileData fileData : fileDatas)
            {
                Messages.VirtualFileInfo fileInfo = new Messages.VirtualFileInfo();
                fileInfo.id = UUID.randomUUID();

                String path = fileData.getFilePath();
                if (basePath != null)
                    path = new File(new File(basePath), path).getPath();
                fileInfo.filePath = Extensions.convertBothSlashesToChar(path, Constants.VirtualFileDirectorySeparator);

                fileInfo.creationTime = fileData.getCreationTime();
                fileInfo.lastWriteTime = fileData.getLastWriteTime();
                fileInfo.lastAccessTime = fileData.getLastAccessTime();
                fileInfo.size = fileData.getSize();
                fileInfo.isDirectory = fileData.getIsDirectory();

                Entry entry = new Entry();
                entry.fileData = fileData;

                this.files.put(fileInfo.id, entry);
                fileInfos.add(fileInfo);
            }
        }
        return fileInfos.toArray(new Messages.VirtualFileInfo[fileInfos.size()]);
    }

    public boolean processMessage(Messages.VirtualFileControlMessage message)
    {
        Entry entry;
        synchronized (files)
        {
            entry = this.files.get(message.id);
            // Ids that were never registered or were already released are reported as unhandled.
            if (entry == null)
                return false;
        }

        if (message instanceof Messages.RequestVirtualFileDataMessage)
        {
            Messages.RequestVirtualFileDataMessage requestDataMessage = (Messages.RequestVirtualFileDataMessage) message;
            // Position 0 is the receiver's close signal: the source stream is dropped, and a later
            // request reopens it from the start with streamPosition back at 0.
            if (requestDataMessage.requestedPosition == 0)
            {
                if (entry.stream != null)
                {
                    Extensions.closeQuietly(entry.stream);
                    entry.stream = null;
                }
                entry.streamPosition = 0;
            }
            else
            {
                try
                {
                    if (entry.stream == null)
                        entry.stream = entry.fileData.openReadStream();

                    final int chunkSize = 1440;

                    // Sends only the gap between the bytes already sent and the target, so a
                    // repeated or lower request sends nothing. For a request of 200000 with
                    // streamPosition 0, this gives 138 chunks of 1440 bytes plus one chunk of
                    // 1280.
                    long bytesNotSent = requestDataMessage.requestedPosition - entry.streamPosition;

                    while (bytesNotSent > 0)
                    {
                        byte[] buffer = new byte[(int) Math.min(bytesNotSent, chunkSize)];

                        int bytesRead = entry.stream.read(buffer, 0, buffer.length);
                        if (bytesRead == -1)
                            bytesRead = 0;

                        Messages.VirtualFileDataMessage dataMessage = new Messages.VirtualFileDataMessage(message.id, new ByteArraySegment(buffer, 0, bytesRead));
                        this.listener.messageReady(dataMessage);

                        bytesNotSent -= bytesRead;
                        // A short read still advances the position, and the loop keeps reading
                        // until the gap is filled.
                        entry.streamPosition += bytesRead;

                        if (bytesRead == 0) // EOF
                            break;
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
        else if (message instanceof Messages.ReleaseVirtualFileMessage)
        {
            Extensions.closeQuietly(entry.stream);
            synchronized (this.files)
            {
                // After removal, later messages for this id return false.
                files.remove(message.id);
            }
        }

        return true;
    }

    /**
     * Per-file state. streamPosition counts the bytes already read from the stream and sent, and
     * it stays at 0 while no stream is open.
     */
    static class Entry
    {
        public FileData fileData;
        public InputStream stream;
        public long streamPosition;
    }
}
