/* Store client stand-in: a table's KB per second passed. */
package oracle.kv;

public class ThroughputLimitException extends ResourceLimitException {
    private static final long serialVersionUID = 1L;
    private final int readRate;
    private final int readRateLimit;
    private final int writeRate;
    private final int writeRateLimit;

    public ThroughputLimitException(String tableName,
                                    int readRate, int readRateLimit,
                                    int writeRate, int writeRateLimit) {
        super(tableName, "Throughput limit passed for table " + tableName);
        this.readRate = readRate;
        this.readRateLimit = readRateLimit;
        this.writeRate = writeRate;
        this.writeRateLimit = writeRateLimit;
    }

    public int getReadRate() {
        return readRate;
    }

    public int getReadRateLimit() {
        return readRateLimit;
    }

    public int getWriteRate() {
        return writeRate;
    }

    public int getWriteRateLimit() {
        return writeRateLimit;
    }
}
