/*
 * Loads the proxy's identity-service settings from a JSON file into an object whose fields start
 * at built-in defaults. getIDCSConfig parses the whole file once. It then overrides only the keys
 * it finds: the top-level pool size and props-file path directly, and three nested cache objects
 * plus a nested key-files object through two helpers. The cache helper changes the CacheConfig
 * instances the config already holds, so a section that is absent or partial leaves its remaining
 * defaults in place. Package-private getters then hand these values to the rest of the package.
 */
package oracle.nosql.proxy.security.idcs;

import com.fasterxml.jackson.databind.JsonNode;

import oracle.nosql.util.JsonUtils;

/**
 * Holds IDCS configuration information
 */
public class IDCSConfig {
    /**
     * Top-level keys of the JSON config file; the cache and key-file keys name nested objects
     * rather than scalar values.
     */
    final static String REQUESTS_CONFIG = "requestsPoolSize";
    final static String IDCS_PROPS_CONFIG = "idcsPropsFile";
    final static String SUB_CACHE_CONFIG = "subjectCache";
    final static String ROLE_CACHE_CONFIG = "roleCache";
    final static String KEY_CACHE_CONFIG = "keyCache";
    final static String KEY_FILES_CONFIG = "keyFiles";

    /* Configuration fields with their default values */
    String idcsPropsFile =
        "/var/lib/andc/config/security/idcs.props";
    /**
     * Subject cache defaults to 1000 entries for 5*60 = 300 seconds with concurrency 10. The role
     * cache and key cache keep CacheConfig's concurrency of 1, and the key cache keeps entries
     * 3*3600 = 10800 seconds.
     */
    CacheConfig subjectCacheConfig =
        new CacheConfig(1000, 5*60).setConcurrencyLevel(10);
    CacheConfig roleCacheConfig =
        new CacheConfig(1000, 5*60);
    CacheConfig keyCacheConfig =
        new CacheConfig(1000, 3*3600);
    String keyFilesDir =
        "/var/lib/andc/nosql-http-proxy/nosql-tenant-keys";
    int refreshDays = 7; // # of days to refresh key files
    int cleanupDays = 30; // # of days to cleanup key files
    int requestsThreadPoolSize = 1;

    /**
     * Creates an IDCSConfig from the JSON config file
     */
    public static IDCSConfig getIDCSConfig(String configFile) {
       // Every lookup below reads from this one parsed tree; when a lookup returns null, the
       // matching default is kept.
       JsonNode configNode = JsonUtils.readFromFile(configFile);
       IDCSConfig config = new IDCSConfig();

       Integer poolSize = JsonUtils.getInt(configNode, REQUESTS_CONFIG);
       if (poolSize != null) {
           config.setRequestsThreadPoolSize(poolSize);
       }

       String idcsProps = JsonUtils.getAsText(configNode, IDCS_PROPS_CONFIG);
       if (idcsProps != null) {
           config.setIDCSProps(idcsProps);
       }

       JsonNode subCache = JsonUtils.getObject(configNode, SUB_CACHE_CONFIG);
       // The getter returns the live field, so changeCacheConfig edits the config's own
       // CacheConfig in place; e.g. {"subjectCache":{"size":500}} sets size 500 and keeps the
       // 300-second duration and concurrency 10.
       changeCacheConfig(config.getSubjectCacheConfig(), subCache);

       JsonNode roleCache = JsonUtils.getObject(configNode, ROLE_CACHE_CONFIG);
       changeCacheConfig(config.getRoleCacheConfig(), roleCache);

       JsonNode keyCache = JsonUtils.getObject(configNode, KEY_CACHE_CONFIG);
       changeCacheConfig(config.getKeyCacheConfig(), keyCache);

       JsonNode keyFiles = JsonUtils.getObject(configNode, KEY_FILES_CONFIG);
       addKeyFilesConfig(config, keyFiles);
       return config;
    }

    /* fields for idcs props */
    public IDCSConfig setIDCSProps(String idcsPropsFile) {
        this.idcsPropsFile = idcsPropsFile;
        return this;
    }

    String getIDCSProps() {
        return idcsPropsFile;
    }

    /* fields for subject cache */
    IDCSConfig setSubjectCacheConfig(CacheConfig config) {
        subjectCacheConfig = config;
        return this;
    }

    CacheConfig getSubjectCacheConfig() {
        return subjectCacheConfig;
    }

    /* fields for role cache */
    IDCSConfig setRoleCacheConfig(CacheConfig config) {
        roleCacheConfig = config;
        return this;
    }

    CacheConfig getRoleCacheConfig() {
        return roleCacheConfig;
    }

    /* fields for tenant key cache */
    IDCSConfig setKeyCacheConfig(CacheConfig config) {
        keyCacheConfig = config;
        return this;
    }

    CacheConfig getKeyCacheConfig() {
        return keyCacheConfig;
    }

    /* Fields for key files for IDCS tenants */
    public IDCSConfig setKeyFilesDir(String keyFilesDir) {
        this.keyFilesDir = keyFilesDir;
        return this;
    }

    String getKeyFilesDir() {
        return this.keyFilesDir;
    }

    IDCSConfig setKeyFileRefreshDays(int refreshDays) {
        this.refreshDays = refreshDays;
        return this;
    }

    /**
     * Widens the stored int to long; the setter takes an int, so the value never exceeds int
     * range.
     */
    long getKeyFileRefreshDays() {
        return this.refreshDays;
    }

    IDCSConfig setKeyFileCleanupDays(int cleanupDays) {
        this.cleanupDays = cleanupDays;
        return this;
    }

    long getKeyFileCleanupDays() {
        return this.cleanupDays;
    }

    IDCSConfig setRequestsThreadPoolSize(int size) {
        this.requestsThreadPoolSize = size;
        return this;
    }

    int getRequestsThreadPoolSize() {
        return this.requestsThreadPoolSize;
    }

    /**
     * Change cache config
     */
    private static void changeCacheConfig(
        CacheConfig config,
        JsonNode node) {

        final String CACHE_SIZE = "size";
        final String CACHE_ENTRY_DURATION = "duration";
        final String CACHE_CONCURRENCY = "concurrency";
        // A missing section is a no-op, which keeps every default of that cache.
        if (node == null) {
            return;
        }


        // The local i is reused for each of the three optional keys; each is applied on its own,
        // so any subset of them may appear.
        Integer i = JsonUtils.getInt(node, CACHE_SIZE);
        if (i != null) {
            config.setSize(i);
        }

        i = JsonUtils.getInt(node, CACHE_ENTRY_DURATION);
        if (i != null) {
            config.setDuration(i);
        }

        i = JsonUtils.getInt(node, CACHE_CONCURRENCY);
        if (i != null) {
            config.setConcurrencyLevel(i);
        }
    }

    /**
     * Set up key file configurations
     */
    private static void addKeyFilesConfig(
        IDCSConfig config,
        JsonNode node) {

        final String KEY_FILES_DIR = "keysDir";
        final String REFRESH_DAYS = "refreshDays";
        final String CLEANUP_DAYS = "cleanupDays";
        // Without a keyFiles object, the directory, the 7 refresh days and the 30 cleanup days all
        // stay at their defaults.
        if (node == null) {
            return;
        }

        String s = JsonUtils.getAsText(node, KEY_FILES_DIR);
        if (s != null) {
            config.setKeyFilesDir(s);
        }

        Integer i = JsonUtils.getInt(node, REFRESH_DAYS);
        if (i != null) {
            config.setKeyFileRefreshDays(i);
        }

        i = JsonUtils.getInt(node, CLEANUP_DAYS);
        if (i != null) {
            config.setKeyFileCleanupDays(i);
        }
    }

    /**
     * Mutable cache settings whose setters are private but reachable from the enclosing class, so
     * only IDCSConfig can change them while other package code sees the read accessors; each
     * setter returns this so calls chain, as the subject cache default does.
     */
    static class CacheConfig {
        private int size;
        private int duration;
        /**
         * Stays 1 unless set; among the defaults, only the subject cache raises it.
         */
        private int concurrencyLevel = 1;

        CacheConfig(int size, int duration) {
            this.size = size;
            this.duration = duration;
        }

        /* Access methods for the values. */
        public int size() {
            return size;
        }

        public int durationSec() {
            return duration;
        }

        public int concurrencyLevel() {
            return concurrencyLevel;
        }

        /* Mutators */
        private CacheConfig setSize(int size) {
            this.size = size;
            return this;
        }

        private CacheConfig setDuration(int time) {
            this.duration = time;
            return this;
        }

        private CacheConfig setConcurrencyLevel(int cLevel) {
            this.concurrencyLevel = cLevel;
            return this;
        }
    }

}
