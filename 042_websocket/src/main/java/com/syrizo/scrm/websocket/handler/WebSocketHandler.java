/*
 * Netty inbound handler that turns an HTTP upgrade request into a WebSocket connection, then
 * parses each text frame as JSON into a WebSocketMessageDto and passes it to the MessageDispatcher
 * singleton. Requests whose Upgrade header is not exactly websocket get a 400 reply instead of a
 * handshake. When a channel goes inactive, its session in the SessionManager singleton is marked
 * invalid and unregistered, so sign-in state lasts only as long as the connection.
 */
package com.syrizo.scrm.websocket.handler;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.websocket.message.MessageDispatcher;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;
import com.syrizo.scrm.websocket.session.SessionManager;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebSocketHandler extends ChannelInboundHandlerAdapter {

    public static final String UPGRADE_HEADER_KEY = "Upgrade";

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Looked up before unRegister, because afterwards the channel no longer maps to a session;
        // the same reference is logged below and may be null.
        WebSocketClientSession session = SessionManager.getInstance().getSession(ctx.channel());
        // channels that never signed in have no session
        if (session != null) {
            session.setValid(false);
        }
        SessionManager.getInstance().unRegister(ctx.channel());
        log.info("session invalid {}", session);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Upgrade requests and text frames are consumed here and released in finally, so neither
        // reaches later handlers; failures are logged and not rethrown, and the channel stays
        // open.
        if (msg instanceof FullHttpRequest) {
            try {
                handleHttpRequest(ctx, (FullHttpRequest) msg);
            } catch (Exception e) {
                log.error("Failed handling http request", e);
            } finally {
                ReferenceCountUtil.release(msg);
            }
        } else if (msg instanceof TextWebSocketFrame) {
            try {
                TextWebSocketFrame data = (TextWebSocketFrame) msg;
                WebSocketMessageDto webSocketMessageDto = JacksonUtil.str2Obj(data.text(), WebSocketMessageDto.class);
                // Until a context refresh has set the dispatcher, getInstance returns null and
                // this call throws, which ends in the log line below.
                MessageDispatcher.getInstance().handleMessage(webSocketMessageDto,ctx);
            } catch (Exception e) {
                log.error("Failed handling text", e);
            } finally {
                ReferenceCountUtil.release(msg);
            }
        } else {
            // Any other message type is passed on unreleased, so the next handler owns its
            // reference count.
            super.channelRead(ctx, msg);
        }
    }

    private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
        if (validateHttpRequest(fullHttpRequest)) {
            // No subprotocols and no extensions are accepted; newHandshaker returns null when the
            // client's WebSocket version is not supported, and that case gets the standard
            // unsupported-version reply.
            WebSocketServerHandshakerFactory webSocketServerHandshakerFactory = new WebSocketServerHandshakerFactory("ws://localhost:8066/", null, false);
            WebSocketServerHandshaker webSocketServerHandshaker = webSocketServerHandshakerFactory.newHandshaker(fullHttpRequest);
            if (webSocketServerHandshaker == null) {
                WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            } else {
                webSocketServerHandshaker.handshake(ctx.channel(), fullHttpRequest);
            }
        } else {
            sendHttpResponse(ctx, fullHttpRequest, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
        }
    }

    private boolean validateHttpRequest(FullHttpRequest fullHttpRequest) {
        HttpHeaders httpHeaders = fullHttpRequest.headers();
        // Plain equals, so the match is case-sensitive: Upgrade: WebSocket is rejected with 400,
        // and a missing header gives null and false.
        return "websocket".equals(httpHeaders.get(WebSocketHandler.UPGRADE_HEADER_KEY));
    }

    private void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, FullHttpResponse fullHttpResponse) {
        if (HttpUtil.isKeepAlive(req)) {
            fullHttpResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderNames.CONNECTION);
        }
        ChannelFuture future = ctx.writeAndFlush(fullHttpResponse);
        if (!HttpUtil.isKeepAlive(req)) {
            try {
                // Without keep-alive, the write is awaited before closing so the response is not
                // cut off; sync blocks the calling thread until the write completes.
                future.sync();
                ctx.close();
            } catch (InterruptedException e) {
                log.error("Interrupted!",e);
                // Restores the interrupt flag after catching the exception; in this case the
                // channel is not closed.
                Thread.currentThread().interrupt();
            }
        }
    }
}
