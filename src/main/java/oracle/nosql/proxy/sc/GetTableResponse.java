package oracle.nosql.proxy.sc;

import oracle.nosql.util.tmi.TableInfo;

/**
 * The answer to a table request or get table: the table.
 */
public class GetTableResponse extends SCResponse {
    private TableInfo tableInfo;

    /* For JSON binding */
    private GetTableResponse() {
    }

    public GetTableResponse(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }
}
