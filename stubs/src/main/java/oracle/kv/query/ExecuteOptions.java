/* Store client stand-in: options of a query or DDL. */
package oracle.kv.query;

import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;

public class ExecuteOptions {
    private String namespace;
    private Consistency consistency;
    private byte[] continuationKey;
    private int batchSize;
    private boolean batchSizeAsLimit;
    private int maxReadKB;

    public ExecuteOptions setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public String getNamespace() {
        return namespace;
    }

    public ExecuteOptions setConsistency(Consistency consistency) {
        this.consistency = consistency;
        return this;
    }

    public Consistency getConsistency() {
        return consistency;
    }

    /**
     * The timeout is ignored in this stub, while the library's ExecuteOptions stores it and
     * returns it from getTimeout.
     */
    public ExecuteOptions setTimeout(long timeout, TimeUnit unit) {
        return this;
    }

    public ExecuteOptions setContinuationKey(byte[] continuationKey) {
        this.continuationKey = continuationKey;
        return this;
    }

    public byte[] getContinuationKey() {
        return continuationKey;
    }

    public ExecuteOptions setResultsBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public ExecuteOptions setUseBatchSizeAsLimit(boolean asLimit) {
        batchSizeAsLimit = asLimit;
        return this;
    }

    /** The most results, 0 for no bound. */
    public int getLimit() {
        return batchSizeAsLimit ? batchSize : 0;
    }

    public ExecuteOptions setMaxReadKB(int maxReadKB) {
        this.maxReadKB = maxReadKB;
        return this;
    }

    public int getMaxReadKB() {
        return maxReadKB;
    }
}
