/* Stand-in for the store client library: per-tenant log levels; none here,
 * so a log context is left as it is. */
package oracle.kv.util.http;

import oracle.kv.impl.util.contextlogger.LogContext;

public class LogControl {

    public void updateLogContext(LogContext lc, String tenantId) {
    }
}
