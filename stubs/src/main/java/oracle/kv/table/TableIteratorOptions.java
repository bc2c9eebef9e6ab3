/* Store client stand-in: bounds of a scan. */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;
import oracle.kv.Direction;

public class TableIteratorOptions {
    private final Direction direction;
    private final int maxReadKB;
    private final Consistency consistency;
    private final int maxResults;

    /** The store answers at once, in one batch; 0 bounds are none. */
    public TableIteratorOptions(Direction direction, int maxReadKB,
                                Consistency consistency, long timeout,
                                TimeUnit unit, int batchSize,
                                int maxResults) {
        // The timeout, unit and batch size are dropped, while the library's TableIteratorOptions
        // keeps them.
        this.direction = direction;
        this.maxReadKB = maxReadKB;
        this.consistency = consistency;
        this.maxResults = maxResults;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getMaxReadKB() {
        return maxReadKB;
    }

    public Consistency getConsistency() {
        return consistency;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
