/* Stand-in for the table store's client library: where a store is found. */
package oracle.kv;

public class KVStoreConfig implements Cloneable {
    private String storeName;

    public KVStoreConfig(String storeName, String... helperHosts) {
        this.storeName = storeName;
    }

    @Override
    public KVStoreConfig clone() {
        try {
            return (KVStoreConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public KVStoreConfig setStoreName(String storeName) {
        this.storeName = storeName;
        return this;
    }

    /** The stand-in needs no hosts: its stores are folders. */
    public KVStoreConfig setHelperHosts(String... helperHosts) {
        return this;
    }

    /** The stand-in runs in this process, so no request limit applies. */
    public KVStoreConfig setRequestLimit(RequestLimitConfig config) {
        return this;
    }

    public String getStoreName() {
        return storeName;
    }
}
