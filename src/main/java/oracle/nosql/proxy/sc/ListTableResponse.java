package oracle.nosql.proxy.sc;

/**
 * The answer to list tables: the names of the tenant's tables asked for and
 * the index of the last one returned.
 */
public class ListTableResponse extends SCResponse {
    private String[] tables;
    private int lastIndexReturned;

    /* For JSON binding */
    private ListTableResponse() {
    }

    public ListTableResponse(String[] tables, int lastIndexReturned) {
        this.tables = tables;
        this.lastIndexReturned = lastIndexReturned;
    }

    public String[] getTables() {
        return tables;
    }

    public int getLastIndexReturned() {
        return lastIndexReturned;
    }
}
