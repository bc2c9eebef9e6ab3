/*
 * Stand-in for the store client library's per-tenant log control. No
 * tenant has a log level of its own here, so a request's log context is left
 * as it is.
 */
package oracle.kv.util.http;

import oracle.kv.impl.util.contextlogger.LogContext;

public class LogControl {

    public void updateLogContext(LogContext lc, String tenantId) {
    }
}
