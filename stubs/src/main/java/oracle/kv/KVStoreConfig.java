/* Store client stand-in: which store to open. */
package oracle.kv;

public class KVStoreConfig {
    private String storeName;

    public KVStoreConfig(String storeName, String... helperHosts) {
        this.storeName = storeName;
    }

    @Override
    public KVStoreConfig clone() {
        return new KVStoreConfig(storeName);
    }

    public KVStoreConfig setStoreName(String storeName) {
        this.storeName = storeName;
        return this;
    }

    /** Stores are folders here: no hosts. */
    public KVStoreConfig setHelperHosts(String... helperHosts) {
        return this;
    }

    /** The store runs in this process: no request limit. */
    public KVStoreConfig setRequestLimit(RequestLimitConfig config) {
        return this;
    }

    public String getStoreName() {
        return storeName;
    }
}
