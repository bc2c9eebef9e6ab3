/* Store client stand-in: request limits, of no use in one process. */
package oracle.kv;

public class RequestLimitConfig {
    public RequestLimitConfig(int maxActiveRequests,
                              int requestThresholdPercent,
                              int nodeLimitPercent) {
    }
}
