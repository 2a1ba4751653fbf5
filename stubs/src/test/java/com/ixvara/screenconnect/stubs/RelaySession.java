package com.ixvara.screenconnect.stubs;

import com.ixvara.screenconnect.client.ClientLauncher;

import java.awt.Frame;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The relay stand-in on loopback and the clients started against it in this process through the
 * program's own start. Closing stops them all and disposes the windows they leave open (a host's
 * window stays open after its connection stops, and later tests look for their own).
 */
final class RelaySession implements AutoCloseable {

    final RelayStub relay;
    final String session = UUID.randomUUID().toString();
    private final List<ClientLauncher> clients = new CopyOnWriteArrayList<ClientLauncher>();

    RelaySession() throws GeneralSecurityException, IOException {
        this(RelayStub.makeKeyPair());
    }

    RelaySession(KeyPair keyPair) throws IOException {
        this.relay = new RelayStub(keyPair);
        this.relay.start(0);
    }

    /**
     * The relay://127.0.0.1:port/session/key/ address followed by token/name/type.
     */
    String address(String tokenNameAndType) {
        return "relay://127.0.0.1:" + this.relay.getPort() + "/" + this.session + "/" + this.relay.getKeyParameter() + "/" + tokenNameAndType;
    }

    /**
     * A client made from the program's arguments, not started yet; it stops when the session closes.
     */
    ClientLauncher create(String... args) throws Exception {
        ClientLauncher client = new ClientLauncher(ClientLauncher.getLaunchParameters(args));
        this.clients.add(client);
        return client;
    }

    ClientLauncher start(String... args) throws Exception {
        ClientLauncher client = this.create(args);
        client.start();
        return client;
    }

    public void close() {
        for (ClientLauncher client : this.clients) {
            client.getEndPointManager().close();
        }
        this.relay.close();
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }
}
