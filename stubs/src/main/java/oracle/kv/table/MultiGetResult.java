/* Stand-in for the table store's client library: a batch of a scan. */
package oracle.kv.table;

import java.util.List;

public class MultiGetResult<T> {
    private final List<T> result;
    private final byte[] continuationKey;
    private final int readKB;
    private final int writeKB;

    public MultiGetResult(List<T> result, byte[] continuationKey,
                          int readKB, int writeKB) {
        this.result = result;
        this.continuationKey = continuationKey;
        this.readKB = readKB;
        this.writeKB = writeKB;
    }

    public List<T> getResult() {
        return result;
    }

    /** Null when the scan is done. */
    public byte[] getContinuationKey() {
        return continuationKey;
    }

    public int getReadKB() {
        return readKB;
    }

    public int getWriteKB() {
        return writeKB;
    }
}
