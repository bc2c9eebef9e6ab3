package oracle.nosql.proxy.security.idcs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.util.StoppableThreadFactory;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant public key provider to save tenant's public key in local file. Key
 * files are maintained by:
 *
 * 1. A queued {@link GetTenantKeyTask}, run with a bounded thread pool, gets
 * the tenant key from IDCS:
 *                if get key from IDCS successfully
 *                                        => write key to file tenant_new,
 *                                        then move it to file tenant
 *                else (did not get tenant key from IDCS)
 *                                         => log the error
 *
 * 2. {@link RefreshTask} queues tenant keys for refresh when:
 *        i)  key content is invalid, i.e. can't be parse as Base64 x509 Cert
 *        ii) key file was created earlier than refresh interval
 *        iii) key file is about to expire in refresh interval,
 *                the value is (expiration date - refresh interval)
 *
 * 3. {@link CleanupTask} deletes key files not accessed for cleanup interval.
 *
 */
class FileTenantKeyProvider {
    /**
     * The "_old" and "_new" suffixes name the files used for atomic replacement and removal; the
     * bare tenant name is always the live key file.
     */
    private final static String OLD_KEY_SUFFIX = "_old";
    private final static String NEW_KEY_SUFFIX = "_new";

    private final String tenantKeysDir;
    private final long cleanupWindowMS;
    private final long refreshWindowMS;
    private final IDCSService idcsService;
    private final ThreadPoolExecutor threadpool;
    /**
     * Tenant names with a fetch queued or running. A name is removed when its task ends, so the
     * same tenant is never fetched twice at once.
     */
    private final Set<String> getTenantKeyTasks =
            ConcurrentHashMap.newKeySet();
    /**
     * Shared by the refresh and cleanup tasks. tryLock makes an overlapping run skip its turn
     * instead of waiting.
     */
    private final ReentrantLock maintenanceLock= new ReentrantLock();
    private final ScheduledExecutorService maintenanceThreads;

    private MonitorStats ms;
    private SkLogger logger;

    public FileTenantKeyProvider(IDCSService idcsService, IDCSConfig config) {
        this(idcsService,
             config.getKeyFilesDir(),
             TimeUnit.DAYS.toMillis(config.getKeyFileCleanupDays()),
             TimeUnit.DAYS.toMillis(config.getKeyFileRefreshDays()),
             config.getRequestsThreadPoolSize());
    }

    /**
     * Use the whole constructor to setup different timers for refresh and
     * cleanup, services will start running once it's created
     */
    FileTenantKeyProvider(IDCSService idcsService,
                          String tenantKeysDir,
                          long cleanupWindowMS,
                          long refreshWindowMS,
                          int requestsThreadPoolSize) {

        this.tenantKeysDir = tenantKeysDir;
        this.cleanupWindowMS = cleanupWindowMS;
        this.refreshWindowMS = refreshWindowMS;
        this.idcsService = idcsService;

        /* start thread pool for getting tenant key task */
        this.threadpool = new ThreadPoolExecutor(requestsThreadPoolSize,
                                                  requestsThreadPoolSize,
                                                  100000L,
                                                  TimeUnit.MILLISECONDS,
                                                  new LinkedBlockingQueue<Runnable>(),
                                                  new StoppableThreadFactory(
                                                          "tenant_key",
                                                          "proxy",
                                                          logger));
        /* start maintenance threads for cleanup jobs and refresh jobs */
        this.maintenanceThreads = new ScheduledThreadPoolExecutor(1,
            new StoppableThreadFactory("tenant_key_cleanup", "proxy", logger));
        // The first run comes one full window after construction; each later run starts one window
        // after the previous run finishes.
        this.maintenanceThreads.scheduleWithFixedDelay(new CleanupTask(),
                     this.cleanupWindowMS,
                     this.cleanupWindowMS,
                     TimeUnit.MILLISECONDS);
        this.maintenanceThreads.scheduleWithFixedDelay(new RefreshTask(),
                this.refreshWindowMS,
                this.refreshWindowMS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * @return null 1. if key file does not exist
     *              2. if key file is empty
     *              3. encountered IO exceptions
     *         Other Runtime exception won't be handled.
     */
    @Nullable String getTenantKey(
            String tenantName) {

        final File tenantKeyFile =  new File(this.tenantKeysDir, tenantName);
        // A missing file, an empty file and a read error all give null, so callers cannot tell
        // them apart.
        if (!tenantKeyFile.exists()) {
            return null;
        }
        try {
            final byte[] contents = Files.readAllBytes(tenantKeyFile.toPath());
            if (contents.length == 0) {
                return null;
            }
            return new String(contents,
                              StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            this.logWarning("Error getting tenant key of " + tenantName +
                    " from local file, " + ioe.getMessage());
            return null;
        }
    }

    void deleteTenantKey(String tenantName) {

        final File tenantKeyFile =  new File(tenantKeysDir, tenantName);
        if (!tenantKeyFile.exists()) {
            return;
        }
        try {
            final File renamedFile =  new File(
                tenantKeysDir, tenantName + OLD_KEY_SUFFIX);
            final Path oldFilePath = tenantKeyFile.toPath();
            final Path newFilePath = renamedFile.toPath();
            // Renaming first removes the live name in one step. A reader sees either the whole key
            // or no file, never a file being deleted.
            Files.move(oldFilePath, newFilePath, StandardCopyOption.ATOMIC_MOVE);
            /* Remove the renamed key file */
            Files.delete(newFilePath);
        } catch (IOException ioe) {
            this.logWarning("Failed to delete tenant key of " +
                tenantName + ", error " + ioe.getMessage());
        }
    }

    /**
     * Gets the tenant key from IDCS and saves it in the local key file.
     */
    void saveTenantKeyFromIDCS(String tenantName) {

        try {
            MonitorStats.trackAuthRequests(this.ms);
            // A RequestException from IDCS is caught below and only logged; the existing key file,
            // if any, is left in place.
            final String key = this.idcsService.getTenantKey(tenantName,
                                                             this.logger);
            final byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

            final File keysDir = new File(tenantKeysDir);
            if (!keysDir.exists()) {
                Files.createDirectories(keysDir.toPath());
            }
            /* create key file tenant_new, delete before write */
            final File newKey =  new File(tenantKeysDir,
                                          tenantName + NEW_KEY_SUFFIX);
            // Removes a leftover "_new" file from an earlier failed save before writing.
            if (newKey.exists()) {
                Files.delete(newKey.toPath());
            }
            // The key is written under the temporary name, then renamed, so getTenantKey never
            // reads a partly written key.
            Files.write(newKey.toPath(), keyBytes);

            /* move tenant_new file to tenant, atomic rename */
            final File keyFile =  new File(tenantKeysDir, tenantName);
            // This move also replaces any existing tenant key file.
            Files.move(newKey.toPath(),
                       keyFile.toPath(),
                       StandardCopyOption.ATOMIC_MOVE);
            logTrace("Saved tenant key of " + tenantName + " in " +
                     keyFile);
        } catch (IOException ioe) {
            this.logWarning("Error save tenant key of " + tenantName +
                            ", error: " + ioe.getMessage());
        } catch (RequestException re) {
            this.logWarning("Unexpected error getting tenant key of " +
                            tenantName + " from IDCS, error: " +
                            re.getMessage());
        }
    }

    /**
     * Worker task to get tenant key from IDCS and save key file
     */
    private final class GetTenantKeyTask implements Runnable {

        private final String tenantName;

        GetTenantKeyTask(String tenantName) {
            this.tenantName = tenantName;

        }

        @Override
        public void run() {
            try {
                saveTenantKeyFromIDCS(this.tenantName);
            } finally {
                // Removing the name in finally lets a later refresh or request queue this tenant
                // again, even if the save failed.
                getTenantKeyTasks.remove(this.tenantName);
            }
        }
    }

    /**
     * Periodic refresh task to refresh tenant public key, it runs every
     * refresh interval to scan for key files that need to be refreshed,
     * which are either:
     *      i)    Key is invalid, meaning content cannot be parsed as
     *            Base64 encoded x509Certificate;
     *      ii)   Creation time is older than refresh interval
     *      iii)  Key is about to expire, which is (expiration date - refresh interval)
     *
     * If such file is found, queue tenant key for {@link GetTenantKeyTask}.
     * The refresh job will be skipped if another maintenance job hasn't finished yet.
     */
    private final class RefreshTask implements Runnable {

        private final static String ERROR_PREFIX = "Refresh failed";

        @Override
        public void run() {
            // A run is skipped while the other maintenance task holds the lock.
            if (!maintenanceLock.tryLock()) {
                return;
            }
            final List<String> refreshedKeys = new ArrayList<>();
            try {
                /* list files in tenant key directory */
                final File keysDir = new File(tenantKeysDir);
                // With no directory there is nothing to refresh; the finally block still logs a
                // count of 0.
                if (!keysDir.exists()) {
                    return;
                }
                for (File keyFile : keysDir.listFiles()) {
                    if (needRefresh(keyFile)) {
                        /*
                         * Nothing will be done if a queued the same tenant key
                         * for refresh is still running.
                         */
                        queueForGetTenantKey(keyFile.getName());
                        // The name is recorded even when a fetch for it was already in flight, so
                        // the logged count is of files found stale, not of new fetches.
                        refreshedKeys.add(keyFile.getName());
                    }
                }
            } finally {
                maintenanceLock.unlock();
                logTrace(String.format(
                    "Refresh finished, refreshed %d tenant keys, %s",
                    refreshedKeys.size(),
                    refreshedKeys.stream()
                     .map(Object::toString).collect(Collectors.joining(", "))));
            }
        }

        /**
         * Check whether the key file:
         *        i.   Key is invalid, meaning content cannot be parsed as
         *             Base64 encoded x509Certificate;
         *        ii.  Creation time is older than refresh interval
         *        iii. Key is about to expire, meaning the expiration
         *             date is within the refresh interval
         */
        private boolean needRefresh(File keyFile) {

            final Path path = keyFile.toPath();
            try {
                final BasicFileAttributes attrs = Files.readAttributes(
                    path, BasicFileAttributes.class);
                final FileTime time = attrs.creationTime();

                // A file whose creation time is at least one window old is refreshed without
                // reading it. Where the file system has no creation time, Java gives an
                // implementation-specific value, often the last-modified time.
                if (System.currentTimeMillis() >=
                    time.toMillis() + refreshWindowMS) {
                    return true;
                }
                logTrace("File time " + time.toMillis());
                final String key = getTenantKey(keyFile.getName());
                // A missing or empty key triggers a refresh.
                if (key == null) {
                    return true;
                }
                // A malformed Base64 string throws IllegalArgumentException, which the
                // RuntimeException handler below turns into a refresh.
                final byte[] decoded =
                         Base64.getDecoder().decode(key.getBytes());
                final CertificateFactory cf =
                                    CertificateFactory.getInstance("X.509");
                final X509Certificate x509Cert = (X509Certificate) cf.
                    generateCertificate(new ByteArrayInputStream(decoded));
                final Date expireDate = x509Cert.getNotAfter();

                /* check whether the key is near expiration */
                return System.currentTimeMillis() >
                          expireDate.getTime() - refreshWindowMS;
            } catch (IOException e) {
                // Every failure while checking a file counts as needing refresh, so a bad or
                // unreadable key is fetched again.
                logTrace(ERROR_PREFIX +
                         ", error getting attributes of file " + keyFile);
                return true;
            } catch (CertificateException e) {
                logTrace(ERROR_PREFIX + ", existing tenant key is invalid, refresh");
                return true;
            } catch (RuntimeException e) {
                logTrace(ERROR_PREFIX +
                         ", unexpected error: " + e.getMessage());
                return true;
            }
        }
    }

    /**
     * Periodic cleanup task to remove tenant key files. It runs every
     * cleanup interval, and last access time will be used to determine
     * whether to delete a key file, if access time is older than cleanup
     * timer interval.
     */
    private final class CleanupTask implements Runnable {

        @Override
        public void run() {

            // Shares the lock with RefreshTask, so a key is not deleted while a refresh scan is
            // going over the directory.
            if (!maintenanceLock.tryLock()) {
                /* another maintenance job is running, skip this one */
                return;
            }
            final List<String> deletedKeys = new ArrayList<>();
            try {
                /* list files in tenant key directory */
                final File keysDir = new File(tenantKeysDir);
                if (!keysDir.exists()) {
                    return;
                }
                for (File keyFile : keysDir.listFiles()) {
                    if (needCleanup(keyFile)) {
                        // Deletion goes through the rename-then-delete path, so readers never see
                        // a half-removed file.
                        deleteTenantKey(keyFile.getName());
                        deletedKeys.add(keyFile.getName());
                    }
                }
            } finally {
                maintenanceLock.unlock();
                logTrace(String.format("Cleanup finished, deleted %d tenant keys, %s",
                    deletedKeys.size(),
                    deletedKeys.stream()
                     .map(Object::toString).collect(Collectors.joining(", "))));
            }
        }

        /**
         * Use last access time to decide whether to delete the key file. It is
         * important to make sure the system supports atime and is not disabled.
         *
         */
        private boolean needCleanup(File keyFile) {
            final Path path = keyFile.toPath();
            try {
                final BasicFileAttributes attrs = Files.readAttributes(
                    path, BasicFileAttributes.class);
                // Depends on access times being recorded. getTenantKey reads the file, which on
                // such file systems keeps a key in use from being deleted.
                final FileTime time = attrs.lastAccessTime();
                // With a 30-day window, a key last read on day 1 is deleted by the first cleanup
                // run at or after day 31.
                if (System.currentTimeMillis() >=
                              time.toMillis() + cleanupWindowMS) {
                    return true;
                }
                return false;
            } catch (IOException e) {
                // Unlike refresh, an unreadable attribute keeps the file; deletion needs positive
                // evidence that the key is unused.
                logTrace("Failed to getting attributes of file " + keyFile);
                return false;
            }
        }
    }

    /**
     * Call this interface to queue a {@link GetTenantKeyTask}. The task
     * will not be queued if same tenant key is still running.
     */
    void queueForGetTenantKey(String tenantName) {
        /* do nothing If get tenant key tasks already queued */
        if (!getTenantKeyTasks.add(tenantName)) {
            // A tenant already queued or being fetched is not queued again.
            return;
        }
        // The queue is unbounded, so submit queues the task rather than blocking when all workers
        // are busy.
        this.threadpool.submit(new GetTenantKeyTask(tenantName));
    }

    /**
     * Close resources used, stopping the worker and maintenance threads.
     */
    void close() {
        if (threadpool != null) {
            // Workers stop first, with up to one second to finish before being interrupted; then
            // the maintenance threads stop the same way.
            threadpool.shutdown();
            try {
                threadpool.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
            }
            threadpool.shutdownNow();
        }
        if (maintenanceThreads != null) {
            maintenanceThreads.shutdown();
            try {
                maintenanceThreads.awaitTermination(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
            }
            maintenanceThreads.shutdownNow();
        }
    }

    void setLogger(SkLogger logger) {
        this.logger = logger;
    }

    void enableStats(MonitorStats stats) {
        this.ms = stats;
    }

    private void logTrace(String msg) {

        if (this.logger != null) {
            this.logger.fine(msg);
        }
    }

    private void logWarning(String msg) {

        if (this.logger != null) {
            this.logger.warning(msg);
        }
    }
}
