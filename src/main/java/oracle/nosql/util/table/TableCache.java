package oracle.nosql.util.table;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.kv.table.Table;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.tmi.StoreInfo;

/**
 * A cache of tables per tenant and table name. A table lives in the
 * namespace named by the tenant id, in the store that getStoreInfo names;
 * each store is opened once, with the config getStoreConfig gives, and
 * stays open until close. The hooks tableNotFound and storeNotFound are
 * expected to throw; if they return, getTableEntry returns null.
 */
public abstract class TableCache {

    private final Map<String, TableEntry> entries = new ConcurrentHashMap<>();
    private final Map<String, KVStore> stores = new ConcurrentHashMap<>();

    /**
     * Returns the name and helper hosts of the store of a tenant's table.
     */
    public abstract StoreInfo getStoreInfo(String tenantId,
                                           String tableName,
                                           LogContext lc);

    /**
     * Called when the table is not in the tenant's namespace.
     */
    public abstract void tableNotFound(String tenantId,
                                       String tableName,
                                       LogContext lc);

    /**
     * Called when the store of the table cannot be opened.
     */
    public abstract void storeNotFound(String tenantId,
                                       String tableName,
                                       String storeName,
                                       LogContext lc);

    /**
     * Returns the config used to open a store.
     */
    public abstract KVStoreConfig getStoreConfig(String storeName,
                                                 String[] helperHosts);

    /**
     * Called after a store is opened.
     */
    protected void afterStoreOpen(String storeName, KVStore store) {
    }

    /**
     * Called before a store is closed.
     */
    protected void beforeStoreClose(String storeName) {
    }

    /**
     * Returns the entry of a tenant's table, from the cache or else from
     * its store.
     */
    public TableEntry getTableEntry(String tenantId,
                                    String tableName,
                                    LogContext lc) {
        final String key = makeKey(tenantId, tableName);
        TableEntry entry = entries.get(key);
        if (entry != null) {
            return entry;
        }
        final StoreInfo info = getStoreInfo(tenantId, tableName, lc);
        final String storeName = info.getStoreName();
        final KVStore store = getStore(storeName, info.getHelperHosts());
        if (store == null) {
            storeNotFound(tenantId, tableName, storeName, lc);
            return null;
        }
        final TableAPIImpl tableApi = (TableAPIImpl) store.getTableAPI();
        final Table table = tableApi.getTable(tenantId, tableName);
        if (table == null) {
            tableNotFound(tenantId, tableName, lc);
            return null;
        }
        entry = new TableEntry(table, tableApi, storeName, tenantId,
                               tableName);
        entries.put(key, entry);
        return entry;
    }

    /**
     * Opens a store once per name; returns null if it cannot be opened.
     */
    private synchronized KVStore getStore(String storeName,
                                          String[] helperHosts) {
        KVStore store = stores.get(storeName);
        if (store != null) {
            return store;
        }
        try {
            store = KVStoreFactory.getStore(
                getStoreConfig(storeName, helperHosts));
        } catch (RuntimeException re) {
            return null;
        }
        stores.put(storeName, store);
        afterStoreOpen(storeName, store);
        return store;
    }

    /**
     * Drops a table from the cache, so that the next use reads it anew.
     */
    public void flushEntry(String tenantId, String tableName) {
        entries.remove(makeKey(tenantId, tableName));
    }

    /**
     * Drops every table from the cache; the stores stay open.
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Checks that every cached table can still be read from its store:
     * GREEN if so (or if no table is cached), else RED with one error per
     * store that failed.
     */
    public HealthStatus checkStoreConnectivity(List<String> errors,
                                               SkLogger logger) {
        HealthStatus status = HealthStatus.GREEN;
        final Set<String> checked = new HashSet<>();
        for (TableEntry entry : entries.values()) {
            if (!checked.add(entry.storeName)) {
                continue;
            }
            try {
                entry.getTableAPI().getTable(entry.tenantId, entry.tableName);
            } catch (RuntimeException re) {
                final String msg = "Store " + entry.storeName +
                    " unreachable: " + re;
                errors.add(msg);
                logger.warning(msg);
                status = HealthStatus.RED;
            }
        }
        return status;
    }

    /**
     * Empties the cache and closes every store it opened.
     */
    public synchronized void close() {
        entries.clear();
        for (Map.Entry<String, KVStore> e : stores.entrySet()) {
            beforeStoreClose(e.getKey());
            e.getValue().close();
        }
        stores.clear();
    }

    private static String makeKey(String tenantId, String tableName) {
        return tenantId + "/" + tableName.toLowerCase();
    }

    /**
     * A cached table with the table API of its store.
     */
    public static class TableEntry {
        private final Table table;
        private final TableAPIImpl tableApi;
        private final String storeName;
        private final String tenantId;
        private final String tableName;

        TableEntry(Table table, TableAPIImpl tableApi, String storeName,
                   String tenantId, String tableName) {
            this.table = table;
            this.tableApi = tableApi;
            this.storeName = storeName;
            this.tenantId = tenantId;
            this.tableName = tableName;
        }

        public Table getTable() {
            return table;
        }

        public TableAPIImpl getTableAPI() {
            return tableApi;
        }
    }
}
