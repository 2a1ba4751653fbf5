package com.ixvara.screenconnect.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.Properties;
import com.ixvara.screenconnect.client.ClientLauncher;

import java.awt.Frame;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Clients started through the program's own start, against the relay stand-in on loopback.
 */
public class RelayConnectionTest {

    private static KeyPair keyPair;
    private final RelayStub relay = new RelayStub(keyPair);
    private final List<ClientLauncher> clients = new ArrayList<ClientLauncher>();
    private final String session = UUID.randomUUID().toString();

    @BeforeAll
    public static void makeKeyPair() throws Exception {
        keyPair = RelayStub.makeKeyPair();
    }

    @AfterEach
    public void tearDown() {
        for (ClientLauncher client : this.clients) {
            client.getEndPointManager().close();
        }
        this.relay.close();
        // The hosts' windows stay open after their connections stop; later tests look for theirs.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    private ClientLauncher start(String... args) throws Exception {
        ClientLauncher client = new ClientLauncher(ClientLauncher.getLaunchParameters(args));
        this.clients.add(client);
        client.start();
        return client;
    }

    private String hostAddress(int port, String key) {
        return "relay://127.0.0.1:" + port + "/" + this.session + "/" + key + "/dG9rZW4x/Host/Support";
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
        this.relay.start(0);
        ClientLauncher host = this.start(this.hostAddress(this.relay.getPort(), this.relay.getKeyParameter()));
        awaitStatus(host, EndPointStatus.WaitingForGuest, 5000);

        // The guest reads its parameters from the system property.
        System.setProperty(Properties.CLIENT_LAUNCH_PARAMETERS,
            "h=127.0.0.1&p=" + this.relay.getPort() + "&s=" + this.session + "&k=" + this.relay.getKeyParameter() + "&y=Guest");
        ClientLauncher guest;
        try {
            guest = new ClientLauncher(ClientLauncher.getLaunchParameters(new String[0]));
        } finally {
            System.clearProperty(Properties.CLIENT_LAUNCH_PARAMETERS);
        }
        final List<String> captures = new ArrayList<String>();
        guest.onMessage(Messages.SetCaptureMessage.class, message -> captures.add(message.captureScreen + "," + message.captureSound + "," + message.allowInput));
        this.clients.add(guest);
        guest.start();

        awaitStatus(guest, EndPointStatus.Connected, 5000);
        awaitStatus(host, EndPointStatus.Connected, 5000);

        host.getEndPointManager().close();
        awaitStatus(guest, EndPointStatus.WaitingForHost, 5000);
        assertEquals(List.of("true,true,true", "false,false,false"), captures);
    }

    @Test
    public void aGuestWithAnotherKeyIsRefusedAndRetries() throws Exception {
        this.relay.start(0);
        String otherKey = URLEncoder.encode(Base64.getEncoder().encodeToString(RelayStub.makeKeyPair().getPublic().getEncoded()), "UTF-8");
        ClientLauncher guest = this.start("relay://127.0.0.1:" + this.relay.getPort() + "/" + this.session + "/" + otherKey + "//Guest");

        awaitStatus(guest, EndPointStatus.SleepingForRetry, 5000);
        assertEquals("Public key mismatch", guest.getEndPointManager().getLastErrorMessage());
    }

    @Test
    public void whileTheRelayIsDownTheDelaysGrowAndTheClientConnectsOnceItIsBack() throws Exception {
        this.relay.start(0);
        int port = this.relay.getPort();
        this.relay.close();

        ClientLauncher host = new ClientLauncher(ClientLauncher.getLaunchParameters(new String[] { this.hostAddress(port, this.relay.getKeyParameter()) }));
        final List<Long> attempts = new ArrayList<Long>();
        host.onStatus(status -> {
            if (status == EndPointStatus.Connecting) {
                synchronized (attempts) {
                    attempts.add(System.currentTimeMillis());
                }
            }
        });
        this.clients.add(host);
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
        this.relay.start(port);
        awaitStatus(host, EndPointStatus.WaitingForGuest, 6000);
    }

}
