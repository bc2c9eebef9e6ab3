/* Stand-in for the store client library: a prepared query. */
package oracle.kv.query;

public interface PreparedStatement {
}
