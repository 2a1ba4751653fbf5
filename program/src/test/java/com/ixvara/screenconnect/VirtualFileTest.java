/*
 * Tests virtual file transfer by wiring a VirtualFileSender and a VirtualFileReceiver together in
 * one process. Each side hands its outgoing messages to a single-thread executor, which delivers
 * them to the other side in order. offer writes the data to a temporary file, builds both ends,
 * registers the file and returns its ID. Reading the receiver's stream sends control messages to
 * the sender, which answers with data messages. Clearing senderAnswers cuts that path so a read
 * times out.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtualFileTest {
    @TempDir
    Path folder;

    // One thread carries the messages each way, as the connection does.
    ExecutorService wire = Executors.newSingleThreadExecutor();
    VirtualFileReceiver receiver;
    VirtualFileSender sender;
    /**
     * Volatile because the test thread sets it and the wire thread reads it.
     */
    volatile boolean senderAnswers = true;

    @AfterEach
    void stopWire() {
        // Drops deliveries still queued, such as requests left unanswered after a timeout.
        wire.shutdownNow();
    }

    UUID offer(byte[] data) throws IOException {
        File file = folder.resolve("f").toFile();
        Files.write(file.toPath(), data);
        // The lambda reads the sender field when a message is delivered, not when the lambda is
        // built, so the sender assigned below is in place.
        receiver = new VirtualFileReceiver(m -> wire.execute(() -> {
            if (senderAnswers)
                sender.processMessage((Messages.VirtualFileControlMessage) m);
        }));
        sender = new VirtualFileSender(m -> wire.execute(() -> receiver.processMessage((Messages.VirtualFileDataMessage) m)));
        return sender.registerVirtualFiles(new FileData[] { new FileData(file, "f") }, null)[0].id;
    }

    @Test
    void fileLargerThanReadAheadArrivesInOrder() throws IOException {
        // Three read-ahead windows plus 12345 bytes, so several request rounds are needed and the
        // last one is partial.
        byte[] data = new byte[(int) Constants.VirtualFileRequestBytesAhead * 3 + 12345];
        new Random(1).nextBytes(data);

        InputStream stream = receiver(offer(data));
        assertArrayEquals(data, stream.readAllBytes());
    }

    @Test
    void fileOpenedAgainAfterItWasReadAndClosedArrivesWholeAgain() throws Exception {
        byte[] data = new byte[(int) Constants.VirtualFileRequestBytesAhead * 2 + 99];
        new Random(2).nextBytes(data);
        UUID id = offer(data);

        InputStream first = receiver(id);
        assertArrayEquals(data, first.readAllBytes());
        first.close();
        // The wire carries what is still under way for the closed stream (a request and its answer).
        for (int i = 0; i < 2; i++)
            wire.submit(() -> { }).get();
        // A fresh stream for the same ID must start again from byte 0.
        assertArrayEquals(data, receiver(id).readAllBytes());
    }

    @Test
    void readingPastTheEndGivesMinusOne() throws IOException {
        // With a one-byte file, 7 is returned once; every later read, single or into an array,
        // gives -1.
        InputStream stream = receiver(offer(new byte[] { 7 }));
        assertEquals(7, stream.read());
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(new byte[10], 0, 10));
        assertEquals(-1, stream.read());
    }

    @Test
    void fileWhoseSenderStopsAnsweringFailsWithTheReadTimeout() throws IOException {
        InputStream stream = receiver(offer(new byte[(int) Constants.VirtualFileRequestBytesAhead * 2]));
        // The first VirtualFileRequestBytesAhead bytes arrive while the sender still answers.
        // Requests for the rest then go unanswered.
        assertEquals(Constants.VirtualFileRequestBytesAhead, stream.readNBytes((int) Constants.VirtualFileRequestBytesAhead).length);
        senderAnswers = false;

        IOException e = assertThrows(IOException.class, () -> stream.readAllBytes());
        assertEquals("Timeout waiting for virtual file read.", e.getMessage());
    }

    InputStream receiver(UUID id) {
        return receiver.openReadStream(id);
    }
}
