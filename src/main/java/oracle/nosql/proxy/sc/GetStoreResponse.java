package oracle.nosql.proxy.sc;

import oracle.nosql.util.tmi.StoreInfo;

/**
 * The answer to get store: the store (name and helper hosts) that holds a
 * tenant's table.
 */
public class GetStoreResponse extends SCResponse {
    private StoreInfo storeInfo;

    /* For JSON binding */
    private GetStoreResponse() {
    }

    public GetStoreResponse(StoreInfo storeInfo) {
        this.storeInfo = storeInfo;
    }

    public String getStoreName() {
        return storeInfo.getStoreName();
    }

    public String[] getHelperHosts() {
        return storeInfo.getHelperHosts();
    }
}
