/*
 * Joins a remote collaboration session as a guest, starting from an invite URL, and tracks the
 * state of that guest's connection. connect first checks on the UI thread that the needed ciphers
 * work. It then moves to a worker pool, resolves the WebSocket endpoint through a locator service,
 * fetches session details, and posts an encrypted authorization request that waits for the host to
 * approve. On approval, doJoinSession opens the backend connection and completes the returned
 * future. The status and activeSession fields are shared by these steps and by the connection
 * callback, and state changes are reported to ClSessionManager under the session uuid; when a
 * connection closes but still wants to reconnect, ReconnectTask probes the endpoint with growing
 * delays for up to two minutes and then hands ReconnectParams to the reconnect callback.
 */
package com.privavik.codetogether.idetoide.ui;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.AuthorizeJoinRequest;
import com.privavik.codetogether.apis.structs.AuthorizeJoinRequestPayload;
import com.privavik.codetogether.apis.structs.AuthorizeJoinResult;
import com.privavik.codetogether.apis.structs.JoinCursorMode;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.ParticipantPermissions;
import com.privavik.codetogether.apis.structs.SessionDetails;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.comms.ClBackendConnection;
import com.privavik.codetogether.idetoide.comms.ClRpcWorkerPool;
import com.privavik.codetogether.idetoide.comms.IClConnectionCallback;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.dialog.FeedbackService;
import com.privavik.codetogether.ui.teams.services.SSODataManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.UIUtils;
import com.google.common.base.Splitter;
import com.google.gson.JsonObject;
import com.intellij.notification.Notification;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.WindowManager;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.Session;

import java.awt.Window;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.glassfish.tyrus.client.ClientManager;

/**
 * One instance serves one invite URL and one session uuid; connect can be called again after a
 * disconnect because doConnect returns early only while activeSession is set.
 */
public class ClIDEClientService {
    
    /**
     * Values handed to the reconnect callback so it can rebuild a session without authorizing
     * again: the session password, team key and permissions captured when the connection was made.
     */
    public static class ReconnectParams {
        
        /**
         * The array reference is stored as given, so the caller and this object share the same
         * characters.
         */
        public final char[] password;
        public final String sessionTeamKey;
        public final ParticipantPermissions permissions;
        
        public ReconnectParams(char[] password, String sessionTeamKey, ParticipantPermissions permissions) {
            this.password = password;
            this.sessionTeamKey = sessionTeamKey;
            this.permissions = permissions;
        }
        
    }
    
    private static Logger logger = CodeTogetherCore.getConnectionLogger();
    
	/**
	 * Trace lines from debugAndTrace build up here during one connect attempt; doConnect replaces
	 * the buffer at the start so that the error dialog shows only the current attempt.
	 */
	StringBuffer trace = new StringBuffer();
	
	/**
	 * connected is set only once the backend connection is ready; connecting covers the locator,
	 * session-details and authorization steps; authorizing is declared but not set in this class.
	 */
	public static enum ClIDEParticipantStatus {
		disconnected,
		connected,
		connecting,
		authorizing;
	}
	
	/**
	 * Non-null only while a backend connection is open and not flagged for reconnect; isConnected,
	 * getService and the closed callback all decide on this reference alone.
	 */
	private ClBackendConnection activeSession = null;
	/**
	 * Written from worker-pool threads and the connection callback; getStatus and isConnected
	 * check it against activeSession to catch stale values.
	 */
	private ClIDEParticipantStatus status = ClIDEParticipantStatus.disconnected;
	
	private final URL inviteURL;
	/**
	 * The last path segment of the invite URL; it is the AES key material for the authorization
	 * payload and the join password in legacy mode.
	 */
	private final String password;
	private final String uuid;
	private final Participant participant;
	private final Project startProject;
	/**
	 * Filled from the session details returned by the server during authorization, or set from
	 * outside through setHostName.
	 */
	private String hostName;
	
    /**
     * Called only by ReconnectTask; if it is null, reconnection attempts stop without doing
     * anything.
     */
    protected Consumer<ReconnectParams> reconnectCallback;
    /**
     * Once set, it stays set for the life of this object and blocks every later reconnect attempt.
     */
    private boolean cancelReconnect;
	
	/**
	 * The URL constructor throws for a malformed invite before any field is assigned, so no
	 * half-built service can exist.
	 */
	public ClIDEClientService(String inviteURL, String uuid, Participant participant, Project startProject, 
	        Consumer<ReconnectParams> reconnectCallback) throws MalformedURLException {
		this.inviteURL = new URL(inviteURL);
		this.password = inviteURL.substring(inviteURL.lastIndexOf('/') + 1);
		this.uuid = uuid;
		this.participant = participant;
		this.startProject = startProject;
		this.reconnectCallback = reconnectCallback;
	}
	
	public URL getInviteURL() {
		return inviteURL;
	}
	
	/**
	 * Returns only the participant's id, not the Participant object.
	 */
	public String getParticipant() {
		return participant.id;
	}
	
	public IClBackendConnection getConnection() {
		return activeSession;
	}
	
	public CompletableFuture<ClJoining> connect() {
		return doConnect();
	}
	
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * Completes the returned future with null when it is already connected, when the cipher check
	 * fails, or when the locator reports an error or a required update; otherwise doAuthorizeJoin
	 * completes it.
	 */
	private CompletableFuture<ClJoining> doConnect() {
		trace = new StringBuffer();
		
		// An existing live connection is reused, and the caller gets null rather than a new
		// ClJoining.
		if (isConnected()) {
			return CompletableFuture.completedFuture(null);
		}
		
		CompletableFuture<ClJoining> result = new CompletableFuture<>();
		
		// A one-element array lets the UI-thread lambda clear the value, because a captured local
		// variable cannot be reassigned.
		String passwordEndToEnd[] = {password};
		
		// The check runs synchronously on the UI thread because it may show a modal dialog, and
		// the rest of the method has to wait for its answer.
		UIUtils.runInUISync(() -> {
            if (!validateEndToEnd()) {
                passwordEndToEnd[0] = null;
            }
        });
		
		if (passwordEndToEnd[0] == null) {
		    return CompletableFuture.completedFuture(null);
		}
		
		char[] password = passwordEndToEnd[0].toCharArray();

		// The network work runs on the RPC worker pool so the caller gets the future back at once.
		ClRpcWorkerPool.getInstance().add(() -> {
			status = ClIDEParticipantStatus.connecting;
			notifyStateChanged(SessionState.CONNECTING);
			// A null locator skips the locator lookup, and the default endpoint built below is
			// used.
			CodeTogetherURLService.getInviteManagementURL(inviteURL.toString()).thenAccept(locator -> {
				URI wsURL;
				try {
					wsURL = new URI("https".equals(inviteURL.getProtocol()) ? "wss" : "ws", null, inviteURL.getHost(), inviteURL.getPort(), "/services", null, null);
					
					if (locator != null) {
						IDEClientService.WebSocketURLResponse response = getWebSocketURL(locator);
						// A locator error ends the attempt and shows the accumulated trace, so the
						// user can see which request failed and which status code came back.
						if (response.isError()) {
							StringBuffer sb = new StringBuffer("CodeTogether was not able to join to "
									+ "the requested session. Make sure you have the right URL and that the session is currently active.");
							sb.append("\n\nDetailed connection trace:\n" + trace.toString());
							String message = sb.toString();
							UIUtils.runInUIAsync(() -> Messages.showErrorDialog(startProject, message, "CodeTogether connection error"));
							result.complete(null);

							status = ClIDEParticipantStatus.disconnected;
							notifyStateChanged(SessionState.ENDED);
							
							return;
						} else if (response.isUpdate()) {
							IDEClientService.displayUpdateInformation(response, 
									"Your CodeTogether client is out of date and needs to be updated before you are able to join this session. Please open Preferences > Plugins and apply the recent update.",
									startProject);
							result.complete(null);
							
							status = ClIDEParticipantStatus.disconnected;
							notifyStateChanged(SessionState.ENDED);
							
							return;
						} else {
							// A newer optional version only produces a notice, and the join
							// continues.
							if (response.isNewVersionAvailable()) {
								IDEClientService.displayUpdateInformation(response, 
										"Your CodeTogether client is out of date; for the best experience an update is recommended. Please open Preferences > Plugins and apply the recent update.",
										startProject);
							}
							// An endpoint URL from the locator replaces the default one built from
							// the invite.
							if (response.getUrl() != null) {
								wsURL = new URI(response.getUrl());
							}
						}
					}
					
					// From here on, doAuthorizeJoin owns completion of the future; exceptions it
					// throws land in the catch below.
					doAuthorizeJoin(result, wsURL, password);
				} catch (Exception e) {
					logger.error(e);
					CodeTogetherNotifier.showError("CodeTogether was not able to connect to the server. "
							+ "Please check your network connection or get help by going to Help > CodeTogether > Chat on Gitter...", startProject);
					// The future may already have been completed inside doAuthorizeJoin before the
					// exception was thrown, so it is completed only if still pending.
					if (!result.isDone()) {
					    result.complete(null);
					}
					
					status = ClIDEParticipantStatus.disconnected;
					notifyStateChanged(SessionState.ENDED);
				}
			});
		});
		
		return result;
	}
	

    /**
     * Tries PBKDF2 with HMAC-SHA1 into a 256-bit AES key and one AES/CBC encryption; any exception
     * means the runtime lacks these ciphers, a dialog naming the Java runtime version is shown,
     * and false is returned.
     */
    private boolean validateEndToEnd() {
        try {
            byte[] salt = new byte[8];
            Random random = new Random();
            random.nextBytes(salt);
            
            int iterationCount = 2048;
            int keyStrength = 256; 
            
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec("Test Pass".toCharArray(), salt, iterationCount, keyStrength);
            SecretKey tmp = factory.generateSecret(spec);
            SecretKeySpec key = new SecretKeySpec(tmp.getEncoded(), "AES");
    
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            c.doFinal("Test Data".getBytes());
            
            return true;
        }
        catch (Exception e) {
            // With no application running, owner stays null and the dialog has no parent window.
            Window owner = null;
            if (ApplicationManager.getApplication() != null) {
                owner = startProject != null ? WindowManager.getInstance().suggestParentWindow(startProject)
                        : WindowManager.getInstance().findVisibleFrame();                
            }
            String message = "The CodeTogether session can not be started. The required level of End-to-end encryption could not be enabled as sufficiently secure\n"
                    + "ciphers are missing in the active version of Java (";
            message += System.getProperty("java.runtime.version", System.getProperty("java.version"));
            message += ").\n\nUpgrade the version of Java used to run this IDE to be able to enable\nend-to-end encryption.";
            JOptionPane.showMessageDialog(owner, message, "Encryption Ciphers Missing", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Posts the uuid to the session-details service on the same host as the WebSocket endpoint and
     * parses the JSON reply into SessionDetails; the HTTP status is not checked, so a body that
     * does not parse surfaces as an exception in doAuthorizeJoin.
     */
    private SessionDetails getSessionDetails(URI wsURL) throws Exception {
        String url = wsURL.toString().replace("/services", "/ct-session-details");
        url = url.replace("wss:", "https:").replace("ws:", "http:");
        HttpPost postMethod = new HttpPost(url);
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        // Proxy settings are applied to the builder before build(), and the returned context must
        // be passed to execute for them to apply.
        HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, url);
        // Ten-second limits on connecting, leasing a connection and reading keep a dead server
        // from stalling the worker thread.
        clientBuilder.setDefaultRequestConfig(
                 RequestConfig.custom()
                        .setConnectTimeout(10000)
                        .setConnectionRequestTimeout(10000)
                        .setSocketTimeout(10000).build());
        
        CloseableHttpClient apacheHttpClient = clientBuilder.build();
        
        try {
            postMethod.addHeader("ctversion", CodeTogetherCore.getVersion());
            postMethod.addHeader("ctstickiness", CodeTogetherCore.prepareStickinessHeader(uuid));
            
            JsonObject request = new JsonObject();
            request.addProperty("uuid", uuid);

            postMethod.setEntity(new StringEntity(JsonUtil.toJson(request), ContentType.APPLICATION_JSON));
            
            HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
            
            String jsonResponse = EntityUtils.toString(response.getEntity());
            return JsonUtil.fromJson(jsonResponse, SessionDetails.class);
        } finally {
            // Closing the client is best effort; a close failure is swallowed so it cannot hide
            // the result or the original exception.
            try {
                apacheHttpClient.close();
            } catch (Exception e) {}
        }
    }

	/**
	 * Sends the join request to the ct-access service and blocks until the host decides or the
	 * server answers; on approval it hands over to doJoinSession, and on rejection or failure it
	 * completes the future with the ClJoining object and clears the connection state.
	 */
	private void doAuthorizeJoin(CompletableFuture<ClJoining> result, URI wsURL, char[] password) throws Exception {
	    SessionDetails details = getSessionDetails(wsURL);
	    // The host name is stored before authorization, so it is available even if the join is
	    // refused.
	    hostName = details.name;
	    
	    ClJoining joining = new ClJoining(wsURL, password, details.name, JoinCursorMode.fromNumeric(details.cursorMode));
		notifyStateChanged(SessionState.CONNECTING);
		
		joining.status(0, "Authorizing...");
		String url = wsURL.toString().replace("/services", "/ct-access");
		url = url.replace("wss:", "https:").replace("ws:", "http:");
		HttpPost postMethod = new HttpPost(url);
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, url);
        // Seventy-second timeouts, far above the ten seconds used elsewhere, because the request
        // stays open while the host decides whether to admit the participant.
        clientBuilder.setDefaultRequestConfig(
                 RequestConfig.custom()
                        .setConnectTimeout(70000)
                        .setConnectionRequestTimeout(70000)
                        .setSocketTimeout(70000).build());
        
        // If the request is still open after five seconds, the progress text switches to waiting
        // for the host; both the normal path and the finally block cancel it.
        DeferredTask waiting = new DeferredTask() {
            @Override
            protected void run() {
                joining.status(0, "Waiting for host to authorize...");
            }
        };
        waiting.schedule(5000);
        
        CloseableHttpClient apacheHttpClient = clientBuilder.build();
        
        try {
    		postMethod.addHeader("ctversion", CodeTogetherCore.getVersion());
    		postMethod.addHeader("ctstickiness", CodeTogetherCore.prepareStickinessHeader(uuid));
    
    		// A fresh RSA-2048 key pair is made for each request; its public key goes into the
    		// payload, and the private key decrypts the session password in the reply.
    		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    		kpg.initialize(2048);
    		KeyPair kp = kpg.generateKeyPair();
    		
    		AuthorizeJoinRequestPayload payload = new AuthorizeJoinRequestPayload();
    		payload.clientFingerprint = CodeTogetherCore.getClientID();
    		payload.clientKey = generatePublicKeyPEM(kp);
    		payload.participantName = participant.name;
    		// A four-digit numeric code shown to this user and sent inside the encrypted payload,
    		// so the two sides can compare it.
    		payload.code = new RandomString(4, "0123456789").nextString();
    		if (SSODataManager.getInstance().isSignedOn()) {
    			payload.ssoName = SSODataManager.getInstance().getUserName();
    		}
    
    		// The notification is created on the UI thread, so an AtomicReference carries it back;
    		// it can still be null when the reply arrives, hence the null check before expiring
    		// it.
    		AtomicReference<Notification> pendingAuthNotification = new AtomicReference<>();
    		
    		UIUtils.runInUIAsync(() -> {
    			// Splitting on the empty string yields one character per element, so code 4821 is
    			// shown as 4 8 2 1.
    			String code = String.join(" ", payload.code.split(""));
    			Notification notification = CodeTogetherNotifier.showInfo("Requesting authorization (code " + code + ")...", startProject);
    			pendingAuthNotification.set(notification);
    		});
    		
    		String payloadTxt = JsonUtil.toJson(payload);
    		
    		AuthorizeJoinRequest request = new AuthorizeJoinRequest();
    		request.uuid = uuid;
    		// Stored SSO auth data goes in the plain request, outside the encrypted payload.
    		if (SSODataManager.getInstance().hasAuthData()) {
    			request.authData = SSODataManager.getInstance().getEncodedAuthData();
    		}
    		
    
    		// The AES key is the first 16 bytes of SHA-256 over the invite password followed by
    		// the uuid, so anyone holding the same invite password and uuid can derive it.
    		byte[] key = (new String(password) + uuid).getBytes(StandardCharsets.UTF_8);
    		MessageDigest sha = MessageDigest.getInstance("SHA-256");
    		key = sha.digest(key);
    		//trim to 128 bits
    		key = Arrays.copyOf(key, 16); 
    		SecretKeySpec authorizeKey = new SecretKeySpec(key, "AES");		
    		byte[] data = payloadTxt.getBytes(StandardCharsets.UTF_8);
    
    		// GCM with no explicit parameters makes the cipher pick a random IV, which has to be
    		// read back after encryption and sent along.
    		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); 
    		cipher.init(Cipher.ENCRYPT_MODE, authorizeKey);
    		byte[] encrypted = cipher.doFinal(data);
    		byte[] iv = cipher.getIV();
    		
    		// Wire format of the payload: Base64 IV, a pipe character, then Base64 ciphertext with
    		// the GCM tag.
    		StringBuffer buf = new StringBuffer();
    		buf.append(Base64.getEncoder().encodeToString(iv));
    		buf.append('|');
    		buf.append(Base64.getEncoder().encodeToString(encrypted));
    		
    		request.payload = buf.toString();
    		
    		postMethod.setEntity(new StringEntity(JsonUtil.toJson(request), ContentType.APPLICATION_JSON));
    		
    		HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
    		
    		// Cancelled as soon as the reply arrives, so the waiting text cannot appear after the
    		// host has already answered.
    		waiting.cancel();
    		if (pendingAuthNotification.get() != null) {
    			pendingAuthNotification.get().expire();
    		}
    		
    		String jsonResponse = EntityUtils.toString(response.getEntity());
    		AuthorizeJoinResult responseObject = JsonUtil.fromJson(jsonResponse, AuthorizeJoinResult.class);
    		
    		// Only AUTHORIZED leads to a join; every other result code goes to the default branch.
    		switch (responseObject.result) {
    		case AuthorizeJoinResult.AUTHORIZED:
	    			// Refreshed auth data from the server replaces the stored SSO data only when
	    			// it is present and non-empty.
	    			if (responseObject.authData != null && responseObject.authData.length() > 0) {
						SSODataManager.getInstance().updateEncodedAuthData(responseObject.authData);
					}
					// continue and join session
					if (responseObject.legacy) {
						// Legacy replies carry no encrypted password, so the invite password is
						// reused, together with default permissions.
						ParticipantPermissions permissions = new ParticipantPermissions();
						doJoinSession(result, joining, password, permissions, null);
					} else {
						// RSA-OAEP with SHA-256 for both the digest and MGF1 must match what the
						// other side used to encrypt with the public key sent above.
						cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
						OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1",
								new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
						cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate(), oaepParams);
						// The decrypted bytes are the session password, which replaces the invite
						// password for the actual join.
						data = cipher.doFinal(Base64.getDecoder().decode(responseObject.payload));
						String sessionPassword = new String(data, StandardCharsets.UTF_8);
						ParticipantPermissions permissions = responseObject.permissions;
						// Missing permissions fall back to a default ParticipantPermissions, so
						// doJoinSession never gets null.
						if (permissions == null) {
						    permissions = new ParticipantPermissions();
						}
						doJoinSession(result, joining, sessionPassword.toCharArray(), permissions, null);
					}
				break;
    		// Rejections complete the future with the closed ClJoining rather than null, so
    		// callers cannot use a null result alone to tell success from failure.
    		default:
    			joining.close();
    			UIUtils.runInUIAsync(() -> showUnauthorizedMessage(responseObject));			
    			activeSession = null;
    			status = ClIDEParticipantStatus.disconnected;
    			disconnect();
    			notifyStateChanged(SessionState.ENDED);
    			
    			if (!result.isDone()) {
    			    result.complete(joining);
    			}
    			break;				
    		}
        } catch (Exception e) {
			// Also catches failures from getSessionDetails-free steps here, such as cipher setup,
			// HTTP errors and JSON parsing; the trace is added only for
			// CodeTogetherConnectionException.
			joining.close();
			UIUtils.runInUIAsync(() -> {
				StringBuffer sb = new StringBuffer("A failure occurred attempting to authenticate with the desired session. "
						+ "Check the Error Log for more details or try again.");
				if (e instanceof ClBackendConnection.CodeTogetherConnectionException) {
					sb.append("\n\nDetailed connection trace:\n" + ((ClBackendConnection.CodeTogetherConnectionException) e).getTrace());
					sb.append("\n" + e.getMessage());
				}
				String message = sb.toString();
				Messages.showErrorDialog(startProject, message, "CodeTogether connection error");
			});
			CodeTogetherCore.log(e);
			// The state reset mirrors the rejection branch: clear the session, mark it
			// disconnected, close any open connection, then report ENDED.
			activeSession = null;
			status = ClIDEParticipantStatus.disconnected;
			disconnect();
			notifyStateChanged(SessionState.ENDED);
			if (!result.isDone()) {
			    result.complete(joining);
			}
        } finally {
            // cancel is called again here so the deferred status update is stopped on every path,
            // including exceptions thrown before the normal cancel.
            try {
                waiting.cancel();
                apacheHttpClient.close();
            } catch (Exception e) {}
        }
	}

	/**
	 * Wraps the X.509-encoded public key in PEM armor; a 294-byte key gives 392 Base64 characters,
	 * split into six 64-character rows and one 8-character row.
	 */
	private String generatePublicKeyPEM(KeyPair kp) {
		String publicKeyContent = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());

		StringBuffer publicKeyFormatted = new StringBuffer("-----BEGIN PUBLIC KEY-----\n");
		for (String row : Splitter.fixedLength(64).split(publicKeyContent)) {
			publicKeyFormatted.append(row);
			publicKeyFormatted.append('\n');
		}
		publicKeyFormatted.append("-----END PUBLIC KEY-----");
		return publicKeyFormatted.toString();
	}

	/**
	 * Maps the rejection code to a user message; any code not listed, including unknown ones, gets
	 * the session-expired text.
	 */
	private void showUnauthorizedMessage(AuthorizeJoinResult responseObject) {
		String title;
		String message;

		switch (responseObject.result) {
		case AuthorizeJoinResult.SYSTEM_REJECTED:
			title = "Unable to Join Session";
			message = "You are not authorized to join the requested session. Verify with your IT Administrator your permissions.";
			break;
		case AuthorizeJoinResult.USER_REJECTED:
			title = "Unable to Join Session";
			message = "The host denied your request to join the session at this time.";
			break;
		case AuthorizeJoinResult.TIMED_OUT:
			title = "Timeout Joining Session";
			message = "The host did not respond to your request to join the session within the allocated time.";
			break;
		case AuthorizeJoinResult.OLD_CLIENT:
			title = "Client Out of Date";
			message = "You are running an older version of CodeTogether than the host and must upgrade to the same or newer major version before continuing.";
			break;
		default:
			title = "Session Expired";
			message = "The requested session has expired or is no longer available. Confirm the URL from the host and try again.";
			break;
		}
		
		CodeTogetherNotifier.showError(message, startProject);
	}
	
	/**
	 * Completion of the future happens inside the opened callback, not here; if the connection
	 * never opens, the future stays pending.
	 */
	public void doJoinSession(CompletableFuture<ClJoining> result, 
			ClJoining joining, char[] password, ParticipantPermissions permissions, String sessionTeamKey) {
		// Progress is reported as 50 once authorization is done and the connection is being
		// opened.
		joining.status(50, "Connecting...");

		// The connection object is reached only through the callback, which stores it in
		// activeSession once it opens.
		new ClBackendConnection(joining, uuid, participant.id, password, permissions, sessionTeamKey, new IClConnectionCallback() {
			
			private ClientManager client;
			private ClientEndpointConfig cec;
			private URI endpointURI;
			private Endpoint endpoint;
            
			// The client, config, URI and endpoint are kept so a later reconnect probe can reach
			// the same server with the same settings.
			@Override
			public void opened(IClBackendConnection connection, ClientManager client, ClientEndpointConfig cec, 
			        URI endpointURI, Endpoint endpoint) {
				
			    this.client = client;
				this.cec = cec;
				this.endpointURI = endpointURI;
				this.endpoint = endpoint;
				
				ClBackendConnection conn = (ClBackendConnection) connection;
				// A connection that opens already flagged for reconnect is not adopted;
				// activeSession stays null, so its later close is ignored and the future is not
				// completed here.
				if (conn.shouldReconnect()) {
				    activeSession = null;
				    return;
				}
				
				activeSession = conn;
				
				// Readiness and completion run on the worker pool, off the callback's thread;
				// errors are logged rather than passed into the future.
				ClRpcWorkerPool.getInstance().add(() -> {
					try {
						status = ClIDEParticipantStatus.connected;
		
						connection.connectionReady();
						
						notifyStateChanged(SessionState.CONNECTED);
						
						// Guarded because the future may already have been completed, for example
						// with null or a joining object from an earlier path.
						if (!result.isDone()) {
						    result.complete(joining);
						}
					} catch (Throwable e) {
						logger.error(e);
					}
				});									
			}
			
			@Override
			public void closed() {
			    
			    // A null activeSession means the close is already handled or the connection was
			    // never adopted, so reconnect and feedback are skipped.
			    if (activeSession == null) {
			        return;
			    }
			    
			    CodeTogetherCore.getConnectionLogger().debug("[RECONNECT] Session connection closed for active session");
			    
			    // Read before disconnected() clears activeSession; reading it afterwards would
			    // throw a NullPointerException.
			    boolean shouldReconnect = activeSession.shouldReconnect();
			    // The uuid is copied to a local for the feedback lambda that runs later on the UI
			    // thread.
			    String sessionId = uuid;
				disconnected();
				
				// Reconnect uses the password, permissions and team key of this join, captured
				// from the doJoinSession arguments.
				if (shouldReconnect) {
				    CodeTogetherCore.getConnectionLogger().debug("[RECONNECT] Trying to reconnect to the session");
				    ReconnectTask reconnectJob = new ReconnectTask(client, cec, endpointURI, endpoint, password, permissions, sessionTeamKey);
                    reconnectJob.start();
				} else if (!isPrivateEdgeServer() || FeedbackService.ALWAYS_SHOW_FEEDBACK) {
                        UIUtils.runInUIAsync(() -> {
                        FeedbackService.getInstance().onExplicitSessionEnd(FeedbackService.FeedbackType.CLIENT, sessionId);
                    });
                }
			}
		});
	}
	
	/**
	 * True when the invite host differs, ignoring case, from each of the three fixed relay host
	 * names.
	 */
	public boolean isPrivateEdgeServer() {
        return !inviteURL.getHost().equalsIgnoreCase("primary.relay.example") && 
                !inviteURL.getHost().equalsIgnoreCase("secondary.relay.example") &&
                !inviteURL.getHost().equalsIgnoreCase("staging.relay.example");
    }
	
	/**
	 * Closes only an open connection; the state reset then comes from the closed callback rather
	 * than from here.
	 */
	public void disconnect() {
		if (activeSession != null && activeSession.isOpen()) {
			activeSession.close();
		}		
	}

	/**
	 * Clears both fields and reports ENDED; it is called from the closed callback before any
	 * reconnect starts.
	 */
	private void disconnected() {
		status = ClIDEParticipantStatus.disconnected;
		activeSession = null;
		
		notifyStateChanged(SessionState.ENDED);		
	}
	
	private void notifyStateChanged(SessionState state) {
	    ClSessionManager.getInstance().notifyStateChanged(uuid, state);
	}
	
	/**
	 * Throws IllegalStateException when no connection is active, instead of returning a failed
	 * future.
	 */
	public <E> CompletableFuture<E> getService(Class<E> interfaceClass) {
		if (activeSession != null) {
			return activeSession.getService(interfaceClass);
		}
		
		throw new IllegalStateException("not connected");
	}

	/**
	 * Connectedness depends only on activeSession being non-null, whatever status says.
	 */
	public boolean isConnected() {
		boolean connected = activeSession != null;
		
		if (!connected && status != ClIDEParticipantStatus.disconnected) {
			disconnect();
		}
		
		return connected;
	}
	
	/**
	 * Corrects a stale connected status when the session reference is gone and reports ENDED once,
	 * as the status is no longer connected afterwards.
	 */
	public ClIDEParticipantStatus getStatus() {
		if (status == ClIDEParticipantStatus.connected && activeSession == null) {
			status = ClIDEParticipantStatus.disconnected;
			notifyStateChanged(SessionState.ENDED);
		}
		
		return status;
	}
	
	/**
	 * Each line goes both into the trace buffer shown in error dialogs and into the debug log.
	 */
	private void debugAndTrace(String text) {
		trace.append("- " + text + "\n");
		logger.debug(text);
	}
	
    /**
     * Makes one request plus up to two retries when the locator reports an error, waiting 500 ms
     * before the first retry and 750 ms before the second; the last response is returned even if
     * it is still an error.
     */
    public IDEClientService.WebSocketURLResponse getWebSocketURL(String locator) {
        IDEClientService.WebSocketURLResponse response = requestWebSocketURL(locator);
        
        if (response.isError()) {
            for (int i = 1; i < 3; i++)
                try {
                    // The wait grows as 250 ms times i plus one, so i = 1 waits 500 ms and i = 2
                    // waits 750 ms.
                    Thread.sleep(250 * (i + 1));
                    
                    response = requestWebSocketURL(locator);
                    if (!response.isError()) {
                        break;
                    }
                } catch (Exception e) {
                    CodeTogetherCore.log(e);
                }
        }
        
        return response;
    }
    
    /**
     * Asks the locator for session info and converts the reply into a WebSocketURLResponse; a
     * non-200 status or any exception sets the error flag instead of throwing.
     */
    public IDEClientService.WebSocketURLResponse requestWebSocketURL(String locatorBaseURL) {
        String uri = locatorBaseURL + "/ct/session/v1/info";
        
        HttpPost postMethod = new HttpPost(uri);
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, uri);
        
        CloseableHttpClient apacheHttpClient = clientBuilder.build();
        
        // Created before the request so that even a failed call returns a response with only the
        // flags set here.
        IDEClientService.WebSocketURLResponse urlResponse = new IDEClientService.WebSocketURLResponse();
        
        try {
            postMethod.addHeader("ctorigin", CodeTogetherURLService.getOrigin());
            postMethod.addHeader("ctversion", CodeTogetherCore.getVersion());
            
            JsonObject postJson = new JsonObject();
            postJson.addProperty("uuid", uuid);
            
            postMethod.setEntity(new StringEntity(postJson.toString(), ContentType.APPLICATION_JSON));
            
            HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
            
            debugAndTrace("Connecting to " + uri);
            
            int statusCode = response.getStatusLine().getStatusCode();
            debugAndTrace("Status code " + statusCode);
            
            // Only a 200 reply is parsed; each optional field is applied only if present, so an
            // empty JSON object yields a response with no URL and no flags.
            if (statusCode == 200) {
                String jsonResponse = EntityUtils.toString(response.getEntity());
                JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
                
                if (responseObject.has("update")) {
                    urlResponse.setUpdateInfo(JsonUtil.fromJson(responseObject.get("update"), IDEClientService.CodeTogetherUpdate.class));
                }
                if (responseObject.has("state")) {
                    String state = responseObject.get("state").getAsString();
                    // Any other state value leaves the update flag unset.
                    if (state.equals("UPDATE_CLIENT")) {
                        urlResponse.setUpdate(true);
                    }
                }
                if (responseObject.has("newVersion")) {
                    urlResponse.setNewVersionAvailable(responseObject.get("newVersion").getAsBoolean());
                }
                
                // Both host and port are needed; the port is read as a string and inserted into
                // the URL unchanged.
                if (responseObject.has("host") && responseObject.has("port")) {
                    String host = responseObject.get("host").getAsString();
                    String port = responseObject.get("port").getAsString();
                    if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
                        urlResponse.setUrl("ws://" + host + ":" + port + "/services");
                    } else {
                        urlResponse.setUrl("wss://" + host + ":" + port + "/services");
                    }
                }
                
            } else {
                debugAndTrace("CodeTogether client received unexpected status code " + statusCode + " connecting to session");
                urlResponse.setError(true);
            }
        } catch (Exception e) {
            // The exception message is also added to the trace, so it appears in the error dialog
            // shown by doConnect.
            logger.error(e);
            debugAndTrace("Exception message: " + e.getMessage());
            urlResponse.setError(true);
        } finally {
            try {
                apacheHttpClient.close();
            } catch (Exception e) {}
        }
        
        return urlResponse;
    }

	
	
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

    /**
     * Retries the connection with backoff: each run opens a test WebSocket to the stored endpoint
     * and, if it succeeds, leaves the real rejoin to reconnectCallback.
     */
    private class ReconnectTask extends DeferredTask {
      
      /**
       * Two minutes, counted from construction, after which no further attempt is scheduled.
       */
      private static final long RECONNECT_TIMEOUT = 2 * 60 * 1000;
      /**
       * Delays in milliseconds; after the last entry, every further retry waits 15 seconds.
       */
      private final int[] backoffs = { 1000, 5000, 10000, 15000 };
      
      private final ClientManager client;
      private final ClientEndpointConfig cec;
      private final URI endpointURI;
      private final Endpoint endpoint;
      
      private final char[] password;
      private final ParticipantPermissions permissions;
      private final String sessionTeamKey;
      
      /**
       * Start time for the two-minute limit, taken when the task is created rather than at its
       * first run.
       */
      private final long started;

      /**
       * Index into backoffs; it never passes the last index.
       */
      private int attempt;

      public ReconnectTask(
          ClientManager client, ClientEndpointConfig cec, URI uri, Endpoint endpoint,
          char[] password, ParticipantPermissions permissions, String sessionTeamKey) {
                
        this.client = client;
        this.cec = cec;
        this.endpointURI = uri;
        this.endpoint = endpoint;
        this.password = password;
        this.permissions = permissions;
        this.sessionTeamKey = sessionTeamKey;
        this.started = System.currentTimeMillis();
      }

      /**
       * The first attempt waits backoffs[0], one second.
       */
      public void start() {
          super.schedule(backoffs[attempt]);
      }

      @Override
      protected void run() {
        // Cancellation and a missing callback end the retries without scheduling again.
        if (cancelReconnect || reconnectCallback == null) {
          return;
        }
        try {
          // The test session only proves the server accepts connections, so it is closed straight
          // away.
          Session session = client.connectToServer(endpoint, cec, endpointURI);
          session.close();
          // The probe's client is shut down here, so the callback gets only the parameters and has
          // to build its own connection.
          client.shutdown();

          // Checked again because cancelReconnect may have been called while the probe was
          // blocked.
          if (cancelReconnect) {
            return;
          }
          
          reconnectCallback.accept(new ReconnectParams(password, sessionTeamKey, permissions));
        } catch (DeploymentException | IOException e) {
          // Delays after failures run 5 s, 10 s, 15 s, then 15 s each time while within the limit.
          if (attempt < backoffs.length - 1) {
            attempt++;
          }
          int delay = backoffs[attempt];
          // Stops once the next attempt would start more than two minutes after construction; for
          // example, 112 s elapsed plus a 15 s delay exceeds 120 s, so no retry is scheduled.
          if (System.currentTimeMillis() + delay - started > RECONNECT_TIMEOUT) {
            return;
          }
          schedule(delay);
        }
      }
    };
    
    /**
     * Idempotent: repeat calls return early, so ENDED is reported at most once through this
     * method.
     */
    public void cancelReconnect() {
        if (cancelReconnect) {
            return;
        }
        cancelReconnect = true;
        status = ClIDEParticipantStatus.disconnected;
        notifyStateChanged(SessionState.ENDED);
    }
    
    /**
     * Stays false for good after cancelReconnect.
     */
    public boolean shouldReconnect() {
        return !cancelReconnect;
    }
}
