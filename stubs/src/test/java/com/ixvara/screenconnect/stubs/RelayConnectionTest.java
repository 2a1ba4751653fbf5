package com.ixvara.screenconnect.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.NetworkConnection;
import com.ixvara.screenconnect.Properties;
import com.ixvara.screenconnect.client.ClientLauncher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Clients started through the program's own start, against the relay stand-in on loopback.
 */
public class RelayConnectionTest {

    private static KeyPair keyPair;
    private RelaySession session;

    @BeforeAll
    public static void makeKeyPair() throws Exception {
        keyPair = RelayStub.makeKeyPair();
    }

    @BeforeEach
    public void startRelay() throws Exception {
        this.session = new RelaySession(keyPair);
    }

    @AfterEach
    public void tearDown() {
        this.session.close();
    }

    private static void awaitStatus(ClientLauncher client, EndPointStatus status, long timeoutMilliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMilliseconds;
        while (client.getEndPointManager().getStatus() != status && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(status, client.getEndPointManager().getStatus());
    }

    @Test
    public void hostAndGuestMeetThroughTheRelay() throws Exception {
        RelayStub relay = this.session.relay;
        ClientLauncher host = this.session.start(this.session.address("dG9rZW4x/Host/Support"));
        awaitStatus(host, EndPointStatus.WaitingForGuest, 5000);

        // The guest reads its parameters from the system property.
        System.setProperty(Properties.CLIENT_LAUNCH_PARAMETERS,
            "h=127.0.0.1&p=" + relay.getPort() + "&s=" + this.session.session + "&k=" + relay.getKeyParameter() + "&y=Guest");
        ClientLauncher guest;
        try {
            guest = this.session.create();
        } finally {
            System.clearProperty(Properties.CLIENT_LAUNCH_PARAMETERS);
        }
        final List<String> captures = new ArrayList<String>();
        guest.onMessage(Messages.SetCaptureMessage.class, message -> captures.add(message.captureScreen + "," + message.captureSound + "," + message.allowInput));
        guest.start();

        awaitStatus(guest, EndPointStatus.Connected, 5000);
        awaitStatus(host, EndPointStatus.Connected, 5000);

        host.getEndPointManager().close();
        awaitStatus(guest, EndPointStatus.WaitingForHost, 5000);
        assertEquals(List.of("true,true,true", "false,false,false"), captures);
    }

    @Test
    public void aGuestWithAnotherKeyIsRefusedAndRetries() throws Exception {
        String otherKey = URLEncoder.encode(Base64.getEncoder().encodeToString(RelayStub.makeKeyPair().getPublic().getEncoded()), "UTF-8");
        ClientLauncher guest = this.session.start("relay://127.0.0.1:" + this.session.relay.getPort() + "/" + this.session.session + "/" + otherKey + "//Guest");

        awaitStatus(guest, EndPointStatus.SleepingForRetry, 5000);
        assertEquals("Public key mismatch", guest.getEndPointManager().getLastErrorMessage());
    }

    @Test
    public void aConnectionWhoseSocketWasClosedElsewhereIsStillDisposedOnClose() throws Exception {
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), this.session.relay.getPort());
        NetworkConnection connection = new NetworkConnection(socket, stream -> { });
        socket.close();

        // The shutdown fails on the closed socket; the connection's outgoing loop ends only on
        // isDisposed.
        assertThrows(IOException.class, connection::close);
        assertTrue(connection.isDisposed);
    }

    @Test
    public void whileTheRelayIsDownTheDelaysGrowAndTheClientConnectsOnceItIsBack() throws Exception {
        int port = this.session.relay.getPort();
        this.session.relay.close();

        ClientLauncher host = this.session.create(this.session.address("dG9rZW4x/Host/Support"));
        final List<Long> attempts = new ArrayList<Long>();
        host.onStatus(status -> {
            if (status == EndPointStatus.Connecting) {
                synchronized (attempts) {
                    attempts.add(System.currentTimeMillis());
                }
            }
        });
        host.start();

        // Attempts at 0, 2 and 5 s: the delay grows from 2 s by half each time.
        long end = System.currentTimeMillis() + 7000;
        while (attempts.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        synchronized (attempts) {
            assertEquals(3, attempts.size());
            long firstDelay = attempts.get(1) - attempts.get(0);
            long secondDelay = attempts.get(2) - attempts.get(1);
            assertTrue(firstDelay >= 1900 && firstDelay < 2500, "first delay " + firstDelay);
            assertTrue(secondDelay >= 2900 && secondDelay < 3500, "second delay " + secondDelay);
        }

        // The next attempt, 4.5 s later, finds the relay back.
        this.session.relay.start(port);
        awaitStatus(host, EndPointStatus.WaitingForGuest, 6000);
    }

}
