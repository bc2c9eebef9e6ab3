/* Store client stand-in: a prepared query. */
package oracle.kv.query;

public interface PreparedStatement {
}
