package oracle.nosql.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Security helpers of the proxy: the store's client security file and the
 * secrets kept in a wallet.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Checks the store's client security file. A file that exists must be a
     * readable properties file; a missing one means that the store is reached
     * without security.
     *
     * @throws IllegalArgumentException if the file exists and cannot be read
     * as properties
     */
    public static void ensureClientSecurity(String file) {
        final File f = new File(file);
        if (!f.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(f)) {
            new Properties().load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException(
                "Store security file " + file +
                " is not a readable properties file: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the secret kept under an alias in a wallet. The wallet is a
     * folder that holds one file per alias, named as the alias; the file's
     * bytes, each as one char, are the secret.
     *
     * @return the secret, or null if the wallet holds no such alias
     */
    public static char[] getSecret(String walletDir, String alias) {
        final Path file = Paths.get(walletDir, alias);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file),
                              StandardCharsets.ISO_8859_1).toCharArray();
        } catch (IOException e) {
            throw new UncheckedIOException(
                "Cannot read " + alias + " from wallet " + walletDir, e);
        }
    }
}
