package oracle.nosql.proxy.sc;

import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.util.tmi.TableLimits;

/**
 * The service controller's side of table management: where a tenant's
 * tables are stored, and the tables themselves. Failures come back as the
 * binary protocol's error codes in the responses.
 */
public interface TenantManager {

    /**
     * Returns the store that holds the tenant's table.
     */
    GetStoreResponse getStoreInfo(String tenantId,
                                  String tableName,
                                  LogContext lc,
                                  CloudSubject subject);

    /**
     * Returns the table; operationId, if not null, names the table
     * operation asked about.
     */
    GetTableResponse getTable(String tenantId,
                              String tableName,
                              String operationId,
                              LogContext lc);

    /**
     * Returns at most limit (0: all) usage records of the table that
     * fall between the start and end times in milliseconds (0: open).
     */
    TableUsageResponse getTableUsage(String tenantId,
                                     String tableName,
                                     long startTime,
                                     long endTime,
                                     int limit,
                                     LogContext lc);

    /**
     * Returns at most numTables (0: all) of the tenant's table names, in
     * order, from startIndex on.
     */
    ListTableResponse listTables(String tenantId,
                                 int startIndex,
                                 int numTables,
                                 LogContext lc);

    /**
     * Returns the named index of the table, or all its indexes when
     * indexName is null.
     */
    IndexResponse getIndexInfo(String tenantId,
                               String tableName,
                               String indexName,
                               LogContext lc);

    /**
     * Sets the limits of an existing table.
     */
    GetTableResponse setTableLimits(String tenantId,
                                    String tableName,
                                    TableLimits limits,
                                    LogContext lc);

    /**
     * Runs a table or index DDL statement in the tenant's namespace; limits,
     * if not null, are then set on the table.
     */
    GetTableResponse ddlOperation(String tenantId,
                                  String statement,
                                  TableLimits limits,
                                  LogContext lc);
}
