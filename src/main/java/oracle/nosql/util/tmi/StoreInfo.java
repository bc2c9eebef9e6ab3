package oracle.nosql.util.tmi;

/**
 * The store that holds a tenant's table: its name and helper hosts.
 */
public class StoreInfo {
    private String storeName;
    private String[] helperHosts;

    /* For JSON binding */
    private StoreInfo() {
    }

    public StoreInfo(String storeName, String[] helperHosts) {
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
