/* Store client stand-in: limits how often an event is handled. */
package oracle.kv.impl.util;

import java.util.HashMap;
import java.util.Map;

public class RateLimiting<T> {
    private final long samplePeriodMs;
    private final int limit;
    private final Map<T, long[]> counts = new HashMap<>();

    /** Handles each key at most limit times a sample period. */
    public RateLimiting(long samplePeriodMs, int limit) {
        this.samplePeriodMs = samplePeriodMs;
        this.limit = limit;
    }

    public synchronized boolean isHandleable(T key) {
        final long period = System.currentTimeMillis() / samplePeriodMs;
        final long[] c = counts.compute(
            key, (k, v) -> (v == null || v[0] != period) ?
            new long[] {period, 0} : v);
        return ++c[1] <= limit;
    }
}
