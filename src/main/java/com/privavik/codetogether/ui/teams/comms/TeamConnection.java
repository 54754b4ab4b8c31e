/*
 * Manages one WebSocket link to a teams backend. connect schedules doConnect with retries, the
 * endpoint sends a register hello, and onMessage waits for a welcome reply before building the RPC
 * services and completing the open future. After that, each incoming JSON message refreshes the
 * heartbeat time, alerts are applied directly, and everything else passes through the message
 * listeners in order, the first of which tracks SSO progress. Outgoing payloads are encrypted with
 * team or client keys from the container's key manager. The body of handleDisconnect runs at most
 * once per instance, because the open and close futures are only assigned when the object is
 * created.
 */
package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.alerts.AlertsEventBus;
import com.privavik.codetogether.alerts.license.CodeTogetherLicenseService;
import com.privavik.codetogether.comms.BackendConnection;
import com.privavik.codetogether.comms.InjectSessionConfigurator;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.BackoffManager;
import com.privavik.codetogether.ui.teams.services.ITeamSessionsService;
import com.privavik.codetogether.ui.teams.services.SSODataManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamKeyManager;
import com.privavik.codetogether.ui.teams.services.TeamServiceManager;
import com.privavik.codetogether.ui.teams.services.TeamSessionsManager;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EncryptionUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.util.net.HttpConfigurable;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

public class TeamConnection implements ITeamConstants {

  /**
   * Milliseconds of silence after which the heartbeat job treats the link as dead. With heartbeats
   * every 15 seconds, this allows more than two heartbeat periods to pass.
   */
  private static final int HEARTBEAT_TIMEOUT = 40000;

  /**
   * Sentinel meaning SSO state is not yet known. hasSSOChallengeURL compares against it by
   * reference, so only a URL taken from an sso message counts as a real challenge.
   */
  private static final URI DEFAULT_SSOCHALLENGE_URL = URI.create("helloworld");
     
  private String clientId;
  private Session session;

  public enum EncryptWith {
    TeamKey, ClientKey
  }

  public interface IOnMessageListener {
    boolean messageReceived(JsonObject payload);
  }
  
  public interface IConnectionListener {
    void connectionOpened();
    void connectionClosed();
  }
  
  private List<IConnectionListener> listeners = new ArrayList<>();

  /**
   * Completed by connectionReady when the welcome arrives. onMessage uses isDone to tell whether
   * it is still in the handshake.
   */
  private CompletableFuture<Void> connectionOpened = new CompletableFuture<>();
  /**
   * Tried in insertion order until one returns true. The SSO listener added by the constructor
   * always returns false, so it never hides a message from later listeners. handleDisconnect
   * clears this list, the SSO listener included.
   */
  private List<IOnMessageListener> messageListeners = new ArrayList<>();
  /**
   * Completed by handleDisconnect, or by connect once its retries run out. Once it is complete,
   * later handleDisconnect calls return immediately.
   */
  private CompletableFuture<Void> connectionClosed = new CompletableFuture<>();
  
  private List<ITeamJsonRPCHandler> rpcHandlers = new ArrayList<>();
  private TeamServiceManager serviceManager;
  /**
   * Counter behind allocateRequestID, guarded by requestNumberMutex.
   */
  private int lastRequest = 0;
  private Object requestNumberMutex = new Object();
  private ITeamSessionsService sessionsService;
  private ITeamSessionsService localSessionsManager;
  /**
   * Holds one of three states: the sentinel before any SSO exchange, a resolved URL after an sso
   * message, or null once SSOChallengeListener has seen a hello.
   */
  private URI ssoChallengeURL;
  private String alertMsg;
  /**
   * Time in milliseconds of the last accepted message, or -1 when unknown. A value of -1 makes the
   * heartbeat job skip its timeout check.
   */
  private AtomicLong lastMessage = new AtomicLong(-1);
  private DeferredTask heartbeatJob;
  private final TeamContainer teamContainer;
  private DeferredTask connectionJob;
  private boolean explicitlyDisconnected;
  
  /**
   * Follows SSO progress only while ssoChallengeURL is non-null: an sso message notifies the
   * manager, and a hello ends tracking and forwards any authData.
   */
  public class SSOChallengeListener implements IOnMessageListener {
    @Override
    public boolean messageReceived(JsonObject payload) {
      if (ssoChallengeURL == null) {
        return false;
      }
      JsonPrimitive primitive = payload.getAsJsonPrimitive("type");
      if (primitive == null) {
        return false;
      }
      String msgType = primitive.getAsString();
      // An sso message received before the welcome still reaches this listener, because onMessage
      // lets sso through its handshake check. The welcome hello also arrives here right after
      // connectionReady, which is how the URL gets cleared.
      if ("sso".equals(msgType)) {
        teamContainer.getManager().notifySSOChallenge();
      } else if ("hello".equals(msgType)) {
        ssoChallengeURL = null;
        if (payload.has("authData")) {
          String encodedAccessData = payload.getAsJsonPrimitive("authData").getAsString();
          teamContainer.getManager().notifySSOAuthResult(encodedAccessData);
        }
      }
      return false;
    }
  }

  public TeamConnection(final TeamContainer teamContainer, String clientId) {
    this.clientId = clientId;
    this.teamContainer = teamContainer;
    this.ssoChallengeURL = DEFAULT_SSOCHALLENGE_URL;
    // Registered first, so it runs ahead of the RPC listener that connectionReady adds.
    messageListeners.add(new SSOChallengeListener());    
  }

  public String getMyClientID() {
    return this.clientId;
  }
  
  public String getAlertMessage() {
    return alertMsg;
  }

  /**
   * Sends asynchronously and does not wait for completion. Messages are dropped silently while no
   * session exists, for example before onOpen or after handleDisconnect.
   */
  public void sendMessage(String message) {
    if (session == null) {
      return;
    }
    session.getAsyncRemote().sendText(message);
  }

  public void sendToTeam(TeamID team, Object payload) {
    final JsonObject request = new JsonObject();
    request.addProperty("type", "message");
    request.addProperty("teamId", team.teamId);
    String data;
    // A String is sent as given, a JSON element goes through toString, and any other object goes
    // through JsonUtil.
    if (payload instanceof String) {
      data = (String) payload;
    } else if (payload instanceof JsonElement) {
      data = payload.toString();
    } else {
      data = JsonUtil.toJson(payload);
    }
    // Encryption exceptions propagate to the caller here, whereas sendToClient catches and logs
    // them.
    final String dataEnc = getKeyManager().getTeamEncryptor(team).encrypt(data);
    request.addProperty("data", dataEnc);   
    sendMessage(request.toString());
  }

  public void sendToClient(TeamClient client, EncryptWith key, Object payload) {
    final JsonObject request = new JsonObject();
    request.addProperty("type", "message");
    request.addProperty("teamId", client.teamId);
    request.addProperty("clientId", client.clientId);
    String data;
    if (payload instanceof String) {
      data = (String) payload;
    } else if (payload instanceof JsonElement) {
      data = payload.toString();
    } else {
      data = JsonUtil.toJson(payload);
    }
    try {
      final String dataEnc;
      // TeamKey picks the team encryptor for the client's team. Any other value, null included,
      // picks the encryptor tied to that client.
      if (key == EncryptWith.TeamKey) {
        dataEnc = getKeyManager().getTeamEncryptor(client).encrypt(data);
      } else {
        dataEnc = getKeyManager().getClientEncryptor(client).encrypt(data);
      }
      request.addProperty("data", dataEnc);
      sendMessage(request.toString());
    } catch (Exception e) {
      CodeTogetherCore.log(e);
    }
  }

  public CompletableFuture<Void> onOpen() {
    return connectionOpened;
  }

  public CompletableFuture<Void> onClose() {
    return connectionClosed;
  }
  
  public void addConnectionListener(IConnectionListener listener) {
    listeners.add(listener);
  }

  /**
   * Stops only a pending or retrying connect job; an already open session stays open.
   */
  public synchronized void cancel() {
    if (connectionJob != null) {
      connectionJob.cancel();
      connectionJob = null;
    }
  }  
  
  /**
   * Cancels any earlier connect job, then runs doConnect after the current backoff delay. Each
   * failure calls triggerBackoff and retries after the current backoff, up to three retries, so
   * four attempts in all. The fourth failure completes connectionClosed and logs the error. The
   * returned future completes when the welcome arrives, not when the socket opens.
   */
  public synchronized CompletableFuture<Void> connect(final URI wsURL) {
    if (connectionJob != null) {
      connectionJob.cancel();
    }
    connectionJob = new DeferredTask() {
      private static final int ATTEMPT_LIMIT = 3;
      private int attempt = 0;
      @Override
      protected void run() {
        if (isCanceled()) {
          return;
        }
        try {
          doConnect(wsURL);
        } catch (Exception e) {
          // A cancel that lands during a failed attempt stops the retries without completing
          // connectionClosed.
          if (isCanceled()) {
            return;
          }
          if (attempt < ATTEMPT_LIMIT) {
            attempt ++;
            BackoffManager.triggerBackoff();
            schedule(BackoffManager.getCurrentBackoff());
          } else {
            connectionClosed.complete(null);
            CodeTogetherCore.log("CodeTogether Teams endpoint connection failure", e);
          }
        }
      }
    };
    connectionJob.schedule(BackoffManager.getCurrentBackoff());
    return connectionOpened;
  }
  
  private void doConnect(final URI wsURL) throws Exception {
    ClassLoader contextWas = Thread.currentThread().getContextClassLoader();
    try {
      // Stops the heartbeat job from any previous connection before reconnecting.
      if (heartbeatJob != null) {
        heartbeatJob.cancel();
        heartbeatJob = null;
      }
      // ContainerProvider locates its implementation through the thread's context class loader, so
      // this class's loader is installed for the lookup and restored in the finally block.
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      final WebSocketContainer container = ContainerProvider.getWebSocketContainer();
      final ClientManager client = ClientManager.createClient(container);
      // Lets the client follow HTTP redirects during the handshake.
      client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
      ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
      builder.configurator(new InjectSessionConfigurator(teamContainer.getManager().getUUID()));
      ClientEndpointConfig cec = builder.build();
      
      // proxy selection works on http(s) URIs, not ws(s)
      final URI uriForProxy = new URI(wsURL.toString().replace("wss:", "https:").replace("ws:", "http:"));
      // Only the first proxy returned by the settings selector is used. An empty list or a DIRECT
      // entry means the connection goes out without a proxy.
      List<Proxy> proxies = HttpConfigurable.getInstance().getOnlyBySettingsSelector().select(uriForProxy);
      Proxy proxy = !proxies.isEmpty() ? proxies.get(0) : null;
      if (proxy != null && proxy.type() != Proxy.Type.DIRECT) { 
        final InetSocketAddress addr = (InetSocketAddress) proxy.address();
        // String.valueOf keeps the port out of MessageFormat's number formatting, which would turn
        // 8080 into "8,080" in many locales.
        client.getProperties().put("org.glassfish.tyrus.client.proxy", MessageFormat.format("http://{0}:{1}", addr.getHostName(), String.valueOf(addr.getPort())));
        // Basic credentials are added only when both login and password are non-blank. For
        // example, login u and password p give the header value "Basic dTpw".
        if (HttpConfigurable.getInstance().getProxyLogin() != null
            && !HttpConfigurable.getInstance().getProxyLogin().trim().isEmpty()) {
          if (HttpConfigurable.getInstance().getPlainProxyPassword() != null
              && !HttpConfigurable.getInstance().getPlainProxyPassword().trim().isEmpty()) {
            Map<String, String> proxyHeaders = new HashMap<>();
            proxyHeaders.put("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(MessageFormat.format("{0}:{1}", HttpConfigurable.getInstance().getProxyLogin(), HttpConfigurable.getInstance().getPlainProxyPassword()).getBytes(Charset.forName("UTF-8"))));
            client.getProperties().put("org.glassfish.tyrus.client.proxy.headers", proxyHeaders);
          }
        }
      }      
      // Gives each connection a private container, which the onClose handler releases via
      // client.shutdown.
      client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
      
      // Skip SSL certificate validation for self-hosted servers when configured
      boolean trustAllCerts = CodeTogetherURLService.isOnPremisesURLTrustAll() ||
              "true".equals(SettingsService.getInstance().getPreference("codetogether.trust.all.ssl", "false"));
      
      // Use a custom SSL context if a proxy is used, trust-all is requested, or BouncyCastle encryption is available
      if ((proxy != null && proxy.type() != Proxy.Type.DIRECT) 
            || trustAllCerts 
            || (EncryptionUtil.getEncryptionAvailability(teamContainer.getProject()) == EncryptionUtil.EncryptionAvailability.BOUNCYCASTLE)) {
        // With trustAll false, this context keeps default certificate validation. Host name
        // verification is switched off only when trust-all is on.
        SSLContext sslCtx = createTrustingContext(trustAllCerts);
        // Configures the engine for client mode, neither requiring nor requesting client
        // authentication.
        SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslCtx, true, false, false);
        sslEngineConfigurator.setHostVerificationEnabled(!trustAllCerts);
        client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
      }
      // Container timeout of 3000 milliseconds, and an incoming buffer of 17,000,000 bytes.
      client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);
      client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17000000);
  
      client.connectToServer(new Endpoint() {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
          // The session is stored before the hello is sent, because sendMessage drops anything
          // sent while session is null.
          TeamConnection.this.session = session;
          session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
              TeamConnection.this.onMessage(message);
            }
          });
          final JsonObject hello = new JsonObject();
          hello.addProperty("type", "hello");
          hello.addProperty("action", "register");
          hello.addProperty("clientId", clientId);
          // Stored SSO data, when present, goes along with the registration as authData.
          if (SSODataManager.getInstance().hasAuthData()) {
            hello.addProperty("authData", SSODataManager.getInstance().getEncodedAuthData());
          }
          sendMessage(hello.toString());
        }
        @Override
        public void onClose(Session session, CloseReason closeReason) {
          // A close from the server or the network runs the same teardown as disconnect, except
          // that explicitlyDisconnected stays false. Afterwards the private client is shut down.
          handleDisconnect();
          client.shutdown();
        }
        // Errors are logged only when network tracing to the console is enabled; the teardown
        // itself happens in onClose.
        public void onError(Session session, Throwable thr) {
          if (CodeTogetherCore.isNetworkTracingToConsole()) {
            CodeTogetherCore.log("CodeTogether Teams endpoint connection issue", thr);
          }
        }
      },
      cec, wsURL);
    } finally {
      Thread.currentThread().setContextClassLoader(contextWas);
    }
  }
  
  /**
   * Builds a TLS context that uses BackendConnection.TrustServerCertAlways as its trust manager,
   * with key managers from a factory initialized without a key store.
   */
  public static SSLContext createAllTrustingContext() throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS");
    final KeyManagerFactory kmf = KeyManagerFactory
        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(null, "codetogether".toCharArray());
    ctx.init(kmf.getKeyManagers(), new TrustManager[] { new BackendConnection.TrustServerCertAlways() }, null);
    return ctx;
  }

  public void addRPCHandler(ITeamJsonRPCHandler handler) {
    // Handlers are consulted in insertion order by the listener that connectionReady installs.
    rpcHandlers.add(handler);
  }

  public void removeRPCHandler(ITeamJsonRPCHandler handler) {
    rpcHandlers.remove(handler);
  }
  
  public void addOnMessageListener(IOnMessageListener listener) {
    messageListeners.add(listener);
  }

  public void removeOnMessageListener(IOnMessageListener listener) {
    messageListeners.remove(listener);
  }

  /*
   * Endpoint methods
   */
  protected void onMessage(String payload) {
    final JsonObject request;
    // Payloads that fail to parse are logged and dropped.
    try {
      request = JsonUtil.fromJson(payload).getAsJsonObject();
    } catch (Exception e) {
      CodeTogetherCore.log("Could not parse Payload: " + payload, e);
      return;
    }
    // Until the welcome arrives, only two messages are acted on: a hello whose response is welcome
    // opens the connection, and an sso message records the challenge URL. Any other message, a
    // hello without welcome included, closes the session.
    if (!connectionOpened.isDone()) {
      // waiting for hello
      try {
        if ("hello".equals(request.get("type").getAsString())) {
          if ("welcome".equals(request.get("response").getAsString())) {
            if (request.has("alertMsg")) {
              this.alertMsg = request.get("alertMsg").getAsString();
            }
            connectionReady();
            setupHeartbeat();
          }
        } else if ("sso".equals(request.get("type").getAsString())) {
          final String data = request.get("urlPath").getAsString();  
          // Group 1 is greedy up to the last ampersand. For example, "/sso?data=a&b=1&c=2" gives
          // urlPath "a&b=1" and queryParams "c=2".
          final String regex = "\\/sso\\?data=(\\S+)&(.*)";
          final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
          final Matcher matcher = pattern.matcher(data);
          if (!matcher.matches()) {
            throw new Exception("Invalid SSO data message");
          }
          // This pattern always has two groups, so both are read once the match succeeds.
          int matchesCnt = matcher.groupCount();
          String urlPath = null;
          String queryParams = null;
          if (matchesCnt > 0) {
            urlPath = matcher.group(1);
          }
          if (matchesCnt > 1) {
            queryParams = matcher.group(2);
          }          
          ssoChallengeURL = teamContainer.getManager().getTeamsSSOURL(urlPath, queryParams);
        }
      } catch (Exception e) {
        CodeTogetherCore.log(e);
      }
        
      // Checked again after the try, because connectionReady may have just completed the future.
      // An sso message falls through to the listeners below.
      if (!connectionOpened.isDone() && !"sso".equals(request.get("type").getAsString())) {
        CodeTogetherCore.log("Hello not received: " + payload);
        try {
          session.close();
        } catch (IOException e) {
        }
        return;
      }
    }
    // Every message that gets this far, heartbeats included, refreshes the liveness time.
    synchronized (this.lastMessage) {
      this.lastMessage.set(System.currentTimeMillis());
    }
    if ("heartbeat".equals(request.get("type").getAsString())) {
      return;
    }
        
    if ("alert".equals(request.get("type").getAsString())) {
      JsonObject alertData = request.get("data").getAsJsonObject();    
      // License alerts update the license service. Other alerts are stored only when they carry a
      // message or a scope, and every alert is consumed here.
      if (alertData.has("license") && alertData.get("license").getAsBoolean()) {
        CodeTogetherLicenseService.getInstance().setLicenseState(
                alertData.get("licenseState").getAsString(), 
                alertData.has("message") ? alertData.get("message").getAsString() : null);
      } else if (alertData.has("message") || alertData.has("scope")){
        teamContainer.getManager().getAlertMessages().add(new AlertMessage(
                alertData.has("message") ? alertData.get("message").getAsString() : null, 
                alertData.has("scope") ? alertData.get("scope").getAsString() : null));
        AlertsEventBus.getInstance().alertsChanged();
      }
      return;
    }
    try {
      // An exception from a listener is logged and stops dispatch of that message.
      for (IOnMessageListener next : messageListeners) {
        if (next.messageReceived(request)) {
          return;
        }
      }
    } catch (Exception e) {
      CodeTogetherCore.log("Unexpected error processing message: " + payload, e);
    }
  }

  /**
   * Schedules the first run 1 ms out, then every 15 seconds sends a heartbeat. The loop stops when
   * the session is closed (resetting the time to -1) or when the link has been silent too long.
   * Example: last message at 100000 and a check at 141000 gives 41000 > 40000, so handleDisconnect
   * runs and no heartbeat is sent.
   */
  private void setupHeartbeat() {
    if (heartbeatJob != null) {
      heartbeatJob.cancel();
      heartbeatJob = null;
    }
    this.heartbeatJob = new DeferredTask() {
      @Override
      protected void run() {
        if (session == null || !session.isOpen()) {
          synchronized (lastMessage) {
            lastMessage.set(-1);
          }
          return;
        }
        long lastmessage = -1;
        synchronized (lastMessage) {
          lastmessage = lastMessage.get();
        }
        long now = System.currentTimeMillis();
        if (lastmessage != -1 && (lastmessage + HEARTBEAT_TIMEOUT) < now) {
          if ((now - lastmessage) > HEARTBEAT_TIMEOUT) {
            synchronized (lastMessage) {
              lastMessage.set(-1);
            }
            handleDisconnect();
            return;
          }
        }
        final JsonObject heartbeat = new JsonObject();
        heartbeat.addProperty("type", "heartbeat");
        heartbeat.addProperty("clientId", clientId);
        sendMessage(heartbeat.toString());
        schedule(15000); // 15 seconds
      }
    };
    heartbeatJob.schedule(1);

  }

  private void connectionReady() {
    // Builds the services only after the welcome, so getServiceManager and getSessionsService
    // return null before then and again after handleDisconnect.
    this.serviceManager = new TeamServiceManager(this);
    this.sessionsService = new TeamJsonRPCProxy<ITeamSessionsService>(this, ITeamSessionsService.class)
        .getProxy();

    localSessionsManager = newSessionsManager();
    // Serves the local sessions manager to remote callers; the service object itself is not kept
    // in a field here.
    new TeamJsonRPCService(localSessionsManager, ITeamSessionsService.class, this);
      
    // Handles only "message" payloads that carry data, teamId and clientId. It decrypts them with
    // the team decryptor and writes the plaintext back into data, so later listeners see it
    // decrypted. Plaintext that is not a JSON object returns false. The first handler that returns
    // true consumes the message, and a handler that throws is logged and also consumes it.
    this.addOnMessageListener(message -> {
      if ("message".equals(message.get("type").getAsString()) && message.has("data")
          && message.has("teamId")
          && message.has("clientId")) {
        final TeamClient sender = new TeamClient();
        sender.clientId = message.get("clientId").getAsString();
        sender.teamId = message.get("teamId").getAsString();
        // message from team, use team decryptor
        final IDecryptor dec = getKeyManager().getTeamDecryptor(sender);
        String data = message.get("data").getAsString();
        data = dec.decrypt(data);
        message.addProperty("data", data);
        JsonObject object;
        try {
          object = JsonUtil.fromJson(data).getAsJsonObject();
        } catch (Exception e) {
          return false;
        }
        for (ITeamJsonRPCHandler next : rpcHandlers) {
          try {
            if (next.handle(sender, object)) {
              return true;
            }
          } catch (Exception e) {
            CodeTogetherCore.log(e);
            return true;
          }
        }
      }
      return false;
    });
    
    // The future completes before the listeners run, so a listener that checks onOpen sees it
    // done. From here on, onMessage's handshake check also passes.
    this.connectionOpened.complete(null);
    for (IConnectionListener listener : listeners) {
      listener.connectionOpened();
    }
  }

  /**
   * Factory method that subclasses can override to supply a different local sessions manager.
   */
  protected TeamSessionsManager newSessionsManager() {
    return new TeamSessionsManager(this, teamContainer);
  }
  
  public boolean isExplicitlyDisconnected() {
    return explicitlyDisconnected;
  }
    
  public synchronized void disconnect() {
    // Set before the teardown, so connectionClosed callbacks can already read
    // isExplicitlyDisconnected as true.
    explicitlyDisconnected = true;
    handleDisconnect();
  }
  
  /**
   * Order matters: stop the connect job, notify listeners, complete the close future, close the
   * session, then drop the services, the listeners and the session. Any call after the first
   * returns at the isDone check.
   */
  private synchronized void handleDisconnect() {
    if (connectionClosed.isDone()) {
      return;
    }
    cancel();
    for (IConnectionListener listener : listeners) {
      listener.connectionClosed();
    }
    this.connectionClosed.complete(null);
    try {
      if (session != null && session.isOpen()) {
        // Resolves code 1000 back to the normal-closure close code.
        CloseReason.CloseCode closeCode = CloseReason.CloseCodes.getCloseCode(CloseReason.CloseCodes.NORMAL_CLOSURE.getCode());
        session.close(new CloseReason(closeCode, "Disconnecting"));              
      }
    } catch (Exception e) {
    }
    this.serviceManager = null;
    this.sessionsService = null;
    this.localSessionsManager = null;
    // Removes the SSO listener and the RPC listener together with any added by callers.
    this.messageListeners.clear();
    this.session = null;
  }

  public TeamKeyManager getKeyManager() {
    return teamContainer.getKeyManager();
  }

  public TeamServiceManager getServiceManager() {
    return this.serviceManager;
  }

  public ITeamSessionsService getSessionsService() {
    return this.sessionsService;
  }

  public ITeamSessionsService getLocalSessionsManager() {
    return localSessionsManager;
  }

  public int allocateRequestID() {
    synchronized (requestNumberMutex) {
      // Returns 0 first, then 1, 2, and so on; the mutex keeps concurrent callers from receiving
      // the same number.
      return lastRequest++;
    }
  }
  
  public boolean hasSSOChallengeURL() {
    // True only for a URL set from an sso message; false for the sentinel and after a hello clears
    // it.
    return ssoChallengeURL != null && ssoChallengeURL != DEFAULT_SSOCHALLENGE_URL;
  }
  
  public URI getSSOChallengeURL() {
    return ssoChallengeURL;
  }

  /**
   * With trustAll true, the context uses TrustAllServerManager. With trustAll false, it keeps the
   * platform's default trust.
   */
  public static SSLContext createTrustingContext(boolean trustAll) throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS");
    final KeyManagerFactory kmf = KeyManagerFactory
        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(null, "codetogether".toCharArray());
    
    // null trust managers fall back to the default certificate validation
    TrustManager[] trustManagers = trustAll ? new TrustManager[] { new TrustAllServerManager() } : null;
    ctx.init(kmf.getKeyManagers(), trustManagers, null);
    return ctx;
  }

  /**
   * Accepts any client or server chain without checks, and reports null as its accepted issuers.
   */
  static class TrustAllServerManager implements X509TrustManager {
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // do nothing
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // do nothing
    }

    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }
}
