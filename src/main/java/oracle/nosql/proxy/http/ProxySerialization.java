package oracle.nosql.proxy.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;
import oracle.kv.Direction;
import oracle.kv.Version;
import oracle.kv.impl.api.ops.Result;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.api.table.ValueSerializer.RowReader;
import oracle.kv.impl.api.table.ValueSerializer.RowSerializer;
import oracle.kv.table.FieldDef;
import oracle.kv.table.FieldRange;
import oracle.kv.table.FieldValue;
import oracle.kv.table.Index;
import oracle.kv.table.MultiRowOptions;
import oracle.kv.table.ReadOptions;
import oracle.kv.table.RecordValue;
import oracle.kv.table.ReturnRow;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableOperation;
import oracle.kv.table.TableOperationResult;
import oracle.kv.table.TimeToLive;
import oracle.nosql.proxy.sc.GetTableResponse;
import oracle.nosql.proxy.sc.TableUsageResponse;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;
import oracle.nosql.util.proxy.ByteInputStream;
import oracle.nosql.util.proxy.ByteOutputStream;
import oracle.nosql.util.tmi.IndexInfo;
import oracle.nosql.util.tmi.TableInfo;
import oracle.nosql.util.tmi.TableLimits;
import oracle.nosql.util.tmi.TableUsage;

/**
 * Reads requests and writes responses of the binary data protocol.
 *
 * <pre>
 * Types. byte, boolean (1 byte, 0 or 1), short, int, long (2, 4, 8 bytes,
 * big-endian), double (8 bytes IEEE, big-endian). string: int length of
 * the UTF-8 bytes, then the bytes; length -1 is null. bytes: the same with
 * raw bytes (continuation keys, versions). version: bytes (null = none).
 * value: byte tag, then 0 NULL (nothing), 1 INTEGER int, 2 LONG long,
 * 3 DOUBLE double, 4 STRING string, 5 BOOLEAN boolean, 6 BINARY bytes,
 * 7 RECORD int n, then n times (string field name, value). A row, primary
 * key or index key is a RECORD value (a key may give only its first fields).
 * consistency: byte 0 ABSOLUTE, 1 EVENTUAL. direction: byte 0 UNORDERED,
 * 1 FORWARD, 2 REVERSE. ttl: long value, -1 = none given, else byte unit
 * (1 DAYS, 2 HOURS); 0 = never expires. range: boolean present, then
 * string field, boolean hasStart [value, boolean inclusive], boolean
 * hasEnd [value, boolean inclusive]. limit, maxReadKB, maxWriteKB: int,
 * 0 = none, never negative.
 *
 * Request (HTTP POST to /V0/nosql/data): short serial version (1), byte op
 * (position in BinaryProtocol.OpCode), int timeout ms, then string table
 * name unless the op is QUERY, PREPARE, TABLE_REQUEST or LIST_TABLES, then:
 *  GET: consistency, key.
 *  PUT, PUT_IF_ABSENT, PUT_IF_PRESENT, PUT_IF_VERSION: boolean returnRow,
 *    row, boolean updateTTL, ttl, [version to match, IF_VERSION only].
 *  DELETE, DELETE_IF_VERSION: boolean returnRow, key, [version].
 *  WRITE_MULTIPLE: int n (1..50), n times: byte op (one of the puts and
 *    deletes), boolean abortIfUnsuccessful, then that op's fields as above.
 *  MULTI_DELETE: key (the shard key), range, maxWriteKB, bytes
 *    continuation key.
 *  SCAN, INDEX_SCAN: consistency, [string index name, INDEX_SCAN only],
 *    key (partial primary key or index key), boolean keyOnly, direction,
 *    range, limit, maxReadKB, bytes continuation key.
 *  PREPARE: string statement.
 *  QUERY: consistency, limit, maxReadKB, bytes continuation key, boolean
 *    prepared; not prepared: string statement; prepared: the prepared
 *    query as PREPARE returned it (int length, then that many bytes), int
 *    number of variables, then (string name, value) each.
 *  TABLE_REQUEST: string statement (or null), boolean hasLimits, [int
 *    readKB, int writeKB, int storageGB, boolean hasTable, [string table
 *    name: change the limits of that table; the statement must be null]].
 *  GET_TABLE: string operation id (or null).
 *  GET_TABLE_USAGE: long start ms, long end ms, int limit.
 *  LIST_TABLES: int start index, int number of tables (0 = all).
 *  GET_INDEXES: boolean hasName, [string index name].
 *
 * Response: byte error code; not 0: string message, nothing else. 0 is
 * success, followed by the op's result ("capacity" is int read units, int
 * read KB, int write KB; an ABSOLUTE read costs 2 units per KB):
 *  GET: capacity, boolean found, [row, long expiration ms (0 = never),
 *    version].
 *  puts: capacity, boolean written, [new version], existing.
 *  deletes: capacity, boolean deleted, existing.
 *  existing: boolean present (only when the op failed and the request
 *    asked for the row), [row, version, long expiration ms].
 *  WRITE_MULTIPLE: boolean succeeded; true: capacity, int n, n results;
 *    false: capacity, byte index of the failed op, its result. A result:
 *    boolean success, boolean hasVersion, [new version], existing.
 *  MULTI_DELETE: capacity, int deleted, bytes resume key (null when done).
 *  SCAN, INDEX_SCAN: capacity, int n, n times (long expiration, version
 *    (null for keyOnly), row or key), bytes continuation key (null = done).
 *  PREPARE: capacity, int length, then length bytes: 32 bytes hash (zeros
 *    unless the proxy has a salt), byte 1, string table name, byte 0 select
 *    or 1 update, the store's own statement bytes.
 *  QUERY: int n, n RECORD values, capacity, bytes continuation key.
 *  TABLE_REQUEST, GET_TABLE: table (string tenant id, string table name,
 *    byte state 0 ACTIVE 1 DROPPED, string schema JSON, boolean hasLimits,
 *    [int readKB, int writeKB, int storageGB], string operation id).
 *  GET_TABLE_USAGE: string tenant id, string table name, int n, n times
 *    (long start ms, int seconds in period, int read units, int write
 *    units, int storage GB).
 *  LIST_TABLES: int n, n strings, int last index returned.
 *  GET_INDEXES: int n, n times (string index name, int n, n field names).
 * </pre>
 */
class ProxySerialization {

    /*
     * The largest request payload in bytes: 2 MB, and 25 MB for
     * WRITE_MULTIPLE, which carries up to 50 rows.
     */
    static final int REQUEST_SIZE_LIMIT = 2 * 1024 * 1024;
    static final int BATCH_REQUEST_SIZE_LIMIT = 25 * 1024 * 1024;

    private static final int TAG_NULL = 0;
    private static final int TAG_INTEGER = 1;
    private static final int TAG_LONG = 2;
    private static final int TAG_DOUBLE = 3;
    private static final int TAG_STRING = 4;
    private static final int TAG_BOOLEAN = 5;
    private static final int TAG_BINARY = 6;
    private static final int TAG_RECORD = 7;

    private static final FieldDef.Type[] TAG_TYPES = {
        null, FieldDef.Type.INTEGER, FieldDef.Type.LONG, FieldDef.Type.DOUBLE,
        FieldDef.Type.STRING, FieldDef.Type.BOOLEAN, FieldDef.Type.BINARY
    };

    /**
     * Raises a bad protocol error (error code 17).
     */
    static void raiseBadProtocolError(String msg, ByteInputStream in)
        throws IOException {

        throw new IOException(msg + " (at offset " + in.getOffset() + ")");
    }

    /**
     * Raises error 5 if a request payload is larger than allowed.
     */
    static void checkRequestSizeLimit(OpCode op, int size) {
        final int limit = (op == OpCode.WRITE_MULTIPLE) ?
            BATCH_REQUEST_SIZE_LIMIT : REQUEST_SIZE_LIMIT;
        if (size > limit) {
            throw new RequestException(5, "Request size " + size +
                                       " exceeds the limit of " + limit);
        }
    }

    static int readOpCode(ByteInputStream in) throws IOException {
        final int code = in.readByte();
        if (code < 0 || code >= OpCode.values().length) {
            raiseBadProtocolError("Invalid op code: " + code, in);
        }
        return code;
    }

    static int readTimeout(ByteInputStream in) throws IOException {
        final int timeoutMs = in.readInt();
        if (timeoutMs <= 0) {
            raiseBadProtocolError("Invalid timeout: " + timeoutMs, in);
        }
        return timeoutMs;
    }

    static int readInt(ByteInputStream in) throws IOException {
        return in.readInt();
    }

    static long readLong(ByteInputStream in) throws IOException {
        return in.readLong();
    }

    static void writeInt(ByteOutputStream out, int value) throws IOException {
        out.writeInt(value);
    }

    static byte[] readByteArray(ByteInputStream in) throws IOException {
        final int len = in.readInt();
        if (len < -1 || len > in.available()) {
            raiseBadProtocolError("Invalid length: " + len, in);
        }
        if (len == -1) {
            return null;
        }
        final byte[] bytes = new byte[len];
        in.readFully(bytes);
        return bytes;
    }

    static void writeByteArray(ByteOutputStream out, byte[] bytes)
        throws IOException {

        if (bytes == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(ByteInputStream in) throws IOException {
        final byte[] bytes = readByteArray(in);
        return (bytes == null) ? null :
            new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(ByteOutputStream out, String s)
        throws IOException {

        writeByteArray(out, (s == null) ? null :
                       s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a string that must be neither null nor empty; name says what it
     * is, for the error.
     */
    static String readNonNullEmptyString(ByteInputStream in, String name)
        throws IOException {

        final String s = readString(in);
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException(
                name + " must be non-null and non-empty");
        }
        return s;
    }

    static void writeSuccess(ByteOutputStream out) throws IOException {
        out.writeByte(0);
    }

    static Consistency getConsistency(ByteInputStream in) throws IOException {
        final int c = in.readByte();
        switch (c) {
        case 0:
            return Consistency.ABSOLUTE;
        case 1:
            return Consistency.NONE_REQUIRED;
        default:
            raiseBadProtocolError("Invalid consistency: " + c, in);
            return null;
        }
    }

    static ReadOptions createReadOptions(ByteInputStream in, int timeoutMs)
        throws IOException {

        return new ReadOptions(getConsistency(in), timeoutMs,
                               TimeUnit.MILLISECONDS);
    }

    static Direction getDirection(ByteInputStream in) throws IOException {
        final int d = in.readByte();
        switch (d) {
        case 0:
            return Direction.UNORDERED;
        case 1:
            return Direction.FORWARD;
        case 2:
            return Direction.REVERSE;
        default:
            raiseBadProtocolError("Invalid direction: " + d, in);
            return null;
        }
    }

    static TimeToLive readTTL(ByteInputStream in) throws IOException {
        final long value = in.readLong();
        if (value < 0) {
            return null;
        }
        final int unit = in.readByte();
        if (unit != 1 && unit != 2) {
            raiseBadProtocolError("Invalid TTL unit: " + unit, in);
        }
        if (value == 0) {
            return TimeToLive.DO_NOT_EXPIRE;
        }
        return (unit == 1) ? TimeToLive.ofDays(value) :
            TimeToLive.ofHours(value);
    }

    static Version readVersion(ByteInputStream in) throws IOException {
        final byte[] bytes = readByteArray(in);
        if (bytes == null) {
            raiseBadProtocolError("Missing version", in);
        }
        return Version.createVersion(bytes);
    }

    static void writeVersion(ByteOutputStream out, Version version)
        throws IOException {

        writeByteArray(out, (version == null) ? null : version.toByteArray());
    }

    static void writeExpirationTime(ByteOutputStream out, long expiration)
        throws IOException {

        out.writeLong(expiration);
    }

    private static int readNonNegative(ByteInputStream in, String name)
        throws IOException {

        final int value = in.readInt();
        if (value < 0) {
            raiseBadProtocolError(name + " must not be negative: " + value,
                                  in);
        }
        return value;
    }

    static int readNumberLimit(ByteInputStream in) throws IOException {
        return readNonNegative(in, "Limit");
    }

    static int readMaxReadKB(ByteInputStream in) throws IOException {
        return readNonNegative(in, "maxReadKB");
    }

    /**
     * Reads the client's maxReadKB and returns it in read units.
     */
    static int readMaxReadKB(ByteInputStream in, boolean isAbsolute)
        throws IOException {

        return getMaxReadKB(readMaxReadKB(in), isAbsolute);
    }

    static int readMaxWriteKB(ByteInputStream in) throws IOException {
        return readNonNegative(in, "maxWriteKB");
    }

    /**
     * Turns a maxReadKB into read units, the store's measure.
     */
    static int getMaxReadKB(int maxReadKB, boolean isAbsolute) {
        return isAbsolute ? maxReadKB * 2 : maxReadKB;
    }

    /**
     * Turns read units, the store's measure, into KB.
     */
    static int getReadKB(int readUnits, boolean isAbsolute) {
        return isAbsolute ? (readUnits + 1) / 2 : readUnits;
    }

    static byte[] getContinuationKey(ByteInputStream in) throws IOException {
        return readByteArray(in);
    }

    static void writeConsumedCapacity(ByteOutputStream out,
                                      int readUnits,
                                      int writeKB,
                                      boolean isAbsolute)
        throws IOException {

        writeConsumedCapacity(out, readUnits,
                              getReadKB(readUnits, isAbsolute), writeKB);
    }

    static void writeConsumedCapacity(ByteOutputStream out,
                                      int readUnits,
                                      int readKB,
                                      int writeKB)
        throws IOException {

        out.writeInt(readUnits);
        out.writeInt(readKB);
        out.writeInt(writeKB);
    }

    /*
     * Values
     */

    /**
     * Reads a value that is not a record, as the Java object FieldDef takes.
     */
    private static Object readObject(ByteInputStream in, int tag)
        throws IOException {

        switch (tag) {
        case TAG_NULL:
            return null;
        case TAG_INTEGER:
            return in.readInt();
        case TAG_LONG:
            return in.readLong();
        case TAG_DOUBLE:
            return in.readDouble();
        case TAG_STRING:
            return readString(in);
        case TAG_BOOLEAN:
            return in.readBoolean();
        case TAG_BINARY:
            return readByteArray(in);
        default:
            raiseBadProtocolError("Invalid value type: " + tag, in);
            return null;
        }
    }

    /**
     * Reads a value that is not a record as a value of the given type.
     */
    static FieldValue readFieldValue(ByteInputStream in, FieldDef def)
        throws IOException {

        return def.createValue(readObject(in, in.readByte()));
    }

    /**
     * Reads a RECORD into rec; each value becomes one of its field's type.
     */
    private static <T extends RecordValue> T readRecord(ByteInputStream in,
                                                        T rec)
        throws IOException {

        if (in.readByte() != TAG_RECORD) {
            raiseBadProtocolError("Expected a record", in);
        }
        final int n = readNonNegative(in, "Number of fields");
        for (int i = 0; i < n; i++) {
            final String name = readNonNullEmptyString(in, "Field name");
            final int tag = in.readByte();
            final FieldDef.Type type =
                (tag == TAG_NULL) ? FieldDef.Type.STRING :
                (tag > 0 && tag < TAG_TYPES.length) ? TAG_TYPES[tag] : null;
            if (type == null) {
                raiseBadProtocolError("Invalid type of field " + name, in);
            }
            rec.put(name, new FieldDef(type).createValue(readObject(in, tag)));
        }
        return rec;
    }

    static RecordValue readPrimaryKey(ByteInputStream in, Table table)
        throws IOException {

        return readRecord(in, table.createPrimaryKey());
    }

    static RowSerializer readPrimaryKeySerializer(ByteInputStream in,
                                                  Table table)
        throws IOException {

        return readRecord(in, table.createPrimaryKey());
    }

    static RowSerializer readRowSerializer(ByteInputStream in, Table table)
        throws IOException {

        return readRecord(in, table.createRow());
    }

    static RecordValue readIndexKey(ByteInputStream in, Index index)
        throws IOException {

        return readRecord(in, index.createIndexKey());
    }

    static void writeFieldValue(ByteOutputStream out, FieldValue value)
        throws IOException {

        if (value == null || (value.isNull() &&
                              value.getType() != FieldDef.Type.RECORD)) {
            out.writeByte(TAG_NULL);
            return;
        }
        final Object v = value.get();
        switch (value.getType()) {
        case INTEGER:
            out.writeByte(TAG_INTEGER);
            out.writeInt((Integer) v);
            break;
        case LONG:
            out.writeByte(TAG_LONG);
            out.writeLong((Long) v);
            break;
        case DOUBLE:
            out.writeByte(TAG_DOUBLE);
            out.writeDouble((Double) v);
            break;
        case STRING:
            out.writeByte(TAG_STRING);
            writeString(out, (String) v);
            break;
        case BOOLEAN:
            out.writeByte(TAG_BOOLEAN);
            out.writeBoolean((Boolean) v);
            break;
        case BINARY:
            out.writeByte(TAG_BINARY);
            writeByteArray(out, (byte[]) v);
            break;
        case RECORD:
            final RecordValue rec = (RecordValue) value;
            final List<String> names = rec.getFieldNames();
            out.writeByte(TAG_RECORD);
            out.writeInt(names.size());
            for (String name : names) {
                writeString(out, name);
                writeFieldValue(out, rec.get(name));
            }
            break;
        default:
            throw new IllegalStateException("Unknown type " +
                                            value.getType());
        }
    }

    /**
     * Reads a field range and returns the options holding it (no range:
     * options without one). The range is on a field of the Table or Index
     * given (one parameter, as the caller passes either).
     */
    static MultiRowOptions getMultiRowOptions(ByteInputStream in,
                                              Object tableOrIndex)
        throws IOException {

        final Table table = (tableOrIndex instanceof Index) ?
            ((Index) tableOrIndex).getTable() : (Table) tableOrIndex;
        return new MultiRowOptions(readFieldRange(in, table));
    }

    private static FieldRange readFieldRange(ByteInputStream in, Table table)
        throws IOException {

        if (!in.readBoolean()) {
            return null;
        }
        final String name = readNonNullEmptyString(in, "Range field");
        final FieldDef def = table.getField(name);
        if (def == null) {
            throw new IllegalArgumentException("No such field for range: " +
                                               name);
        }
        final FieldRange range = new FieldRange(name);
        if (in.readBoolean()) {
            final FieldValue start = readFieldValue(in, def);
            range.setStart(start, in.readBoolean());
        }
        if (in.readBoolean()) {
            final FieldValue end = readFieldValue(in, def);
            range.setEnd(end, in.readBoolean());
        }
        return range;
    }

    /*
     * Row operations
     */

    /**
     * Writes the row that was there before a put or delete failed, if the
     * request asked for it (rr is null or empty otherwise).
     */
    static void writeExistingRow(ByteOutputStream out,
                                 boolean success,
                                 ReturnRow rr,
                                 TableAPIImpl tableApi,
                                 RowSerializer row,
                                 Result result)
        throws IOException {

        writeReturnInfo(out, success ? null : rr);
    }

    private static void writeReturnInfo(ByteOutputStream out, Row prev)
        throws IOException {

        if (prev == null || prev.getVersion() == null) {
            out.writeBoolean(false);
            return;
        }
        out.writeBoolean(true);
        writeFieldValue(out, prev);
        writeVersion(out, prev.getVersion());
        writeExpirationTime(out, prev.getExpirationTime());
    }

    /**
     * Reads one operation of a WRITE_MULTIPLE request and adds to
     * returnInfos whether it asks for the existing row.
     */
    static TableOperation createTableOperation(TableAPIImpl tableApi,
                                               Table table,
                                               ByteInputStream in,
                                               List<Boolean> returnInfos)
        throws IOException {

        final OpCode op = OpCode.getOP(readOpCode(in));
        final boolean abort = in.readBoolean();
        final boolean returnInfo = in.readBoolean();
        final ReturnRow.Choice choice =
            returnInfo ? ReturnRow.Choice.ALL : ReturnRow.Choice.NONE;
        final TableOperation.Type type;
        switch (op) {
        case PUT:
            type = TableOperation.Type.PUT;
            break;
        case PUT_IF_ABSENT:
            type = TableOperation.Type.PUT_IF_ABSENT;
            break;
        case PUT_IF_PRESENT:
            type = TableOperation.Type.PUT_IF_PRESENT;
            break;
        case PUT_IF_VERSION:
            type = TableOperation.Type.PUT_IF_VERSION;
            break;
        case DELETE:
            type = TableOperation.Type.DELETE;
            break;
        case DELETE_IF_VERSION:
            type = TableOperation.Type.DELETE_IF_VERSION;
            break;
        default:
            throw new IllegalArgumentException(
                "Operation not allowed in WRITE_MULTIPLE: " + op);
        }
        final RecordValue rowOrKey;
        boolean updateTTL = false;
        if (op == OpCode.DELETE || op == OpCode.DELETE_IF_VERSION) {
            rowOrKey = readRecord(in, table.createPrimaryKey());
        } else {
            final Row row = readRecord(in, table.createRow());
            updateTTL = in.readBoolean();
            final TimeToLive ttl = readTTL(in);
            if (ttl != null) {
                row.setTTL(ttl);
            }
            rowOrKey = row;
        }
        final Version match =
            (op == OpCode.PUT_IF_VERSION || op == OpCode.DELETE_IF_VERSION) ?
            readVersion(in) : null;
        returnInfos.add(returnInfo);
        return new TableOperation(type, rowOrKey, match, choice, abort,
                                  updateTTL);
    }

    static void writeTableOperationResult(ByteOutputStream out,
                                          TableOperation.Type type,
                                          boolean returnInfo,
                                          Table table,
                                          TableOperationResult result)
        throws IOException {

        out.writeBoolean(result.getSuccess());
        final Version version = result.getNewVersion();
        out.writeBoolean(version != null);
        if (version != null) {
            writeVersion(out, version);
        }
        writeReturnInfo(out, (returnInfo && !result.getSuccess()) ?
                        result.getPreviousRow() : null);
    }

    /**
     * Writes the row that a GET found, as the store hands it over; the
     * caller then writes its expiration time and version.
     */
    static class RowReaderImpl implements RowReader {
        private final ByteOutputStream out;
        private final Table table;
        private Row row;

        RowReaderImpl(ByteOutputStream out, Table table) {
            this.out = out;
            this.table = table;
        }

        @Override
        public void readRow(Row r) {
            row = r;
            try {
                writeFieldValue(out, r);
            } catch (IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        }

        /**
         * Ends the row; the store must have handed one over.
         */
        void done() {
            if (row == null) {
                throw new IllegalStateException(
                    "No row read from table " + table.getFullName());
            }
        }

        long getExpirationTime() {
            return row.getExpirationTime();
        }

        Version getVersion() {
            return row.getVersion();
        }
    }

    /*
     * Table management
     */

    static void writeGetTableResponse(ByteOutputStream out,
                                      GetTableResponse response)
        throws IOException {

        final TableInfo info = response.getTableInfo();
        writeString(out, info.getTenantId());
        writeString(out, info.getTableName());
        out.writeByte(info.getStateEnum().ordinal());
        writeString(out, info.getSchema());
        final TableLimits limits = info.getTableLimits();
        out.writeBoolean(limits != null);
        if (limits != null) {
            out.writeInt(limits.getReadKB());
            out.writeInt(limits.getWriteKB());
            out.writeInt(limits.getStorageGB());
        }
        writeString(out, info.getOperationId());
    }

    static void writeGetTableUsageResponse(ByteOutputStream out,
                                           TableUsageResponse response,
                                           String tenantId,
                                           String tableName)
        throws IOException {

        writeString(out, tenantId);
        writeString(out, tableName);
        final TableUsage[] usage = response.getTableUsage();
        out.writeInt(usage.length);
        for (TableUsage u : usage) {
            out.writeLong(u.getStartTimeMillis());
            out.writeInt(u.getSecondsInPeriod());
            out.writeInt(u.getReadUnits());
            out.writeInt(u.getWriteUnits());
            out.writeInt(u.getStorageGB());
        }
    }

    static void writeIndexInfo(ByteOutputStream out, IndexInfo index)
        throws IOException {

        writeString(out, index.getIndexName());
        final String[] fields = index.getFieldNames();
        out.writeInt(fields.length);
        for (String field : fields) {
            writeString(out, field);
        }
    }
}
