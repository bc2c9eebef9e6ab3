/* Store client stand-in: opens a store. */
package oracle.kv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class KVStoreFactory {

    /**
     * Opens a folder under kvstore.dir; the real factory contacts helper hosts.
     */
    public static KVStore getStore(KVStoreConfig config) {
        final String root = System.getProperty("kvstore.dir");
        if (root == null) {
            throw new FaultException("System property kvstore.dir is not set",
                                     null);
        }
        final Path dir = Paths.get(root, config.getStoreName());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new FaultException("Cannot open store " + dir, e);
        }
        return new KVStore(dir);
    }
}
