package oracle.nosql.proxy.security.idcs;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.http.RequestException;

/**
 * Checks tokens in a fixed order: format, audience count, algorithm, signature, expiry, scopes.
 * Claims are trusted only after the signature has been verified.
 */
class AccessTokenVerifier {
    /**
     * Tokens with more than two audiences are rejected. Zero audiences passes this check.
     */
    private static int ALLOWED_AUDIENCE_NUM = 2;

    /**
     * Only RS256 is accepted. It maps to the JCA name in RS256_INTERNAL_NAME.
     */
    static String IDCS_SUPPORTED_ALGORITHM = "RS256";

    private static String RS256_INTERNAL_NAME = "SHA256withRSA";

    private static final String INVALID_ACCESS_TOKEN_ERROR_MSG =
        "Invalid access token, ";

    private final TenantKeyManager tenantKeyManager;

    private SkLogger logger;

    public AccessTokenVerifier(IDCSService idcsService, IDCSConfig config) {
        tenantKeyManager = new TenantKeyManager(idcsService, config);
    }

    public void close() {
        tenantKeyManager.close();
    }

    void prefetchTenantKeys(Set<String> tenants) {
        tenantKeyManager.prefetchTenantKey(tenants);
    }

    /**
     * Set {@link SkLogger} to use to log messages, replace the
     * default JSON logger.
     */
    void setLogger(SkLogger logger) {
        this.logger = logger;
        tenantKeyManager.setLogger(logger);
    }

    /**
     * Enables statistics.
     */
    void enableStats(MonitorStats ms) {
        tenantKeyManager.enableStats(ms);
    }

    /**
     * Validates the access token in the given authorization header. This
     * includes checking:
     *
     * - the token format
     * - the number of audiences
     * - the signing algorithm
     * - signature: checked using the public key of the token's tenant
     * - token expiration
     * - presence of scopes
     *
     * @param authHeader the authorization header carrying the access token.
     * @throws RequestException if the access token is invalid.
     */
    AccessToken verify(String authHeader)
        throws RequestException {
        AccessToken idcsAT = null;
        try {
            idcsAT = AccessToken.buildFromAuthorizationHeader(authHeader);

            /*
             * Checks out number of audience claim in the access token
             */
            final List<String> audiences = idcsAT.getAudiences();

            if (audiences.size() > ALLOWED_AUDIENCE_NUM) {
                throw invalidTokenError(INVALID_ACCESS_TOKEN_ERROR_MSG +
                    "invalid number " + audiences.size() +
                    " of audiences specified", idcsAT.toString());
            }

            /*
             * Checks out the signing algorithm specified in the access token
             */
            final String signedAlg = idcsAT.getSigningAlg();
            if (!idcsSupportedAlgorithm(signedAlg)) {
                throw invalidTokenError(INVALID_ACCESS_TOKEN_ERROR_MSG +
                    "token is signed with an unsupported algorithm " +
                    signedAlg, idcsAT.toString());
            }

            final String tenant = idcsAT.getTenant();
            // Never null here, because only RS256 got past the algorithm check.
            final String algName = getInternalAlgName(signedAlg);

            /*
             * Gets tenant key and checks out signature
             */
            final PublicKey publicKey = tenantKeyManager.getTenantKey(tenant);
            // A missing key returns 101 rather than 11, so the client may retry instead of
            // treating its token as bad.
            if (publicKey == null) {
                /*
                 * No tenant key is available, tell the client that the
                 * service is unavailable (101).
                 */
                throw new RequestException(
                    101,
                    "Unable to verify the access token, cannot find " +
                    "tenant key of " + tenant);
            }

            Signature signature;
            try {
                signature = Signature.getInstance(algName);
                signature.initVerify(publicKey);
                signature.update(idcsAT.getSigningContent().getBytes());
            } catch (NoSuchAlgorithmException nae) {
                /*
                 * Is a supported algorithm. Technically, this should never
                 * happen.
                 */
                logMessage(Level.SEVERE, "Unexpected internal error while " +
                           "verifying signature, environment cannot find " +
                           "algorithm " + algName);
                throw new IllegalStateException("Error verifying signature " +
                    "of access token, proxy doesn't support algorithm " +
                    algName);
            } catch (InvalidKeyException ike) {
                /*
                 * The tenant key is invalid. Flush the local copy so that
                 * it is fetched again on a later call.
                 */
                tenantKeyManager.flushLocalTenantKey(tenant);

                /* Tell client to request again */
                throw new RequestException(
                    101,
                    "Error verifying signature of access token, tenant key " +
                    "acquired from IDCS is invalid");
            }

            // Expiry and scopes are checked only after this point, so they are read from a token
            // whose signature has been verified.
            if (!signature.verify(idcsAT.getSignature())) {
                throw invalidTokenError(INVALID_ACCESS_TOKEN_ERROR_MSG +
                    "signature verification failed", idcsAT.toString());
            }
            long expireTime = idcsAT.getExpirationTime();
            // Compared in milliseconds with getExpirationTime.
            if (expireTime < System.currentTimeMillis()) {
                throw invalidTokenError(INVALID_ACCESS_TOKEN_ERROR_MSG +
                    "access token is expired at " + expireTime,
                    idcsAT.toString());
            }

            final String[] scopes = idcsAT.getScopes();
            if (scopes == null || scopes.length == 0) {
                throw invalidTokenError(INVALID_ACCESS_TOKEN_ERROR_MSG +
                    "no scope claim in access token", idcsAT.toString());
            }
        } catch (IllegalArgumentException iae) {
            /*
             * Illegal format of access token. The raw header is not
             * logged as it carries the bearer token.
             */
            throw invalidTokenError(iae.getMessage(), "<malformed>");
        } catch (SignatureException e) {
            /*
             * Signature verification error
             */
            throw invalidTokenError(INVALID_ACCESS_TOKEN_ERROR_MSG +
                " signature verification error", idcsAT.toString());
        }

        return idcsAT;
    }

    private void logMessage(Level level, String msg) {
        if (logger != null) {
            logger.log(level, msg);
        }
    }

    private static boolean idcsSupportedAlgorithm(String algorithm) {
        if (algorithm.equals(IDCS_SUPPORTED_ALGORITHM)) {
            return true;
        }
        return false;
    }

    /**
     * Gets the internal signature algorithm name supported by IDCS.
     */
    private static String getInternalAlgName(String algName) {
        if (algName.equals(IDCS_SUPPORTED_ALGORITHM)) {
            return RS256_INTERNAL_NAME;
        }
        return null;
    }

    /**
     * Logs at FINE and returns the exception rather than throwing it, so callers write "throw
     * invalidTokenError(...)". Nothing is logged until setLogger has been called.
     */
    private RequestException invalidTokenError(String message, String token) {

        logMessage(Level.FINE, message + ", access token: " + token);
        /* 11: invalid authorization */
        return new RequestException(11,
                                    message);
    }
}
