/* Stand-in for the table store's client library: limits on a client's active requests,
 * which the stand-in, working in the caller's process, has no use for. */
package oracle.kv;

public class RequestLimitConfig {
    public RequestLimitConfig(int maxActiveRequests,
                              int requestThresholdPercent,
                              int nodeLimitPercent) {
    }
}
