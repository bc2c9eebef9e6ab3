package oracle.nosql.proxy.sc;

/**
 * The answer to get store: the name and helper hosts of the store that holds
 * a tenant's table.
 */
public class GetStoreResponse extends SCResponse {
    private String storeName;
    private String[] helperHosts;

    /* For JSON binding */
    private GetStoreResponse() {
    }

    public GetStoreResponse(String storeName, String[] helperHosts) {
        this.storeName = storeName;
        this.helperHosts = helperHosts;
    }

    public String getStoreName() {
        return storeName;
    }

    public String[] getHelperHosts() {
        return helperHosts;
    }
}
