/* Store client stand-in: a statement it cannot run. */
package oracle.kv.impl.query;

public class QueryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public QueryException(String msg) {
        super(msg);
    }
}
