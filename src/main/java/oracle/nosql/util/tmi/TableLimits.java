package oracle.nosql.util.tmi;

/**
 * The limits of a table: read and write throughput in KB per second and
 * storage in GB.
 */
public class TableLimits {
    private int readKB;
    private int writeKB;
    private int storageGB;

    /* For JSON binding */
    private TableLimits() {
    }

    public TableLimits(int readKB, int writeKB, int storageGB) {
        this.readKB = readKB;
        this.writeKB = writeKB;
        this.storageGB = storageGB;
    }

    public int getReadKB() {
        return readKB;
    }

    public int getWriteKB() {
        return writeKB;
    }

    public int getStorageGB() {
        return storageGB;
    }

    @Override
    public String toString() {
        return "readKB " + readKB + ", writeKB " + writeKB +
            ", storageGB " + storageGB;
    }
}
