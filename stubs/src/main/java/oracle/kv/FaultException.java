/* Store client stand-in: the store cannot be read or written. */
package oracle.kv;

public class FaultException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FaultException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
