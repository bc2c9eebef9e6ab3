/* Stand-in for the store client library: limits on active requests, unused
 * as the store runs in the caller's process. */
package oracle.kv;

public class RequestLimitConfig {
    public RequestLimitConfig(int maxActiveRequests,
                              int requestThresholdPercent,
                              int nodeLimitPercent) {
    }
}
