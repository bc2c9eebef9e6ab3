package oracle.nosql.proxy.security.idcs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.MonitorStats.CacheType;
import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.proxy.security.AccessChecker;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;

import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("deprecation")
public class AccessCheckerImpl implements AccessChecker {
    /**
     * Keyed by the raw authorization header. checkPermission enriches the cached subject with
     * roles and puts it back, so later requests with the same header reuse those roles until the
     * entry expires.
     */
    private final Cache<String, CloudSubject> cloudSubjectCache;
    private final AccessTokenVerifier atVerifier;
    private final AppRoleManager roleManager;
    private MonitorStats ms;
    private IDCSService idcs;
    private boolean enableSecurity = true;

    /**
     * Creates an instance of AccessChecker from the given IDCS
     * configuration.
     */
    public static AccessCheckerImpl
        createAccessChecker(IDCSConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Must specify IDCSConfig");
        }
        return new AccessCheckerImpl
            (IDCSService.createIDCS(config.getIDCSProps()), config);
    }

    /**
     * Creates an instance of AccessChecker that disables security
     * check for operations.
     */
    public static AccessCheckerImpl insecureAccessChecker() {
        return new AccessCheckerImpl();
    }

    /**
     * Use {@link #createAccessChecker(IDCSConfig)} to create a
     * AccessChecker.
     */
    AccessCheckerImpl(IDCSService idcs, IDCSConfig config) {
        this.idcs = idcs;

        atVerifier = new AccessTokenVerifier(idcs, config);
        roleManager = new AppRoleManager(idcs, config);

        final IDCSConfig.CacheConfig cconfig =
            config.getSubjectCacheConfig();
        // Entries expire a fixed time after each write. The re-puts in checkPermission count as
        // writes, so they restart that window.
        cloudSubjectCache = CacheBuilder.newBuilder()
            .maximumSize(cconfig.size())
            .expireAfterWrite(Duration.ofSeconds(cconfig.durationSec()))
            .concurrencyLevel(cconfig.concurrencyLevel()).build();
    }

    /**
     * Used only by insecureAccessChecker. It has no verifier, no role manager and no IDCS service,
     * so checkConnectivity reports GREEN and checkAccess returns a test subject built from the
     * header.
     */
    private AccessCheckerImpl() {
        enableSecurity = false;
        atVerifier = null;
        roleManager = null;
        /* Small cache for test subjects when security is not enabled */
        cloudSubjectCache = CacheBuilder.newBuilder()
            .maximumSize(4)
            .expireAfterWrite(Duration.ofMinutes(10))
            .concurrencyLevel(10).build();
    }

    @Override
    public void close() {

        if (atVerifier != null) {
            atVerifier.close();
        }
        if (roleManager != null) {
            roleManager.close();
        }
    }

    @Override
    public CloudSubject checkAccess(String authHeader, OpCode opCode,
                                    @Nullable String table)
        throws RequestException {

        // Rejected before the header is looked at, so no subject is built or cached for a call
        // that cannot be classified.
        if (opCode == null) {
            throw new IllegalArgumentException("Specify invalid operation code" +
                                               " " + opCode);
        }

        /*
         * May throw RequestException with UNAUTHORIZED error code
         * if it cannot identify and attest the subject.
         */
        final CloudSubject subject = identifySubject(authHeader);

        // The subject is identified before this test. With security enabled, a bad token fails
        // with code 11 even for operations whose checks are skipped.
        if (!enableSecurity || skipChecks(opCode, table)) {
            return subject;
        }

        /*
         * Subject and access token are both valid. Does authorization.
         */
        verifyAT(opCode, subject.isServiceAcessToken());

        // Reached only after verifyAT passes, so a wrong token type is reported as code 11 before
        // any role lookup is made.
        if (!checkPermission(authHeader, subject, table, opCode)) {
            /* 12: insufficient permission */
            throw new RequestException(12,
                                       "Insufficient permissions");
        }

        return subject;
    }

    @Override
    public void prefetch(Set<String> tenants) {
        if (atVerifier != null) {
            atVerifier.prefetchTenantKeys(tenants);
        }
    }

    /**
     * Set {@link SkLogger} to use to log messages, replace the
     * default JSON logger.
     */
    @Override
    public void setLogger(SkLogger logger) {
        if (atVerifier != null) {
            atVerifier.setLogger(logger);
        }
        if (roleManager != null) {
            roleManager.setLogger(logger);
        }
        if (roleManager != null) {
            roleManager.setLogger(logger);
        }
    }

    /**
     * Enables statistics.
     */
    @Override
    public void enableStats(MonitorStats stats) {
        ms = stats;
        if (atVerifier != null) {
            atVerifier.enableStats(stats);
        }
        if (roleManager != null) {
            roleManager.enableStats(stats);
        }
    }

    /**
     * Checks connectivity with Identity Cloud Server.
     *
     * @return GREEN if no IDCS service is configured, otherwise the
     *         status reported by the IDCS service
     */
    @Override
    public HealthStatus checkConnectivity(List<String> errors,
                                          SkLogger logger) {
        // Null only in the instance made by insecureAccessChecker.
        if (idcs == null) {
            return HealthStatus.GREEN;
        }
        return idcs.checkIDCSConnectivity(errors, logger);
    }

    /**
     * Returns the access token verifier.
     */
    AccessTokenVerifier getAccessTokenVerifier() {
        return atVerifier;
    }

    /**
     * May throw RequestException
     */
    private CloudSubject identifySubject(String authHeader) {
        /* cache entry key is authorization header */
        CloudSubject subject = cloudSubjectCache.getIfPresent(authHeader);
        // On a miss the subject is built and cached. verify throws before the put, so a rejected
        // token is never cached and is checked again on every request. Only hits are counted in
        // the stats.
        if (subject == null) {
            if (!enableSecurity) {
                subject = CloudSubject.buildTestSubject(authHeader);
            } else {
                final AccessToken at = atVerifier.verify(authHeader);
                subject = CloudSubject.buildATSubject(at);
            }
            cloudSubjectCache.put(authHeader, subject);
        } else {
            MonitorStats.trackCacheStats(ms, CacheType.SUBJECT);
        }
        return subject;
    }

    /**
     * Skip check of operations because the operation does not
     * have access to security resource.
     */
    private static boolean skipChecks(OpCode opCode, String tableName) {
        // PSM operations and TABLE_REQUEST return here, before verifyAT and checkPermission, so
        // they never require any token type or role.
        if (isPSMOperation(opCode) || opCode == OpCode.TABLE_REQUEST) {
            return true;
        }
        // QUERY and PREPARE are skipped only when no table name is given. With a table name they
        // go through the full check.
        if ((tableName == null && (opCode == OpCode.QUERY ||
                                   opCode == OpCode.PREPARE))) {
            /*
             * A QueryRequest or PrepareRequest without a table name
             * does not have table resource.
             */
            return true;
        }
        return false;
    }

    /**
     * Checks whether the access token type is correct to perform the
     * specified operation.
     */
    private static void verifyAT(OpCode opCode, boolean isServiceAT) {
        // A service token may run only non-PSM operations, and any other token may run only PSM
        // operations. PSM operations are skipped in checkAccess before this point, so there only a
        // service token gets past.
        if (isServiceAT) {
            if (!isPSMOperation(opCode)) {
                return;
            }
        } else {
            if (isPSMOperation(opCode)) {
                return;
            }
        }

        /* 11: invalid authorization */
        throw new RequestException(11,
                                   "Using incorrect access token to " +
                                   "perform operations");
    }

    private static boolean isPSMOperation(OpCode opCode) {
        return opCode == OpCode.CREATE_TABLE ||
               opCode == OpCode.DROP_TABLE ||
               opCode == OpCode.LIST_TABLES;
    }

    /**
     * Roles are loaded lazily in two stages. Entitlement roles come first, and table roles are
     * fetched only when the first authorization test fails and the subject reports they are
     * needed.
     */
    private boolean checkPermission(String authHeader, CloudSubject subject,
                                    String table, OpCode opCode) {
        /*
         * Verifies whether the subject has the permission to
         * access/operate the specified resource.
         *
         * It has to repeat the check if subject information is updated by
         * obtaining more information about subject's permission.
         */

        if (subject.needGetEntitlementRoles()) {
            /* Should keep this order to make sure it will advance */
            roleManager.getEntitlementRoles(subject);
            // Re-caches the enriched subject so the next request with this header skips the
            // entitlement lookup.
            cloudSubjectCache.put(authHeader, subject);
        }

        if (subject.isAuthorized(opCode, table)) {
            return true;
        }

        if(subject.needGetTableRoles(table)) {
            subject.setTablePermissions(table,
                roleManager.getTableRoles(subject, table));
            cloudSubjectCache.put(authHeader, subject);
        }

        // Re-tested after table roles are added. The result is false if table roles were not
        // needed or granted nothing.
        return subject.isAuthorized(opCode, table);
    }
}
