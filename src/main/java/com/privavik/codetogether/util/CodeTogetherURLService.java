/*
 * Resolves the CodeTogether backend address and finds the management service base address through
 * it. The backend comes from a stored preference, else the onpremises.txt resource or the
 * codetogether.url environment variable, else a built-in default. Discovery sends a GET to the
 * backend's /ct-url path and reads "url" from the JSON reply. getManagementServiceBaseURL shares
 * one static future among all callers, filled by a background loop on RpcWorkerPool that retries
 * with growing waits. reset restarts that loop and passes the new result on to holders of the old
 * future.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.google.gson.JsonObject;
import com.intellij.openapi.application.ApplicationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class CodeTogetherURLService {

    /**
     * True only when the system property, or failing that the same-named environment variable, is
     * exactly "true". It is read once, at class load.
     */
    private static final boolean privateBackend = "true".equals(System.getProperty("codetogether.private.backend.url", System.getenv("codetogether.private.backend.url")));

    /**
     * Set as a side effect of getURL when no preference is stored, so isOnPremisesURLTrustAll
     * returns false until getURL has stored a non-null value here.
     */
    private static String onPremisesUrl;

    /**
     * Null until the first lookup; after that, the one future shared by every caller.
     */
    private static CompletableFuture<String> managementURL = null;
    /**
     * Holds the running flag of the current lookup loop. It stays set after that loop ends, so
     * lookupManagementServiceURL starts no new loop until reset clears it.
     */
    private static AtomicBoolean lookingUpManagementServiceURL;

    public static String readOnPremisesURL() {
        try {
            // A missing resource makes the reader constructor throw, and the catch turns that into
            // null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(IDEClientService.class.getClassLoader().getResourceAsStream("onpremises.txt")));
            try {
                String urlFromFile = reader.readLine();
                if (urlFromFile != null && urlFromFile.trim().length() > 0) {
                    return urlFromFile;
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            //ignore it
        }
        return null;
    }

    public static boolean isOnPremisesURLTrustAll() {
        try {
            if (onPremisesUrl != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(IDEClientService.class.getClassLoader().getResourceAsStream("onpremises-trustall.txt")));
                try {
                    String valueInFile = reader.readLine();
                    if (valueInFile != null && valueInFile.trim().length() > 0) {
                        // The comparison uses the untrimmed line, so a value with surrounding
                        // spaces is not read as true.
                        return "true".equals(valueInFile);
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (Exception e) {
            //ignore it
        }
        return false;
    }

    /**
     * To get the management service base url from the service. We are wasting
     * time doing the call so lets cache the URL and share it among all users'
     * calls.
     */
    public static CompletableFuture<String> getManagementServiceBaseURL() {
        // force location of the service like behind a proxy
        if (System.getProperty("com.privavik.codetogether.ws.host", System.getenv("com.privavik.codetogether.ws.host")) != null) {
            // The override skips discovery entirely. The system property takes precedence over the
            // environment variable of the same name.
            return CompletableFuture.completedFuture(System.getProperty("com.privavik.codetogether.ws.host", System.getenv("com.privavik.codetogether.ws.host")));
        }

        // verify if we have a managementURL
        if (managementURL != null) {
            return managementURL;
        }

        // The synchronized lookup assigns managementURL before it returns, so the return below has
        // a future to hand back.
        lookupManagementServiceURL();

        return managementURL;
    }

    public static String getURL() {
        String url = privateBackend ? "https://privavik.codetogether.com" : "https://go.codetogether.com";
        // if there is a URL stored in the preferences use it before discovery
        String urlFromPref = SettingsService.getInstance().getPreference("codetogether.backend.url", null);
        // A stored preference wins. Without one, the codetogether.url environment variable beats
        // the on-premises file, which beats the default.
        if (urlFromPref != null) {
            url = urlFromPref;
        }
        // env variable lookup
        if (urlFromPref == null) { // file or env
            onPremisesUrl = readOnPremisesURL();
            if (onPremisesUrl != null) {
                url = onPremisesUrl;
            }
            url = System.getenv("codetogether.url") != null ? System.getenv("codetogether.url") : url;
        }

        return url;
    }

    public static boolean isPrivateEdgeServer() {
        String url = getURL();
        // The server counts as private unless one of the known public host names appears after the
        // start of the URL, or the URL starts with the locator prefix.
        return url.indexOf("go-staging.edge.codetogether.com") <= 0 && url.indexOf("go.codetogether.com") <= 0 && !url.startsWith("https://locator.edge.codetogether.com") && url.indexOf("privavik.codetogether.com") <= 0;
    }

    public static boolean isCodeTogetherSaaSDeployment() {
        // FORCE_TEAM_PUBLIC_MODE makes any server count as a SaaS deployment.
        return TeamContainer.FORCE_TEAM_PUBLIC_MODE || !isPrivateEdgeServer();
    }

    public static String getOrigin() {
        try {
            String url = getURL();
            URI codetogetherURL = new URI(url);
            // Returns only the host part; an unparseable URL is logged and gives null.
            return codetogetherURL.getHost();
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }
        return null;
    }

    public synchronized static void reset() {
        // Nothing to restart before the first lookup has created the future.
        if (managementURL == null) {
            // hasn't run yet
            return;
        }
        if (lookingUpManagementServiceURL != null) {
            // Clearing the flag makes the old loop stop and makes any request it has in flight
            // discard its response.
            lookingUpManagementServiceURL.set(false);
            lookingUpManagementServiceURL = null;
        }

        CompletableFuture<String> previous = managementURL;
        managementURL = null;
        lookupManagementServiceURL();
        // Callers still holding the old future get the newly discovered URL once the new lookup
        // completes.
        managementURL.thenAccept(previous::complete);
    }

    private synchronized static void lookupManagementServiceURL() {
        // A second call while a loop flag exists returns at once and leaves managementURL
        // unchanged.
        if (lookingUpManagementServiceURL != null) {
            return; // currently looking up
        }

        AtomicBoolean running = new AtomicBoolean(true);
        lookingUpManagementServiceURL = running;
        managementURL = new CompletableFuture<>();
        RpcWorkerPool.getInstance().add(() -> {
            // The wait doubles before each sleep: 2 s, 4 s, 8 s, 16 s, 32 s, then 64 s, where it
            // stays because 64000 is not below 60000.
            int progressiveBackoff = 1000;

            // The loop runs until lookupManagementURL clears the flag after a 200 reply, or until
            // reset clears it. Even after success, the loop sleeps once more before it sees the
            // cleared flag.
            while (running.get()) {
                // check to see if we can talk with the service
                try {
                    String baseUrl = getURL();
                    if (baseUrl == null) // stop instead of retrying forever without a URL
                    {
                        return;
                    }
                    // Stops the loop once the IDE application has been disposed.
                    if(ApplicationManager.getApplication().isDisposed()) {
                        return;
                    }
                    // Reads the static field on each pass, so the loop completes whichever future
                    // is current.
                    lookupManagementURL(running, baseUrl, managementURL);
                } catch (Exception e) {
                    // Network and parse errors are logged only at debug level, and the loop
                    // retries after the wait.
                    CodeTogetherCore.getConnectionLogger().debug(e.toString());
                }
                try {
                    // we failed so just wait a little longer
                    if (progressiveBackoff < 60000) {
                        progressiveBackoff *= 2;
                    }

                    Thread.sleep(progressiveBackoff);
                } catch (Exception e) {
                    // ignore any error here
                }
            }
        });

    }

    public static CompletableFuture<String> getInviteManagementURL(String inviteURL) {
        // An invite on the configured backend reuses the shared cached lookup.
        if (inviteURL.startsWith(getURL())) {
            return getManagementServiceBaseURL();
        }

        CompletableFuture<String> result = new CompletableFuture<>();
        RpcWorkerPool.getInstance().add(() -> {
            try {
                // The search for '/' starts after the scheme, so baseURL keeps the scheme and host
                // and drops the path. If there is no further slash, substring throws and the
                // result is null.
                int loc = inviteURL.indexOf('/', "https://".length() + 1);
                String baseURL = inviteURL.substring(0, loc);
                // A null flag means a single attempt with no retry loop. A non-200 reply leaves
                // result incomplete, and the check below then completes it with null.
                lookupManagementURL(null, baseURL, result);
                if (!result.isDone()) {
                    result.complete(null);
                }
            } catch (Exception e) {
                CodeTogetherCore.log(e);
                result.complete(null);
            }
        });
        return result;
    }

    /**
     * Completes the future only after a 200 reply: with the "url" value minus any trailing slash,
     * or with null when the reply has no "url". It also clears the running flag when one is given.
     * Any other status, or a cleared flag, returns without touching the future.
     */
    protected static void lookupManagementURL(AtomicBoolean running, String baseUrl, CompletableFuture<String> future) throws IOException, ClientProtocolException {
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();

        // Proxy settings are chosen for the exact address being requested.
        HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, baseUrl + "/ct-url");
        CloseableHttpClient apacheHttpClient = clientBuilder.build();
        try {
            HttpGet getMethod = new HttpGet(baseUrl + "/ct-url");
            CodeTogetherCore.getConnectionLogger().debug("Trying to talk with: " + baseUrl + "/ct-url");
            HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
            int statusCode = response.getStatusLine().getStatusCode();
            // The flag is checked after the request, so a reset that happens during the call
            // discards this response.
            if (running != null && !running.get()) {
                return;
            }

            if (statusCode != 200) {
                // failed talking to the service so wait a little
                // and try to talk to the service again
                return;
            }

            String jsonResponse = EntityUtils.toString(response.getEntity());
            JsonObject responseObject = JsonUtil.fromJson(jsonResponse, JsonObject.class);

            if (responseObject.has("url")) {
                String url = responseObject.get("url").getAsString();
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                future.complete(url);
                if (running != null) {
                    running.set(false);
                }
            } else {
                future.complete(null);
                if (running != null) {
                    running.set(false);
                }
            }

        } finally {
            // The client is closed on every path, including when execute or parsing throws.
            apacheHttpClient.close();
        }
    }
}
