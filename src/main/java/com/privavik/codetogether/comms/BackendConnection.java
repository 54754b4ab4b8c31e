/*
 * Keeps one WebSocket connection to a backend and multiplexes typed services over it as numbered
 * channels, driven by JSON messages of kind open, ready, close and data. The constructor does all
 * setup in one go. It derives two AES-128 keys, picks a proxied, trust-all or plain Tyrus client
 * and connects, so any connection failure surfaces as the nested connection exception carrying the
 * collected trace. Incoming text goes through onMessage, which creates, readies, closes or feeds
 * service containers kept in maps that the message and service methods update under servicesMutex.
 * Local requests go through getService, whose open messages wait until connectionReady completes
 * readyFuture. The class also encrypts and decrypts payloads and the path part of workspace file
 * URIs with AES-GCM, under the session key or the authorize key.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.Services;
import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.apis.structs.ParticipantPermissions;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.SessionPermissions;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EncryptionUtil;
import com.privavik.codetogether.util.Exceptions;
import com.privavik.codetogether.util.RandomString;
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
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

/**
 * The annotated lifecycle methods are not wired by annotation scanning here. Each anonymous
 * Endpoint built in the constructor forwards open, message, close and error events to them, and
 * passes its client, config and itself into onOpen.
 */
@ClientEndpoint
public final class BackendConnection implements IBackendConnection {

	/**
	 * Milliseconds of inbound silence after which the reconnect timer closes the session;
	 * onMessage schedules it again with this value on every message.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;

	public static final String PREF_BACKEND_URL = "codetogether.backend.url";

	/**
	 * Read only by the constructor; the stored string "true" turns on the all-trusting TLS context
	 * even when the on-premises setting does not.
	 */
	public static final String PREF_TRUST_ALL = "codetogether.trust.all.ssl";
	
	public final static String PREF_SHOW_STATUS_LABEL = "codetogether.show.status.label";
	
	public final static String PREF_REVEAL_TERMINAL = "codetogether.terminal.revealOnGuestActivity";

	private static Logger logger = CodeTogetherCore.getConnectionLogger();

	private final IDEClientService clientService;
	
	private final URI endpointURI;
	
	/**
	 * Starts false and is set only by enableReconnect; nothing in this class clears it.
	 */
	private boolean allowReconnect;
	
	/**
	 * Twelve random characters, unless the matching environment variable supplies a value.
	 */
	private String sessionTeamKey;

	/**
	 * One channel endpoint. id is the channel number used in messages, and instance is either a
	 * local implementation or a proxy. handler receives each data payload, and ready completes
	 * with instance once the channel is usable. direct means data is handled on the receiving
	 * thread instead of the worker pool.
	 */
	class ServiceContainer {
		int id;
		Services service;
		Object instance;
		IJsonRPC handler;
		CompletableFuture<Object> ready = new CompletableFuture<>();
		boolean direct = false;
	}

	/**
	 * Groups the services sharing one generic path, keyed by enum name. ready completes when the
	 * peer answers ready for that path, and that releases the generic proxies waiting in
	 * createService.
	 */
	class GenericServiceContainer {
		CompletableFuture<Object> ready = new CompletableFuture<>();
		final Map<String, ServiceContainer> services = new HashMap<>();
	}
	
	/**
	 * Carries the text gathered by debugAndTrace up to the failure, so callers can show the
	 * connection steps that were tried.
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
	 * Non-generic channels by id; generic services are never put here, only in their
	 * GenericServiceContainer.
	 */
	private final Map<Integer, ServiceContainer> servicesByID = new HashMap<>();
	/**
	 * Holds the most recently created container for each interface, which getService returns and
	 * createService reuses for a shared instance.
	 */
	private final Map<Class<?>, ServiceContainer> servicesByInterface = new HashMap<>();
	private final Map<String, GenericServiceContainer> genericContainers = new HashMap<>();
	private final Object servicesMutex = new Object();

	/**
	 * Path to ciphertext. Because each encrypt call uses a fresh IV, the cache is what keeps a
	 * given path mapping to the same encrypted text for the life of this connection.
	 */
	private final Map<String, String> encryptURICache = new HashMap<>();
	/**
	 * Ciphertext to path, filled on first decryption; nothing here evicts entries.
	 */
	private final Map<String, String> decryptURICache = new HashMap<>();

	private Session session;

	private final String uuid;

	/**
	 * Source of channel ids for channels this side opens, starting at 1000 and incremented per
	 * use; ids chosen by the peer arrive in open messages instead.
	 */
	private int lastID = 1000;

	private IConnectionCallback callback;

	private final JsonParser jsonParser = new JsonParser();

	/**
	 * Supplied by the caller. Its presence is what isEndToEnd reports, and it is the source of
	 * authorizeKey.
	 */
	private char[] authorizePassword;

	/**
	 * Generated per connection, or taken from an environment variable; it is the source of
	 * sessionKey and is returned by getSessionPassword.
	 */
	private char[] sessionPassword;

	private SecretKey authorizeKey;

	private SecretKey sessionKey;

	/**
	 * One AES/GCM cipher shared by every encrypt and decrypt variant. Each use locks on it because
	 * init followed by doFinal must not interleave between threads.
	 */
	private Cipher cipher;

	/**
	 * Completed by connectionReady. Open messages queued with thenRun are sent at that moment, or
	 * immediately if it has already completed.
	 */
	private CompletableFuture<Void> readyFuture = new CompletableFuture<>();

	/**
	 * The construction time in milliseconds, fixed for the life of the connection.
	 */
	private final long sequence;

	private SessionPermissions permissions;

	/**
	 * Collected by debugAndTrace as "- text" lines and attached to the connection exception if
	 * setup fails.
	 */
	private StringBuffer trace = new StringBuffer();

	/**
	 * Created on the first inbound message and cancelled in onClose.
	 */
	private DeferredTask reconnectTimer;

	private boolean timeLimitReached;

	/**
	 * All connecting happens here, so a constructed instance already has a session or is in the
	 * middle of opening one. The key derivation blocks come first and rethrow their failures
	 * directly; only the connection block is wrapped in the connection exception.
	 */
	@SuppressWarnings("deprecation")
	public BackendConnection(IDEClientService clientService, URI endpointURI, String uuid, char[] password,
			SessionPermissions permissions, IConnectionCallback callback) {
		this.endpointURI = endpointURI;
		this.clientService = clientService;
		this.callback = callback;
		this.uuid = uuid;
		this.authorizePassword = password;
		// Both random secrets must exist before the key derivation below, which hashes the session
		// password.
		this.sessionTeamKey = getRandomSessionTeamKey();
		this.sessionPassword = getRandomSessionPassword();
		this.sequence = System.currentTimeMillis();
		this.permissions = permissions;

		// Either source is enough to enable trusting all certificates.
		boolean trustAllCerts = CodeTogetherURLService.isOnPremisesURLTrustAll() || "true"
				.equals(SettingsService.getInstance().getPreference(PREF_TRUST_ALL, "false"));

		Proxy proxy = null;
		try {
			// The IDE proxy selector is given an https form of the wss URI so it matches the HTTPS
			// proxy rules. Only the first proxy returned is used, and any failure here leaves
			// proxy null, which means a direct connection.
			URI uriForProxy = new URI(endpointURI.toString().replace("wss:", "https:"));
			List<Proxy> proxies = HttpConfigurable.getInstance().getOnlyBySettingsSelector().select(uriForProxy);
			proxy = !proxies.isEmpty() ? proxies.get(0) : null;
		} catch (Exception e) {
			if (CodeTogetherCore.isNetworkTracingToConsole()) {
				CodeTogetherCore.log(e);
			}
		}

		try {
			// The key is the SHA-256 of the password followed by uuid in UTF-8, cut to its first
			// 16 of 32 bytes, giving a 128-bit AES key. Both peers need the same password and uuid
			// to derive the same key.
			byte[] key = (new String(authorizePassword) + uuid).getBytes(StandardCharsets.UTF_8);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16);
			authorizeKey = new SecretKeySpec(key, "AES");
			// The cipher is created once here and shared by all later encrypt and decrypt calls.
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
		} catch (Exception e) {
			logger.error(e);
			Exceptions.sneakyThrow(e);
		}

		try {
			// Same derivation as above, applied to the generated session password.
			byte[] key = (new String(sessionPassword) + uuid).getBytes(StandardCharsets.UTF_8);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16);
			sessionKey = new SecretKeySpec(key, "AES");
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
		}

		try {
			final ClientManager client;
			// The caller's context class loader is saved so the finally block can restore it
			// whether or not connecting throws.
			ClassLoader contextWas = Thread.currentThread().getContextClassLoader();
			try {
				// let tyrus resolve its classes through the plugin class loader
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				WebSocketContainer container = ContainerProvider.getWebSocketContainer();

				// Three client setups follow: through a non-direct proxy, trust-all without a
				// proxy, and plain. Each one connects with an anonymous Endpoint that forwards to
				// this instance.
				if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
					InetSocketAddress addr = (InetSocketAddress) proxy.address();
					client = ClientManager.createClient(container);
					client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
					final ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
					// The configurator built from uuid is attached to the handshake config, which
					// is also handed to onOpen and from there to callback.opened.
					builder.configurator(new InjectSessionConfigurator(uuid));
					final ClientEndpointConfig cec = builder.build();

					String url = MessageFormat.format("http://{0}:{1}", addr.getHostName(),
							String.valueOf(addr.getPort()));
					debugAndTrace("Proxy configuration detected, url:" + url);

					// assume this is an HTTP proxy
					client.getProperties().put("org.glassfish.tyrus.client.proxy", url);

					// The Basic header is added only when both the login and the plain password
					// are non-blank. It carries Base64 of "login:password" in UTF-8.
					if (HttpConfigurable.getInstance().getProxyLogin() != null
							&& !HttpConfigurable.getInstance().getProxyLogin().trim().isEmpty()
							&& HttpConfigurable.getInstance().getPlainProxyPassword() != null
							&& !HttpConfigurable.getInstance().getPlainProxyPassword().trim().isEmpty()) {
						Map<String, String> proxyHeaders = new HashMap<>();
						proxyHeaders.put("Proxy-Authorization",
								"Basic " + Base64.getEncoder().encodeToString(MessageFormat
										.format("{0}:{1}", HttpConfigurable.getInstance().getProxyLogin(),
												HttpConfigurable.getInstance().getPlainProxyPassword())
										.getBytes(Charset.forName("UTF-8"))));
						client.getProperties().put("org.glassfish.tyrus.client.proxy.headers", proxyHeaders);
					}

					// Each client gets its own container instead of a shared one.
					client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);

					// The proxy branch applies the same trust-all TLS configuration as the
					// dedicated branch below.
					if (trustAllCerts) {
						SSLContext sslCtx = createAllTrustingContext();
						// The engine runs in client mode without requesting client certificates,
						// and host name verification is switched off as well.
						SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslCtx, true, false, false);
						sslEngineConfigurator.setHostVerificationEnabled(false);
						client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
					}

					client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);

					// Incoming buffer of 17,000,000 bytes, set so that large whole-text messages
					// fit.
					client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17000000);

					debugAndTrace("Connecting to " + endpointURI.toString());

					// A whole-text handler is registered before calling onOpen, so every message
					// on this session reaches onMessage. Only this branch traces the close event
					// before forwarding it.
					client.connectToServer(new Endpoint() {

						@Override
						public void onOpen(final Session session, EndpointConfig config) {
							debugAndTrace("Web socket connection opened");
							session.addMessageHandler(new MessageHandler.Whole<String>() {

								@Override
								public void onMessage(String message) {
									BackendConnection.this.onMessage(message);
								}
							});
							BackendConnection.this.onOpen(session, client, cec, this);
						}

						@Override
						public void onClose(Session session, CloseReason closeReason) {
							debugAndTrace("Web socket connection closed");
							BackendConnection.this.onClose(session, closeReason);
						}

						@Override
						public void onError(Session session, Throwable thr) {
							BackendConnection.this.onError(session, thr);
						}

					}, cec, endpointURI);
				} else if (trustAllCerts) {
					// trust all certificates here... 
					debugAndTrace("Trust All SSL Certificates option detected.");
					// Trust-all without a proxy: the same client properties as above, minus the
					// proxy settings.
					client = ClientManager.createClient(container);
					client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
					final ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
					builder.configurator(new InjectSessionConfigurator(uuid));
					final ClientEndpointConfig cec = builder.build();
					client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);

					SSLContext sslCtx = createAllTrustingContext();
					SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslCtx, true, false, false);
					sslEngineConfigurator.setHostVerificationEnabled(false);
					client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);

					client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);

					client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17000000);

					debugAndTrace("Connecting to " + endpointURI.toString());
					client.connectToServer(new Endpoint() {

						@Override
						public void onOpen(final Session session, EndpointConfig config) {
							debugAndTrace("Web socket connection opened");
							session.addMessageHandler(new MessageHandler.Whole<String>() {

								@Override
								public void onMessage(String message) {
									BackendConnection.this.onMessage(message);
								}
							});
							BackendConnection.this.onOpen(session, client, cec, this);
						}

						@Override
						public void onClose(Session session, CloseReason closeReason) {
							BackendConnection.this.onClose(session, closeReason);
						}

						@Override
						public void onError(Session session, Throwable thr) {
							BackendConnection.this.onError(session, thr);
						}

					}, cec, endpointURI);

				} else {
					// Plain connection with default TLS handling and no proxy.
					debugAndTrace("Connecting to " + endpointURI.toString());
					client = ClientManager.createClient(container);
					client.getProperties().put("org.glassfish.tyrus.client.http.redirect", true);
					final ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create();
					builder.configurator(new InjectSessionConfigurator(uuid));
					final ClientEndpointConfig cec = builder.build();
					client.getProperties().put("org.glassfish.tyrus.client.sharedContainer", false);
					client.getProperties().put("org.glassfish.tyrus.client.ClientManager.ContainerTimeout", 3000);
					client.getProperties().put("org.glassfish.tyrus.incomingBufferSize", 17000000);

					client.connectToServer(new Endpoint() {
						@Override
						public void onOpen(final Session session, EndpointConfig config) {
							debugAndTrace("Web socket connection opened");
							session.addMessageHandler(new MessageHandler.Whole<String>() {

								@Override
								public void onMessage(String message) {
									BackendConnection.this.onMessage(message);
								}
							});
							BackendConnection.this.onOpen(session, client, cec, this);
						}

						@Override
						public void onClose(Session session, CloseReason closeReason) {
							BackendConnection.this.onClose(session, closeReason);
						}

						@Override
						public void onError(Session session, Throwable thr) {
							BackendConnection.this.onError(session, thr);
						}

					}, cec, endpointURI);
				}
			} finally {
				Thread.currentThread().setContextClassLoader(contextWas);
			}
		} catch (Exception e) {
			// Any failure, from building the TLS context to connectToServer, is wrapped with the
			// trace gathered so far.
			throw new CodeTogetherConnectionException(endpointURI + " could not be accessed", trace.toString(), e);
		}
	}

	/**
	 * Sixty random characters unless an environment variable overrides them; the override makes
	 * the session key reproducible across runs.
	 */
	private char[] getRandomSessionPassword() {
		String key = System.getenv("codetogether.session.key");
		if (key == null) {
			key = new RandomString(60).nextString();
		}
		return key.toCharArray();
	}

	private String getRandomSessionTeamKey() {
		String key = System.getenv("codetogether.session.team.key");
		if (key == null) {
			key = new RandomString(12).nextString();
		}
		return key;
	}

	@Override
	public String getSessionTeamKey() {
		return sessionTeamKey;
	}
	
	@Override
	public JoinCursorMode getJoinCursorMode() {
		// Taken straight from the permissions passed to the constructor.
		return permissions.cursorMode();
	}

	@Override
	public void enableReconnect() {
		allowReconnect = true;
	}
	
	@Override
	public boolean allowReconnect() {
		return allowReconnect;
	}

	/**
	 * Writes to both the trace buffer, used in error reports, and the debug log.
	 */
	private void debugAndTrace(String text) {
		trace.append("- " + text + "\n");
		logger.debug(text);
	}

	/**
	 * Builds a TLS context from a key manager factory initialised without a key store, plus the
	 * trust manager below. Used when the trust-all option is active.
	 */
	public static SSLContext createAllTrustingContext() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init((KeyStore) null, "codetogether".toCharArray());

		ctx.init(kmf.getKeyManagers(), new TrustManager[] { new TrustServerCertAlways() }, null);
		return ctx;
	}

	/**
	 * Both checks return without throwing, so any certificate chain is accepted.
	 */
	public static class TrustServerCertAlways implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// trust all 
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// trust all
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	@Override
	public long getSequenceNumber() {
		return sequence;
	}

	@Override
	public SessionPermissions getPermissions() {
		return permissions;
	}
	
	/**
	 * The session is stored first so sendMessage works from this point on. When the client is
	 * reconnecting, the reconnect request with uuid is sent before anything else. Then one open
	 * message per distinct generic path is queued on readyFuture, using id Integer.MIN_VALUE and
	 * generic true; the set removes duplicates when several services share a path.
	 */
	@OnOpen
	public final void onOpen(final Session userSession, ClientManager client, ClientEndpointConfig cec, Endpoint endpoint) {
		debugAndTrace("Connection to CodeTogether backend opened");
		this.session = userSession;
        if (IDEClientService.IDEClientStatus.reconnecting == clientService.getStatus()) {
        	sendMessage("{ \"reconnectSession\": \"" + uuid + "\" }");
        }
		callback.opened(this, client, cec, endpoint);
		Set<String> genericPaths = Arrays.stream(Services.values()).filter(s -> s.isGeneric())
				.map(s -> s.getGenericPath()).collect(Collectors.toSet());
		genericPaths.forEach(genericPath -> {
			readyFuture.thenRun(() -> {
				sendMessage("{\"kind\":\"open\",\"id\":" + Integer.MIN_VALUE + ",\"path\":\"" + genericPath
						+ "\",\"generic\":true}");
			});
		});
	}

	@OnClose
	public final void onClose(final Session userSession, final CloseReason reason) {
		debugAndTrace("Connection closed with CodeTogether backend: " + reason.getReasonPhrase());
		// With session null, sendMessage drops messages silently. The timer is cancelled so it
		// does not later try to close a session that is already gone.
		this.session = null;
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
		}
		callback.closed();
	}

	/**
	 * Disposes every incoming implementation, on channels and in generic groups, and then empties
	 * all three maps. It iterates copies of the collections and does not close the socket; close
	 * does that.
	 */
	public final void doClose() {
		// dispose all incoming services
		for (ServiceContainer next : new ArrayList<>(servicesByID.values())) {
			if (next.instance instanceof IIncomingAPI) {
				try {
					((IIncomingAPI) next.instance).dispose();
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
			}
		}
		new ArrayList<>(genericContainers.values()).forEach(genericContainer -> {
			for (ServiceContainer next : genericContainer.services.values()) {
				if (next.instance instanceof IIncomingAPI) {
					try {
						((IIncomingAPI) next.instance).dispose();
					} catch (Exception e) {
						CodeTogetherCore.log(e);
					}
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

	@OnMessage
	public void onMessage(String message) {
		try {
			// Watchdog. Each inbound message pushes the close deadline CONNECTION_TIMEOUT further
			// out, so a silent backend causes the session to close and the close callback to run.
			if (reconnectTimer == null) {
				reconnectTimer = new DeferredTask() {
					@Override
					protected void run() {
						try {
							if (session != null) {
								session.close();
							}
						} catch (IOException e) {
							CodeTogetherCore.log(e);
						}
					}
				};
				reconnectTimer.overrideTimer(new Timer());
			}
			reconnectTimer.schedule(CONNECTION_TIMEOUT);
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}

		// The message must be a JSON object; any other JSON value fails the cast and throws.
		JsonObject obj = (JsonObject) jsonParser.parse(message);

		if (CodeTogetherCore.isNetworkTracingToConsole()) {
			String debug = "Backend to IDE: " + message;
			// Trace output is capped at 10240 characters: 10237 kept plus "...".
			if (debug.length() > 10240) {
				debug = debug.substring(0, 10237);
				debug = debug + "...";
			}
			System.out.println(debug);
		}

		// Only "failedreconnect" makes the client close and clear. Any other error value is
		// ignored, and in both cases processing stops here.
		if (obj.has("connection_error")) {
			String error = obj.get("connection_error").getAsString();
			if ("failedreconnect".equals(error)) {
				clientService.doCloseConnectionAndClear();
			}
			return;
		}

		String kind = obj.get("kind").getAsString();

		// The peer opened a channel. A generic path creates all local implementations for that
		// path. Otherwise the enum constant is the last path segment, so "x/y/Foo" resolves to
		// Services.valueOf("Foo") and uses the peer's id. The reply echoes id, path and generic so
		// the peer can complete its own proxy.
		if ("open".equals(kind)) {
			int id = obj.get("id").getAsInt();
			String path = obj.get("path").getAsString();
			JsonElement element = obj.get("generic");
			boolean generic = element != null && element.getAsBoolean();

			if (generic) {
				createGenericServices(path);
			} else {
				Services service = Services.valueOf(path.substring(path.lastIndexOf('/') + 1));
				createService(service, id);
			}
			sendMessage("{\"kind\":\"ready\",\"id\":" + id + ",\"path\":\"" + path + "\",\"generic\":" + generic + "}");
		} else if ("ready".equals(kind)) {
			JsonElement element = obj.get("generic");
			boolean generic = element != null && element.getAsBoolean();

			synchronized (servicesMutex) {
				if (generic) {
					String genericPath = obj.get("path").getAsString();
					genericContainers.get(genericPath).ready.complete(null);
				} else {
					int id = obj.get("id").getAsInt();

					ServiceContainer container = servicesByID.get(id);
					if (container != null) {
						container.ready.complete(container.instance);
					}
				}
			}

		} else if ("close".equals(kind)) {
			int id = obj.get("id").getAsInt();
			String path = obj.has("path") ? obj.get("path").getAsString() : null;

			synchronized (servicesMutex) {
				ServiceContainer container;
				// A path naming a known generic group closes the whole group; otherwise the id
				// selects a single channel, and an unknown id does nothing.
				if (path != null && genericContainers.containsKey(path)) {
					closeGenericServices(path);
				} else if ((container = servicesByID.get(id)) != null) {
					closeService(container);
				}
			}
		} else if ("data".equals(kind)) {
			int id = obj.get("id").getAsInt();
			JsonElement element = obj.get("generic");
			boolean generic = element != null && element.getAsBoolean();

			ServiceContainer container = null;
			synchronized (servicesMutex) {
				if (generic) {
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
				// Only generic messages carry a participant; the handler receives null as the
				// source for channel messages.
				String source = generic ? obj.get("participant").getAsString() : null;
				IJsonRPC handler = container.handler;
				Runnable work = () -> {
					handler.handle(content, source);
				};
				// Direct implementations run on the socket's receiving thread, in arrival order;
				// all others are queued on the worker pool.
				if (container.direct) {
					work.run();
				} else {
					RpcWorkerPool.getInstance().add(work);
				}
			} else {
				// Data for an unknown channel is only traced, not logged as an error.
				debugAndTrace("Unable to find container for channel " + id);
			}
		}
	}

	/**
	 * Returns the ready future of the container already registered for the interface, or creates
	 * one with the next local id. A proxy without a generic path completes after the peer answers
	 * ready, a generic proxy completes when its group is ready, and a local implementation
	 * completes at once.
	 */
	@Override
	public <E> CompletableFuture<E> getService(Class<E> interfaceClass) {
		ServiceContainer match;

		synchronized (servicesMutex) {
			match = servicesByInterface.get(interfaceClass);

			if (match == null) {
				match = createService(Services.valueOf(interfaceClass), lastID++);
			}
		}

		return (CompletableFuture<E>) match.ready;
	}

	private ServiceContainer createService(Services service, int channelID) {
		synchronized (servicesMutex) {
			// The group for a generic path is created on demand, so generic proxies can wait on
			// its ready future before the peer has answered.
			final GenericServiceContainer genericContainer = service.isGeneric()
					? genericContainers.computeIfAbsent(service.getGenericPath(), key -> new GenericServiceContainer())
					: null;

			// No implementation class means the service lives on the peer, so a JSON-RPC proxy
			// stands in for it locally.
			if (service.getImplClass() == null) {
				// instantiate proxy
				ServiceContainer container = new ServiceContainer();
				container.id = channelID;
				container.service = service;

				try {
					JsonRPCProxy proxy = new JsonRPCProxy(container, this, uuid);
					container.handler = proxy;
					container.instance = proxy.getProxy();
				} catch (Exception e) {
					throw new IllegalStateException("Unable to create service: " + service, e);
				}
				// The interface map is overwritten with the newest container, but a generic group
				// keeps the first container registered under each name.
				servicesByInterface.put(service.getInterfaceClass(), container);
				if (service.isGeneric()) {
					if (!genericContainer.services.containsKey(service.name())) {
						genericContainer.services.put(service.name(), container);
					}
				} else {
					servicesByID.put(container.id, container);
				}
				// Generic proxies send no open message of their own; the path-level open queued in
				// onOpen covers them. Channel proxies queue an open message that goes out once
				// readyFuture completes.
				if (service.isGeneric()) {
					genericContainer.ready.thenAccept(ready -> {
						container.ready.complete(container.instance);
					});
				} else {
					readyFuture.thenRun(() -> {
						sendMessage("{\"kind\":\"open\",\"id\":" + container.id + ",\"path\":\"" + service.getPath()
								+ "\",\"generic\":false}");
					});
				}
				return container;
			}

			// instantiate service impl
			ServiceContainer container = new ServiceContainer();
			container.id = channelID;
			container.service = service;

			try {
				// If a container already exists for the interface, its instance is reused, so a
				// second channel opened for the same service shares one implementation and is not
				// initialised twice.
				ServiceContainer match = servicesByInterface.get(service.getInterfaceClass());
				if (match != null) {
					container.instance = match.instance;
					container.direct = container.instance instanceof IDirectIncomingAPI;
				} else {
					// Created through its no-argument constructor and then given this connection
					// through init.
					container.instance = service.getImplClass().getDeclaredConstructor().newInstance();
					((IIncomingAPI) container.instance).init(this);

					container.direct = container.instance instanceof IDirectIncomingAPI;
				}
			} catch (Exception e) {
				throw new IllegalStateException("Unable to create service: " + service, e);
			}

			// A local implementation is usable at once, so its future completes before it is
			// registered.
			container.handler = new JsonRPCService(container.instance, container, this, uuid);
			container.ready.complete(container.instance);
			servicesByInterface.put(service.getInterfaceClass(), container);
			if (service.isGeneric()) {
				if (!genericContainer.services.containsKey(service.name())) {
					genericContainer.services.put(service.name(), container);
				}
			} else {
				servicesByID.put(container.id, container);
			}

			return container;
		}
	}

	/**
	 * Removes the channel from both maps and disposes the instance; a dispose failure is logged
	 * and does not stop the removal.
	 */
	private void closeService(ServiceContainer container) {
		synchronized (servicesMutex) {
			servicesByInterface.remove(container.service.getInterfaceClass());
			servicesByID.remove(container.id);
			if (container.instance instanceof IIncomingAPI) {
				try {
					((IIncomingAPI) container.instance).dispose();
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
			}
		}
	}

	/**
	 * Only services on this path that have an implementation class are created, and they share a
	 * single new id. With none, nothing is created, but onMessage still replies ready.
	 */
	private void createGenericServices(String genericPath) {
		List<Services> incomingGenericServices = Arrays.stream(Services.values())
				.filter(service -> service.isGeneric() && service.getGenericPath().equals(genericPath)
						&& service.getImplClass() != null)
				.collect(Collectors.toList());
		if (incomingGenericServices.size() == 0) {
			return;
		}
		int commonId = lastID++;
		incomingGenericServices.forEach(service -> {
			createService(service, commonId);
		});
	}

	/**
	 * Removes the group and, for each member, its interface mapping and instance. servicesByID is
	 * left alone because generic containers are never stored there.
	 */
	private void closeGenericServices(String genericPath) {
		synchronized (servicesMutex) {
			GenericServiceContainer removed = genericContainers.remove(genericPath);
			if (removed != null) {
				removed.services.values().forEach(c -> {
					servicesByInterface.remove(c.service.getInterfaceClass());
					if (c.instance instanceof IIncomingAPI) {
						try {
							((IIncomingAPI) c.instance).dispose();
						} catch (Exception e) {
							CodeTogetherCore.log(e);
						}
					}
				});
			}
		}
	}

	/**
	 * Sending is asynchronous and not awaited. With no session, for example before open or after
	 * close, the message is dropped without error.
	 */
	public void sendMessage(String message) {
		if (session != null) {
			if (CodeTogetherCore.isNetworkTracingToConsole()) {
				String debug = "IDE to backend: " + message;
				if (debug.length() > 10240) {
					debug = debug.substring(0, 10237);
					debug = debug + "...";
				}
				System.out.println(debug);
			}
			session.getAsyncRemote().sendText(message);
		}
	}

	/**
	 * Nulls the session even though the container may still deliver the close event to onClose
	 * afterwards.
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
		// Depends only on whether the caller passed a password.
		return authorizePassword != null;
	}

	@Override
	public String getAuthorizePassword() {
		return new String(authorizePassword);
	}

	@Override
	public String getSessionPassword() {
		return new String(sessionPassword);
	}

	/**
	 * Output has the form Base64(iv)|Base64(ciphertext with GCM tag). With compress set, the UTF-8
	 * bytes are gzipped first.
	 */
	@Override
	public String encrypt(String raw, boolean compress) {
		if (sessionPassword == null) {
			throw new IllegalStateException("Can not call encrypt without being in end-to-end mode");
		}
		try {
			byte[] data = raw.getBytes(StandardCharsets.UTF_8);

			if (compress) {
				// A third of the input is only the starting buffer size; the stream grows as
				// needed.
				ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 3);
				GZIPOutputStream gz = new GZIPOutputStream(out);
				gz.write(data);
				gz.close();
				data = out.toByteArray();
			}

			byte[] encrypted;
			byte[] iv;
			synchronized (cipher) {
				// Initialising without an IV makes the provider create a fresh one on each call,
				// which is read back with getIV so it can travel in front of the ciphertext.
				cipher.init(Cipher.ENCRYPT_MODE, sessionKey);

				encrypted = cipher.doFinal(data);
				iv = cipher.getIV();
			}

			StringBuffer buf = new StringBuffer();
			buf.append(Base64.getEncoder().encodeToString(iv));
			buf.append('|');
			buf.append(Base64.getEncoder().encodeToString(encrypted));
			return buf.toString();
		} catch (Exception e) {
			// sneakyThrow rethrows the checked exception unchanged; the return only satisfies the
			// compiler.
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	@Override
	public String decrypt(String encrypted, boolean decompress) {
		if (sessionPassword == null) {
			throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
		}
		try {
			String[] elements = encrypted.split("\\|");

			byte[] iv = Base64.getDecoder().decode(elements[0]);
			byte[] message = Base64.getDecoder().decode(elements[1]);

			GCMParameterSpec ivspec = new GCMParameterSpec(128, iv);

			byte[] result;
			synchronized (cipher) {
				cipher.init(Cipher.DECRYPT_MODE, sessionKey, ivspec);
				result = cipher.doFinal(message);
			}
			// strip trailing zero bytes
			for (int i = result.length - 1; i > 0; i--) {
				// For a result ending in 0x41 0x42 0 0, the scan passes indexes 3 and 2 and stops
				// at 1, keeping two bytes.
				if (result[i] != 0) {
					result = Arrays.copyOf(result, i + 1);
					break;
				}
			}

			if (decompress) {
				// Reads 64 KiB at a time until the stream reports no more data.
				ByteArrayOutputStream out = new ByteArrayOutputStream(result.length * 3);
				GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(result));
				byte[] buffer = new byte[65536];
				int bytesRead;
				while ((bytesRead = gz.read(buffer)) > 0) {
					if (bytesRead > 0) {
						out.write(buffer, 0, bytesRead);
					}
				}
				result = out.toByteArray();
			}

			return new String(result, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	@Override
	public String decryptAuthorize(String encrypted, boolean decompress) {
		if (authorizePassword == null) {
			throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
		}
		try {
			String[] elements = encrypted.split("\\|");

			byte[] iv = Base64.getDecoder().decode(elements[0]);
			byte[] message = Base64.getDecoder().decode(elements[1]);

			GCMParameterSpec ivspec = new GCMParameterSpec(128, iv);

			byte[] result;
			synchronized (cipher) {
				cipher.init(Cipher.DECRYPT_MODE, authorizeKey, ivspec);
				result = cipher.doFinal(message);
			}
			// strip trailing zero bytes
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
				int bytesRead;
				while ((bytesRead = gz.read(buffer)) > 0) {
					if (bytesRead > 0) {
						out.write(buffer, 0, bytesRead);
					}
				}
				result = out.toByteArray();
			}

			return new String(result, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	@Override
	public byte[] decrypt(byte[] data, boolean decompress) {
		if (sessionPassword == null) {
			throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
		}
		// The byte-array form hands the shared cipher and session key to EncryptionUtil.
		return EncryptionUtil.decryptBytesForUpload(data, decompress, cipher, sessionKey);
	}

	/**
	 * Without an authorize password, the message passes through unchanged. Otherwise each
	 * workspace path is swapped for its cached or newly made ciphertext.
	 */
	public String encryptURIs(String outgoingMessage) {
		if (!isEndToEnd()) {
			return outgoingMessage;
		} else {
			return handleURIs(outgoingMessage, uri -> {
				// lookup previous results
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
	}

	public String decryptURIs(String incomingMessage) {
		if (!isEndToEnd()) {
			return incomingMessage;
		} else {
			return handleURIs(incomingMessage, uri -> {
				// These two settings paths are kept in plain text rather than decrypted.
				if (uri.equals(".theia/settings.json") || uri.equals(".vscode/settings.json")) {
					return uri;
				}
				// lookup previous results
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
	}

	public String handleURIs(String message, URIHandler handler) {
		String prefix = "file:///" + uuid + "/";
		StringBuffer buf = new StringBuffer(message);
		int startIndex = -1;
		while (startIndex + 1 < buf.length() && (startIndex = buf.indexOf(prefix, startIndex + 1)) >= 0) {
			int endIndex = buf.indexOf("\"", startIndex);
			if (endIndex == -1) {
				break;
			}
			int pathStart = startIndex + prefix.length();
			String pathFound = buf.substring(pathStart, endIndex);
			buf.replace(pathStart, endIndex, handler.handleURI(pathFound));
		}
		return buf.toString();
	}

	public interface URIHandler {

		String handleURI(String uri);

	}

	@Override
	public String getWSURL() {
		return endpointURI.toString();
	}

	/**
	 * Edit and run rights come from session modes, with TEAM_ONLY counting only for team members.
	 * Example: edit TEAM_ONLY, run ALL_PARTICIPANTS, drive SMART_MODE. A guest gets canWrite
	 * false, canRun true, canDrive false, and a team member gets all three true.
	 */
	@Override
	public ParticipantPermissions getParticipantPermissions(boolean teamMember) {
		final ParticipantPermissions permissions = new ParticipantPermissions();

		permissions.canWrite = getPermissions().edit() == SessionPermissions.EditMode.ALL_PARTICIPANTS;
		permissions.canRun = getPermissions().run() == SessionPermissions.RunMode.ALL_PARTICIPANTS;

		if (teamMember) {
			permissions.canWrite = permissions.canWrite
					|| getPermissions().edit() == SessionPermissions.EditMode.TEAM_ONLY;
			permissions.canRun = permissions.canRun || getPermissions().run() == SessionPermissions.RunMode.TEAM_ONLY;
		}

		// Driving is refused under HOST_ONLY. In the other two modes it follows the edit mode:
		// restricted to team members when editing is TEAM_ONLY, open to everyone otherwise.
		switch (getPermissions().drive()) {
		case HOST_ONLY:
			permissions.canDrive = false;
			break;
		case EXPLICIT_MODE:
		case SMART_MODE:
			if (getPermissions().edit() == SessionPermissions.EditMode.TEAM_ONLY) {
				permissions.canDrive = teamMember;
			} else {
				permissions.canDrive = true;
			}
			break;
		}

		return permissions;
	}

	@Override
	public void connectionReady() {
		// Releases every open message queued on readyFuture so far; later thenRun calls send
		// immediately.
		readyFuture.complete(null);
	}

	@Override
	public byte[] encryptRaw(byte[] data) {
		if (authorizePassword == null) {
			throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
		}
		// Encrypts under the session key through EncryptionUtil and the shared cipher.
		return EncryptionUtil.encryptBytes(data, cipher, sessionKey);
	}

	@Override
	public byte[] decryptRaw(byte[] data) {
		if (sessionPassword == null) {
			throw new IllegalStateException("Can not call decrypt without being in end-to-end mode");
		}
		// Decrypts under the session key through EncryptionUtil and the shared cipher.
		return EncryptionUtil.decryptBytesRaw(data, cipher, sessionKey);
	}

	@Override
	public void timeLimitReached() {
		// A one-way flag: nothing in this class resets it.
		timeLimitReached = true;
	}

	@Override
	public boolean isTimeLimitReached() {
		return timeLimitReached;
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
}
