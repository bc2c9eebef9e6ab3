package oracle.nosql.proxy.sc;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.kv.query.PrepareCallback.QueryOperation;
import oracle.nosql.proxy.security.AccessChecker;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;
import oracle.nosql.util.tmi.TableLimits;

/**
 * Table management for the data service: what a statement does and to which
 * table, the operation that the access check of a statement uses, and the
 * requests to the service controller through a TenantManager.
 */
public class TableUtils {

    /*
     * A table or index DDL statement: the operation, then the table name, or
     * for an index its name and the table after ON.
     */
    private static final Pattern DDL = Pattern.compile(
        "(?is)\\s*((?:CREATE|DROP|ALTER)\\s+TABLE|(?:CREATE|DROP)\\s+INDEX)" +
        "\\s+(?:IF\\s+(?:NOT\\s+)?EXISTS\\s+)?([\\w.:]+)" +
        "(?:\\s+ON\\s+([\\w.:]+))?.*");

    /* A query, after any variable declarations: its first keyword and rest */
    private static final Pattern DML = Pattern.compile(
        "(?is)\\s*(?:DECLARE\\s.*?;\\s*)?" +
        "(SELECT|UPDATE|INSERT|UPSERT|DELETE)\\s(.*)");

    /* The table of a query: after FROM or INTO, or first for UPDATE */
    private static final Pattern FROM =
        Pattern.compile("(?is)\\b(?:FROM|INTO)\\s+([\\w.:]+)");
    private static final Pattern FIRST =
        Pattern.compile("(?s)\\s*([\\w.:]+)");

    /**
     * What a statement does and the table it does it to.
     */
    public static class PrepareCB {
        private final QueryOperation operation;
        private final String tableName;

        PrepareCB(QueryOperation operation, String tableName) {
            this.operation = operation;
            this.tableName = tableName;
        }

        public boolean isDdlOp() {
            return operation != QueryOperation.SELECT &&
                operation != QueryOperation.UPDATE;
        }

        public QueryOperation getOperation() {
            return operation;
        }

        public String getTableName() {
            return tableName;
        }
    }

    /**
     * Reads the operation and table of a statement from its text.
     *
     * @throws IllegalArgumentException if the statement is none of the
     * table or index DDL statements or queries known
     */
    public static PrepareCB getCallbackInfo(String tenantId,
                                            String statement,
                                            TenantManager tm,
                                            LogContext lc) {
        Matcher m = DDL.matcher(statement);
        if (m.matches()) {
            final String op = m.group(1).toUpperCase(Locale.ROOT)
                .replaceAll("\\s+", "_");
            final QueryOperation qop = QueryOperation.valueOf(op);
            if (op.endsWith("INDEX")) {
                if (m.group(3) != null) {
                    return new PrepareCB(qop, m.group(3));
                }
            } else if (m.group(3) == null) {
                return new PrepareCB(qop, m.group(2));
            }
        } else if ((m = DML.matcher(statement)).matches()) {
            final boolean select = m.group(1).equalsIgnoreCase("SELECT");
            final boolean update = m.group(1).equalsIgnoreCase("UPDATE");
            final Matcher t = (update ? FIRST : FROM).matcher(m.group(2));
            if (update ? t.lookingAt() : t.find()) {
                return new PrepareCB(select ? QueryOperation.SELECT :
                                     QueryOperation.UPDATE, t.group(1));
            }
        }
        throw new IllegalArgumentException("Unsupported or invalid " +
                                           "statement: " + statement);
    }

    /**
     * Returns the operation that the access check of a query uses: GET for
     * a select, PUT for a statement that writes.
     */
    public static OpCode getDMLOpCode(QueryOperation op) {
        return (op == QueryOperation.SELECT) ? OpCode.GET : OpCode.PUT;
    }

    public static GetTableResponse getTable(String tenantId,
                                            String tableName,
                                            String operationId,
                                            TenantManager tm,
                                            LogContext lc) {
        return tm.getTable(tenantId, tableName, operationId, lc);
    }

    public static TableUsageResponse getTableUsage(String tenantId,
                                                   String tableName,
                                                   long startRange,
                                                   long endRange,
                                                   int limit,
                                                   TenantManager tm,
                                                   LogContext lc) {
        return tm.getTableUsage(tenantId, tableName, startRange, endRange,
                                limit, lc);
    }

    /**
     * Lists the tenant's tables. The caller's access to LIST_TABLES has been
     * checked already, so authString is not used.
     */
    public static ListTableResponse listTables(String tenantId,
                                               int startIndex,
                                               int numTables,
                                               TenantManager tm,
                                               LogContext lc,
                                               String authString) {
        return tm.listTables(tenantId, startIndex, numTables, lc);
    }

    public static IndexResponse getIndexInfo(String tenantId,
                                             String tableName,
                                             String indexName,
                                             TenantManager tm,
                                             LogContext lc) {
        return tm.getIndexInfo(tenantId, tableName, indexName, lc);
    }

    /**
     * Sets the limits of an existing table after checking the caller's
     * access to TABLE_REQUEST on it. The statement is not used: a change of
     * limits carries none.
     */
    public static GetTableResponse alterTable(String tenantId,
                                              String tableName,
                                              String statement,
                                              TableLimits limits,
                                              TenantManager tm,
                                              LogContext lc,
                                              String authString,
                                              AccessChecker ac) {
        ac.checkAccess(authString, OpCode.TABLE_REQUEST, tableName);
        return tm.setTableLimits(tenantId, tableName, limits, lc);
    }

    /**
     * Runs a table or index DDL statement after checking the caller's
     * access to it: CREATE_TABLE or DROP_TABLE for those statements,
     * TABLE_REQUEST for the others.
     *
     * @throws IllegalArgumentException if the statement is not DDL
     */
    public static GetTableResponse tableDdlOperation(String tenantId,
                                                     String statement,
                                                     TableLimits limits,
                                                     TenantManager tm,
                                                     LogContext lc,
                                                     String authString,
                                                     AccessChecker ac) {
        final PrepareCB cb = getCallbackInfo(tenantId, statement, tm, lc);
        if (!cb.isDdlOp()) {
            throw new IllegalArgumentException(
                "Table Request statement is not DDL: " + statement);
        }
        final OpCode op =
            (cb.getOperation() == QueryOperation.CREATE_TABLE) ?
            OpCode.CREATE_TABLE :
            (cb.getOperation() == QueryOperation.DROP_TABLE) ?
            OpCode.DROP_TABLE : OpCode.TABLE_REQUEST;
        ac.checkAccess(authString, op, cb.getTableName());
        return tm.ddlOperation(tenantId, statement, limits, lc);
    }
}
