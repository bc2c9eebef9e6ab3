/*
 * Decodes the proxy's binary request protocol from HTTP request bodies, runs each operation
 * against a KV store or the tenant manager, and encodes a binary reply in an HTTP 200 response.
 * The public handleRequest checks headers. The private overload reads the serial version, op code,
 * timeout and an optional table name, checks access, and dispatches through operationMap to one
 * handle* method. A handler writes a success marker followed by its results, or throws a
 * RequestException that becomes an error code byte and message. A shared ProxyTableCache supplies
 * tables and store handles, and a wallet salt signs serialized prepared queries.
 */
package oracle.nosql.proxy.http;

import static oracle.nosql.proxy.http.ProxySerialization.checkRequestSizeLimit;
import static oracle.nosql.proxy.http.ProxySerialization.createReadOptions;
import static oracle.nosql.proxy.http.ProxySerialization.createTableOperation;
import static oracle.nosql.proxy.http.ProxySerialization.getConsistency;
import static oracle.nosql.proxy.http.ProxySerialization.getContinuationKey;
import static oracle.nosql.proxy.http.ProxySerialization.getDirection;
import static oracle.nosql.proxy.http.ProxySerialization.getMaxReadKB;
import static oracle.nosql.proxy.http.ProxySerialization.getMultiRowOptions;
import static oracle.nosql.proxy.http.ProxySerialization.raiseBadProtocolError;
import static oracle.nosql.proxy.http.ProxySerialization.readFieldValue;
import static oracle.nosql.proxy.http.ProxySerialization.readIndexKey;
import static oracle.nosql.proxy.http.ProxySerialization.readInt;
import static oracle.nosql.proxy.http.ProxySerialization.readLong;
import static oracle.nosql.proxy.http.ProxySerialization.readMaxReadKB;
import static oracle.nosql.proxy.http.ProxySerialization.readNonNullEmptyString;
import static oracle.nosql.proxy.http.ProxySerialization.readNumberLimit;
import static oracle.nosql.proxy.http.ProxySerialization.readOpCode;
import static oracle.nosql.proxy.http.ProxySerialization.readPrimaryKey;
import static oracle.nosql.proxy.http.ProxySerialization.readPrimaryKeySerializer;
import static oracle.nosql.proxy.http.ProxySerialization.readRowSerializer;
import static oracle.nosql.proxy.http.ProxySerialization.readString;
import static oracle.nosql.proxy.http.ProxySerialization.readTTL;
import static oracle.nosql.proxy.http.ProxySerialization.readTimeout;
import static oracle.nosql.proxy.http.ProxySerialization.readVersion;
import static oracle.nosql.proxy.http.ProxySerialization.writeByteArray;
import static oracle.nosql.proxy.http.ProxySerialization.writeConsumedCapacity;
import static oracle.nosql.proxy.http.ProxySerialization.writeExistingRow;
import static oracle.nosql.proxy.http.ProxySerialization.writeExpirationTime;
import static oracle.nosql.proxy.http.ProxySerialization.writeFieldValue;
import static oracle.nosql.proxy.http.ProxySerialization.writeGetTableResponse;
import static oracle.nosql.proxy.http.ProxySerialization.writeGetTableUsageResponse;
import static oracle.nosql.proxy.http.ProxySerialization.writeIndexInfo;
import static oracle.nosql.proxy.http.ProxySerialization.writeInt;
import static oracle.nosql.proxy.http.ProxySerialization.writeString;
import static oracle.nosql.proxy.http.ProxySerialization.writeSuccess;
import static oracle.nosql.proxy.http.ProxySerialization.writeTableOperationResult;
import static oracle.nosql.proxy.http.ProxySerialization.writeVersion;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.kv.Consistency;
import oracle.kv.Direction;
import oracle.kv.FaultException;
import oracle.kv.IndexKeySizeLimitException;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.MetadataNotFoundException;
import oracle.kv.RequestLimitConfig;
import oracle.kv.ResourceLimitException;
import oracle.kv.TableSizeLimitException;
import oracle.kv.ThroughputLimitException;
import oracle.kv.Version;
import oracle.kv.impl.api.ops.Result;
import oracle.kv.impl.api.query.PreparedStatementImpl;
import oracle.kv.impl.api.query.PreparedStatementImpl.DistributionKind;
import oracle.kv.impl.api.query.QueryStatementResultImpl;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.api.table.ValueSerializer.RowSerializer;
import oracle.kv.impl.api.table.ValueSerializer.RowSerializerImpl;
import oracle.kv.impl.query.QueryException;
import oracle.kv.impl.query.compiler.QueryControlBlock;
import oracle.kv.impl.util.RateLimiting;
import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.kv.query.BoundStatement;
import oracle.kv.query.ExecuteOptions;
import oracle.kv.query.PrepareCallback.QueryOperation;
import oracle.kv.query.PreparedStatement;
import oracle.kv.table.FieldDef;
import oracle.kv.table.FieldValue;
import oracle.kv.table.Index;
import oracle.kv.table.IndexKey;
import oracle.kv.table.KeyPair;
import oracle.kv.table.MultiGetResult;
import oracle.kv.table.MultiRowOptions;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.ReadOptions;
import oracle.kv.table.RecordValue;
import oracle.kv.table.ReturnRow;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.kv.table.TableOpExecutionException;
import oracle.kv.table.TableOperation;
import oracle.kv.table.TableOperationResult;
import oracle.kv.table.TimeToLive;
import oracle.kv.table.WriteOptions;
import oracle.kv.util.http.LogControl;
import oracle.kv.util.http.Service;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.http.ProxySerialization.RowReaderImpl;
import oracle.nosql.proxy.sc.GetStoreResponse;
import oracle.nosql.proxy.sc.GetTableResponse;
import oracle.nosql.proxy.sc.IndexResponse;
import oracle.nosql.proxy.sc.ListTableResponse;
import oracle.nosql.proxy.sc.SCTenantManager;
import oracle.nosql.proxy.sc.TableUsageResponse;
import oracle.nosql.proxy.sc.TableUtils;
import oracle.nosql.proxy.sc.TenantManager;
import oracle.nosql.proxy.security.AccessChecker;
import oracle.nosql.proxy.security.CloudSubject;
import oracle.nosql.util.SecurityUtils;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.proxy.BinaryProtocol;
import oracle.nosql.util.proxy.BinaryProtocol.OpCode;
import oracle.nosql.util.proxy.ByteInputStream;
import oracle.nosql.util.proxy.ByteOutputStream;
import oracle.nosql.util.proxy.HttpConstants;
import oracle.nosql.util.table.TableCache;
import oracle.nosql.util.table.TableCache.TableEntry;
import oracle.nosql.util.tmi.IndexInfo;
import oracle.nosql.util.tmi.StoreInfo;
import oracle.nosql.util.tmi.TableInfo;
import oracle.nosql.util.tmi.TableLimits;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The main implementation of the cloud service NoSQL protocol -- the high-level
 * non-HTTP operations which include put, delete, query, etc.
 */
class ProxyDataService implements Service {
    /**
     * Passed with LIMIT_SAMPLE_PERIOD to the RateLimiting instance built in the constructor, which
     * the public handleRequest consults before logging an unexpected request exception.
     */
    private static final int LIMIT_FAULTS = 20;
    private static final int LIMIT_SAMPLE_PERIOD = 60000;

    /**
     * Operation type byte stored in a serialized prepared query by writeTableAccessInfo and read
     * back by deserializePreparedQuery. In handleQuery an update is access-checked as PUT and has
     * its read limit treated as absolute; any other value is checked as GET.
     */
    private static final int QUERY_TYPE_SELECT = 0;
    private static final int QUERY_TYPE_UPDATE = 1;

    /*
     * Keep-alive header value: 60 second timeout, at most 1000000 requests
     * on a single connection.
     */
    private static final String KEEP_ALIVE_PARAMS = "timeout=60, max=1000000";

    /*
     * The read cost charged for preparing a query.
     */
    private static final int MIN_QUERY_COST = 2;

    /* hash function definition -- SHA256 -> 256 bits or 8 ints */
    private static final HashFunction hashFunction = Hashing.sha256();

    /**
     * The size in bytes of SHA-256 hash values.
     */
    private static final int hashSize = 32;

    /**
     * The alias in the wallet under which to look for
     * bytes in the wallet security file as the salt
     * used in generating SHA hashes.
     */
    private static final String saltAlias = "current-proxy-salt";

    /**
     * The alias in the wallet under which to look for
     * bytes in the wallet security file as the old salt.
     */
    private static final String oldSaltAlias = "old-proxy-salt";

    /**
     * The actual current salt bytes used for generating hashes
     */
    private byte[] salt;

    /**
     * The old salt bytes, read from the wallet if present.
     */
    private byte[] oldSalt;

    /**
     * Used through TableUtils for table metadata, DDL, usage, listing and query callback info, by
     * ProxyTableCache for store lookup, and in checkStatus for the extra connectivity check.
     */
    private final TenantManager tm;
    private final SkLogger logger;
    /**
     * May be null; every stats helper below and the cache's store hooks check for null, so the
     * service also runs without monitoring.
     */
    private final MonitorStats stats;
    /**
     * Checks the Authorization header on every request and returns the subject whose tenant
     * becomes the namespace for table lookups and queries.
     */
    private final AccessChecker ac;
    /**
     * Read only by getStoreConfig, which sizes the store request limit from it when it exceeds
     * 100.
     */
    private final int numRequestThreads;
    private final LogControl logControl;
    /**
     * Shared by all requests. Entries are flushed after a MetadataNotFoundException and after a
     * successful table request, so later operations load fresh table metadata.
     */
    private final ProxyTableCache tableCache = new ProxyTableCache();
    /**
     * Keyed by exception text, so repeated identical fault messages can be held back from the log
     * while different messages are still considered on their own.
     */
    private final RateLimiting<String> limiter;

    /**
     * Maps each op code to the statistics category used when a request fails. Several codes share
     * one category: all four put variants count as PUT, both delete variants as DELETE, and both
     * scans as SCAN. getOpType reports codes missing from this map as UNKNOWN.
     */
    private final static
        HashMap<BinaryProtocol.OpCode, MonitorStats.OperationType> opCodeMap =
        new HashMap<BinaryProtocol.OpCode, MonitorStats.OperationType>();
    static {
        opCodeMap.put(BinaryProtocol.OpCode.DELETE,
                      MonitorStats.OperationType.DELETE);
        opCodeMap.put(BinaryProtocol.OpCode.DELETE_IF_VERSION,
                      MonitorStats.OperationType.DELETE);
        opCodeMap.put(BinaryProtocol.OpCode.GET,
                      MonitorStats.OperationType.GET);
        opCodeMap.put(BinaryProtocol.OpCode.PUT,
                      MonitorStats.OperationType.PUT);
        opCodeMap.put(BinaryProtocol.OpCode.PUT_IF_ABSENT,
                      MonitorStats.OperationType.PUT);
        opCodeMap.put(BinaryProtocol.OpCode.PUT_IF_PRESENT,
                      MonitorStats.OperationType.PUT);
        opCodeMap.put(BinaryProtocol.OpCode.PUT_IF_VERSION,
                      MonitorStats.OperationType.PUT);
        opCodeMap.put(BinaryProtocol.OpCode.QUERY,
                      MonitorStats.OperationType.QUERY);
        opCodeMap.put(BinaryProtocol.OpCode.PREPARE,
                      MonitorStats.OperationType.PREPARE);
        opCodeMap.put(BinaryProtocol.OpCode.SCAN,
                      MonitorStats.OperationType.SCAN);
        opCodeMap.put(BinaryProtocol.OpCode.INDEX_SCAN,
                      MonitorStats.OperationType.SCAN);
        opCodeMap.put(BinaryProtocol.OpCode.WRITE_MULTIPLE,
                      MonitorStats.OperationType.WRITE_MULTIPLE);
        opCodeMap.put(BinaryProtocol.OpCode.MULTI_DELETE,
                      MonitorStats.OperationType.MULTI_DELETE);
        opCodeMap.put(BinaryProtocol.OpCode.TABLE_REQUEST,
                      MonitorStats.OperationType.TABLE_REQUEST);
        opCodeMap.put(BinaryProtocol.OpCode.GET_TABLE,
                      MonitorStats.OperationType.GET_TABLE);
        opCodeMap.put(BinaryProtocol.OpCode.GET_TABLE_USAGE,
                      MonitorStats.OperationType.GET_TABLE_USAGE);
        opCodeMap.put(BinaryProtocol.OpCode.LIST_TABLES,
                      MonitorStats.OperationType.LIST_TABLES);
        opCodeMap.put(BinaryProtocol.OpCode.GET_INDEXES,
                      MonitorStats.OperationType.GET_INDEXES);
    }

    /**
     * Filled by initOperations in the constructor and only read afterwards. It is per instance
     * because its values are method references bound to this service.
     */
    private final HashMap<BinaryProtocol.OpCode, ProxyOperation> operationMap =
        new HashMap<BinaryProtocol.OpCode, ProxyOperation>();

    /**
     * Common signature that lets the dispatcher call any handler the same way. A handler reads its
     * own fields from the input, which is already positioned after the common header, writes its
     * whole reply to the output, and ignores parameters it does not need.
     */
    @FunctionalInterface
    private interface ProxyOperation {
        void handle(ByteOutputStream out, ByteInputStream in,
                    BinaryProtocol.OpCode op, String tenantId,
                    String tableOrStatement, String authString,
                    int timeoutMs, long startNanos,
                    LogContext lc, short serialVersion) throws IOException;
    }

    private void initOperation(BinaryProtocol.OpCode op,
                               ProxyOperation operation) {
        operationMap.put(op, operation);
    }

    /**
     * Registers one handler per supported op code. Variants that differ only by a condition share
     * a handler, which switches on the op it receives: the put family, the delete family, and SCAN
     * with INDEX_SCAN. An op code not registered here makes handleRequest fail with error code 1.
     */
    private void initOperations() {
        initOperation(BinaryProtocol.OpCode.DELETE,
                      this::handleDelete);
        initOperation(BinaryProtocol.OpCode.DELETE_IF_VERSION,
                      this::handleDelete);
        initOperation(BinaryProtocol.OpCode.GET,
                      this::handleGet);
        initOperation(BinaryProtocol.OpCode.PUT,
                      this::handlePut);
        initOperation(BinaryProtocol.OpCode.PUT_IF_ABSENT,
                      this::handlePut);
        initOperation(BinaryProtocol.OpCode.PUT_IF_PRESENT,
                      this::handlePut);
        initOperation(BinaryProtocol.OpCode.PUT_IF_VERSION,
                      this::handlePut);
        initOperation(BinaryProtocol.OpCode.QUERY,
                      this::handleQuery);
        initOperation(BinaryProtocol.OpCode.PREPARE,
                      this::handlePrepare);
        initOperation(BinaryProtocol.OpCode.SCAN,
                      this::handleScan);
        initOperation(BinaryProtocol.OpCode.INDEX_SCAN,
                      this::handleScan);
        initOperation(BinaryProtocol.OpCode.WRITE_MULTIPLE,
                      this::handleWriteMultiple);
        initOperation(BinaryProtocol.OpCode.MULTI_DELETE,
                      this::handleMultiDelete);
        initOperation(BinaryProtocol.OpCode.TABLE_REQUEST,
                      this::handleTableOp);
        initOperation(BinaryProtocol.OpCode.GET_TABLE,
                      this::handleGetTable);
        initOperation(BinaryProtocol.OpCode.GET_TABLE_USAGE,
                      this::handleTableUsage);
        initOperation(BinaryProtocol.OpCode.LIST_TABLES,
                      this::handleListTables);
        initOperation(BinaryProtocol.OpCode.GET_INDEXES,
                      this::handleGetIndexes);
    }


    /**
     * kvConfig is assigned to the already created cache, which reads it only when it later opens a
     * store. The salt is loaded last and stays null when no wallet directory exists.
     */
    ProxyDataService(SkLogger logger,
                     TenantManager tm,
                     AccessChecker ac,
                     MonitorStats stats,
                     int numRequestThreads,
                     KVStoreConfig kvConfig,
                     LogControl logControl) {
        this.logger = logger;
        this.tm = tm;
        this.ac = ac;
        this.stats = stats;
        this.numRequestThreads = numRequestThreads;
        this.limiter = new RateLimiting<String>(LIMIT_SAMPLE_PERIOD,
                                                LIMIT_FAULTS);
        this.logControl = logControl;
        tableCache.kvConfig = kvConfig;
        initOperations();
        initSalt();
    }

    /**
     * Rejects a request whose request id header, Authorization header or body is missing, each
     * with its own error code and before any decoding. Any exception escaping the decoding path is
     * counted as an UNKNOWN failure, may be logged, and is answered with code 125 from
     * mapExceptionToErrorCode, still under HTTP 200.
     */
    @Override
    public FullHttpResponse handleRequest(FullHttpRequest request,
                                          ChannelHandlerContext ctx,
                                          LogContext lc) {
        final ByteBuf payload = request.content();
        final HttpHeaders headers = request.headers();

        final CharSequence requestId =
                headers.get("x-nosql-request-id");
        final CharSequence auth =
                headers.get("Authorization");
        if (requestId == null) {
            return invalidRequest(ctx, headers,
                                  "Request id header is missing",
                                  125, requestId,
                                  lc);
        }
        if (auth == null) {
            return invalidRequest(ctx, headers,
                                  "Authorization header is missing",
                                  11, requestId,
                                  lc);
        }
        // A null content and an empty buffer are both treated as a missing payload.
        if (payload == null || payload.readableBytes() == 0) {
            return invalidRequest(ctx, headers,
                                  "Request payload is missing",
                                  125,
                                  requestId, lc);
        }

        try {
            // The start is recorded before decoding, so every request that passes the header
            // checks is counted, whether or not it later succeeds.
            markOpStart();
            return handleRequest(ctx, headers, payload, requestId, auth, lc);
        } catch (Exception e) {
            markOpFailed(MonitorStats.OperationType.UNKNOWN,
                         1);
            final String faultMsg = e.toString();
            // Logging is gated both by level and by the limiter on the exception text, so a burst
            // of identical faults does not fill the log.
            if (logger.isLoggable(Level.INFO) &&
                limiter.isHandleable(faultMsg)) {
                logger.logEvent("ProxyDataService",
                                Level.INFO, "Request exception",
                                faultMsg, e);
            }
            return createErrorResponse(ctx, e.getMessage(),
                                       mapExceptionToErrorCode(e), requestId);
        }
    }

    @Override
    public boolean lookupService(String path) {
        // Claims every path that begins with the data path prefix, so sub-paths are served here
        // too.
        return path.startsWith(HttpConstants.NOSQL_DATA_PATH);
    }

    /**
     * Decodes the common header, dispatches, and converts every expected failure into an error
     * body. Only RuntimeExceptions other than RequestException are rethrown to the public
     * overload. The loop runs at most twice. The second pass happens only when the first throws
     * MetadataNotFoundException, after the stale cache data is dropped and the payload's reader
     * index is reset to the mark set before the loop.
     */
    private FullHttpResponse handleRequest(ChannelHandlerContext ctx,
                                           HttpHeaders headers,
                                           ByteBuf payload,
                                           CharSequence requestId,
                                           CharSequence authHeader,
                                           LogContext lc)
        throws IOException {

        // Taken once before the loop, so the recorded latency of a retried request includes the
        // first attempt.
        final long startTime = System.nanoTime();

        /*
         * If the first attempt fails due to table not found, clear the
         * table cache and retry once.
         */
        boolean retry = true;
        @NonNull ByteBuf responseBuffer;
        // Marks the start of the body so that a retry can rewind and decode the same bytes again.
        payload.markReaderIndex();
        OpCode op = null;

        while (true) {
            ByteInputStream bbis = new ByteInputStream(payload);
            // Each attempt gets a new response buffer. A failed attempt's buffer is released
            // before the retry, so its partial output never reaches the client.
            responseBuffer = ctx.alloc().directBuffer();
            ByteOutputStream bbos = new ByteOutputStream(responseBuffer);
            String tenantId = null;
            String tableName = null;

            try {
                try {
                    final short serialVersion = bbis.readShort();

                    // Zero and negative versions are rejected as malformed. checkSerialVersion
                    // then rejects versions newer than the proxy supports.
                    if (serialVersion <= 0) {
                        raiseBadProtocolError("Invalid serialVersion: " +
                                              serialVersion,
                                              bbis);
                    }
                    checkSerialVersion(serialVersion);

                    op = BinaryProtocol.OpCode.getOP(readOpCode(bbis));
                    // The size check is applied to the bytes still unread after the version and op
                    // code, not to the full body length.
                    checkRequestSizeLimit(op, bbis.available());
                    // Header order on the wire is: short serial version, op code, timeout, and
                    // then a table name only for ops that carry one. Each handler reads the rest.
                    final int timeoutMs = readTimeout(bbis);
                    logControl.updateLogContext(lc, tenantId);

                    /*
                     * Read the table name but don't check it just yet. If the
                     * operation is allowed it will do the table check.  Some
                     * operations do not use a table name in which case its
                     * value is null (e.g. "query")
                     */
                    if (opHasTableName(op)) {
                        tableName  = readNonNullEmptyString(bbis, "Table name");
                    }

                    // Unregistered op codes are rejected with code 1 before any access check is
                    // made.
                    final ProxyOperation operation = operationMap.get(op);
                    if (operation == null) {
                        throw new RequestException(
                            1,
                            "Unknown op code: " + op);
                    }

                    // The check sees the table name from the header, which is null for ops without
                    // one. Query and prepare repeat the check in their handlers against the table
                    // named in the statement.
                    CloudSubject subject = ac.checkAccess(authHeader.toString(),
                                                          op, tableName);

                    tenantId = subject.getTenant();
                    if (logger.isLoggable(Level.FINE, lc)) {
                        logger.fine("handleRequest, op " + mapOpCode(op) +
                                    ", tenant " + tenantId +
                                    ", table " + tableName, lc);
                    }
                    // On normal return the handler has written its complete reply into bbos, and
                    // that buffer becomes the response body.
                    operation.handle(bbos, bbis, op, tenantId, tableName,
                                     authHeader.toString(), timeoutMs,
                                     startTime, lc, serialVersion);
                    if (logger.isLoggable(Level.FINE, lc)) {
                        logger.fine("handleRequest, op succeeded " +
                                    mapOpCode(op) +
                                    ", tenant " + tenantId +
                                    ", table "  + tableName, lc);
                    }

                    break;
                } catch (UncheckedIOException uc) {
                    // IO failures may arrive wrapped in UncheckedIOException, with the wrapper's
                    // message kept as context. Both forms are turned into error code 17 by
                    // handleIOException, which always throws.
                    handleIOException(uc.getMessage(), uc.getCause());
                    break;
                } catch (IOException ioe) {
                    handleIOException(null, ioe);
                    break;
                } catch (IllegalArgumentException iae) {
                    // Argument errors become error code 4, prefixed with the operation name. These
                    // include QueryExceptions that the query handlers convert and the table
                    // version mismatch in handleQuery.
                    throw new RequestException(4,
                                               mapOpCode(op) +
                                               ": Illegal Argument: " +
                                               iae.getMessage());
                } catch (ResourceLimitException rle) {
                    // handleLimitException always throws a RequestException whose code depends on
                    // the kind of limit exceeded.
                    handleLimitException(rle);
                    break;
                } catch (FaultException fe) {
                    /*
                     * Retryable error for the client, it is thrown as a
                     * FaultException from kvstore.
                     */
                    throw new RequestException(101,
                                               mapOpCode(op) +
                                               ": Server too busy: " +
                                               fe.getMessage());
                } catch (MetadataNotFoundException mnfe) {
                    /* table not found or namespace does not exist */
                    if (retry) {
                        /* clear the cache and retry */
                        responseBuffer.release();
                        // Rewinds to the mark taken before the loop so that the retry decodes from
                        // the serial version again.
                        payload.resetReaderIndex();
                        // With a table name, only that tenant's entry is flushed. Ops without a
                        // header table name, such as query and prepare, cannot tell here which
                        // table failed, so the whole cache is cleared.
                        if (tableName != null) {
                            tableCache.flushEntry(tenantId, tableName);
                        } else {
                            tableCache.clear();
                        }
                        logger.info("Proxy received metadata not found, " +
                                    "clearing table cache and retrying", lc);
                        retry = false;
                        // continue still runs the finally block, so both streams are closed before
                        // the next attempt opens new ones.
                        continue;
                    }

                    String msg = "Table not found: " + mnfe.getMessage();
                    if (tableName != null) {
                        msg += ", name: " + tableName;
                    }

                    throw new RequestException(2,
                                               msg);
                }
            } catch (RequestException re) { /* internal error */
                // Handlers that stream results, such as handleQuery, rewind the write index before
                // throwing, so the error body starts with its code rather than with partial
                // output.
                logRequestException(re, lc);
                final int errorCode = re.getErrorCode();

                // An error body is only the code as one byte followed by the message string. The
                // HTTP status stays OK.
                bbos.writeByte((byte) errorCode);
                writeString(bbos, re.getMessage());
                // op is still null if decoding failed before the op code was read; getOpType then
                // reports UNKNOWN.
                markOpFailed(getOpType(op), getRequestExceptionFailure(re));
                break;
            } catch (RuntimeException re) {
                // Releases this attempt's buffer because no response will carry it. The public
                // handleRequest turns the exception into code 125.
                responseBuffer.release();
                throw re;
            } finally {
                /*
                 * These close only the streams; the underlying buffers stay
                 * in use.
                 */
                bbis.close();
                bbos.close();
            }
        }

        // Successful and failed operations alike are sent as HTTP 200; the outcome is encoded in
        // the body.
        final FullHttpResponse resp = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            HttpResponseStatus.OK,
            responseBuffer);
        resp.headers()
                .set("Content-Type", "application/octet-stream")
                .setInt("Content-Length",
                        responseBuffer.readableBytes())
                .set("x-nosql-request-id", requestId)
                .set("keep-alive", KEEP_ALIVE_PARAMS);
        return resp;
    }

    /**
     * Classifies a failed request for statistics using BinaryProtocol's code categories: 2 for
     * user throttling codes, 3 for other user failures, and 1 for everything else.
     */
    private int getRequestExceptionFailure(RequestException re) {
        int errorCode = re.getErrorCode();
        if (BinaryProtocol.isUserThrottling(errorCode)) {
            return 2;
        }
        if (BinaryProtocol.isUserFailure(errorCode)) {
            return 3;
        }
        return 1;
    }

    /**
     * Reads the read options and then the primary key, and fetches one row. The reply is the
     * success marker, the consumed capacity, a found flag and, when found, the row fields followed
     * by the expiration time and version. Capacity is marked absolute only when the requested
     * consistency is ABSOLUTE.
     */
    private void handleGet(ByteOutputStream bbos,
                           ByteInputStream in,
                           OpCode op,
                           String tenantId,
                           String tableName,
                           String authString,
                           int timeoutMs,
                           long startTime,
                           LogContext lc,
                           short serialVersion)
        throws IOException {

        // The read options come before the key on the wire, and the key can only be decoded after
        // the table definition has been loaded from the cache.
        final ReadOptions options = createReadOptions(in, timeoutMs);
        final TableEntry entry = tableCache.getTableEntry(tenantId, tableName,
                                                          lc);
        final Table table = entry.getTable();
        final TableAPIImpl tableApi = entry.getTableAPI();
        final RowSerializer pkey = readPrimaryKeySerializer(in, table);

        final Result result = tableApi.getInternal(pkey, options, lc);

        writeSuccess(bbos);
        writeConsumedCapacity(bbos, result.getReadKB(),
                              result.getWriteKB(), isAbsolute(options));

        if (result.getSuccess()) {
            bbos.writeBoolean(true);
            // RowReaderImpl writes each field straight into the reply while the row is rebuilt
            // from the result. done() is called before its expiration time and version are read.
            RowReaderImpl reader = new RowReaderImpl(bbos, table);
            tableApi.createRowFromGetResult(result, pkey, reader);
            reader.done();
            writeExpirationTime(bbos, reader.getExpirationTime());
            writeVersion(bbos, reader.getVersion());
        } else {
            bbos.writeBoolean(false);
        }
        markDataOpSucceeded(startTime, MonitorStats.OperationType.GET,
                            result.getNumRecords(),
                            result.getReadKB(),
                            result.getWriteKB());
    }

    /**
     * Wire order is the return-info flag, the row, the update-TTL flag, the TTL and, for
     * PUT_IF_VERSION only, a match version last. A null new version means the conditional put did
     * not write, and the reply signals this with a false flag. writeExistingRow receives the same
     * outcome so that it can report the prior row captured in rr.
     */
    private void handlePut(ByteOutputStream bbos,
                           ByteInputStream in,
                           OpCode op,
                           String tenantId,
                           String tableName,
                           String authString,
                           int timeoutMs,
                           long startTime,
                           LogContext lc,
                           short serialVersion)
        throws IOException {

        Version version = null;
        final boolean returnInfo = in.readBoolean();
        final ReturnRow.Choice returnChoice =
            returnInfo ? ReturnRow.Choice.ALL : ReturnRow.Choice.NONE;
        final TableEntry entry = tableCache.getTableEntry(tenantId, tableName,
                                                          lc);
        final Table table = entry.getTable();
        final TableAPIImpl tableApi = entry.getTableAPI();
        final RowSerializer row = readRowSerializer(in, table);
        final boolean updateTTL = in.readBoolean();
        final TimeToLive ttl = readTTL(in);
        ReturnRow rr = null;

        // When readTTL returns null, no explicit TTL is attached to the row serializer.
        if (ttl != null) {
            ((RowSerializerImpl)row).setTTL(ttl);
        }

        /*
         * A return row is created for all put operations except put() and
         * putIfPresent().
         */
        if (returnChoice != null &&
            (op != OpCode.PUT && op != OpCode.PUT_IF_PRESENT)) {
            rr = table.createReturnRow(returnChoice);
        }

        // The updateTTL flag goes to the store together with the row, and the client timeout
        // bounds the whole put.
        final WriteOptions options = new WriteOptions()
            .setUpdateTTL(updateTTL)
            .setTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        Result result = null;
        switch (op) {
        case PUT:
            result = tableApi.putInternal(row, rr, options, lc);
            version = result.getNewVersion();
            break;
        case PUT_IF_ABSENT:
            result = tableApi.putIfAbsentInternal(row, rr, options, lc);
            version = result.getNewVersion();
            break;
        case PUT_IF_PRESENT:
            result = tableApi.putIfPresentInternal(row, rr, options, lc);
            version = result.getNewVersion();
            break;
        case PUT_IF_VERSION:
            // The match version is read only here, after the TTL, because it is the last field of
            // a PUT_IF_VERSION request.
            final Version matchVersion = readVersion(in);
            result = tableApi.putIfVersionInternal(row, matchVersion,
                                                   rr, options, lc);
            version = result.getNewVersion();
            break;
        default:
            throw new IllegalStateException("Incorrect operation passed to " +
                                            "put: " + op);
        }

        writeSuccess(bbos);
        // Write replies always report capacity with the absolute flag set, whereas get and scan
        // use a flag that follows the requested consistency.
        writeConsumedCapacity(bbos, result.getReadKB(),
                              result.getWriteKB(), true);

        if (version != null) {
            bbos.writeBoolean(true);
            writeVersion(bbos, version);
        } else {
            bbos.writeBoolean(false);
        }

        writeExistingRow(bbos, (version != null), rr, tableApi,
                         row, result);

        markDataOpSucceeded(startTime, MonitorStats.OperationType.PUT,
                            result.getNumRecords(),
                            result.getReadKB(),
                            result.getWriteKB());
    }

    /**
     * Reads the return-info flag and the primary key, then for DELETE_IF_VERSION a match version,
     * and deletes the row. A return row is built only for DELETE_IF_VERSION, so a plain DELETE
     * never reports the previous row. The reply is the success marker, the capacity, a flag
     * telling whether the delete succeeded, and any existing-row data.
     */
    private void handleDelete(ByteOutputStream bbos,
                              ByteInputStream in,
                              OpCode op,
                              String tenantId,
                              String tableName,
                              String authString,
                              int timeoutMs,
                              long startTime,
                              LogContext lc,
                              short serialVersion)
        throws IOException {

        ReturnRow rr = null;
        final boolean returnInfo = in.readBoolean();

        final ReturnRow.Choice returnChoice =
            returnInfo ? ReturnRow.Choice.ALL : ReturnRow.Choice.NONE;
        final TableEntry entry = tableCache.getTableEntry(tenantId, tableName,
                                                          lc);
        final Table table = entry.getTable();
        final TableAPIImpl tableApi = entry.getTableAPI();
        final RowSerializer pkey = readPrimaryKeySerializer(in, table);

        if (returnChoice != null && op != OpCode.DELETE) {
            rr = table.createReturnRow(returnChoice);
        }
        final WriteOptions options = new WriteOptions()
            .setTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        final Result result;
        switch (op) {
        case DELETE:
            result = tableApi.deleteInternal(pkey, rr, options, lc);
            break;
        case DELETE_IF_VERSION:
            final Version matchVersion = readVersion(in);
            result = tableApi.deleteIfVersionInternal(pkey, matchVersion, rr,
                                                      options, lc);
            break;
        default:
            throw new IllegalStateException("Incorrect operation passed to " +
                                            "delete: " + op);
        }
        writeSuccess(bbos);
        writeConsumedCapacity(bbos, result.getReadKB(),
                              result.getWriteKB(), true);

        bbos.writeBoolean(result.getSuccess());
        writeExistingRow(bbos, result.getSuccess(), rr, tableApi, pkey, result);

        markDataOpSucceeded(startTime, MonitorStats.OperationType.DELETE,
                            result.getNumRecords(),
                            result.getReadKB(),
                            result.getWriteKB());
    }

    /**
     * Runs a query either from statement text, which is prepared here and charged MIN_QUERY_COST
     * read units, or from a serialized prepared query returned by handlePrepare, optionally with
     * bound variables. Either way access is checked against the statement's own table and the read
     * limit is adjusted. All results are written behind a count that is patched in afterwards. The
     * checks on the continuation key stop a client from looping on a key that makes no progress.
     */
    private void handleQuery(ByteOutputStream bbos,
                             ByteInputStream in,
                             OpCode op,
                             String tenantId,
                             String tName,
                             String authString,
                             int timeoutMs,
                             long startTime,
                             LogContext lc,
                             short serialVersion)
        throws IOException {

        // Wire order is consistency, number limit, max read KB, continuation key and the prepared
        // flag, followed by either the statement text or the serialized query and its variables.
        final Consistency consistency = getConsistency(in);
        int limit = readNumberLimit(in);
        int maxReadKB = readMaxReadKB(in);
        byte[] contKey = getContinuationKey(in);
        boolean isPrepared = in.readBoolean();
        QueryStatementResultImpl qres = null;

        final ExecuteOptions execOpts = new ExecuteOptions()
            .setNamespace(tenantId)
            .setConsistency(consistency)
            .setTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .setContinuationKey(contKey);

        // A positive limit becomes the batch size and is also used as the result limit. Zero or a
        // negative value leaves both unset.
        if (limit > 0) {
            execOpts.setResultsBatchSize(limit).setUseBatchSizeAsLimit(true);
        }

        /* Read cost of the prepare, charged only if prepared here */
        int prepCost = 0;
        boolean isUpdateOp = false;

        try {
            if (isPrepared == false) {
                String statement = readNonNullEmptyString(in, "statement");

                /*
                 * Get additional cloud info on the query to check against ACLs.
                 * On-premises this is done with an ExecuteOptions callback.
                 */
                TableUtils.PrepareCB cbInfo = TableUtils.getCallbackInfo(
                    tenantId, statement, tm, lc);

                // DDL text is rejected with code 4; such statements are accepted only through
                // TABLE_REQUEST, which handleTableOp serves.
                if (cbInfo.isDdlOp()) {
                    throw new IllegalArgumentException(mapOpCode(op) +
                        " can not be used for DDL statement, use TableRequest "
                        + "instead");
                }

                isUpdateOp =
                    (cbInfo.getOperation() == QueryOperation.UPDATE);

                // Updates and ABSOLUTE reads pass true, so getMaxReadKB applies its absolute rule
                // to the client's limit before the limit is set on the options.
                maxReadKB = getMaxReadKB(maxReadKB, (consistency ==
                                                     Consistency.ABSOLUTE) ||
                                                    (isUpdateOp == true));
                execOpts.setMaxReadKB(maxReadKB);

                // This check names the table parsed from the statement, since QUERY carries no
                // table name in its header.
                ac.checkAccess(authString,
                               TableUtils.getDMLOpCode(cbInfo.getOperation()),
                               cbInfo.getTableName());
                final TableEntry entry =
                    tableCache.getTableEntry(tenantId, cbInfo.getTableName(),
                                             lc);
                final KVStore store = entry.getTableAPI().getStore();
                final PreparedStatement prepStmt =
                        store.prepare(statement, execOpts);
                /* Check to see if the statement is OK for the cloud */
                checkQuery((PreparedStatementImpl)prepStmt);

                prepCost = MIN_QUERY_COST;

                qres = (QueryStatementResultImpl)store.executeSync(prepStmt,
                                                                   execOpts);
            } else {
                PreparedStatement execStmt = null;
                // When this proxy has a salt, the serialized form is hash-checked before its table
                // name and statement are used.
                PreparedStatementWrapper psw = deserializePreparedQuery(in);

                isUpdateOp =  psw.operationType == QUERY_TYPE_UPDATE;
                maxReadKB = getMaxReadKB(maxReadKB, (consistency ==
                                                     Consistency.ABSOLUTE) ||
                                                     (isUpdateOp == true));
                execOpts.setMaxReadKB(maxReadKB);
                // An update prepared query needs PUT permission on its table; a select needs GET
                // permission.
                OpCode opCode = (psw.operationType == QUERY_TYPE_UPDATE) ?
                        OpCode.PUT : OpCode.GET;
                ac.checkAccess(authString, opCode,
                               psw.statement.getTableName());

                final PreparedStatementImpl preparedQuery = psw.statement;
                final int numVars = readInt(in);

                // A count of zero is valid, and the prepared statement is then executed unbound.
                if (numVars < 0) {
                    raiseBadProtocolError("The number of external variables "+
                                          "must be non-negative value: " +
                                          numVars, in);
                }
                if (numVars > 0) {
                    final BoundStatement boundStmt =
                        preparedQuery.createBoundStatement();

                    // Each variable is a name followed by a value whose type comes from the
                    // statement's declared external variable. An unknown name therefore fails with
                    // code 4 before its value is read.
                    for (int i = 0; i < numVars; i ++) {
                        final String name = readNonNullEmptyString(
                            in, "Variable name");
                        final FieldDef def =
                            preparedQuery.getExternalVarType(name);
                        if (def == null) {
                            throw new RequestException(
                                4,
                                "The query doesn't contain the variable: "
                                + name);
                        }

                        FieldValue value = null;
                        try {
                            value = readFieldValue(in, def);
                        } catch (IllegalArgumentException iae) {
                            throw new RequestException(
                                4,
                                "Failed to create Field Value for variable '" +
                                name + "': " +
                                iae.getMessage());
                        }

                        boundStmt.setVariable(name, value);
                    }
                    execStmt = boundStmt;
                } else {
                    execStmt = preparedQuery;
                }
                // The table entry is looked up by the table recorded in the deserialized
                // statement.
                final String tableName =
                    preparedQuery.getTableName();
                final TableEntry entry =
                    tableCache.getTableEntry(tenantId, tableName, lc);

                final int prepVersion = preparedQuery.getTableVersion();
                final int tableVersion = entry.getTable().getTableVersion();

                // The prepared plan is tied to the table version it was compiled against. For
                // example, a query prepared at version 3 against a table that is now at version 4
                // is refused and must be prepared again.
                if (prepVersion != tableVersion) {
                    throw new IllegalArgumentException(
                        "Query was prepared with a different version " +
                        "of the table (" + prepVersion + "), it must " +
                        "be re-prepared, current version table, " +
                        tableName + ", is " + tableVersion);
                }
                final KVStore store = entry.getTableAPI().getStore();
                qres = (QueryStatementResultImpl)store.executeSync(execStmt,
                                                                   execOpts);
            }
        } catch (QueryException qe) {
            // Query compile and execution errors become IllegalArgumentException, which
            // handleRequest reports as error code 4.
            throw new IllegalArgumentException(qe.getMessage(), qe);
        }

        /*
         * Write query results
         */
        final int startOffset = bbos.getOffset();

        int sizeOffset;

        // Reply layout is the success marker, the result count (patched later), each record, the
        // consumed capacity and then the continuation key.
        writeSuccess(bbos);
        sizeOffset = bbos.getOffset();
        // Placeholder for the result count, which is only known after iterating; writeIntAtOffset
        // overwrites it below.
        bbos.writeInt(0);

        int numResults = 0;
        try {
            // Iteration can fail part-way through the results, so the write index is rewound to
            // startOffset before rethrowing. The error body then does not follow partial results.
            TableIterator<RecordValue> iterator = qres.iterator();
            while (iterator.hasNext()) {
                RecordValue val = iterator.next();
                writeFieldValue(bbos, val);
                ++numResults;
            }
        } catch (RuntimeException re) {
            bbos.setWriteIndex(startOffset);
            throw re;
        }

        byte[] retContdKey = qres.getContinuationKey();

        // A non-null key means the query returned before all results were produced.
        if (retContdKey != null) {
            // For updates, a key with no write KB consumed means the read limit could not cover
            // even one row to update, so the client is told its maxReadKB is too small. If
            // something was written, no key is returned.
            if (isUpdateOp == true) {
                if (qres.getWriteKB() == 0) {
                    bbos.setWriteIndex(startOffset);
                    throw new IllegalArgumentException("The maxReadKB " +
                        "is too small to read a row to update: " +
                        execOpts.getMaxReadKB());
                } else {
                    /*
                     * If we were able to write something, there is
                     * no need to return a continuation key in order to
                     * restart the current update batch.
                     */
                    retContdKey = null;
                }
            }

            // If the key the query returns equals the one the client sent, the query made no
            // progress and resending it would repeat the same call. The reply is rewound and an
            // argument error raised instead.
            if (execOpts.getContinuationKey() != null) {
                boolean ret = Arrays.equals(execOpts.getContinuationKey(),
                                            qres.getContinuationKey());
                if (ret == true) {
                    bbos.setWriteIndex(startOffset);
                    throw new IllegalArgumentException(
                        "The maxReadKB is too small to fetch a result: " +
                        execOpts.getMaxReadKB());
                }
            }
        }

        bbos.writeIntAtOffset(sizeOffset, numResults);

        // readUnits is the raw read KB plus the prepare charge; for example, a statement prepared
        // here that read 10 KB reports 12 read units. readKB adds the same charge to the value
        // getReadKB derives from the raw amount and the absolute flag.
        int readUnits = prepCost + qres.getReadKB();

        boolean isAbsolute = (consistency == Consistency.ABSOLUTE) ||
                              (isUpdateOp == true);
        int readKB = prepCost +
                     ProxySerialization.getReadKB(qres.getReadKB(),
                                                  isAbsolute);
        writeConsumedCapacity(bbos, readUnits, readKB, qres.getWriteKB());

        /* write the continuation key as a final step */
        writeByteArray(bbos, retContdKey);

        markDataOpSucceeded(startTime, MonitorStats.OperationType.QUERY,
                            numResults, qres.getReadKB(), qres.getWriteKB());
    }

    /**
     * Prepares a statement for later QUERY requests. It rejects DDL, checks access with the
     * PREPARE op against the statement's table, prepares the statement in that table's store and
     * applies checkQuery. The reply is the success marker, a fixed charge of MIN_QUERY_COST read
     * units with no writes, and the serialized statement that the client sends back in a prepared
     * QUERY.
     */
    private void handlePrepare(ByteOutputStream bbos,
                               ByteInputStream in,
                               OpCode op,
                               String tenantId,
                               String tName,
                               String authString,
                               int timeoutMs,
                               long startTime,
                               LogContext lc,
                               short serialVersion)
        throws IOException {

        PreparedStatementImpl prep;
        TableUtils.PrepareCB cbInfo;
        final String statement = readNonNullEmptyString(in, "statement");

        final ExecuteOptions execOpts = new ExecuteOptions()
            .setNamespace(tenantId);

        try {
            /*
             * Get additional cloud info on the query to check against ACLs.
             * On-premises this is done with an ExecuteOptions callback.
             */
            cbInfo = TableUtils.getCallbackInfo(tenantId, statement, tm, lc);
            if (cbInfo.isDdlOp()) {
                throw new IllegalArgumentException(mapOpCode(op) +
                                                   " can not be used for DDL " +
                                                   "statement, use " +
                                                   "TableRequest instead");
            }
            ac.checkAccess(authString, op, cbInfo.getTableName());
            final TableEntry entry =
                tableCache.getTableEntry(tenantId, cbInfo.getTableName(), lc);

            final KVStore store = entry.getTableAPI().getStore();
            prep = (PreparedStatementImpl)store.prepare(statement, execOpts);
            /* Check to see if the statement is OK for the cloud */
            checkQuery(prep);
        } catch (QueryException qe) {
            throw new IllegalArgumentException(qe.getMessage(), qe);
        }

        writeSuccess(bbos);
        writeConsumedCapacity(bbos, MIN_QUERY_COST, 0, false);
        try {
            // Any failure while serializing is rethrown as IOException, which handleRequest turns
            // into error code 17.
            serializePreparedQuery(bbos, cbInfo, prep);
        } catch (Exception e) {
            throw new IOException("Exception serializing query: " + e);
        }
        markDataOpSucceeded(startTime, MonitorStats.OperationType.PREPARE,
                            0, MIN_QUERY_COST, 0);
    }

    /**
     * Writes an int length, a hashSize-byte hash slot, the table access info and the statement
     * bytes. The length counts everything after the int itself; for example, 200 bytes of access
     * info and statement give 232. With a salt, the hash covers only the 200 bytes after the slot
     * and is written into the slot afterwards. Without a salt the slot is left unfilled, and
     * deserializePreparedQuery then skips verification.
     */
    private void serializePreparedQuery(ByteOutputStream bbos,
                                        TableUtils.PrepareCB cbInfo,
                                        PreparedStatementImpl prep)
        throws IOException {

        int startOffset = bbos.getOffset();

        /* length of remaining bytes in the output buffer */
        bbos.writeInt(0);

        /* reserve space for the hash value */
        bbos.skipBytes(hashSize);

        int hashOffset = bbos.getOffset();

        writeTableAccessInfo(bbos, cbInfo);
        prep.toByteArray(bbos);

        /* fill in the total length */
        int totalLength = bbos.getOffset() - (startOffset + 4);
        bbos.writeIntAtOffset(startOffset, totalLength);

        // The hash is computed only after the whole payload is written, because it covers the
        // access info and the statement bytes.
        if (getSalt() != null) {
            /* if salt is known  compute the hash and stuff it into
             * its location at the beginning of the serialized query
             */
            ByteBuf buf = bbos.buffer();
            byte[] hashArray = null;
            final int bytesToHash = totalLength - hashSize;
            // A buffer with a backing array is hashed in place, starting at hashOffset. Any other
            // buffer has the bytes copied into a temporary array first.
            if (buf.hasArray()) {
                /* single backing array */
                hashArray = calculateHash(bbos.buffer().array(),
                                          hashOffset,
                                          bytesToHash);
            } else {
                /* composite buf -- must copy */
                byte[] backingArray = new byte[bytesToHash];
                buf.getBytes(hashOffset, backingArray, 0, bytesToHash);
                hashArray = calculateHash(backingArray, 0, bytesToHash);
            }
            // The hash is written right after the four-byte length, into the slot reserved above.
            bbos.writeArrayAtOffset(startOffset+4, hashArray);
        }
    }

    /**
     * Holds what deserializePreparedQuery decodes: the statement, the table name and the operation
     * type byte that is compared with QUERY_TYPE_UPDATE.
     */
    private class PreparedStatementWrapper {
        PreparedStatementImpl statement;
        String tableName;
        int operationType;
    }

    /**
     * Reads the layout written by serializePreparedQuery. The length must be positive and no
     * larger than the unread bytes. When this proxy has a salt, the bytes after the hash are
     * rehashed with it, and a mismatch, such as any changed byte in the table name, operation type
     * or plan, is reported as a protocol error. Without a salt the client's hash is read and
     * ignored.
     */
    private PreparedStatementWrapper deserializePreparedQuery(ByteInputStream in)
        throws IOException {

        PreparedStatementWrapper psw = new PreparedStatementWrapper();

        int totalLength = in.readInt();
        if (totalLength <= 0 || totalLength > in.available()) {
            raiseBadProtocolError("Bad length of prepared statement: " +
                                  totalLength, in);
        }

        byte[] hashFromClient = new byte[hashSize];
        in.readFully(hashFromClient);

        /*
         * If this proxy has a salt, compute the hash of the payload and
         * compare it with the one sent by the client.
         */
        final int bytesToHash = totalLength - hashSize;
        // The bytes are copied from the current offset without advancing the stream, so the reads
        // below still start at the table count.
        byte[] backingArray = new byte[bytesToHash];
        ByteBuf buf = in.buffer();
        buf.getBytes(in.getOffset(), backingArray, 0, bytesToHash);

        if (getSalt() != null) {
            byte[] hashArray = calculateHash(backingArray, 0, bytesToHash);
            if (!Arrays.equals(hashArray, hashFromClient)) {
                raiseBadProtocolError("Hash provided for prepared query "+
                                      "does not match payload", in);
            }
        }

        // Exactly one table is accepted, matching the count that writeTableAccessInfo writes.
        final int numTables = in.readByte();
        if (numTables != 1) {
            raiseBadProtocolError("Expected 1 table in prepared query, " +
                                  "got: " + numTables, in);
        }
        psw.tableName = readString(in);
        psw.operationType = in.readByte();
        psw.statement = new PreparedStatementImpl(in);
        return psw;
    }

    /**
     * SHA-256 over the salt followed by len bytes from offset. The serializing and verifying sides
     * both feed the bytes in this order, so their hashes match only for identical payloads and
     * salts.
     */
    private byte[] calculateHash(byte[] backingArray,
                                 int offset, int len) {
        Hasher hasher = hashFunction.newHasher(len);
        hasher.putBytes(getSalt());
        hasher.putBytes(backingArray, offset, len);
        return hasher.hash().asBytes();
    }

    private byte[] getSalt() {
        return salt;
    }

    /**
     * Serves SCAN on the primary key and INDEX_SCAN on a named index. After the read options the
     * wire order is the index name (INDEX_SCAN only), the key, a keys-only flag, direction,
     * multi-row options, number limit, max read KB and continuation key. The reply holds a count
     * and, for each entry, its expiration time, version and fields.
     */
    private void handleScan(ByteOutputStream bbos,
                            ByteInputStream in,
                            OpCode op,
                            String tenantId,
                            String tableName,
                            String authString,
                            int timeoutMs,
                            long startTime,
                            LogContext lc,
                            short serialVersion)
        throws IOException {

        final ReadOptions options = createReadOptions(in, timeoutMs);
        final String indexName;
        if (op == OpCode.INDEX_SCAN) {
            indexName = readNonNullEmptyString(in, "index name");
        } else {
            indexName = null;
        }
        final TableEntry entry = tableCache.getTableEntry(tenantId, tableName,
                                                          lc);
        final Table table = entry.getTable();
        final TableAPIImpl tableApi = entry.getTableAPI();
        Index index = null;
        RecordValue key = null;

        if (op == OpCode.INDEX_SCAN) {
            index = table.getIndex(indexName);
            // A missing index is reported with error code 3 and the table's full name.
            if (index == null) {
                throw new RequestException(3,
                                           "Index not found: " + indexName +
                                           " on " + table.getFullName());
            }
            key = readIndexKey(in, index);
        } else {
            key = readPrimaryKey(in, table);
        }
        final boolean keyOnly = in.readBoolean();
        final Direction direction = getDirection(in);
        // Range options are resolved against the index for an index scan and against the table for
        // a primary key scan.
        final MultiRowOptions mro =
                getMultiRowOptions(in,
                                   (op == OpCode.INDEX_SCAN) ? index : table);
        int limit = readNumberLimit(in);
        // Here readMaxReadKB itself applies the absolute flag taken from the read options, whereas
        // handleQuery adjusts its limit through getMaxReadKB.
        final int maxReadKB =
                ProxySerialization.readMaxReadKB(in,
                                                 isAbsolute(options));
        byte[] contdKey = getContinuationKey(in);

        // The number limit from the request is passed as the result cap, and the client timeout as
        // the call timeout.
        final TableIteratorOptions tio =
            new TableIteratorOptions(direction,
                                     maxReadKB,   // max read KB
                                     options.getConsistency(),
                                     timeoutMs,   // call timeout
                                     TimeUnit.MILLISECONDS,
                                     0,           // batch size
                                     limit);      // max results
        MultiGetResult<?> result = null;
        MonitorStats.OperationType operationType = null;
        switch (op) {
        case SCAN:
            operationType = MonitorStats.OperationType.SCAN;
            PrimaryKey pkey = key.asPrimaryKey();
            if (keyOnly) {
                result = tableApi.multiGetKeys(pkey, contdKey, mro, tio, lc);
            } else {
                result = tableApi.multiGet(pkey, contdKey, mro, tio, lc);
            }
            break;
        case INDEX_SCAN:
            operationType = MonitorStats.OperationType.INDEX_SCAN;
            final IndexKey idxKey = key.asIndexKey();
            if (keyOnly) {
                result = tableApi.multiGetKeys(idxKey, contdKey, mro, tio, lc);
            } else {
                result = tableApi.multiGet(idxKey, contdKey, mro, tio, lc);
            }
            break;
        default:
            throw new IllegalArgumentException("Unexpected scan op code: " + op);
        }

        final List<?> res = result.getResult();
        writeSuccess(bbos);
        writeConsumedCapacity(bbos, result.getReadKB(),
                              result.getWriteKB(), isAbsolute(options));

        /* number of records returned */
        writeInt(bbos, res.size());

        // Keys-only scans return KeyPair entries instead of rows. They fill the same wire layout
        // with a null version and only the primary key's fields.
        for (Object obj : res) {
            Row row;
            if (obj instanceof Row) {
                row = (Row) obj;
                writeExpirationTime(bbos, row.getExpirationTime());
                writeVersion(bbos, row.getVersion());
                writeFieldValue(bbos, row);
            } else {
                assert(obj instanceof KeyPair);
                final KeyPair keyPair = (KeyPair) obj;
                writeExpirationTime(bbos, keyPair.getPrimaryKey().getExpirationTime());
                writeVersion(bbos, null);
                writeFieldValue(bbos, keyPair.getPrimaryKey());
            }
        }
        // The store's continuation key, possibly null, is written last.
        writeByteArray(bbos, result.getContinuationKey());
        markDataOpSucceeded(startTime, operationType, res.size(),
                            result.getReadKB(), result.getWriteKB());
    }

    /**
     * Decodes between 1 and 50 operations on one table and executes them together through
     * executeInternal. On success the reply holds a true flag, the capacity and one result per
     * operation, in request order. If the store reports a failed operation, the reply still starts
     * with the success marker but carries a false flag, the index of the failing operation and its
     * result, and statistics count a failure.
     */
    private void handleWriteMultiple(ByteOutputStream bbos,
                                     ByteInputStream in,
                                     OpCode op,
                                     String tenantId,
                                     String tableName,
                                     String authString,
                                     int timeoutMs,
                                     long startTime,
                                     LogContext lc,
                                     short serialVersion)
        throws IOException {

        final int num = readInt(in);

        // Zero or negative counts are malformed input. A count above 50 is well formed but over
        // the batch limit and gets error code 7.
        if (num <= 0) {
            raiseBadProtocolError("The number of operations must be "
                                  + "a positive value", in);
        }

        if (num > 50) {
            throw new RequestException(7,
                                       "The number of operations exceeds " +
                                       "the max number of 50:"
                                       + num);
        }

        final List<TableOperation> tableOps = new ArrayList<TableOperation>(num);
        final List<Boolean> returnInfos = new ArrayList<Boolean>(num);
        final TableEntry entry = tableCache.getTableEntry(tenantId, tableName,
                                                          lc);
        final Table table = entry.getTable();
        final TableAPIImpl tableApi = entry.getTableAPI();

        for (int i = 0; i < num; i++) {
            // createTableOperation also appends each operation's return-info flag to returnInfos,
            // keeping the two lists aligned by index for the reply.
            final TableOperation tableOp =
                createTableOperation(tableApi, table, in, returnInfos);
            tableOps.add(tableOp);
        }

        final WriteOptions options = new WriteOptions()
            .setTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        Result result = null;
        try {
            result = tableApi.executeInternal(tableOps, options, lc);
            writeSuccess(bbos);

            /* Operation was successful */
            bbos.writeBoolean(true);

            writeConsumedCapacity(bbos, result.getReadKB(),
                                  result.getWriteKB(), true);
            final List<TableOperationResult> results =
                tableApi.createResultsFromExecuteResult(result, tableOps);

            writeInt(bbos, results.size());
            int idx = 0;

            for (TableOperationResult opResult : results) {
                writeTableOperationResult(bbos, tableOps.get(idx).getType(),
                        returnInfos.get(idx), table, opResult);
                ++idx;
            }
            markDataOpSucceeded(startTime,
                                MonitorStats.OperationType.WRITE_MULTIPLE,
                                result.getNumRecords(),
                                result.getReadKB(),
                                result.getWriteKB());
        } catch (TableOpExecutionException toee) {
            final int failedOpIdx = toee.getFailedOperationIndex();
            final TableOperationResult failedOpResult =
                toee.getFailedOperationResult();
            writeSuccess(bbos);

            /* Operation failed */
            bbos.writeBoolean(false);
            writeConsumedCapacity(bbos, toee.getReadKB(), toee.getWriteKB(),
                                  true);

            /*
             * Write the index of the failed operation, an operation result
             * describing the reason of the failure.
             */
            bbos.writeByte(failedOpIdx);
            // The failed index was written as one byte just above; that holds any index, since at
            // most 50 operations are accepted.
            writeTableOperationResult(bbos, tableOps.get(failedOpIdx).getType(),
                    returnInfos.get(failedOpIdx), table, failedOpResult);
            markOpFailed(MonitorStats.OperationType.WRITE_MULTIPLE,
                         1);
        }
    }

    /**
     * Deletes the rows that match a primary key and range options, with maxWriteKB set on the
     * write options. The reply holds the number of deleted rows and the store's resume key.
     */
    private void handleMultiDelete(ByteOutputStream bbos,
                                   ByteInputStream in,
                                   OpCode op,
                                   String tenantId,
                                   String tableName,
                                   String authString,
                                   int timeoutMs,
                                   long startTime,
                                   LogContext lc,
                                   short serialVersion)
        throws IOException {

        final TableEntry entry = tableCache.getTableEntry(tenantId, tableName,
                                                          lc);
        final Table table = entry.getTable();
        final TableAPIImpl tableApi = entry.getTableAPI();
        final RowSerializer pKey = readPrimaryKeySerializer(in, table);
        final MultiRowOptions mro = getMultiRowOptions(in, table);
        final int maxWriteKB = ProxySerialization.readMaxWriteKB(in);
        final byte[] continuationKey = ProxySerialization.readByteArray(in);

        final WriteOptions options = new WriteOptions()
            .setTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .setMaxWriteKB(maxWriteKB);
        // The continuation key read from the request is handed to the store together with the key
        // and options.
        final Result result = tableApi.multiDeleteInternal(pKey,
                                                           continuationKey,
                                                           mro,
                                                           options,
                                                           lc);
        writeSuccess(bbos);
        writeConsumedCapacity(bbos, result.getReadKB(),
                              result.getWriteKB(), true);

        /*
         * The number of deleted records
         */
        writeInt(bbos, result.getNDeletions());

        /*
         * The resume key to continue the delete with, if any.
         */
        ProxySerialization.writeByteArray(bbos, result.getPrimaryResumeKey());
        markDataOpSucceeded(startTime,
                            MonitorStats.OperationType.MULTI_DELETE,
                            result.getNumRecords(),
                            result.getReadKB(),
                            result.getWriteKB());
    }

    /**
     * Reads an operation id and asks the tenant manager for the table's state. A failed response
     * is rethrown with the tenant manager's own error code and text. A successful call is counted
     * as one tenant-manager operation.
     */
    private void handleGetTable(ByteOutputStream bbos,
                                ByteInputStream in,
                                OpCode op,
                                String tenantId,
                                String tableName,
                                String authString,
                                int timeoutMs,
                                long startTime,
                                LogContext lc,
                                short serialVersion)
        throws IOException {

        final String operationId = readString(in);

        final GetTableResponse response =
            TableUtils.getTable(tenantId, tableName, operationId, tm, lc);

        if (!response.getSuccess()) {
            throw new
                RequestException(response.getErrorCode(),
                                 response.getErrorString());
        }

        if (logger.isLoggable(Level.FINE, lc)) {
            logger.fine("GetTable: tenant " + tenantId +
                        ", table " + tableName +
                        ", state " + response.getTableInfo().getStateEnum(),
                        lc);
        }

        writeSuccess(bbos);
        writeGetTableResponse(bbos, response);
        markTMOpSucceeded(startTime, MonitorStats.OperationType.GET_TABLE,
                          1);
    }

    /**
     * Reads a start and end range as longs and then a limit, and passes them unchecked to the
     * tenant manager. Failures are rethrown with the response's code, as in handleGetTable.
     */
    private void handleTableUsage(ByteOutputStream bbos,
                                  ByteInputStream in,
                                  OpCode op,
                                  String tenantId,
                                  String tableName,
                                  String authString,
                                  int timeoutMs,
                                  long startTime,
                                  LogContext lc,
                                  short serialVersion)
        throws IOException {

        final long startRange = readLong(in);
        final long endRange = readLong(in);
        final int limit = readInt(in);

        final TableUsageResponse response =
            TableUtils.getTableUsage(tenantId, tableName, startRange,
                                     endRange, limit, tm, lc);

        if (!response.getSuccess()) {
            throw new
                RequestException(response.getErrorCode(),
                                 response.getErrorString());
        }

        writeSuccess(bbos);
        writeGetTableUsageResponse(bbos, response, tenantId, tableName);
        markTMOpSucceeded(startTime, MonitorStats.OperationType.GET_TABLE_USAGE,
                          1);
    }

    /**
     * Lists the tenant's table names. startIndex and numTables must be non-negative and are passed
     * with the auth string to the tenant manager. The reply is the name count, each name, and then
     * the last index returned.
     */
    private void handleListTables(ByteOutputStream bbos,
                                  ByteInputStream in,
                                  OpCode op,
                                  String tenantId,
                                  String tableName,
                                  String authString,
                                  int timeoutMs,
                                  long startTime,
                                  LogContext lc,
                                  short serialVersion)
        throws IOException {

        final int startIndex = in.readInt();
        if (startIndex < 0) {
            raiseBadProtocolError(
                "Invalid start index, it must be non-negative", in);
        }

        final int numTables = in.readInt();
        if (numTables < 0) {
            raiseBadProtocolError(
                 "Invalid numTables, it must be non-negative", in);
        }

        final ListTableResponse response =
            TableUtils.listTables(tenantId, startIndex, numTables, tm, lc,
                                  authString);

        if (!response.getSuccess()) {
            throw new RequestException(response.getErrorCode(),
                                       response.getErrorString());
        }

        writeSuccess(bbos);
        if (response.getSuccess()) {
            final String[] tables = response.getTables();
            writeInt(bbos, tables.length);
            for (String table : tables) {
                writeString(bbos, table);
            }
            writeInt(bbos, response.getLastIndexReturned());
        } else {
            writeString(bbos, "List tables failed: " +
                        response.getErrorString());
        }
        markTMOpSucceeded(startTime, MonitorStats.OperationType.LIST_TABLES, 1);
    }

    /**
     * Returns descriptions of the table's indexes, preceded by their count. A failed lookup is
     * rethrown with the tenant manager's code.
     */
    private void handleGetIndexes(ByteOutputStream bbos,
                                  ByteInputStream in,
                                  OpCode op,
                                  String tenantId,
                                  String tableName,
                                  String authString,
                                  int timeoutMs,
                                  long startTime,
                                  LogContext lc,
                                  short serialVersion)
        throws IOException {

        // A leading flag tells whether one index name follows; without it indexName is null.
        final String indexName =
                in.readBoolean() ? readNonNullEmptyString(in, "Index name") : null;

        final IndexResponse response =
            TableUtils.getIndexInfo(tenantId, tableName, indexName, tm, lc);

        if (!response.getSuccess()) {
            throw new
                RequestException(response.getErrorCode(),
                                 response.getErrorString());
        }

        writeSuccess(bbos);
        if (response.getSuccess()) {
            final IndexInfo[] indexes = response.getIndexInfo();
            writeInt(bbos, indexes.length);
            for (IndexInfo index : indexes) {
                writeIndexInfo(bbos, index);
            }
        } else {
            writeString(bbos, "Get indexes failed: " +
                        response.getErrorString());
        }
        markTMOpSucceeded(startTime, MonitorStats.OperationType.GET_INDEXES, 1);
    }

    /**
     * Handles DDL and limit changes. Wire order is the statement string and a limits flag; when
     * the flag is set, three positive ints follow for read KB, write KB and storage GB, and then a
     * second flag saying a table name follows. With that name, only the limits are altered and the
     * statement must be null; otherwise a statement is required and runs as DDL with any limits.
     * On success the affected table's cache entry is flushed.
     */
    private void handleTableOp(ByteOutputStream bbos,
                               ByteInputStream in,
                               OpCode op,
                               String tenantId,
                               String tName,
                               String authString,
                               int timeoutMs,
                               long startTime,
                               LogContext lc,
                               short serialVersion)
        throws IOException {

        final String statement = readString(in);

        final boolean hasLimits = in.readBoolean();
        TableLimits limits = null;
        if (hasLimits) {
            final int readKB = in.readInt();
            if (readKB <= 0) {
                raiseBadProtocolError(
                    "Invalid ReadKB of TableLimits, it must be positive", in);
            }
            final int writeKB = in.readInt();
            if (writeKB <= 0) {
                raiseBadProtocolError(
                    "Invalid WriteKB of TableLimits, it must be positive", in);
            }
            final int storageMaxGB = in.readInt();
            if (storageMaxGB <= 0) {
                raiseBadProtocolError(
                    "Invalid StorageMaxGB of TableLimits, it must be positive",
                     in);
            }
            limits = new TableLimits(readKB, writeKB, storageMaxGB);
        }

        GetTableResponse response = null;
        try {
            // The second flag is read only when limits were present, because the short-circuit
            // keeps it from being consumed otherwise, which matches the wire layout.
            if (hasLimits && in.readBoolean()) {
                final String tableName = readNonNullEmptyString(in, "Table name");

                /*
                 * A table name and a statement must not both be set.
                 */
                if (statement != null) {
                    throw new
                        IllegalArgumentException("Table Request cannot have " +
                                                 "both table name and statement");
                }

                /* alter the table */
                logger.info("Alter table limits for table " +
                            tableName + ": " + limits, lc);
                response = TableUtils.alterTable(tenantId, tableName, null,
                                                 limits, tm, lc, authString, ac);
            } else {
                if (statement == null) {
                    throw new IllegalArgumentException("Table Request must " +
                        "have either statement or limits plus table name");
                }
                logger.info("TableOperation, statement: " + statement +
                            ", " + limits, lc);
                response = TableUtils.tableDdlOperation(tenantId, statement,
                                                        limits, tm, lc,
                                                        authString, ac);
            }
        } catch (RequestException re) {
            throw re;
        } catch (Throwable t) {
            // RequestExceptions keep their own codes. Every other throwable is wrapped, with
            // argument and query errors mapped to 4 and the rest to 125.
            int code = 125;
            if (t instanceof FaultException) {
                /* no specific error code for FaultException */
            }
            if (t instanceof IllegalArgumentException  ||
                t instanceof QueryException) {
                code = 4;
            }
            throw new RequestException(code, "TABLE_REQUEST: " +
                                       t.toString());
        }

        if (!response.getSuccess()) {
            throw new
                RequestException(response.getErrorCode(),
                                 response.getErrorString());
        }

        TableInfo info = response.getTableInfo();
        if (info != null) {
            tableCache.flushEntry(info.getTenantId(), info.getTableName());
        }

        writeSuccess(bbos);
        writeGetTableResponse(bbos, response);
        markTMOpSucceeded(startTime, MonitorStats.OperationType.TABLE_REQUEST,
                          1);
    }

    /**
     * Returns the read or write limit error code for a throughput limit
     * exception.
     */
    private int getErrorCode(ThroughputLimitException tle) {
        // A read rate over its limit takes precedence; for example, a read rate of 120 against 100
        // gives 50 even if writes are also over. Every other case returns 51.
        if (tle.getReadRate() > tle.getReadRateLimit()) {
            return 50;
        }
        return 51;
    }

    /**
     * Collapses the conditional variants into their family name for log and error messages. Codes
     * not listed read as UNKNOWN.
     */
    private String mapOpCode(OpCode code) {
        switch (code) {
        case PUT:
        case PUT_IF_ABSENT:
        case PUT_IF_PRESENT:
        case PUT_IF_VERSION:
            return "PUT";
        case DELETE:
        case DELETE_IF_VERSION:
            return "DELETE";
        case SCAN:
            return "SCAN";
        case INDEX_SCAN:
            return "INDEX_SCAN";
        case GET:
            return "GET";
        case QUERY:
            return "QUERY";
        case PREPARE:
            return "PREPARE";
        case WRITE_MULTIPLE:
            return "WRITE_MULTIPLE";
        case MULTI_DELETE:
            return "MULTI_DELETE";
        case TABLE_REQUEST:
            return "TABLE_REQUEST";
        case GET_TABLE:
            return "GET_TABLE";
        case GET_TABLE_USAGE:
            return "GET_TABLE_USAGE";
        case LIST_TABLES:
            return "LIST_TABLES";
        case GET_INDEXES:
            return "GET_INDEXES";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Generate an error response for a limits exception. Both error code and
     * message differ on the specific exception.
     */
    private void handleLimitException(ResourceLimitException rle) {
        int code;
        String msg = null;
        // Rethrowing inside the try dispatches on the exception's concrete type through the catch
        // clauses. The method never returns normally.
        try {
            throw rle;
        } catch (ThroughputLimitException tle) {
            code = getErrorCode(tle);
            final String fmt = "%s throughput rate exceeded for table " +
                rle.getTableName() + ". " +
                "Actual: %,d Units/Sec, Limit: %,d Units/Sec";
            // %,d adds grouping separators; a read rate of 1500 against a limit of 1000 ends with
            // "Actual: 1,500 Units/Sec, Limit: 1,000 Units/Sec".
            if (code == 50) {
                msg = String.format(fmt, "Read", tle.getReadRate(),
                                    tle.getReadRateLimit());
            } else {
                msg = String.format(fmt, "Write", tle.getWriteRate(),
                                    tle.getWriteRateLimit());
            }

        } catch (TableSizeLimitException tsle) {
            // Table size limits and unrecognised limit types leave msg null, so the exception's
            // own message is used.
            code = 52;
        } catch (IndexKeySizeLimitException iksle) {
            code = 6;
            msg = iksle.getMessage() + ": " +
                iksle.getIndexName() + " on " + iksle.getTableName();
        } catch (Exception ex) {
            code = 125;
        }
        throw new RequestException(code, "Operation failed with limit " +
                                   "exception: " +
                                   ((msg != null) ? msg : rle.getMessage()));
    }

    /**
     * Always throws error code 17. The optional context message becomes a prefix, and an
     * EOFException without a message is replaced by a readable text.
     */
    private void handleIOException(String message, IOException ioe) {
        final StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message).append(": ");
        }
        sb.append((ioe instanceof EOFException &&
                   ioe.getMessage() == null) ? "Reached end of input stream" :
                  ioe.getMessage());
        throw new RequestException(17,
                                   sb.toString());
    }

    /**
     * Logs a request exception, depending on its error code.
     */
    private void logRequestException(RequestException re, LogContext lc) {
        // Codes 1 and 125 and protocol errors are logged as warnings, the table limit codes only
        // at FINE, and every other code is not logged here.
        switch (re.getErrorCode()) {
        case 1:
        case 125:
            logger.warning("Unknown error code or operation: " +
                           re.toString(), lc);
            break;
        case 17:
            logger.warning("Bad protocol message: " + re.getMessage(), lc);
            break;
        /* table limit errors */
        case 50:
        case 51:
        case 52:
            if (logger.isLoggable(Level.FINE, lc)) {
                logger.fine("Table limit exception: " + re.getMessage(), lc);
            }
            break;
        }
    }

    /******* BEGIN stats interface **********/

    private void markOpStart() {
        // Each stats helper does nothing when stats is null.
        if (stats != null) {
            stats.markOpStart();
        }
    }

    /**
     * Data operations report a record count and read and write KB; tenant-manager operations use
     * markTMOpSucceeded, which takes only a count.
     */
    private void markDataOpSucceeded(long startTime,
                                     MonitorStats.OperationType type,
                                     int dataOpCount,
                                     int readKB,
                                     int writeKB) {
        if (stats != null) {
            stats.markDataOpSucceeded(startTime, type, dataOpCount,
                                      readKB, writeKB);
        }
    }

    private void markOpFailed(MonitorStats.OperationType type,
                              int failureType) {
        if (stats != null) {
            stats.markOpFailed(type, failureType);
        }
    }

    private void markTMOpSucceeded(long startTime,
                                   MonitorStats.OperationType type,
                                   int tmOpCount) {
        if (stats != null) {
            stats.markTMOpSucceeded(startTime, type, tmOpCount);
        }
    }

    /**
     * op is null when decoding failed before the op code was read.
     */
    private MonitorStats.OperationType getOpType(OpCode op) {
        if (op == null) {
            return MonitorStats.OperationType.UNKNOWN;
        }
        MonitorStats.OperationType type = opCodeMap.get(op);
        if (type == null) {
            return MonitorStats.OperationType.UNKNOWN;
        }
        return type;
    }

    /******* END stats interface **********/

    private FullHttpResponse invalidRequest(ChannelHandlerContext ctx,
                                            HttpHeaders headers,
                                            String msg,
                                            int errorCode,
                                            CharSequence requestId,
                                            LogContext lc) {
        // Logs the rejection with the channel's remote address and any x-real-ip and
        // x-forwarded-for values, then answers with the given code through createErrorResponse.
        final CharSequence realIp =
                headers.get("x-real-ip");
        final CharSequence forwardedFor =
                headers.get("x-forwarded-for");

        final String remoteAddr = ctx.channel().remoteAddress().toString();
        final StringBuilder sb = new StringBuilder();
        sb.append(msg);
        sb.append(", remote address=").append(remoteAddr);

        if (realIp != null) {
            sb.append(", ").append("x-real-ip")
                    .append("=").append(realIp);
        }

        if (forwardedFor != null) {
            sb.append(", ").append("x-forwarded-for")
                    .append("=").append(forwardedFor);
        }
        logger.info(sb.toString(), lc);
        return createErrorResponse(ctx, msg, errorCode, requestId);
    }

    /**
     * Builds a body holding just the error code byte and the message, under HTTP 200 and with the
     * same headers as a normal reply. The request id header falls back to an empty string because
     * invalidRequest is also called when that header is missing.
     */
    private FullHttpResponse createErrorResponse(ChannelHandlerContext ctx,
                                                 String msg,
                                                 int errorCode,
                                                 CharSequence requestId) {
        ByteBuf buffer = ctx.alloc().directBuffer();
        ByteOutputStream bbos = new ByteOutputStream(buffer);
        // A write failure is ignored, and the response carries whatever was written.
        try {
            bbos.writeByte((byte) errorCode);
            writeString(bbos, msg);
        } catch (IOException e) {
            /* ignored */
        }
        final FullHttpResponse resp = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            HttpResponseStatus.OK,
            buffer);
        resp.headers()
                .set("Content-Type", "application/octet-stream")
                .setInt("Content-Length",
                        buffer.readableBytes())
                .set("x-nosql-request-id",
                     (requestId == null) ? "" : requestId)
                .set("keep-alive", KEEP_ALIVE_PARAMS);
        return resp;
    }

    /**
     * Returns 125 for every exception; the public handleRequest uses it for failures that escaped
     * the inner handling.
     */
    private int mapExceptionToErrorCode(Exception e) {
        return 125;
    }

    /**
     * These four ops carry no table name in the header. Query and prepare take it from the
     * statement, table requests from their own fields, and listing needs none.
     */
    private static boolean opHasTableName(OpCode op) {
        switch (op) {
        case QUERY:
        case PREPARE:
        case TABLE_REQUEST:
        case LIST_TABLES:
            return false;
        default:
            break;
        }
        return true;
    }

    /**
     * Perform cloud-specific checks -- currently not allowing an ordered
     * result unless the query is single-partition, and disallowing group by
     * expressions over multiple shards or partitions unless they contain the
     * complete shard key.
     * Throw IllegalArgumentException if the query isn't allowed. This will
     * cause an error code of 4 to be returned.
     */
    private void checkQuery(PreparedStatementImpl stmt) {
        QueryControlBlock qcb = stmt.getQCB();
        if (qcb.hasSort() &&
            (stmt.getDistributionKind() !=
             PreparedStatementImpl.DistributionKind.SINGLE_PARTITION)) {
            throw new IllegalArgumentException("Order-by query based on all " +
                                               "shards or partitions scan is " +
                                               "not supported " +
                                               "on cloud");
        }
        if (qcb.hasGroupBy()) {
            DistributionKind distributionKind = stmt.getDistributionKind();
            // Group by is allowed when the plan targets a single partition, when there are no
            // group-by expressions, or when those expressions contain the complete shard key.
            if ((distributionKind !=
                 PreparedStatementImpl.DistributionKind.SINGLE_PARTITION) &&
                qcb.hasGroupByExpr() &&
                (qcb.getGroupByExprCompleteShardKey() == false)) {

                throw new IllegalArgumentException("Query with group by " +
                    "expression(s) that not contain completed shard key " +
                    "fields of the target table is not supported on cloud");
            }
        }
    }

    /**
     * Accepts any version up to the proxy's version 1. A driver sending 2 gets an IOException,
     * which handleRequest turns into error code 17. The caller has already rejected values of 0 or
     * less.
     */
    private void checkSerialVersion(int driverSerialVersion)
        throws IOException {

        final short proxySerialVersion = 1;

        if (driverSerialVersion > proxySerialVersion) {
            final String errMsg = "Invalid driver serial version " +
                driverSerialVersion + ", proxy serial version is " +
                proxySerialVersion;
            throw new IOException(errMsg);
        }
    }

    /**
     * Used by get and scan, where reported capacity and the read limit follow the requested
     * consistency.
     */
    private boolean isAbsolute(ReadOptions options) {
        return (options.getConsistency() == Consistency.ABSOLUTE);
    }

    /*
     * Table access info for cloud prepare: the number of tables (always 1),
     * the name of the table on which the query is executed and the
     * operation type.
     */
    private void writeTableAccessInfo(ByteOutputStream out,
                                      TableUtils.PrepareCB cbInfo)
        throws IOException {

        // The count is always one; deserializePreparedQuery rejects any other count.
        out.writeByte(1);
        writeString(out, cbInfo.getTableName());
        if (cbInfo.getOperation() == QueryOperation.UPDATE) {
            out.writeByte(QUERY_TYPE_UPDATE);
        } else {
            out.writeByte(QUERY_TYPE_SELECT);
        }
    }

    /**
     * Starts from the store connectivity status reported by the table cache. For an
     * SCTenantManager the SC status replaces it when its ordinal is higher, so the higher-ordinal
     * status of the two is returned. Both checks can add messages to errors.
     */
    @Override
    public HealthStatus checkStatus(List<String> errors) {
        HealthStatus result = tableCache.checkStoreConnectivity(errors, logger);

        /*
         * If tm is an SCTenantManager, also check the SC connectivity. If it
         * is "less" healthy set result to the SC result.
         */
        if (tm instanceof SCTenantManager) {
            final HealthStatus scStatus =
                ((SCTenantManager)tm).checkSCConnectivity(errors);
            if (scStatus.ordinal() > result.ordinal()) {
                result = scStatus;
            }
        }
        return result;
    }

    /**
     * Reads the current and old salts from the wallet as chars and converts them with getBytes.
     * Without the wallet directory or a current salt entry, salt stays null, and prepared queries
     * are then neither hashed nor verified.
     */
    private void initSalt() {
        File walletDir =
                Paths.get("/var/lib/andc/config",
                          "security/login.wallet").toFile();

        if (!walletDir.exists()) {
            logger.info("No wallet at " +  walletDir +
                        ", there will be no hash on prepared queries");
            return;
        }
        logger.info("Using wallet at " + walletDir);

        char[] csalt = SecurityUtils.getSecret(walletDir.toString(),
                                               saltAlias);
        char[] osalt = SecurityUtils.getSecret(walletDir.toString(),
                                               oldSaltAlias);
        if (csalt != null) {
            logger.info("Found salt value in wallet");
            salt = getBytes(csalt);
        } else {
            logger.info("Unable to find salt for alias " + saltAlias +
                        " in wallet");
        }
        if (osalt != null) {
            oldSalt = getBytes(osalt);
            logger.info("Found old salt value in wallet");
        }
    }

    /**
     * Closes the stores this service opened.
     */
    void close() {
        tableCache.close();
    }

    /**
     * Keeps only the low eight bits of each char, so the result has one byte per input char.
     */
    private byte[] getBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i ++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * TableCache wrapper that connects to proxy stats.
     */
    private class ProxyTableCache extends TableCache {
        /**
         * Template config set by the service constructor; when null, each store gets a new config
         * built from its name and hosts.
         */
        private KVStoreConfig kvConfig;

        /**
         * Registers each newly opened store with stats under its store name; beforeStoreClose
         * removes it again. Neither does anything when stats is null.
         */
        protected void afterStoreOpen(String storeName, KVStore store) {
            if (stats != null) {
                stats.register(storeName, store);
            }
        }

        protected void beforeStoreClose(String storeName) {
            if (stats != null) {
                stats.unregister(storeName);
            }
        }

        @Override
        public StoreInfo getStoreInfo(String tenantId,
                                      String tableName,
                                      LogContext lc) {
            // Queries the tenant manager as the internal subject. An error code of 0 means
            // success. Any other code is rethrown with that code and the response text, and a null
            // response gets code 2.
            GetStoreResponse response = tm.getStoreInfo(tenantId, tableName, lc,
                                                        CloudSubject.INTERNAL);
            if ((response != null) &&
                response.getErrorCode() == 0) {
                return new StoreInfo(response.getStoreName(),
                                     response.getHelperHosts());
            }

            final String msg = "Database not found for table, " + tableName;
            if (response != null) {
                throw new RequestException(response.getErrorCode(),
                                           msg + ": " + response.getErrorString());
            }
            throw new RequestException(2, msg);
        }

        /**
         * Always throws with code 2 after logging at FINE.
         */
        @Override
        public void tableNotFound(String tenantId,
                                  String tableName,
                                  LogContext lc) {
            final String msg = "Table not found: " + tableName;
            logger.fine(msg, lc);
            throw new RequestException(2, msg);
        }

        @Override
        public void storeNotFound(String tenantId,
                                  String tableName,
                                  String storeName,
                                  LogContext lc) {
            final String msg = "Database not found for table: " +
                          tableName + ": " + storeName;
            throw new RequestException(2, msg);
        }

        /**
         * Use any configured KVStoreConfig as a template for creating the
         * config. If this instance isn't set, create a new instance.
         */
        @Override
        public KVStoreConfig getStoreConfig(String storeName,
                                            String[] helperHosts) {
            // Cloning leaves the template unchanged for later stores. The store name and helper
            // hosts are then set on the copy in both cases.
            final KVStoreConfig kvconfig = (kvConfig != null) ?
                      kvConfig.clone() :
                      new KVStoreConfig(storeName, helperHosts);
            kvconfig.setStoreName(storeName);
            kvconfig.setHelperHosts(helperHosts);

            /*
             * If a large set of threads is configured, make the shared
             * RequestLimit more sensible, using the defaults else.
             */
            if (numRequestThreads > 100) {
                // With more than 100 request threads, for example 200, the limit is built from 200
                // together with 90 and 80. Smaller counts keep the config's existing request
                // limit.
                kvconfig.setRequestLimit(
                    new RequestLimitConfig(numRequestThreads, 90, 80));
            }
            return kvconfig;
        }
    }
}
