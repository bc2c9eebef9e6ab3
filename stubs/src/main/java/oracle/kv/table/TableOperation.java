/* Store client stand-in: one write of a list applied all or none. */
package oracle.kv.table;

import oracle.kv.Version;

public class TableOperation {

    public enum Type {
        PUT, PUT_IF_ABSENT, PUT_IF_PRESENT, PUT_IF_VERSION,
        DELETE, DELETE_IF_VERSION
    }

    private final Type type;
    private final RecordValue row;
    private final Version matchVersion;
    private final ReturnRow.Choice choice;
    private final boolean abortIfUnsuccessful;
    private final boolean updateTTL;

    /** A put's TTL is the row's; the version is for IF_VERSION. */
    public TableOperation(Type type, RecordValue row, Version matchVersion,
                          ReturnRow.Choice choice,
                          boolean abortIfUnsuccessful, boolean updateTTL) {
        this.type = type;
        this.row = row;
        this.matchVersion = matchVersion;
        this.choice = choice;
        this.abortIfUnsuccessful = abortIfUnsuccessful;
        this.updateTTL = updateTTL;
    }

    public Type getType() {
        return type;
    }

    public RecordValue getRow() {
        return row;
    }

    public Version getMatchVersion() {
        return matchVersion;
    }

    public ReturnRow.Choice getReturnChoice() {
        return choice;
    }

    public boolean getAbortIfUnsuccessful() {
        return abortIfUnsuccessful;
    }

    public boolean getUpdateTTL() {
        return updateTTL;
    }
}
