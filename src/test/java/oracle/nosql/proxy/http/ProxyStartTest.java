/*
 * Tests start the proxy either through ProxyMain.main with command-line flags or through
 * Proxy.initialize, then reach it with ProtocolClient or plain HTTP health requests. A second JVM
 * serving SC listens on a port chosen once per class, and setUp relaunches it before any test that
 * finds it dead, so a test that kills it does not break later ones. System properties set once in
 * setUpClass point code in this JVM at the shared store folder and at that SC URL. Tests that
 * start through startProxy keep the proxy in a field so tearDown can shut it down.
 */
package oracle.nosql.proxy.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;

import oracle.nosql.proxy.sc.SCTenantManager;
import oracle.nosql.proxy.security.idcs.AccessCheckerImpl;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;
import oracle.nosql.util.proxy.HttpConstants;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starting the proxy: ProxyMain, the config file, health, monitor stats,
 * the store security file and the wallet's salt, over real HTTP with the
 * SC stand-in (another JVM) and the store stand-in in a temporary folder.
 */
public class ProxyStartTest {

    /**
     * saltedPreparedQuery creates and removes this directory; the test is skipped when it already
     * exists, so an existing wallet is left alone.
     */
    private static final String WALLET =
        "/var/lib/andc/config/security/login.wallet";

    /**
     * Class-level because every test and the SC JVM (through -Dkvstore.dir) share this folder, so
     * it must outlive single tests.
     */
    @ClassRule
    public static final TemporaryFolder kvDir = new TemporaryFolder();

    /**
     * Per-test folder for security and config files, removed after each test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Chosen once per class: both the sc.url property and the SC JVM's argument use it, so a
     * relaunched SC process listens where the proxy already looks.
     */
    private static int scPort;
    /**
     * Static so it survives across tests; health destroys it and setUp then starts a new one.
     */
    private static Process sc;
    /**
     * JUnit makes a new instance per test, so this stays null unless the test called startProxy.
     */
    private Proxy proxy;

    @BeforeClass
    public static void setUpClass() throws IOException {
        scPort = freePort();
        // Set before any proxy starts, so code in this JVM and the SC JVM read the same store
        // folder.
        System.setProperty("kvstore.dir", kvDir.getRoot().getPath());
        System.setProperty("sc.url", "http://localhost:" + scPort);
    }

    /** Starts the SC stand-in unless it runs. */
    @Before
    public void setUp() throws Exception {
        // The SC JVM is reused while alive; it is started only when absent or dead.
        if (sc != null && sc.isAlive()) {
            return;
        }
        // Launches the same java binary and classpath as the test JVM, passing the port and store
        // name; output is discarded so the child never blocks on an unread pipe.
        sc = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java")
            .toString(), "-Dkvstore.dir=" + kvDir.getRoot(),
            "-cp", System.getProperty("java.class.path"),
            "standin.SCStandIn", String.valueOf(scPort), "kvstore")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls until the port accepts: 200 tries 100 ms apart, about 20 seconds, then fails the
        // test.
        for (int i = 0; i < 200; i++) {
            // Connecting is only a readiness probe; the socket is closed at once.
            try (Socket s = new Socket("localhost", scPort)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("SC stand-in did not start");
    }

    @After
    public void tearDown() {
        if (proxy != null) {
            proxy.shutdown();
        }
    }

    @AfterClass
    public static void tearDownClass() {
        // Kills the SC JVM once after all tests; it may already be dead if health ran last.
        sc.destroy();
    }

    /**
     * Port 0 lets the OS pick any free port; the socket closes on return so the caller can bind
     * it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private int startProxy(boolean stats) throws IOException {
        final int port = freePort();
        // Kept in the field so tearDown shuts it down; only the stats flag differs between
        // callers.
        proxy = Proxy.initialize(port, 0, 2, 1, 0, stats,
                                 new SCTenantManager("V0"),
                                 AccessCheckerImpl.insecureAccessChecker());
        return port;
    }

    /**
     * HttpURLConnection.getInputStream throws on an error status, so this helper only works while
     * the health endpoint answers with a success status, even when not GREEN.
     */
    private static JsonNode health(int port) throws IOException {
        final HttpURLConnection con = (HttpURLConnection)
            new URL("http://localhost:" + port + HttpConstants.HEALTH_PATH)
            .openConnection();
        try (InputStream in = con.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    /** Runs ProxyMain and returns what it printed on stderr. */
    private static String runMain(String... args) {
        // System.err is swapped for an autoflushing buffer and restored in finally, so a throwing
        // main does not leave later tests writing into the buffer.
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            ProxyMain.main(args);
        } finally {
            System.setErr(err);
        }
        // An empty string means main printed nothing on stderr.
        return out.toString();
    }

    /**
     * ProxyMain starts a proxy that carries out a request, and
     * names the store's security file in oracle.kv.security.
     */
    @Test
    public void mainStartsProxy() throws Exception {
        // An empty file still reads as a properties file, so the start goes on.
        final File sec = tmp.newFile("login.properties");
        final int port = freePort();
        // Empty stderr means neither usage nor an error message was printed.
        assertEquals("", runMain("-httpPort", String.valueOf(port),
                                 "-numRequestThreads", "2",
                                 "-idcsConfig", "insecure",
                                 "-storeSecurity", sec.getPath()));
        assertEquals(sec.getPath(), System.getProperty("oracle.kv.security"));
        // A DDL through the new port proves the proxy is serving; code 0 is success.
        assertEquals(0, new ProtocolClient(port, "main").ddl(
            "CREATE TABLE t(id INTEGER, PRIMARY KEY(id))", 10, 10, 1).code);
    }

    /**
     * An unknown flag, a flag without its value and -config with a port
     * flag print the usage and start nothing.
     */
    @Test
    public void mainRefusesBadFlags() throws Exception {
        // A known flag given with no value counts as bad too.
        assertTrue(runMain("-bogus").startsWith("Usage"));
        assertTrue(runMain("-httpPort").startsWith("Usage"));
        // The -config conflict prints its own message first, then the usage text.
        final String out = runMain("-config", "c.json", "-httpPort", "80");
        assertTrue(out, out.startsWith("-config flag is only allowed"));
        assertTrue(out, out.contains("Usage"));
    }

    /**
     * A store security file that is not a readable properties file
     * stops the start.
     */
    @Test(expected = IllegalArgumentException.class)
    public void badStoreSecurityFile() throws Exception {
        /* a port in use: a proxy that went on to start would fail */
        try (ServerSocket busy = new ServerSocket(0)) {
            // The -storeSecurity path is a directory, not a properties file, so the
            // IllegalArgumentException must come from that check before any bind.
            ProxyMain.main(new String[] {
                "-httpPort", String.valueOf(busy.getLocalPort()),
                "-storeSecurity", tmp.newFolder().getPath()});
        }
    }

    /**
     * A config file's two sections; without a port the proxy does not
     * start.
     */
    @Test
    public void configFile() throws Exception {
        final File f = tmp.newFile("config.json");
        // writeString overwrites the file, which the second half of the test relies on.
        Files.writeString(f.toPath(),
            "{\"kvstore\": {\"storeName\": \"ks\"}," +
            " \"proxy\": {\"httpPort\": 8123, \"numRequestThreads\": 4," +
            " \"monitorStatsEnabled\": true}}");
        final Config config = new Config(f.getPath());
        assertEquals("ks", config.getKVStoreConfig().getStoreName());
        assertEquals(8123, config.getHttpPort());
        assertEquals(4, config.getNumRequestThreads());
        // The file sets no accept-thread count, so 3 is Config's default.
        assertEquals(3, config.getNumAcceptThreads());
        assertTrue(config.monitorStatsEnabled);

        // Dropping the proxy section removes httpPort as well.
        Files.writeString(f.toPath(), "{\"kvstore\": {\"storeName\": \"ks\"}}");
        try {
            Proxy.initialize(new Config(f.getPath()), null,
                             AccessCheckerImpl.insecureAccessChecker(),
                             null, null);
            fail("started without a port");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Health is GREEN, and names the SC once it is down. */
    @Test
    public void health() throws Exception {
        final int port = startProxy(false);
        JsonNode h = health(port);
        // The whole JSON is the message so a failure shows the reported errors.
        assertEquals(h.toString(), "GREEN", h.get("status").asText());
        sc.destroy();
        // Waits for the exit so the next health call really sees SC gone; setUp relaunches it for
        // later tests.
        sc.waitFor();
        h = health(port);
        assertNotEquals("GREEN", h.get("status").asText());
        // The first error entry must mention the SC port, showing the report names the unreachable
        // SC.
        assertTrue(h.toString(), h.get("errors").get(0).asText()
                   .contains(String.valueOf(scPort)));
    }

    /** An operation shows in the monitor stats. */
    @Test
    public void monitorStats() throws Exception {
        final ProtocolClient client =
            new ProtocolClient(startProxy(true), "stats");
        assertEquals(0, client.ddl(
            "CREATE TABLE s(id INTEGER, PRIMARY KEY(id))", 10, 10, 1).code);
        assertEquals(0, client.put(OpCode.PUT, "s", ProtocolClient.rec(
            "id", 1), -1, null).code);
        // Read straight from the proxy object; after one single-row PUT the report must show
        // exactly one op and one record.
        final String report = proxy.stats.report();
        assertTrue(report, report.contains("PUT[ops=1 records=1"));
    }

    /**
     * With a salt in the wallet a prepared query carries its hash, and
     * one whose hash does not match is refused (17).
     */
    @Test
    public void saltedPreparedQuery() throws Exception {
        // Walks up to the highest missing ancestor, so finally removes every directory mkdirs
        // creates and nothing that existed before.
        final File wallet = new File(WALLET);
        File top = wallet;
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        Assume.assumeFalse("a wallet is there", wallet.exists());
        // Skipped rather than failed when the directories cannot be created, such as without write
        // permission.
        Assume.assumeTrue(wallet.mkdirs());
        try {
            Files.writeString(new File(wallet, "current-proxy-salt").toPath(),
                              "salt");
            final ProtocolClient client =
                new ProtocolClient(startProxy(false), "salt");
            assertEquals(0, client.ddl(
                "CREATE TABLE q(id INTEGER, PRIMARY KEY(id))", 10, 10, 1)
                .code);
            // The PREPARE request is built by hand to reach the raw prepared bytes.
            final ProtocolClient.Resp r = client.send(
                client.request(OpCode.PREPARE, null).str("SELECT * FROM q"));
            assertEquals(r.message, 0, r.code);
            r.capacity();
            final byte[] prepared = r.bytes();
            assertEquals(0, client.query(null, prepared,
                Collections.emptyMap(), 0, null).code);
            // Flipping the low bit of the first byte changes the prepared statement, so its hash
            // no longer matches.
            prepared[0] ^= 1;
            assertEquals(17, client.query(null, prepared,
                Collections.emptyMap(), 0, null).code);
        } finally {
            // Reverse order deletes children before parents; try-with-resources closes the stream
            // Files.walk opens.
            try (var files = Files.walk(top.toPath())) {
                files.sorted(Comparator.reverseOrder())
                     .forEach(p -> p.toFile().delete());
            }
        }
    }
}
