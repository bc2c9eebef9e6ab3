package oracle.nosql.proxy.security.idcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.util.HttpResponse;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IDCSStandIn;

/**
 * IDCSService, HttpRequest and ConnectivityTrack over HTTPS against the IDCS
 * stand-in. The tenant host names resolve through the hosts file that the
 * build gives as jdk.net.hosts.file.
 */
public class IDCSServiceTest {

    /**
     * A class rule, so the key store made in makeKeys stays on disk for every test; the SSL
     * properties keep pointing at it.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Used as the store password when keytool makes the store and again in the javax.net.ssl
     * password properties; if they differ, the store cannot be loaded.
     */
    private static final String PASS = "changeit";
    private static final SkLogger LOGGER =
        new SkLogger(Logger.getLogger("IDCSServiceTest"));

    private static TestTokens tokens;

    private HttpServer standIn;
    private String idcsProps;
    private AccessCheckerImpl checker;

    @BeforeClass
    public static void makeKeys() throws Exception {
        /* the stand-in's TLS key store, naming the tenant hosts */
        final File ks = new File(TMP.getRoot(), "tls.p12");
        // Runs keytool as a child process with a validity of two days, enough for one run.
        final Process p = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", ks.getPath(), "-storetype", "PKCS12",
            "-storepass", PASS, "-alias", "tls", "-keyalg", "RSA",
            "-validity", "2", "-dname", "CN=idcs.test",
            "-ext", "SAN=dns:svc.idcs.test,dns:t1.idcs.test," +
            "dns:none.idcs.test,dns:health.idcs.test")
            .redirectErrorStream(true).start();
        // Drains the merged stdout and stderr before waiting, so the child cannot block on a full
        // pipe; a nonzero exit fails the class setup.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.keyStore", ks.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", PASS);
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        /* the tenants' signing key and certificate */
        tokens = TestTokens.create(TMP.getRoot(), "RSA");
    }

    @Before
    public void startStandIn() throws Exception {
        final File certFile = tokens.writeCertificate(TMP.newFile());
        final int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Tenant none is left out, so asking for its key gets a 404; the roles give user1 and
        // client cid read-write on mytable, which the GET in testTokenAccepted needs.
        standIn = IDCSStandIn.start(port, write(
            "tenants=svc,t1,health\nclient_id=cid\nclient_secret=csecret\n" +
            "certificate=" + certFile.getPath() + "\n" +
            "userroles=user1:ANDC_mytable.nosql_rw\n" +
            "clientroles=cid:ANDC_mytable.nosql_rw\n"));
        idcsProps = write(
            "idcs_url=idcs.test:" + port + "\nservice_tenant=svc\n" +
            "client_id=cid\nclient_secret=csecret\npodhealth_tenant=health\n");
        // A new empty key files folder for each test.
        checker = AccessCheckerImpl.createAccessChecker(
            new IDCSConfig().setIDCSProps(idcsProps)
            .setKeyFilesDir(TMP.newFolder().getPath()));
    }

    @After
    public void stop() {
        checker.close();
        if (standIn != null) {
            standIn.stop(0);
        }
    }

    /* The tenant's key and the user's roles come from the stand-in */
    @Test
    public void testTokenAccepted() throws Exception {
        // A service token of tenant t1, client cid and user user1; each call to claims gives a new
        // jti.
        final String auth =
            tokens.header(TestTokens.claims("t1", "cid", "user1", true));
        // Retries for up to 20 seconds, every 100 ms, while checkAccess answers 104; any other
        // code, or 104 after the deadline, is thrown.
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                final CloudSubject subject =
                    checker.checkAccess(auth, OpCode.GET, "mytable");
                assertEquals("t1", subject.getTenant());
                break;
            } catch (RequestException re) {
                /* 104 while the key and then the roles are fetched */
                if (re.getErrorCode() != 104 ||
                    System.currentTimeMillis() > end) {
                    throw re;
                }
                Thread.sleep(100);
            }
        }
    }

    /* 404 for a tenant that IDCS doesn't know: no key; an unknown host */
    @Test
    public void testUnknownTenantAndHost() throws Exception {
        final IDCSService idcs = IDCSService.createIDCS(idcsProps);
        assertNull(idcs.getTenantKey("none", LOGGER));
        // Nothing answers at nohost.idcs.test port 1, and the failed connection is expected as
        // error 104 rather than a null key.
        final IDCSService noHost = IDCSService.createIDCS(write(
            "idcs_url=nohost.idcs.test:1\nservice_tenant=svc\n" +
            "client_id=cid\nclient_secret=csecret\npodhealth_tenant=h\n"));
        try {
            noHost.getTenantKey("t1", LOGGER);
            fail("unknown host");
        } catch (RequestException re) {
            assertEquals(104, re.getErrorCode());
        }
    }

    /* a stale admin token is renewed after the 401 and the request redone */
    @Test
    public void testStaleAdminToken() throws Exception {
        final IDCSService idcs = IDCSService.createIDCS(idcsProps);
        IDCSService.setServiceAccessToken("stale");
        assertEquals(tokens.certificate(),
                     idcs.getTenantKey("t1", LOGGER));
    }

    /* handleFinalResponse: 5xx gives 104, another 4xx 101, 404 passes */
    @Test
    public void testStatusMapping() {
        final IDCSService idcs = IDCSService.createIDCS(idcsProps);
        // 503 is expected as 104 and 400 as 101, following status >= 500.
        for (int status : new int[] {503, 400}) {
            try {
                idcs.handleFinalResponse(new HttpResponse(status, ""), null,
                                         1, 0);
                fail("status " + status);
            } catch (RequestException re) {
                assertEquals(status >= 500 ? 104 : 101, re.getErrorCode());
            }
        }
        // A 404 is not thrown but returned as the response.
        assertEquals(404, idcs.handleFinalResponse(
            new HttpResponse(404, ""), null, 1, 0).getStatusCode());
    }

    @Test
    public void testConnectivity() {
        final List<String> errors = new ArrayList<>();
        assertEquals(HealthStatus.GREEN,
                     checker.checkConnectivity(errors, LOGGER));
        assertEquals(0, errors.size());
        // Set to null so the after-method does not stop it again.
        standIn.stop(0);
        standIn = null;
        assertNotEquals(HealthStatus.GREEN,
                        checker.checkConnectivity(errors, LOGGER));
        assertFalse(errors.isEmpty());
    }

    /**
     * Writes text as UTF-8 to a new temporary file and returns its path, as used for both
     * properties files.
     */
    private static String write(String text) throws Exception {
        final File f = TMP.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }
}
