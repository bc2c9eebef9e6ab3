/* Store client stand-in: per-tenant log levels; none here. */
package oracle.kv.util.http;

import oracle.kv.impl.util.contextlogger.LogContext;

public class LogControl {

    public void updateLogContext(LogContext lc, String tenantId) {
    }
}
