/* Store client stand-in: what a query does (no GROUP BY here). */
package oracle.kv.impl.query.compiler;

public class QueryControlBlock {
    private final boolean hasSort;

    public QueryControlBlock(boolean hasSort) {
        this.hasSort = hasSort;
    }

    public boolean hasSort() {
        return hasSort;
    }

    public boolean hasGroupBy() {
        return false;
    }

    public boolean hasGroupByExpr() {
        return false;
    }

    public boolean getGroupByExprCompleteShardKey() {
        return false;
    }
}
