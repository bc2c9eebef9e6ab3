/*
 * Stand-in for the service controller (SC) that owns the tenants' tables:
 * answers SCTenantManager's requests from the store stand-in under system
 * property kvstore.dir, where each tenant's tables live in the namespace
 * named by the tenant id.
 */
package standin;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.query.ExecuteOptions;
import oracle.kv.query.PrepareCallback.QueryOperation;
import oracle.kv.table.Index;
import oracle.kv.table.Table;
import oracle.nosql.proxy.sc.GetStoreResponse;
import oracle.nosql.proxy.sc.GetTableResponse;
import oracle.nosql.proxy.sc.IndexResponse;
import oracle.nosql.proxy.sc.ListTableResponse;
import oracle.nosql.proxy.sc.SCResponse;
import oracle.nosql.proxy.sc.TableUsageResponse;
import oracle.nosql.proxy.sc.TableUtils;
import oracle.nosql.util.tmi.IndexInfo;
import oracle.nosql.util.tmi.StoreInfo;
import oracle.nosql.util.tmi.TableInfo;
import oracle.nosql.util.tmi.TableInfo.TableState;
import oracle.nosql.util.tmi.TableLimits;
import oracle.nosql.util.tmi.TableUsage;

/**
 * The SC stand-in. Usage:
 * {@code java -Dkvstore.dir=DIR -cp ... standin.SCStandIn PORT STORENAME
 * [HOST:PORT ...]}: every tenant's tables are in store STORENAME, reached
 * through the helper hosts given. It listens on localhost:PORT for
 * VERSION/store, table, tables, indexes, usage, health (GET), limits (PUT)
 * and ddl (POST, the statement as the body), with the tenant, table and
 * other arguments as query parameters, and answers each with the JSON form
 * of the response class, as SCTenantManager reads it.
 */
public class SCStandIn {
    /**
     * Serializes each response from its fields of any visibility and ignores getter and is-getter
     * methods, so the JSON holds the fields exactly as the response classes declare them.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
        .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final StoreInfo storeInfo;
    private final KVStore store;
    private final TableAPIImpl api;

    /**
     * Opens the store once; every request then reuses this handle and its table API, while
     * storeInfo is only echoed back for the store request.
     */
    private SCStandIn(String storeName, String[] helperHosts) {
        storeInfo = new StoreInfo(storeName, helperHosts);
        store = KVStoreFactory.getStore(
            new KVStoreConfig(storeName, helperHosts));
        api = store.getTableAPI();
    }

    /**
     * Needs at least a port and a store name; with exactly two arguments, copyOfRange gives an
     * empty array of helper hosts.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: java -Dkvstore.dir=DIR " +
                               "standin.SCStandIn PORT STORENAME " +
                               "[HOST:PORT ...]");
            System.exit(-1);
        }
        final SCStandIn sc = new SCStandIn(
            args[1], Arrays.copyOfRange(args, 2, args.length));
        // Binding to the loopback address means only this machine can connect; a backlog of 0 asks
        // for the system default.
        final HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(),
                                  Integer.parseInt(args[0])), 0);
        /* one request at a time: the default executor */
        server.createContext("/", sc::handle);
        server.start();
        System.out.println("SC stand-in listening on port " + args[0]);
    }

    /**
     * Answers every request with HTTP 200 and a JSON body, so an error travels only as the
     * response code inside the body; any RuntimeException thrown while parsing or answering
     * becomes code 125 with the exception's text.
     */
    private void handle(HttpExchange exchange) throws IOException {
        SCResponse response;
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> params = new HashMap<>();
            final String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                // Only values are URL-decoded, not names. A repeated name keeps its last value. A
                // parameter with no '=' makes substring throw, which ends as a 125 answer.
                for (String param : query.split("&")) {
                    final int eq = param.indexOf('=');
                    params.put(param.substring(0, eq), URLDecoder.decode(
                        param.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            final String body = new String(
                exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8);
            // Only the last path segment selects the request, so "/V2/tables" and "/tables" are
            // answered alike.
            response = answer(path.substring(path.lastIndexOf('/') + 1),
                              params, body);
        } catch (RuntimeException re) {
            // toString keeps the exception's class name in front of its message.
            response = new SCResponse(125, re.toString());
        }
        final byte[] out = MAPPER.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type",
                                          "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private SCResponse answer(String request,
                              Map<String, String> params,
                              String body) {
        final String tenant = params.get("tenant");
        final String tableName = params.get("table");
        // These requests need no existing table; every other request first looks the table up in
        // the tenant's namespace.
        switch (request) {
        case "health":
            return new SCResponse(0, null);
        case "store":
            return new GetStoreResponse(storeInfo);
        case "tables":
            return listTables(tenant, getInt(params, "start"),
                              getInt(params, "limit"));
        case "ddl":
            return ddl(tenant, body, getLimits(params));
        default:
            break;
        }
        Table table = api.getTable(tenant, tableName);
        // This check runs before the request name is looked at, so an unknown request about a
        // missing table gets code 2, not code 1.
        if (table == null) {
            return new SCResponse(2, "Table not found: " + tableName);
        }
        switch (request) {
        case "table":
            return new GetTableResponse(
                getInfo(tenant, table, params.get("operationId")));
        case "limits":
            table = setLimits(tenant, table, getLimits(params));
            return new GetTableResponse(getInfo(tenant, table, null));
        case "indexes":
            return getIndexes(table, params.get("index"));
        // A missing start or end reads as 0, which getUsage takes as no bound on that side.
        case "usage":
            return getUsage(tenant, table, getLong(params, "start"),
                            getLong(params, "end"));
        default:
            return new SCResponse(1, "Unknown SC request: " + request);
        }
    }

    /**
     * Pages through the tenant's table names. from is start clamped to the list size, and a limit
     * of 0 means no bound. With 5 names, start 3 and limit 10, from is 3 and to is min(5, 13) = 5,
     * so two names come back with 5 as the index just past them. A start past the end gives an
     * empty page.
     */
    private ListTableResponse listTables(String tenant,
                                         int start,
                                         int limit) {
        final List<String> names = api.listTables(tenant);
        final int from = Math.min(start, names.size());
        final int to = (limit == 0) ? names.size() :
            Math.min(names.size(), from + limit);
        return new ListTableResponse(
            names.subList(from, to).toArray(new String[0]), to);
    }

    /**
     * Parses the statement first, so a statement that cannot be parsed, or is not DDL, gets code 4
     * without touching the store; the statement then runs in the tenant's namespace.
     */
    private SCResponse ddl(String tenant, String statement,
                           TableLimits limits) {
        final TableUtils.PrepareCB cb;
        try {
            cb = TableUtils.getCallbackInfo(tenant, statement, null, null);
        } catch (IllegalArgumentException iae) {
            return new SCResponse(4, iae.getMessage());
        }
        final String tableName = cb.getTableName();
        if (!cb.isDdlOp()) {
            return new SCResponse(4, "Not a DDL statement: " + statement);
        }
        try {
            store.executeSync(statement,
                              new ExecuteOptions().setNamespace(tenant));
        } catch (RuntimeException re) {
            // A failed statement on a table that does not exist, other than CREATE TABLE, gets
            // code 2; otherwise a FaultException gets 125 and anything else 4. For example, DROP
            // TABLE of a missing table gives 2, while a CREATE TABLE the store rejects gives 4.
            final int code =
                (cb.getOperation() != QueryOperation.CREATE_TABLE &&
                 api.getTable(tenant, tableName) == null) ? 2 :
                (re instanceof FaultException) ? 125 : 4;
            return new SCResponse(code, re.getMessage());
        }
        // The table is read after the statement runs. If it is absent, the statement dropped it,
        // so the answer is a DROPPED table with no schema, limits or operation id.
        Table table = api.getTable(tenant, tableName);
        if (table == null) {
            return new GetTableResponse(new TableInfo(
                tenant, tableName, TableState.DROPPED, null, null, null));
        }
        // Limits are applied only when the request carried readKB and the table still exists after
        // the statement.
        if (limits != null) {
            table = setLimits(tenant, table, limits);
        }
        return new GetTableResponse(getInfo(tenant, table, null));
    }

    /**
     * Reads the table back after setting the limits, so the answer is built from the table as it
     * is after the change.
     */
    private Table setLimits(String tenant, Table table, TableLimits limits) {
        api.setTableLimits(tenant, table.getName(), limits.getReadKB(),
                           limits.getWriteKB(), limits.getStorageGB());
        return api.getTable(tenant, table.getName());
    }

    /**
     * With no index name, every index is listed. A named index that the table lacks gives code 3;
     * otherwise the answer is a one-element array. Each index's fields keep the order getFields
     * gives.
     */
    private SCResponse getIndexes(Table table, String indexName) {
        final Map<String, Index> indexes = table.getIndexes();
        if (indexName != null && !indexes.containsKey(indexName)) {
            return new SCResponse(3, "Index not found: " + indexName);
        }
        return new IndexResponse(indexes.values().stream()
            .filter(i -> indexName == null || indexName.equals(i.getName()))
            .map(i -> new IndexInfo(i.getName(),
                                    i.getFields().toArray(new String[0])))
            .toArray(IndexInfo[]::new));
    }

    /*
     * One record: what the store has counted since the table was created
     * (its id is the creation time in microseconds), unless that period
     * falls outside the range asked for.
     */
    private TableUsageResponse getUsage(String tenant, Table table,
                                        long start, long end) {
        final long now = System.currentTimeMillis();
        // Converts the id from microseconds to milliseconds: an id of 5,000,000 gives since =
        // 5,000.
        final long since = table.getId() / 1000;
        // An end of 0 means no upper bound. The record is left out if the table was created after
        // end, or if start lies in the future.
        if ((end > 0 && since > end) || (start > now)) {
            return new TableUsageResponse(new TableUsage[0]);
        }
        final long[] usage = api.getTableUsage(tenant, table.getName());
        // The third counter is divided by 2^30, rounding up: 0 stays 0, 1 becomes 1, and 2^30 + 1
        // becomes 2. The first two counters are narrowed to int, and the period's length in
        // seconds is (now - since) / 1000.
        final long gb = 1L << 30;
        return new TableUsageResponse(new TableUsage[] {
                new TableUsage(since, (int) ((now - since) / 1000),
                               (int) usage[0], (int) usage[1],
                               (int) ((usage[2] + gb - 1) / gb))});
    }

    private static TableInfo getInfo(String tenant, Table table,
                                     String operationId) {
        // A table whose three limits are all 0 is reported with null limits; if any one is
        // nonzero, all three are passed on. The state is always ACTIVE, and the operation id is
        // echoed only when the caller gives one.
        final TableLimits limits =
            (table.getReadLimit() == 0 && table.getWriteLimit() == 0 &&
             table.getStorageLimit() == 0) ? null :
            new TableLimits(table.getReadLimit(), table.getWriteLimit(),
                            table.getStorageLimit());
        return new TableInfo(tenant, table.getName(), TableState.ACTIVE,
                             table.toJsonString(), limits, operationId);
    }

    private static TableLimits getLimits(Map<String, String> params) {
        // The presence of readKB alone decides whether limits were sent. A missing writeKB or
        // storageGB counts as 0, so readKB=10 alone gives limits of 10, 0 and 0.
        if (!params.containsKey("readKB")) {
            return null;
        }
        return new TableLimits(getInt(params, "readKB"),
                               getInt(params, "writeKB"),
                               getInt(params, "storageGB"));
    }

    private static int getInt(Map<String, String> params, String name) {
        // Narrows by cast, so a value beyond the int range wraps instead of failing.
        return (int) getLong(params, name);
    }

    private static long getLong(Map<String, String> params, String name) {
        // A missing parameter reads as 0; text that is not a number throws NumberFormatException,
        // which handle turns into code 125.
        final String value = params.get(name);
        return (value == null) ? 0 : Long.parseLong(value);
    }
}
