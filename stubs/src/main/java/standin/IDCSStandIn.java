/*
 * Stand-in for the IDCS identity service: the requests that the proxy's
 * IDCSService sends (admin token by client credentials, tenant signing
 * certificate, asserter roles), over HTTPS with the JVM's key-store settings.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

/**
 * IDCS stand-in, started as
 * {@code IDCSStandIn PORT PROPSFILE} with -Djavax.net.ssl.keyStore and
 * -Djavax.net.ssl.keyStorePassword. The props file has:
 * <ul>
 * <li>tenants: ','-separated tenants it knows; others answer 404. The
 * tenant is the first label of the Host name.</li>
 * <li>client_id, client_secret: the client credentials that
 * POST /oauth2/v1/token takes for the admin token.</li>
 * <li>certificate: path of a file holding the base64 signing
 * certificate, served by GET /admin/v1/SigningCert/jwk.</li>
 * <li>userroles, clientroles: subject:table.role,... entries separated by
 * ';', served by POST /admin/v1/Asserter.</li>
 * </ul>
 */
public class IDCSStandIn {
    private static final String TOKEN_API = "/oauth2/v1/token";
    private static final String KEY_API = "/admin/v1/SigningCert/jwk";
    private static final String ASSERTER_API = "/admin/v1/Asserter";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Set<String> tenants;
    private final String basicCreds;
    private final String certFile;
    private final Map<String, String[]> userRoles;
    private final Map<String, String[]> clientRoles;
    private final String adminToken = UUID.randomUUID().toString();

    private IDCSStandIn(Properties props) {
        tenants = new HashSet<>(Arrays.asList(
            props.getProperty("tenants", "").split(",")));
        basicCreds = "Basic " + Base64.getEncoder().encodeToString(
            (props.getProperty("client_id") + ":" +
             props.getProperty("client_secret")).getBytes(
                 StandardCharsets.UTF_8));
        certFile = props.getProperty("certificate");
        userRoles = parseRoles(props.getProperty("userroles"));
        clientRoles = parseRoles(props.getProperty("clientroles"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: IDCSStandIn PORT PROPSFILE");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("IDCS stand-in listening on port " + args[0]);
    }

    /**
     * Starts the stand-in on the port; HttpServer.stop ends it.
     */
    public static HttpServer start(int port, String propsFile)
        throws IOException, NoSuchAlgorithmException {

        final Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(propsFile))) {
            props.load(in);
        }
        final IDCSStandIn idcs = new IDCSStandIn(props);
        final HttpsServer server =
            HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(
            new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", idcs::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            final String host = ex.getRequestHeaders().getFirst("Host");
            final String tenant = (host == null ? "" : host.split("[.:]")[0]);
            final String path = ex.getRequestURI().getPath();
            final boolean post = ex.getRequestMethod().equals("POST");
            final String auth =
                ex.getRequestHeaders().getFirst("Authorization");
            final byte[] body = ex.getRequestBody().readAllBytes();
            final ObjectNode out = MAPPER.createObjectNode();
            if (!tenants.contains(tenant)) {
                out.put("detail", "Unknown tenant " + tenant);
                reply(ex, 404, out);
            } else if (post && path.equals(TOKEN_API)) {
                if (!basicCreds.equals(auth)) {
                    out.put("error", "invalid_client");
                    reply(ex, 401, out);
                    return;
                }
                // The token request's body is never read here, so grant_type and scope, which the
                // OAuth 2.0 client-credentials grant puts there, are ignored: any POST whose Basic
                // credentials match gets the token. A standard token endpoint instead answers a
                // request that lacks grant_type with an invalid_request error.
                out.put("access_token", adminToken);
                out.put("token_type", "Bearer");
                reply(ex, 200, out);
            } else if (!("Bearer " + adminToken).equals(auth)) {
                out.put("detail", "Invalid or missing access token");
                reply(ex, 401, out);
            } else if (!post && path.equals(KEY_API)) {
                final String cert = new String(
                    Files.readAllBytes(Paths.get(certFile)),
                    StandardCharsets.UTF_8).trim();
                out.putArray("keys").addObject().putArray("x5c").add(cert);
                reply(ex, 200, out);
            } else if (post && path.equals(ASSERTER_API)) {
                final JsonNode req = MAPPER.readTree(body);
                final boolean client =
                    "client".equals(req.path("subjectType").asText());
                final String table = req.path("appDisplayName").asText();
                final String[] roles = (client ? clientRoles : userRoles)
                    .get(req.path("mappingAttributeValue").asText());
                final ArrayNode appRoles = out.putArray("appRoles");
                for (String role : (roles == null ? new String[0] : roles)) {
                    final String[] tableRole = role.split("\\.");
                    if (tableRole[0].equalsIgnoreCase(table)) {
                        appRoles.addObject().put("display", tableRole[1])
                            .put("appName", table);
                    }
                }
                reply(ex, 200, out);
            } else {
                out.put("detail", "Not found " + path);
                reply(ex, 404, out);
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, JsonNode out)
        throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(out);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /* Parses subject:table.role,table.role;subject:... entries. */
    private static Map<String, String[]> parseRoles(String entries) {
        final Map<String, String[]> roles = new HashMap<>();
        if (entries == null) {
            return roles;
        }
        for (String entry : entries.split(";")) {
            final String[] subjectRoles = entry.split(":");
            roles.put(subjectRoles[0], subjectRoles[1].split(","));
        }
        return roles;
    }
}
