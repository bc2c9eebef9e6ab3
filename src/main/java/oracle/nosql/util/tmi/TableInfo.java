package oracle.nosql.util.tmi;

/**
 * A tenant's table as the service controller describes it: its name, state,
 * schema (the store's JSON description of the table), limits and the id of
 * the operation asked about, if any.
 */
public class TableInfo {

    /**
     * The state of a table. Table operations complete before the service
     * controller answers, so a table is either active or dropped.
     */
    public enum TableState {
        ACTIVE, DROPPED
    }

    private String tenantId;
    private String tableName;
    private TableState state;
    private String schema;
    private TableLimits limits;
    private String operationId;

    /* For JSON binding */
    private TableInfo() {
    }

    public TableInfo(String tenantId,
                     String tableName,
                     TableState state,
                     String schema,
                     TableLimits limits,
                     String operationId) {
        this.tenantId = tenantId;
        this.tableName = tableName;
        this.state = state;
        this.schema = schema;
        this.limits = limits;
        this.operationId = operationId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTableName() {
        return tableName;
    }

    public TableState getStateEnum() {
        return state;
    }

    /**
     * Returns the table's schema as JSON text, null if the table is dropped.
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Returns the table's limits, null if it has none.
     */
    public TableLimits getTableLimits() {
        return limits;
    }

    public String getOperationId() {
        return operationId;
    }
}
