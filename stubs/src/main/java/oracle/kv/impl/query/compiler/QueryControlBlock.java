/* Stand-in for the store client library: what a prepared query does; the
 * subset run here has no GROUP BY. */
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
