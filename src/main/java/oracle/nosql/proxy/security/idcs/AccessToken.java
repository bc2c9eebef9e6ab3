package oracle.nosql.proxy.security.idcs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import oracle.nosql.proxy.http.RequestException;
import oracle.nosql.util.JsonUtils;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Parsed form of a three-part bearer token (header, claim set, signature). The constructor rejects
 * tokens without aud or scope claims and classifies the token as service or PSM.
 */
@SuppressWarnings("deprecation")
public class AccessToken {

    /**
     * Entitlement property value of the client that requested the access token.
     * The property value is in the following format:
     * urn:opc:andc:entitlementid=value
     */
    public static final String ANDC_AUD_PREFIX = "urn:opc:andc:entitlementid=";

    /**
     * Service scope. An access token which has the scope
     * urn:opc:andc:resource:consumer::all and an entitlement audience is
     * considered to be a service access token.
     */
    public static final String ANDC_SCOPE = "urn:opc:andc:resource:consumer::all";

    /**
     * PSM scope.
     */
    public static final String PSM_SCOPE = "/paas/api/*";

    public static final String ALGORITHM_NAME = "alg";

    /**
     * Audience claim.
     */
    final static String AUDIENCE_CLAIM_NAME = "aud";

    /**
     * Expiration time claim.
     */
    final static String EXPIRATION_CLAIM_NAME = "exp";

    /**
     * Scope claim.
     */
    final static String SCOPE_CLAIM_NAME = "scope";

    /**
     * A single space. getScopes splits on it, so two spaces in a row produce an empty scope entry.
     */
    final static String SCOPE_CLAIM_DELIMITER = " ";

    /**
     * Client Id claim.
     */
    final static String CLIENT_ID_CLAIM_NAME = "client_id";

    /**
     * User Id claim.
     */
    final static String USER_ID_CLAIM_NAME = "user_id";

    /**
     * Client display name.
     */
    static String CLIENT_CLAIM_NAME = "client_name";

    /**
     * User display name.
     */
    static String USER_CLAIM_NAME = "user_displayname";

    /**
     * Issuer name.
     */
    static String ISSUER_CLAIM_NAME = "iss";

    /**
     * Token type.
     */
    static String TOKEN_TYPE_CLAIM_NAME = "tok_type";

    /**
     * Tenant Id claim.
     */
    static String TENANT_CLAIM_NAME = "tenant";

    /**
     * The signing algorithm.
     */
    private final String signingAlg;

    /**
     * The signed content that includes the header and claim set.
     */
    private final String signingContent;

    /**
     * The signature content.
     */
    private final byte[] signature;

    /**
     * The claims set in the access token.
     */
    private final JsonNode claimSet;

    /**
     * The header in the access token.
     */
    private final JsonNode header;

    /**
     * A flag indicates if the access token is a service access token.
     */
    private final boolean isServiceAT;

    /**
     * Constructs access token from the Authorization header sent from
     * clients.
     *
     * @param authHeader the authorization header.
     * @return the AccessToken with decoded values
     * @throws RequestException if authHeader invalid.
     */
    public static AccessToken buildFromAuthorizationHeader(String authHeader) {
        return new AccessToken(getATFromAuthHeader(authHeader));
    }

    /**
     * Returns the substring of access token from Authorization header if
     * the format is correctly prefixed with Bearer.
     *
     * @param authHeader the authorization header.
     * @return the access token (substring).
     * @throws RequestException if authHeader invalid.
     */
    public static String getATFromAuthHeader(String authHeader) {
        if (authHeader == null) {
            /* 11: invalid authorization */
            throw new RequestException(11,
                "Invalid null authorization header ");
        }
        // "Bearer abc.def.ghi" splits into "" and "abc.def.ghi". A header with no "Bearer " gives
        // one piece and is rejected.
        String[] splitAuthHeader = authHeader.trim().split("Bearer ");
        if (splitAuthHeader.length != 2) {
            throw new RequestException(11,
                "Invalid authorization header " + authHeader);
        }
        return splitAuthHeader[1];
    }

    /**
     * The split and Base64 decoding throw IllegalArgumentException on bad input, and
     * AccessTokenVerifier.verify turns that into code 11.
     */
    private AccessToken(String accessToken) {
        String[] parts = splitIDCSAccessToken(accessToken);
        JsonNode headerJson = parseJsonString(decodeBase64URL(parts[0]));
        JsonNode claimJson = parseJsonString(decodeBase64URL(parts[1]));

        // parseJsonString returns null on unparsable JSON, so either part failing is reported
        // here.
        if (headerJson == null || claimJson == null) {
            throw new RequestException(11,
                "Cannot find header and claim set from access token");
        }

        /* Let the throws propagate */
        signingAlg = JsonUtils.getAsText(headerJson, ALGORITHM_NAME);
        signingContent = buildSigningContent(parts[0], parts[1]);
        // Invalid Base64 in the signature part throws IllegalArgumentException from the decoder.
        signature = decodeSignature(parts[2]);
        claimSet = claimJson;
        header = headerJson;
        if (claimSet.get(AUDIENCE_CLAIM_NAME) == null) {
            throw new RequestException(11,
                "Access token doesn't have audiences");
        }
        if (claimSet.get(SCOPE_CLAIM_NAME) == null) {
            throw new RequestException(11,
                "Access token doesn't have scopes");
        }
        // Must come last. isServiceAccessToken reads claimSet and header, and it may call
        // toString, which needs both to be set.
        isServiceAT = isServiceAccessToken();
    }

    @Override
    public @Nullable String toString() {
        if (header == null || claimSet == null) {
            return null;
        }
        ObjectNode top = JsonUtils.createObjectNode();
        top.set(TENANT_CLAIM_NAME, claimSet.get(TENANT_CLAIM_NAME));
        top.set(SCOPE_CLAIM_NAME, claimSet.get(SCOPE_CLAIM_NAME));
        top.set(AUDIENCE_CLAIM_NAME, claimSet.get(AUDIENCE_CLAIM_NAME));
        top.set(EXPIRATION_CLAIM_NAME, claimSet.get(EXPIRATION_CLAIM_NAME));
        top.set(ISSUER_CLAIM_NAME, claimSet.get(ISSUER_CLAIM_NAME));
        top.set(TOKEN_TYPE_CLAIM_NAME, claimSet.get(TOKEN_TYPE_CLAIM_NAME));
        top.put(ALGORITHM_NAME, signingAlg);
        top.put(CLIENT_CLAIM_NAME, getClientName());
        top.put(USER_CLAIM_NAME, getUserName());
        return top.toString();
    }

    /**
     * Returns signing algorithm represented by this access token.
     *
     * @return the signing algorithm represented by this access token.
     */
    String getSigningAlg() {
        return signingAlg;
    }

    /**
     * Returns signature bytes represented by this access token.
     *
     * @return the signature bytes represented by this access token.
     */
    byte[] getSignature() {
        return signature;
    }

    /**
     * Returns signing content represented by this access token.
     *
     * @return the signing content represented by this access token.
     */
    String getSigningContent() {
        return signingContent;
    }

    /**
     * Checks whether this access token is a service access token.
     *
     * @return whether this access token is a service access token.
     */
    public boolean isServiceAT() {
        return isServiceAT;
    }

    /**
     * Gets the audiences of this access token.
     *
     * @return the audiences of this access token.
     */
    public List<String> getAudiences() {
        // aud may be a single string or an array. A missing claim or any other node type yields an
        // empty list.
        final JsonNode audValue = claimSet.get(AUDIENCE_CLAIM_NAME);
        final List<String> audStrings = new ArrayList<String>();
        if (audValue == null) {
            return audStrings;
        }
        if (audValue instanceof TextNode) {
            audStrings.add(audValue.asText());
        } else if (audValue instanceof ArrayNode) {
            final Iterable<JsonNode> audiences =
                JsonUtils.getArray(claimSet, AUDIENCE_CLAIM_NAME);
            if (audiences != null) {
                final Iterator<JsonNode> iter = audiences.iterator();
                while (iter.hasNext()) {
                    audStrings.add(iter.next().asText());
                }
            }
        }
        return audStrings;
    }

    /**
     * Gets the tenant identity of this access token.
     *
     * @return the tenant identity of this access token.
     */
    public String getTenant() {
        return getValue(TENANT_CLAIM_NAME);
    }

    /**
     * Gets the scopes of this access token.
     *
     * @return the scopes of this access token.
     */
    public @Nullable String [] getScopes() {
        final String scopes = JsonUtils.getAsText(claimSet,
            SCOPE_CLAIM_NAME);
        if (scopes == null) {
            return null;
        }
        return scopes.trim().split(SCOPE_CLAIM_DELIMITER);
    }

    /**
     * Gets the expiration time of this access token.
     *
     * @return the expiration time of this access token.
     */
    long getExpirationTime() {
        final String expirationTime = JsonUtils.getAsText(claimSet,
            EXPIRATION_CLAIM_NAME);
        if (expirationTime != null) {
            // exp is in seconds and is returned in milliseconds, so 1700000000 becomes
            // 1700000000000.
            return Long.parseLong(expirationTime) * 1000;
        }
        /* No expiration time, return passed expiration time */
        return 0;
    }

    /**
     * Gets the client ID.
     *
     * @return the client ID.
     */
    public String getClientId() {
        return getValue(CLIENT_ID_CLAIM_NAME);
    }

    /**
     * Gets the client display name.
     *
     * @return the client display name.
     */
    String getClientName() {
        return getValue(CLIENT_CLAIM_NAME);
    }

    /**
     * Gets the Oracle Cloud account user ID.
     *
     * @return the Oracle Cloud account user ID.
     */
    public @Nullable String getUserId() {
        return getValue(USER_ID_CLAIM_NAME);
    }

    /**
     * Gets the Oracle Cloud account user name.
     *
     * @return the Oracle Cloud account user name.
     */
    @Nullable String getUserName() {
        return getValue(USER_CLAIM_NAME);
    }

    private @Nullable String getValue(String field) {
        final String value = JsonUtils.getAsText(claimSet, field);
        if (value == null) {
            return null;
        }
        // Claim values are trimmed. A missing claim gives null, not an empty string.
        return value.trim();
    }

    /**
     * Checks if this access token is a service access token that used to
     * authorize client identity that is a Oracle Cloud service.
     */
    private boolean isServiceAccessToken() {

        /*
         * Get entitlement from audience/aud claim, then the first
         * occurrence of the service or PSM scope decides whether it is a
         * service access token.
         */
        String audience = null;
        // Matches the first audience that contains the entitlement prefix anywhere, not only at
        // the start.
        for (String aud : getAudiences()) {
            if (aud.contains(ANDC_AUD_PREFIX)) {
                audience = aud;
                break;
            }
        }
        final String[] scopes = getScopes();
        if (scopes == null) {
            throw new RequestException(
                11,
                "invalid token that contains empty scopes " + toString());
        }
        for (String scope : getScopes()) {
            if (audience != null && ANDC_SCOPE.equals(scope)) {
                return true;
            } else if (PSM_SCOPE.equals(scope)) {
                return false;
            }
        }
        throw new RequestException(
            11,
            "invalid token that contains invalid audience and scope, "
            + toString());
    }

    /**
     * Builds the signed content from the given header and claim set in
     * String.
     */
    private static String buildSigningContent(String header, String payload) {
        // Uses the header and payload exactly as encoded in the token, joined by ".", so the
        // signature is checked over the bytes the client sent.
        StringBuilder sb = new StringBuilder();
        sb.append(header).append(".").append(payload);
        return sb.toString();
    }

    /**
     * Decodes the signature from base64url string.
     */
    private static byte[] decodeSignature(String sig) {
        if (sig == null) {
            return null;
        }
        return Base64.getUrlDecoder().decode(sig);
    }

    /**
     * Parses a JSON string and returns the JSON tree.
     *
     * @param jsonString the JSON string.
     * @return the parsed JSON, or null if it cannot be parsed.
     */
    private static JsonNode parseJsonString(String jsonString) {
        try {
            final JsonParser parser = JsonUtils.createParser(
                new ByteArrayInputStream(jsonString.getBytes()));
            return parser.readValueAsTree();
        } catch (IOException ie) {
            /* Not valid JSON */
            return null;
        }
    }

    /**
     * Splits the given string into three parts, representing the header,
     * claim set, and signature.
     * The input string is a string in Base64URL-encoded format, structured as:
     * Base64URL-encoded header + '.' +
     * Base64URL-encoded claims + '.' +
     * Base64URL-encoded signature
     *
     * @throws IllegalArgumentException if the given string is in invalid
     * format.
     */
    private static String[] splitIDCSAccessToken(String s) {
        if (s == null) {
            throw new IllegalArgumentException("Specified access token is null");
        }
        // Requires exactly two dots. "a.b.c" passes, "a.b" fails on dot2, and "a.b.c.d" fails on
        // dot3. Empty parts such as "a..c" pass this check.
        int dot1 = s.indexOf(".");
        int dot2 = s.indexOf(".", dot1 + 1);
        int dot3 = s.indexOf(".", dot2 + 1);
        if (dot1 == -1 || dot2 == -1 || dot3 != -1) {
            throw new IllegalArgumentException("Given string is not in the " +
                                               "valid access token format");
        }
        String[] parts = new String[3];
        parts[0] = s.substring(0, dot1);
        parts[1] = s.substring(dot1+1, dot2);
        parts[2] = s.substring(dot2+1);
        return parts;
    }

    /**
     * Decodes the given string in Base64URL format and returns a new string.
     *
     * @throws IllegalArgumentException if the given string is null.
     * @throws IllegalArgumentException if the given string cannot be decoded
     * into Base64URL.
     */
    private static String decodeBase64URL(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Specified string is null");
        }
        final byte[] decoded = Base64.getUrlDecoder().decode(text);
        // Decoded bytes are read as UTF-8 regardless of the platform default.
        return new String(decoded, Charset.forName("UTF-8"));
    }
}
