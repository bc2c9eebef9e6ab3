/* Stand-in for the store client library: a request's log context, which the
 * proxy only hands on. */
package oracle.kv.impl.util.contextlogger;

public class LogContext {
}
