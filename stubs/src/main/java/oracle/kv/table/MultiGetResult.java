/* Store client stand-in: a batch of a scan. */
package oracle.kv.table;

import java.util.List;

public class MultiGetResult<T> {
    private final List<T> result;
    private final byte[] continuationKey;
    private final int readKB;

    public MultiGetResult(List<T> result, byte[] continuationKey,
                          int readKB) {
        this.result = result;
        this.continuationKey = continuationKey;
        this.readKB = readKB;
    }

    public List<T> getResult() {
        return result;
    }

    public byte[] getContinuationKey() {
        return continuationKey;
    }

    public int getReadKB() {
        return readKB;
    }

    public int getWriteKB() {
        return 0;
    }
}
