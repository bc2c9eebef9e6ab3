package oracle.nosql.util.proxy;

/**
 * Operation codes and error codes of the binary data protocol. An operation
 * travels as the byte of its code, which is its position in OpCode.
 *
 * Error codes below 100 are the user's: 50 and 51 (read and write
 * throughput exceeded) are throttling, the others failures of the request
 * itself (1 unknown operation, 2 table not found, 3 index not found,
 * 4 illegal argument, 5 request too large, 6 index key too large,
 * 7 too many operations, 11 invalid authorization, 12 insufficient
 * permission, 17 bad protocol message, 52 table size exceeded). Codes from
 * 100 are the service's (101 busy, retry; 104 security information not yet
 * available, retry; 125 unknown error).
 */
public class BinaryProtocol {

    public enum OpCode {
        DELETE, DELETE_IF_VERSION, GET, PUT, PUT_IF_ABSENT, PUT_IF_PRESENT,
        PUT_IF_VERSION, QUERY, PREPARE, WRITE_MULTIPLE, MULTI_DELETE,
        CREATE_TABLE, DROP_TABLE, TABLE_REQUEST, GET_TABLE, GET_TABLE_USAGE,
        LIST_TABLES, GET_INDEXES, SCAN, INDEX_SCAN;

        private static final OpCode[] VALUES = values();

        /**
         * @throws IllegalArgumentException if the code names no operation
         */
        public static OpCode getOP(int code) {
            if (code < 0 || code >= VALUES.length) {
                throw new IllegalArgumentException("Unknown op code: " +
                                                   code);
            }
            return VALUES[code];
        }
    }

    public static boolean isUserThrottling(int errorCode) {
        return errorCode == 50 || errorCode == 51;
    }

    public static boolean isUserFailure(int errorCode) {
        return errorCode > 0 && errorCode < 100 &&
            !isUserThrottling(errorCode);
    }
}
