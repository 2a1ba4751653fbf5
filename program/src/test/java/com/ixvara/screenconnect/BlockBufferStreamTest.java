/*
 * Checks that a NetworkConnection over a loopback socket pair delivers written pieces intact, both
 * before and after its streams switch to an encrypted channel. The client end writes and flushes.
 * The relay end reads an exact byte count, so any padding or framing left in the stream would
 * shift the text and fail the comparison.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BlockBufferStreamTest {

    /**
     * Builds and initializes one end, passing a callback that does nothing.
     */
    private static NetworkConnection open(Socket socket) throws IOException {
        NetworkConnection connection = new NetworkConnection(socket, stream -> { });
        connection.initialize();
        return connection;
    }

    private static void send(NetworkConnection connection, String... pieces) throws IOException {
        // Every piece is written before the single flush, so a call with several pieces checks
        // that they join into one flushed run.
        for (String piece : pieces)
            connection.writer.write(piece.getBytes(StandardCharsets.UTF_8));
        connection.writeStream.flush();
    }

    private static String receive(NetworkConnection connection, int length) throws IOException {
        connection.readStream.skipAvailableUntilNonZero();
        byte[] bytes = new byte[length];
        // readFully waits for exactly length bytes, so extra padding in the stream would show up
        // as a wrong string in a later read.
        connection.reader.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void carriesPiecesAcrossFlushesBeforeAndAfterTheSecureChannelStarts() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket serverSocket = server.accept()) {
            NetworkConnection client = open(clientSocket);
            NetworkConnection relay = open(serverSocket);

            send(client, "plain ", "text");
            assertEquals("plain text", receive(relay, 10));

            KeySet keys = Extensions.deriveKeys(new byte[16], new byte[32], new byte[32]);
            // Both ends use the client's write key and vector, so the relay's read stream can
            // decrypt what the client's write stream encrypts.
            client.writeStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);
            relay.readStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);

            // Odd lengths leave partial blocks that the writer pads with zeros on each flush.
            send(client, "hello");
            send(client, "wor", "ld, ", "secure");
            StringBuilder big = new StringBuilder();
            for (int index = 0; index < 700; index++)
                big.append((char)('a' + index % 26));
            send(client, big.toString(), "!");

            // The reads follow the three sends in order, one read per flush.
            assertEquals("hello", receive(relay, 5));
            assertEquals("world, secure", receive(relay, 13));
            assertEquals(big + "!", receive(relay, 701));

            byte[] raw = new byte[16];
            // Only the writer starts a new channel here, because the relay then reads raw socket
            // bytes past its decrypting stream to look for the plaintext.
            client.writeStream.startSecureChannel(keys.clientWriteKey, keys.clientWriteInitializationVector);
            send(client, "0123456789abcdef");
            relay.socketInputStream.read(raw);
            assertFalse(new String(raw, StandardCharsets.UTF_8).contains("0123"), "bytes on the wire are encrypted");
        }
    }
}
