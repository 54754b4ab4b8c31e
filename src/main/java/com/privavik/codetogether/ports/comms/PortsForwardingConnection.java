/*
 * Maintains one websocket client session for port forwarding, using the Tyrus client with the
 * IDE's proxy and TLS settings. connect() schedules doConnect on a deferred task and returns a
 * future that completes when the socket opens. onOpen then installs message handlers that feed
 * onMessage and schedules setupConnection. When connectionReadyFuture completes with true, a
 * heartbeat task sends a ping every 15 seconds and disconnects after 40 seconds with nothing
 * received. On a close, shouldReconnect chooses between retrying through ReconnectJob and a full
 * disconnect; subclasses supply setupConnection, onMessage and shouldReconnect.
 */
package com.privavik.codetogether.ports.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.InjectSessionConfigurator;
import com.privavik.codetogether.ports.IPortsService;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EncryptionUtil;
import com.intellij.util.net.HttpConfigurable;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public abstract class PortsForwardingConnection {

    /**
     * Wait between failed reconnect attempts, in ms.
     */
    private static final long RECONNECT_INTERVAL = 1000 * 10;
    /**
     * A reconnect job running longer than this (ms) gives up on its next failure and disconnects.
     */
    private static final long RECONNECT_TIMEOUT = 1000 * 60;
    /**
     * Silence (ms) after the last received message before the heartbeat disconnects.
     */
    private static final int HEARTBEAT_TIMEOUT = 1000 * 40;

    /**
     * Retries connectToServer with the same client, config and endpoint, so a successful retry
     * goes through onOpen again and reinstalls the handlers and setupConnection. Because started
     * is taken at construction and the first run is scheduled 5 s later, attempts fall at about 5,
     * 15, 25 … s. The first failure more than 60 s after construction disconnects and shuts the
     * client down.
     */
    private class ReconnectJob extends DeferredTask {

        private ClientManager client;
        private ClientEndpointConfig cec;
        private URI endpointURI;
        private Endpoint endpoint;
        long started;

        public ReconnectJob(ClientManager client, ClientEndpointConfig cec, URI endpointURI, Endpoint endpoint) {
            this.client = client;
            this.cec = cec;
            this.endpointURI = endpointURI;
            this.endpoint = endpoint;
            started = System.currentTimeMillis();
        }

        @Override
        protected void run() {
            if (reconnecting) {
                return;
            }
            try {
                client.connectToServer(endpoint, cec, endpointURI);
            } catch (DeploymentException | IOException e) {
                if ((System.currentTimeMillis() - started) > RECONNECT_TIMEOUT) {
                    disconnect();
                    client.shutdown();
                } else {
                    schedule(RECONNECT_INTERVAL);
                }
            }
        }
    }

    private static final byte[] HEARTBEAT_MESSAGE = "hello".getBytes(StandardCharsets.UTF_8);

    /**
     * Completed in onOpen, or completed exceptionally if doConnect throws; completing it again on
     * a reconnect has no effect.
     */
    private CompletableFuture<Void> connectionOpened = new CompletableFuture<Void>();
    /**
     * Completed by disconnect or by a failed doConnect; disconnect checks it so its teardown runs
     * only once.
     */
    protected CompletableFuture<Void> connectionClosed = new CompletableFuture<>();
    protected CompletableFuture<Boolean> connectionReadyFuture = new CompletableFuture<>();
    private IPortsService portsService;
    protected String connectionId;
    protected boolean connectionReady = false;
    protected Session session;
    protected URI wsURL;
    /**
     * Time (ms) of the last received message, or -1 when none has arrived yet or after a heartbeat
     * timeout; -1 keeps the heartbeat from timing out before the first message.
     */
    private AtomicLong lastMessage = new AtomicLong(-1);
    private DeferredTask heartbeatJob;
    private boolean reconnecting = false;
    protected boolean connecting;

    public PortsForwardingConnection(IPortsService portsService, String connectionId) {
        this.portsService = portsService;
        this.connectionId = connectionId;
        // The heartbeat starts only on a true result; disconnect completes a still-pending future
        // with false, which releases waiters without starting one.
        connectionReadyFuture.thenAccept(ready -> {
            if (ready) {
                setupHeartbeat();
            }
        });
    }

    public boolean hasStartedConnect() {
        return connecting;
    }

    /**
     * Returns immediately; the real connection work runs on a deferred task after 10 ms, and the
     * returned future completes when the websocket opens or fails.
     */
    public CompletableFuture<Void> connect(URI wsURL) {
        this.wsURL = wsURL;
        connecting = true;
        DeferredTask job = new DeferredTask() {
            @Override
            protected void run() {
                doConnect(wsURL);
            }
        };
        job.schedule(10);
        return connectionOpened;
    }

    private void doConnect(URI wsURL) {
        try {
            // ContainerProvider finds its implementation through the thread's context class
            // loader, so this class's own loader is installed for the lookup and the previous one
            // is restored in finally.
            ClassLoader contextWas = Thread.currentThread().getContextClassLoader();
            try {
                // Stops any heartbeat left over from an earlier session before building a new
                // client.
                if (heartbeatJob != null) {
                    heartbeatJob.cancel();
                    heartbeatJob = null;
                }
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                WebSocketContainer container = ContainerProvider.getWebSocketContainer();
                ClientManager client = ClientManager.createClient(container);
                // allow redirects
                client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
                ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
                builder.configurator(new InjectSessionConfigurator(portsService.getUUID()));
                ClientEndpointConfig cec = builder.build();
                URI uriForProxy = new URI(wsURL.toString().replace("wss:", "https:").replace("ws:", "http:"));
                Proxy proxy = null;
                try {
                    List<Proxy> proxies = HttpConfigurable
                            .getInstance()
                            .getOnlyBySettingsSelector()
                            .select(uriForProxy);
                    proxy = !proxies.isEmpty() ? proxies.get(0) : null;
                    // Only the first proxy returned is used, and only a non-direct one is
                    // configured. A Basic Proxy-Authorization header built from login:password is
                    // added only when both are non-blank. Errors during proxy lookup are logged
                    // and the connection attempt still continues.
                    if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
                        InetSocketAddress addr = (InetSocketAddress) proxy.address();
                        client.getProperties().put(
                                "org.glassfish.tyrus.client.proxy",
                                MessageFormat.format("http://{0}:{1}", addr.getHostName(),
                                        String.valueOf(addr.getPort())));
                        if (HttpConfigurable.getInstance().getProxyLogin() != null
                                && HttpConfigurable.getInstance().getProxyLogin().trim().isEmpty() == false
                                && HttpConfigurable.getInstance().getPlainProxyPassword() != null
                                && HttpConfigurable.getInstance().getPlainProxyPassword().trim().isEmpty() == false) {
                            Map<String, String> proxyHeaders = new HashMap<>();
                            proxyHeaders.put("Proxy-Authorization",
                                    "Basic "
                                            + Base64.getEncoder().encodeToString(MessageFormat.format("{0}:{1}",
                                                    HttpConfigurable.getInstance().getProxyLogin(),
                                                    HttpConfigurable.getInstance().getPlainProxyPassword())
                                                    .getBytes(Charset.forName("UTF-8"))));
                            client.getProperties().put("org.glassfish.tyrus.client.proxy.headers", proxyHeaders);
                        }
                    }
                } catch (Exception e) {
                    CodeTogetherCore.log(e);
                }
                // Gives this client its own container rather than a shared one.
                client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);

                boolean trustAllCerts = CodeTogetherURLService.isOnPremisesURLTrustAll() == true
                        || "true".equals(
                                SettingsService.getInstance().getPreference("codetogether.trust.all.ssl", "false")); //$NON-NLS-1$ //$NON-NLS-2$

                // A custom SSL engine configurator is installed in three cases: a non-direct proxy
                // is in use, trust-all is enabled by the on-premises setting or the preference, or
                // encryption availability is BOUNCYCASTLE. Host name verification is turned off
                // only in the trust-all case.
                if ((proxy != null && proxy.type() != Proxy.Type.DIRECT)
                        || trustAllCerts
                        || EncryptionUtil.getEncryptionAvailability(portsService.getProject()) == EncryptionUtil.EncryptionAvailability.BOUNCYCASTLE) {

                    SSLContext sslCtx = createTrustingContext(trustAllCerts);
                    SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslCtx, true, false, false);
                    sslEngineConfigurator.setHostVerificationEnabled(!trustAllCerts);
                    client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
                }

                // Sets the Tyrus container timeout to 3000 and the incoming buffer size to
                // 17,000,000 bytes before connecting.
                client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);
                client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17000000);
                client.connectToServer(new Endpoint() {

                    @Override
                    public void onOpen(Session session, EndpointConfig config) {
                        // The session is stored first, so sendMessage works from the handlers and
                        // from setupConnection.
                        PortsForwardingConnection.this.session = session;
                        connectionOpened.complete(null);
                        session.addMessageHandler(new MessageHandler.Whole<ByteBuffer>() {
                            @Override
                            public void onMessage(ByteBuffer message) {
                                // Every binary or text message refreshes lastMessage, which is
                                // what the heartbeat timeout checks.
                                synchronized (lastMessage) {
                                    lastMessage.set(System.currentTimeMillis());
                                }
                                PortsForwardingConnection.this.onMessage(message);
                            }
                        });
                        session.addMessageHandler(new MessageHandler.Whole<String>() {
                            @Override
                            public void onMessage(String message) {
                                synchronized (lastMessage) {
                                    lastMessage.set(System.currentTimeMillis());
                                }
                                // Text heartbeats count only as activity and are not passed on.
                                if ("heartbeat".equals(message)) {
                                    return;
                                }
                                // Other text is turned into its UTF-8 bytes. The buffer is filled
                                // exactly to capacity, so compact() moves nothing and leaves
                                // position 0 with limit at capacity, making all bytes readable by
                                // onMessage; for example, 5 bytes of text give a 5-byte readable
                                // buffer.
                                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                                ByteBuffer buffer = ByteBuffer.allocate(data.length);
                                buffer.put(data);
                                buffer.compact();
                                PortsForwardingConnection.this.onMessage(buffer);
                            }
                        });
                        // setupConnection runs 100 ms later on a deferred task, not inside the
                        // open callback.
                        DeferredTask job = new DeferredTask() {
                            @Override
                            protected void run() {
                                setupConnection();
                            }
                        };
                        job.schedule(100);
                    }

                    @Override
                    public void onClose(Session session, CloseReason closeReason) {
                        // Marks the connection not ready and retries after 5 s with this same
                        // endpoint; otherwise it tears down and shuts the client down.
                        if (shouldReconnect()) {
                            connectionReady = false;
                            ReconnectJob reconnectJob = new ReconnectJob(client, cec, wsURL, this);
                            reconnectJob.schedule(5000);
                        } else {
                            disconnect();
                            client.shutdown();
                        }
                    }

                    // Errors only clear the connecting flag and are logged when network tracing is
                    // on; closing is left to onClose.
                    public void onError(Session session, Throwable throwable) {
                        connecting = false;
                        if (CodeTogetherCore.isNetworkTracingToConsole()) {
                            CodeTogetherCore.log("CodeTogether Teams endpoint connection issue", throwable);
                        }
                    };
                }, cec, wsURL);
            } finally {
                Thread.currentThread().setContextClassLoader(contextWas);
            }
        } catch (Exception e) {
            // A failure while building or connecting ends this attempt: the closed future
            // completes and the opened future fails with the exception, so the caller of connect
            // sees the error.
            connecting = false;
            connectionClosed.complete(null);
            connectionOpened.completeExceptionally(e);
            if (CodeTogetherCore.isNetworkTracingToConsole()) {
                CodeTogetherCore.log("CodeTogether Teams endpoint connection failure", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Synchronized and idempotent: the heartbeat is always cancelled, but the closing steps run
     * only the first time, guarded by connectionClosed. Errors closing the session are ignored and
     * the session is cleared, so later sendMessage calls do nothing.
     */
    public synchronized void disconnect() {
        connecting = false;
        if (heartbeatJob != null) {
            heartbeatJob.cancel();
            heartbeatJob = null;
        }
        if (connectionClosed.isDone()) {
            return;
        }
        connectionClosed.complete(null);
        if (connectionReadyFuture.isDone() == false) {
            connectionReadyFuture.complete(false);
        }
        try {
            if (session != null && session.isOpen()) {
                CloseReason.CloseCode closeCode = CloseReason.CloseCodes.getCloseCode(CloseReason.CloseCodes.NORMAL_CLOSURE.getCode());
                session.close(new CloseReason(closeCode, "Disconnecting"));
            }
        } catch (Exception ignored) {
        }
        session = null;
    }

    protected abstract void setupConnection();

    protected abstract void onMessage(ByteBuffer message);

    protected abstract boolean shouldReconnect();

    /**
     * Sends asynchronously without waiting for the result; does nothing before onOpen or after
     * disconnect.
     */
    public void sendMessage(ByteBuffer message) {
        if (session == null) {
            return;
        }
        session.getAsyncRemote().sendBinary(message);
    }

    /**
     * Key managers come from the default factory with no keystore. With trustAll, the manager
     * below accepts any certificate chain; host verification is set separately on the engine
     * configurator.
     */
    private static SSLContext createTrustingContext(boolean trustAll) throws Exception {
        final SSLContext ctx = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init((KeyStore) null, "codetogether".toCharArray());
        // without trust-all, the platform's default trust managers are used
        TrustManager[] trustManagers = trustAll ? new TrustManager[] { new TrustAllServerManager() } : null;
        ctx.init(kmf.getKeyManagers(), trustManagers, null);
        return ctx;
    }

    /**
     * Disables all trust checks!
     */
    static class TrustAllServerManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    public CompletableFuture<Boolean> isConnectionReady() {
        return connectionReadyFuture;
    }

    /**
     * True only when no connect is in progress and the ready flag has been set.
     */
    public boolean isConnected() {
        return connecting == false && connectionReady;
    }

    /**
     * Replaces any earlier heartbeat, runs first after 1 ms, then every 15 s. With the last
     * message at 100,000 ms and a run at 145,000 ms, 100,000 + 40,000 < 145,000, so lastMessage is
     * reset to -1 and the connection is disconnected without sending. Otherwise a ping is sent and
     * the task reschedules itself.
     */
    private void setupHeartbeat() {
        if (heartbeatJob != null) {
            heartbeatJob.cancel();
            heartbeatJob = null;
        }
        heartbeatJob = new DeferredTask() {
            @Override
            protected void run() {
                long lastmessage = -1;
                synchronized (lastMessage) {
                    lastmessage = lastMessage.get();
                }
                long now = System.currentTimeMillis();
                if (lastmessage != -1 && lastmessage + HEARTBEAT_TIMEOUT < now) {

                    if (now - lastmessage > HEARTBEAT_TIMEOUT) {
                        synchronized (lastMessage) {
                            lastMessage.set(-1);
                        }
                        disconnect();
                        return;
                    }
                }
                try {
                    // One prefix byte followed by the heartbeat text fills the buffer exactly, so
                    // compact() leaves all of it readable for sendBinary, as in the text handler.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(HEARTBEAT_MESSAGE.length + 1);
                    byteBuffer.put((byte) 0x61);
                    byteBuffer.put(HEARTBEAT_MESSAGE);
                    byteBuffer.compact();
                    sendMessage(byteBuffer);
                } catch (Exception e) {
                    // ignored
                }
                // Reschedules even when the send failed, so one error does not stop the heartbeat.
                schedule(15000);
            }
        };
        heartbeatJob.schedule(1);
    }
}
