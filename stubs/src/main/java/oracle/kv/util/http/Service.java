/* Store client stand-in: a service that the server hands requests. */
package oracle.kv.util.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.util.List;

import oracle.kv.impl.util.contextlogger.LogContext;
import oracle.nosql.util.ph.HealthStatus;

public interface Service {

    FullHttpResponse handleRequest(FullHttpRequest request,
                                   ChannelHandlerContext ctx,
                                   LogContext lc);

    boolean lookupService(String path);

    HealthStatus checkStatus(List<String> errors);
}
