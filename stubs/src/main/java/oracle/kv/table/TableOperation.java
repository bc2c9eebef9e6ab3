/* Store client stand-in: one write of a list applied all or none. */
package oracle.kv.table;

import java.util.List;

import oracle.kv.TableSizeLimitException;
import oracle.kv.Version;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.api.table.ValueSerializer.RowSerializerImpl;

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

    public boolean getAbortIfUnsuccessful() {
        return abortIfUnsuccessful;
    }

    /** Applies the operation, adding ABSOLUTE read units and KB written. */
    public TableOperationResult apply(Table t, int[] kb) {
        // The library's TableOperation has no apply, because the store runs its operations; here
        // the stub edits t's row list itself and adds read units to kb[0] and KB written to kb[1].
        for (String f : t.getPrimaryKey()) {
            if (row.get(f) == null || row.get(f).isNull()) {
                throw new IllegalArgumentException(
                    "Primary key field is missing: " + f);
            }
        }
        final List<Row> rows = t.getRows();
        final int i = TableAPIImpl.find(t, row);
        final Row old = (i >= 0) ? rows.get(i) : null;
        final boolean put = type.name().startsWith("PUT");
        final boolean success =
            (type == Type.PUT || type == Type.DELETE) ? (put || old != null) :
            (type == Type.PUT_IF_ABSENT) ? (old == null) :
            (type == Type.PUT_IF_PRESENT) ? (old != null) :
            (old != null &&
             old.getVersion().getValue() == matchVersion.getValue());
        kb[0] += (type == Type.PUT) ? 0 :
            2 * TableAPIImpl.kb(old == null ? 0 : old.size());
        Version version = null;
        if (success && put) {
            final Row r = t.createRow().copyFrom(row);
            final TimeToLive ttl = ((RowSerializerImpl) row).getTTL();
            version = t.nextVersion();
            r.setStoreInfo(version,
                           (old != null && !updateTTL) ?
                           old.getExpirationTime() :
                           (ttl == null) ? 0 : ttl.toExpirationTime());
            if (old != null) {
                rows.set(i, r);
            } else {
                rows.add(-i - 1, r);
            }
            final long limit = t.getStorageLimit() * (1L << 30);
            if (limit > 0 && t.getStorageSize() > limit) {
                throw new TableSizeLimitException(t.getFullName(),
                                                  "Storage limit passed");
            }
            kb[1] += TableAPIImpl.kb(r.size());
        } else if (success) {
            rows.remove(i);
            kb[1] += TableAPIImpl.kb(old.size());
        }
        return new TableOperationResult(
            success, version, (choice == ReturnRow.Choice.ALL) ? old : null);
    }
}
