/* Stand-in for the table store's client library: bounds of a scan. */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;
import oracle.kv.Direction;

public class TableIteratorOptions {
    private final Direction direction;
    private final int maxReadKB;
    private final int maxResults;

    /**
     * The stand-in answers at once and in one batch, so the consistency,
     * timeout and batch size have no use; 0 bounds are no bounds.
     */
    public TableIteratorOptions(Direction direction, int maxReadKB,
                                Consistency consistency, long timeout,
                                TimeUnit unit, int batchSize,
                                int maxResults) {
        this.direction = direction;
        this.maxReadKB = maxReadKB;
        this.maxResults = maxResults;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getMaxReadKB() {
        return maxReadKB;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
