/*
 * Stand-in for the store client library's per-request log context. The proxy
 * only hands it on, so it carries nothing.
 */
package oracle.kv.impl.util.contextlogger;

public class LogContext {
}
