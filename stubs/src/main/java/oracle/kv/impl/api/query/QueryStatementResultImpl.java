/* Store client stand-in: a query's results. */
package oracle.kv.impl.api.query;

import java.util.List;

import oracle.kv.table.RecordValue;
import oracle.kv.table.TableIterator;

public class QueryStatementResultImpl {
    private final List<RecordValue> results;
    private final byte[] continuationKey;
    private final int readKB;

    public QueryStatementResultImpl(List<RecordValue> results,
                                    byte[] continuationKey, int readKB) {
        this.results = results;
        this.continuationKey = continuationKey;
        this.readKB = readKB;
    }

    public TableIterator<RecordValue> iterator() {
        return new TableIterator<>(results.iterator());
    }

    public byte[] getContinuationKey() {
        return continuationKey;
    }

    public int getReadKB() {
        return readKB;
    }

    /**
     * Fixed at 0 here; the real result reports the write KB of updates.
     */
    public int getWriteKB() {
        return 0;
    }
}
