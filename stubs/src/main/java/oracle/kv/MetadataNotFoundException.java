/* Stand-in for the table store's client library: a table was dropped or changed since
 * its handle was read. */
package oracle.kv;

public class MetadataNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MetadataNotFoundException(String msg) {
        super(msg);
    }
}
