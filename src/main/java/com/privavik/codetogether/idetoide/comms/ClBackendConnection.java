/*
 * Opens and runs the client side of a CodeTogether web socket to the backend for one session, and
 * multiplexes typed JSON-RPC services over it as numbered channels. The constructor picks proxy
 * and TLS settings and connects. onOpen then queues "open" requests that go out only once
 * connectionReady completes readyFuture. Incoming text goes to onMessage, which dispatches by
 * "kind" to create, mark ready, close or feed services in the maps guarded by servicesMutex. When
 * a password is given, the same object also encrypts and decrypts payloads and file URIs end to
 * end with an AES-GCM key derived from the password and session id.
 */
package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.ParticipantPermissions;
import com.privavik.codetogether.comms.IJsonRPC;
import com.privavik.codetogether.comms.InjectSessionConfigurator;
import com.privavik.codetogether.idetoide.apis.ClServices;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.services.abap.AbapActivationTracker;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.ClJoining;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.services.SSODataManager;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EncryptionUtil;
import com.privavik.codetogether.util.Exceptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.net.HttpConfigurable;

import jakarta.websocket.ClientEndpoint;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

@ClientEndpoint
public final class ClBackendConnection implements IClBackendConnection {

  public static final String PREF_BACKEND_URL = "codetogether.backend.url";
  /**
   * Preference key read in the constructor; only the exact string "true" turns on trust-all TLS,
   * and the default is "false".
   */
  public static final String PREF_TRUST_ALL = "codetogether.trust.all.ssl";

  /**
   * Idle time in milliseconds after the last incoming message before the reconnect check closes
   * the socket.
   */
  private static final int CONNECTION_TIMEOUT = 30000;

  private static Logger logger = CodeTogetherCore.getConnectionLogger();

  private final URI endpointURI;

  /**
   * Log of connection steps built by debugAndTrace; the constructor copies it into
   * CodeTogetherConnectionException so a failed connect carries the steps taken so far.
   */
  StringBuffer trace = new StringBuffer();

  /**
   * One channel: its numeric id, the service enum entry, the outbound proxy handle and, when the
   * service defines a callback interface, the handle for incoming calls.
   */
  class ServiceContainer {
    int id;
    ClServices service;
    ServiceHandle outbound;
    ServiceHandle callback;
  }

  /**
   * Pairs an implementation or proxy with the JSON-RPC handler that receives its traffic; ready
   * completes with the instance, and direct marks handlers run on the socket thread instead of the
   * worker pool.
   */
  class ServiceHandle {
    Object instance;
    IJsonRPC handler;
    CompletableFuture<Object> ready = new CompletableFuture<>();
    boolean direct = false;
  }

  /**
   * Groups every generic service that shares one generic path; ready completes when the backend
   * sends a generic "ready" for that path, and services are keyed by service name.
   */
  class GenericServiceContainer {
    CompletableFuture<Object> ready = new CompletableFuture<>();

    final Map<String, ServiceContainer> services = new HashMap<>();
  }

  /**
   * Thrown by the constructor when connecting fails, carrying the trace text alongside the cause.
   */
  public class CodeTogetherConnectionException extends RuntimeException {
    String trace;

    CodeTogetherConnectionException(String message, String trace, Throwable t) {
      super(message, t);
      this.trace = trace;
    }

    public String getTrace() {
      return trace;
    }
  }

  /**
   * Channel id to container for non-generic services, and also for any service with a callback;
   * searched by "ready", "close" and "data" messages.
   */
  private final Map<Integer, ServiceContainer> servicesByID = new HashMap<>();
  /**
   * Interface class to handle, holding both outbound and callback interfaces; getService uses it
   * to reuse an existing channel, and createService uses it to share one callback instance between
   * services.
   */
  private final Map<Class<?>, ServiceHandle> servicesByInterface = new HashMap<>();
  private final Map<String, GenericServiceContainer> genericContainers = new HashMap<>();
  /**
   * Lock for the three service maps above; onMessage, getService, createService and the close
   * methods take it before reading or changing them.
   */
  private final Object servicesMutex = new Object();

  /**
   * Memo of plaintext to ciphertext and back for URI paths, so a path maps to the same string each
   * time it is seen; each map is locked on itself.
   */
  private final Map<String, String> encryptURICache = new HashMap<>();
  private final Map<String, String> decryptURICache = new HashMap<>();

  private Session session;
  private final String uuid;
  private final String participant;
  /**
   * Next channel id to hand out; incremented each time a service, a generic group, an LSP handler
   * or a generic open message needs an id, starting at 1000.
   */
  private int lastID = 1000;
  private IClConnectionCallback callback;
  private final JsonParser jsonParser = new JsonParser();
  private final char[] password;
  private SecretKey key;
  private Cipher cipher;
  /**
   * Completed by connectionReady; every "open" request is chained on it, so none is sent until
   * that call.
   */
  private CompletableFuture<Void> readyFuture = new CompletableFuture<>();
  /**
   * Construction time in milliseconds, returned by getSequenceNumber.
   */
  private final long sequence;
  @SuppressWarnings("unused")
  private boolean isDirectEdgeServerMode;
  private ParticipantPermissions permissions;
  private String sessionTeamKey;
  private ClJoining joining;
  private LanguageServerHandler lspHandler;
  /**
   * Created on the first incoming message and rescheduled on each one; if it fires, it sets
   * shouldReconnect and closes the session.
   */
  private DeferredTask reconnectTimer;
  private boolean shouldReconnect;

  public ClBackendConnection(
      ClJoining joining,
      String uuid,
      String participant,
      char[] password,
      ParticipantPermissions permissions,
      String sessionTeamKey,
      IClConnectionCallback callback) {
    // The web socket address comes from the joining state; getWSURL, getBaseURL and isSaaS all
    // derive from it.
    this.endpointURI = joining.wsURL;
    this.callback = callback;
    this.uuid = uuid;
    this.participant = participant;
    this.password = password;
    this.sequence = System.currentTimeMillis();
    this.permissions = permissions;
    this.sessionTeamKey = sessionTeamKey;
    this.joining = joining;
    // Trust-all is on when the on-premises URL service says so or the user preference is set to
    // "true".
    boolean trustAllCerts =
        CodeTogetherURLService.isOnPremisesURLTrustAll()
            || "true"
                .equals(SettingsService.getInstance().getPreference(PREF_TRUST_ALL, "false"));

    // check for any proxy in use - only skip if no proxy found, or explicitly no proxy.
    Proxy proxy = null;
    try {
      // The proxy selector is asked about the same address with an https scheme, since proxies are
      // chosen for HTTP URLs; a malformed URI is logged and the connection goes ahead with no
      // proxy.
      URI uriForProxy = new URI(endpointURI.toString().replace("wss:", "https:"));
      List<Proxy> proxies =
          HttpConfigurable.getInstance().getOnlyBySettingsSelector().select(uriForProxy);
      // Only the first proxy the IDE settings return is used; an empty list means connect
      // directly.
      proxy = !proxies.isEmpty() ? proxies.get(0) : null;
    } catch (URISyntaxException e) {
      logger.error(e);
    }

    // initialize crypto engine
    if (password != null) {
      try {
        byte[] key;
        // The key is SHA-256 of the password followed by the session uuid, cut to its first 16
        // bytes, which gives an AES-128 key; the same password joined to a different session
        // yields a different key.
        key = (new String(password) + uuid).getBytes(StandardCharsets.UTF_8);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);
        this.key = new SecretKeySpec(key, "AES");
        cipher = Cipher.getInstance("AES/GCM/NoPadding");
      } catch (Exception e) {
        logger.error(e);
        // Crypto setup failures are logged and rethrown unchecked, so the constructor fails before
        // any connect.
        Exceptions.sneakyThrow(e);
      }
    }

    // establish connection
    try {
      // The context class loader is switched to this plugin's loader for the connect, since
      // ContainerProvider looks up the web socket implementation through it; the finally block
      // restores the caller's loader even on failure.
      ClassLoader contextWas = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // Three ways to connect follow: through a non-DIRECT proxy, directly with trust-all TLS,
        // or directly with default TLS; each builds its own ClientManager with the same redirect,
        // timeout and buffer settings.
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
          InetSocketAddress addr = (InetSocketAddress) proxy.address();
          ClientManager client = ClientManager.createClient(container);
          client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);

          ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
          // The configurator is given the session uuid for the handshake request.
          builder.configurator(new InjectSessionConfigurator(uuid));
          final ClientEndpointConfig cec = builder.build();

          String url =
              MessageFormat.format(
                  "http://{0}:{1}", addr.getHostName(), String.valueOf(addr.getPort()));
          debugAndTrace("Proxy configuration detected, url:" + url);

          client.getProperties().put("org.glassfish.tyrus.client.proxy", url);
          // A Basic Proxy-Authorization header is added only when both login and password are
          // non-blank; its value is Base64 of "login:password" in UTF-8.
          if (HttpConfigurable.getInstance().getProxyLogin() != null
              && !HttpConfigurable.getInstance().getProxyLogin().trim().isEmpty()
              && HttpConfigurable.getInstance().getPlainProxyPassword() != null
              && !HttpConfigurable.getInstance().getPlainProxyPassword().trim().isEmpty()) {
            Map<String, String> proxyHeaders = new HashMap<String, String>();
            proxyHeaders.put(
                "Proxy-Authorization",
                "Basic "
                    + Base64.getEncoder()
                        .encodeToString(
                            MessageFormat.format(
                                    "{0}:{1}",
                                    HttpConfigurable.getInstance().getProxyLogin(),
                                    HttpConfigurable.getInstance().getPlainProxyPassword())
                                .getBytes(Charset.forName("UTF-8"))));
            client.getProperties().put("org.glassfish.tyrus.client.proxy.headers", proxyHeaders);
          }

          client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
          // only skip certificate checks when the user opted in to trusting all certificates
          if (trustAllCerts) {
            SSLContext sslCtx = createAllTrustingContext();
            SslEngineConfigurator sslEngineConfigurator =
                new SslEngineConfigurator(sslCtx, true, false, false);
            sslEngineConfigurator.setHostVerificationEnabled(false);
            client
                .getProperties()
                .put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
          }

          client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);
          // Raises the incoming frame buffer to 17,000,000 bytes so large messages are not refused
          // by the client.
          client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17000000);

          debugAndTrace("Connecting to " + endpointURI.toString());

          client.connectToServer(
              new Endpoint() {

                @Override
                public void onOpen(Session session, EndpointConfig endpointConfig) {
                  debugAndTrace("Web socket connection opened");
                  // Each whole text frame goes to this object's onMessage; the handler is added
                  // before onOpen runs, so messages that arrive during setup are not lost.
                  session.addMessageHandler(
                      new MessageHandler.Whole<String>() {

                        @Override
                        public void onMessage(String message) {
                          ClBackendConnection.this.onMessage(message);
                        }
                      });
                  ClBackendConnection.this.onOpen(
                      session, client, cec, ClBackendConnection.this.endpointURI, this);
                }

                @Override
                public void onClose(Session session, CloseReason closeReason) {
                  debugAndTrace("Web socket connection closed");
                  ClBackendConnection.this.onClose(session, closeReason);
                }

                @Override
                public void onError(Session session, Throwable thr) {
                  ClBackendConnection.this.onError(session, thr);
                }
              },
              cec,
              this.endpointURI);
        } else {
          if (trustAllCerts) {
            debugAndTrace("Trust All SSL Certificates option detected.");
            ClientManager client = ClientManager.createClient(container);
            client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);

            ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
            builder.configurator(new InjectSessionConfigurator(uuid));
            final ClientEndpointConfig cec = builder.build();

            client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
            SSLContext sslCtx = createAllTrustingContext();
            SslEngineConfigurator sslEngineConfigurator =
                new SslEngineConfigurator(sslCtx, true, false, false);
            sslEngineConfigurator.setHostVerificationEnabled(false);
            client
                .getProperties()
                .put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
            client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17_000_000);

            client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);

            debugAndTrace("Connecting to " + endpointURI.toString());
            client.connectToServer(
                new Endpoint() {

                  @Override
                  public void onOpen(Session session, EndpointConfig endpointConfig) {
                    // Only this branch catches exceptions thrown while opening and logs them; in
                    // the other two branches they propagate to the web socket library.
                    try {
                      debugAndTrace("Web socket connection opened");
                      session.addMessageHandler(
                          new MessageHandler.Whole<String>() {

                            @Override
                            public void onMessage(String message) {
                              ClBackendConnection.this.onMessage(message);
                            }
                          });
                      ClBackendConnection.this.onOpen(
                          session, client, cec, ClBackendConnection.this.endpointURI, this);
                    } catch (Exception e) {
                      CodeTogetherCore.log(e);
                    }
                  }

                  @Override
                  public void onClose(Session session, CloseReason closeReason) {
                    debugAndTrace("Web socket connection closed");
                    ClBackendConnection.this.onClose(session, closeReason);
                  }

                  @Override
                  public void onError(Session session, Throwable thr) {
                    ClBackendConnection.this.onError(session, thr);
                  }
                },
                cec,
                this.endpointURI);
          } else {
            ClientManager client = ClientManager.createClient(container);
            client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);

            ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
            builder.configurator(new InjectSessionConfigurator(uuid));
            final ClientEndpointConfig cec = builder.build();

            client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
            client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);
            client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17_000_000);

            debugAndTrace("Connecting to " + endpointURI.toString());
            client.connectToServer(
                new Endpoint() {

                  @Override
                  public void onOpen(Session session, EndpointConfig endpointConfig) {
                    debugAndTrace("Web socket connection opened");
                    session.addMessageHandler(
                        new MessageHandler.Whole<String>() {

                          @Override
                          public void onMessage(String message) {
                            ClBackendConnection.this.onMessage(message);
                          }
                        });
                    ClBackendConnection.this.onOpen(
                        session, client, cec, ClBackendConnection.this.endpointURI, this);
                  }

                  @Override
                  public void onClose(Session session, CloseReason closeReason) {
                    debugAndTrace("Web socket connection closed");
                    ClBackendConnection.this.onClose(session, closeReason);
                  }

                  @Override
                  public void onError(Session session, Throwable thr) {
                    ClBackendConnection.this.onError(session, thr);
                  }
                },
                cec,
                this.endpointURI);
          }
        }
      } finally {
        Thread.currentThread().setContextClassLoader(contextWas);
      }

    } catch (Exception e) {
      // Any connect failure, including one from proxy or TLS setup, is wrapped with the message,
      // the trace so far and the cause.
      throw new CodeTogetherConnectionException(
          endpointURI + " could not be accessed", trace.toString(), e);
    }
  }

  @Override
  public String getSessionTeamKey() {
    return sessionTeamKey;
  }

  @Override
  public ClJoining getJoining() {
    return joining;
  }

  /**
   * Appends a "- text" line to trace and also logs it at debug level.
   */
  private void debugAndTrace(String text) {
    trace.append("- " + text + "\n");
    logger.debug(text);
  }

  /**
   * Builds a TLS context whose trust manager accepts any server chain; key managers come from the
   * default factory with no key store.
   */
  public static SSLContext createAllTrustingContext() throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init((KeyStore) null, "codetogether".toCharArray());
    ctx.init(kmf.getKeyManagers(), new TrustManager[] {new TrustServerCertAlways()}, null);
    return ctx;
  }

  /**
   * Both check methods have empty bodies, so they never throw, and no accepted issuers are
   * reported.
   */
  static class TrustServerCertAlways implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }

  @Override
  public long getSequenceNumber() {
    return sequence;
  }

  /**
   * Runs once the socket is open: stores the session, tells the callback, then, for each distinct
   * generic path among the service enum entries, chains one generic "open" request on readyFuture.
   * The id for each request is taken from lastID when the chained task runs, not when it is
   * queued, so ids follow the order in which the tasks run after connectionReady.
   */
  @OnOpen
  public final void onOpen(
      Session userSession,
      ClientManager client,
      ClientEndpointConfig cec,
      URI endpointURI,
      Endpoint endpoint) {
    joining.status(100, "Joining session...");

    debugAndTrace("Connection to CodeTogether backend opened");
    this.session = userSession;
    callback.opened(this, client, cec, endpointURI, endpoint);

    // Register generic services
    Set<String> genericPaths =
        Arrays.stream(ClServices.values())
            .filter(ClServices::isGeneric)
            .map(ClServices::getGenericPath)
            .collect(Collectors.toSet());
    genericPaths.forEach(
        genericPath ->
            readyFuture.thenRun(
                () -> {
                  sendMessage(
                      "{\"kind\":\"open\",\"id\":"
                          + lastID++
                          + ",\"session\":\""
                          + uuid
                          + "\",\"participant\":\""
                          + participant
                          + "\",\"version\":\""
                          + CodeTogetherCore.getVersion()
                          + "\",\"path\":\""
                          + genericPath
                          + "\",\"generic\":true"
                          + "}");
                }));
  }

  /**
   * Clears the session so sendMessage and isOpen treat the socket as closed, stops the reconnect
   * timer, tells the callback, disposes every incoming callback instance in both channel and
   * generic maps, then empties all three maps so later getService calls make new channels.
   */
  @OnClose
  public final void onClose(Session userSession, CloseReason reason) {
    debugAndTrace("Connection closed with CodeTogether backend: " + reason.getReasonPhrase());

    this.session = null;

    if (reconnectTimer != null) {
      reconnectTimer.cancel();
    }

    callback.closed();

    for (ServiceContainer next : servicesByID.values()) {
      if (next.callback != null) {
        ((IClIncomingAPI) next.callback.instance).dispose();
      }
    }
    genericContainers
        .values()
        .forEach(
            genericContainer -> {
              for (ServiceContainer next1 : genericContainer.services.values()) {
                if (next1.callback != null) {
                  ((IClIncomingAPI) next1.callback.instance).dispose();
                }
              }
            });
    genericContainers.clear();
    servicesByID.clear();
    servicesByInterface.clear();
  }

  @OnError
  public final void onError(Session s, Throwable t) {
    logger.error("Error occurred on communication channel with CodeTogether backend", t);
  }

  /**
   * Every incoming message first pushes the idle check back by CONNECTION_TIMEOUT; failures there
   * are logged and do not stop handling. The text is then parsed as a JSON object, offered to the
   * LSP handler, and dispatched by its "kind" field.
   */
  @OnMessage
  public void onMessage(String message) {
    try {
      if (reconnectTimer == null) {
        // The task created here keeps its own Timer, and only closes the session if one is still
        // set, marking shouldReconnect first so the close handler can see why it closed.
        reconnectTimer =
            new DeferredTask() {
              @Override
              protected void run() {
                try {
                  CodeTogetherCore.getConnectionLogger()
                      .debug("[RECONNECT] Marking session to reconnect");
                  if (ClBackendConnection.this.session != null) {
                    shouldReconnect = true;
                    ClBackendConnection.this.session.close();
                  }
                } catch (IOException e) {
                  CodeTogetherCore.log(e);
                }
              }
            };
        reconnectTimer.overrideTimer(new Timer());
      }

      CodeTogetherCore.getConnectionLogger()
          .debug("[RECONNECT] Scheduling next connection check in " + CONNECTION_TIMEOUT);
      reconnectTimer.schedule(CONNECTION_TIMEOUT);
    } catch (Exception e) {
      CodeTogetherCore.log(e);
    }

    JsonObject obj = (JsonObject) jsonParser.parse(message);

    if (CodeTogetherCore.isNetworkTracingToConsole()) {
      String debug = "Backend to Client: " + message;
      // Console traces are cut to 10,237 characters plus "...", so each printed line is at most
      // 10,240 characters.
      if (debug.length() > 10240) {
        debug = debug.substring(0, 10237);
        debug += "...";
      }
      System.out.println(debug);
    }

    // When an LSP handler exists and reports the message as handled, none of the kind dispatch
    // below runs.
    if (lspHandler != null && lspHandler.onMessage(obj)) {
      return;
    }

    // Known kinds are "open", "ready", "close" and "data"; any other kind is dropped after the
    // timer reset.
    String kind = obj.get("kind").getAsString();

    if ("open".equals(kind)) {
      int id = obj.get("id").getAsInt();
      String path = obj.get("path").getAsString();
      JsonElement element = obj.get("generic");
      // A missing "generic" field counts as false.
      boolean generic = element != null && element.getAsBoolean();
      if (generic) {
        // Create all incoming generic services for this generic path
        createGenericServices(path);
      } else {
        // The service enum name is the last path segment; for example "a/b/EDITOR" is looked up as
        // EDITOR, and an unknown name throws from valueOf.
        ClServices service = ClServices.valueOf(path.substring(path.lastIndexOf('/') + 1));
        createService(service, id);
      }
      // Replies with "ready" carrying the same id, path and generic flag, so the backend can start
      // sending data on that channel.
      sendMessage(
          "{\"kind\":\"ready\",\"id\":" + id + ",\"path\":\"" + path + "\",\"generic\":" + generic + "}");

    } else if ("ready".equals(kind)) {
      JsonElement element = obj.get("generic");
      boolean generic = element != null && element.getAsBoolean();
      synchronized (servicesMutex) {
        // Generic: mark all generic services that share this generic path as
        // ready
        // Normal: mark the outbound service that matches this ID as ready
        if (generic) {
          String genericPath = obj.get("path").getAsString();
          // computeIfAbsent lets "ready" arrive before any local generic service for the path
          // exists; the container is already completed, so services created later complete their
          // outbound future at once.
          genericContainers
              .computeIfAbsent(genericPath, key -> new GenericServiceContainer())
              .ready
              .complete(null);
        } else {
          int id = obj.get("id").getAsInt();
          ServiceContainer container = servicesByID.get(id);
          if (container != null) {
            // Completes the outbound future that getService returned, with the proxy instance,
            // releasing callers waiting for this channel.
            container.outbound.ready.complete(container.outbound.instance);
          }
        }
      }

    } else if ("close".equals(kind)) {
      int id = obj.get("id").getAsInt();
      String path = obj.has("path") ? obj.get("path").getAsString() : null;
      synchronized (servicesMutex) {
        // A close that names a known generic path closes the whole group; otherwise the id picks
        // one channel, and an unknown id is ignored.
        if (path != null && genericContainers.containsKey(path)) {
          closeGenericServices(path);
        } else {
          ServiceContainer container = servicesByID.get(id);
          if (container != null) {
            closeService(container);
          }
        }
      }
    } else if ("data".equals(kind)) {
      int id = obj.get("id").getAsInt();
      JsonElement element = obj.get("generic");
      boolean generic = element != null && element.getAsBoolean();
      ServiceContainer container = null;
      synchronized (servicesMutex) {
        // Generic data is routed by path and then by the "service" field; non-generic data by
        // channel id only.
        if (generic) {
          // Find the destination service for this generic message
          String genericPath = obj.get("path").getAsString();
          GenericServiceContainer genericContainer = genericContainers.get(genericPath);
          if (genericContainer != null && obj.has("service")) {
            String serviceName = obj.get("service").getAsString();
            container = genericContainer.services.get(serviceName);
          }
        } else {
          container = servicesByID.get(id);
        }
      }
      if (container != null) {
        String content = obj.get("content").getAsString();
        String source = generic ? obj.get("participant").getAsString() : null;
        // Generic content is decrypted before parsing, and decrypt throws when no password was
        // set; the parse only serves to choose the handle, and the handler still gets the raw
        // content.
        JsonObject response =
            generic
                ? jsonParser.parse(decrypt(content, false)).getAsJsonObject()
                : jsonParser.parse(content).getAsJsonObject();
        // A payload with "method" is a call from the other side and goes to the callback handle;
        // anything else is a reply to an outbound call. A null handle, such as a service with no
        // callback, drops the message.
        ServiceHandle handle = response.has("method") ? container.callback : container.outbound;
        if (handle != null) {
          Runnable work = () -> handle.handler.handle(content, source);
          // Direct handlers run on the socket thread, in arrival order; the rest are queued to the
          // shared RPC worker pool.
          if (handle.direct) {
            work.run();
          } else {
            ClRpcWorkerPool.getInstance().add(work);
          }
        }
      } else {
        // Records unroutable data in the trace instead of failing.
        debugAndTrace("Unable to find container for channel " + id);
      }
    }
  }

  /**
   * Returns the ready future for an interface, creating a channel on first request with the next
   * id. For an outbound interface the future completes when the backend answers "ready"; for a
   * callback interface it is already complete with the local instance.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <E> CompletableFuture<E> getService(Class<E> interfaceClass) {
    ServiceHandle match;
    synchronized (servicesMutex) {
      match = servicesByInterface.get(interfaceClass);
      if (match == null) {
        createService(ClServices.valueOf(interfaceClass), lastID++);
        match = servicesByInterface.get(interfaceClass);
      }
    }
    return (CompletableFuture<E>) match.ready;
  }

  /**
   * Creates the LSP handler once with its own channel id and a sender that uses sendMessage; later
   * calls reuse it and only call open again.
   */
  public CompletableFuture<LanguageServerHandler> createLSPHandler(
      ClSession session, LanguageServerHandler.Callback callback) {
    if (lspHandler == null) {
      lspHandler =
          new LanguageServerHandler(session, lastID++, message -> sendMessage(message), callback);
    }
    return lspHandler.open();
  }

  /**
   * Builds and registers one channel under servicesMutex. The outbound proxy is always created; a
   * callback handle is added only when the service has a callback interface, reusing an already
   * registered instance of that interface or creating and initialising a new one. Non-generic
   * channels queue an "open" request on readyFuture; generic ones wait for their group's ready
   * future instead. Any failure while building a handle is rethrown as IllegalStateException.
   */
  private ServiceContainer createService(ClServices service, int channelID) {
    ServiceContainer container;
    synchronized (servicesMutex) {
      GenericServiceContainer genericContainer =
          service.isGeneric()
              ? genericContainers.computeIfAbsent(
                  service.getGenericPath(), key -> new GenericServiceContainer())
              : null;
      container = new ServiceContainer();
      container.id = channelID;
      container.service = service;
      // outbound
      container.outbound = new ServiceHandle();
      container.callback = null;
      try {
        ClJsonRPCProxy proxy = new ClJsonRPCProxy(container, this, uuid, participant);
        container.outbound.handler = proxy;
        container.outbound.instance = proxy.getProxy();
        // Registering the outbound interface here is what lets getService and
        // createGenericServices find this channel later.
        servicesByInterface.put(service.getOutboundInterface(), container.outbound);
        if (service.isGeneric()) {
          genericContainer.services.put(service.getName(), container);
        } else {
          servicesByID.put(container.id, container);
        }
      } catch (Exception e) {
        throw new IllegalStateException("Unable to create service: " + service, e);
      }
      if (service.getCallbackInterface() != null) {
        // callback list
        container.callback = new ServiceHandle();
        try {
          ServiceHandle match = servicesByInterface.get(service.getCallbackInterface());
          if (match != null) {
            container.callback.instance = match.instance;
            // Whether calls are handled directly depends on the instance actually used, shared or
            // new, implementing IClDirectIncomingAPI.
            container.callback.direct =
                container.callback.instance instanceof IClDirectIncomingAPI;
          } else {
            container.callback.instance = service.getCallbackImpl().getDeclaredConstructor().newInstance();
            ((IClIncomingAPI) container.callback.instance).init(this);
            container.callback.direct =
                container.callback.instance instanceof IClDirectIncomingAPI;
          }
          // The callback future completes at once because the local implementation needs no reply
          // from the backend.
          container.callback.ready.complete(container.callback.instance);
          container.callback.handler =
              new ClJsonRPCService(container.callback.instance, container, this, uuid);

          servicesByInterface.put(service.getCallbackInterface(), container.callback);
          // Channels with a callback are also indexed by id, generic ones included, so onClose can
          // dispose their instances.
          servicesByID.put(container.id, container);
        } catch (Exception e) {
          throw new IllegalStateException("Unable to create service: " + service, e);
        }
      }
      if (service.isGeneric()) {
        // If the group is already ready, thenAccept runs at once and the outbound future completes
        // during this call.
        genericContainer.ready.thenAccept(
            ready -> {
              container.outbound.ready.complete(container.outbound.instance);
            });
      } else {
        servicesByID.put(container.id, container);
        readyFuture.thenRun(
            () -> {
              // With SSO login data the "open" request also carries the user name as "ssoid";
              // otherwise that field is left out.
              String ssoAuth = "";
              if (SSODataManager.getInstance().hasAuthData()) {
                ssoAuth = ",\"ssoid\":\"" + SSODataManager.getInstance().getUserName() + "\"";
              }
              sendMessage(
                  "{\"kind\":\"open\""+ ssoAuth+",\"id\":"
                      + container.id
                      + ",\"session\":\""
                      + uuid
                      + "\",\"participant\":\""
                      + participant
                      + "\",\"version\":\""
                      + CodeTogetherCore.getVersion()
                      + "\",\"path\":\""
                      + service.getPath()
                      + "\",\"generic\":false"
                      + "}");
            });
      }
    }
    return container;
  }

  /**
   * Removes the channel's interface and id entries so the next getService builds a new channel; no
   * dispose is called on the callback instance here.
   */
  private void closeService(ServiceContainer container) {
    synchronized (servicesMutex) {
      if (container.service.getCallbackInterface() != null) {
        servicesByInterface.remove(container.service.getCallbackInterface());
      }
      servicesByInterface.remove(container.service.getOutboundInterface());
      servicesByID.remove(container.id);
    }
  }

  /** Creates and registers all the incoming generic services for the generic path. */
  private void createGenericServices(String genericPath) {
    // Generic services are only implemented in incoming generic services,
    // so all incoming generic services need to be initialized

    // Create matching callback services
    List<ClServices> incomingGenericServices =
        Arrays.stream(ClServices.values())
            .filter(
                service ->
                    service.isGeneric()
                        && service.getGenericPath().equals(genericPath)
                        && service.getCallbackImpl() != null)
            .collect(Collectors.toList());
    // A path with no local incoming implementation needs no channel, and no id is taken.
    if (incomingGenericServices.size() == 0) return;

    // All incoming generic services of this generic path will share the
    // same channel id, we increase the ID for this once
    int commonId = lastID++;
    incomingGenericServices.forEach(
        service -> {
          // Services whose outbound interface is already registered keep their existing channel,
          // so a repeated "open" for the same path does not replace them.
          if (!servicesByInterface.containsKey(service.getOutboundInterface())) {
            createService(service, commonId);
          }
        });
  }

  /** Unregisters and closes all the outgoing generic services for the generic path. */
  private void closeGenericServices(String genericPath) {
    // Removes the group for the path and the interface entries of each service in it, so the next
    // lookup of those interfaces creates new channels.
    synchronized (servicesMutex) {
      GenericServiceContainer genericContainer = genericContainers.remove(genericPath);
      if (genericContainer != null) {
        genericContainer.services.values().forEach(
            container -> {
              if (container.service.getCallbackInterface() != null) {
                servicesByInterface.remove(container.service.getCallbackInterface());
              }
              servicesByInterface.remove(container.service.getOutboundInterface());
            });
      }
    }
  }

  /**
   * Messages are silently dropped while no session is set, including before onOpen and after a
   * close; sending is asynchronous and its result is not checked.
   */
  public void sendMessage(String message) {
    if (session != null) {
      if (CodeTogetherCore.isNetworkTracingToConsole()) {
        String debug = "Client to Backend: " + message;
        if (debug.length() > 10240) {
          debug = debug.substring(0, 10237);
          debug += "...";
        }
        System.out.println(debug);
      }
      session.getAsyncRemote().sendText(message);
    }
  }

  /**
   * Closing through the session also fires onClose, which clears the service maps; an IOException
   * is logged and the session is cleared anyway.
   */
  public void close() {
    if (session != null) {
      try {
        session.close();
      } catch (IOException e) {
        logger.error(e);
      }
      session = null;
    }
  }

  @Override
  public boolean isEndToEnd() {
    // End-to-end mode means a password was given to the constructor; that is also when key and
    // cipher were created.
    return password != null;
  }

  @Override
  public String getPassword() {
    return new String(password);
  }

  /**
   * Optionally gzips the UTF-8 bytes, encrypts with AES-GCM, and returns
   * "Base64(iv)|Base64(ciphertext)". Without a password it throws IllegalStateException; other
   * failures are rethrown unchecked.
   */
  @Override
  public String encrypt(String raw, boolean compress) {
    if (password == null) {
      throw new IllegalStateException("Can not call encrypt without being in end-to-end mode");
    }
    try {
      byte[] data = raw.getBytes(StandardCharsets.UTF_8);
      if (compress) {
        // The output buffer starts at a third of the input length, only as a sizing hint.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 3);
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();

        data = out.toByteArray();
      }
      byte[] encrypted;
      byte[] iv;
      // The single Cipher is shared by every encrypt and decrypt call, so each init-and-finish
      // runs under its lock. Initialising for encryption without parameters lets the provider
      // choose a fresh IV, which is read back so the receiver can decrypt.
      synchronized (cipher) {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        encrypted = cipher.doFinal(data);
        iv = cipher.getIV();
      }

      StringBuffer buf = new StringBuffer();
      buf.append(Base64.getEncoder().encodeToString(iv));
      buf.append('|');
      buf.append(Base64.getEncoder().encodeToString(encrypted));
      return buf.toString();
    } catch (Exception e) {
      Exceptions.sneakyThrow(e);
      return null;
    }
  }

  /**
   * Reverses encrypt: splits at '|', decodes the IV and ciphertext, decrypts with a 128-bit GCM
   * tag, trims trailing zero bytes, and gunzips when asked. Input without a '|' fails on the
   * second element and is rethrown unchecked.
   */
  @Override
  public String decrypt(String encrypted, boolean decompress) {
    if (password == null) {
      throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
    }
    try {
      String elements[] = encrypted.split("\\|");
      byte[] iv = Base64.getDecoder().decode(elements[0]);
      byte[] message = Base64.getDecoder().decode(elements[1]);
      GCMParameterSpec ivspec = new GCMParameterSpec(128, iv);
      byte[] result;
      synchronized (cipher) {
        cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
        result = cipher.doFinal(message);
      }

      // Scans back from the end to the last non-zero byte at index 1 or above; for example bytes
      // 41 42 00 00 become 41 42. If every byte after index 0 is zero, the array is kept as it is.
      for (int i = result.length - 1; i > 0; i--) {
        if (result[i] != 0) {
          result = Arrays.copyOf(result, i + 1);
          break;
        }
      }

      if (decompress) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(result.length * 3);
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(result));
        byte[] buffer = new byte[65536];
        // A read error stops decompression but keeps the bytes already written, so a truncated
        // stream yields partial text.
        try {
          int r;
          while ((r = gz.read(buffer)) > 0) {
            if (r > 0) {
              out.write(buffer, 0, r);
            }
          }
        } catch (Exception e) {
          // Ignored
        }
        result = out.toByteArray();
      }
      return new String(result, StandardCharsets.UTF_8);
    } catch (Exception e) {
      Exceptions.sneakyThrow(e);
      return null;
    }
  }

  /**
   * Byte-array variants hand the shared cipher and key to EncryptionUtil and throw
   * IllegalStateException outside end-to-end mode.
   */
  @Override
  public byte[] decrypt(byte[] data, boolean decompress) {
    if (password == null) {
      throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
    }
    return EncryptionUtil.decryptBytesForUpload(data, decompress, cipher, key);
  }

  @Override
  public byte[] encryptRaw(byte[] data) {
    if (password == null) {
      throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
    }
    return EncryptionUtil.encryptBytes(data, cipher, key);
  }

  @Override
  public byte[] decryptRaw(byte[] data) {
    if (password == null) {
      throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
    }
    return EncryptionUtil.decryptBytesRaw(data, cipher, key);
  }

  public String encryptURIs(String outgoingMessage) {
    if (!isEndToEnd()) {
      return outgoingMessage;
    }
    return handleURIs(
        outgoingMessage,
        uri -> {
          synchronized (encryptURICache) {
            String encrypted = encryptURICache.get(uri);
            if (encrypted == null) {
              encrypted = encrypt(uri, false);
              encryptURICache.put(uri, encrypted);
            }
            return encrypted;
          }
        });
  }

  public String decryptURIs(String incomingMessage) {
    if (!isEndToEnd()) {
      return incomingMessage;
    }
    return handleURIs(
        incomingMessage,
        uri -> {
          // These two editor settings paths are passed through as they are and never decrypted.
          if (uri.equals(".theia/settings.json") || uri.equals(".vscode/settings.json")) {
            return uri;
          }
          synchronized (decryptURICache) {
            String decrypted = decryptURICache.get(uri);
            if (decrypted == null) {
              decrypted = decrypt(uri, false);
              decryptURICache.put(uri, decrypted);
            }
            return decrypted;
          }
        });
  }

  public interface URIHandler {
    String handleURI(String originalPath);
  }

  public String handleURIs(String message, URIHandler handler) {
    String prefix = "file:///" + uuid + "/";

    StringBuffer buf = new StringBuffer(message);
    int i = -1;
    // The next search begins one past the last prefix found, so a replacement of any length does
    // not hide later prefixes in the buffer.
    while (i + 1 < buf.length() && (i = buf.indexOf(prefix, i + 1)) >= 0) {
      int j = buf.indexOf("\"", i);
      if (j == -1) {
        break;
      }
      int p = i + prefix.length();
      String pathFound = buf.substring(p, j);
      buf.replace(p, j, handler.handleURI(pathFound));
    }

    return buf.toString();
  }

  /**
   * Completing the ready future runs every queued "open" request; calls after the first have no
   * effect.
   */
  @Override
  public void connectionReady() {
    readyFuture.complete(null);
  }

  /**
   * Ends the session through the session manager's client service for this uuid; any error is only
   * logged at debug level.
   */
  @Override
  public void disconnect() {
    try {
      ClSessionManager.getInstance()
          .getFor(uuid)
          .ifPresent(
              session -> {
                session.clientService.disconnect();
              });
    } catch (Exception e) {
      CodeTogetherCore.debug("Error cleaning up session: " + e);
    }
  }

  @Override
  public boolean isOpen() {
    return session != null && session.isOpen();
  }

  @Override
  public String getWSURL() {
    return endpointURI.toString();
  }

  @Override
  public String getBaseURL() {
    StringBuffer buf = new StringBuffer();
    buf.append("wss".equals(endpointURI.getScheme()) ? "https://" : "http://");
    buf.append(endpointURI.getHost());
    if (endpointURI.getPort() > 0 && endpointURI.getPort() != 443) {
      buf.append(':');
      buf.append(endpointURI.getPort());
    }
    return buf.toString();
  }

  @Override
  public ParticipantPermissions getPermissions() {
    return permissions;
  }

  public void setSessionTeamKey(String key) {
    this.sessionTeamKey = key;
  }

  private AbapActivationTracker activationTracker;

  @Override
  public AbapActivationTracker getActivationTracker() {
    // Created on first use and reused afterwards.
    if (this.activationTracker == null) {
      activationTracker = new AbapActivationTracker(this);
    }
    return activationTracker;
  }

  @Override
  public boolean isSaaS() {
    // True only when the host exactly equals one of three fixed host names.
    String host = endpointURI.getHost();
    return host.equals("go.collab-service.example")
        || host.equals("main.collab-service.example")
        || host.equals("go-staging.edge.collab-service.example");
  }

  /**
   * Set only by the idle check before it closes the session, so callers can tell that close apart
   * from others.
   */
  public boolean shouldReconnect() {
    return shouldReconnect;
  }
}
