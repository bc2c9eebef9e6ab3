package oracle.nosql.util.tmi;

/**
 * An index of a table: its name and the fields it indexes, in order.
 */
public class IndexInfo {
    private String indexName;
    private String[] fieldNames;

    /* For JSON binding */
    private IndexInfo() {
    }

    public IndexInfo(String indexName, String[] fieldNames) {
        this.indexName = indexName;
        this.fieldNames = fieldNames;
    }

    public String getIndexName() {
        return indexName;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }
}
