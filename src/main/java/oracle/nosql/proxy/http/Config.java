/*
 * Holds the proxy's settings, built either from command-line values or from a JSON file whose
 * "kvstore" object becomes a KVStoreConfig and whose "proxy" object overrides the field defaults
 * key by key. The file constructor reads the kvstore section first, then the proxy section. The
 * integer constructor leaves kvStoreConfig null and both service-request timeouts at 0. Ports
 * default to 0, meaning unset, and validate rejects a configuration where both stay 0.
 */
package oracle.nosql.proxy.http;

import com.fasterxml.jackson.databind.JsonNode;

import oracle.kv.KVStoreConfig;
import oracle.nosql.util.JsonUtils;
import oracle.nosql.util.KVUtils;

/**
 * Defines the configuration for Proxy.
 */
public class Config {

    /**
     * Top-level keys looked up in the config file; both readers below accept a null node and then
     * keep their defaults.
     */
    private final static String KVSTORE_CONFIG = "kvstore";
    private final static String PROXY_CONFIG = "proxy";

    /**
     * 0 means not set; validate requires at least one of port and httpsPort to be non-zero.
     */
    int port;
    int httpsPort;
    int numRequestThreads = 32;
    int numAcceptThreads = 3;
    int idleReadTimeout = 0;
    boolean monitorStatsEnabled = false;
    /**
     * Set only by the file constructor; stays null when the integer constructor is used.
     */
    KVStoreConfig kvStoreConfig;
    boolean securityEnabled = false;
    /**
     * Only read from the proxy section of a file; the integer constructor has no parameter for
     * them, so there they stay 0.
     */
    int scRequestConnectTimeout = 0;
    int scRequestReadTimeout = 0;

    public Config(int port,
                  int httpsPort,
                  int numRequestThreads,
                  int numAcceptThreads,
                  int idleReadTimeout,
                  boolean monitorStatsEnabled) {
        this.port = port;
        this.httpsPort = httpsPort;
        this.numRequestThreads = numRequestThreads;
        this.numAcceptThreads = numAcceptThreads;
        this.idleReadTimeout = idleReadTimeout;
        this.monitorStatsEnabled = monitorStatsEnabled;
    }

    /**
     * Does not call validate, so a file naming neither port yields a Config whose ports are both 0
     * until validate is run.
     */
    public Config(String configFile) {
        JsonNode configNode = JsonUtils.readFromFile(configFile);

        JsonNode kvNode = JsonUtils.getObject(configNode, KVSTORE_CONFIG);
        kvStoreConfig = readKVStoreConfig(kvNode);

        JsonNode proxyNode = JsonUtils.getObject(configNode, PROXY_CONFIG);
        addProxyConfig(proxyNode);
    }

    public KVStoreConfig getKVStoreConfig() {
        return kvStoreConfig;
    }

    public int getNumRequestThreads() {
        return numRequestThreads;
    }

    public int getNumAcceptThreads() {
        return numAcceptThreads;
    }

    /**
     * Note: may be 0 if not set
     */
    public int getHttpPort() {
        return port;
    }

    /**
     * Note: may be 0 if not set
     */
    public int getHttpsPort() {
        return httpsPort;
    }

    public int getIdleReadTimeout() {
        return idleReadTimeout;
    }

    public int getScRequestConnectTimeout() {
        return scRequestConnectTimeout;
    }

    public int getScRequestReadTimeout() {
        return scRequestReadTimeout;
    }

    /**
     * KVStoreConfig requires a store name and helper hosts when constructed, so placeholders are
     * passed and then overwritten by KVUtils; with a null node the placeholders are returned
     * unchanged.
     */
    private KVStoreConfig readKVStoreConfig(JsonNode node) {

        /* provide store, host port. These are filled in by KVUtils */
        KVStoreConfig config = new KVStoreConfig("none", new String[]{"host:0"});
        if (node != null) {
            KVUtils.addToKVConfig(node, config);
        }
        return config;
    }

    /**
     * Each key is optional: a missing key leaves the field at its current default, e.g. a section
     * holding only httpPort 8080 sets port to 8080 and keeps 32 request threads and 3 accept
     * threads.
     */
    private void addProxyConfig(JsonNode node) {
        final String HTTP_PORT_KEY = "httpPort";
        final String HTTPS_PORT_KEY = "httpsPort";
        final String NUM_RQ_THREADS_KEY = "numRequestThreads";
        final String NUM_ACC_THREADS_KEY = "numAcceptThreads";
        final String IDLE_READ_TIMEOUT = "idleReadTimeout";
        final String STATS_ENABLED_KEY = "monitorStatsEnabled";
        final String SC_REQ_CONN_TIMEOUT = "scRequestConnectTimeout";
        final String SC_REQ_READ_TIMEOUT = "scRequestReadTimeout";
        Integer i;
        if (node == null) {
            return;
        }
        i = JsonUtils.getInt(node, HTTP_PORT_KEY);
        if (i != null) {
            port = i;
        }
        i = JsonUtils.getInt(node, HTTPS_PORT_KEY);
        if (i != null) {
            httpsPort = i;
        }
        i = JsonUtils.getInt(node, NUM_RQ_THREADS_KEY);
        if (i != null) {
            numRequestThreads = i;
        }
        i = JsonUtils.getInt(node, NUM_ACC_THREADS_KEY);
        if (i != null) {
            numAcceptThreads = i;
        }
        i = JsonUtils.getInt(node, IDLE_READ_TIMEOUT);
        if (i != null) {
            idleReadTimeout = i;
        }
        Boolean b = JsonUtils.getBoolean(node, STATS_ENABLED_KEY);
        if (b != null) {
            monitorStatsEnabled = b.booleanValue();
        }
        i = JsonUtils.getInt(node, SC_REQ_CONN_TIMEOUT);
        if (i != null) {
            scRequestConnectTimeout = i;
        }
        i = JsonUtils.getInt(node, SC_REQ_READ_TIMEOUT);
        if (i != null) {
            scRequestReadTimeout = i;
        }
    }

    /**
     * Throws IllegalArgumentException when neither port is set; a file setting only httpsPort 443
     * passes.
     */
    void validate() {
        if ((port == 0) && (httpsPort == 0)) {
            throw new IllegalArgumentException(
                "httpPort or httpsPort required");
        }
    }

    @Override
    public String toString() {
        // Renders this object's state through JsonUtils pretty printing.
        return JsonUtils.prettyPrint(this);
    }
}
