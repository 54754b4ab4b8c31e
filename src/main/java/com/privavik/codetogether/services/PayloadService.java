/*
 * Moves large payloads for one session over HTTP(S) to an endpoint derived from the session's
 * WebSocket URL. upload picks a random ID, returns it at once and POSTs the body on a new thread,
 * so callers never learn whether it succeeded. download GETs by ID on the calling thread, reports
 * progress through ProgressCallback, and returns the body or null. Both build a fresh Apache HTTP
 * client with proxy setup and a 30-second connect timeout, and both send a ctstickiness header
 * built from the session ID.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.util.RandomString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Supplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Downloads and uploads payloads (big structured data objects) for a given
 * session.
 */
public class PayloadService {

    /**
     * Static, so all instances draw payload IDs from one generator.
     */
    private static final RandomString payloadIdGenerator = new RandomString(16);

    private final Supplier<String> wsURLProvider;

    private final String sessionId;

    private String baseUrl;

    /**
     * Sent as a query parameter on uploads only. It may be null and can be replaced through
     * setOobId.
     */
    private String oobId;

    public PayloadService(Supplier<String> wsURLProvider, String sessionId) {
        this(wsURLProvider, sessionId, null);
    }
    
    public PayloadService(Supplier<String> wsURLProvider, String sessionId, String oobId) {
        this.wsURLProvider = wsURLProvider;
        this.sessionId = sessionId;
        this.oobId = oobId;
    }

    /**
     * Uploads the payload in background.
     * 
     * @param payload The payload.
     * @return An unique identifier of the payload after the upload process
     *         initiation. The identifier can be used to download the payload.
     */
    public String upload(String payload) {
        String payloadId = payloadIdGenerator.nextString();

        logDebug("Starting to upload payload with id " + payloadId);

        new Thread(() -> {
            // If the base URI cannot be formed, the thread just ends; getBaseUri has already
            // logged the error.
            URI baseUri = getBaseUri();
            if (baseUri == null) {
                return;
            }

            HttpClientBuilder clientBuilder = HttpClientBuilder.create();

            HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, getBaseUrl());

            int connectTimeout = 30_000;
            // In Apache HttpClient a value of 0 means no limit on waiting for a connection from
            // the pool.
            int connectionRequestTimeout = 0;
            logDebug(
                "Timeouts: connect timeout = " + connectTimeout + ", connection request timeout = " + connectionRequestTimeout);
            clientBuilder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout).build());
            // The client is closed after each request. Any exception is only logged, so the
            // returned ID may name a payload that never arrived.
            try (CloseableHttpClient apacheHttpClient = clientBuilder.build()) {
                URI requestUri = new URIBuilder(baseUri) //
                .addParameter("payloadId", payloadId) //
                .addParameter("oobId", oobId) //
                .build();
                HttpPost postMethod = new HttpPost(requestUri);
                postMethod.addHeader("ctstickiness", CodeTogetherCore.prepareStickinessHeader(this.sessionId));
                logDebug("Starting to upload payload " + payloadId + " to " + requestUri);
                postMethod.setEntity(new StringEntity(payload, ContentType.DEFAULT_BINARY));
                apacheHttpClient.execute(postMethod, httpClientContext);

            } catch (Exception e) {
                logError("Encountered a problem during uploading payload " + payloadId, e);
            }
        }).start();

        return payloadId;
    }

    /**
     * Downloads the payload in foreground.
     * 
     * @param payloadId The unique identifier of the payload.
     * @return The payload.
     */
    public String download(String payloadId, int totalSize, ProgressCallback callback) {

        logDebug("Starting to download payload with id " + payloadId + " with size " + totalSize);

        HttpClientBuilder clientBuilder = HttpClientBuilder.create();

        // The base URI is built before the client is configured, so an unparsable URL returns null
        // early.
        URI baseUri = getBaseUri();
        if (baseUri == null) {
            logDebug("Could not get a base URL");
            return null;
        }
        HttpClientContext httpClientContext = AuthenticationService.setupProxies(clientBuilder, getBaseUrl());

        int connectTimeout = 30_000;
        int connectionRequestTimeout = 0;
        logDebug(
            "Timeouts: connect timeout = " + connectTimeout + ", connection request timeout = " + connectionRequestTimeout);
        clientBuilder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectionRequestTimeout).build());

        try (CloseableHttpClient apacheHttpClient = clientBuilder.build()) {
            URI requestUri = new URIBuilder(baseUri) //
            .addParameter("payloadId", payloadId) //
            .build();
            logDebug("Starting to download payload " + payloadId + " from " + requestUri);
            HttpGet getMethod = new HttpGet(requestUri);
            getMethod.addHeader("ctstickiness", CodeTogetherCore.prepareStickinessHeader(this.sessionId));
            HttpResponse response = apacheHttpClient.execute(getMethod, httpClientContext);
            int statusCode = response.getStatusLine().getStatusCode();
            // Non-2xx statuses return null without calling any callback method.
            if (statusCode < 200 || statusCode >= 300) {
                logDebug("Download of payload " + payloadId + " failed with status " + statusCode);
                return null;
            }
            // started() runs after a successful response arrives, before the body is read.
            callback.started();
            InputStream contentInput = response.getEntity().getContent();
            OutputStream contentOutput = new ByteArrayOutputStream();
            int chunkSizeMax = 4096;
            // Reads in chunks of one percent of the expected size, but never less than 4096 bytes.
            // A 1,000,000-byte payload reads 10,000 bytes at a time; a 100,000-byte payload reads
            // 4096.
            int chunkSize = Math.max(totalSize / 100, chunkSizeMax);
            logDebug("Chunk size = " + chunkSize);
            byte[] data = new byte[chunkSize];
            int totalProgress = 0;
            int read;
            float downloadStage = 0.25f;
            while ((read = contentInput.read(data, 0, data.length)) != -1) {
                contentOutput.write(data, 0, read);
                // updated receives the byte count of each read, not a running total.
                callback.updated(read);
                totalProgress += read;
                double downloadProgress = (double) totalProgress / (double) totalSize;
                // Logs at each quarter of totalSize. Only one stage advances per read, so a read
                // that jumps past several quarters logs just the first, and the others are logged
                // on later reads.
                if (downloadProgress >= downloadStage) {
                    logDebug("Reached " + (downloadStage * 100.f) + "% of payload " + payloadId);
                    downloadStage += 0.25f;
                }
            }
            callback.finished();
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            return contentOutput.toString();
        } catch (Exception e) {
            logError("Encountered a problem during downloading payload " + payloadId, e);
            return null;
        }
    }

    public void setOobId(String oobId) {
        this.oobId = oobId;
    }

    
    public String getOobId() {
        return oobId;
    }

    /**
     * started and finished do nothing by default; only updated must be implemented.
     */
    public interface ProgressCallback {

        default void started() {

        }

        void updated(double read);

        default void finished() {

        }

    }

    private String getBaseUrl() {
        if (baseUrl == null) {
            baseUrl = wsURLProvider.get();
            baseUrl = baseUrl.replace("wss:", "https:").replace("ws:", "http:");
            baseUrl += "/" + sessionId + "/payload";
        }
        return baseUrl;
    }

    /**
     * Returns null when the URL will not parse, after logging the exception.
     */
    private URI getBaseUri() {
        URI baseUri;
        try {
            baseUri = new URI(getBaseUrl());
        } catch (URISyntaxException e) {
            CodeTogetherCore.log(e);
            return null;
        }
        return baseUri;
    }

    private void logDebug(String message) {
        CodeTogetherCore.getConnectionLogger().debug("[PAYLOAD] " + message);
    }

    private void logError(String message, Throwable e) {
        CodeTogetherCore.getConnectionLogger().error("[PAYLOAD] " + message, e);
    }

}
