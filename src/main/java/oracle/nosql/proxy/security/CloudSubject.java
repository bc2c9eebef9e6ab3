package oracle.nosql.proxy.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.nosql.proxy.security.idcs.AccessToken;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The caller of a request: its tenant, client and user, the kind of its
 * token, and the permissions found for it so far. Permissions are filled
 * in lazily by the role manager: first those of the entitlement,
 * for the client and, if there is a user, for the user; then, for a table
 * that the entitlement does not cover, those of the table (which already
 * include the entitlement's). A subject with a user id holds only the bits
 * that both the client and the user hold.
 *
 * The internal subject and the test subject (insecure mode) may do
 * everything.
 */
public class CloudSubject {

    /** The proxy itself, for its own calls. */
    public static final CloudSubject INTERNAL =
        new CloudSubject(null, null, null, true, true);

    private final String tenant;
    private final String clientId;
    private final @Nullable String userId;
    private final boolean serviceAT;
    private final boolean allowAll;

    /* Entitlement permissions, null until fetched */
    private volatile Long clientEntitlementPerms;
    private volatile Long userEntitlementPerms;

    /* Table permissions by lower-case table name */
    private final Map<String, Long> tablePerms = new ConcurrentHashMap<>();

    private CloudSubject(String tenant,
                         String clientId,
                         @Nullable String userId,
                         boolean serviceAT,
                         boolean allowAll) {
        this.tenant = tenant;
        this.clientId = clientId;
        this.userId = userId;
        this.serviceAT = serviceAT;
        this.allowAll = allowAll;
    }

    /**
     * Builds the subject of insecure mode: its tenant is the text of the
     * header after "Bearer " (the whole header without that prefix).
     */
    public static CloudSubject buildTestSubject(String authHeader) {
        final String prefix = "Bearer ";
        String tenant = authHeader;
        if (authHeader != null && authHeader.startsWith(prefix)) {
            tenant = authHeader.substring(prefix.length());
        }
        return new CloudSubject(tenant, tenant, null, true, true);
    }

    /**
     * Builds the subject of a verified access token.
     */
    public static CloudSubject buildATSubject(AccessToken at) {
        return new CloudSubject(at.getTenant(), at.getClientId(),
                                at.getUserId(), at.isServiceAT(), false);
    }

    public String getTenant() {
        return tenant;
    }

    public String getClientId() {
        return clientId;
    }

    public @Nullable String getUserId() {
        return userId;
    }

    public boolean isServiceAcessToken() {
        return serviceAT;
    }

    /**
     * Whether the entitlement permissions are not all fetched yet.
     */
    public boolean needGetEntitlementRoles() {
        return !allowAll &&
            (clientEntitlementPerms == null ||
             (userId != null && userEntitlementPerms == null));
    }

    /**
     * Whether the permissions of the table are not fetched yet.
     */
    public boolean needGetTableRoles(@Nullable String table) {
        return !allowAll && table != null &&
            !tablePerms.containsKey(tableKey(table));
    }

    public void setTablePermissions(String table, long perms) {
        tablePerms.put(tableKey(table), perms);
    }

    /**
     * Whether the permissions found so far allow the operation on the
     * table: the table's if they are fetched, else the entitlement's.
     */
    public boolean isAuthorized(OpCode opCode, @Nullable String table) {
        if (allowAll) {
            return true;
        }
        Long perms = (table == null) ? null : tablePerms.get(tableKey(table));
        if (perms == null) {
            perms = getClientEntitlementPermission();
            if (userId != null) {
                perms &= getUserEntitlementPermission();
            }
        }
        final long needed = PermissionResolver.getRequiredPermission(opCode);
        return (perms & needed) == needed;
    }

    public void setClientEntitlementPermissions(long perms) {
        clientEntitlementPerms = perms;
    }

    public void setUserEntitlementPermissions(long perms) {
        userEntitlementPerms = perms;
    }

    /** Returns the client's entitlement bits, 0 if not fetched. */
    public long getClientEntitlementPermission() {
        final Long perms = clientEntitlementPerms;
        return (perms == null) ? 0 : perms;
    }

    /** Returns the user's entitlement bits, 0 if not fetched. */
    public long getUserEntitlementPermission() {
        final Long perms = userEntitlementPerms;
        return (perms == null) ? 0 : perms;
    }

    private static String tableKey(String table) {
        return table.toLowerCase();
    }

    @Override
    public String toString() {
        return "CloudSubject[tenant=" + tenant + ", client=" + clientId +
            ", user=" + userId + ", serviceToken=" + serviceAT + "]";
    }
}
