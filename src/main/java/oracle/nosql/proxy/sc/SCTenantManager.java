package oracle.nosql.proxy.sc;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.util.HttpRequest;
import oracle.nosql.util.HttpRequest.HttpMethod;
import oracle.nosql.util.HttpResponse;
import oracle.nosql.util.fault.RequestFaultException;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.tmi.TableLimits;

/**
 * A TenantManager that asks the service controller (SC) over HTTP. Requests
 * go to the URL in system property sc.url, then "/" and the version, then
 * the request's path: GET store, table, tables, indexes, usage and health,
 * PUT limits, POST ddl (the statement as the body). The tenant, table and
 * other arguments travel as query parameters, and the SC answers each with
 * the JSON form (fields by name) of the response class. An SC that cannot
 * be reached gives error 101, an answer that cannot be read 125.
 */
public class SCTenantManager implements TenantManager {

    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 30000;

    /** The JSON binding of the responses: their fields, by name */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
        .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String baseUrl;
    private final HttpRequest request;
    private final SkLogger logger =
        new SkLogger(Logger.getLogger(SCTenantManager.class.getName()));

    public SCTenantManager(String version) {
        this(version, 0, 0);
    }

    /**
     * A timeout of 0 means the default.
     */
    public SCTenantManager(String version,
                           int connectTimeoutMs,
                           int readTimeoutMs) {
        baseUrl = System.getProperty("sc.url") + "/" + version;
        request = new HttpRequest().setTimeout(
            (connectTimeoutMs > 0) ? connectTimeoutMs :
            DEFAULT_CONNECT_TIMEOUT_MS,
            (readTimeoutMs > 0) ? readTimeoutMs : DEFAULT_READ_TIMEOUT_MS);
    }

    @Override
    public GetStoreResponse getStoreInfo(String tenantId,
                                         String tableName,
                                         LogContext lc,
                                         CloudSubject subject) {
        return call(HttpMethod.GET, "store", null, GetStoreResponse.class,
                    "tenant", tenantId, "table", tableName);
    }

    @Override
    public GetTableResponse getTable(String tenantId,
                                     String tableName,
                                     String operationId,
                                     LogContext lc) {
        return call(HttpMethod.GET, "table", null, GetTableResponse.class,
                    "tenant", tenantId, "table", tableName,
                    "operationId", operationId);
    }

    @Override
    public TableUsageResponse getTableUsage(String tenantId,
                                            String tableName,
                                            long startTime,
                                            long endTime,
                                            int limit,
                                            LogContext lc) {
        return call(HttpMethod.GET, "usage", null, TableUsageResponse.class,
                    "tenant", tenantId, "table", tableName,
                    "start", startTime, "end", endTime, "limit", limit);
    }

    @Override
    public ListTableResponse listTables(String tenantId,
                                        int startIndex,
                                        int numTables,
                                        LogContext lc) {
        return call(HttpMethod.GET, "tables", null, ListTableResponse.class,
                    "tenant", tenantId, "start", startIndex,
                    "limit", numTables);
    }

    @Override
    public IndexResponse getIndexInfo(String tenantId,
                                      String tableName,
                                      String indexName,
                                      LogContext lc) {
        return call(HttpMethod.GET, "indexes", null, IndexResponse.class,
                    "tenant", tenantId, "table", tableName,
                    "index", indexName);
    }

    @Override
    public GetTableResponse setTableLimits(String tenantId,
                                           String tableName,
                                           TableLimits limits,
                                           LogContext lc) {
        return call(HttpMethod.PUT, "limits", null, GetTableResponse.class,
                    withLimits(limits, "tenant", tenantId,
                               "table", tableName));
    }

    @Override
    public GetTableResponse ddlOperation(String tenantId,
                                         String statement,
                                         TableLimits limits,
                                         LogContext lc) {
        return call(HttpMethod.POST, "ddl", statement, GetTableResponse.class,
                    withLimits(limits, "tenant", tenantId));
    }

    /**
     * Returns the query parameters given followed by those of the limits,
     * if not null.
     */
    private static Object[] withLimits(TableLimits limits, Object... params) {
        if (limits == null) {
            return params;
        }
        return Stream.concat(Arrays.stream(params), Stream.of(
            "readKB", limits.getReadKB(), "writeKB", limits.getWriteKB(),
            "storageGB", limits.getStorageGB())).toArray();
    }

    /**
     * Pings the SC: GREEN if it answers, else RED with the reason added to
     * errors.
     */
    public HealthStatus checkSCConnectivity(List<String> errors) {
        final String url = baseUrl + "/health";
        try {
            final HttpResponse res =
                request.doHttpRequest(HttpMethod.GET, url, null, null, logger);
            if (res.getStatusCode() == 200) {
                return HealthStatus.GREEN;
            }
            errors.add("SC at " + url + " answered status " +
                       res.getStatusCode());
        } catch (RequestFaultException | IllegalArgumentException e) {
            errors.add("SC at " + url + " unreachable: " + e.getMessage());
        }
        return HealthStatus.RED;
    }

    /**
     * Sends a request to the SC and reads its answer as the response class.
     * params are names and values of query parameters; a null value is left
     * out.
     */
    private <T extends SCResponse> T call(HttpMethod method,
                                          String path,
                                          String payload,
                                          Class<T> responseClass,
                                          Object... params) {
        final StringBuilder url = new StringBuilder(baseUrl).append('/')
            .append(path);
        char sep = '?';
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                url.append(sep).append(params[i]).append('=').append(
                    URLEncoder.encode(params[i + 1].toString(),
                                      StandardCharsets.UTF_8));
                sep = '&';
            }
        }
        int code;
        String msg;
        try {
            final HttpResponse res = request.doHttpRequest(
                method, url.toString(), payload, null, logger);
            if (res.getStatusCode() == 200) {
                return MAPPER.readValue(res.getOutput(), responseClass);
            }
            code = 125;
            msg = "SC answered status " + res.getStatusCode() + ": " +
                res.getOutput();
        } catch (RequestFaultException | IllegalArgumentException e) {
            /* IllegalArgumentException: sc.url is not set or not a URL */
            code = 101;
            msg = "SC unreachable: " + e.getMessage();
        } catch (IOException ioe) {
            code = 125;
            msg = "Bad answer from the SC: " + ioe.getMessage();
        }
        logger.warning(method + " " + url + ": " + msg);
        return MAPPER.convertValue(Map.of("errorCode", code,
                                          "errorString", msg),
                                   responseClass);
    }
}
