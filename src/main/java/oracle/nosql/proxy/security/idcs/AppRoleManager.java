package oracle.nosql.proxy.security.idcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import oracle.kv.impl.util.ObjectUtil;
import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.proxy.security.PermissionResolver;
import oracle.nosql.util.JsonUtils;
import oracle.nosql.util.StoppableThreadFactory;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * AppRoleManager is to manage the mapping relationship between AppRoles and
 * Oracle cloud entities with an internal cache:
 *
 * 1. Call getEntitlementRoles(subject) or getTableRoles(subject, table) to
 * look up a subject's appRole permissions:
 *   <p> 1) check internal cache and return if cache entries exist
 *   <p> 2) otherwise queue an async task to get the subject's roles from
 *   IDCS and save them in the cache, and throw a RequestException asking
 *   the client to retry
 *
 * 2. Call close() to shutdown the thread pool used for async tasks, queued
 * tasks may be lost.
 *
 * 3. Call enableStats(stats) to enable collecting monitor data
 *
 */
class AppRoleManager {

    /**
     * Serves both as the resource name for entitlement-level lookups and as the prefix of every
     * table resource name built by idcsTableName.
     */
    private final static String ENTITLEMENT_NAME = "ANDC";
    /**
     * The client and user prefixes keep client and user ids apart in one cache, so equal raw ids
     * still get distinct entries; AppRolesKey.isClient depends on this prefix.
     */
    private final static String CLIENT_PREFIX = "c-";
    private final static String USER_PREFIX = "u-";
    static final String ROLES_FIELD = "appRoles";
    static final String ROLE_NAME_FIELD = "display";

    private final static String UNEXPECTED_RESULTS =
        "Unexpected result, cannot find AppRoles of %s from IDCS results ";

    /**
     * Values are permission bitmasks. A failed fetch (-1) is never stored, so only successful
     * lookups live here, including a result of 0 for a principal with no known roles.
     */
    private final Cache<AppRolesKey, Long> appRolesCache;
    private final IDCSService idcsService;
    private SkLogger logger;
    private final ThreadPoolExecutor threadpool;
    /**
     * Names of fetch tasks queued or running; adding a name that is already present tells the
     * caller not to submit a duplicate.
     */
    private final Set<String> getAppRoleTasks =
            ConcurrentHashMap.newKeySet();
    /**
     * Counts fetch attempts, failed ones included, because it is incremented before the IDCS call.
     */
    private final AtomicLong idcsRequests = new AtomicLong();
    private MonitorStats ms;


    public AppRoleManager(IDCSService idcs, IDCSConfig config) {
        this.idcsService = idcs;

        /* setup the cache config */
        final IDCSConfig.CacheConfig cconfig = config.getRoleCacheConfig();
        final int tpoolSize = config.getRequestsThreadPoolSize();
        // Entries expire a fixed time after being written, whatever the reads, so a role change in
        // IDCS is seen at most durationSec later.
        this.appRolesCache = CacheBuilder.newBuilder()
            .maximumSize(cconfig.size())
            .expireAfterWrite(Duration.ofSeconds(cconfig.durationSec()))
            .concurrencyLevel(tpoolSize)
            .build();
        // Core and max sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue rather than adding threads; the keep-alive has no effect while core threads cannot
        // time out.
        this.threadpool = new ThreadPoolExecutor(tpoolSize,
                                         tpoolSize,
                                         100000L,
                                         TimeUnit.MILLISECONDS,
                                         new LinkedBlockingQueue<Runnable>(),
                                         new StoppableThreadFactory("approles",
                                                                "proxy",
                                                                logger));
    }

    /**
     * May return cached entries and it's up to caller to decide whether to
     * check table level roles. The entitlement level permissions are also
     * recorded in the subject.
     *
     * @throws RequestException if got nothing from cache
     */
    long getEntitlementRoles(CloudSubject subject) {
        return getRoles(subject, ENTITLEMENT_NAME);
    }

    /**
     * Find subject's table roles, including check the table and entitlement
     * level roles.
     *
     * @throws RequestException if got nothing from cache
     */
    long getTableRoles(CloudSubject subject, String tableName) {
        // Table permissions are ORed with the entitlement permissions stored on the subject, so
        // those must be loaded first. If they are not cached, this throws and the table lookup is
        // not reached.
        if (subject.needGetEntitlementRoles()) {
            getEntitlementRoles(subject);
        }
        // For example, table "MyTable" is looked up as resource "ANDC_mytable".
        return getRoles(subject, idcsTableName(tableName));
    }

    void close() {

        // Lets queued tasks finish for up to one second, then interrupts whatever is left. An
        // interrupt while waiting is kept on the thread and falls through to shutdownNow.
        threadpool.shutdown();
        try {
            threadpool.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        threadpool.shutdownNow();
    }

    void setLogger(SkLogger logger) {
        this.logger = logger;
        threadpool.setThreadFactory(
            new StoppableThreadFactory("approles", "proxy", logger));
    }

    void enableStats(MonitorStats stats) {
        this.ms = stats;
    }

    long getIdcsRequests() {
        return idcsRequests.get();
    }

    /**
     * @return the cached permissions of the subject
     * @throws RequestException if the permissions are not cached yet, a task
     * to get them from IDCS is queued
     */
    private long getRoles(CloudSubject subject,
                          String resName) {

        final AppRolesKey clientKey =
                makeClientKey(resName, subject.getClientId());
        // Stays null when the subject has no user id; the client entry alone then decides the
        // result.
        AppRolesKey userKey = null;

        if (subject.getUserId() != null) {
            userKey = makeUserKey(resName, subject.getUserId());
        }

        long perms = -1L;
        Long roleEntry = appRolesCache.getIfPresent(clientKey);
        if (roleEntry != null) {
            perms = roleEntry;

            // An entitlement lookup records its bits on the subject so that later table lookups
            // can OR them in.
            if (resName.equals(ENTITLEMENT_NAME)) {
                subject.setClientEntitlementPermissions(perms);
            } else {
                perms = combineEntitlePerms(perms,
                                            subject, true /* isClient */);
            }
            // A client-only subject is complete after one cache hit.
            if (userKey == null) {
                /* only cache hit client id, return it */
                MonitorStats.trackCacheStats(ms,
                                             MonitorStats.CacheType.IDCS_ROLE);
                return perms;
            }

            /* Found cached client id, now check user id */
            roleEntry = appRolesCache.getIfPresent(userKey);
            if (roleEntry != null) {
                MonitorStats.trackCacheStats(ms,
                                             MonitorStats.CacheType.IDCS_ROLE);
                long userPerms = roleEntry;
                if (resName.equals(ENTITLEMENT_NAME)) {
                    subject.setUserEntitlementPermissions(userPerms);
                } else {
                    userPerms = combineEntitlePerms(userPerms,
                                                    subject, false /* isClient */);
                }
                // A user acting through a client gets only the bits both hold: client 0b110 and
                // user 0b011 give 0b010.
                return perms & userPerms;
            }
        }

        // This point is also reached when the client hit but the user missed; the task then skips
        // the client key because it is already cached.
        final String task = getTaskName(clientKey, userKey);
        // A false result means the same lookup is already queued or running. No second request is
        // sent, but the caller still gets the retry error.
        if (getAppRoleTasks.add(task)) {
            threadpool.execute(new GetAppRoles(subject,
                                               resName,
                                               task,
                                               clientKey,
                                               userKey));
        }

        /* Nothing in cache, retry later */
        throw new RequestException(104, "IDCS " +
                "AppRoles of " + resName + " are unavailable for " +
                subject.toString() + " , retry the client request");
    }

    /**
     * Combine ANDC entitlement permissions with input tablePerms
     */
    private long combineEntitlePerms(long tablePerms,
                                     CloudSubject subject,
                                     boolean isClient) {
        long entitlementPerms = isClient ?
                                subject.getClientEntitlementPermission() :
                                subject.getUserEntitlementPermission();
        // For example, table bits 0b001 with entitlement bits 0b100 give 0b101.
        return tablePerms | entitlementPerms;
    }

    private long getAppRolesFromIDCS(String tenantName,
                                     String principalId,
                                     String resourceName,
                                     boolean isClient) {
        /*
         * One http request, each result carries the role name in its
         * "display" field.
         */
        try {
            idcsRequests.incrementAndGet();
            MonitorStats.trackAuthRequests(ms);

            final JsonNode response = idcsService.getAppRoles(tenantName,
                                                              principalId,
                                                              resourceName,
                                                              isClient,
                                                              logger);
            // -1 keeps the result out of the cache, so the next lookup queues a new fetch.
            if (response == null) {
                logMessage(Level.SEVERE, "Unexpected null response while " +
                "getting AppRole of " +
                (isClient ? " client " : " user ") +
                principalId + " from " + tenantName);
                return -1L;
            }

            // With no recognised roles this stays 0 and is cached as "no permissions", not as a
            // failure.
            long permissions = 0;
            for (JsonNode result : JsonUtils.getArray(response, ROLES_FIELD)) {
                final JsonNode appRoleJson = result.get(ROLE_NAME_FIELD);
                // This exception is not caught here. It ends the task without caching anything;
                // run still clears the task name and the pool thread's handler logs it.
                if (appRoleJson == null) {
                    throw new IllegalStateException(
                        String.format(UNEXPECTED_RESULTS + response.asText(),
                        (isClient ? " client " : " user ") + principalId));
                }
                PermissionResolver.AppRole role;
                try {
                    // valueOf needs an exact, case-sensitive match with a constant name.
                    role = PermissionResolver.AppRole.valueOf(
                                                        appRoleJson.asText());
                } catch (IllegalArgumentException iae) {
                    /* unexpected app role returned from IDCS, skip it*/
                    continue;
                }
                permissions |= role.getPermissions();
            }
            return permissions;
        } catch (RequestException re) {
            // A failed IDCS request is logged and yields -1, which is not cached.
            logMessage(Level.SEVERE, "Unexpected error while " +
            "getting AppRole of " +
            (isClient ? " client " : " user ") +
            principalId + " from " + tenantName + ", error: " + re.getMessage());
        }

        /* return -1 if the IDCS request failed */
        return -1L;
    }


    private AppRolesKey makeClientKey(String clientId, String resourceName) {
        return new AppRolesKey(resourceName, CLIENT_PREFIX + clientId);
    }

    private AppRolesKey makeUserKey(String userId, String resourceName) {
        return new AppRolesKey(resourceName, USER_PREFIX + userId);
    }

    /**
     * The client key string, plus "+" and the user key string when there is a user, so a
     * client-only lookup and a client-plus-user lookup are separate tasks.
     */
    private String getTaskName(AppRolesKey clientKey,
                               AppRolesKey userKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(clientKey);
        if (userKey != null) {
            sb.append("+").append(userKey);
        }
        return sb.toString();
    }

    private void logMessage(Level level, String msg) {
        if (logger != null) {
            logger.log(level, msg);
        }
    }

    /**
     * idcsTableName in form of ANDC_local_simplekvstore_handservicemetatest_t1
     */
    private static String idcsTableName(String tableName) {
        // Lower-casing maps table names that differ only in case to the same IDCS resource.
        return ENTITLEMENT_NAME + "_" + tableName.toLowerCase();
    }

    /**
     *  Key of AppRole cache
     */
    private final class AppRolesKey {

        private final String resourceName;

        /**
         * Identity, prefixed with CLIENT_PREFIX or USER_PREFIX
         */
        private final String id;

        /**
         * resourceName may be null and then adds nothing to the hash, matching equals, which skips
         * that comparison.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id.hashCode();
            if (resourceName != null) {
                result = prime * result + resourceName.hashCode();
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AppRolesKey other = (AppRolesKey) obj;
            if (!id.equals(other.id)) {
                return false;
            }
            if (resourceName != null &&
                !resourceName.equals(other.resourceName)) {
                return false;
            }
            return true;
        }

        private AppRolesKey(String resourceName, String id) {

            // Only id is required; resourceName may be null.
            ObjectUtil.checkNull("id", id);
            this.resourceName = resourceName;
            this.id = id;
        }

        @Override
        public String toString() {
            return id + "." + resourceName;
        }

        private boolean isClient() {
            return id.startsWith(CLIENT_PREFIX);
        }
    }

    /**
     * Get AppRoles from IDCS with a thread pool. It gets the AppRoles of the
     * subject's client id and, if userId is not null, of the user id. The
     * AppRoles got successfully are saved in AppRole cache. Tasks are tracked
     * by task name to avoid concurrent requests for the same user or client.
     */
    private final class GetAppRoles implements Runnable {

        private final AppRolesKey clientKey;
        private final AppRolesKey userKey;
        private final CloudSubject subject;
        private final String taskName;
        private final String resourceName;

        private GetAppRoles(CloudSubject subject,
                            String resourceName,
                            String taskName,
                            AppRolesKey clientKey,
                            @Nullable AppRolesKey userKey) {
            this.clientKey = clientKey;
            this.userKey = userKey;
            this.subject = subject;
            this.resourceName = resourceName;
            this.taskName = taskName;
        }

        private void getAppRoles(AppRolesKey cacheKey) {

            // Avoids a second IDCS request for a key cached since the task was queued, or for the
            // client key when only the user entry was missing.
            if (appRolesCache.getIfPresent(cacheKey) != null) {
                return;
            }

            final boolean isClient = cacheKey.isClient();
            final String id = isClient ?
                                     subject.getClientId() : subject.getUserId();

            final long rolePerms =
               getAppRolesFromIDCS(subject.getTenant(),
                                   id,
                                   resourceName,
                                   isClient);
            // A failure leaves the cache untouched, so a later getRoles call can queue another
            // attempt.
            if (rolePerms == -1L) {
                return;
            }
            appRolesCache.put(cacheKey, rolePerms);
        }

        @Override
        public void run() {

            try {
                getAppRoles(clientKey);
                if (userKey != null) {
                    getAppRoles(userKey);
                }
            } finally {
                // Clearing the name in finally, even after an exception, lets later requests queue
                // a fresh fetch.
                getAppRoleTasks.remove(taskName);
            }
        }
    }
}
