/*
 * Runs a Netty HTTP server that answers each request either with a JSON health report or with the
 * reply of the first Service that accepts its path. Construction validates the config and builds
 * the data service, the executor groups and one listener per nonzero port. When monitor stats are
 * on, it also starts a daemon thread that logs MonitorStats.report every 60 seconds. A failure
 * while binding is undone through shutdown, which also releases the ports, threads, access checker
 * and stores at normal stop. Each connection's pipeline decodes and aggregates requests for
 * RequestHandler, which runs them on the I/O thread or on the request group.
 */
package oracle.nosql.proxy.http;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;

import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.kv.impl.util.sklogger.SkLogger;
import oracle.kv.util.http.LogControl;
import oracle.kv.util.http.Service;
import oracle.nosql.proxy.MonitorStats;
import oracle.nosql.proxy.sc.TenantManager;
import oracle.nosql.proxy.security.AccessChecker;
import oracle.nosql.util.JsonUtils;
import oracle.nosql.util.ph.HealthStatus;
import oracle.nosql.util.proxy.HttpConstants;

/**
 * The proxy's HTTP server. It listens on the HTTP port and, when one is
 * given, on the HTTPS port with the certificate from the JVM's key-store
 * settings (javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword), and
 * hands each request to the service that accepts its path. GET on
 * {@link HttpConstants#HEALTH_PATH} answers the proxy's health as JSON:
 * {"status": GREEN|YELLOW|RED, "errors": [...]}.
 */
public final class Proxy {

    /** Interval at which the monitor stats are logged */
    private static final long STATS_INTERVAL_SEC = 60;

    /** Largest request the aggregator accepts */
    private static final int MAX_CONTENT_LENGTH = 32 * 1024 * 1024;

    private final SkLogger logger;
    private final AccessChecker ac;
    private final ProxyDataService dataService;
    private final List<Service> services;
    /* null unless monitor stats are enabled */
    final MonitorStats stats;
    private final EventLoopGroup acceptGroup;
    private final EventLoopGroup ioGroup;
    /**
     * null when numRequestThreads is 0; requests then run on the I/O thread that read them.
     */
    private final EventExecutorGroup requestGroup;
    /**
     * Every bound server channel, closed by shutdown; a failed start may leave only the first one
     * here.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Set only after both listeners are bound, so shutdown from a failed start finds it null.
     */
    private ScheduledExecutorService statsReporter;

    /**
     * Starts a proxy without a config file.
     *
     * @param idleReadTimeout seconds a connection may stay without a read
     * before it is closed, 0 for no limit
     */
    public static Proxy initialize(int httpPort,
                                   int httpsPort,
                                   int numRequestThreads,
                                   int numAcceptThreads,
                                   int idleReadTimeout,
                                   boolean monitorStatsEnabled,
                                   TenantManager tm,
                                   AccessChecker ac) {
        // Null logger and log control make the other initialize pick its defaults.
        return initialize(new Config(httpPort, httpsPort, numRequestThreads,
                                     numAcceptThreads, idleReadTimeout,
                                     monitorStatsEnabled),
                          tm, ac, null, null);
    }

    /**
     * Starts a proxy.
     *
     * @param logger the logger, null for the proxy's default one
     * @param logControl the per-tenant log control, null for the default
     * @throws IllegalArgumentException if the config is not valid
     */
    public static Proxy initialize(Config config,
                                   TenantManager tm,
                                   AccessChecker ac,
                                   SkLogger logger,
                                   LogControl logControl) {
        // Checked before any thread or socket exists, so an invalid config leaves nothing to
        // release.
        config.validate();
        return new Proxy(config, tm, ac,
                         (logger != null) ? logger :
                         new SkLogger(Logger.getLogger("oracle.nosql.proxy")),
                         (logControl != null) ? logControl :
                         new LogControl());
    }

    private Proxy(Config config,
                  TenantManager tm,
                  AccessChecker ac,
                  SkLogger logger,
                  LogControl logControl) {
        this.logger = logger;
        this.ac = ac;
        logger.info("Proxy config: " + config);
        ac.setLogger(logger);
        stats = config.monitorStatsEnabled ? new MonitorStats() : null;
        if (stats != null) {
            ac.enableStats(stats);
        }
        final int numRequestThreads = config.getNumRequestThreads();
        dataService = new ProxyDataService(logger, tm, ac, stats,
                                           numRequestThreads,
                                           config.getKVStoreConfig(),
                                           logControl);
        // Routing and the health check both walk this list, in order.
        services = Collections.singletonList(dataService);

        acceptGroup = new MultiThreadIoEventLoopGroup(
            config.getNumAcceptThreads(), NioIoHandler.newFactory());
        // No thread count given, so Netty picks its default.
        ioGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        requestGroup = (numRequestThreads > 0) ?
            new DefaultEventExecutorGroup(numRequestThreads) : null;
        try {
            // A port of 0 means no listener of that kind.
            if (config.getHttpPort() != 0) {
                listen(config.getHttpPort(), null,
                       config.getIdleReadTimeout());
            }
            if (config.getHttpsPort() != 0) {
                listen(config.getHttpsPort(), serverSslContext(),
                       config.getIdleReadTimeout());
            }
        } catch (Exception e) {
            // Releases the groups and any listener already bound. An IllegalArgumentException,
            // such as the missing key-store property, passes through as is; anything else becomes
            // an IllegalStateException.
            shutdown();
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            throw new IllegalStateException("Proxy cannot start: " + e, e);
        }
        if (stats != null) {
            statsReporter = Executors.newSingleThreadScheduledExecutor(r -> {
                final Thread t = new Thread(r, "ProxyStatsReporter");
                // Daemon, so the reporter alone never keeps the JVM running.
                t.setDaemon(true);
                return t;
            });
            // First report after 60 seconds, then every 60 seconds; the task only reads the
            // counters.
            statsReporter.scheduleAtFixedRate(
                () -> logger.info("Proxy stats: " + stats.report()),
                STATS_INTERVAL_SEC, STATS_INTERVAL_SEC, TimeUnit.SECONDS);
        }
        logger.info("Proxy started");
    }

    /**
     * Binds a listener on a port, with TLS when sslContext is not null.
     */
    private void listen(int port, SslContext sslContext, int idleReadTimeout)
        throws InterruptedException {
        final ServerBootstrap b = new ServerBootstrap()
            .group(acceptGroup, ioGroup)
            .channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    final ChannelPipeline p = ch.pipeline();
                    // TLS goes first so every later handler sees decrypted bytes.
                    if (sslContext != null) {
                        p.addLast(sslContext.newHandler(ch.alloc()));
                    }
                    if (idleReadTimeout > 0) {
                        // Closes a connection idle for this many seconds; the resulting exception
                        // reaches RequestHandler.exceptionCaught.
                        p.addLast(new ReadTimeoutHandler(idleReadTimeout));
                    }
                    p.addLast(new HttpServerCodec());
                    // Joins a message's parts into one FullHttpRequest; requests over 32 MB never
                    // reach RequestHandler.
                    p.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
                    p.addLast(new RequestHandler());
                }
            });
        // sync blocks until the port is bound and throws if binding fails, which the constructor
        // turns into a shutdown.
        channels.add(b.bind(port).sync().channel());
        logger.info("Proxy listening on port " + port +
                    (sslContext != null ? " (HTTPS)" : ""));
    }

    /**
     * Builds the server's TLS context from the JVM's key-store settings.
     */
    private static SslContext serverSslContext() throws Exception {
        final String keyStore = System.getProperty("javax.net.ssl.keyStore");
        if (keyStore == null) {
            throw new IllegalArgumentException(
                "httpsPort requires the javax.net.ssl.keyStore property");
        }
        final char[] password =
            System.getProperty("javax.net.ssl.keyStorePassword", "")
            .toCharArray();
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the key store and its keys; the store type is taken from the
        // file.
        kmf.init(KeyStore.getInstance(new File(keyStore), password),
                 password);
        return SslContextBuilder.forServer(kmf).build();
    }

    /**
     * Closes the listeners, the access checker and the stores.
     */
    public void shutdown() {
        if (statsReporter != null) {
            // shutdownNow stops further reports at once instead of waiting for the next period.
            statsReporter.shutdownNow();
        }
        for (Channel ch : channels) {
            // Listeners close first so no new connection arrives while the threads stop.
            ch.close().syncUninterruptibly();
        }
        // Quiet period 0 and at most 1 second of waiting per group.
        acceptGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        ioGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        if (requestGroup != null) {
            requestGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
        // The access checker and the stores close only after every group is told to stop.
        ac.close();
        dataService.close();
        logger.info("Proxy shut down");
    }

    /**
     * Returns the worst status of the services and the access checker,
     * adding their errors to the list.
     */
    private HealthStatus checkHealth(List<String> errors) {
        // Starts from the access checker's status; a service whose status has a higher ordinal
        // replaces it, so a later HealthStatus constant counts as worse.
        HealthStatus result = ac.checkConnectivity(errors, logger);
        for (Service s : services) {
            final HealthStatus status = s.checkStatus(errors);
            if (status.ordinal() > result.ordinal()) {
                result = status;
            }
        }
        return result;
    }

    private FullHttpResponse health() {
        final List<String> errors = new ArrayList<>();
        final ObjectNode node = JsonUtils.createObjectNode();
        // checkHealth runs before the array is created, but the errors it added are copied into it
        // next.
        node.put("status", checkHealth(errors).name());
        errors.forEach(node.putArray("errors")::add);
        // Always 200 OK, even for RED; the status lives only in the body, e.g.
        // {"status":"YELLOW","errors":["..."]}, with an empty array when all is well.
        final FullHttpResponse resp = new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
            Unpooled.copiedBuffer(node.toString(), StandardCharsets.UTF_8));
        resp.headers().set(HttpHeaderNames.CONTENT_TYPE,
                           HttpHeaderValues.APPLICATION_JSON);
        return resp;
    }

    /**
     * Hands each request to the service that accepts its path.
     */
    private class RequestHandler
        extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx,
                                    FullHttpRequest request) {
            // Without a request group the request is handled on the I/O thread, which then reads
            // nothing else until the reply is written.
            if (requestGroup == null) {
                handle(ctx, request);
                return;
            }
            /* off the I/O thread; the request is released when handled */
            request.retain();
            // SimpleChannelInboundHandler releases the request once channelRead0 returns, so the
            // retain above keeps its buffer alive for this task, and the finally drops that extra
            // count.
            requestGroup.execute(() -> {
                try {
                    handle(ctx, request);
                } catch (RuntimeException e) {
                    // A runtime failure on a request thread closes the connection, as an
                    // I/O-thread failure does.
                    exceptionCaught(ctx, e);
                } finally {
                    request.release();
                }
            });
        }

        private void handle(ChannelHandlerContext ctx,
                            FullHttpRequest request) {
            // Only the path counts; the query string is dropped before matching.
            final String path = new QueryStringDecoder(request.uri()).path();
            FullHttpResponse resp = null;
            // The health path is matched before any service, so no service can take it over.
            if (path.equals(HttpConstants.HEALTH_PATH)) {
                resp = health();
            } else {
                for (Service s : services) {
                    // The first service that accepts the path handles the request, and later ones
                    // are not asked.
                    if (s.lookupService(path)) {
                        resp = s.handleRequest(request, ctx,
                                               new LogContext());
                        break;
                    }
                }
            }
            if (resp == null) {
                // Nothing matched, or the service returned null: an empty 404.
                resp = new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            }
            // Content length comes from the readable bytes of the reply.
            HttpUtil.setContentLength(resp, resp.content().readableBytes());
            if (HttpUtil.isKeepAlive(request)) {
                ctx.writeAndFlush(resp);
            } else {
                // Without keep-alive the connection closes once the reply is written.
                ctx.writeAndFlush(resp)
                   .addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx,
                                    Throwable cause) {
            // Logged only at fine level, since read timeouts and dropped connections end up here
            // as well.
            logger.fine("Proxy connection closed: " + cause);
            ctx.close();
        }
    }
}
