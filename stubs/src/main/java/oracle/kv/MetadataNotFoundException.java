/* Store client stand-in: a table dropped or changed. */
package oracle.kv;

public class MetadataNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MetadataNotFoundException(String msg) {
        super(msg);
    }
}
