package oracle.nosql.proxy.security.idcs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import oracle.nosql.util.JsonUtils;

/**
 * Test helper: a key pair with a self-signed certificate made by keytool in
 * a temporary PKCS12 store, and bearer tokens signed with its key.
 */
public class TestTokens {
    private static final char[] PASS = "changeit".toCharArray();
    private static final AtomicLong nonce = new AtomicLong();

    public final PrivateKey key;
    public final X509Certificate cert;

    private TestTokens(PrivateKey key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    /**
     * Makes a key pair (keyAlg "RSA" or "EC") and certificate in dir.
     */
    public static TestTokens create(File dir, String keyAlg) throws Exception {
        final File store = new File(dir, "keys-" + keyAlg + ".p12");
        final Process p = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "k", "-keyalg", keyAlg, "-dname", "CN=test",
            "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", new String(PASS),
            "-keypass", new String(PASS))
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, PASS);
        }
        return new TestTokens((PrivateKey) ks.getKey("k", PASS),
                              (X509Certificate) ks.getCertificate("k"));
    }

    /** The certificate as one line of base64 DER, as IDCS gives it. */
    public String certificate() throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /** Writes the certificate to a file, without a line end. */
    public File writeCertificate(File file) throws Exception {
        Files.write(file.toPath(),
                    certificate().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Claims of a token of the tenant and client (and user, if not null)
     * that expires in an hour: a service token (an entitlement audience
     * and the service scope) or a PSM token (the PSM scope). Each call
     * gives a distinct token.
     */
    public static ObjectNode claims(String tenant, String client,
                                    String user, boolean service) {
        final ObjectNode c = JsonUtils.createObjectNode();
        c.put("tenant", tenant);
        c.put("client_id", client);
        if (user != null) {
            c.put("user_id", user);
        }
        c.put("aud", service ? AccessToken.ANDC_AUD_PREFIX + "e1" : "psm");
        c.put("scope", service ? AccessToken.ANDC_SCOPE :
              AccessToken.PSM_SCOPE);
        c.put("exp", System.currentTimeMillis() / 1000 + 3600);
        c.put("jti", nonce.incrementAndGet());
        return c;
    }

    /** An "Authorization" header with the claims signed in RS256. */
    public String header(ObjectNode claims) throws Exception {
        return header("RS256", claims);
    }

    /** An "Authorization" header naming alg, signed with SHA256withRSA. */
    public String header(String alg, ObjectNode claims) throws Exception {
        final Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        final String content =
            enc.encodeToString(("{\"alg\":\"" + alg + "\"}").getBytes()) +
            "." + enc.encodeToString(claims.toString().getBytes());
        final Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(content.getBytes());
        return "Bearer " + content + "." + enc.encodeToString(s.sign());
    }
}
