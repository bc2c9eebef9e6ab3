/* Store client stand-in: the outcome of a write of a list. */
package oracle.kv.table;

import oracle.kv.Version;

public class TableOperationResult {
    private final boolean success;
    private final Version newVersion;
    private final Row previousRow;

    public TableOperationResult(boolean success, Version newVersion,
                                Row previousRow) {
        this.success = success;
        this.newVersion = newVersion;
        this.previousRow = previousRow;
    }

    public boolean getSuccess() {
        return success;
    }

    public Version getNewVersion() {
        return newVersion;
    }

    /** The row there before, if asked for (choice ALL); else null. */
    public Row getPreviousRow() {
        return previousRow;
    }
}
