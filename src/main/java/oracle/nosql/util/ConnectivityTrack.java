package oracle.nosql.util;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.util.HttpRequest.ConnectionHandler;
import oracle.nosql.util.HttpRequest.HttpMethod;
import oracle.nosql.util.ph.HealthStatus;

/**
 * Tracks the connectivity to a service: requests sent through it count the
 * consecutive failures, and {@link #checkConnectivity} pings the service.
 */
public class ConnectivityTrack {
    private final String name;
    private final int failureTolerance;
    private final AtomicInteger failures = new AtomicInteger();

    public ConnectivityTrack(String name, int failureTolerance) {
        this.name = name;
        this.failureTolerance = failureTolerance;
    }

    /**
     * Sends the request; an exception or a 5xx answer counts as a failure,
     * any other answer clears the count.
     */
    public HttpResponse doHttpRequest(HttpRequest request,
                                      HttpMethod method,
                                      String url,
                                      String payload,
                                      ConnectionHandler handler,
                                      SkLogger logger) {
        final HttpResponse res;
        try {
            res = request.doHttpRequest(method, url, payload, handler,
                                        logger);
        } catch (RuntimeException e) {
            failures.incrementAndGet();
            throw e;
        }
        if (res.getStatusCode() >= 500) {
            failures.incrementAndGet();
        } else {
            failures.set(0);
        }
        return res;
    }

    /**
     * Pings each URL with the given request. Returns GREEN if all answered,
     * YELLOW if some failed, RED if all failed or the consecutive failures
     * passed the tolerance. An error text is added for each failure.
     */
    public HealthStatus checkConnectivity(HttpRequest ping,
                                          List<String> urls,
                                          List<String> errors,
                                          SkLogger logger) {
        int failed = 0;
        for (String url : urls) {
            String error;
            try {
                final int status = ping.doHttpRequest(
                    HttpMethod.GET, url, null, null, logger).getStatusCode();
                error = (status >= 500 ? "status " + status : null);
            } catch (RuntimeException e) {
                error = e.getMessage();
            }
            if (error != null) {
                failed++;
                errors.add(name + " ping " + url + " failed: " + error);
            }
        }
        final int count = failures.get();
        if (count > failureTolerance) {
            errors.add(name + " had " + count +
                       " consecutive failed requests");
        }
        if ((failed > 0 && failed == urls.size()) ||
            count > failureTolerance) {
            return HealthStatus.RED;
        }
        return (failed > 0 ? HealthStatus.YELLOW : HealthStatus.GREEN);
    }
}
