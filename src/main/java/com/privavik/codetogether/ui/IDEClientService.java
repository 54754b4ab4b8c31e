/*
 * Hosts a shared-editing session for one project over a WebSocket backend connection. `connect`
 * asks the user for session permissions and checks that the JVM can run PBKDF2-derived AES
 * encryption. It then builds the host and port-forward WebSocket URLs, either directly from the
 * configured server URL or from a management service's start endpoint, and opens a
 * BackendConnection. The activeSession and status fields are shared by the connection callbacks,
 * the reconnect task and both teardown paths, and each change is followed by notifyStateChanged.
 * When a connection closes unexpectedly, ReconnectTask retries with growing delays until a
 * two-minute budget is spent, then clears everything.
 */
package com.privavik.codetogether.ui;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IHostBackendAVEvents;
import com.privavik.codetogether.apis.IParticipants;
import com.privavik.codetogether.comms.BackendConnection;
import com.privavik.codetogether.comms.IConnectionCallback;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.dialog.CodeTogetherInfoDialog;
import com.privavik.codetogether.ui.dialog.StartSessionDialog;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.Exceptions;
import com.privavik.codetogether.util.PluginUpdateApiAccessor;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.UIUtils;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;

import java.awt.Window;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.glassfish.tyrus.client.ClientManager;

public class IDEClientService {

	/**
	 * Preference key holding the epoch-millisecond time an update dialog was last shown;
	 * shouldShowUpdate reads it and saveLastUpdateTime writes it.
	 */
	private static final String LAST_UPDATE_DISPLAY_TIME = "last.update.display.time";

	private static Logger logger = CodeTogetherCore.getConnectionLogger();

	/**
	 * Read once at class load: the system property wins, the environment variable of the same name
	 * is the fallback, and only the exact text "true" enables it; when on, management-service
	 * requests carry a ctorigin header.
	 */
	private static final boolean privateBackend = "true"
			.equals(System.getProperty("codetogether.private.backend.url", System.getenv("codetogether.private.backend.url")));

	/**
	 * getStatus reports connected as disconnected whenever no session object remains, so these
	 * values are not read straight from the field elsewhere.
	 */
	public enum IDEClientStatus {
		disconnected, connected, reconnecting, connecting;
	}

	private final String uuid;
	private final Project project;
	private String inviteURL;
	/**
	 * Null whenever no session is open; isConnected, getService and notifyStateChanged look only
	 * at whether this is null, not at status.
	 */
	private BackendConnection activeSession = null;

	private IDEClientStatus status = IDEClientStatus.disconnected;

	/**
	 * Produces 22-character room passwords when no key comes from the environment.
	 */
	private final RandomString randomString = new RandomString(22);

	private static String onPremisesUrl;
	private static String managementURL;

	/**
	 * Checked by ReconnectTask.run before every attempt, so once cancelReconnect sets it, pending
	 * retries stop.
	 */
	private boolean cancelReconnect;

	/**
	 * Reuses the client manager, endpoint config and endpoint captured when the connection first
	 * opened, so each retry reconnects that same Endpoint to the given URI. attempt starts at 0
	 * and moves up one slot per failure until it reaches the last entry, giving delays of 1 s, 5
	 * s, 10 s, 15 s, 15 s and so on.
	 */
	private class ReconnectTask extends DeferredTask {
		/**
		 * Total budget of two minutes in milliseconds, counted from construction; a retry that
		 * would fire past it ends the reconnect instead.
		 */
		private static final long RECONNECT_TIMEOUT = 120000;
		private final int[] backoffs = new int[] { 1000, 5000, 10000, 15000 };
		private final ClientManager client;
		private final ClientEndpointConfig cec;
		private final URI endpointURI;
		private final IConnectionCallback callback;
		private final Endpoint endpoint;
		private final long started;
		private int attempt;

		public ReconnectTask(ClientManager client, ClientEndpointConfig cec, URI uri, IConnectionCallback callback,
				Endpoint endpoint) {
			this.client = client;
			this.cec = cec;
			this.endpointURI = uri;
			this.callback = callback;
			this.endpoint = endpoint;
			// Taken at construction rather than at the first run, so the first one-second wait
			// already counts against the budget.
			this.started = System.currentTimeMillis();
		}

		public void start() {
			// attempt is still 0 here, so the first try fires after 1000 ms.
			super.schedule(backoffs[attempt]);
		}

		/**
		 * The status check comes first because a teardown elsewhere may have changed status while
		 * this task waited; a successful connectToServer schedules nothing further.
		 */
		@Override
		protected void run() {
			// stop reconnection if no Reconnect is pending anymore
			if (IDEClientStatus.reconnecting != IDEClientService.this.getStatus())
				return;
			// stop reconnection if user has cancelled
			if (IDEClientService.this.cancelReconnect)
				return;
			try {
				client.connectToServer(endpoint, cec, endpointURI);
			} catch (DeploymentException | IOException e) {
				// Worked example, ignoring connect time: failures at 1 s, 6 s, 16 s, 31 s, then
				// every 15 s; after the failure at 106 s the next run would land at 121 s, beyond
				// 120 s, so the connection is cleared.
				if (attempt < backoffs.length - 1)
					attempt++;

				int delay = backoffs[attempt];
				// Compares the time the next attempt would fire with the budget, not the current
				// elapsed time.
				if ((System.currentTimeMillis() + delay) - started > RECONNECT_TIMEOUT) {
					IDEClientService.this.doCloseConnectionAndClear();
					return;
				}

				// retry with next attempt
				schedule(delay);
			}
		}
	}

	/**
	 * uuid names the session in management-service paths and invite URLs; project scopes the
	 * dialogs, the team container and the session-manager lookups.
	 */
	public IDEClientService(String uuid, Project project) {
		this.uuid = uuid;
		this.project = project;
	}

	/**
	 * Parses the configured server URL; any failure, including a malformed URI, is handed to
	 * Exceptions.sneakyThrow instead of being declared.
	 */
	private static URI loadUrl() {
		try {
			String url = CodeTogetherURLService.getURL();
			return new URI(url);
		} catch (Exception e) {
			Exceptions.sneakyThrow(e);
			return null;
		}
	}

	public IBackendConnection getConnection() {
		return activeSession;
	}

	/**
	 * Resets the trace so error dialogs for this attempt show only its own steps, then asks for
	 * permissions on the calling thread. A null permissions object completes the future at once
	 * without connecting. Otherwise the work runs on the RPC worker pool, and the returned future
	 * completes when doConnect's future completes.
	 */
	public CompletableFuture<Void> connect() {
		trace = new StringBuffer();
		CompletableFuture<Void> future = new CompletableFuture<>();
		SessionPermissions permissions = StartSessionDialog.requestPermissions(
				TeamContainerManager.getInstance().getFor(project),
				CodeTogetherURLService.isPrivateEdgeServer());
		if (permissions != null) {
			RpcWorkerPool.getInstance().add(() -> doConnect(permissions).thenAccept(r -> future.complete(null)));
		} else {
			future.complete(null);
		}
		return future;
	}

	/**
	 * Returns a completed future when a session is already active. Otherwise it picks the room
	 * password and runs the cipher probe synchronously on the UI thread; the one-element array
	 * lets that lambda null the password to signal failure. The network work is queued on a worker
	 * task, so result is returned before any connection exists.
	 */
	private CompletableFuture<Void> doConnect(SessionPermissions permissions) {
		if (isConnected())
			return CompletableFuture.completedFuture(null); // Already connected

		CompletableFuture<Void> result = new CompletableFuture<>();
			String[] passwordEndToEnd = new String[] { getRandomPassword() };
			// check end-to-end availability
			UIUtils.runInUISync(() -> {
				if (!validateEndToEnd())
					passwordEndToEnd[0] = null;
			});
			if (passwordEndToEnd[0] == null)
				return CompletableFuture.completedFuture(null);

			// Converted once; the same char array reaches whichever overload finally opens the
			// connection.
			char[] password = passwordEndToEnd[0].toCharArray();
			RpcWorkerPool.getInstance().add(() -> {
				// Set before any network call, so listeners see the connecting state while the URL
				// is resolved.
				status = IDEClientStatus.connecting;
		notifyStateChanged();
				
				// get url from signalling service
				final URI codetogetherURL = loadUrl();
				CodeTogetherURLService.getManagementServiceBaseURL().thenAccept(locator -> {

					if (locator == null) {
						try {
							URI wsURL = new URI(
									"https".equals(codetogetherURL.getScheme()) ? "wss" : "ws", null,
									codetogetherURL.getHost(),
									codetogetherURL.getPort(), "/remote/host", null, null);
							URI portsURL = new URI(
									"https".equals(codetogetherURL.getScheme()) ? "wss" : "ws", null,
									codetogetherURL.getHost(),
									codetogetherURL.getPort(), "/fwd", null, null);
							doConnect(result, wsURL, portsURL, password, permissions);
						} catch (Exception e) {
							logger.error(e);
							// The detailed trace and message are appended only for the backend's
							// own connection exception; other failures show just the base text.
							StringBuffer sb = new StringBuffer(
									"CodeTogether was not able to connect to the server. Please check your network connection\nor get help by going to Help > CodeTogether > Chat on Gitter...");
							if (e instanceof BackendConnection.CodeTogetherConnectionException) {
								sb.append("\n\nDetailed connection trace:\n"
										+ ((BackendConnection.CodeTogetherConnectionException) e).getTrace());
								sb.append("\n" + e.getMessage());
							}
							final String message = sb.toString();
							UIUtils.runInUIAsync(() -> {
								Messages.showErrorDialog(project, message,
										"CodeTogether connection failed");
							});
		// Each failure branch completes result before resetting status, so connect's future does
		// not stay pending after an error dialog.
		result.complete(null);
		status = IDEClientStatus.disconnected;
			notifyStateChanged();
						}
					} else {

									// getWebSocketURL does its HTTP call on this thread and
									// returns an already-completed future, so this callback runs
									// immediately on the same worker.
									getWebSocketURL(locator).thenAccept(response -> {
										if (response == null) {
											debugAndTrace("Unable to infer Web Socket URL");
											return;
										}

							// The checks run in order: error, processing, required update, then
							// optional update. Each of the first three resets status to
							// disconnected and completes the result.
							if (response.isError()) {
								final StringBuffer sb = new StringBuffer(
										"CodeTogether was not able to start a session. Make sure you have the latest version of CodeTogether installed by going to Preferences > Plugins. \nOr get help by going to Help > CodeTogether > Chat on Gitter...");
								sb.append("\n\nDetailed connection trace:\n" + trace.toString());
								final String message = sb.toString();
								UIUtils.runInUIAsync(() -> {
									Messages.showErrorDialog(project,
											message,
											"CodeTogether connection error");
								});
								result.complete(null);
								status = IDEClientStatus.disconnected;
						notifyStateChanged();
								return;
							}

							if (response.isProcessing()) {
								final StringBuffer sb = new StringBuffer(
										"CodeTogether was not able to start a session. Get help by going to Help > CodeTogether > Chat on Gitter...");
								sb.append("\n\nDetailed connection trace:\n" + trace.toString());
								final String message = sb.toString();
								UIUtils.runInUIAsync(() -> {
									Messages.showErrorDialog(project,
											message,
											"CodeTogether connection error");
								});
								result.complete(null);
								status = IDEClientStatus.disconnected;
						notifyStateChanged();
								return;
							}

							if (response.isUpdate()) {
								displayUpdateInformation(response,
										"Your CodeTogether client is out of date and needs to be updated before you are able to host a new session. Please open Preferences > Plugins and apply the recent update.",
										project);
								result.complete(null);
								status = IDEClientStatus.disconnected;
						notifyStateChanged();
								return;
							}

							// An optional update only informs the user and the connection goes
							// ahead; displayUpdateInformation limits this notice to once every
							// five days.
							if (response.isNewVersionAvailable()) {
								displayUpdateInformation(response,
												"Your CodeTogether client is out of date; for the best experience an update is recommended. Please open Preferences > Plugins and apply the recent update.",
												project);
							}

							try {
								// Unless the answer was AVAILABLE with a non-blank host and a
								// positive port, getUrl is null and the URI constructor throws,
								// which the catch below turns into the connection-failed dialog.
								URI wsURL = new URI(response.getUrl());
								URI portsURL = new URI(response.getPortsUrl());
								doConnect(result, wsURL, portsURL, password, permissions);
							} catch (Exception e) {
								logger.error(e);
								StringBuffer sb = new StringBuffer(
										"CodeTogether was not able to connect to the server. Please check your network connection\nor get help by going to Help > CodeTogether > Chat on Gitter...");
								if (e instanceof BackendConnection.CodeTogetherConnectionException) {
									sb.append("\n\nDetailed connection trace:\n"
											+ ((BackendConnection.CodeTogetherConnectionException) e).getTrace());
									sb.append("\n" + e.getMessage());
								}
								final String message = sb.toString();
								UIUtils.runInUIAsync(() -> {
									Messages.showErrorDialog(project, message,
											"CodeTogether connection failed");
								});
					result.complete(null);
					status = IDEClientStatus.disconnected;
							notifyStateChanged();
							}
						});
					}
				});

	});

		return result;
	}

	/**
	 * A required update (isUpdate) always passes the throttle; an optional one passes only when
	 * shouldShowUpdate allows it. When update details are present, it records the display time and
	 * shows an info dialog, and pressing OK starts the platform's update check on a pooled thread
	 * if PluginUpdateApiAccessor allows updating. Without details, only a warning notification is
	 * shown and no time is stored, so the throttle never starts.
	 */
	public static void displayUpdateInformation(WebSocketURLResponse response, String message, Project project) {
		if (!response.isUpdate() && !shouldShowUpdate())
			return;
		if (response.getUpdateInfo() != null) {
			saveLastUpdateTime();
			UIUtils.readInUIAsync(() -> {
				CodeTogetherInfoDialog dialog = new CodeTogetherInfoDialog(response.getUpdateInfo(), response.isUpdate(),
						PluginUpdateApiAccessor.canUpdate());
				dialog.showAsync().thenAccept(ok -> {
					if (ok && PluginUpdateApiAccessor.canUpdate()) {
						ApplicationManager.getApplication().executeOnPooledThread(() -> {
							PluginUpdateApiAccessor.checkForUpdates();
						});
					}
				});
			});
		} else {
			CodeTogetherNotifier.showWarning(message, project);
		}
	}

	/**
	 * A missing preference defaults to -1, meaning never shown, which returns true. Example: last
	 * shown three days ago gives 259,200,000 ms elapsed, below 432,000,000, so the result is
	 * false. An unparseable stored value is logged and returns false, which suppresses optional
	 * notices until the value is rewritten.
	 */
	protected static boolean shouldShowUpdate() {
		try {
			String lastDisplayTime = SettingsService.getInstance().getPreference(LAST_UPDATE_DISPLAY_TIME, "-1");
			long lastDisplayTimeMs = Long.parseLong(lastDisplayTime);
			if (lastDisplayTimeMs == -1)
				return true;
			long elapsed = System.currentTimeMillis() - lastDisplayTimeMs;
			// The int product 5*24*1000*60 is 7,200,000, and multiplying by 60L gives 432,000,000
			// ms.
			long target = 5 * 24 * 1000 * 60 * 60l; // five days
			return elapsed >= target;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	protected static void saveLastUpdateTime() {
		SettingsService.getInstance().storePrefToFile(LAST_UPDATE_DISPLAY_TIME,
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Probes whether this JVM offers PBKDF2WithHmacSHA1 at 256-bit key strength and
	 * AES/CBC/PKCS5Padding by encrypting fixed text with a throwaway key. Any exception, such as a
	 * missing algorithm or a refused key size, shows a modal Swing error naming the Java runtime
	 * version and returns false. doConnect calls it through runInUISync because of that dialog.
	 */
	private boolean validateEndToEnd() {
		try {

			// RANDOM SALT TO GROW PASSWORD
			byte[] salt = new byte[8];
			Random random = new Random();
			random.nextBytes(salt);

			// CONSTANTS
			int iterationCount = 2048;
			int keyStrength = 256;

			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

			// The password and data are fixed and the ciphertext is discarded; only whether these
			// calls succeed matters.
			KeySpec spec = new PBEKeySpec("Test Pass".toCharArray(), salt, iterationCount, keyStrength);
			SecretKey tmp = factory.generateSecret(spec);
			SecretKeySpec key = new SecretKeySpec(tmp.getEncoded(), "AES");

			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key);

			c.doFinal("Test Data".getBytes());
			return true;

		} catch (Exception e) {
			// The parent window is the project's suggested frame when a project exists, otherwise
			// any visible frame; it stays null when no application instance is available.
			Window owner = null;
			if (ApplicationManager.getApplication() != null) {
				owner = (project != null ? WindowManager.getInstance().suggestParentWindow(project)
						: WindowManager.getInstance().findVisibleFrame());
			}
			String message = "The CodeTogether session can not be started. The required level of End-to-end encryption could not be enabled as sufficiently secure\nciphers are missing in the active version of Java ("; // $NON-NLS-1$
			message += System.getProperty("java.runtime.version", System.getProperty("java.version")); // $NON-NLS-1$ //$NON-NLS-2$
			message += ").\n\nUpgrade the version of Java used to run this IDE to be able to enable\nend-to-end encryption."; // $NON-NLS-1$
			JOptionPane.showMessageDialog(owner, message, "Encryption Ciphers Missing", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * A value in the environment variable replaces the random key, so the room key can be fixed
	 * from outside; otherwise each connect gets a fresh 22-character string.
	 */
	private String getRandomPassword() {
		String key = System.getenv("codetogether.room.key");
		if (key == null)
			key = randomString.nextString();
		return key;
	}

	/**
	 * Creates the BackendConnection with a callback. activeSession is set, and result completed,
	 * only when opened fires. The callback also keeps the Tyrus client, endpoint config and
	 * endpoint from opened so that closed can hand them to a ReconnectTask.
	 */
	private void doConnect(final CompletableFuture<Void> result, final URI wsURL, final URI portsURL, final char password[],
			final SessionPermissions permissions) {

		new BackendConnection(this, wsURL, uuid, password, permissions,
				new IConnectionCallback() {

					// allow connection inspection
					private Endpoint endpoint;
					private ClientEndpointConfig cec;
					private ClientManager client;

					@Override
					public void opened(IBackendConnection connection, ClientManager client,
							ClientEndpointConfig cec, Endpoint endpoint) {
						this.client = client;
						this.cec = cec;
						this.endpoint = endpoint;
						try {

							activeSession = (BackendConnection) connection;
							status = IDEClientStatus.connected;
							notifyStateChanged();
										// Guards against completing twice, since opened can fire
										// again after a reconnect while result is already done.
										if (!result.isDone()) {
										result.complete(null);	
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
						// After the connection is marked as connected, the port-forward URL is
						// attached to the Session that SessionManager keeps for this connection.
						Session session = SessionManager.getInstance().getFor(connection);
						session.portsUrl = portsURL;
								connection.getService(IHostBackendAVEvents.class);
					}

					@Override
					public void closed() {
						// Reconnects only when the session permits it, its time limit is not
						// reached, and status is not already disconnected. Both teardown paths set
						// disconnected before closing, so a close they cause takes the clear
						// branch here.
						if (activeSession != null && activeSession.allowReconnect()
								&& !activeSession.isTimeLimitReached()
								&& (IDEClientStatus.disconnected != status)) {
							CodeTogetherCore.log("The CodeTogether session closed unexpectedly, trying to reconnect.");
							status = IDEClientStatus.reconnecting;
							try {
								notifyStateChanged();
								URI uri = new URI(wsURL.toString().replaceAll("/remote/host", "/remote/v2/host")); //$NON-NLS-1$ //$NON-NLS-2$
								ReconnectTask reconnectJob = new ReconnectTask(client, cec, uri, this, endpoint);
								reconnectJob.start();
							} catch (URISyntaxException e) {

							}
						} else {
							doCloseConnectionAndClear();
						}
					}

				});
					// Runs right after construction; activeSession is only filled in by opened, so
					// the flag sent may still be false here.
					notifyStateChanged();
	}

	/**
	 * Shared teardown used by cancelReconnect, by reconnects that run out of time and by closes
	 * that may not reconnect. It clears the team browser participants when the tracker chain
	 * exists and closes the session, logging failures so teardown continues. It then drops
	 * activeSession, notifies listeners and lets EmptyEditor deal with open editors. Unlike
	 * disconnect, it does not report the end to the management service.
	 */
	public void doCloseConnectionAndClear() {
		final TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(project);
		if (teamContainer != null && teamContainer.getManager() != null
				&& teamContainer.getManager().getTeamStateTracker() != null) {
			teamContainer.getManager().getTeamStateTracker().getTeamBrowserParticipants().clear();
		}
		// Set before doClose so that a closed callback triggered by the close sees disconnected
		// and does not start a reconnect.
		status = IDEClientStatus.disconnected;
		if (activeSession != null) {
			try {
				activeSession.doClose();
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		}
		activeSession = null;
		status = IDEClientStatus.disconnected;
		notifyStateChanged();
		EmptyEditor.ensureNoActiveFileEditorIsClosed(project);
	}

	/**
	 * Collects "- text" lines for the current attempt; connect resets it and the error dialogs in
	 * doConnect print it.
	 */
	StringBuffer trace = new StringBuffer();

	private void debugAndTrace(final String text) {
		trace.append("- " + text + "\n");
		logger.debug(text);
	}

	/**
	 * Performs a blocking GET on the calling thread to the start path built from the locator, uuid
	 * and plugin version, and completes the future before returning. A signed-in user sends a
	 * Bearer token plus the system id; otherwise an anonymous Authorization value carries the
	 * system id.
	 */
	public CompletableFuture<WebSocketURLResponse> getWebSocketURL(String locatorBaseURL) {

		CompletableFuture<WebSocketURLResponse> result = new CompletableFuture<>();

		String version = CodeTogetherCore.getVersion();
		String urlPrefix = locatorBaseURL + "/ct/session/v1/start/";
		String uri = urlPrefix + uuid + "/" + version + "/jetbrains";
		HttpGet getMethod = new HttpGet(uri);
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		// Proxy settings for this URI come from AuthenticationService, and the returned context is
		// used for the request.
		HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, uri);
		CloseableHttpClient apacheHttpClient = clientBuilder.build();

		WebSocketURLResponse urlResponse = new WebSocketURLResponse();

		try {
			try {
				if (AuthenticationService.getInstance().isAuthenticated()) {
					getMethod.addHeader("Authorization",
							"Bearer " + AuthenticationService.getInstance().getToken());
					getMethod.addHeader("ctsystemid",
							AuthenticationService.getInstance().getSystemID());
				} else {
					getMethod.addHeader("Authorization",
							"CTAnon " + AuthenticationService.getInstance().getSystemID());
				}
				if (privateBackend) {
					getMethod.addHeader("ctorigin", CodeTogetherURLService.getOrigin());
				}
				debugAndTrace("Connecting to " + urlPrefix);
				HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
				int statusCode = response.getStatusLine().getStatusCode();
				debugAndTrace("Status code " + statusCode);
				// Only status 200 is parsed; any other status, a body without state, or an
				// exception sets error. UPDATE_CLIENT sets update and PROCESSING sets processing.
				// Update details are read whatever the state, and a 200 with any other state
				// yields no flags and no URLs.
				if (statusCode == 200) {
					String jsonResponse = EntityUtils.toString(response.getEntity());
					JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
					if (responseObject.has("state")) {
						String state = responseObject.get("state").getAsString();
						if (state.equals("UPDATE_CLIENT")) {
							urlResponse.setUpdate(true);
						}

						if (state.equals("PROCESSING")) {
							urlResponse.setProcessing(true);
						}

						if (responseObject.has("update")) {
							urlResponse.setUpdateInfo(
									JsonUtil.fromJson(responseObject.get("update"), CodeTogetherUpdate.class));
						}

						if (state.equals("AVAILABLE") && responseObject.has("host")
								&& !responseObject.get("host").getAsString().trim().isEmpty()
								&& responseObject.has("port") && responseObject.get("port").getAsInt() > 0) {
							urlResponse
									.setNewVersionAvailable(responseObject.has("newVersion")
											&& responseObject.get("newVersion").getAsBoolean());

							if ("127.0.0.1".equals(responseObject.get("host").getAsString())
									|| "localhost".equals(responseObject.get("host").getAsString())) {
								urlResponse.setUrl("ws://" + responseObject.get("host").getAsString() + ":"
										+ responseObject.get("port").getAsInt() + "/remote/host");
								urlResponse.setPortsUrl("ws://" + responseObject.get("host").getAsString() + ":"
										+ responseObject.get("port").getAsInt() + "/fwd");
							} else {
								urlResponse.setUrl("wss://" + responseObject.get("host").getAsString() + ":"
										+ responseObject.get("port").getAsInt() + "/remote/host");
								urlResponse.setPortsUrl("wss://" + responseObject.get("host").getAsString() + ":"
										+ responseObject.get("port").getAsInt() + "/fwd");
							}
						}
					} else {
						urlResponse.setError(true);
					}
				} else {
					urlResponse.setError(true);
				}
			} finally {
				// The inner finally closes the client even when execute or parsing throws.
				apacheHttpClient.close();
			}
		} catch (Exception e) {
			logger.error(e);
			debugAndTrace("Exception message: " + e.getMessage());
			urlResponse.setError(true);
			return result;
		} finally {
			// Runs on every exit from the try, including the early return in the catch, so the
			// returned future already holds urlResponse.
			result.complete(urlResponse);
		}

		return result;
	}

	/**
	 * Sends a fire-and-forget GET to the end path with the same headers as the start request; it
	 * is skipped when there is no management service, failures are logged only at debug level, and
	 * no proxy setup is applied.
	 */
	public void markSessionEnd() {
		CodeTogetherURLService.getManagementServiceBaseURL().thenAccept(locator -> {
			if (locator == null)
				return;
			HttpGet getMethod = new HttpGet(locator+ "/ct/session/v1/end/" + uuid);
			if (AuthenticationService.getInstance().isAuthenticated()) {
				getMethod.addHeader("Authorization",
						"Bearer " + AuthenticationService.getInstance().getToken());
				getMethod.addHeader("ctsystemid",
						AuthenticationService.getInstance().getSystemID());
			} else {
				getMethod.addHeader("Authorization",
						"CTAnon " + AuthenticationService.getInstance().getSystemID());
			}
			if (privateBackend) {
				getMethod.addHeader("ctorigin", CodeTogetherURLService.getOrigin());
			}
			HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			HttpClientContext httpClientContext = HttpClientContext.create();
			try (CloseableHttpClient apacheHttpClient = clientBuilder.build()) {
				apacheHttpClient.execute(getMethod, httpClientContext);
			} catch (Exception e) {
				// ignore
				logger.debug(e);
			}
		});
	}

	/**
	 * Update details parsed from the start response's update object and shown by the info dialog.
	 */
	public static class CodeTogetherUpdate {
		private String version;
		private List<CodeTogetherUpdateNote> notes = new ArrayList<CodeTogetherUpdateNote>();
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public List<CodeTogetherUpdateNote> getNotes() {
			return notes;
		}
		public void setNotes(List<CodeTogetherUpdateNote> notes) {
			this.notes = notes;
		}
	}

	public static class CodeTogetherUpdateNote {
		private String title;
		private String description;
		
		public CodeTogetherUpdateNote() {
		}
		
		/**
		 * Sets only the description; the title stays null.
		 */
		public CodeTogetherUpdateNote(String description) {
			this();
			this.description = description;
		}
		
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
	}

	/**
	 * Parsed result of the start call; getWebSocketURL sets the flags independently, and doConnect
	 * checks them in a fixed order, so error takes precedence over update. url and portsUrl are
	 * non-null only for a usable AVAILABLE answer.
	 */
	public static class WebSocketURLResponse {
		private boolean processing;
		private boolean update;
		private boolean error;
		private boolean newVersionAvailable;

		private String url;
		private CodeTogetherUpdate updateInfo;
		private String portsUrl;

		public boolean isProcessing() {
			return processing;
		}

		public void setProcessing(boolean processing) {
			this.processing = processing;
		}

		public boolean isUpdate() {
			return update;
		}

		public void setUpdate(boolean update) {
			this.update = update;
		}

		public boolean isError() {
			return error;
		}

		public void setError(boolean error) {
			this.error = error;
		}

		public boolean isNewVersionAvailable() {
			return newVersionAvailable;
		}

		public void setNewVersionAvailable(boolean newVersionAvailable) {
			this.newVersionAvailable = newVersionAvailable;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getPortsUrl() {
			return portsUrl;
		}

		public void setPortsUrl(String portsUrl) {
			this.portsUrl = portsUrl;
		}

		public CodeTogetherUpdate getUpdateInfo() {
			return updateInfo;
		}

		public void setUpdateInfo(CodeTogetherUpdate updateInfo) {
			this.updateInfo = updateInfo;
		}

	}

	/**
	 * Ends the session at the user's request. It clears team participants and disposes the
	 * project's sessions even when not connected. When connected, it asks the participants service
	 * to announce the end, then on a worker marks the service disconnected before closing, so no
	 * reconnect starts, drops the session, notifies listeners and reports the end to the
	 * management service.
	 */
	public void disconnect() {
		final TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(project);
		if (teamContainer != null && teamContainer.getManager() != null
				&& teamContainer.getManager().getTeamStateTracker() != null) {
			teamContainer.getManager().getTeamStateTracker().getTeamBrowserParticipants().clear();
		}
		SessionManager.getInstance().dispose(project);

		if (!isConnected()) {
			return;
		}

		getService(IParticipants.class).thenAccept(p -> {
			p.notifyAboutEnd(uuid);
			RpcWorkerPool.getInstance().add(() -> {
				status = IDEClientStatus.disconnected;
				activeSession.close();
				activeSession = null;
				notifyStateChanged();
				markSessionEnd();
			});

		});

	}

	/**
	 * Sends only whether a session object exists; connecting and reconnecting both report false
	 * until opened sets activeSession.
	 */
	private void notifyStateChanged() {
			SessionManager.getInstance().notifyStateChanged(project, activeSession != null);
	}

	/**
	 * Built once and cached: the configured server's scheme, host and port, with the path
	 * "/#/uuid/password" using the session's authorize password. Call it only while connected,
	 * since the password comes from activeSession.
	 */
	public String getInviteURL() {
		// cache client readable
		// secrets of sensitive session
		if (inviteURL == null) {
			try {
				String password = activeSession.getAuthorizePassword();

				final URI codetogetherURL = loadUrl();
				URI inviteURL = new URI(codetogetherURL.getScheme(), null, // userInfo
						codetogetherURL.getHost(), codetogetherURL.getPort(),
						"/#/" + uuid + "/" + password, null, // query
						null); // fragment

				this.inviteURL = toUnencodedString(inviteURL);
			} catch (Exception e) {
				Exceptions.sneakyThrow(e);
				return null;
			}
		}
		return inviteURL;
	}

	/**
	 * Reassembles the URI from its decoded parts (scheme, scheme-specific part and fragment), so
	 * percent escapes such as %23 come back as literal characters.
	 */
	public static String toUnencodedString(URI uri) {
		StringBuilder result = new StringBuilder();
		String scheme = uri.getScheme();
		if (scheme != null)
			result.append(scheme).append(':');
		result.append(uri.getSchemeSpecificPart());
		String fragment = uri.getFragment();
		if (fragment != null) {
			result.append('#');
			result.append(fragment);
		}
		return result.toString();
	}

	/**
	 * Throws IllegalStateException when no session is open, so callers check isConnected first.
	 */
	public <E> CompletableFuture<E> getService(Class<E> interfaceClass) {
		if (activeSession != null)
			return activeSession.getService(interfaceClass);
		else
			throw new IllegalStateException("not connected");
	}

	public boolean isConnected() {
		return activeSession != null;
	}

	public BackendConnection getActiveSession() {
		return activeSession;
	}

	/**
	 * Writes disconnected back into the field when status still says connected but the session is
	 * gone.
	 */
	public IDEClientStatus getStatus() {
		if (this.status == IDEClientStatus.connected && activeSession == null)
			this.status = IDEClientStatus.disconnected;
		return this.status;
	}

	/**
	 * The flag is only ever set to true, so teardown through this method runs at most once per
	 * service instance.
	 */
	public void cancelReconnect() {
		// ensure operation happens only once
		if (cancelReconnect) 
			return;
		cancelReconnect = true;
		doCloseConnectionAndClear();
	}
}
