/*
 * Resolves a tenant's public key through an in-memory Guava cache first, then through a
 * file-backed provider that supplies a Base64-encoded X.509 certificate. On a cache miss, the
 * certificate is parsed, and its public key is cached together with the certificate's notAfter
 * time before being returned. If the provider has no certificate, the tenant is queued with the
 * provider and the request fails. A cached entry stops being served at the cache's write
 * time-to-live or the certificate's notAfter, whichever comes first.
 */
package oracle.nosql.proxy.security.idcs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.Set;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.http.RequestException;

import org.checkerframework.checker.nullness.qual.Nullable;

class TenantKeyManager {
    private final Cache<String, TenantKey> keyCache;
    private final FileTenantKeyProvider localFileProvider;
    /**
     * Stays null until enableStats is called and is passed as-is to the stats tracker.
     */
    private MonitorStats ms;

    public TenantKeyManager(IDCSService idcsService, IDCSConfig config) {
        IDCSConfig.CacheConfig cconfig = config.getKeyCacheConfig();
        // Size and time-to-live come from the key cache settings. Concurrency matches the
        // request thread pool size.
        keyCache = CacheBuilder.newBuilder()
            .maximumSize(cconfig.size())
            .expireAfterWrite(Duration.ofSeconds(cconfig.durationSec()))
            .concurrencyLevel(config.getRequestsThreadPoolSize())
            .build();
        localFileProvider = new FileTenantKeyProvider(idcsService, config);
    }

    void setLogger(SkLogger logger) {
        localFileProvider.setLogger(logger);
    }

    void enableStats(MonitorStats stats) {
        ms = stats;
    }

    void close() {
        localFileProvider.close();
    }

    /**
     * Returns the cached key when present and unexpired, and otherwise builds it from the
     * provider's certificate string. Throws RequestException with code 104 when no certificate is
     * available and 101 when it cannot be parsed. Stats are tracked only on the two successful
     * return paths.
     */
    @Nullable PublicKey getTenantKey(String tenantName) {
        PublicKey tenantKey = null;
        TenantKey keyEntry = lookupCache(tenantName);
        if (keyEntry != null) {
            tenantKey = keyEntry.getPublicKey();
            MonitorStats.trackCacheStats(ms, MonitorStats.CacheType.IDCS_KEY);
            return tenantKey;
        }
        /*
         * Fetch tenant key from the local file provider
         */
        String keyString = localFileProvider.getTenantKey(tenantName);
        if (keyString == null) {
            /*
             * Queue the tenant for fetching so the key becomes available later
             */
            localFileProvider.queueForGetTenantKey(tenantName);
            throw new RequestException(104,
                "Access Token signing certificate of " + tenantName +
                " is unavailable");
        }

        /*
         * parse string to get public key
         */
        try {
            // The string's bytes are Base64-decoded, then read as an X.509 certificate.
            byte[] decoded = Base64.getDecoder().decode(keyString.getBytes());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate)cf.generateCertificate(
                new ByteArrayInputStream(decoded));
            tenantKey = x509Cert.getPublicKey();
            Date expireDate = x509Cert.getNotAfter();
            // The stored expiry is the certificate's notAfter in epoch milliseconds, tracked
            // separately from the cache's own time-to-live.
            keyCache.put(tenantName, new TenantKey(tenantKey,
                expireDate.getTime()));
        } catch (CertificateException ce) {
            throw new RequestException(101,
                "Invalid certificate from tenant key " + keyString +
                ce.getMessage());
        }
        MonitorStats.trackCacheStats(ms, MonitorStats.CacheType.IDCS_KEY);
        return tenantKey;
    }

    /**
     * Removes a tenant key entry from the local cache and the local file
     * provider.
     */
    void flushLocalTenantKey(String tenantName) {
        // With both entries gone, the next getTenantKey for this tenant misses the cache and asks
        // the provider again.
        keyCache.invalidate(tenantName);
        localFileProvider.deleteTenantKey(tenantName);
    }

    /**
     * Only queues tenants with the provider. Keys enter the cache later, on the first getTenantKey
     * call that finds them.
     */
    void prefetchTenantKey(Set<String> tenants) {
        for (String tenantName : tenants) {
            localFileProvider.queueForGetTenantKey(tenantName);
        }
    }

    private TenantKey lookupCache(String tenantName) {
        TenantKey entry = keyCache.getIfPresent(tenantName);
        if (entry == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // With a 600-second cache time-to-live and a certificate expiring 60 seconds after
        // insertion, the entry is dropped here after 60 seconds. This stops an expired certificate
        // from being served while the cache still holds it.
        if (now > entry.expireTime) {
            keyCache.invalidate(tenantName);
            return null;
        }
        return entry;
    }

    /*
     * Instances of this class are immutable.
     */
    private class TenantKey {
        private final PublicKey publicKey;

        /**
         * Epoch milliseconds of the certificate's notAfter, compared against the current time in
         * lookupCache.
         */
        private final long expireTime;

        TenantKey(PublicKey publicKey, long expireTime) {
            this.expireTime = expireTime;
            this.publicKey = publicKey;
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
