package oracle.nosql.proxy.sc;

/**
 * The outcome of a service controller request: an error code of the binary
 * protocol (0 on success) and an error message. The responses of each
 * request add what it returns.
 */
public class SCResponse {
    private int errorCode;
    private String errorString;

    SCResponse() {
    }

    public SCResponse(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public boolean getSuccess() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
