/* Store client stand-in: the row operations and scans of a store's tables. */
package oracle.kv.impl.api.table;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import oracle.kv.Consistency;
import oracle.kv.Direction;
import oracle.kv.KVStore;
import oracle.kv.MetadataNotFoundException;
import oracle.kv.Version;
import oracle.kv.impl.api.ops.Result;
import oracle.kv.impl.api.table.ValueSerializer.RowReader;
import oracle.kv.impl.api.table.ValueSerializer.RowSerializer;
import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.kv.table.FieldDef;
import oracle.kv.table.FieldRange;
import oracle.kv.table.FieldValue;
import oracle.kv.table.Index;
import oracle.kv.table.IndexKey;
import oracle.kv.table.KeyPair;
import oracle.kv.table.MultiGetResult;
import oracle.kv.table.MultiRowOptions;
import oracle.kv.table.ReadOptions;
import oracle.kv.table.RecordValue;
import oracle.kv.table.ReturnRow;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableIteratorOptions;
import oracle.kv.table.TableOpExecutionException;
import oracle.kv.table.TableOperation;
import oracle.kv.table.TableOperation.Type;
import oracle.kv.table.TableOperationResult;
import oracle.kv.table.WriteOptions;

/**
 * Each operation works on the table as it is on disk, if it is the one its
 * handle was read from, and counts at least 1 KB a row read or written.
 */
public class TableAPIImpl {
    private static final FieldValue NONE =
        new FieldDef(FieldDef.Type.STRING).createValue(null);

    private final KVStore store;

    public TableAPIImpl(KVStore store) {
        this.store = store;
    }

    public KVStore getStore() {
        return store;
    }

    public Table getTable(String namespace, String name) {
        return store.readTable(namespace, name);
    }

    public Result getInternal(RowSerializer key, ReadOptions options,
                              LogContext lc) {
        final RecordValue k = (RecordValue) key;
        final Table t = current(k.getTable(), null);
        final int i = find(t, k);
        final Row row = (i >= 0) ? t.getRows().get(i) : null;
        final int readKB = fit((row == null) ? List.of() : List.of(row), 0,
                               0, true, options.getConsistency())[1];
        store.charge(t, readKB, 0);
        return new Result(row != null, readKB, 0, row == null ? 0 : 1, null,
                          row, null, null);
    }

    public void createRowFromGetResult(Result result, RowSerializer key,
                                       RowReader reader) {
        reader.readRow(result.getRow());
    }

    public Result putInternal(RowSerializer row, ReturnRow rr,
                              WriteOptions options, LogContext lc) {
        return write(Type.PUT, row, null, rr, options);
    }

    public Result putIfAbsentInternal(RowSerializer row, ReturnRow rr,
                                      WriteOptions options, LogContext lc) {
        return write(Type.PUT_IF_ABSENT, row, null, rr, options);
    }

    public Result putIfPresentInternal(RowSerializer row, ReturnRow rr,
                                       WriteOptions options, LogContext lc) {
        return write(Type.PUT_IF_PRESENT, row, null, rr, options);
    }

    public Result putIfVersionInternal(RowSerializer row, Version match,
                                       ReturnRow rr, WriteOptions options,
                                       LogContext lc) {
        return write(Type.PUT_IF_VERSION, row, match, rr, options);
    }

    public Result deleteInternal(RowSerializer key, ReturnRow rr,
                                 WriteOptions options, LogContext lc) {
        return write(Type.DELETE, key, null, rr, options);
    }

    public Result deleteIfVersionInternal(RowSerializer key, Version match,
                                          ReturnRow rr, WriteOptions options,
                                          LogContext lc) {
        return write(Type.DELETE_IF_VERSION, key, match, rr, options);
    }

    /**
     * Only the TTL-update flag of the options is used; durability and timeout are ignored, unlike
     * the real client.
     */
    private Result write(Type type, RowSerializer row, Version match,
                         ReturnRow rr, WriteOptions options) {
        final Result r = executeInternal(
            List.of(new TableOperation(type, (RecordValue) row, match,
                                       rr == null ? ReturnRow.Choice.NONE :
                                       rr.getReturnChoice(),
                                       false, options.getUpdateTTL())),
            options, null);
        final TableOperationResult res = r.getResults().get(0);
        if (res.getPreviousRow() != null) {
            rr.copyFrom(res.getPreviousRow());
        }
        return new Result(res.getSuccess(), r.getReadKB(), r.getWriteKB(),
                          res.getSuccess() ? 1 : 0, res.getNewVersion(),
                          null, null, null);
    }

    /** Applies writes to one table, all or none. */
    public Result executeInternal(List<TableOperation> operations,
                                  WriteOptions options, LogContext lc) {
        final Table handle = operations.get(0).getRow().getTable();
        final List<TableOperationResult> results = new ArrayList<>();
        final int[] kb = new int[2];
        store.write(handle.getNamespace(), handle.getName(), json -> {
                final Table t = current(handle, json);
                for (TableOperation op : operations) {
                    final TableOperationResult res = op.apply(t, kb);
                    if (!res.getSuccess() && op.getAbortIfUnsuccessful()) {
                        throw new TableOpExecutionException(
                            results.size(), res, kb[0], kb[1]);
                    }
                    results.add(res);
                }
                store.charge(t, kb[0], kb[1]);
                return t.toJson();
            });
        return new Result(true, kb[0], kb[1], operations.size(), null, null,
                          null, results);
    }

    public List<TableOperationResult> createResultsFromExecuteResult(
        Result result, List<TableOperation> operations) {
        return result.getResults();
    }

    public MultiGetResult<Row> multiGet(RecordValue key, byte[] contKey,
                                        MultiRowOptions mro,
                                        TableIteratorOptions tio,
                                        LogContext lc) {
        return scan(key, contKey, mro, tio, r -> r);
    }

    public MultiGetResult<KeyPair> multiGetKeys(RecordValue key,
                                                byte[] contKey,
                                                MultiRowOptions mro,
                                                TableIteratorOptions tio,
                                                LogContext lc) {
        return scan(key, contKey, mro, tio, r -> new KeyPair(
                        r.getTable().createPrimaryKey().copyFrom(r)));
    }

    private <T> MultiGetResult<T> scan(RecordValue key, byte[] contKey,
                                       MultiRowOptions mro,
                                       TableIteratorOptions tio,
                                       Function<Row, T> make) {
        final Table t = current(key.getTable(), null);
        final List<String> order = new ArrayList<>();
        if (key instanceof IndexKey) {
            final String name = ((IndexKey) key).getIndex().getName();
            final Index index = t.getIndex(name);
            if (index == null) {
                throw new MetadataNotFoundException("Index dropped: " + name);
            }
            order.addAll(index.getFields());
        }
        order.addAll(t.getPrimaryKey());
        final List<Row> rows = select(t, key, order, mro, contKey,
                                      tio.getDirection());
        final int[] fit = fit(rows, tio.getMaxResults(), tio.getMaxReadKB(),
                              true, tio.getConsistency());
        store.charge(t, fit[1], 0);
        final List<T> result = new ArrayList<>();
        rows.subList(0, fit[0]).forEach(r -> result.add(make.apply(r)));
        return new MultiGetResult<>(result, fit[0] < rows.size() ?
                                    keyOf(rows.get(fit[0] - 1), order) :
                                    null, fit[1]);
    }

    /**
     * Returns how many of the first rows fit a limit and a max read KB (0:
     * none; if one, at least one row) and their read KB, at least 1 and
     * twice at ABSOLUTE consistency.
     */
    public static int[] fit(List<Row> rows, int limit, int maxReadKB,
                            boolean one, Consistency consistency) {
        final int units = (consistency == Consistency.ABSOLUTE) ? 2 : 1;
        final int[] fit = new int[2];
        for (Row row : rows) {
            final int cost = kb(row.size()) * units;
            if ((limit > 0 && fit[0] == limit) ||
                (maxReadKB > 0 && fit[1] + cost > maxReadKB &&
                 !(one && fit[0] == 0))) {
                break;
            }
            fit[0]++;
            fit[1] += cost;
        }
        fit[1] = Math.max(units, fit[1]);
        return fit;
    }

    public Result multiDeleteInternal(RowSerializer key, byte[] contKey,
                                      MultiRowOptions mro,
                                      WriteOptions options, LogContext lc) {
        final RecordValue k = (RecordValue) key;
        final Table handle = k.getTable();
        final int[] done = new int[2];
        final byte[][] resume = new byte[1][];
        store.write(handle.getNamespace(), handle.getName(), json -> {
                final Table t = current(handle, json);
                if (!k.getFieldNames().containsAll(t.getShardKey())) {
                    throw new IllegalArgumentException("Not a shard key");
                }
                final List<String> order = t.getPrimaryKey();
                final List<Row> rows = select(t, k, order, mro, contKey,
                                              Direction.FORWARD);
                for (Row row : rows) {
                    if (options.getMaxWriteKB() > 0 &&
                        done[1] >= options.getMaxWriteKB()) {
                        resume[0] = keyOf(rows.get(done[0] - 1), order);
                        break;
                    }
                    t.getRows().remove(row);
                    done[0]++;
                    done[1] += kb(row.size());
                }
                store.charge(t, 2 * Math.max(1, done[1]), done[1]);
                return t.toJson();
            });
        return new Result(true, 2 * Math.max(1, done[1]), done[1], done[0],
                          null, null, resume[0], null);
    }

    /** Returns the rows that match, after the continuation key. */
    private static List<Row> select(Table t, RecordValue key,
                                    List<String> order, MultiRowOptions mro,
                                    byte[] contKey, Direction direction) {
        final List<String> given = key.getFieldNames();
        if (!given.equals(order.subList(0, given.size()))) {
            throw new IllegalArgumentException(
                "The key's fields are not a prefix of " + order);
        }
        final FieldRange range = (mro == null) ? null : mro.getFieldRange();
        if (range != null && (given.size() == order.size() ||
                              !order.get(given.size())
                              .equalsIgnoreCase(range.getFieldName()))) {
            throw new IllegalArgumentException(
                "The range must be on the field after the key's: " +
                range.getFieldName());
        }
        final boolean reverse = (direction == Direction.REVERSE);
        final Row cont = (contKey == null) ? null : t.createRow();
        try {
            for (int i = 0; cont != null && i < order.size(); i++) {
                cont.put(order.get(i), Table.valueOf(
                             Table.MAPPER.readTree(contKey).get(i),
                             t.getField(order.get(i))));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Invalid continuation key");
        }
        final List<Row> rows = new ArrayList<>();
        for (Row row : t.getRows()) {
            boolean match = true;
            for (String f : given) {
                match &= val(row, f).compareTo(key.get(f)) == 0;
            }
            if (match && range != null) {
                match = range.contains(val(row, order.get(given.size())));
            }
            if (match && cont != null) {
                final int c = compare(row, cont, order);
                match = reverse ? c < 0 : c > 0;
            }
            if (match) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> (reverse ? -1 : 1) * compare(a, b, order));
        return rows;
    }

    private static FieldValue val(RecordValue r, String field) {
        return (r.get(field) == null) ? NONE : r.get(field);
    }

    public static int compare(RecordValue a, RecordValue b,
                              List<String> fields) {
        for (String f : fields) {
            final int c = val(a, f).compareTo(val(b, f));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** A continuation key: the JSON array of the row's order values. */
    private static byte[] keyOf(Row row, List<String> order) {
        final List<Object> values = new ArrayList<>();
        for (String f : order) {
            values.add(val(row, f).get());
        }
        return Table.MAPPER.valueToTree(values).toString()
            .getBytes(StandardCharsets.UTF_8);
    }

    public static int find(Table t, RecordValue key) {
        return Collections.binarySearch(
            t.getRows(), key, (a, b) -> compare(a, b, t.getPrimaryKey()));
    }

    public static int kb(int bytes) {
        return Math.max(1, (bytes + 1023) / 1024);
    }

    /** The table in json (or on disk if null), if still the handle's. */
    private Table current(Table handle, ObjectNode json) {
        final Table t = (json != null) ?
            new Table(handle.getNamespace(), json) :
            store.readTable(handle.getNamespace(), handle.getName());
        if (t == null || t.getId() != handle.getId() ||
            t.getTableVersion() != handle.getTableVersion()) {
            throw new MetadataNotFoundException(
                "Table dropped or changed: " + handle.getFullName());
        }
        return t;
    }

    /* Stand-in only: for the SC stand-in. */

    public List<String> listTables(String namespace) {
        return store.listTables(namespace);
    }

    public void setTableLimits(String namespace, String name, int readKB,
                               int writeKB, int storageGB) {
        store.write(namespace, name, json -> {
                KVStore.existing(json, name).putObject("limits")
                    .put("read", readKB).put("write", writeKB)
                    .put("storage", storageGB);
                return json;
            });
    }

    /** Returns {read KB, write KB, storage bytes}. */
    public long[] getTableUsage(String namespace, String name) {
        final Table t = KVStore.existing(store.readTable(namespace, name),
                                         name);
        final long[] u = store.getUsage(namespace, name);
        return new long[] {u[0], u[1], t.getStorageSize()};
    }
}
