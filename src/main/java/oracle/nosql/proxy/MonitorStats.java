/*
 * Counts proxy activity in lock-free counters and turns them into one log line. Each OperationType
 * owns an AtomicLongArray of eight slots (operations, records, read KB, write KB, summed latency
 * in nanoseconds and three failure kinds), and each CacheType owns one AtomicLong. Both maps are
 * filled once in the constructor and only read afterwards, so every update is one atomic add on a
 * counter that already exists. A caller counts a request with markOpStart, then reports a success
 * with its System.nanoTime start, or a failure. report reads the counters at any moment and never
 * resets them.
 */
package oracle.nosql.proxy;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import oracle.kv.KVStore;

/**
 * Operation statistics of the proxy: requests, operations and failures by
 * type, read and write KB, latency, cache hits and requests to the identity
 * service. Created by the proxy when monitor stats are enabled; every static
 * helper does nothing when the instance is null.
 */
public class MonitorStats {

    public enum OperationType {
        DELETE, GET, PUT, QUERY, PREPARE, SCAN, INDEX_SCAN, WRITE_MULTIPLE,
        MULTI_DELETE, TABLE_REQUEST, GET_TABLE, GET_TABLE_USAGE, LIST_TABLES,
        GET_INDEXES, UNKNOWN
    }

    public enum CacheType {
        SUBJECT, IDCS_ROLE, IDCS_KEY
    }

    /* Indexes into the per-type counters; failure types are 1, 2 and 3 */
    private static final int OPS = 0;
    private static final int RECORDS = 1;
    private static final int READ_KB = 2;
    private static final int WRITE_KB = 3;
    private static final int LATENCY_NS = 4;
    private static final int SERVER_FAILURES = 5;
    private static final int THROTTLING_FAILURES = 6;
    private static final int USER_FAILURES = 7;
    /**
     * Length of each per-type array; a new slot needs an index below this value and this value
     * raised by one.
     */
    private static final int NUM_COUNTERS = 8;

    /**
     * Counts every markOpStart call, whether the request then succeeds or fails.
     */
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong authRequests = new AtomicLong();
    private final Map<OperationType, AtomicLongArray> opStats =
        new EnumMap<>(OperationType.class);
    private final Map<CacheType, AtomicLong> cacheHits =
        new EnumMap<>(CacheType.class);
    /* The stores the proxy has open, by store name */
    private final Map<String, KVStore> stores = new ConcurrentHashMap<>();

    public MonitorStats() {
        for (OperationType type : OperationType.values()) {
            opStats.put(type, new AtomicLongArray(NUM_COUNTERS));
        }
        for (CacheType type : CacheType.values()) {
            cacheHits.put(type, new AtomicLong());
        }
    }

    /**
     * Static and null-tolerant, so callers can pass the stats field as it stands whether or not
     * stats are enabled.
     */
    public static void trackCacheStats(MonitorStats ms, CacheType type) {
        if (ms != null) {
            ms.cacheHits.get(type).incrementAndGet();
        }
    }

    public static void trackAuthRequests(MonitorStats ms) {
        if (ms != null) {
            ms.authRequests.incrementAndGet();
        }
    }

    /**
     * Records a store that the proxy opened.
     */
    public void register(String storeName, KVStore store) {
        stores.put(storeName, store);
    }

    /**
     * Forgets a store that the proxy is about to close.
     */
    public void unregister(String storeName) {
        stores.remove(storeName);
    }

    public void markOpStart() {
        requests.incrementAndGet();
    }

    /**
     * The figures are added as given: with dataOpCount 1, readKB 3 and writeKB 0, records grows by
     * 1, readKB by 3 and writeKB is unchanged.
     */
    public void markDataOpSucceeded(long startNanos,
                                    OperationType type,
                                    int dataOpCount,
                                    int readKB,
                                    int writeKB) {
        final AtomicLongArray counters = succeeded(startNanos, type);
        counters.addAndGet(RECORDS, dataOpCount);
        counters.addAndGet(READ_KB, readKB);
        counters.addAndGet(WRITE_KB, writeKB);
    }

    public void markTMOpSucceeded(long startNanos,
                                  OperationType type,
                                  int tmOpCount) {
        // Adds the operation count to the records slot and leaves the KB slots untouched.
        succeeded(startNanos, type).addAndGet(RECORDS, tmOpCount);
    }

    /**
     * @param failureType 1 server failure, 2 user throttling, 3 user failure
     */
    public void markOpFailed(OperationType type, int failureType) {
        // Any failureType other than 2 or 3, 0 and 1 included, is counted as a server failure; a
        // failure adds neither an OPS count nor latency.
        final AtomicLongArray counters = opStats.get(type);
        switch (failureType) {
        case 2:
            counters.incrementAndGet(THROTTLING_FAILURES);
            break;
        case 3:
            counters.incrementAndGet(USER_FAILURES);
            break;
        default:
            counters.incrementAndGet(SERVER_FAILURES);
        }
    }

    /**
     * Shared by both success paths: counts one operation and adds its elapsed time, so startNanos
     * must come from System.nanoTime for the difference to mean anything.
     */
    private AtomicLongArray succeeded(long startNanos, OperationType type) {
        final AtomicLongArray counters = opStats.get(type);
        counters.incrementAndGet(OPS);
        counters.addAndGet(LATENCY_NS, System.nanoTime() - startNanos);
        return counters;
    }

    /**
     * Returns the figures gathered so far, one line, for the log.
     */
    public String report() {
        final StringBuilder sb = new StringBuilder("requests=")
            .append(requests.get());
        for (Map.Entry<OperationType, AtomicLongArray> e :
                 opStats.entrySet()) {
            final AtomicLongArray c = e.getValue();
            final long ops = c.get(OPS);
            final long failed = c.get(SERVER_FAILURES) +
                c.get(THROTTLING_FAILURES) + c.get(USER_FAILURES);
            // Types with neither successes nor failures are left out of the line.
            if (ops == 0 && failed == 0) {
                continue;
            }
            // avgLatencyMs turns the summed nanoseconds into whole milliseconds before dividing: 3
            // ops totalling 45,400,000 ns give 45 / 3 = 15; the ops == 0 check covers types that
            // only failed.
            sb.append(' ').append(e.getKey()).append("[ops=").append(ops)
              .append(" records=").append(c.get(RECORDS))
              .append(" readKB=").append(c.get(READ_KB))
              .append(" writeKB=").append(c.get(WRITE_KB))
              .append(" avgLatencyMs=").append(ops == 0 ? 0 :
                  TimeUnit.NANOSECONDS.toMillis(c.get(LATENCY_NS)) / ops)
              .append(" serverFailures=").append(c.get(SERVER_FAILURES))
              .append(" throttlingFailures=")
              .append(c.get(THROTTLING_FAILURES))
              .append(" userFailures=").append(c.get(USER_FAILURES))
              .append(']');
        }
        // Every CacheType is printed, zero counts included, e.g. SUBJECTCacheHits=0.
        for (Map.Entry<CacheType, AtomicLong> e : cacheHits.entrySet()) {
            sb.append(' ').append(e.getKey()).append("CacheHits=")
              .append(e.getValue().get());
        }
        sb.append(" idcsRequests=").append(authRequests.get());
        sb.append(" openStores=").append(stores.size());
        return sb.toString();
    }
}
