/* Stand-in for the table store's client library: what a prepared query does. GROUP BY
 * is not in the subset the stand-in runs. */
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
