package oracle.nosql.proxy.security.idcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.util.JsonUtils;

/**
 * Used for testing or local development only.
 * This class implements an IDCS interface for local use.  It creates an IDCS
 * interface which is similar to the actual IDCS interface, without the need to
 * communicate with an IDCS server.
 *
 * IDCS signing key, client and user asserter data are from the propery file:
 * @see IDCSService#IDCS_URL_PROP.
 *
 * Connectivity check in the IDCS class has no ping urls since the IDCS url
 * doesn't exist.
 */
class MockIDCSService extends IDCSService {

    public static final String CERT_PROP = "certificate";
    /**
     * Properties for creating mock IDCS user roles, client roles.
     * Set them in the IDCS property file if mocking is used.
     *
     * The format is a ';' separated list of subject:roles entries, where
     * roles is a ',' separated list of table.role values, e.g.:
     * userroles=user1:mytable.nosql_rw,mytable2.nosql_rw;user2:mytable.nosql_rw
     * clientroles=client1:mytable3.nosql_rw,mytable1.nosql_rw
     */
    public static final String USER_ROLES = "userroles";
    public static final String CLIENT_ROLES = "clientroles";

    private final String cert;
    private final Map<String, Roles> clientRoles = new HashMap<>();
    private final Map<String, Roles> userRoles = new HashMap<>();


    MockIDCSService(Properties props) {
        // A null base URL and null tenants leave the inherited ping URL list empty, so no IDCS
        // host is contacted.
        super(null, null, null, null);

        cert = props.getProperty(CERT_PROP);
        if (cert == null) {
            throw new IllegalArgumentException(
                "Certificate is required");
        }
        createRoles(props.getProperty(USER_ROLES), userRoles);
        createRoles(props.getProperty(CLIENT_ROLES), clientRoles);
    }

    /* for unit test only */
    MockIDCSService(String cert) {
        // Role maps start empty here and are filled only through the add methods.
        super(null, null, null, null);

        this.cert = cert;
        if (this.cert == null) {
            throw new IllegalArgumentException(
                "Certificate is required");
        }
    }

    /**
     * Returns the contents of the certificate file as the tenant key, or
     * null if the file doesn't exist, is empty or can't be read.
     */
    @Override
    String getTenantKey(String tenant, SkLogger logger) {
        // The same certificate file serves every tenant; the tenant argument appears only in the
        // log message.
        File tenantKeyFile = new File(cert);
        if (!tenantKeyFile.exists()) {
            return null;
        }
        try {
            final byte[] contents = Files.readAllBytes(tenantKeyFile.toPath());
            if (contents.length == 0) {
                return null;
            }
            return new String(contents, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            // logger must be non-null when the read fails.
            logger.warning("Error getting tenant key of " + tenant +
                           ioe.getMessage());
        }
        return null;
    }

    /**
     * Create a response with the roles of the subject on the table, e.g.
     * {
     *      "mappingAttribute": "username",
     *      "tenantName": "mytenant",
     *      "appRoles": [
     *          {"display": "nosql_rw", "appName": "mytable"}
     *      ]
     * }
     */
    @Override
    JsonNode getAppRoles(
        String tenant,
        String subject,
        String table,
        boolean isClientID,
        SkLogger logger) {

        // The subject is matched exactly as a map key, while the table is matched ignoring case.
        final Roles allRoles = (isClientID ?
            clientRoles.get(subject) : userRoles.get(subject));

        ObjectNode o = JsonUtils.createObjectNode();
        o.put("mappingAttribute", isClientID ? "" : "username");
        o.put("tenantName", tenant);
        // When the subject or table has no roles, the response has no appRoles field at all.
        if (allRoles == null) {
            return o;
        }
        final List<String> resRole = allRoles.getRoles(table);
        if (resRole.isEmpty()) {
            return o;
        }
        final ArrayNode appRoles = o.putArray(AppRoleManager.ROLES_FIELD);
        for (String role : resRole) {
            ObjectNode entry = JsonUtils.createObjectNode();
            entry.put(AppRoleManager.ROLE_NAME_FIELD, role);
            entry.put("appName", table);
            appRoles.add(entry);
        }
        return o;
    }

    /* Adds a table.role entry to the user's roles */
    void addUserRoles(String subject, String table, String role) {
        // Duplicates are kept; addRole does not check for an existing table.role.
        Roles roles = userRoles.get(subject);
        if (roles != null) {
            roles.addRole(table + "." + role); //table.role
        } else {
            roles = new Roles(null);
            roles.addRole(table + "." + role);
            userRoles.put(subject, roles);
        }
    }

    void addClientRoles(String clientID, String table, String role) {
        Roles roles = clientRoles.get(clientID);
        if (roles != null) {
            roles.addRole(table + "." + role); //table.role
        } else {
            roles = new Roles(null);
            roles.addRole(table + "." + role);
            clientRoles.put(clientID, roles);
        }
    }

    void removeUserRoles(String subject, String table, String role) {
        Roles roles = userRoles.get(subject);
        if (roles != null) {
            roles.removeRole(table + "." + role); //table.role
        }
    }

    void removeClientRoles(String clientID, String table, String role) {
        Roles roles = clientRoles.get(clientID);
        if (roles != null) {
            roles.removeRole(table + "." + role); //table.role
        }
    }

    private void createRoles(String rolesProp, Map<String, Roles> rolesMap){
        if (rolesProp == null) {
            return;
        }
        // Each ';' entry must contain ':', and a later entry for the same subject replaces the
        // earlier one. Example: "u1:t1.nosql_rw,t2.nosql_rw" gives u1 two roles.
        String[] entries = rolesProp.split(";");
        for (String entry : entries) {
            String[] subjectRoles = entry.split(":");
            rolesMap.put(
                subjectRoles[0], new Roles(subjectRoles[1].split(",")));
        }
    }

    /**
     * Roles of a subject. Each role is a table.role combination.
     */
    private static class Roles {
        private final List<String> roles = new ArrayList<>();

        Roles(String[] roles ) {
            if (roles == null) {
                return;
            }
            for (String p : roles) {
                this.roles.add(p);
            }
        }

        void addRole(String role) {
            roles.add(role);
        }

        void removeRole(String role) {
            // Removes every equal entry, duplicates included. Walking down from the end keeps j
            // inside the list as it shrinks.
            for (int j = roles.size() - 1; j >=  0; j--)
            {
                if (roles.get(j).equals(role)) {
                    roles.remove(roles.get(j));
                }
            }
        }

        /* Get the role names granted on a table, without the table prefix. */
        List<String> getRoles(String table) {
            List<String> result = new ArrayList<>();
            for (String role : roles) {
                // split takes a regex, hence the escaped dot. Every stored role needs a '.': the
                // part before it is the table and the next part is the role. Example:
                // "mytable.nosql_rw" asked with table "MYTABLE" yields "nosql_rw".
                String[] tableRole =role.split("\\.");
                if (table.equalsIgnoreCase(tableRole[0])) {
                    result.add(tableRole[1]);
                }
            }
            return result;
        }
    }
}
