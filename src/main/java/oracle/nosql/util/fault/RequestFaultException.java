package oracle.nosql.util.fault;

/**
 * A request to another service that could not be carried out, such as a
 * host that cannot be resolved or an I/O failure left after all retries.
 * The cause tells what went wrong.
 */
public class RequestFaultException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RequestFaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
