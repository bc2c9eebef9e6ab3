/* Store client stand-in: the outcome of an operation. */
package oracle.kv.impl.api.ops;

import java.util.List;

import oracle.kv.Version;
import oracle.kv.table.Row;
import oracle.kv.table.TableOperationResult;

public class Result {
    private final boolean success;
    private final int readKB;
    private final int writeKB;
    private final int numRecords;
    private final Version newVersion;
    private final Row row;
    private final byte[] resumeKey;
    private final List<TableOperationResult> results;

    /** The row that a get found, the results of a list of writes. */
    public Result(boolean success, int readKB, int writeKB, int numRecords,
                  Version newVersion, Row row, byte[] resumeKey,
                  List<TableOperationResult> results) {
        this.success = success;
        this.readKB = readKB;
        this.writeKB = writeKB;
        this.numRecords = numRecords;
        this.newVersion = newVersion;
        this.row = row;
        this.resumeKey = resumeKey;
        this.results = results;
    }

    public boolean getSuccess() {
        return success;
    }

    public int getReadKB() {
        return readKB;
    }

    public int getWriteKB() {
        return writeKB;
    }

    public int getNumRecords() {
        return numRecords;
    }

    public Version getNewVersion() {
        return newVersion;
    }

    public int getNDeletions() {
        return numRecords;
    }

    /** Null when a multiple delete is done. */
    public byte[] getPrimaryResumeKey() {
        return resumeKey;
    }

    public Row getRow() {
        return row;
    }

    public List<TableOperationResult> getResults() {
        return results;
    }
}
