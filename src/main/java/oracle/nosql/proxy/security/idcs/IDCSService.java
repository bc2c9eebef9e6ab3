/*
 * Client for the identity service's REST endpoints, built on HttpRequest's retry support with
 * fixed timeouts. createIDCS reads a properties file and returns either the mock subclass or a
 * real client holding the service tenant, the Base64 client credentials and the podhealth tenant.
 * Admin calls for a tenant's signing key and app roles go through issueIDCSAdminRequest. Its
 * handler attaches a bearer token kept in a static field shared by all instances; when that field
 * is null the handler fetches a token through obtainAccessToken, which uses a second handler
 * carrying Basic client credentials. handleFinalResponse sorts final HTTP outcomes into returned
 * responses or RequestExceptions.
 */
package oracle.nosql.proxy.security.idcs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.util.ConnectivityTrack;
import oracle.nosql.util.HttpRequest;
import oracle.nosql.util.HttpResponse;
import oracle.nosql.util.JsonUtils;
import oracle.nosql.util.fault.RequestFaultException;
import oracle.nosql.util.ph.HealthStatus;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * All requests to the IDCS server.
 *
 */
class IDCSService extends HttpRequest {

    /**
     * Property naming the base host; the value "localhost", in any case, makes createIDCS return
     * MockIDCSService instead of a real client.
     */
    public static final String IDCS_URL_PROP = "idcs_url";

    /**
     * Mock IDCS for testing
     */
    public static final String USE_MOCK_IDCS = "localhost";

    /* IDCS property file fields */
    private static final String SERVICE_TENANT_PROP = "service_tenant";
    private static final String CLIENT_ID_PROP = "client_id";
    private static final String CLIENT_SECRET_PROP = "client_secret";
    private static final String PODHEALTH_TENANT_PROP = "podhealth_tenant";

    /**
     * Form-encoded body for the client-credentials grant, sent to the token API with Basic auth;
     * the scope value is already percent-encoded.
     */
    private static final String OBTAIN_TOKEN_PAYLOAD =
            "grant_type=client_credentials&scope=urn%3Aopc%3Aidm%3A__myscopes__";

    /* All IDCS APIs */
    static final String IDCS_TOKEN_API = "/oauth2/v1/token";
    private static final String DEFAULT_KEY_API = "/admin/v1/SigningCert/jwk";
    private static final String DEFAULT_ASSERTER_API = "/admin/v1/Asserter";

    /**
     * Payload for creating IDCS user asserter.
     *    mappingAttribute: the "id" attribute
     *    mappingAttributeValue: value of the mapping attribute
     *    appDisplayName: e.g. nosql, onsdev,...
     */
    private static final String USER_ASSERTER_PAYLOAD = "{\n" +
            "    \"mappingAttribute\": \"id\"," +
            "    \"mappingAttributeValue\": \"%s\"," +
            "    \"includeMemberships\": true," +
            "    \"appDisplayName\": \"%s\"," +
            "    \"schemas\": [\"urn:ietf:params:scim:schemas:oracle:idcs:Asserter\"]\n" +
            "}";

    /**
     * Payload for creating IDCS Client asserter
     *    subjectType: should be "client"
     *    mappingAttributeValue: value of the client ID
     *    appDisplayName: e.g. nosql, onsdev,...
     */
    private static final String CLIENT_ASSERTER_PAYLOAD = "{\n" +
            "    \"subjectType\": \"client\"," +
            "    \"mappingAttributeValue\": \"%s\"," +
            "    \"includeMemberships\": true," +
            "    \"appDisplayName\": \"%s\"," +
            "    \"schemas\": [\"urn:ietf:params:scim:schemas:oracle:idcs:Asserter\"]\n" +
            "}";

    /* initial values for backoff timers and retry counters */
    private static final int CONNECTION_TIMEOUT = 6000; /* milliseconds */
    private static final int READ_TIMEOUT = 30000; /* milliseconds */
    private static final long WAIT_TIME = 5000; /* milliseconds */
    private static final long RETRY_INTERVAL = 1000; /* milliseconds */

    static final int FAILURE_TOLERANCE = 15; // allowed number of failed requests

    /**
     * Health pings use their own HttpRequest with 10-second connect and read timeouts instead of
     * the main client's retry settings.
     */
    private static final int PING_TIMEOUT = 10000; /* milliseconds */

    /* IDCS content type */
    static final String JSON_SCIM_CONTENT_TYPE = "application/scim+json; charset=UTF-8";
    static final String URL_ENCODE_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    /* IDCS error for logging */
    private static final String IDCS_ERROR_MSG =
            "Problem occurred after %d executions, total wait time %d, " +
                    "IDCS response status code %d, error message %s";

    /* Instance fields */
    private final String idcsBaseURL;
    private final String serviceTenant;
    private final HttpRequest pingRequest;
    private final ConnectivityTrack connectTrack;
    private final List<String> pingUrls;
    private final AdminConnectionHandler adminConnHandler;
    private final TokenConnectionHandler tokenConnHandler;
    /**
     * Static and volatile, so one admin token is shared by every instance and threads see the
     * latest value written by obtainAccessToken or setServiceAccessToken.
     */
    private static volatile String adminAT = null;

    /**
     * IDCS service creation
     * @param pFile Property of IDCS
     * @return IDCSService object
     */
    static IDCSService createIDCS(String pFile) {

        // A null path is rejected before any file access; a missing file or a missing required
        // property also fails with IllegalArgumentException, in readIDCSProperties and getValue.
        if (pFile == null) {
            throw new IllegalArgumentException(
                    "IDCS configuration properties file is required");
        }
        Properties props = readIDCSProperties(pFile);

        /* For testing only */
        String idcsURL = props.getProperty(IDCS_URL_PROP);
        // The mock check comes before the service tenant, client and podhealth properties are
        // looked up, so a mock properties file needs none of them.
        if (idcsURL.equalsIgnoreCase(USE_MOCK_IDCS)) {
            return new MockIDCSService(props);
        }

        return new IDCSService(
                idcsURL,
                getValue(props, SERVICE_TENANT_PROP, pFile),
                getClientCreds(props, pFile),
                getValue(props, PODHEALTH_TENANT_PROP, pFile));
    }

    IDCSService(String idcsBaseURL,
                String serviceTenant,
                String clientCreds,
                String podhealthTenant) {
        // Main retrying client: 1000 ms retry interval, 5000 ms wait time, 6000 ms connect timeout
        // and 30000 ms read timeout.
        super(RETRY_INTERVAL, WAIT_TIME, CONNECTION_TIMEOUT,
                READ_TIMEOUT, true);
        this.idcsBaseURL = idcsBaseURL;
        this.serviceTenant = serviceTenant;
        this.adminConnHandler = new AdminConnectionHandler();
        this.tokenConnHandler = new TokenConnectionHandler(clientCreds);
        this.pingRequest = new HttpRequest()
                .setTimeout(PING_TIMEOUT, PING_TIMEOUT);
        this.connectTrack =
                new ConnectivityTrack("IDCS", FAILURE_TOLERANCE);

        // The list is created even for the mock, so connectivity checks get an empty list rather
        // than null.
        pingUrls = new ArrayList<>();

        /* support for mock idcs, no ping urls are added */
        if (idcsBaseURL == null) {
            return;
        }

        // The service tenant is pinged at the token API and the podhealth tenant at both the
        // asserter and signing-key APIs, giving up to three URLs.
        if (serviceTenant != null) {
            pingUrls.add(buildIDCSURI(serviceTenant, IDCS_TOKEN_API));
        }
        if (podhealthTenant != null) {
            pingUrls.add(buildIDCSURI(
                    podhealthTenant, DEFAULT_ASSERTER_API));
            pingUrls.add(buildIDCSURI(
                    podhealthTenant, DEFAULT_KEY_API));
        }
    }

    static void logTrace(SkLogger logger, Level level, String msg) {
        if (logger != null) {
            logger.log(level, msg);
        }
    }

    /**
     * Get the signing certificate of the tenant.
     * @param tenantOCID Tenant's OCID
     * @return text content of signing cert associated with the tenant
     */
    String getTenantKey(String tenantOCID, SkLogger logger)
        throws RequestException {

        try {
            // No payload is passed, so this is a GET; a 404 comes back from issueIDCSAdminRequest
            // as null and is returned as null here.
            final String path = buildIDCSURI(tenantOCID, DEFAULT_KEY_API);
            final JsonNode response =
                    issueIDCSAdminRequest(path, null/*no payload*/, logger);
            if (response == null) {
                return null;
            }
            final Iterator<JsonNode> key = JsonUtils.getArray(
                    response, "keys").iterator();

            // Returns the first x5c entry of the first key whose x5c array is non-empty; keys
            // without one are skipped, and if none has one the loop ends and the method returns
            // null.
            while (key.hasNext()) {
                JsonNode k = key.next();

                Iterator<JsonNode> x5c =
                    JsonUtils.getArray(k, "x5c").iterator();

                if (x5c.hasNext()) {
                    return x5c.next().asText();
                }
            }
        } catch (RequestException reqe) {
            // Logs through logger directly, unlike logTrace, so this path needs a non-null logger;
            // the original exception is rethrown after logging.
            String msg = "Unexpected error getting tenant key of " + tenantOCID + " from IDCS ";
            logger.severe(msg + reqe.getMessage());
            throw reqe;
        }

        /* no certificate found in the response */
        return null;
    }

    /**
     * Roles of user
     * @param subject User ID
     * @return roles of user
     */
    JsonNode getAppRoles(String tenant,
                         String subject,
                         String table,
                         boolean isClientID,
                         SkLogger logger)
        throws RequestException {

        final String url = buildIDCSURI(tenant, DEFAULT_ASSERTER_API);
        // Passing a payload makes issueIDCSAdminRequest use POST; isClientID picks the client
        // template (subjectType client) or the user template (mapping by id), each filled with the
        // subject and then the table as app name.
        final String payload = makeAsserterPayload(subject, table, isClientID);
        return issueIDCSAdminRequest(url, payload, logger);
    }

    String getIDCSBaseURL() {
        return idcsBaseURL;
    }

    /**
     * Login to IDCS of the given tenant by posting the client credentials,
     * and keep the returned access token.
     */
    void obtainAccessToken(String tenant) throws RequestException {
        final String urlPath = buildIDCSURI(tenant, IDCS_TOKEN_API);
        // Uses tokenConnHandler, so this request carries the Basic client credentials rather than
        // the bearer token it is about to replace.
        HttpResponse response = connectTrack.doHttpRequest(
            this,
            HttpRequest.HttpMethod.POST,
            urlPath,
            OBTAIN_TOKEN_PAYLOAD,
            tokenConnHandler,
            null /*logger*/);
        // Overwrites the shared static token, which changes the token every instance uses.
        adminAT = getJsonValue(response.getOutput(), "access_token");
    }

    /**
     * check connectivity to IDCS
     */
    public HealthStatus checkIDCSConnectivity(
        List<String> errors,
        SkLogger logger) {

        // The errors list is passed to ConnectivityTrack with the 10-second ping client and the
        // URLs built in the constructor; for the mock that URL list is empty.
        return connectTrack.checkConnectivity(
            pingRequest, pingUrls, errors, logger);
    }

    /**
     * Parse the string into JsonNode
     */
    static JsonNode getJsonNode(String jsonString) {
        try {
            JsonParser parser =
                JsonUtils.createParser(
                    new ByteArrayInputStream(jsonString.getBytes()));
            // A parse IOException becomes RequestException 101, with the text that failed to parse
            // included in the message.
            return parser.readValueAsTree();
        } catch (IOException ioe) {
            throw new RequestException(
                101,
                "Error parsing JSON " + jsonString + ", " + ioe.getMessage());
        }
    }

    /**
     * Replaces the shared token directly, without going through obtainAccessToken.
     */
    static void setServiceAccessToken(String at) {
        adminAT = at;
    }

    /**
     * Issues an IDCS request over http.
     */
    private @Nullable JsonNode issueIDCSAdminRequest(
        String url,
        String payload,
        SkLogger logger) {

        try {
            HttpResponse response;
            // The payload picks the method: null means GET with no body, otherwise POST with the
            // payload as body.
            if (payload == null) {
                response = connectTrack.doHttpRequest(
                    this,
                    HttpRequest.HttpMethod.GET,
                    url,
                    null,
                    adminConnHandler,
                    null /*logger*/);
            } else {
                response = connectTrack.doHttpRequest(
                    this,
                    HttpRequest.HttpMethod.POST,
                    url,
                    payload,
                    adminConnHandler,
                    null /*logger*/);
            }
            // handleFinalResponse returns 404 responses instead of throwing, so a 404 is turned
            // here into a logged warning and a null result; this also needs a non-null logger.
            if (response.getStatusCode() == 404) {
                logger.warning(String.format(
                                IDCS_ERROR_MSG,
                                response.getTotalExecutionNum(),
                                response.getTotalWaitTime(),
                                response.getStatusCode(),
                                response.getOutput()));
                return null;
            }
        return getJsonNode(response.getOutput());
        } catch (RequestFaultException rfe) {
            // An unknown-host cause maps to code 104, the code handleFinalResponse uses for I/O
            // errors and 5xx replies; any other fault maps to 101.
            if (rfe.getCause() instanceof UnknownHostException) {
                /* if the host is no longer available, like an injected fault,
                   throw a request exception so error can be returned */
                throw new RequestException(104,
                                           rfe.getMessage());
            }
            throw new RequestException(101,
                                       rfe.getMessage());
        }
    }

    private String buildIDCSURI(String tenant, String apiPath) {
        // The tenant becomes the first host label in front of the base host, the API path is
        // appended, and the scheme is always https.
        return "https://" + tenant + "." + idcsBaseURL + apiPath;
    }

    private String getJsonValue(String jsonString, String field) {
        return JsonUtils.getAsText(getJsonNode(jsonString), field);
    }

    /**
     * Creates a payload for requesting IDCS user or client asserter data
     */
    private String makeAsserterPayload(
        String asserterID, String app, boolean isClientID) {

        // Both templates have two %s slots in the same order: the subject ID, then the app display
        // name.
        final String payloadTemplate =
                isClientID ? CLIENT_ASSERTER_PAYLOAD : USER_ASSERTER_PAYLOAD;
        return String.format(payloadTemplate, asserterID, app);
    }

    /**
     * Retrieves contents of properties file.
     * Throws exception if file does not exist.
     * Returns properties object on success.
     */
    public static Properties readIDCSProperties(String filePath) {
        File idcsPropertiesFile = new File(filePath);

        // Existence is checked first so a bad path gets its own message; a file that exists but
        // can't be read still fails as IllegalArgumentException, with the IOException as its
        // cause.
        if (!idcsPropertiesFile.exists()) {
            throw new IllegalArgumentException(
                "IDCS properties file " + filePath + " doesn't exist");
        }

        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(idcsPropertiesFile)) {
            props.load(fis);
        } catch (IOException ioe) {
            throw new IllegalArgumentException(
                "Error loading properties file", ioe);
        }
        return props;
    }

    private static String getValue(
        Properties props, String name, String file) {

        String propertyValue = props.getProperty(name);
        if (propertyValue == null) {
            throw new IllegalArgumentException(name +
                " isn't specified in the properties file " + file);
        }
        return propertyValue;
    }

    private static String getClientCreds(Properties props, String file) {
        // Joins ID and secret with a colon and Base64-encodes the result, the HTTP Basic
        // credential form that TokenConnectionHandler prefixes with "Basic ".
        return Base64.getEncoder().encodeToString(
                (getValue(props, CLIENT_ID_PROP, file) + ":" +
                 getValue(props, CLIENT_SECRET_PROP, file)).getBytes());
    }

    /**
     * Handler for admin calls: SCIM JSON content type and a bearer token from the shared static
     * field; it is an inner class so renewCredentails can call obtainAccessToken on this instance
     * with its service tenant.
     */
    class AdminConnectionHandler implements ConnectionHandler {
        @Override
        public void configureConnection(HttpURLConnection con) {
            con.setRequestProperty(
                "content-type", JSON_SCIM_CONTENT_TYPE);
        }

        @Override
        public String getAuthorizationHeader() {
            // Fetches a token lazily on first use; renewCredentails absorbs any failure, so the
            // header is built from whatever the field holds afterwards.
            if (adminAT == null) {
                renewCredentails();
            }
            return "Bearer " + adminAT;
        }

        @Override
        public boolean renewCredentails() {
            // Every exception is caught and reported as false instead of being passed on.
            try {
                obtainAccessToken(serviceTenant);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }


    /**
     * Handler for the token endpoint: form-encoded body and a fixed Basic header built once from
     * the encoded client credentials; renewCredentails returns false because it has nothing to
     * refresh.
     */
    static class TokenConnectionHandler implements ConnectionHandler {

        private final String authHeader;

        TokenConnectionHandler(String clientCreds) {
            this.authHeader = "Basic " + clientCreds;
        }

        @Override
        public void configureConnection(HttpURLConnection con) {
            con.setRequestProperty(
                "Content-Type", URL_ENCODE_CONTENT_TYPE);
        }

        @Override
        public String getAuthorizationHeader() {
            return authHeader;
        }

        @Override
        public boolean renewCredentails() {
            /* nothing to do */
            return false;
        }
    }

    @Override
    protected HttpResponse handleFinalResponse(HttpResponse res,
                                               IOException ioe,
                                               int totalExecutions,
                                               long totalWaitTime)
            throws RequestException {

        // A transport failure maps to 104, with the execution count and total wait in the message.
        if (ioe != null) {
            throw new RequestException(
                    104,
                    String.format(
                            "Problem occurred after %d executions," +
                            "total wait time %d, error %s",
                        totalExecutions, totalWaitTime, ioe.getMessage()));
        }
        final int status = res.getStatusCode();
        // Example outcomes: 503 throws 104, 200 and 404 return the response, and 401 or 302 throw
        // 101.
        if (status >= 500) {
            throw new RequestException(
                    104,
                    String.format(
                        IDCS_ERROR_MSG,
                        totalExecutions,
                        totalWaitTime,
                        status,
                        res.getOutput()));
        }

        /* success responses and 404 are returned to the caller */
        if (status <= 299 || status == 404) {
            return res;
        }

        /* anything else is considered an error */
        throw new RequestException(
                101,
                String.format(
                        IDCS_ERROR_MSG,
                        totalExecutions,
                        totalWaitTime,
                        res.getStatusCode(),
                        res.getOutput()));
    }
}
