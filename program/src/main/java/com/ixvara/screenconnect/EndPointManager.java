/*
 * Keeps a client connection to host:port on a ThreadRunner thread and reconnects with growing
 * delays after short-lived attempts. In each attempt, run opens a socket and queues version,
 * client-type and secure-channel messages. It then drains outgoingQueue under syncLock,
 * serializing messages and flushing by size or timer. A second thread reads server messages,
 * completes the key exchange, sends the session request, and turns server replies into
 * EndPointStatus changes reported to the Listener. The two threads share one ThreadSharedState per
 * attempt. syncLock guards the queue and the reconnect flag and is notified to wake the writer.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class EndPointManager extends ThreadRunner {

  /**
   * Created fresh for each connection attempt and given to that attempt's incoming thread, so the
   * connection, keys and send gate never carry over between attempts.
   */
  private static class ThreadSharedState {

    public NetworkConnection networkConnection;
    public byte[] secretKey;
    public byte[] clientRandom;
    /**
     * Set by the incoming thread once the secure channel is up. Until then the writer sends only
     * SystemMessage instances, and other dequeued messages are dropped unsent.
     */
    public boolean allowNonSystemMessages;

  }

  /**
   * statusChanged is called from both the run thread and the incoming thread; messageReceived is
   * called only from the incoming thread.
   */
  public interface Listener {

    void statusChanged(EndPointStatus status);

    void messageReceived(Object message);

  }

  private EndPointStatus status;
  private MessageProcessor messageProcessor;
  /**
   * Guarded by syncLock and cleared at the start of every connection attempt.
   */
  private Queue<Object> outgoingQueue;
  private Calendar statusTime;
  /**
   * Set by reconnect() and cleared by the writer loop, which then abandons the current connection.
   */
  private boolean reconnect;
  private Listener listener;
  private int sentMessageCount;
  private int receivedMessageCount;
  private String lastErrorMessage;
  private String host;
  private int port;
  private ProcessType processType;
  private UUID sessionID;
  private String nameCallbackFormat;
  private String[] customPropertyValueCallbackFormats;
  private byte[] encryptionKey;
  private byte[] accessToken;
  private String participantName;
  private Messages.Version clientVersion;
  private int clientType;
  private SessionType sessionType;
  private InetAddress localAddress;

  public EndPointManager(
    String host,
    int port,
    ProcessType processType,
    UUID sessionID,
    byte[] encryptionKey,
    byte[] accessToken,
    String participantName,
    String nameCallbackFormat,
    String[] customPropertyValueCallbackFormats,
    Messages.Version clientVersion,
    int clientType,
    SessionType sessionType,
    Listener listener) {
    // host, encryptionKey, sessionID and listener must be non-null. accessToken may be null and is
    // sent as an empty array.
    super(Thread.NORM_PRIORITY + 1, false);

    Extensions.assertArgumentNonNull(host);
    this.encryptionKey = encryptionKey;
    Extensions.assertArgumentNonNull(this.encryptionKey);
    this.sessionID = sessionID;
    Extensions.assertArgumentNonNull(this.sessionID);

    this.host = host;
    this.port = port;
    this.accessToken = accessToken;
    this.participantName = participantName;
    this.nameCallbackFormat = nameCallbackFormat;
    this.customPropertyValueCallbackFormats = customPropertyValueCallbackFormats;
    this.clientVersion = clientVersion;
    this.clientType = clientType;
    this.sessionType = sessionType;
    this.processType = processType;
    this.listener = Extensions.assertArgumentNonNull(listener);

    this.status = EndPointStatus.Stopped;
    this.messageProcessor = new MessageProcessor();
    this.outgoingQueue = new LinkedList<Object>();
  }
  protected void onStopped(boolean runSuccessful) {
    super.onStopped(runSuccessful);

    // Reports Stopped whenever the runner finishes, whether or not run succeeded.
    this.setStatus(EndPointStatus.Stopped);
  }

  public void reconnect() {
    synchronized (this.syncLock) {
      this.reconnect = true;
      // Wakes the writer if it is in wait(), so it reaches the reconnect check at the top of its
      // loop.
      this.syncLock.notifyAll();
    }
  }

  public void run()
    throws Throwable {
    // Flipped before every attempt, so the first attempt uses the default proxy selector, the
    // second connects directly, and so on.
    int proxyToggle = 0;
    long retryDelay = 0;
    // A one-element array so the anonymous listener can update it. A value of 0 means no flush is
    // scheduled.
    final long[] flushAtTickCount = new long[1];
    Thread incomingThread;

    while (!this.isStopping()) {
      final ThreadSharedState state = new ThreadSharedState();
      boolean isIncomingThreadStarted = false;

      long startTickCount = System.currentTimeMillis();

      state.networkConnection = new NetworkConnection(
        new Socket(Proxy.NO_PROXY),
        new BufferStream.Listener() {
          public void needsBufferCycled(BufferStream stream)
            throws IOException {
            // Moves the flush deadline to ClientFlushDelayMilliseconds from now instead of
            // flushing at once.
            flushAtTickCount[0] = System.currentTimeMillis() + Constants.ClientFlushDelayMilliseconds;
          }
        });
      // Created here but started only after the initial handshake messages have been dequeued, and
      // by then secretKey and clientRandom are already in state.
      incomingThread = Extensions.createThread(
        new Runnable() {
          public void run() {
            runIncomingThread(state);
          }
        },
        "EndPointManagerIncoming",
        Thread.NORM_PRIORITY);
      this.setStatus(EndPointStatus.Connecting);
      this.receivedMessageCount = 0;
      this.sentMessageCount = 0;

      // Nagle's algorithm is turned off because this class batches writes itself with its size and
      // delay thresholds.
      state.networkConnection.socket.setTcpNoDelay(true);
      state.networkConnection.socket.setKeepAlive(true);

      try {
        // Alternate between using the default proxy selector and connecting directly
        proxyToggle = 1 - proxyToggle;
        ProxySelector proxySelector = null;
        if (proxyToggle == 1) proxySelector = ProxySelector.getDefault();
        InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
        Extensions.connect(state.networkConnection.socket, socketAddress, proxySelector);
        state.networkConnection.initialize();
        this.localAddress = state.networkConnection.socket.getLocalAddress();

        this.setStatus(EndPointStatus.Negotiating);

        Messages.VersionMessage versionMessage = new Messages.VersionMessage(this.clientVersion);
        Messages.ClientTypeMessage clientTypeMessage = new Messages.ClientTypeMessage(this.clientType);

        // A 16-byte secret key goes to the server encrypted with encryptionKey. The client random
        // is sent alongside it, and both are later combined with the server's random to derive the
        // channel keys.
        state.secretKey = Extensions.generateEncryptionBytes(16, false);
        state.clientRandom = Extensions.generateEncryptionBytes(Constants.EncryptionRandomLength, false);
        byte[] encryptedSecretKey = Extensions.encryptAsymmetric(this.encryptionKey, state.secretKey);
        Messages.SecureChannelMessage2 secureChannelMessage = new Messages.SecureChannelMessage2(
          encryptedSecretKey,
          state.clientRandom);

        synchronized (this.syncLock) {
          // Messages left over from an earlier connection are dropped so the three handshake
          // messages go out first.
          this.outgoingQueue.clear();
          this.outgoingQueue.add(versionMessage);
          this.outgoingQueue.add(clientTypeMessage);
          this.outgoingQueue.add(secureChannelMessage);
        }

        while ((!this.isStopping())) {
          Object message = null;

          // At most one message is handled per pass. The checks run in this order: reconnect
          // request, closed connection, queued message, reader start, timed wait for a pending
          // flush, then an indefinite wait.
          synchronized (this.syncLock) {
            if (this.reconnect) {
              this.reconnect = false;
              break;
            }
            else if (state.networkConnection.isDisposed) {
              break;
            }
            else if (this.outgoingQueue.size() != 0) {
              message = this.outgoingQueue.remove();
            }
            else if (!isIncomingThreadStarted) {
              isIncomingThreadStarted = true;
              incomingThread.start();
            }
            else if (flushAtTickCount[0] != 0) {
              long delay = flushAtTickCount[0] - System.currentTimeMillis();
              // Sleeps until the flush deadline. If the deadline has passed, it does not wait and
              // the flush below runs.
              Extensions.waitQuietlyIfPositive(this.syncLock, delay);
            }
            else {
              // Woken by enqueueOutgoingMessage, reconnect, or the incoming thread failing.
              this.syncLock.wait();
            }
          }

          // Passes with no dequeued message fail both tests, because null is not an instanceof
          // anything.
          if (state.allowNonSystemMessages ? (message != null) : (message instanceof Messages.SystemMessage)) {
            this.messageProcessor.serialize(state.networkConnection.writer, message);
            ++this.sentMessageCount;

            int bufferCount = state.networkConnection.writeStream.buffer.count;
            // A buffer that reaches the size threshold is flushed at once. Otherwise the first
            // buffered bytes start the delay timer, and later messages do not push it back.
            if (bufferCount >= Constants.ClientFlushByteSizeThreshold) {
              state.networkConnection.writeStream.flush();
              flushAtTickCount[0] = 0;
            }
            else if (bufferCount != 0 && flushAtTickCount[0] == 0) {
              flushAtTickCount[0] = System.currentTimeMillis() + Constants.ClientFlushDelayMilliseconds;
            }
          }

          // A deadline of 0 counts as already due, so passes with nothing scheduled also flush.
          if (System.currentTimeMillis() >= flushAtTickCount[0]) {
            state.networkConnection.writeStream.flush();
            flushAtTickCount[0] = 0;
          }
        }
      }
      catch (Throwable exception) {
        // Any failure ends only this attempt. The outer loop then retries unless the runner is
        // stopping.
        exception.printStackTrace();
        this.lastErrorMessage = exception.getMessage();
      }
      finally {
        Extensions.closeQuietly(state.networkConnection);

        // A reader that was never started is in the NEW state and not alive, so join returns at
        // once for it.
        if (incomingThread.getState() != Thread.State.TERMINATED) {
          incomingThread.join();
        }
      }

      // An attempt that lasted longer than the threshold resets the delay, so the next connect
      // happens immediately.
      if ((System.currentTimeMillis() - startTickCount) > Constants.SuccessfulConnectionThresholdMilliseconds) {
        retryDelay = 0;
      }
      else {
        // For a quick failure, the previous delay is scaled by SuccessiveRetryTimeMultiplier and
        // passed, together with the min and max retry constants, to getBoundedValue.
        retryDelay = Extensions.getBoundedValue(
          Constants.MinRetrySleepMilliseconds,
          (int)(retryDelay * Constants.SuccessiveRetryTimeMultiplier),
          Constants.MaxRetrySleepMilliseconds);
      }

      if (!this.isStopping() && retryDelay != 0) {
        this.setStatus(EndPointStatus.SleepingForRetry);
        // The deadline is measured from the attempt's start, so time already spent in the failed
        // attempt counts toward the delay.
        this.waitUnlessStoppingUntil(startTickCount + retryDelay);
      }
    }
  }

  /**
   * Reads until an exception, applies each message's effect on the session, then passes every
   * message, handled or not, to the listener.
   */
  private void runIncomingThread(ThreadSharedState state) {
    try {
      while (true) {
        state.networkConnection.readStream.skipAvailableUntilNonZero();

        Object message = this.messageProcessor.deserialize(state.networkConnection.reader, null);
        if (message instanceof Messages.SecureChannelMessage2) {
          // Keys come from the client's secret key and random plus the random in the server's
          // reply. The read stream uses the server-write key and the write stream the client-write
          // key.
          KeySet keySet = Extensions.deriveKeys(
            state.secretKey,
            state.clientRandom,
            ((Messages.SecureChannelMessage2)message).random.copyBytes());

          state.networkConnection.readStream.startSecureChannel(keySet.serverWriteKey, keySet.serverWriteInitializationVector);
          state.networkConnection.writeStream.startSecureChannel(keySet.clientWriteKey, keySet.clientWriteInitializationVector);

          // Set before the session message is queued, so the outgoing thread that wakes for it
          // already lets it through.
          state.allowNonSystemMessages = true;
          this.enqueueOutgoingMessage(this.createInitiateSessionMessage());
        }
        else if (message instanceof Messages.SessionConnectionsChangedMessage3) {
          this.lastErrorMessage = null;
          this.setStatus(
            getInSessionEndPointStatus(
              ((Messages.SessionConnectionsChangedMessage3)message).connections,
              ((Messages.SessionConnectionsChangedMessage3)message).currentConnectionID));
        }
        else if (message instanceof Messages.SessionWaitingMessage) {
          this.lastErrorMessage = null;
          // SessionAlreadyConnectedMessage is treated as a kind of waiting message and means no
          // free slot; any other waiting message means no free license.
          this.setStatus((message instanceof Messages.SessionAlreadyConnectedMessage)
            ? EndPointStatus.SleepingForFreeSlot
            : EndPointStatus.SleepingForFreeLicense);

          // After 30 seconds the session request is sent again. The loop recomputes the remaining
          // time, so early wakeups just wait again. While waiting, this thread reads no further
          // messages.
          long end = System.currentTimeMillis() + 30000L;

          while (!this.isStopping()) {
            long wait = end - System.currentTimeMillis();

            if (wait <= 0) {
              this.setStatus(EndPointStatus.Negotiating);
              this.enqueueOutgoingMessage(this.createInitiateSessionMessage());
              break;
            }

            this.waitUnlessSignaled(wait);
          }
        }
        else if (message instanceof Messages.SessionKeyInvalidMessage) {
          // The thrown exception ends the reader, and the catch below closes the connection and
          // wakes the writer.
          throw new SecurityException("Public key mismatch");
        }
        else if (message instanceof Messages.SessionInvalidMessage) {
          // Stops the whole manager, not just this connection, and the message still reaches the
          // listener.
          this.signalStopping();
        }

        this.listener.messageReceived(message);
        ++this.receivedMessageCount;
      }
    }
    catch (Throwable exception) {
      // The connection is closed and notifyAll called under syncLock, so a writer blocked in
      // wait() wakes and sees the closed connection.
      synchronized (this.syncLock) {
        Extensions.closeQuietly(state.networkConnection);
        this.syncLock.notifyAll();
      }

      this.lastErrorMessage = exception.getMessage();
      exception.printStackTrace();
    }
  }

  private Messages.InitiateSessionMessage createInitiateSessionMessage()
    throws GeneralSecurityException {
    // An empty session ID asks the server to create a session under a machine-based ID; any other
    // ID joins that existing session.
    if (this.sessionID.equals(Constants.EmptyUUID)) {
      return new Messages.CreateSessionMessage5(
        Extensions.getMachineBasedSessionID(),
        this.processType,
        this.nameCallbackFormat,
        this.customPropertyValueCallbackFormats);
    }
    else {
      return new Messages.ConnectSessionMessage5(
        this.sessionID,
        this.processType,
        new ByteArraySegment(
          this.accessToken == null ? new byte[0] : this.accessToken),
        this.participantName);
    }
  }

  /**
   * With more than one connection, any one capturing the screen gives Connected. Otherwise the
   * status comes from this connection's own record, matched by currentConnectionID.
   */
  private EndPointStatus getInSessionEndPointStatus(
    Messages.SessionConnectionInfo3[] connectionInfos,
    UUID currentConnectionID) {

    Messages.SessionConnectionInfo3 currentConnectionInfo = null;

    boolean isHostConnected = false;
    boolean isGuestConnected = false;
    boolean isScreenCaptured = false;

    // One pass records this connection's own entry and whether any host, any guest, or any screen
    // capture is present.
    for (Messages.SessionConnectionInfo3 connectionInfo : connectionInfos) {
      if (connectionInfo.connectionID.equals(currentConnectionID)) {
        currentConnectionInfo = connectionInfo;
      }

      isHostConnected |= connectionInfo.processType.intValue() == ProcessType.Host.ordinal();
      isGuestConnected |= connectionInfo.processType.intValue() == ProcessType.Guest.ordinal();
      isScreenCaptured |= ((connectionInfo.attributes.longValue() & Messages.SessionConnectionAttributes.CaptureScreen) != 0);
    }

    // For example, two connections where the guest has CaptureScreen set gives Connected whatever
    // this connection's own entry says. With a single connection the capture flag is ignored.
    if (connectionInfos.length > 1 && isScreenCaptured) {
      return EndPointStatus.Connected;
    }
    else if (currentConnectionInfo != null) {
      // A host alone gives WaitingForGuest, and a guest alone gives WaitingForHost. RefusedConsent
      // is checked before NeedsConsent, so RefusedConsent wins when both bits are set.
      if (currentConnectionInfo.processType.intValue() == ProcessType.Host.ordinal() && !isGuestConnected) {
        return EndPointStatus.WaitingForGuest;
      }
      else if (currentConnectionInfo.processType.intValue() == ProcessType.Guest.ordinal() && !isHostConnected) {
        return EndPointStatus.WaitingForHost;
      }
      else if ((currentConnectionInfo.attributes.longValue() & Messages.SessionConnectionAttributes.RefusedConsent) != 0) {
        return EndPointStatus.RefusedConsent;
      }
      else if ((currentConnectionInfo.attributes.longValue() & Messages.SessionConnectionAttributes.NeedsConsent) != 0) {
        return EndPointStatus.WaitingForConsent;
      }
      else {
        return EndPointStatus.WaitingForCapture;
      }
    }
    else {
      return EndPointStatus.WaitingForCapture;
    }
  }

  public EndPointStatus getStatus() {
    return this.status;
  }

  private void setStatus(EndPointStatus status) {
    // The listener and statusTime change only on a real transition, so repeated identical statuses
    // are not reported.
    if (status != this.status) {
      this.status = status;
      this.statusTime = GregorianCalendar.getInstance();
      this.listener.statusChanged(status);
    }
  }

  public long getSentMessageCount() {
    return this.sentMessageCount;
  }

  public long getReceivedMessageCount() {
    return this.receivedMessageCount;
  }

  public Calendar getStatusTime() {
    return this.statusTime;
  }

  public Messages.Version getClientVersion() {
    return this.clientVersion;
  }

  public String getHost() {
    return this.host;
  }

  public int getPort() {
    return this.port;
  }

  public InetAddress getLocalAddress() {
    return this.localAddress;
  }

  public UUID getSessionID() {
    return this.sessionID;
  }

  public SessionType getSessionType() {
    return this.sessionType;
  }

  public ProcessType getProcessType() {
    return this.processType;
  }

  public String getLastErrorMessage() {
    return this.lastErrorMessage;
  }

  public int getOutgoingQueueDepth() {
    return this.outgoingQueue.size();
  }

  public void enqueueOutgoingMessage(Object message) {
    synchronized (this.syncLock) {
      // Can be called from any thread. Messages queued while no connection is up are cleared when
      // the next attempt starts.
      this.outgoingQueue.add(message);
      this.syncLock.notifyAll();
    }
  }

}
