/* Stand-in for the table store's client library: where a store is found. */
package oracle.kv;

/** Names a store and the hosts that serve it. */
public class KVStoreConfig implements Cloneable {
    private String storeName;
    private String[] helperHosts;

    public KVStoreConfig(String storeName, String... helperHosts) {
        this.storeName = storeName;
        this.helperHosts = helperHosts;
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

    public KVStoreConfig setHelperHosts(String... helperHosts) {
        this.helperHosts = helperHosts;
        return this;
    }

    /** The stand-in runs in this process, so no request limit applies. */
    public KVStoreConfig setRequestLimit(RequestLimitConfig config) {
        return this;
    }

    public String getStoreName() {
        return storeName;
    }

    public String[] getHelperHosts() {
        return helperHosts;
    }
}
