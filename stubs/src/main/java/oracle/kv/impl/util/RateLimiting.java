/* Store client stand-in: limits how often an event is handled. */
package oracle.kv.impl.util;

import java.util.HashMap;
import java.util.Map;

public class RateLimiting<T> {
    private final long samplePeriodMs;
    private final int limit;
    /* Times each key was handled in the current sample period */
    private final Map<T, Integer> counts = new HashMap<>();
    private long period;

    /** Handles each key at most limit times a sample period. */
    public RateLimiting(long samplePeriodMs, int limit) {
        this.samplePeriodMs = samplePeriodMs;
        this.limit = limit;
    }

    public synchronized boolean isHandleable(T key) {
        final long now = System.currentTimeMillis() / samplePeriodMs;
        if (now != period) {
            period = now;
            counts.clear();
        }
        return counts.merge(key, 1, Integer::sum) <= limit;
    }
}
