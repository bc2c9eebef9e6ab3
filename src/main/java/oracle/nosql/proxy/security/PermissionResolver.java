package oracle.nosql.proxy.security;

import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

/**
 * Permissions as bits: the roles that the identity service grants, each a
 * set of bits, and the bit that each operation needs.
 */
public class PermissionResolver {

    /** Reads rows and table information. */
    public static final long READ = 1L;
    /** Writes and deletes rows. */
    public static final long WRITE = 1L << 1;
    /** Creates, changes and drops tables. */
    public static final long DDL = 1L << 2;

    /**
     * The roles, named as the identity service returns them.
     */
    public enum AppRole {
        nosql_ro(READ),
        nosql_rw(READ | WRITE),
        nosql_admin(READ | WRITE | DDL);

        private final long permissions;

        AppRole(long permissions) {
            this.permissions = permissions;
        }

        public long getPermissions() {
            return permissions;
        }
    }

    /**
     * Returns the permission bit that the operation needs.
     */
    public static long getRequiredPermission(OpCode opCode) {
        switch (opCode) {
        case PUT:
        case PUT_IF_ABSENT:
        case PUT_IF_PRESENT:
        case PUT_IF_VERSION:
        case DELETE:
        case DELETE_IF_VERSION:
        case WRITE_MULTIPLE:
        case MULTI_DELETE:
            return WRITE;
        case CREATE_TABLE:
        case DROP_TABLE:
        case TABLE_REQUEST:
            return DDL;
        default:
            return READ;
        }
    }
}
