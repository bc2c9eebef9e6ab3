/* Store client stand-in: a request's log context, handed on. */
package oracle.kv.impl.util.contextlogger;

public class LogContext {
}
