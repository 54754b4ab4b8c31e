/*
 * Handles sign-in to the hosted account service and the HTTP plumbing behind it. Login,
 * registration, username and email checks, user lookups, team codes, team lists and sign-on
 * redirect codes are each a separate request through Apache HttpClient, and every one first goes
 * through setupProxies for TLS, proxy and timeout settings. The token, email, user id and pro
 * state live in one singleton and are saved to the IDE password safe. Listeners are told when
 * authentication or pro status changes. Most network calls run on a worker pool or a deferred task
 * and report back through CompletableFutures.
 */
package com.privavik.codetogether.ui;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.dialog.CredentialsDialog;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.model.SaaSTeam;
import com.privavik.codetogether.ui.teams.services.BackoffManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.CredentialAttributesKt;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.util.net.HttpConfigurable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Eagerly created singleton, reached through getInstance. The fields token, email, userName,
 * systemID, tokenUserID and the pro state are shared by the request methods below. Apart from
 * authListeners, no lock guards them.
 */
public class AuthenticationService implements IAuthenticationService {

    /**
     * Collects the result of a team-access recheck. refreshSaaSUser creates one per team
     * container, and lookupTeams fills in pro when a handle is passed to it. Callers should read
     * the fields only after recheckAccessFuture completes.
     */
    public class RecheckAccessHandle {
        public CompletableFuture<Void> recheckAccessFuture = new CompletableFuture<>();
        public boolean authenticated;
        public String user;
        /**
         * Stays None unless lookupTeams finds a team entry of type "pro".
         */
        public ProLevel pro = ProLevel.None;
        public boolean teamAccess;
        public List<String> expiredTeams = new ArrayList<>();
        public List<String> teams = new ArrayList<>();
    }

    /**
     * Pro subscription state taken from the team list: Active for a "pro" team with status
     * "active", Expired for any other "pro" status, None when no "pro" team is present.
     */
    public enum ProLevel {
        None,
        Active,
        Expired
    };

    /**
     * Lets a caller of lookupTeams cancel the repeating lookup through lookupJob and wait on
     * lookupFuture. The future completes only after a successful response that was not cancelled.
     */
    public final static class SaaSTeamsRequest {
        public DeferredTask lookupJob;
        public final CompletableFuture<List<SaaSTeam>> lookupFuture = new CompletableFuture<>();
    }
    
    /**
     * Outcome of a users web-service call. error is false on success, reason holds the server
     * "message" or a fallback text on failure, and token is set only by paths that pull one from
     * the response.
     */
    public static class CodeTogetherUsersWSResponse {
        private final String reason;
        private final boolean error;
        private String token;

        public CodeTogetherUsersWSResponse(boolean error, String reason, String token) {
            super();
            this.error = error;
            this.reason = reason;
            this.token = token;
        }
        
        public boolean isError() {
            return error;
        }

        public String getReason() {
            return reason;
        }
        
        public String getToken() {
            return token;
        }
    }
    
    /**
     * Ends with "/", because the static block appends one when it is missing. A value taken from
     * the environment replaces the built-in default.
     */
    public static final String WS_BASE_URL;
    
    /**
     * Host part of WS_BASE_URL. Every request URI in this class is built with https plus this
     * host, not with the full base URL.
     */
    public static String WS_HOSTNAME;
    
    static {
        // The environment variable, when set, overrides the default base URL. It is read twice,
        // once for the null check and once for the value.
        String baseURL = System.getenv("codetogether.ws.base") == null ?
            "https://www.pairhub.example/" : 
            System.getenv("codetogether.ws.base");
            
        // Normalises the URL so that joining it with relative paths yields exactly one slash.
        if( !baseURL.endsWith("/"))
            baseURL += "/";

        WS_BASE_URL = baseURL;
        
        // If the URI cannot be parsed, the exception is swallowed and this built-in host stays in
        // effect.
        String hostname = "www.pairhub.example";
        try {
            hostname = new URI(WS_BASE_URL).getHost();
        } catch (Exception e) {
            
        }
        
        WS_HOSTNAME = hostname;        
    }

    /**
     * Reset to None on each token store, logout and successful team lookup. Only lookupTeams sets
     * it to Active or Expired.
     */
    protected ProLevel proDetected = ProLevel.None;
    /**
     * Renewal action taken from the "renew" entry of an expired pro team. It is null whenever
     * proDetected is not Expired through that path.
     */
    protected String proRenewal;
    private static final String PREF_SYSTEM_ID = "codetogether.systemid";
    private static final String PREF_USERNAME = "codetogether.username";
    public static final String SETTINGS_USERNAME = "username";
    public static final String PREF_TRUST_ALL = "codetogether.trust.all.ssl";

    /**
     * Every access to this set is wrapped in synchronized(authListeners), so notifying listeners
     * and adding or removing them cannot interleave.
     */
    private Set<IAuthenticationListener> authListeners = new HashSet<IAuthenticationListener>();
    private String token;
    private String email;
    private String userName;
    private String systemID;
    /**
     * Initialised when the class loads, so the constructor's init runs then and reads the password
     * safe and settings at that moment.
     */
    private static final AuthenticationService instance = new AuthenticationService();

    private AuthenticationService() {
        init();
    }

    /**
     * Restores state saved by earlier runs. The credentials must load before calculateUserID,
     * because the user id is decoded from the restored token.
     */
    private void init() {
        
        CredentialAttributes credentialAttributes = createCredentialAttributes();
        // The stored user name holds the email and the password slot holds the token, the same
        // layout that storeToken writes.
        com.intellij.credentialStore.Credentials credentials = PasswordSafe.getInstance().get(credentialAttributes);
        if( credentials != null ) {
            this.email = credentials.getUserName();
            this.token = credentials.getPasswordAsString();
        }
        
        // load previous username
        calculateUserID();
        // The team setting takes priority. The older preference is used only when the team setting
        // is null, and is then copied into the team setting so later loads find it there.
        userName = TeamSettings.getInstance().getSetting(SETTINGS_USERNAME, null);
        if( userName == null ) {
            userName = loadUserName();
            if( userName != null )
                TeamSettings.getInstance().setSetting(SETTINGS_USERNAME, userName);
        }
        // Reuses the persisted system id or creates and saves a new random UUID, so the id stays
        // the same across restarts.
        systemID = loadSystemID();
    }

    /**
     * Builds the same service name each time, so init, storeToken and logout all address one
     * password-safe entry.
     */
    private CredentialAttributes createCredentialAttributes() {
        return new CredentialAttributes(CredentialAttributesKt.generateServiceName("com.privavik.codetogether", "credentials"));
    }

    @Override
    public boolean isAuthenticated() {
        return token != null;
    }

    /**
     * Shows the credentials dialog modally. When it is confirmed, the future resolves to whether a
     * token is present afterwards.
     */
    public CompletableFuture<Boolean> authenticate(boolean joinInsidersForced) {
        CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
       
        CredentialsDialog credentialsDialog = new CredentialsDialog(joinInsidersForced);
        if (credentialsDialog.showAndGet()) {
            // The dialog's user name is kept only for registrations that supplied one. A plain
            // login leaves the current name unchanged.
            if( credentialsDialog.isRegister() && credentialsDialog.getUserName() != null ) {
                setUserName(credentialsDialog.getUserName());
            }
            result.complete(token != null);
        }
        
        return result;        
    }

    /**
     * A null token is ignored and leaves every field as it was. Otherwise the pro state is
     * cleared, the token and email are replaced, the user id is derived from the new token, and
     * the pair is written to the password safe.
     */
    public void storeToken(String tokenToStore, String email) {
        if (tokenToStore == null)
            return;
        
        // a valid session has been restablished
        // reset the detected pro status
        proDetected = ProLevel.None;
        proRenewal = null;
        
        token = tokenToStore;
        this.email = email;
        
        // Runs after token is assigned, since calculateUserID reads the field and not the
        // parameter.
        calculateUserID();
        
        CredentialAttributes credentialAttributes = createCredentialAttributes();
        PasswordSafe.getInstance().set(credentialAttributes, new com.intellij.credentialStore.Credentials(email, tokenToStore));
    }

    /**
     * Clears everything in memory, then the password-safe entry, then tells the session manager
     * and finally the listeners, which always receive false.
     */
    public void logout() {
        token = null;
        email = null;
        tokenUserID = null;
        
        // reset the detected pro status
        proDetected = ProLevel.None;
        proRenewal = null;
        
        CredentialAttributes credentialAttributes = createCredentialAttributes();
        // Setting null credentials on this entry clears the stored login, so init on the next
        // start finds nothing.
        PasswordSafe.getInstance().set(credentialAttributes, null);
        
        SessionManager.getInstance().notifyAboutLogout();
        
        // Changes the "facontrol" setting only when it already exists and does not start with "6".
        // The new value is "6" followed by the current time in milliseconds.
        String was = TeamSettings.getInstance().getSetting("facontrol", null);
        if( was != null && !was.startsWith("6") )
            TeamSettings.getInstance().setSetting("facontrol", "6" + System.currentTimeMillis());
        
        synchronized (authListeners) {
            for (IAuthenticationListener next : authListeners) {
                next.authenticationChanged(false);
            }
        }
    }

    private static final String CREDS_PROVIDER = "http.auth.credentials-provider";

    /**
     * Configures the given builder for one target URI and returns a context to pass to execute. It
     * may install an all-trusting SSL factory, routes through the first proxy the IDE settings
     * select, adds proxy credentials when a login and password are set, and applies 30 s connect
     * and 12 s socket timeouts. Failures are logged and leave the builder partly set up; they are
     * not thrown.
     */
    public static HttpClientContext setupProxies(
            HttpClientBuilder clientBuilder, String targetURI) {
        CodeTogetherCore.getConnectionLogger().debug(
                "Setup proxies for: " + targetURI);

        // Only the exact string "true" enables the setting. The default "false", or any other
        // value, leaves it off.
        boolean trustAllCerts = "true".equals(SettingsService.getInstance()
                .getPreference(PREF_TRUST_ALL, "false"));
        CodeTogetherCore
                .getConnectionLogger()
                .debug("Trust all cert from settings: "
                        + SettingsService.getInstance().getPreference(
                                PREF_TRUST_ALL, "false"));
        CodeTogetherCore.getConnectionLogger().debug(
                "Trust all from on premises: "
                        + CodeTogetherURLService.isOnPremisesURLTrustAll());

        // When either the preference or the on-premises check is true, the builder gets an SSL
        // factory whose TrustAllStrategy accepts any server certificate chain. If building the
        // context fails, the error is logged and the builder keeps its default factory.
        if (trustAllCerts || CodeTogetherURLService.isOnPremisesURLTrustAll()) {
            try {
                CodeTogetherCore.getConnectionLogger().debug(
                        "Trust all certs set up");
                SSLContextBuilder builder = new SSLContextBuilder();
                // A null keystore means no extra trust material is added. Acceptance comes
                // entirely from the strategy.
                builder.loadTrustMaterial(null, new TrustAllStrategy());
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                        builder.build());
                clientBuilder.setSSLSocketFactory(sslsf);
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
        }

        // Created before the try block, so the caller gets a usable context even if the proxy
        // setup below throws.
        HttpClientContext httpClientContext = HttpClientContext.create();
        try {
            CredentialsProvider credentialsProvider = null;

            URI uri = new URI(targetURI);

            // Uses only the proxy selector built from the IDE settings. Only the first entry is
            // considered, and an empty list means no proxy.
            java.util.List<Proxy> proxies = HttpConfigurable.getInstance().getOnlyBySettingsSelector().select(uri);
            Proxy proxy = proxies.isEmpty() ? null : proxies.get(0);
            // A DIRECT entry counts as having no proxy, so the builder keeps its default route.
            if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
                CodeTogetherCore.getConnectionLogger().debug("Proxies detected");
            
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                CodeTogetherCore.getConnectionLogger().debug(
                        "Proxy address: " + addr.toString());
                // Uses the host name and port of the socket address as the HttpClient proxy host.
                HttpHost httpClientProxy = new HttpHost(addr.getHostName(), addr.getPort());
                clientBuilder.setProxy(httpClientProxy);

                // Credentials are added only when both the login and the plain password are
                // non-null and not blank after trimming. Otherwise the proxy is used without
                // authentication.
                if (HttpConfigurable.getInstance().getProxyLogin() != null
                        && !HttpConfigurable.getInstance().getProxyLogin()
                                .trim().isEmpty()
                        && HttpConfigurable.getInstance().getPlainProxyPassword() != null
                        && !HttpConfigurable.getInstance()
                                .getPlainProxyPassword().trim().isEmpty()) {
                    credentialsProvider = new BasicCredentialsProvider();
                    AuthScope proxyScope = new AuthScope(addr.getHostName(),
                            addr.getPort());
                    UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(
                            HttpConfigurable.getInstance().getProxyLogin(),
                            HttpConfigurable.getInstance()
                                    .getPlainProxyPassword());
                    credentialsProvider.setCredentials(proxyScope,
                            proxyCredentials);

                    NTCredentials ntlmProxyCredentials = createNTLMCredentials();
                    if (ntlmProxyCredentials != null) {
                        AuthScope ntlmProxyScope = new AuthScope(addr.getHostName(),
                                addr.getPort(), AuthScope.ANY_REALM,
                                "ntlm");
                        credentialsProvider.setCredentials(ntlmProxyScope,
                                ntlmProxyCredentials);
                    }

                    httpClientContext.setAttribute(CREDS_PROVIDER,
                            credentialsProvider);
                    httpClientContext.setCredentialsProvider(credentialsProvider);
                }
            }else {
                CodeTogetherCore.getConnectionLogger().debug("Proxies not detected");
            }

            // These are the default timeouts for every request built through this method. A caller
            // that sets its own default RequestConfig afterwards replaces them.
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
            requestConfigBuilder.setConnectTimeout(30000);
            requestConfigBuilder.setSocketTimeout(12000);

            RequestConfig configBuilder = requestConfigBuilder.build();
            clientBuilder.setDefaultRequestConfig(configBuilder);

            // The provider is set on the builder as well as the context, so proxy challenges are
            // answered even if the context is not passed.
            if (credentialsProvider != null) {
                clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                clientBuilder.setProxyAuthenticationStrategy(ProxyAuthenticationStrategy.INSTANCE);
            }
        } catch (Exception e1) {
            CodeTogetherCore.log(e1);
        }

        return httpClientContext;
    }

    private static NTCredentials createNTLMCredentials() {
        if (HttpConfigurable.getInstance().getProxyLogin() != null 
                && !HttpConfigurable.getInstance().getProxyLogin().trim().isEmpty()
                && HttpConfigurable.getInstance().getPlainProxyPassword() != null
                && !HttpConfigurable.getInstance().getPlainProxyPassword().trim().isEmpty()) {
            String un = getNTLMUserName();
            String domain = getNTLMDomainName();
            if (un != null && domain != null) {
                String workstation = null;
                try {
                    // The workstation name is the local host name. If it cannot be resolved, the
                    // error is logged and null is passed as the workstation.
                    workstation = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    CodeTogetherCore.log(e);
                }
                return new NTCredentials(un, HttpConfigurable.getInstance().getPlainProxyPassword(), workstation, domain);
            }
        }
        return null;
    }

    private static String getNTLMDomainName() {
        String domainUsername =HttpConfigurable.getInstance().getProxyLogin();
        if (domainUsername == null)
            return null;
    
        int slashloc = domainUsername.indexOf('\\');
        if (slashloc == -1)
            return null;
    
        return domainUsername.substring(0, slashloc);
    }

    private static String getNTLMUserName() {
        String domainUsername = HttpConfigurable.getInstance().getProxyLogin();
        if (domainUsername == null)
            return null;

        int slashloc = domainUsername.indexOf('\\');
        if (slashloc == -1)
            return null;

        return domainUsername.substring(slashloc + 1);
    }

    /**
     * Logs in with email and password. On status 200 with a "data" object it updates the role
     * setting and the user name, then stores the token. Any other status completes the future with
     * an error that carries the server message. Exceptions complete it exceptionally.
     */
    public void doAuthenticate(
            CompletableFuture<CodeTogetherUsersWSResponse> result,
            Credentials credentials) {
        try {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath("/wp-json/codetogether/restapi/v1/users/login");
            
            URI uri = builder.build();
            
            HttpPost postMethod = new HttpPost(builder.build());
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();

            // The proxy lookup is done against this URI, so a proxy selector that routes by host
            // matches the login host.
            HttpClientContext httpClientContext = setupProxies(clientBuilder, uri.toString());

            CloseableHttpClient apacheHttpClient = clientBuilder.build();

            try {
                postMethod.addHeader("Content-type", "application/json");

                JsonObject toSend = new JsonObject();
                toSend.addProperty("user_email", credentials.getUser());
                toSend.addProperty("user_pass", credentials.getPassword());

                String toSendStr = toSend.toString();

                // The JSON body is encoded explicitly as UTF-8, so non-ASCII passwords reach the
                // server unchanged.
                HttpEntity requestEntity = new ByteArrayEntity(toSendStr.getBytes(StandardCharsets.UTF_8));
                postMethod.setEntity(requestEntity);

                HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);

                int statusCode = response.getStatusLine().getStatusCode();
                String jsonResponse = EntityUtils.toString(response.getEntity());

                JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class );

                // Failed responses must carry a "message" field. If it is missing, the get returns
                // null and the exception path below completes the future exceptionally.
                if (statusCode != 200) {
                    result.complete(new CodeTogetherUsersWSResponse(true, responseObject.get("message").getAsString(), null));
                    return;
                }

                // A 200 response without a "data" object still completes as success, but with
                // whatever token was already held.
                if (responseObject.has("data") && responseObject.get("data").isJsonObject()) {
                    JsonObject data = responseObject.get("data").getAsJsonObject();

                    // Must run before the token is stored, because it updates the "facontrol"
                    // setting from the roles in the same data object.
                    handleAbap(data);
                    
                    // The server nicename fills the user name only when none is set.
                    // getUserName(null) also returns null for an empty name or "Host", so those
                    // are replaced too.
                    if (data.has("user_nicename") && getUserName(null) == null)
                        setUserName(data.get("user_nicename").getAsString(), true);
                    // storeToken below also assigns these fields. Setting them here first means
                    // the future below reports the new token.
                    token = data.get("token").getAsString();
                    email = credentials.getUser();

                    storeToken( token, email );
                }

                result.complete(new CodeTogetherUsersWSResponse(false, null, token));
            } finally {
                apacheHttpClient.close();
                // Listeners are notified in the finally block, so they also hear about a login
                // attempt that failed after the request was built, and they receive the current
                // isAuthenticated value.
                fireAuthenticationChanged();
            }
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            result.completeExceptionally(e);
        }
    }

    /**
     * Pushes the current authentication state to every registered listener while holding the
     * listener lock.
     */
    public void fireAuthenticationChanged() {
        synchronized (authListeners) {
            for (IAuthenticationListener next : authListeners) {
                boolean authenticated = isAuthenticated();
                next.authenticationChanged(authenticated);
            }
        }
    }

    /**
     * Reads the "user_roles" array. A case-insensitive "abap" role sets "facontrol" to "9"
     * followed by a time 30 days from now (2592000000 ms). Otherwise the value is set to "6"
     * followed by the current time, unless it already starts with "6".
     */
    protected void handleAbap(JsonObject data) {
        boolean hasAbap = false;
        if( data.has("user_roles")) {
            try {
                // A missing array, non-array value or non-string entry throws, and the empty catch
                // then treats the user as having no such role.
                JsonArray roles = data.get("user_roles").getAsJsonArray();
                for( int i = 0; i < roles.size(); i++ ) {
                    String next = roles.get(i).getAsString();
                    if( "abap".equalsIgnoreCase(next) )
                        hasAbap = true;
                }
            } catch (Exception e) {
            }
        }
        if( hasAbap ) {
            long expires = System.currentTimeMillis() + 2592000000l;
            TeamSettings.getInstance().setSetting("facontrol", "9" + expires);
            
        } else{
            String was = TeamSettings.getInstance().getSetting("facontrol", null);
            // Keeps an existing "6" value unchanged, so its timestamp records the first time the
            // role was not found, not the latest.
            if( was == null || !was.startsWith("6") )
                TeamSettings.getInstance().setSetting("facontrol", "6" + System.currentTimeMillis() );
        }
    }

    /**
     * Registers a new account with email, login name, password and a "join_insiders" flag, then
     * hands the response to processWSResponse. Network or parse errors are logged and complete the
     * future exceptionally.
     */
    public void doRegister(CompletableFuture<CodeTogetherUsersWSResponse> result,
            Credentials credentials) {
        try {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath("/wp-json/codetogether/restapi/v1/users/register");
            
            URI uri = builder.build();

            HttpPost postMethod = new HttpPost(uri);

            HttpClientBuilder clientBuilder = HttpClientBuilder.create();

            HttpClientContext httpClientContext = setupProxies(clientBuilder, uri.toString());

            CloseableHttpClient apacheHttpClient = clientBuilder.build();

            postMethod.addHeader("Content-type", "application/json");

            JsonObject toSend = new JsonObject();
            toSend.addProperty("user_email", credentials.getUser());
            toSend.addProperty("user_login", credentials.getUsername());
            toSend.addProperty("user_pass", credentials.getPassword());
            // The boolean is sent as the string "true" or "false", not as a JSON boolean.
            toSend.addProperty("join_insiders", String.valueOf(credentials.isJoinInsiders()));
            String toSendStr = toSend.toString();

            HttpEntity requestEntity = new ByteArrayEntity(toSendStr.getBytes("UTF-8"));
            postMethod.setEntity(requestEntity);

            HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
            
            // Passes false, so even a successful registration completes with a null token and no
            // login takes place here.
            processWSResponse(result, response, false);
            
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            result.completeExceptionally(e);
        }
    }

    /**
     * Turns a users web-service response into a CodeTogetherUsersWSResponse. Status 200 gives
     * success, with the token only when extractToken is true and data.token exists. Any other
     * status gives an error that carries the server message or "Could not authenticate".
     */
    private void processWSResponse(
            CompletableFuture<CodeTogetherUsersWSResponse> result,
            HttpResponse response, boolean extractToken)
            throws Exception {
        int statusCode = response.getStatusLine().getStatusCode();
        String jsonResponse = EntityUtils.toString(response.getEntity());
        try {
            JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);

            if (statusCode == 200) {
                String token = null;
                // Every caller in this class passes false, so this branch is skipped for all of
                // them.
                if (extractToken && responseObject.has("data") && responseObject.get("data").isJsonObject()) {
                    JsonObject data = responseObject.get("data").getAsJsonObject();

                    if( data.has("token") )
                        token = data.get("token").getAsString();
                }
                
                result.complete(new CodeTogetherUsersWSResponse(false, null, token));
                return;
            } 
            
            // Falls back to a fixed text when the error body has no "message" field.
            String message = responseObject.has("message") ? 
                    responseObject.get("message").getAsString() : 
                    "Could not authenticate";
            result.complete(
                    new CodeTogetherUsersWSResponse(true, 
                            message, 
                            null));
        } catch (Exception e) {
            // Logs the raw status and body, because the exception alone would not show the
            // response that failed to parse.
            CodeTogetherCore.log("Error processing portal users ws with status: [" + statusCode + "] and response: [" + jsonResponse + "]");
            result.completeExceptionally(e);
            // Rethrown after completing the future. The caller's completeExceptionally then has no
            // effect, since a CompletableFuture keeps its first outcome.
            throw e;
        }
    }

    /**
     * Asks the server whether a login name is acceptable, sending it as the "user_login" query
     * parameter. A non-200 reply becomes an error response that carries the server's reason.
     */
    public void verifyUsername(CompletableFuture<CodeTogetherUsersWSResponse> result,
            String username) {
        try {
            URIBuilder builder = new URIBuilder();
            // URIBuilder encodes the parameter value, so spaces or reserved characters in the name
            // do not break the query.
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath("/wp-json/codetogether/restapi/v1/users/validateUsername").setParameter("user_login", username);
            HttpGet getMethod = new HttpGet(builder.build());

            executeGetMethod(result, getMethod);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            result.completeExceptionally(e);
        }
    }

    /**
     * Shared GET path for the two validation calls. It sets up proxies for the request URI,
     * executes the request, interprets the result with processWSResponse, and closes the client
     * even when processing throws.
     */
    private void executeGetMethod(
            CompletableFuture<CodeTogetherUsersWSResponse> result,
            HttpGet getMethod)
            throws IOException, ClientProtocolException, Exception {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        HttpClientContext httpClientContext = setupProxies(clientBuilder, getMethod.getURI().toString());
        CloseableHttpClient apacheHttpClient = clientBuilder.build();

        try {
            HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
            
            processWSResponse(result, response, false);
        } finally {
            apacheHttpClient.close();
        }
    }

    /**
     * Same as verifyUsername, but checks an email address passed as the "user_email" query
     * parameter.
     */
    public void verifyEmail(CompletableFuture<CodeTogetherUsersWSResponse> result,
            String email) {
        try {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath("/wp-json/codetogether/restapi/v1/users/validateEmail").setParameter("user_email", email);
            
            HttpGet getMethod = new HttpGet(builder.build());

            executeGetMethod(result, getMethod);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
            result.completeExceptionally(e);
        }
    }

    private String loadUserName() {
        return SettingsService.getInstance().getPreference(PREF_USERNAME, null);
    }

    /**
     * Reads the persisted system id and creates one on first use, so getSystemID is never null
     * after init.
     */
    private String loadSystemID() {
        String systemId = SettingsService.getInstance().getPreference(PREF_SYSTEM_ID, null);
        if (systemId == null)
            systemId = generateSystemId();
        return systemId;
    }

    /**
     * Persists the new UUID before returning it, so the next start loads the same value.
     */
    private String generateSystemId() {
        String systemUUID = UUID.randomUUID().toString();
        SettingsService.getInstance().storePrefToFile(PREF_SYSTEM_ID, systemUUID);
        return systemUUID;
    }

    public void addListener(IAuthenticationListener listener) {
        synchronized (authListeners) {
            authListeners.add(listener);
        }
    }

    public void removeListener(IAuthenticationListener listener) {
        synchronized (authListeners) {
            authListeners.remove(listener);
        }
    }

    /**
     * Decoded from the current token by calculateUserID and cleared by logout. It is null when
     * there is no token or the token cannot be decoded.
     */
    private String tokenUserID;

    public String getSaaSUserId() {
        return tokenUserID;
    }
    
    /**
     * Runs a whoami POST on the worker pool. A non-null argument is used as the bearer token;
     * otherwise the stored token is read when the task runs. The future gets the first non-empty
     * name among display name, nicename and login, "" if none is present, and null on a non-200
     * status or any exception.
     */
    public CompletableFuture<String> lookupSaaSUserName( String token ) {
        CompletableFuture<String> result = new CompletableFuture<String>();
        
        RpcWorkerPool.getInstance().add(() -> {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath(
                    "/wp-json/codetogether/restapi/v1/users/whoami");

            HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            CloseableHttpClient apacheHttpClient = null;

            try {
                URI targetURI = builder.build();
                HttpPost getMethod = new HttpPost(targetURI);
                HttpClientContext httpClientContext = setupProxies(clientBuilder, targetURI.toString());
                apacheHttpClient = clientBuilder.build();
                // Choosing the token inside the task means a null argument picks up the token
                // current at execution time, not at call time.
                getMethod.addHeader("Authorization", token == null ? "Bearer " + getToken() : "Bearer " + token);
                HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
                int statusCode = response.getStatusLine().getStatusCode();
                String jsonResponse = EntityUtils.toString(response.getEntity());
                JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
                if (statusCode != 200) {
                    // The body is read and parsed before this check, so a non-JSON error body goes
                    // to the catch block, which also completes with null.
                    result.complete(null);
                    return;
                }
                JsonObject data = responseObject.get("data").getAsJsonObject();
                // Starts as an empty string, so a user with none of the three fields resolves to
                // "" rather than null, and refreshSaaSUser's null check lets it through.
                String name = "";
                if( data.has("user_display_name"))
                    name = data.get("user_display_name").getAsString();
                if( ( name == null || name.length() == 0 ) && data.has("user_nicename"))
                    name = data.get("user_nicename").getAsString();
                if( ( name == null || name.length() == 0 ) && data.has("user_login"))
                    name = data.get("user_login").getAsString();
                result.complete(name);
            } catch( Exception e ) {
                CodeTogetherCore.log(e);
                result.complete(null);
            } finally{
                if( apacheHttpClient != null ) {
                    try {
                        apacheHttpClient.close();
                    } catch (IOException e) {
                        CodeTogetherCore.log(e);
                    }
                }
            }
        });
        return result;
    }

    /**
     * Treats the token as dot-separated segments, like a JWT. The text between the first and
     * second dot is base64url-decoded and parsed as JSON, and data.user.id becomes the user id.
     * For "aaa.bbb.ccc" only "bbb" is decoded. A token with fewer than two dots, or any decode or
     * shape error, leaves the id null.
     */
    private void calculateUserID() {
        tokenUserID = null;
        if( token != null ) {
            try {
                int loc1 = token.indexOf('.');
                if( loc1 >= 0 ) {
                    int loc2 = token.indexOf('.', loc1 + 1);
                    if( loc2 >= 0 ) {
                        // Uses the URL-safe decoder, which accepts payloads without "=" padding,
                        // so unpadded segments decode.
                        String payload = token.substring(loc1 + 1, loc2);
                        String txt = new String(Base64.getUrlDecoder().decode(payload), Charset.forName("UTF-8"));
                        JsonObject obj = JsonUtil.fromJson(txt).getAsJsonObject();
                        JsonObject user = obj.get("data").getAsJsonObject().get("user")
                                .getAsJsonObject();
                        // getAsString also accepts a numeric id, so a JSON number such as 42
                        // becomes "42".
                        tokenUserID = user.get("id").getAsString();
                    }
                }
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
        }
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getUserName(String defaultName) {
        if( userName == null || userName.length() == 0 || "Host".equals(userName) )
            return defaultName;
        
        return userName;
    }

    /**
     * Treats the change as a local event.
     */
    @Override
    public void setUserName(String userName) {
        setUserName(userName, true);        
    }
    
    @Override
    public void setUserName(String userName, boolean localEvent) {
        this.userName = userName;
        TeamSettings.getInstance().setSetting(SETTINGS_USERNAME, this.userName, localEvent);
        SettingsService.getInstance().storePrefToFile(PREF_USERNAME, userName);
    }

    /**
     * Fetches a one-time team code on the worker pool, with up to three retries.
     */
    public CompletableFuture<String> getSaaSTeamToken() {
        CompletableFuture<String> result = new CompletableFuture<String>();
        
        attemptSaaSTeamTokenRetrieval( result, 3);
        return result;
    }
    
    /**
     * Each attempt queues a new worker task. On status 200 with data.one_time_code the future
     * completes with the code. Otherwise, while retries is above zero, the task sleeps 10 seconds
     * on the worker thread and queues the next attempt. Starting from 3 this allows 4 attempts in
     * total, after which the future completes with null.
     */
    protected void attemptSaaSTeamTokenRetrieval( CompletableFuture<String> result, int retries ) {
        RpcWorkerPool.getInstance().add(() -> {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath(
                    "/wp-json/codetogether/store/users/teams/one-time-code");

            try {
                URI targetUri = builder.build();
                
                HttpClientBuilder clientBuilder = HttpClientBuilder.create();
                HttpClientContext httpClientContext = setupProxies(clientBuilder, targetUri.toString());
    
                CloseableHttpClient apacheHttpClient = clientBuilder.build();
                
                try {
                    HttpGet getMethod = new HttpGet(targetUri);
                    getMethod.addHeader("Authorization", "Bearer " + getToken());
    
                    HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
                    int statusCode = response.getStatusLine().getStatusCode();
                    String jsonResponse = EntityUtils.toString(response.getEntity());
                    JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
                    
                    if (statusCode == 200) {
                        JsonObject data = responseObject.get("data").getAsJsonObject();
                        
                        if( data.has("one_time_code")) {
                            result.complete(data.get("one_time_code").getAsString());
                            return;
                        }
                    }
                } finally {
                    apacheHttpClient.close();
                }
            } catch( Exception e ) {
                CodeTogetherCore.log(e);
            }
            
            // Failures and exceptions both reach this point, because the success path returns from
            // inside the try block.
            if( retries > 0 ) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
                attemptSaaSTeamTokenRetrieval(result, retries - 1);
            } else {
                result.complete(null);
            }
        });
    }

    /**
     * Blocking check of whether a one-time code belongs to a teammate, made with the caller's own
     * bearer token. It returns false immediately when not authenticated, returns the server's
     * "is_teammate" value on status 200, and returns false on 404 or after three unsuccessful
     * attempts.
     */
    public boolean validateSaaSTeamToken( String token ) {
        if (!isAuthenticated())
            return false;

        // Loops at most three times. A 200 response without "is_teammate", any status other than
        // 404, and any exception all fall through to another attempt.
        for( int retries = 0; retries < 3; retries++ ) {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath(
                    "/wp-json/codetogether/store/users/teams/is-teammate");
    
            try {
                URI targetUri = builder.build();
                
                HttpClientBuilder clientBuilder = HttpClientBuilder.create();
                HttpClientContext httpClientContext = setupProxies(clientBuilder, targetUri.toString());
    
                CloseableHttpClient apacheHttpClient = clientBuilder.build();
                
                try {
                    HttpPost postMethod = new HttpPost(targetUri);
                    postMethod.addHeader("Authorization", "Bearer " + getToken());
                    
                    JsonObject toSend = new JsonObject();
                    toSend.addProperty("code", token );
                    String toSendStr = toSend.toString();
                    HttpEntity requestEntity = new ByteArrayEntity(toSendStr.getBytes("UTF-8"), ContentType.APPLICATION_JSON);
                    postMethod.setEntity(requestEntity);
                    HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);
                    int statusCode = response.getStatusLine().getStatusCode();
                    String jsonResponse = EntityUtils.toString(response.getEntity());
                    JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
                    
                    if (statusCode == 200) {
                        
                        JsonObject data = responseObject.get("data").getAsJsonObject();
                    
                        if( data.has("is_teammate"))
                            return data.get("is_teammate").getAsBoolean();
                    }
                    // A 404 is a definite answer and ends the loop at once instead of retrying.
                    if( statusCode == 404 )
                        return false;
                } finally {
                    apacheHttpClient.close();
                }
            } catch( Exception e ) {
                CodeTogetherCore.log(e);
            }
            
            // The 10-second pause runs after failed attempts with index 1 or 2. A failure at index
            // 0 retries immediately.
            if( retries > 0 ) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
            }
        }
        return false;
    }

    public ProLevel getProDetected() {
        return proDetected;
    }
    
    public String getProRenewal() {
        return proRenewal;
    }

    /**
     * Starts a repeating deferred lookup of the user's teams. On status 200 the pro entries set
     * the pro state and every other team goes to lookupFuture. Any other status or error triggers
     * the shared backoff and reschedules the job with the backoff delay. Listeners get proDetected
     * once per successful lookup that found a pro entry.
     */
    public SaaSTeamsRequest lookupTeams( RecheckAccessHandle recheckAccessHandle ) {
        SaaSTeamsRequest request = new SaaSTeamsRequest();
        
        request.lookupJob = new DeferredTask() {
            @Override
            protected void run() {
                // Checked before any network work, so a job cancelled while it waited exits
                // without a request.
                if( isCanceled() )
                    return;

                URIBuilder builder = new URIBuilder();
                builder.setScheme("https").setHost(WS_HOSTNAME).setPath(
                        "/wp-json/codetogether/store/users/teamsV3");

                HttpClientBuilder clientBuilder = HttpClientBuilder.create();
                CloseableHttpClient apacheHttpClient = null;

                try {
                    URI uri = builder.build();
                    HttpClientContext httpClientContext = setupProxies(clientBuilder, uri.toString());

                    apacheHttpClient = clientBuilder.build();
                    try {
                        HttpGet getMethod = new HttpGet(uri);
                        getMethod.addHeader("Authorization", "Bearer " + getToken());
                        getMethod.addHeader("CTVersion", CodeTogetherCore.getVersion());

                        HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == 200) {
                            String jsonResponse = EntityUtils.toString(response.getEntity());
                            JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
                            JsonObject data = responseObject.get("data").getAsJsonObject();
                            
                            // Cleared before the loop, so the pro state reflects this response
                            // alone. When several pro entries are present, the last one in the
                            // array decides the result.
                            proDetected = ProLevel.None;
                            proRenewal = null;
                            
                            // extract teams
                            List<SaaSTeam> teams = new ArrayList<SaaSTeam>();
                            if (data.has("teams")) {
                                JsonArray teamsJson = data.get("teams").getAsJsonArray();
                                for (int i = 0; i < teamsJson.size(); i++) {
                                    JsonElement team = teamsJson.get(i);
                                    SaaSTeam decodedTeam = JsonUtil.fromJson(team, SaaSTeam.class );
                                    // Pro entries are consumed here and never appear in the team
                                    // list given to lookupFuture.
                                    if( "pro".equals(decodedTeam.type) ) {
                                        if( "active".equals(decodedTeam.status) ) {
                                            proDetected = ProLevel.Active;
                                            if( recheckAccessHandle != null )
                                                recheckAccessHandle.pro = ProLevel.Active;
                                        } else {
                                            proDetected = ProLevel.Expired;
                                            // The team's actions map must contain a "renew" entry
                                            // for the renewal link. If there is none, proRenewal
                                            // becomes null even though the state is Expired.
                                            proRenewal = decodedTeam.actions.get("renew");
                                            if( recheckAccessHandle != null )
                                                recheckAccessHandle.pro = ProLevel.Expired;
                                        }
                                    } else {
                                        teams.add(decodedTeam);
                                    }
                                }
                            }

                            // Re-checked after parsing so that a cancel during the request leaves
                            // lookupFuture incomplete, and listeners are not notified.
                            if( isCanceled() )
                                return;
                            
                            request.lookupFuture.complete(teams);
                            
                            if( proDetected != ProLevel.None ) {
                                synchronized (authListeners) {
                                    for( IAuthenticationListener next : authListeners ) {
                                        next.proDetected();
                                    }
                                }
                            }
                            return;
                        }
                    } finally {
                        if (apacheHttpClient != null)
                            apacheHttpClient.close();
                    }
                } catch (Exception e) {
                    if( CodeTogetherCore.isNetworkTracingToConsole() )
                        CodeTogetherCore.log(e);
                }
                
                // Runs on every unsuccessful pass, non-200 or exception, and raises the shared
                // backoff before the job schedules itself again.
                BackoffManager.triggerBackoff();
                
                if( isCanceled() )
                    return;
             
                // The job reschedules itself with the increased delay and repeats until it
                // succeeds or is cancelled.
                schedule(BackoffManager.getCurrentBackoff());
            }
        };
        
        // The first run also waits for the current backoff, so lookups started after earlier
        // failures are delayed as well.
        request.lookupJob.schedule(BackoffManager.getCurrentBackoff());
        
        return request;
    }

    @Override
    public String getSystemID() {
        return systemID;
    }
    
    public static AuthenticationService getInstance() {
        return instance;
    }

    /**
     * Returns the URL unchanged, as an already-completed future, when it is not a hosted-service
     * URL or no token is held. Otherwise it requests a sign-on code and, if one arrives, wraps the
     * path in a /signon URL with "code" and "redirect_to" parameters.
     */
    public CompletableFuture<URL> prepareBrowserSaaSURL(String url) throws MalformedURLException {
        final URL baseURL = new URL(url);
        
        // The URL must be well formed even on the early-return path, because the URL constructor
        // above throws MalformedURLException first.
        if (!url.contains("pairhub.example/") || !isAuthenticated())
            return CompletableFuture.completedFuture(baseURL);

        CompletableFuture<URL> result = new CompletableFuture<URL>();
        generateSaaSRedirectCode().thenAccept(code -> {
            if (code != null) {
                // convert to signon url
                int loc = url.indexOf("pairhub.example/");
                loc += "pairhub.example".length();
                String path = url.substring(loc);

                try {
                    URIBuilder builder = new URIBuilder();
                    // Any query or fragment after the host is kept inside the redirect_to value,
                    // and URIBuilder encodes it.
                    builder.setScheme("https").setHost(WS_HOSTNAME).setPath("/signon").setParameter("code", code).setParameter("redirect_to", path );
                    result.complete(builder.build().toURL());
                    return;
                } catch (Exception e) {
                    CodeTogetherCore.log(e);
                }
            }

            result.complete(baseURL);
        });
        return result;
    }

    /**
     * Requests a sign-on code on the worker pool. The future gets the code from data.code on
     * status 200, and null on any other status or when the field is missing.
     */
    public CompletableFuture<String> generateSaaSRedirectCode() {
        CompletableFuture<String> result = new CompletableFuture<String>();
        RpcWorkerPool.getInstance().add(() -> {
            URIBuilder builder = new URIBuilder();
            builder.setScheme("https").setHost(WS_HOSTNAME).setPath("/wp-json/codetogether/signon/code/generate" );            

            try {
                HttpClientBuilder clientBuilder = HttpClientBuilder.create();
                HttpClientContext httpClientContext = setupProxies(clientBuilder, builder.build().toString());

                // Set after setupProxies, so these shorter 5 s connect and 3 s socket timeouts
                // replace its 30 s and 12 s defaults for this one call.
                RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
                requestConfigBuilder.setConnectTimeout(5000);
                requestConfigBuilder.setSocketTimeout(3000);

                RequestConfig configBuilder = requestConfigBuilder.build();
                clientBuilder.setDefaultRequestConfig(configBuilder);

                CloseableHttpClient apacheHttpClient = clientBuilder.build();

                try {
                    HttpPost postMethod = new HttpPost(builder.build());
                    postMethod.addHeader("Authorization", "Bearer " + getToken());
    
                    HttpResponse response = apacheHttpClient.execute(postMethod, httpClientContext);

                    int statusCode = response.getStatusLine().getStatusCode();

                    String jsonResponse = EntityUtils.toString(response.getEntity());
                    JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);
                    // An early return still passes through the finally block, which completes the
                    // future with null.
                    if (statusCode != 200)
                        return;
                    
                    JsonObject data = responseObject.get("data").getAsJsonObject();
                    if( !data.has("code"))
                        return;
                        
                    result.complete(data.get("code").getAsString());
                } finally {
                    apacheHttpClient.close();
                    // Guarantees completion after the client is created: a non-200 status, a
                    // missing code or an exception during the request all resolve to null.
                    if( !result.isDone())
                        result.complete(null);
                }
                return;
            } catch (Exception e) {
                CodeTogetherCore.log(e);
            }
        });
        
        return result;
    }

    /**
     * Re-validates the stored token against whoami, then rebuilds the session and rechecks team
     * access in each container, showing one summary popup per container. Nothing happens on a
     * private edge server or without a token.
     */
    public void refreshSaaSUser() {
        if( CodeTogetherURLService.isPrivateEdgeServer() )
            return;
        
        if( token == null )
            return;

        // Captured before the lookup, because the logout inside the callback clears the token
        // field, and this copy is what storeToken writes back.
        String currentToken = token;
        
        lookupSaaSUserName( token ).thenAccept(userName -> {
            if( userName == null )
                return;
            
            // Logging out first sends listeners and the session manager a logged-out event before
            // the token is stored again.
            if( isAuthenticated() )
                logout();
            // Resets the shared backoff, so team lookups started by the recheck below are not held
            // back by earlier failures.
            BackoffManager.resetBackoff();
            storeToken(currentToken, userName);
            
            // recheck teams access
            for( TeamContainer nextContainer : TeamContainerManager.getInstance().getContainers() ) {
                // Containers without a manager are skipped and get no recheck and no popup.
                if( nextContainer.getManager() != null ) {
                    RecheckAccessHandle handle = new RecheckAccessHandle();
                    handle.authenticated = true;
                    handle.user = userName;
                    
                    nextContainer.getManager().resetTeamConnection(true, handle);
                    // The summary is built only after the recheck future completes, when pro,
                    // teamAccess and the team lists on the handle hold their final values.
                    handle.recheckAccessFuture.thenAccept(_void -> {
                        // create display message
                        String message = "You are logged in as " + userName + ".\n";
                        
                        switch( handle.pro ) {
                        case None:
                            message += "Pro access was not detected.\n";
                            break;
                        case Active:
                            message += "Pro access was detected, excellent!\n";
                            break;
                        case Expired:
                            message += "Pro access is expired.\n";
                            break;
                        }
                        
                        // With both lists empty, only the single "not detected" line is added,
                        // whatever teamAccess holds. Otherwise each active team and then each
                        // expired team gets its own line.
                        if( handle.teams.isEmpty() && handle.expiredTeams.isEmpty() ) {
                            message += "Teams access was not detected.\n";
                        } else {
                        
                            if( !handle.teamAccess )
                                message += "Teams access was not detected.\n";
                            
                            if( !handle.teams.isEmpty() ) {
                                for( String next : handle.teams )
                                    message += "Active team: " + next + "\n";
                            }
                            
                            if( !handle.expiredTeams.isEmpty() ) {
                                for( String next : handle.expiredTeams )
                                    message += "Expired team: " + next + "\n";
                            }
                        }
                        
                        String popupMessage = message;
                        // The message is copied to an effectively final variable for the lambda,
                        // and the notification is shown on the UI thread, since this callback runs
                        // on whatever thread completed the future.
                        UIUtils.runInUIAsync( () -> {
                            CodeTogetherNotifier.showInfo(popupMessage, nextContainer.getProject(), true);
                        });
                    });
                }
            }
        });
    }
}
