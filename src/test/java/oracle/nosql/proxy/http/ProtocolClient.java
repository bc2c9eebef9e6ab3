package oracle.nosql.proxy.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.nosql.util.proxy.BinaryProtocol.OpCode;
import oracle.nosql.util.proxy.HttpConstants;

/**
 * Test helper: writes data protocol requests as the comment of
 * ProxySerialization describes, POSTs them to a proxy and reads the
 * answers. Values are Integer, Long, Double, String, Boolean, byte[], null
 * or a Map of field name to value (a record).
 */
public class ProtocolClient {

    private static final HttpClient client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build();

    private final String url;
    private final String tenant;
    private int requestId;

    /**
     * A client of the proxy on this machine's port, as the given tenant
     * (the proxy's insecure mode takes the tenant from the Authorization
     * header).
     */
    public ProtocolClient(int port, String tenant) {
        this.url = "http://localhost:" + port + HttpConstants.NOSQL_DATA_PATH;
        this.tenant = tenant;
    }

    /**
     * Starts a request: serial version 1, op, a 10 s timeout, then the
     * table name unless it is null.
     */
    public Req request(OpCode op, String table) throws IOException {
        final Req r = new Req();
        r.writeShort(1);
        r.by(op.ordinal()).i(10000);
        return (table == null) ? r : r.str(table);
    }

    public Resp send(Req r) throws IOException {
        return post(r.bytes(), "r" + (++requestId), "Bearer " + tenant);
    }

    /**
     * Posts a payload as it is; a null header is left out.
     */
    public Resp post(byte[] payload, String reqId, String auth)
        throws IOException {

        final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofByteArray(payload));
        if (reqId != null) {
            b.header("x-nosql-request-id", reqId);
        }
        if (auth != null) {
            b.header("Authorization", auth);
        }
        try {
            final HttpResponse<byte[]> res =
                client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Resp(res.body());
        } catch (InterruptedException ie) {
            throw new IOException(ie);
        }
    }

    /*
     * Shortcuts for the common requests
     */

    /** TABLE_REQUEST with a statement and optional limits. */
    public Resp ddl(String statement, int... limits) throws IOException {
        final Req r = request(OpCode.TABLE_REQUEST, null).str(statement)
            .b(limits.length == 3);
        if (limits.length == 3) {
            r.i(limits[0]).i(limits[1]).i(limits[2]).b(false);
        }
        return send(r);
    }

    /** GET, eventual consistency. */
    public Resp get(String table, Map<String, Object> key)
        throws IOException {

        return send(request(OpCode.GET, table).by(1).value(key));
    }

    /**
     * A put of op (PUT...), asking for the existing row, with a TTL in
     * days (-1 = none) and the version to match for PUT_IF_VERSION.
     */
    public Resp put(OpCode op, String table, Map<String, Object> row,
                    long ttlDays, byte[] version) throws IOException {

        final Req r = request(op, table).b(true).value(row).b(ttlDays >= 0)
            .l(ttlDays);
        if (ttlDays >= 0) {
            r.by(1);
        }
        if (op == OpCode.PUT_IF_VERSION) {
            r.bytes(version);
        }
        return send(r);
    }

    /** A delete, asking for the existing row. */
    public Resp delete(OpCode op, String table, Map<String, Object> key,
                       byte[] version) throws IOException {

        final Req r = request(op, table).b(true).value(key);
        if (op == OpCode.DELETE_IF_VERSION) {
            r.bytes(version);
        }
        return send(r);
    }

    /** QUERY of a statement, or of prepared bytes with variables. */
    public Resp query(String statement, byte[] prepared,
                      Map<String, Object> vars, int limit, byte[] contKey)
        throws IOException {

        final Req r = request(OpCode.QUERY, null).by(1).i(limit).i(0)
            .bytes(contKey).b(prepared != null);
        if (prepared == null) {
            return send(r.str(statement));
        }
        r.i(prepared.length).write(prepared);
        r.i(vars.size());
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            r.str(e.getKey()).value(e.getValue());
        }
        return send(r);
    }

    /** Makes a record from name, value pairs. */
    public static Map<String, Object> rec(Object... nameValues) {
        final Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            m.put((String) nameValues[i], nameValues[i + 1]);
        }
        return m;
    }

    /**
     * A request being written.
     */
    public static class Req extends DataOutputStream {
        Req() {
            super(new ByteArrayOutputStream());
        }

        public byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        public Req by(int v) throws IOException {
            writeByte(v);
            return this;
        }

        public Req b(boolean v) throws IOException {
            writeBoolean(v);
            return this;
        }

        public Req i(int v) throws IOException {
            writeInt(v);
            return this;
        }

        public Req l(long v) throws IOException {
            writeLong(v);
            return this;
        }

        public Req bytes(byte[] v) throws IOException {
            writeInt(v == null ? -1 : v.length);
            if (v != null) {
                write(v);
            }
            return this;
        }

        public Req str(String s) throws IOException {
            return bytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
        }

        @SuppressWarnings("unchecked")
        public Req value(Object v) throws IOException {
            if (v == null) {
                return by(0);
            } else if (v instanceof Integer) {
                return by(1).i((Integer) v);
            } else if (v instanceof Long) {
                return by(2).l((Long) v);
            } else if (v instanceof Double) {
                by(3).writeDouble((Double) v);
                return this;
            } else if (v instanceof String) {
                return by(4).str((String) v);
            } else if (v instanceof Boolean) {
                return by(5).b((Boolean) v);
            } else if (v instanceof byte[]) {
                return by(6).bytes((byte[]) v);
            }
            final Map<String, Object> m = (Map<String, Object>) v;
            by(7).i(m.size());
            for (Map.Entry<String, Object> e : m.entrySet()) {
                str(e.getKey()).value(e.getValue());
            }
            return this;
        }
    }

    /**
     * An answer: the error code (0 = success) and message; the rest is
     * read in order with the methods.
     */
    public static class Resp extends DataInputStream {
        public final int code;
        public final String message;

        Resp(byte[] body) throws IOException {
            super(new ByteArrayInputStream(body));
            code = readByte();
            message = (code == 0) ? null : str();
        }

        public byte[] bytes() throws IOException {
            final int len = readInt();
            if (len < 0) {
                return null;
            }
            final byte[] b = new byte[len];
            readFully(b);
            return b;
        }

        public String str() throws IOException {
            final byte[] b = bytes();
            return (b == null) ? null : new String(b, StandardCharsets.UTF_8);
        }

        /** Reads capacity: read units, read KB, write KB. */
        public int[] capacity() throws IOException {
            return new int[] {readInt(), readInt(), readInt()};
        }

        public Object value() throws IOException {
            final int tag = readByte();
            switch (tag) {
            case 0: return null;
            case 1: return readInt();
            case 2: return readLong();
            case 3: return readDouble();
            case 4: return str();
            case 5: return readBoolean();
            case 6: return bytes();
            default:
                final Map<String, Object> m = new LinkedHashMap<>();
                for (int n = readInt(); n > 0; n--) {
                    m.put(str(), value());
                }
                return m;
            }
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> row() throws IOException {
            return (Map<String, Object>) value();
        }

        /** Reads existing-row info: the row, or null if absent. */
        public Map<String, Object> existing() throws IOException {
            if (!readBoolean()) {
                return null;
            }
            final Map<String, Object> row = row();
            bytes();
            readLong();
            return row;
        }
    }
}
