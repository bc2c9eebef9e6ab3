package oracle.nosql.proxy.http;

/**
 * A request failure that is returned to the client as an error code of the
 * binary protocol and a message.
 */
public class RequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public RequestException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
