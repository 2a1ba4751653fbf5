/*
 * A plain stand-in for the relay server, which is not rebuilt. It answers each client's handshake
 * with its own key pair, keeps sessions by session ID, starts capture when a session holds a host
 * and a guest, and forwards every other message to the other members of the session. It uses the
 * program's own classes from the other side of the connection.
 *
 * Settings (system properties): relay.port (default 47000), relay.keyFile (default relay-key.txt:
 * the public key as launch parameter k takes it, URL-encoded), relay.keyPairFile (default
 * relay-keypair.ser: the key pair, kept so a restarted stand-in has the same key), relay.screenCodec
 * (default 1: the codec the guest is told to use when capture starts), relay.allowInput (default
 * true: whether the guest is told to take the host's input). When a guest joins it asks for the
 * guest's information (GuestInfoReport prints it and saves the screenshot).
 */
package com.ixvara.screenconnect.stubs;

import com.ixvara.screenconnect.BufferStream;
import com.ixvara.screenconnect.Extensions;
import com.ixvara.screenconnect.KeySet;
import com.ixvara.screenconnect.MessageProcessor;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.NetworkConnection;
import com.ixvara.screenconnect.ProcessType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class RelayStub implements Closeable {

    /**
     * One client connection: its streams, the session it joined and its record in that session.
     */
    private static class Peer {
        final NetworkConnection connection;
        final Messages.SessionConnectionInfo3 info = new Messages.SessionConnectionInfo3();
        UUID sessionID;
        boolean guestInfoAskedAgain;

        Peer(Socket socket) throws IOException {
            this.connection = new NetworkConnection(socket, new BufferStream.Listener() {
                public void needsBufferCycled(BufferStream stream) {
                }
            });
            this.connection.initialize();
        }

        boolean is(ProcessType processType) {
            return this.info.processType != null && this.info.processType == processType.ordinal();
        }
    }

    private final KeyPair keyPair;
    private final MessageProcessor messageProcessor = new MessageProcessor();
    private final Map<UUID, List<Peer>> sessions = new HashMap<UUID, List<Peer>>();
    private final List<Peer> peers = new ArrayList<Peer>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int screenCodecID = 1;
    private boolean allowInput = true;

    public static void main(String[] args) throws Exception {
        RelayStub relay = new RelayStub(loadOrMakeKeyPair(new File(System.getProperty("relay.keyPairFile", "relay-keypair.ser"))));
        String keyFile = System.getProperty("relay.keyFile", "relay-key.txt");
        Files.write(Paths.get(keyFile), relay.getKeyParameter().getBytes(StandardCharsets.US_ASCII));
        relay.setScreenCodecID(Integer.getInteger("relay.screenCodec", 1));
        relay.setAllowInput(Boolean.parseBoolean(System.getProperty("relay.allowInput", "true")));
        relay.start(Integer.getInteger("relay.port", 47000));

        System.out.println("Relay stand-in on 127.0.0.1:" + relay.getPort());
        System.out.println("Public key (launch parameter k, also in " + keyFile + "): " + relay.getKeyParameter());
    }

    private static KeyPair loadOrMakeKeyPair(File file) throws Exception {
        if (file.exists()) {
            try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                return (KeyPair)input.readObject();
            }
        }

        KeyPair keyPair = makeKeyPair();
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file))) {
            output.writeObject(keyPair);
        }
        return keyPair;
    }

    public static KeyPair makeKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public RelayStub(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * The public key as launch parameter k takes it: Base64 of its X.509 bytes, URL-encoded so it
     * goes as it is into a query string or a relay:// address.
     */
    public String getKeyParameter() {
        try {
            return URLEncoder.encode(Base64.getEncoder().encodeToString(this.keyPair.getPublic().getEncoded()), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setScreenCodecID(int screenCodecID) {
        this.screenCodecID = screenCodecID;
    }

    public void setAllowInput(boolean allowInput) {
        this.allowInput = allowInput;
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    /**
     * Listens on 127.0.0.1 and the port (0 for any free one); may be called again after close.
     */
    public void start(int port) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.serverSocket = serverSocket;

        this.acceptThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }, "RelayStubConnection").start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "RelayStub");
        this.acceptThread.start();
    }

    /**
     * Stops listening and drops every connection, as a relay that goes down.
     */
    public synchronized void close() {
        Extensions.closeQuietly(this.serverSocket);
        // The listening socket is let go only once its blocked accept returns, so a start on the
        // same port right after this would find the port still taken.
        try {
            if (this.acceptThread != null) {
                this.acceptThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Peer peer : this.peers) {
            Extensions.closeQuietly(peer.connection.socket);
        }
    }

    private void serve(Socket socket) {
        Peer peer = null;
        try {
            peer = new Peer(socket);
            synchronized (this) {
                this.peers.add(peer);
            }

            if (this.answerHandshake(peer)) {
                while (true) {
                    this.received(peer, this.read(peer));
                }
            }

            // The client closes the connection once it has the refusal.
            while (socket.getInputStream().read() != -1) {
            }
        } catch (IOException e) {
            // the client went away
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (peer != null) {
                this.leave(peer);
            }
            Extensions.closeQuietly(socket);
        }
    }

    private Object read(Peer peer) throws IOException {
        peer.connection.readStream.skipAvailableUntilNonZero();
        return this.messageProcessor.deserialize(peer.connection.reader, null);
    }

    /**
     * Takes the client's version, type and secure channel message in the clear, answers with its
     * own random and starts one AES channel per direction. Sends SessionKeyInvalidMessage and gives
     * false where the secret key cannot be decrypted with this stand-in's private key.
     */
    private boolean answerHandshake(Peer peer) throws IOException, GeneralSecurityException {
        Object message;
        do {
            message = this.read(peer);
        } while (!(message instanceof Messages.SecureChannelMessage2));

        Messages.SecureChannelMessage2 clientChannel = (Messages.SecureChannelMessage2)message;
        byte[] secretKey;
        try {
            Cipher cipher = Cipher.getInstance(Extensions.AsymmetricEncryptionAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, this.keyPair.getPrivate());
            secretKey = cipher.doFinal(clientChannel.encryptedSecretKey.copyBytes());
        } catch (GeneralSecurityException e) {
            this.send(peer, new Messages.SessionKeyInvalidMessage());
            return false;
        }

        byte[] serverRandom = Extensions.generateEncryptionBytes(32, false);
        this.send(peer, new Messages.SecureChannelMessage2(new byte[0], serverRandom));

        KeySet keySet = Extensions.deriveKeys(secretKey, clientChannel.random.copyBytes(), serverRandom);
        peer.connection.readStream.startSecureChannel(keySet.clientWriteKey, keySet.clientWriteInitializationVector);
        peer.connection.writeStream.startSecureChannel(keySet.serverWriteKey, keySet.serverWriteInitializationVector);
        return true;
    }

    private void received(Peer peer, Object message) {
        if (message instanceof Messages.InitiateSessionMessage) {
            this.join(peer, (Messages.InitiateSessionMessage)message);
        } else if (message instanceof Messages.GuestInfoMessage) {
            // Answers the stand-in's own request (GuestInfoReport); asks once more with the hash.
            Messages.GuestInfoMessage info = (Messages.GuestInfoMessage)message;
            if (GuestInfoReport.received(info) && !peer.guestInfoAskedAgain) {
                peer.guestInfoAskedAgain = true;
                this.send(peer, GuestInfoReport.request(info.screenshotContentHash));
            }
        } else if (peer.sessionID != null) {
            this.forward(peer, message);
        }
    }

    private synchronized void join(Peer peer, Messages.InitiateSessionMessage message) {
        peer.info.connectionID = UUID.randomUUID();
        peer.info.processType = message.processType;
        peer.info.participantName = message instanceof Messages.ConnectSessionMessage5
            ? ((Messages.ConnectSessionMessage5)message).participantName
            : null;
        peer.info.attributes = Messages.SessionConnectionAttributes.None;
        peer.sessionID = message.sessionID;

        List<Peer> members = this.sessions.get(peer.sessionID);
        if (members == null) {
            members = new ArrayList<Peer>();
            this.sessions.put(peer.sessionID, members);
        }
        members.add(peer);
        this.membersChanged(members);
        if (peer.is(ProcessType.Guest)) {
            this.send(peer, GuestInfoReport.request(null));
        }
    }

    private synchronized void leave(Peer peer) {
        this.peers.remove(peer);

        List<Peer> members = peer.sessionID == null ? null : this.sessions.get(peer.sessionID);
        if (members != null && members.remove(peer)) {
            if (members.isEmpty()) {
                this.sessions.remove(peer.sessionID);
            } else {
                this.membersChanged(members);
            }
        }
    }

    /**
     * A guest captures while its session holds a host; then every member hears the new membership
     * with its own connection ID.
     */
    private void membersChanged(List<Peer> members) {
        boolean isHostConnected = false;
        for (Peer member : members) {
            isHostConnected |= member.is(ProcessType.Host);
        }

        Messages.SessionConnectionInfo3[] connections = new Messages.SessionConnectionInfo3[members.size()];
        StringBuilder line = new StringBuilder("Session " + members.get(0).sessionID + ":");
        for (int index = 0; index < connections.length; index++) {
            Peer member = members.get(index);
            if (member.is(ProcessType.Guest) && isHostConnected != (member.info.attributes != Messages.SessionConnectionAttributes.None)) {
                this.setCapture(member, isHostConnected);
            }
            connections[index] = member.info;
            line.append(" " + ProcessType.values()[member.info.processType] + " " + member.info.connectionID + " attributes " + member.info.attributes + ";");
        }
        System.out.println(line);

        for (Peer member : members) {
            Messages.SessionConnectionsChangedMessage3 message = new Messages.SessionConnectionsChangedMessage3();
            message.currentConnectionID = member.info.connectionID;
            message.connections = connections;
            this.send(member, message);
        }
    }

    private void setCapture(Peer guest, boolean startOrStop) {
        if (startOrStop) {
            Messages.ScreenCodecMessage codecMessage = new Messages.ScreenCodecMessage();
            codecMessage.codecID = this.screenCodecID;
            this.send(guest, codecMessage);
        }
        this.send(guest, new Messages.SetCaptureMessage(startOrStop, startOrStop, startOrStop && this.allowInput));
        guest.info.attributes = startOrStop
            ? Messages.SessionConnectionAttributes.CaptureScreen | Messages.SessionConnectionAttributes.CaptureSound
            : Messages.SessionConnectionAttributes.None;
    }

    /**
     * Sends the message to the other members, serialized again under each one's keys.
     */
    private void forward(Peer from, Object message) {
        List<Peer> members;
        synchronized (this) {
            members = new ArrayList<Peer>(this.sessions.get(from.sessionID));
        }

        for (Peer member : members) {
            if (member != from) {
                this.send(member, message);
            }
        }
    }

    /**
     * A connection that cannot be written to is closed; its own thread then takes it out.
     */
    private void send(Peer peer, Object message) {
        synchronized (peer) {
            try {
                this.messageProcessor.serialize(peer.connection.writer, message);
                peer.connection.writeStream.flush();
            } catch (IOException e) {
                Extensions.closeQuietly(peer.connection.socket);
            }
        }
    }

}
