package oracle.nosql.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import oracle.kv.KVStoreConfig;

/**
 * Helpers for the store client's configuration.
 */
public class KVUtils {

    private static final String STORE_NAME_KEY = "storeName";
    private static final String HELPER_HOSTS_KEY = "helperHosts";

    /**
     * Sets the store name and helper hosts of config from the "kvstore"
     * section of the proxy config file, e.g.
     * {"storeName": "kvstore", "helperHosts": ["localhost:5000"]}. A key
     * that is missing leaves the config's value as it is.
     */
    public static void addToKVConfig(JsonNode node, KVStoreConfig config) {
        final JsonNode name = node.get(STORE_NAME_KEY);
        if (name != null && !name.isNull()) {
            config.setStoreName(name.asText());
        }
        final JsonNode hosts = node.get(HELPER_HOSTS_KEY);
        if (hosts != null && hosts.isArray()) {
            final List<String> list = new ArrayList<>();
            hosts.forEach(h -> list.add(h.asText()));
            config.setHelperHosts(list.toArray(new String[0]));
        }
    }
}
