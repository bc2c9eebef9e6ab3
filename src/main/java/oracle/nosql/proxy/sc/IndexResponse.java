package oracle.nosql.proxy.sc;

import oracle.nosql.util.tmi.IndexInfo;

/**
 * The answer to get indexes: the indexes asked for.
 */
public class IndexResponse extends SCResponse {
    private IndexInfo[] indexes;

    /* For JSON binding */
    private IndexResponse() {
    }

    public IndexResponse(IndexInfo[] indexes) {
        this.indexes = indexes;
    }

    public IndexInfo[] getIndexInfo() {
        return indexes;
    }
}
