/*
 * Tests AccessCheckerImpl, IDCSConfig, MockIDCSService and FileTenantKeyProvider with tokens
 * signed by keys TestTokens creates once per class. The config helper writes a props file for the
 * mock (roles and certificate path) and a JSON IDCS config naming it, then reads that JSON back
 * through IDCSConfig. The open helper builds a checker straight from the created service and keeps
 * that service in mock, so a test can change roles under a running checker. The code helper turns
 * checkAccess into an error code, and awaitCode retries it while 104 comes back, since keys and
 * roles are fetched while requests fail. Checkers registered through keep are closed after each
 * test.
 */
package oracle.nosql.proxy.security.idcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.proxy.security.AccessChecker;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The access check against the local IDCS mock, with tokens signed by the
 * test's own key. Role names in the mock's props: "ANDC.role" for the
 * entitlement, "ANDC_table.role" for a table.
 */
public class AccessCheckerTest {
    /**
     * One hour in milliseconds, used for a file's modification time and the provider windows.
     */
    private static final long HOUR = 3600_000L;

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static so key generation happens once per class.
     */
    private static TestTokens tokens;
    /**
     * Certificate of the RSA key; config gives it to the mock, whose tenant key then equals it (as
     * testMock checks).
     */
    private static File certFile;

    private final List<AccessCheckerImpl> checkers = new ArrayList<>();
    /**
     * Set by open; tests call it to change roles.
     */
    private MockIDCSService mock;

    @BeforeClass
    public static void makeKeys() throws Exception {
        tokens = TestTokens.create(tmp.getRoot(), "RSA");
        certFile = tokens.writeCertificate(tmp.newFile("cert"));
    }

    @After
    public void closeCheckers() {
        checkers.forEach(AccessCheckerImpl::close);
    }

    /**
     * Writes the mock's props file and an IDCS config file that names it,
     * a new key files dir (refresh 2 days, cleanup 5) and the extra
     * fields; returns the config read from that file.
     */
    private static IDCSConfig config(File cert, String userRoles,
                                     String clientRoles, String extra)
        throws Exception {
        final Properties p = new Properties();
        p.setProperty("idcs_url", "localhost");
        p.setProperty("certificate", cert.getPath());
        // Role properties are omitted when null, so the mock then has no roles of that kind;
        // callers write them as id:APP.role pairs, commas between roles and semicolons between
        // ids.
        if (userRoles != null) {
            p.setProperty("userroles", userRoles);
        }
        if (clientRoles != null) {
            p.setProperty("clientroles", clientRoles);
        }
        final File props = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
        final File file = tmp.newFile();
        // extra is spliced in before the closing brace, so a non-empty value must start with a
        // comma.
        Files.write(file.toPath(), ("{\"idcsPropsFile\": \"" + props +
            "\", \"keyFiles\": {\"keysDir\": \"" + tmp.newFolder() +
            "\", \"refreshDays\": 2, \"cleanupDays\": 5}" + extra + "}")
            .getBytes(StandardCharsets.UTF_8));
        return IDCSConfig.getIDCSConfig(file.getPath());
    }

    /** Joins the parts as createAccessChecker does, keeping the mock. */
    private AccessCheckerImpl open(IDCSConfig config) {
        // The cast holds because these props make createIDCS return a MockIDCSService, as
        // testConfigFile asserts.
        mock = (MockIDCSService) IDCSService.createIDCS(config.getIDCSProps());
        return keep(new AccessCheckerImpl(mock, config));
    }

    private AccessCheckerImpl keep(AccessCheckerImpl ac) {
        checkers.add(ac);
        return ac;
    }

    private static String header(String client, String user, boolean service)
        throws Exception {
        // Every token is for tenant ten1; the last flag marks a service token.
        return tokens.header(TestTokens.claims("ten1", client, user, service));
    }

    /** Returns the error code of the check, 0 if it passes. */
    private static int code(AccessChecker ac, String header, OpCode op,
                            String table) {
        // Passing gives 0 and a RequestException gives its code; any other exception reaches the
        // test.
        try {
            ac.checkAccess(header, op, table);
            return 0;
        } catch (RequestException re) {
            return re.getErrorCode();
        }
    }

    /** Repeats the check while it gives 104 (bounded); returns the code. */
    private static int awaitCode(AccessChecker ac, String header, OpCode op,
                                 String table) throws Exception {
        // Bounded at 10 seconds, after which 104 itself is returned, so the test fails on that
        // code instead of hanging.
        final long end = System.currentTimeMillis() + 10_000;
        int code;
        // Any code other than 104 ends the loop at once.
        while ((code = code(ac, header, op, table)) == 104 &&
               System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return code;
    }

    private static void waitFor(BooleanSupplier cond) throws Exception {
        final long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            // Fails the test once 10 seconds pass with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void testConfigFile() throws Exception {
        // Each cache setting gets a different number, so reading one section's value for another's
        // would show.
        final IDCSConfig c = config(certFile, null, null,
            ", \"requestsPoolSize\": 3," +
            " \"subjectCache\": {\"size\": 7, \"duration\": 8," +
            " \"concurrency\": 2}," +
            " \"roleCache\": {\"size\": 9, \"duration\": 10}," +
            " \"keyCache\": {\"size\": 11, \"duration\": 12}");
        assertEquals(3, c.getRequestsThreadPoolSize());
        assertTrue(IDCSService.createIDCS(c.getIDCSProps())
                   instanceof MockIDCSService);
        assertEquals(7, c.getSubjectCacheConfig().size());
        assertEquals(8, c.getSubjectCacheConfig().durationSec());
        assertEquals(2, c.getSubjectCacheConfig().concurrencyLevel());
        assertEquals(9, c.getRoleCacheConfig().size());
        assertEquals(10, c.getRoleCacheConfig().durationSec());
        assertEquals(11, c.getKeyCacheConfig().size());
        assertEquals(12, c.getKeyCacheConfig().durationSec());
        // config creates a new folder for keysDir, so it exists.
        assertTrue(new File(c.getKeyFilesDir()).isDirectory());
        assertEquals(2, c.getKeyFileRefreshDays());
        assertEquals(5, c.getKeyFileCleanupDays());
    }

    @Test
    public void testInsecure() {
        final AccessCheckerImpl ac =
            keep(AccessCheckerImpl.insecureAccessChecker());
        // No signed token: the tenant is taken from the text after Bearer.
        assertEquals("tenantA",
                     ac.checkAccess("Bearer tenantA", OpCode.PUT, "t")
                     .getTenant());
    }

    /* 104 while the tenant key is fetched, then the token passes */
    @Test
    public void testTokenAccepted() throws Exception {
        // Goes through createAccessChecker rather than open, so no mock is kept.
        final AccessCheckerImpl ac = keep(AccessCheckerImpl.createAccessChecker(
            config(certFile, "u1:ANDC.nosql_rw", "c1:ANDC.nosql_rw", "")));
        final String h = header("c1", "u1", true);
        // The first check cannot pass while ten1's key is not yet there.
        assertEquals(104, code(ac, h, OpCode.GET, "t"));
        assertEquals(0, awaitCode(ac, h, OpCode.GET, "t"));
        // Once the key is in, PUT passes at once because both c1 and u1 hold nosql_rw.
        final CloudSubject s = ac.checkAccess(h, OpCode.PUT, "t");
        assertEquals("ten1", s.getTenant());
        assertEquals("c1", s.getClientId());
        assertEquals("u1", s.getUserId());
        assertTrue(s.isServiceAcessToken());
    }

    /* Entitlement and table roles, 104 while fetched, 12, cached */
    @Test
    public void testRoles() throws Exception {
        // Role cache entries expire 2 seconds after they are written.
        final AccessCheckerImpl ac = open(config(certFile,
            "u1:ANDC.nosql_ro",
            "c1:ANDC.nosql_rw;c2:ANDC.nosql_ro,ANDC_t1.nosql_rw",
            ", \"roleCache\": {\"duration\": 2}"));
        assertEquals(0, awaitCode(ac, header("c1", null, true),
                                  OpCode.PUT, "t"));
        // Marks when c1's roles were cached, to time their expiry below.
        final long written = System.currentTimeMillis();

        /* roles are cached: a removed role still counts until expiry */
        mock.removeClientRoles("c1", "ANDC", "nosql_rw");
        // code, not awaitCode: a new fetch would give 104, so 0 shows the cached roles were used.
        assertEquals(0, code(ac, header("c1", null, true), OpCode.PUT, "t"));

        /* a user gets only what both the client and the user hold */
        final String user = header("c1", "u1", true);
        // c1 holds rw but u1 only ro, so GET passes and PUT gets 12.
        assertEquals(0, awaitCode(ac, user, OpCode.GET, "t"));
        assertEquals(12, awaitCode(ac, user, OpCode.PUT, "t"));

        /* table roles are fetched when the entitlement is not enough */
        final String c2 = header("c2", null, true);
        // c2's roles are not cached yet, so GET first gets 104, then passes on its ro entitlement.
        assertEquals(104, code(ac, c2, OpCode.GET, "t"));
        assertEquals(0, awaitCode(ac, c2, OpCode.GET, "t"));
        // ro is not enough for PUT, so t1's table roles are fetched (104), and its nosql_rw then
        // lets PUT pass.
        assertEquals(104, code(ac, c2, OpCode.PUT, "t1"));
        assertEquals(0, awaitCode(ac, c2, OpCode.PUT, "t1"));
        // c2 has no role for t2, so DELETE ends with 12.
        assertEquals(12, awaitCode(ac, c2, OpCode.DELETE, "t2"));

        // Sleeps to 2.2 seconds after written, past the 2-second duration; e.g. written at 1000
        // and now 1500 gives a 1700 ms sleep. c1's roles are then fetched again without nosql_rw,
        // so GET gets 12.
        Thread.sleep(Math.max(0, written + 2200 - System.currentTimeMillis()));
        assertEquals(12, awaitCode(ac, header("c1", null, true),
                                   OpCode.GET, "t"));
    }

    /* Prefetch into a key file; cached; fetched again when gone */
    @Test
    public void testTenantKeys() throws Exception {
        // Tenant keys stay cached in memory for one second.
        final IDCSConfig c = config(certFile, null, null,
                                    ", \"keyCache\": {\"duration\": 1}");
        final AccessCheckerImpl ac = open(c);
        // The key file is named after the tenant.
        final File keyFile = new File(c.getKeyFilesDir(), "ten1");
        ac.prefetch(Collections.singleton("ten1"));
        // Prefetch writes the file while the test goes on, hence the wait.
        waitFor(keyFile::exists);
        assertEquals(tokens.certificate(),
                     new String(Files.readAllBytes(keyFile.toPath()),
                                StandardCharsets.UTF_8));
        // code, not awaitCode: after the prefetch the key is present, so the check passes with no
        // 104.
        assertEquals(0, code(ac, header("c1", null, true),
                             OpCode.TABLE_REQUEST, null));
        final long cached = System.currentTimeMillis();
        // Deleting the file changes nothing while the key is still cached.
        assertTrue(keyFile.delete());
        assertEquals(0, code(ac, header("c1", null, true),
                             OpCode.TABLE_REQUEST, null));
        // Sleeps past the one-second key cache; with neither cache entry nor file, the key is
        // fetched again (104) and the file written anew.
        Thread.sleep(Math.max(0, cached + 1200 - System.currentTimeMillis()));
        final String h = header("c1", null, true);
        assertEquals(104, code(ac, h, OpCode.TABLE_REQUEST, null));
        assertEquals(0, awaitCode(ac, h, OpCode.TABLE_REQUEST, null));
        assertTrue(keyFile.exists());
    }

    @Test
    public void testMock() throws Exception {
        final IDCSService idcs = IDCSService.createIDCS(config(certFile,
            "u1:t1.nosql_ro", "c1:ANDC.nosql_rw,t1.nosql_admin", "")
            .getIDCSProps());
        // The mock returns its certificate as the key of any tenant.
        assertEquals(tokens.certificate(), idcs.getTenantKey("any", null));
        // Asking for T1 finds the t1 role, so the lookup ignores case; the ANDC role of c1 is not
        // among the results.
        JsonNode roles = idcs.getAppRoles("ten1", "c1", "T1", true, null)
            .get(AppRoleManager.ROLES_FIELD);
        assertEquals(1, roles.size());
        assertEquals("nosql_admin", roles.get(0).get("display").asText());
        roles = idcs.getAppRoles("ten1", "u1", "t1", false, null)
            .get(AppRoleManager.ROLES_FIELD);
        assertEquals("nosql_ro", roles.get(0).get("display").asText());
        // A user with no roles gets no roles field at all, not an empty array.
        assertNull(idcs.getAppRoles("ten1", "u2", "t1", false, null)
                   .get(AppRoleManager.ROLES_FIELD));
    }

    /* Each bad token or wrong kind of token: 11 */
    @Test
    public void testBadTokens() throws Exception {
        final AccessCheckerImpl ac =
            open(config(certFile, null, "c1:ANDC.nosql_admin", ""));
        final String good = header("c1", null, true);
        // Caches ten1's key and c1's roles first, so each failure below comes from the token
        // itself.
        assertEquals(0, awaitCode(ac, good, OpCode.GET, "t"));

        final ObjectNode audiences = TestTokens.claims("ten1", "c1", null, true);
        // Three audiences in one token.
        audiences.putArray("aud").add("a").add("b").add("c");
        final ObjectNode expired = TestTokens.claims("ten1", "c1", null, true);
        // exp is in seconds, set 60 seconds in the past.
        expired.put("exp", System.currentTimeMillis() / 1000 - 60);
        final ObjectNode noScope = TestTokens.claims("ten1", "c1", null, true);
        noScope.remove("scope");
        final String other = header("c1", null, true);
        // Joins the header and payload of good with the signature part of other.
        final String badSignature = good.substring(0, good.lastIndexOf('.')) +
            other.substring(other.lastIndexOf('.'));

        // Seven headers: wrong scheme, malformed token, HS256 signing, three audiences, mismatched
        // signature, expired, and no scope.
        for (String h : new String[] {
                "Basic abc", "Bearer abc.def",
                tokens.header("HS256",
                              TestTokens.claims("ten1", "c1", null, true)),
                tokens.header(audiences), badSignature,
                tokens.header(expired), tokens.header(noScope)}) {
            assertEquals(h, 11, code(ac, h, OpCode.GET, "t"));
        }

        /* a PSM token on a data op; PSM ops skip the token type check */
        final String psm = header("c1", null, false);
        assertEquals(11, code(ac, psm, OpCode.GET, "t"));
        // The same PSM token passes on CREATE_TABLE.
        assertEquals(0, code(ac, psm, OpCode.CREATE_TABLE, "t"));
    }

    /* A key that cannot verify RS256 is flushed: 101, then fetched again */
    @Test
    public void testInvalidKeyFlushed() throws Exception {
        // The mock now hands out an EC certificate as the tenant key while tokens stay RS256
        // signed by the RSA key.
        final File ecCert = TestTokens.create(tmp.getRoot(), "EC")
            .writeCertificate(tmp.newFile());
        final IDCSConfig c = config(ecCert, null, "c1:ANDC.nosql_rw", "");
        final AccessCheckerImpl ac = open(c);
        final String h = header("c1", null, true);
        // awaitCode passes over the 104s of the fetch and stops at 101.
        assertEquals(101, awaitCode(ac, h, OpCode.GET, "t"));
        // The flushed key leaves no key file behind.
        assertFalse(new File(c.getKeyFilesDir(), "ten1").exists());
        // With the key flushed, the next check starts a new fetch.
        assertEquals(104, code(ac, h, OpCode.GET, "t"));
    }

    /* Key files: refreshed and cleaned up on their windows */
    @Test
    public void testKeyFileRefreshAndCleanup() throws Exception {
        // The mock is built straight from the certificate path, with no config.
        final MockIDCSService idcs = new MockIDCSService(certFile.getPath());
        final File refreshDir = tmp.newFolder();
        final File cleanupDir = tmp.newFolder();
        // ten1 starts with content other than the certificate, so a refresh is visible.
        Files.write(new File(refreshDir, "ten1").toPath(), "stale".getBytes());
        final File unused = new File(cleanupDir, "ten2");
        Files.write(unused.toPath(), tokens.certificate().getBytes());
        // ten2's modification time is set one hour back.
        Files.getFileAttributeView(unused.toPath(),
                                   BasicFileAttributeView.class)
            .setTimes(null,
                      FileTime.fromMillis(System.currentTimeMillis() - HOUR),
                      null);
        // The two providers swap HOUR and 200 in their third and fourth arguments: the one over
        // refreshDir must replace ten1 with the certificate, the one over cleanupDir must delete
        // the hour-old ten2.
        final FileTenantKeyProvider refresh = new FileTenantKeyProvider(
            idcs, refreshDir.getPath(), HOUR, 200, 1);
        final FileTenantKeyProvider cleanup = new FileTenantKeyProvider(
            idcs, cleanupDir.getPath(), 200, HOUR, 1);
        try {
            final String cert = tokens.certificate();
            waitFor(() -> cert.equals(refresh.getTenantKey("ten1")));
            waitFor(() -> !unused.exists());
        } finally {
            // Closed in finally, so both providers are closed even when a wait times out.
            refresh.close();
            cleanup.close();
        }
    }
}
