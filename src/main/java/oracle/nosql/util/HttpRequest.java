package oracle.nosql.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.util.fault.RequestFaultException;

/**
 * An HTTP or HTTPS request over HttpURLConnection, HTTPS with the JVM's
 * default SSL settings. A 401 answer renews the credentials through the
 * {@link ConnectionHandler} once and tries again; an I/O failure (and a 5xx
 * answer, if asked for) is tried again every retry interval until the wait
 * time runs out. {@link #handleFinalResponse} then decides the result. An
 * unknown host ends the request at once.
 */
public class HttpRequest {

    public enum HttpMethod { GET, POST, PUT, DELETE }

    /**
     * Sets up each connection and gives its credentials.
     */
    public interface ConnectionHandler {
        void configureConnection(HttpURLConnection con);

        /** Returns the Authorization header, or null for none. */
        String getAuthorizationHeader();

        /** Returns true if renewed; the request is then tried again. */
        boolean renewCredentails();
    }

    private static final int DEFAULT_TIMEOUT = 10000; /* milliseconds */

    private final long retryInterval;
    private final long waitTime;
    private final boolean retryServerError;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;

    /**
     * A request that is tried once, with the default timeouts.
     */
    public HttpRequest() {
        this(0, 0, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, false);
    }

    /**
     * @param retryIntervalMs time between two tries
     * @param waitTimeMs time within which failed tries are repeated
     * @param retryServerError whether a 5xx answer is tried again like an
     * I/O failure
     */
    public HttpRequest(long retryIntervalMs,
                       long waitTimeMs,
                       int connectTimeoutMs,
                       int readTimeoutMs,
                       boolean retryServerError) {
        this.retryInterval = retryIntervalMs;
        this.waitTime = waitTimeMs;
        this.retryServerError = retryServerError;
        setTimeout(connectTimeoutMs, readTimeoutMs);
    }

    public HttpRequest setTimeout(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeout = connectTimeoutMs;
        this.readTimeout = readTimeoutMs;
        return this;
    }

    /**
     * Sends the request, retrying within the wait time.
     *
     * @param payload the body, or null for none
     * @param handler sets up the connection and credentials, may be null
     * @param logger may be null
     */
    public HttpResponse doHttpRequest(HttpMethod method,
                                      String url,
                                      String payload,
                                      ConnectionHandler handler,
                                      SkLogger logger)
        throws RequestFaultException {

        final long start = System.currentTimeMillis();
        boolean renewed = false;
        int executions = 0;
        while (true) {
            executions++;
            HttpResponse res = null;
            IOException ioe = null;
            try {
                res = send(method, url, payload, handler);
            } catch (UnknownHostException uhe) {
                throw new RequestFaultException(
                    "Unknown host in " + url, uhe);
            } catch (IOException e) {
                ioe = e;
            }
            final long elapsed = System.currentTimeMillis() - start;
            if (res != null && res.getStatusCode() == 401 && !renewed &&
                handler != null && handler.renewCredentails()) {
                renewed = true;
                continue;
            }
            final boolean failed = ioe != null ||
                (retryServerError && res.getStatusCode() >= 500);
            if (!failed || elapsed + retryInterval >= waitTime) {
                if (res != null) {
                    res.setTotals(executions, elapsed);
                }
                return handleFinalResponse(res, ioe, executions, elapsed);
            }
            if (logger != null) {
                logger.log(Level.FINE, method + " " + url + " failed (" +
                           (ioe != null ? ioe.toString() :
                            res.getStatusCode()) + "), retrying");
            }
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new RequestFaultException(
                    "Interrupted while retrying " + url, ie);
            }
        }
    }

    /**
     * Decides the result once no more tries are made: an I/O failure
     * becomes a RequestFaultException with it as cause, otherwise the
     * response is returned.
     *
     * @param res the last response, null if ioe is given
     * @param ioe the last I/O failure, or null
     */
    protected HttpResponse handleFinalResponse(HttpResponse res,
                                               IOException ioe,
                                               int totalExecutions,
                                               long totalWaitTime) {
        if (ioe != null) {
            throw new RequestFaultException(
                "Request failed after " + totalExecutions +
                " executions, total wait time " + totalWaitTime + ": " +
                ioe.getMessage(), ioe);
        }
        return res;
    }

    private HttpResponse send(HttpMethod method,
                              String url,
                              String payload,
                              ConnectionHandler handler)
        throws IOException {

        final String auth =
            (handler == null ? null : handler.getAuthorizationHeader());
        final HttpURLConnection con =
            (HttpURLConnection) URI.create(url).toURL().openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        con.setRequestMethod(method.name());
        if (handler != null) {
            handler.configureConnection(con);
        }
        if (auth != null) {
            con.setRequestProperty("Authorization", auth);
        }
        if (payload != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
        }
        final int status = con.getResponseCode();
        final InputStream in = (status >= 400 ? con.getErrorStream() :
                                con.getInputStream());
        if (in == null) {
            return new HttpResponse(status, "");
        }
        try (InputStream body = in) {
            return new HttpResponse(
                status, new String(body.readAllBytes(),
                                   StandardCharsets.UTF_8));
        }
    }
}
