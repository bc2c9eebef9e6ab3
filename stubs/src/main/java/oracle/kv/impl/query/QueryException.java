/* Stand-in for the table store's client library: a query or DDL statement it cannot
 * run. */
package oracle.kv.impl.query;

public class QueryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public QueryException(String msg) {
        super(msg);
    }
}
