package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.ClientLaunchParameters;
import com.ixvara.screenconnect.EndPointManager;
import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Messages;
import com.ixvara.screenconnect.ProcessType;
import com.ixvara.screenconnect.Properties;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Starts the client: reads the launch parameters, runs the EndPointManager and hands its statuses
 * and messages on to the parts made for the guest or the host.
 */
public class ClientLauncher implements EndPointManager.Listener {

    private final ClientLaunchParameters parameters;
    private final EndPointManager endPointManager;
    private GuestTray guestTray;
    // Parts may register from any thread, also while messages are dispatched.
    private final List<Consumer<EndPointStatus>> statusHandlers = new CopyOnWriteArrayList<Consumer<EndPointStatus>>();
    private final Map<Class<?>, List<Consumer<Object>>> messageHandlers = new ConcurrentHashMap<Class<?>, List<Consumer<Object>>>();

    public static void main(final String[] args) throws Exception {
        new ClientLauncher(getLaunchParameters(args)).start();
    }

    /**
     * A relay://host:port/session/key/token/name/type/title argument, else the query string of the
     * launch parameters property, else of the file the file property names.
     */
    public static ClientLaunchParameters getLaunchParameters(final String[] args) throws Exception {
        if (args.length != 0) {
            URI uri = new URI(args[0]);
            return ClientLaunchParameters.fromUrl(uri.getHost(), uri.getPort(), uri.getRawPath());
        }

        String queryString = Properties.getUserProperty(Properties.CLIENT_LAUNCH_PARAMETERS);
        String fileName = Properties.getUserProperty(Properties.CLIENT_LAUNCH_PARAMETERS_FILE);
        if (queryString == null && fileName != null) {
            queryString = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8).trim();
        }
        if (queryString == null) {
            throw new IllegalArgumentException("Give a relay:// address, or set " + Properties.CLIENT_LAUNCH_PARAMETERS + " or " + Properties.CLIENT_LAUNCH_PARAMETERS_FILE);
        }

        return ClientLaunchParameters.fromQueryString(queryString);
    }

    public ClientLauncher(final ClientLaunchParameters parameters) {
        this.parameters = parameters;
        this.endPointManager = new EndPointManager(
            parameters.host,
            parameters.port,
            parameters.processType,
            parameters.sessionID,
            parameters.encryptionKey,
            parameters.accessToken,
            parameters.participantName,
            parameters.nameCallbackFormat,
            parameters.customPropertyValueCallbackFormats,
            ClientExtensions.getVersion(),
            Messages.ClientType.JavaSwing,
            parameters.sessionType,
            this);

        this.createParts();
    }

    /**
     * Each part is made here in one line; it registers what it handles with onStatus and onMessage.
     */
    private void createParts() {
        if (this.parameters.processType == ProcessType.Guest) {
            this.guestTray = new GuestTray(this);
            new GuestInfo(this);
            new GuestSound(this, this.guestTray);
            new GuestScreenCapture(this);
            new GuestInput(this);
            new GuestFileReceiver(this);
        } else if (this.parameters.processType == ProcessType.Host) {
            new HostScreenWindow(this);
            new HostSound(this);
        }
    }

    public void start() {
        this.endPointManager.ensureRunState(true, false);
    }

    public EndPointManager getEndPointManager() {
        return this.endPointManager;
    }

    public GuestTray getGuestTray() {
        return this.guestTray;
    }

    public void onStatus(final Consumer<EndPointStatus> handler) {
        this.statusHandlers.add(handler);
    }

    /**
     * The handler gets every message of the type, its subtypes included.
     */
    @SuppressWarnings("unchecked")
    public <T> void onMessage(final Class<T> type, final Consumer<? super T> handler) {
        this.messageHandlers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<Consumer<Object>>()).add((Consumer<Object>)handler);
    }

    public void statusChanged(final EndPointStatus status) {
        String lastErrorMessage = this.endPointManager.getLastErrorMessage();
        System.out.println("Status: " + status + (lastErrorMessage == null ? "" : " (" + lastErrorMessage + ")"));
        for (Consumer<EndPointStatus> handler : this.statusHandlers) {
            handler.accept(status);
        }

        // The manager starts Stopped, so it reports Stopped only once it has stopped.
        if (status == EndPointStatus.Stopped && Boolean.parseBoolean(Properties.getUserProperty(Properties.SHOULD_EXIT_ON_CLIENT_STOP))) {
            System.exit(0);
        }
    }

    public void messageReceived(final Object message) {
        this.dispatch(message);
    }

    /**
     * Hands the message to the handlers of its type and of each of its supertypes.
     */
    private void dispatch(final Object message) {
        for (Class<?> type = message.getClass(); type != null; type = type.getSuperclass()) {
            List<Consumer<Object>> handlers = this.messageHandlers.get(type);
            if (handlers != null) {
                for (Consumer<Object> handler : handlers) {
                    handler.accept(message);
                }
            }
        }
    }

}
