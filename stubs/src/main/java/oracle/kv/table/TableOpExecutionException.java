/* Store client stand-in: a failed list of writes, none applied. */
package oracle.kv.table;

/**
 * Unchecked here, while the library's exception is a checked ContingencyException, so callers need
 * not declare it.
 */
public class TableOpExecutionException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int failedIndex;
    private final transient TableOperationResult failedResult;
    private final int readKB;
    private final int writeKB;

    public TableOpExecutionException(int failedIndex,
                                     TableOperationResult failedResult,
                                     int readKB, int writeKB) {
        super("Operation " + failedIndex + " failed");
        this.failedIndex = failedIndex;
        this.failedResult = failedResult;
        this.readKB = readKB;
        this.writeKB = writeKB;
    }

    public int getFailedOperationIndex() {
        return failedIndex;
    }

    public TableOperationResult getFailedOperationResult() {
        return failedResult;
    }

    public int getReadKB() {
        return readKB;
    }

    public int getWriteKB() {
        return writeKB;
    }
}
