/*
 * Client for the gateway's HTTP API that registers this endpoint, checks health, lists, fetches
 * and updates tunnels, and builds signed websocket command strings. Every request goes through
 * makeHttpCall, which builds a new Apache HttpClient with proxy settings and 90-second timeouts.
 * It joins the path onto the configured gateway and turns error statuses into GMSServiceError
 * codes. Signed calls take an authorization header from createHmacHeader, which signs the full URL
 * and method with the token and the apiKey field. register must run before any signed call,
 * because it loads, checks or obtains that key and then saves it to disk. register and
 * updateTunnel retry failed calls with 30-second sleeps.
 */
package com.torbetix.was.mvsa.smartendpointclient.service.impl;

import com.torbetix.security.logging.SecureLogger;
import com.torbetix.was.mvsa.smartendpointclient.config.ConfigData;
import com.torbetix.was.mvsa.smartendpointclient.data.Tunnel;
import com.torbetix.was.mvsa.smartendpointclient.gms.GMSServiceException;
import com.torbetix.was.mvsa.smartendpointclient.gms.HTTPHeader;
import com.torbetix.was.mvsa.smartendpointclient.gms.HTTPMethod;
import com.torbetix.was.mvsa.smartendpointclient.service.GMSService;
import com.torbetix.was.mvsa.smartendpointclient.utility.DateConverter;
import com.torbetix.was.mvsa.smartendpointclient.utility.FileUtil;
import com.torbetix.was.mvsa.smartendpointclient.utility.HmacRequestSigner;
import com.torbetix.was.mvsa.smartendpointclient.utility.HttpClientUtil;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class GMSServiceImpl implements GMSService {

    private static final SecureLogger LOG = SecureLogger.getLogger(GMSServiceImpl.class);
    /**
     * The same file name is written to both the local file and the temp file, and read back from
     * them in that order.
     */
    static final String API_KEY_FILE_NAME = ".mvsa_api_key";
    // A saved key of this value stands for no key
    private static final String PLACEHOLDER_API_KEY = "0000000000";
    
    private final ConfigData configData;
    /**
     * Set only by register. createHmacHeader signs with whatever value this field holds when it is
     * called.
     */
    private String apiKey;

    /**
     * The key check in register allows three retries after the first try, so up to four calls.
     * Registration and updateTunnel stop after three calls in total.
     */
    private static final int ATTEMPT_COUNT = 3;
    /**
     * In seconds; each sleep multiplies it by 1000 for Thread.sleep.
     */
    private static final int RETRY_INTERVAL = 30;

    /**
     * All three are in milliseconds (90 000 ms): the time to connect, to lease a connection, and
     * to wait between reads on the socket.
     */
    private static final int CONNECT_TIMEOUT = 90 * 1000;
    private static final int CONNECT_REQUEST_TIMEOUT = 90 * 1000;
    private static final int CONNECT_SOCKET_TIMEOUT = 90 * 1000;

    /**
     * Package-private; this constructor builds its own ConfigData instead of taking one.
     */
    GMSServiceImpl() {
        this.configData = new ConfigData();
    }

    public GMSServiceImpl(ConfigData configData) {
        this.configData = configData;
    }

    @Override
    public String healthCheck() throws GMSServiceException {
        // Sent without an authorization header, so it does not depend on register having run.
        String response = makeHttpCall("/health", HTTPMethod.GET, null);
        LOG.debug("Health check completed: {}", response);
        return response;
    }

    /**
     * Loads the saved key and, if there is one, checks it with a signed tunnel listing. If the
     * server rejects the key, it is dropped and the endpoint registers again. If there is no key,
     * a PUT to the token path obtains one from the response's api_key field. If the key is valid,
     * the same PUT is signed and only updates the version. The key is saved at the end in every
     * case that does not throw.
     */
    @Override
    public void register() throws GMSServiceException {
        boolean isReregister = false;
        apiKey = getEndpointApiKey();
        int failureCount = 0;
        // Treated exactly like a missing file, so the flow goes on to first-time registration.
        if (PLACEHOLDER_API_KEY.equals(apiKey)) {
            apiKey = null;
        }
        if (apiKey != null) {
            // check if API key is valid
            while (true) {
                try {
                    // Used only as a probe: the request is signed with the loaded key, so success
                    // shows the key is accepted. The tunnel list is thrown away.
                    getTunnels();
                    break;
                } catch (GMSServiceException e) {
                    // A skewed clock makes every signed request fail, so this error is rethrown at
                    // once instead of being retried or taken as a bad key.
                    if (GMSServiceException.GMSServiceError.CLOCK_OUT_OF_SYNC == e.getErrorCode()) {
                        throw e;
                    } else if (GMSServiceException.GMSServiceError.AUTHORIZATION_FAILURE == e.getErrorCode()) {
                        LOG.info("Saved api key does not match. Trying to register again");
                        // Clearing the key sends control into the first-time branch below.
                        // isReregister makes that branch try only once.
                        apiKey = null;
                        isReregister = true;
                        break;
                    } else if (failureCount < ATTEMPT_COUNT) {
                        LOG.info("Error connecting to gateway {}. Retrying in 30 seconds", e.getMessage());
                        try {
                            Thread.sleep(RETRY_INTERVAL * 1000);
                            failureCount++;
                        } catch (InterruptedException ex) {
                            throw new GMSServiceException(ex.getMessage());
                        }
                    } else {
                        throw e;
                    }

                }
            }
        }
        // Reset so the registration loop counts its own failures separately from the key check.
        failureCount = 0;
        String endpointToken = this.configData.getToken();
        Map<String, Object> entity = new HashMap<>();
        entity.put("version", this.configData.getVersion());
        // This PUT is unsigned, and its body carries only the version. A 2xx response without
        // api_key is treated as a failure and retried like one.
        if (apiKey == null) { // first time registration
            while (true) {
                try {
                    LOG.info("Registering Smart Endpoint");
                    String response = makeHttpCall("/" + endpointToken, HTTPMethod.PUT, entity);
                    Map<String, Object> responseEntity = responseToMap(response);
                    LOG.debug("Registration complete");
                    Object apiKeyObj = responseEntity.get("api_key");
                    if (apiKeyObj == null) {
                        throw new GMSServiceException("Failed to retrieve api key");
                    }
                    apiKey = apiKeyObj.toString();
                    break;
                } catch (Exception e) {
                    // A conflict saying the endpoint is already registered is final, so it skips
                    // the retry logic.
                    if ((e instanceof GMSServiceException gmsEx)
                            && GMSServiceException.GMSServiceError.ENDPOINT_ALREADY_REGISTERED == gmsEx
                                    .getErrorCode()) {
                        throw gmsEx;
                    }
                    failureCount++;
                    // The count is raised before the test, so there are at most three attempts:
                    // failures at counts 1 and 2 sleep, and the third throws. During
                    // re-registration the first failure throws.
                    if (failureCount < ATTEMPT_COUNT && !isReregister) {
                        LOG.warn("Failed to register smart endpoint. Retrying in 30 seconds", e);
                        try {
                            Thread.sleep(RETRY_INTERVAL * 1000);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag before converting the interruption into
                            // a GMSServiceException.
                            Thread.currentThread().interrupt();
                            throw new GMSServiceException(e1.getMessage());
                        }
                    } else {
                        throw e;
                    }
                }
            }
            LOG.info("Smart Endpoint registration successful");
        } else {
            // The saved key was accepted, so the version update is signed with it. A failure here
            // is only logged, and register still completes.
            try {
                LOG.debug("Updating endpoint version: {}", this.configData.getVersion());
                String path = "/" + endpointToken;
                String authHeader = createHmacHeader(makeURL(path), HTTPMethod.PUT);
                makeHttpCall(path, HTTPMethod.PUT, entity, HTTPHeader.createAuthHeader(authHeader));
            } catch (Exception e) {
                LOG.warn("Failed to update endpoint version", e);
            }
        }
        LOG.debug("Smart Endpoint registered");

        try {
            // Runs after both branches, so even an unchanged key is written again. If saving
            // fails, register still completes and only logs a warning.
            saveEndpointApiKey(apiKey);
        } catch (Exception e) {
            LOG.warn("Failed to save API key", e);
        }
    }

    @Override
    public List<Tunnel> getTunnels() throws GMSServiceException {
        // Gives a path of the form /<token>/tunnels. It is signed with the same GET method that is
        // then sent.
        String path = "/" + this.configData.getToken() + "/tunnels";
        String authHeader = createHmacHeader(makeURL(path), HTTPMethod.GET);
        String response = makeHttpCall(path, HTTPMethod.GET, null, HTTPHeader.createAuthHeader(authHeader));
        // A body that does not parse as a tunnel list becomes HTTP_RESPONSE_PARSE_FAILED.
        return responseToTunnels(response);
    }

    @Override
    public Tunnel getTunnel(String refId) throws GMSServiceException {
        String path = "/" + this.configData.getToken() + "/tunnels/" + refId;
        // Any failure, including a GMSServiceException from signing or from the call, is wrapped
        // in a new GMSServiceException.
        try {
            String authHeader = createHmacHeader(makeURL(path), HTTPMethod.GET);
            String response = makeHttpCall(path, HTTPMethod.GET, null, HTTPHeader.createAuthHeader(authHeader));
            return HttpClientUtil.jsonToObject(response, Tunnel.class);
        } catch (Exception e) {
            throw new GMSServiceException(e);
        }
    }

    @Override
    public void updateTunnel(Tunnel tunnel) throws GMSServiceException {
        // A null tunnel is ignored, and nothing is sent.
        if (tunnel == null) return;

        String path = "/" + this.configData.getToken() + "/tunnels/" + tunnel.getRef_id();
        String authHeader = createHmacHeader(makeURL(path), HTTPMethod.PATCH);
        int failureCount = 0;
        while (true) {
            try {
                makeHttpCall(path, HTTPMethod.PATCH, tunnel, HTTPHeader.createAuthHeader(authHeader));
                LOG.debug("Updated tunnel: {}", tunnel.getRef_id());
                break;
            } catch (Exception e) {
                failureCount++;
                // The count is raised before the test, so there are at most three PATCH attempts
                // with a 30-second sleep between them; the third failure is rethrown.
                if (failureCount < ATTEMPT_COUNT) {
                    LOG.warn("Failed to update tunnel " + tunnel.getRef_id() + " Retrying in 30 seconds", e);
                    try {
                        Thread.sleep(RETRY_INTERVAL * 1000);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw new GMSServiceException(e1.getMessage());
                    }
                } else {
                    throw e;
                }
            }
        }

    }

    /**
     * Sends one request and returns the response body as a UTF-8 string. Statuses of 300 or above
     * become GMSServiceException with an error code: 401/403 give CLOCK_OUT_OF_SYNC or
     * AUTHORIZATION_FAILURE, 409 may give ENDPOINT_ALREADY_REGISTERED, and anything else gives
     * GMS_API_INVOKE_FAILED with the body. Other exceptions are wrapped.
     */
    String makeHttpCall(String path, HTTPMethod httpMethod, Object entity, HTTPHeader... headers)
            throws GMSServiceException {
        String url = null;
        // A null or empty path returns an empty string without opening a client.
        if (path == null || path.isEmpty()) return "";
        // A new client is built for each call and closed when the try block exits, so no
        // connection is reused between calls.
        try (CloseableHttpClient httpClient = createHttpClient()) {
            url = makeURL(path);
            HttpRequestBase httpRequest = HttpClientUtil.getHttpRequest(url, httpMethod, entity);
            for (HTTPHeader header : headers) {
                httpRequest.setHeader(header.getKey(), header.getValue());
            }
            // Set after the caller's headers, so it replaces any Content-Type the caller passed.
            HTTPHeader jsonHeader = HTTPHeader.createContentTypeJsonHeader();
            httpRequest.setHeader(jsonHeader.getKey(), jsonHeader.getValue());
            try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
                int status = getStatusFromResponse(response);
                if (status >= 300) {
                    if (status == 401 || status == 403) {
                        // A rejected request is first checked for clock skew against the server's
                        // Date header; only if the clocks agree is it reported as an authorization
                        // failure.
                        String serverDate = compareClock(response);
                        if (serverDate != null) {
                            throw new GMSServiceException(GMSServiceException.GMSServiceError.CLOCK_OUT_OF_SYNC,
                                    serverDate);
                        }
                        throw new GMSServiceException(GMSServiceException.GMSServiceError.AUTHORIZATION_FAILURE);

                    } else if (status == 409) {
                        String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // Matched as a plain substring of the body, so a change in the server's
                        // wording would fall through to GMS_API_INVOKE_FAILED.
                        if (responseStr.contains("already registered")) {
                            throw new GMSServiceException(
                                    GMSServiceException.GMSServiceError.ENDPOINT_ALREADY_REGISTERED);
                        }
                        // the body has already been consumed, so reuse it
                        throw new GMSServiceException(GMSServiceException.GMSServiceError.GMS_API_INVOKE_FAILED,
                                responseStr);
                    }
                    throw new GMSServiceException(GMSServiceException.GMSServiceError.GMS_API_INVOKE_FAILED,
                            EntityUtils.toString(response.getEntity(), "UTF-8"));
                }

                // The body is read while the response is still open; the try-with-resources then
                // closes it.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (GMSServiceException e) {
            // url is still null in this log if the failure happened before makeURL, such as in
            // createHttpClient.
            logExceptionFromMakingHTTPCall(url, httpMethod, e);
            throw e;
        } catch (Exception e1) {
            logExceptionFromMakingHTTPCall(url, httpMethod, e1);
            throw new GMSServiceException(e1);
        }
    }

    private void logExceptionFromMakingHTTPCall(String url, HTTPMethod method, Exception e) {
        String message = "Threw exception while making http call " + method.name() + " " + url;
        LOG.debug(message, e);
    }

    /**
     * Returns the server's raw Date header value when it differs from the local clock by more than
     * 120 seconds, and null otherwise. Null is also returned when there is no Date header.
     */
    private String compareClock(CloseableHttpResponse response) {
        Header[] dateHeader = response.getHeaders("Date");
        if (dateHeader != null && dateHeader.length > 0) {
            String serverDate = dateHeader[0].getValue();
            Instant dateIns = DateConverter.covertFromRFC1123String(serverDate);
            // Whole seconds, truncated toward zero: a server 150.9 s ahead gives 150, which is out
            // of sync. Exactly 120 s, or 120.9 s, still counts as in sync.
            long diffSec = Math.abs((dateIns.toEpochMilli() - Instant.now().toEpochMilli()) / 1000);
            if (diffSec > 120) {
                LOG.debug("System clock is off by {} seconds. Current system time {}:", diffSec, LocalDateTime.now());
                return serverDate;
            }
        }
        return null;
    }

    private CloseableHttpClient createHttpClient() throws GMSServiceException {
        try {
            // useSystemProperties lets the JVM's standard networking system properties also shape
            // the client, besides the settings below.
            HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties();
            if (configData.getProxy().isUseProxy()) {
                HttpHost proxy = new HttpHost(configData.getProxy().getProxyHost(),
                        configData.getProxy().getProxyPort());
                clientBuilder.setProxy(proxy);
            }

            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(CONNECT_TIMEOUT);
            requestBuilder.setConnectionRequestTimeout(CONNECT_REQUEST_TIMEOUT);
            requestBuilder.setSocketTimeout(CONNECT_SOCKET_TIMEOUT);

            clientBuilder.setDefaultRequestConfig(requestBuilder.build());

            // AuthScope.ANY offers these credentials to any host or proxy that asks for
            // authentication.
            if (configData.getProxy().getCredentials() != null) {
                CredentialsProvider provider = new BasicCredentialsProvider();
                provider.setCredentials(AuthScope.ANY, configData.getProxy().getCredentials());
                clientBuilder.setDefaultCredentialsProvider(provider);
            }
            return clientBuilder.build();
        } catch (Exception e) {
            // Only the message is kept, so the original exception's stack trace is lost in the
            // wrapped error.
            throw new GMSServiceException(GMSServiceException.GMSServiceError.HTTP_CLIENT_CREATION_FAILED,
                    e.getMessage());
        }

    }

    private Map<String, Object> responseToMap(String response) throws GMSServiceException {
        try {
            return HttpClientUtil.jsonToObjectMap(response, String.class, Object.class);
        } catch (Exception e) {
            throw new GMSServiceException(GMSServiceException.GMSServiceError.HTTP_RESPONSE_PARSE_FAILED,
                    e.getMessage());
        }
    }

    private List<Tunnel> responseToTunnels(String response) throws GMSServiceException {
        try {
            return HttpClientUtil.jsonToObjectList(response, Tunnel.class);
        } catch (Exception e) {
            throw new GMSServiceException(GMSServiceException.GMSServiceError.HTTP_RESPONSE_PARSE_FAILED,
                    e.getMessage());
        }
    }

    private int getStatusFromResponse(CloseableHttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    /**
     * Returns null without signing when there is no config or no token. Any failure, such as a
     * malformed URL, becomes HMAC_HEADER_CREATE_FAILED.
     */
    String createHmacHeader(String url, HTTPMethod httpMethod) throws GMSServiceException {
        try {
            if (configData == null || configData.getToken() == null) return null;

            // The signing id is the token with every hyphen removed, for example "ab-cd-ef"
            // becomes "abcdef".
            String apiId = configData.getToken().replaceAll("-", "");
            URL applicationsApiUrl = new URL(url);
            String method = httpMethod.name();
            return HmacRequestSigner.getTorbetixAuthorizationHeader(apiId, apiKey, applicationsApiUrl, method);

        } catch (Exception e) {
            throw new GMSServiceException(GMSServiceException.GMSServiceError.HMAC_HEADER_CREATE_FAILED,
                    e.getMessage());
        }
    }

    /**
     * Writes the key to both places; each write fails independently, and a failure is logged.
     */
    private void saveEndpointApiKey(String apiKey) throws GMSServiceException {
        // Save API KEY to local file and java temp dir
        boolean isSaved = false;
        try {
            FileUtil.saveToLocalFile(API_KEY_FILE_NAME, apiKey);
            isSaved = true;
        } catch (IOException e) {
            LOG.warn("Failed to save API key to local file", e);
        }

        try {
            FileUtil.saveToTempFile(API_KEY_FILE_NAME, apiKey);
            isSaved = true;
        } catch (IOException e) {
            LOG.warn("Failed to save API key to temp file", e);
        }

        // Throws only when both writes failed; one success is enough.
        if (!isSaved) {
            throw new GMSServiceException("Failed to store API key");
        }
    }

    /**
     * Tries the local file first and falls back to the temp file. Returns null when neither can be
     * read, which register treats as no saved key.
     */
    String getEndpointApiKey() {
        // Load API KEY from local file or java temp dir
        try {
            return FileUtil.readFromLocalFile(API_KEY_FILE_NAME);
        } catch (IOException e) {
            try {
                return FileUtil.readFromTempFile(API_KEY_FILE_NAME);
            } catch (IOException e1) {
                return null;
            }
        }
    }

    private String makeURL(String path) {
        if (hasProtocol(this.configData.getGateway())) {
            return this.configData.getGateway() + path;
        } else {
            return "https://" + this.configData.getGateway() + path;
        }
    }

    private static boolean hasProtocol(String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    @Override
    public String buildAuthenticatedWebsocketCommand(String cmdName, String refId) throws GMSServiceException {
        // The plain command is cmdName, token and refId joined by commas.
        String command = String.format("%s,%s,%s", cmdName, this.configData.getToken(), refId);
        // The signed path puts the URL-safe Base64 form of the plain command under /wsscmd/. So
        // the signature covers the exact command, though no request is sent here.
        String path = "/" + this.configData.getToken() + "/tunnels/" + refId + "/wsscmd/"
                + Base64.getUrlEncoder().encodeToString(command.getBytes());
        String auth = createHmacHeader(makeURL(path), HTTPMethod.GET);
        // The signed header is Base64 URL-encoded too, so the result reads
        // cmdName,token,refId,auth:<encoded header>. A null header from createHmacHeader would
        // throw NullPointerException here.
        String base64EncodedAuth = Base64.getUrlEncoder().encodeToString(auth.getBytes());
        command = command + ",auth:" + base64EncodedAuth;

        return command;
    }

}
