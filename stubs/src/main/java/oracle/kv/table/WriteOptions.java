/* Store client stand-in: options of a write. */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

public class WriteOptions {
    private boolean updateTTL;
    private int maxWriteKB;

    /** Whether a put of an existing row gives it the put's TTL. */
    public WriteOptions setUpdateTTL(boolean updateTTL) {
        this.updateTTL = updateTTL;
        return this;
    }

    public WriteOptions setTimeout(long timeout, TimeUnit unit) {
        return this;
    }

    /** Bounds a multiple delete; 0 for no bound. */
    public WriteOptions setMaxWriteKB(int maxWriteKB) {
        this.maxWriteKB = maxWriteKB;
        return this;
    }

    public boolean getUpdateTTL() {
        return updateTTL;
    }

    public int getMaxWriteKB() {
        return maxWriteKB;
    }
}
