package oracle.nosql.proxy.security;

import java.util.List;
import java.util.Set;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Checks that the caller of each request may run its operation.
 */
public interface AccessChecker {

    /**
     * Identifies the caller from the Authorization header and checks that
     * it may run the operation on the table.
     *
     * @param table the table of the operation, or null if it has none
     * @return the caller
     * @throws RequestException with code 11 if the caller cannot be
     * identified, 12 if it may not run the operation, 101 or 104 if the
     * information needed is not available yet and the client should retry
     */
    CloudSubject checkAccess(String authHeader,
                             OpCode opCode,
                             @Nullable String table)
        throws RequestException;

    /**
     * Starts fetching the signing keys of the tenants ahead of their
     * requests.
     */
    void prefetch(Set<String> tenants);

    void setLogger(SkLogger logger);

    void enableStats(MonitorStats stats);

    /**
     * Checks the connection to the identity service, adding a message to
     * errors for each problem.
     */
    HealthStatus checkConnectivity(List<String> errors, SkLogger logger);

    void close();
}
