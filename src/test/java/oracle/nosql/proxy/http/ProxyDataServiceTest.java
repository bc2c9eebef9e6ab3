/*
 * Runs the proxy's binary data path end to end. Class setup starts SCStandIn and an insecure proxy
 * on free ports, then, as tenant t1, creates tables users and items with index byColor and loads
 * five items rows. Each test sends requests through the shared ProtocolClient and reads every
 * answer field by field, in the order the proxy writes them. The tests share the proxy, tenant t1,
 * users and the items rows, so any test that adds a table gives it a name of its own. Helpers
 * build the multi-row requests and check error codes.
 */
package oracle.nosql.proxy.http;

import static oracle.nosql.proxy.http.ProtocolClient.rec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.query.ExecuteOptions;
import oracle.nosql.proxy.http.ProtocolClient.Req;
import oracle.nosql.proxy.http.ProtocolClient.Resp;
import oracle.nosql.proxy.sc.SCTenantManager;
import oracle.nosql.proxy.security.idcs.AccessCheckerImpl;
import oracle.nosql.proxy.security.idcs.IDCSConfig;
import oracle.nosql.proxy.security.idcs.TestTokens;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SCStandIn;

/**
 * The data path over HTTP: a proxy in insecure mode, the SC stand-in and
 * the store stand-in in a temporary folder.
 */
public class ProxyDataServiceTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static Proxy proxy;
    private static ProtocolClient client;

    @BeforeClass
    public static void startProxy() throws Exception {
        System.setProperty("kvstore.dir", tmp.getRoot().toString());
        final int scPort = freePort();
        // SCStandIn gets its port and the store name "kvstore"; tableChangedUnderTheCache opens
        // that same store by name.
        SCStandIn.main(new String[] {String.valueOf(scPort), "kvstore"});
        // sc.url is set only after the SC port is known and before the proxy is initialized.
        System.setProperty("sc.url", "http://localhost:" + scPort);
        final int port = freePort();
        // The insecure access checker makes the client's bearer value the tenant id, so every
        // request from client acts as tenant t1.
        proxy = Proxy.initialize(port, 0, 4, 1, 0, false,
                                 new SCTenantManager("V0"),
                                 AccessCheckerImpl.insecureAccessChecker());
        client = new ProtocolClient(port, "t1");
        ok(client.ddl("CREATE TABLE users (id INTEGER, name STRING, " +
                      "PRIMARY KEY(id))"));
        ok(client.ddl("CREATE TABLE items (sid INTEGER, id INTEGER, " +
                      "color STRING, PRIMARY KEY(SHARD(sid), id))"));
        // The index is created after items exists; scans later reads it with key color red.
        ok(client.ddl("CREATE INDEX byColor ON items (color)"));
        final List<Map<String, Object>> rows = new ArrayList<>();
        // Rows have sid 1 and ids 0 to 4; even ids are red and odd ones blue, so an index scan for
        // red returns ids 0, 2 and 4.
        for (int i = 0; i < 5; i++) {
            rows.add(rec("sid", 1, "id", i,
                         "color", (i % 2 == 0) ? "red" : "blue"));
        }
        // failAt -1 makes every op a plain PUT with no abort flag.
        ok(writeMultiple("items", rows, -1));
    }

    @AfterClass
    public static void stopProxy() {
        // proxy stays null if startProxy failed before Proxy.initialize returned.
        if (proxy != null) {
            proxy.shutdown();
        }
    }

    private static int freePort() throws IOException {
        // Binding to port 0 lets the OS choose an unused port; try-with-resources releases it
        // before the caller binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Repeats the call while it answers 104, the signing key or the roles
     * being fetched from IDCS.
     */
    private static Resp awaitIdcs(Callable<Resp> call) throws Exception {
        // The loop keeps the last answer it got, so after 10 s a still-pending 104 reaches the
        // caller's assertion as a failure with that code.
        final long end = System.currentTimeMillis() + 10_000;
        Resp r;
        while ((r = call.call()).code == 104 &&
               System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return r;
    }

    private static Resp ok(Resp r) {
        // The proxy's message is the assertion text, so a failed check shows why the request was
        // refused; 0 is success.
        assertEquals(r.message, 0, r.code);
        return r;
    }

    /**
     * Puts rows in one WRITE_MULTIPLE; the op at failAt (if >= 0) is a
     * PUT_IF_ABSENT that aborts the batch if it fails.
     */
    private static Resp writeMultiple(String table,
                                      List<Map<String, Object>> rows,
                                      int failAt) throws IOException {
        final Req r = client.request(OpCode.WRITE_MULTIPLE, table)
            .i(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Per op, the layout is: op byte, abort-on-failure flag (true only at failAt),
            // return-existing-row flag, the row, a TTL flag of false, and a TTL of -1.
            final OpCode op = (i == failAt) ? OpCode.PUT_IF_ABSENT : OpCode.PUT;
            r.by(op.ordinal()).b(i == failAt).b(true).value(rows.get(i))
                .b(false).l(-1);
        }
        return client.send(r);
    }

    private static Resp scan(OpCode op, String index, Map<String, Object> key,
                             Object[] range, int limit, byte[] contKey)
        throws IOException {

        // The byte after the table name is the same consistency byte that get sends.
        final Req r = client.request(op, "items").by(1);
        // Only INDEX_SCAN carries an index name, written before the key.
        if (index != null) {
            r.str(index);
        }
        r.value(key).b(false).by(1).b(range != null);
        if (range != null) {
            // range[0] names the field, and range[1] and range[2] are the bounds; for {"id", 1, 3}
            // the scans test gets 1, 2 and 3, so both bounds are included.
            r.str((String) range[0]).b(true).value(range[1]).b(true)
                .b(true).value(range[2]).b(true);
        }
        // A null contKey writes length -1, which starts the scan from its beginning.
        return client.send(r.i(limit).i(0).bytes(contKey));
    }

    /** Reads a scan's rows into ids and returns its continuation key. */
    private static byte[] scanIds(Resp r, List<Object> ids)
        throws IOException {

        // A scan answer is capacity, a row count, then per row a long, a byte array and the row;
        // the first two are skipped. It ends with the continuation key, which is null once the
        // scan is done.
        ok(r).capacity();
        for (int n = r.readInt(); n > 0; n--) {
            r.readLong();
            r.bytes();
            ids.add(r.row().get("id"));
        }
        return r.bytes();
    }

    /** Reads a query's rows into ids and returns its continuation key. */
    private static byte[] queryIds(Resp r, List<Object> ids)
        throws IOException {

        // A query answer puts its rows first and capacity after them, the reverse of a scan.
        for (int n = ok(r).readInt(); n > 0; n--) {
            ids.add(r.row().get("id"));
        }
        r.capacity();
        return r.bytes();
    }

    @Test
    public void rowOperations() throws Exception {
        final Map<String, Object> key = rec("id", 1);
        Resp r = ok(client.put(OpCode.PUT, "users", rec("id", 1, "name", "a"),
                               -1, null));
        // A put answers with capacity, a success flag, the new version, then existing-row info;
        // for a new row that info is null.
        r.capacity();
        assertTrue(r.readBoolean());
        final byte[] v1 = r.bytes();
        assertNull(r.existing());

        r = ok(client.get("users", key));
        r.capacity();
        assertTrue(r.readBoolean());
        assertEquals(rec("id", 1, "name", "a"), r.row());
        // The long after the row is the expiration time, 0 with no TTL. The version that follows
        // must equal v1 from the put.
        assertEquals(0L, r.readLong());
        assertArrayEquals(v1, r.bytes());

        /* a failed put-if-absent returns the row there */
        r = ok(client.put(OpCode.PUT_IF_ABSENT, "users",
                          rec("id", 1, "name", "b"), -1, null));
        r.capacity();
        assertFalse(r.readBoolean());
        assertEquals(rec("id", 1, "name", "a"), r.existing());

        /* version match, then mismatch */
        r = ok(client.put(OpCode.PUT_IF_VERSION, "users",
                          rec("id", 1, "name", "c"), -1, v1));
        r.capacity();
        assertTrue(r.readBoolean());
        // A successful PUT_IF_VERSION gives the row a new version, so v1 is stale. The next put
        // and delete that pass v1 both fail and return the current row, name "c".
        assertFalse(java.util.Arrays.equals(v1, r.bytes()));
        r = ok(client.put(OpCode.PUT_IF_VERSION, "users",
                          rec("id", 1, "name", "d"), -1, v1));
        r.capacity();
        assertFalse(r.readBoolean());
        assertEquals("c", r.existing().get("name"));
        r = ok(client.delete(OpCode.DELETE_IF_VERSION, "users", key, v1));
        r.capacity();
        assertFalse(r.readBoolean());
        assertEquals("c", r.existing().get("name"));

        r = ok(client.delete(OpCode.DELETE, "users", key, null));
        r.capacity();
        assertTrue(r.readBoolean());
        r = ok(client.get("users", key));
        r.capacity();
        assertFalse(r.readBoolean());

        /* TTL of one day */
        final long now = System.currentTimeMillis();
        ok(client.put(OpCode.PUT, "users", rec("id", 2, "name", "t"), 1,
                      null));
        r = ok(client.get("users", rec("id", 2)));
        r.capacity();
        assertTrue(r.readBoolean());
        r.row();
        // One day is 24 × 3600 × 1000 = 86,400,000 ms. The expiration must fall between now plus
        // one day and one minute later.
        final long expires = r.readLong() - now - 24 * 3600 * 1000L;
        assertTrue(expires >= 0 && expires < 60000);

        /* a put that reads a row reads it at ABSOLUTE: 10 units for 5 KB */
        final Map<String, Object> big = rec("id", 3, "name", "x".repeat(5000));
        ok(client.put(OpCode.PUT, "users", big, -1, null));
        r = ok(client.put(OpCode.PUT_IF_PRESENT, "users", big, -1, null));
        // The array reads read units, read KB and write KB: the 5 KB row costs 10 read units and 5
        // KB of writes.
        assertArrayEquals(new int[] {10, 5, 5}, r.capacity());
    }

    @Test
    public void writeMultipleAndMultiDelete() throws Exception {
        ok(client.ddl("CREATE TABLE events (sid INTEGER, id INTEGER, " +
                      "s STRING, PRIMARY KEY(SHARD(sid), id))"));
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(rec("sid", 1, "id", i, "s", "x"));
        }
        Resp r = ok(writeMultiple("events", rows, -1));
        // Answer: an overall success flag, capacity, the number of op results (5), then each
        // result's success flag.
        assertTrue(r.readBoolean());
        r.capacity();
        assertEquals(5, r.readInt());
        assertTrue(r.readBoolean());

        /* the failed op aborts the whole batch */
        r = ok(writeMultiple("events",
                             List.of(rec("sid", 2, "id", 0, "s", "y"),
                                     rec("sid", 1, "id", 0, "s", "y")), 1));
        // Op 1, a PUT_IF_ABSENT on the existing row sid 1, id 0, fails. The answer gives false,
        // capacity, the failing op's index byte 1 and its own false flag.
        assertFalse(r.readBoolean());
        r.capacity();
        assertEquals(1, r.readByte());
        assertFalse(r.readBoolean());
        // The batch's other row (sid 2) is absent, so the abort also undid op 0.
        r = ok(client.get("events", rec("sid", 2, "id", 0)));
        r.capacity();
        assertFalse(r.readBoolean());

        final List<Map<String, Object>> many = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            many.add(rec("sid", 3, "id", i, "s", "z"));
        }
        // A batch of 51 ops is refused with 7, too many operations.
        assertEquals(7, writeMultiple("events", many, -1).code);

        /* a key without the whole shard key is refused, nothing deleted */
        assertEquals(4, client.send(client.request(OpCode.MULTI_DELETE,
                                                   "events")
                                    .value(rec()).b(false).i(0)
                                    .bytes(null)).code);

        /* a multi-delete bounded to 1 KB a call, resumed until done */
        int deleted = 0;
        // resume starts null. Each answer gives the count deleted and a resume key that is null
        // once done; the 10-call cap stops the loop if the key never becomes null.
        int calls = 0;
        byte[] resume = null;
        do {
            r = ok(client.send(client.request(OpCode.MULTI_DELETE, "events")
                               .value(rec("sid", 1)).b(false).i(1)
                               .bytes(resume)));
            r.capacity();
            deleted += r.readInt();
            resume = r.bytes();
            calls++;
        } while (resume != null && calls < 10);
        assertEquals(5, deleted);
        // Because each call is bounded to 1 KB, the five rows need more than one call.
        assertTrue(calls > 1);
    }

    @Test
    public void scans() throws Exception {
        /* a scan continued by its continuation key */
        final List<Object> ids = new ArrayList<>();
        // With limit 2 over the five rows, the calls return 2, 2 and 1 rows; the third call's null
        // key ends the loop after 3 calls.
        byte[] cont = null;
        int calls = 0;
        do {
            cont = scanIds(scan(OpCode.SCAN, null, rec(), null, 2, cont), ids);
            calls++;
        } while (cont != null && calls < 10);
        assertEquals(List.of(0, 1, 2, 3, 4), ids);
        assertEquals(3, calls);

        ids.clear();
        // Shard key sid 1 with id range 1 to 3 and limit 0 returns everything in one answer, so no
        // continuation key comes back.
        assertNull(scanIds(scan(OpCode.SCAN, null, rec("sid", 1),
                                new Object[] {"id", 1, 3}, 0, null), ids));
        assertEquals(List.of(1, 2, 3), ids);

        ids.clear();
        scanIds(scan(OpCode.INDEX_SCAN, "byColor", rec("color", "red"), null,
                     0, null), ids);
        assertEquals(List.of(0, 2, 4), ids);
        // An unknown index gets 3, index not found.
        assertEquals(3, scan(OpCode.INDEX_SCAN, "none", rec(), null, 0,
                             null).code);
    }

    @Test
    public void queries() throws Exception {
        final List<Object> ids = new ArrayList<>();
        byte[] cont = null;
        int calls = 0;
        do {
            // Only the total of 5 rows is asserted; the order of ids is not checked.
            cont = queryIds(client.query("SELECT * FROM items", null, null, 2,
                                         cont), ids);
            calls++;
        } while (cont != null && calls < 10);
        assertEquals(5, ids.size());

        // The refused DROP leaves items in place for the other tests.
        Resp r = client.query("DROP TABLE items", null, null, 0, null);
        assertEquals(4, r.code);
        assertTrue(r.message, r.message.contains("DDL"));
        r = client.query("SELECT * FROM items ORDER BY color", null, null, 0,
                         null);
        assertEquals(4, r.code);
        assertTrue(r.message, r.message.contains("Order-by"));

        /* a prepared query with a bound variable */
        ok(client.ddl("CREATE TABLE notes (id INTEGER, t STRING, " +
                      "PRIMARY KEY(id))"));
        ok(client.put(OpCode.PUT, "notes", rec("id", 1, "t", "a"), -1, null));
        ok(client.put(OpCode.PUT, "notes", rec("id", 2, "t", "b"), -1, null));
        // The PREPARE answer is capacity, then the prepared bytes. query sends those bytes back
        // unchanged with $t bound to "b", which matches only id 2.
        final Resp p = ok(client.send(
            client.request(OpCode.PREPARE, null)
            .str("DECLARE $t STRING; SELECT id FROM notes WHERE t = $t")));
        p.capacity();
        final byte[] prepared = p.bytes();
        ids.clear();
        queryIds(client.query(null, prepared, rec("$t", "b"), 0, null), ids);
        assertEquals(List.of(2), ids);

        /* a prepared query whose length is more than the request holds */
        final Req longer = client.request(OpCode.QUERY, null).by(1).i(0)
            .i(0).bytes(null).b(true).i(2 * prepared.length);
        longer.write(prepared);
        assertEquals(17, client.send(longer.i(0)).code);

        /* run after its table changed: to be prepared again */
        ok(client.ddl("ALTER TABLE notes (ADD u STRING)"));
        // After the ALTER, the saved bytes are refused with 4 and a message asking for them to be
        // re-prepared.
        r = client.query(null, prepared, rec("$t", "b"), 0, null);
        assertEquals(4, r.code);
        assertTrue(r.message, r.message.contains("re-prepared"));
    }

    /**
     * A prepared query is checked against the table that its
     * statement reads, not the one named beside it, when there is no salt.
     */
    @Test
    public void preparedQueryCheckedOnItsTable() throws Exception {
        final TestTokens tokens = TestTokens.create(tmp.getRoot(), "RSA");
        final File props = tmp.newFile();
        // Client c1's roles come from the clientroles line. The test shows c1 may query ta but
        // gets 12, insufficient permission, for tb.
        Files.writeString(props.toPath(), "idcs_url=localhost\ncertificate=" +
                          tokens.writeCertificate(tmp.newFile()) +
                          "\nclientroles=c1:ANDC_ta.nosql_ro\n");
        final File config = tmp.newFile();
        Files.writeString(config.toPath(), "{\"idcsPropsFile\": \"" + props +
                          "\", \"keyFiles\": {\"keysDir\": \"" +
                          tmp.newFolder() + "\"}}");
        final int port = freePort();
        // A second proxy, this one checking tokens, runs alongside the insecure one. The tables it
        // serves are created through client of the first proxy.
        final Proxy secure = Proxy.initialize(port, 0, 2, 1, 0, false,
            new SCTenantManager("V0"), AccessCheckerImpl.createAccessChecker(
                IDCSConfig.getIDCSConfig(config.getPath())));
        try {
            ok(client.ddl("CREATE TABLE ta (id INTEGER, PRIMARY KEY(id))"));
            ok(client.ddl("CREATE TABLE tb (id INTEGER, PRIMARY KEY(id))"));
            ok(client.put(OpCode.PUT, "tb", rec("id", 1), -1, null));
            // The token is for tenant t1 and client c1. substring(7) drops "Bearer ", which is 7
            // characters, because send adds it back.
            final ProtocolClient c1 = new ProtocolClient(port, tokens.header(
                TestTokens.claims("t1", "c1", null, true)).substring(7));
            // awaitIdcs retries while the proxy answers 104 because it is still fetching the
            // signing key or roles.
            final Resp p = ok(awaitIdcs(() -> c1.send(
                c1.request(OpCode.PREPARE, null).str("SELECT * FROM ta"))));
            p.capacity();
            final byte[] prepared = p.bytes();
            ok(c1.query(null, prepared, Map.of(), 0, null));
            /* the statement's last byte names table tb instead */
            prepared[prepared.length - 1] = 'b';
            assertEquals(12, awaitIdcs(() -> c1.query(null, prepared,
                                                       Map.of(), 0, null))
                         .code);
        } finally {
            // Shutting down in finally stops the second proxy even when an assertion fails.
            secure.shutdown();
        }
    }

    @Test
    public void tableManagement() throws Exception {
        // The answer is tenant, table, a state byte (0 for ACTIVE), the schema, a limits flag,
        // then the read limit, 10.
        Resp r = ok(client.ddl("CREATE TABLE mgmt (id INTEGER, s STRING, " +
                               "PRIMARY KEY(id))", 10, 10, 1));
        assertEquals("t1", r.str());
        assertEquals("mgmt", r.str());
        assertEquals(0, r.readByte());
        assertNotNull(r.str());
        assertTrue(r.readBoolean());
        assertEquals(10, r.readInt());

        /* new limits of an existing table */
        r = ok(client.send(client.request(OpCode.TABLE_REQUEST, null)
                           .str(null).b(true).i(20).i(10).i(1).b(true)
                           .str("mgmt")));
        r = ok(client.send(client.request(OpCode.GET_TABLE, "mgmt")
                           .str(null)));
        r.str();
        r.str();
        r.readByte();
        r.str();
        assertTrue(r.readBoolean());
        assertEquals(20, r.readInt());

        ok(client.ddl("CREATE INDEX byS ON mgmt (s)"));
        r = ok(client.send(client.request(OpCode.GET_INDEXES, "mgmt")
                           .b(false)));
        // The answer gives the index count, then each index name.
        assertEquals(1, r.readInt());
        assertEquals("byS", r.str());

        r = ok(client.send(client.request(OpCode.LIST_TABLES, null).i(0)
                           .i(0)));
        final List<String> names = new ArrayList<>();
        for (int n = r.readInt(); n > 0; n--) {
            names.add(r.str());
        }
        assertTrue(names.toString(), names.contains("mgmt"));

        r = ok(client.send(client.request(OpCode.GET_TABLE_USAGE, "mgmt")
                           .l(0).l(System.currentTimeMillis()).i(0)));
        assertEquals("t1", r.str());
        assertEquals("mgmt", r.str());
        // After tenant and table, the next int must be 1.
        assertEquals(1, r.readInt());

        r = ok(client.ddl("DROP TABLE mgmt"));
        r.str();
        r.str();
        // A drop answers with state byte 1, DROPPED; afterwards GET_TABLE gets 2, table not found.
        assertEquals(1, r.readByte());
        assertEquals(2, client.send(client.request(OpCode.GET_TABLE, "mgmt")
                                    .str(null)).code);
    }

    @Test
    public void tableChangedUnderTheCache() throws Exception {
        ok(client.ddl("CREATE TABLE gone (id INTEGER, PRIMARY KEY(id))"));
        ok(client.put(OpCode.PUT, "gone", rec("id", 1), -1, null));
        final KVStore store =
            KVStoreFactory.getStore(new KVStoreConfig("kvstore", "host:0"));
        // Namespace t1 is the tenant id, the namespace the proxy's table cache reads tables from.
        final ExecuteOptions opts = new ExecuteOptions().setNamespace("t1");

        /* made anew behind the proxy: the cached table is read again */
        store.executeSync("DROP TABLE gone", opts);
        store.executeSync("CREATE TABLE gone (id INTEGER, PRIMARY KEY(id))",
                          opts);
        Resp r = ok(client.get("gone", rec("id", 1)));
        r.capacity();
        // The table was recreated under the same name, so the row with id 1 is gone. The get
        // succeeds with no row rather than failing on the cached entry.
        assertFalse(r.readBoolean());

        store.executeSync("DROP TABLE gone", opts);
        assertEquals(2, client.get("gone", rec("id", 1)).code);
    }

    @Test
    public void throughputLimit() throws Exception {
        // With limits of 1, 1, 1, at most ten gets are sent; the loop stops at the first non-zero
        // code, which must be 50, read throughput exceeded.
        ok(client.ddl("CREATE TABLE slow (id INTEGER, PRIMARY KEY(id))",
                      1, 1, 1));
        int code = 0;
        for (int i = 0; i < 10 && code == 0; i++) {
            code = client.get("slow", rec("id", 1)).code;
        }
        assertEquals(50, code);
    }

    @Test
    public void requestErrors() throws Exception {
        final byte[] get = client.request(OpCode.GET, "users").by(1)
            .value(rec("id", 1)).bytes();
        // The same GET bytes are reposted with parts left out: without a request id header the
        // answer is 125, and without Authorization it is 11.
        assertEquals(125, client.post(get, null, "Bearer t1").code);
        assertEquals(11, client.post(get, "1", null).code);
        assertEquals(125, client.post(new byte[0], "1", "Bearer t1").code);

        final Req newer = new Req();
        // The request is rewritten with serial version 2, followed by the original bytes after its
        // 2-byte version.
        newer.writeShort(2);
        newer.write(get, 2, get.length - 2);
        assertEquals(17, client.send(newer).code);
        /* an op with no handler, then a byte that names no op */
        assertEquals(1, client.send(client.request(OpCode.CREATE_TABLE,
                                                   "users")).code);
        // Byte 2 is the op code, right after the 2-byte version. 99 is beyond the 20 operations.
        get[2] = 99;
        assertEquals(17, client.post(get, "1", "Bearer t1").code);
        /* a request cut short */
        assertEquals(17, client.send(client.request(OpCode.GET, "users")
                                     .by(1)).code);
        final Req big = client.request(OpCode.GET, "users");
        // A 3 MB body gets 5, request too large.
        big.write(new byte[3 * 1024 * 1024]);
        assertEquals(5, client.send(big).code);
    }
}
