/*
 * Delivers a message to a websocket account, either by writing to the channel held in this process
 * or by forwarding the request over HTTP to the cluster node that holds the account. push
 * validates the request, then tries in turn a token-authorised local push, a local online session,
 * a single-node local push, and finally a Redis lookup of the account's node followed by
 * redirectPush. A forwarded request carries a short-lived single-use token kept in Redis. The
 * receiving node consumes it in checkToken and pushes locally, so a forwarded request is never
 * forwarded again.
 */
package com.syrizo.scrm.websocket.service.impl;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.model.WebSocketServerNode;
import com.syrizo.scrm.websocket.service.HostService;
import com.syrizo.scrm.websocket.service.WsPushService;
import com.syrizo.scrm.websocket.service.WsPushServiceFeign;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;
import com.syrizo.scrm.websocket.service.dto.WsPushReq;
import com.syrizo.scrm.websocket.service.dto.WsRestResponse;
import com.syrizo.scrm.websocket.session.RedisSessionManager;
import com.syrizo.scrm.websocket.session.SessionManager;

import feign.Feign;
import feign.Target;
import feign.codec.Decoder;
import feign.codec.Encoder;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service("wsPushService")
@Import(FeignClientsConfiguration.class)
public class WsPushServiceImpl implements WsPushService {

    private static final Logger log = LoggerFactory.getLogger(WsPushServiceImpl.class);
    @Autowired
    private HostService hostService;

    @Autowired
    private RedisSessionManager redisSessionManager;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    @Value("${websocket.token.prefix:ws-push-token:}")
    private String tokenPrefix;

    private String getTokenKey(String token) {
        return redisPrefix + tokenPrefix + token;
    }

    /**
     * Base URL template filled with a node's ip and port; the resulting URI is passed on each call
     * because the Feign client has no fixed target.
     */
    private static final String HTTP_BASE = "http://%s:%d";

    private final WsPushServiceFeign client;


    /**
     * Builds the Feign client against Target.EmptyTarget, which has no base URL, so every
     * WsPushServiceFeign call must supply the destination URI as an argument, as redirectPush
     * does.
     */
    @Autowired
    public WsPushServiceImpl(Encoder encoder, Decoder decoder) {
        client = Feign.builder().encoder(encoder).decoder(decoder)
                .target(Target.EmptyTarget.create(WsPushServiceFeign.class));
    }

    @Override
    public WsRestResponse<String> push(WsPushReq request) {
        log.info("push request: {}", request);

        if (request == null) {
            log.info("request is null");
            return new WsRestResponse().code(400L).msg("request is null");
        }

        if (StringUtils.isBlank(request.getAccount())) {
            log.info("account is blank");
            return new WsRestResponse().code(400L).msg("account is blank");
        }

        if (request.getMessage() == null) {
            log.info("message is null");
            return new WsRestResponse().code(400L).msg("message is null");
        }

        // Looked up once because several paths below push to it; it may be null, which innerPush
        // answers with the offline bad-request response.
        WebSocketClientSession session = SessionManager.getInstance().getSession(request.getAccount());

        if (StringUtils.isNotBlank(request.getToken())) {
            log.info("token is not blank");
            // A token means another node forwarded the request; a valid token is consumed and the
            // message is pushed locally with no further routing, even if the account has no
            // session here.
            if (this.checkToken(request.getToken().trim())) {
                return innerPush(session, request.getMessage());
            }
            return new WsRestResponse().code(401L).msg("无效的推送令牌");
        }

        // 本地有会话，直接推送
        if (SessionManager.getInstance().isOnline(request.getAccount())) {
            log.info("{} is online", request.getAccount());
            return innerPush(session, request.getMessage());
        }

        // 单节点部署，直接本地推送
        if (hostService.nodeCount() <= 1) {
            log.info("server node count <= 1, ignore redirect");
            return innerPush(session, request.getMessage());
        }
        //多机部署，查询用户是否hold在其他节点，是则发送请求到对应的节点
        try {
            String account = request.getAccount();
            // The Redis hash records which node last registered the account; a missing entry means
            // no node holds it.
            WebSocketClientSession cachedSession = redisSessionManager.getSession(account);

            if (cachedSession == null) {
                log.warn("根据account:{}未获取到cachedSession", account);
                return new WsRestResponse().badRequest().msg("用户不在线");
            }

            WebSocketServerNode serverNode = hostService.getServerNode(cachedSession.getServerId());
            // serverNode为空，证明已下线
            if (serverNode == null) {
                log.warn("serverNode is null, session:{}", cachedSession);
                return new WsRestResponse().badRequest().msg("用户不在线");
            }
            // The cached record carries this process's own server id even though the local online
            // check failed, so the push goes to the local session rather than forwarding to
            // itself.
            if (SessionManager.WEB_SOCKET_SERVER_ID.equals(cachedSession.getServerId())) {
                return innerPush(session, request.getMessage());
            }
            return redirectPush(serverNode, request);
        } catch (Exception e) {
            // Any failure in the Redis lookup, node lookup or remote call ends as a 500 response
            // instead of propagating.
            log.error("remoteInvoke with error", e);
            return new WsRestResponse(500L, "发送失败", "");
        }
    }

    /**
     * Stores a random UUID under its token key with a 10-second expiry, so a forwarded request
     * must reach the target node within that window.
     */
    private String createToken() {
        String token = UUID.randomUUID().toString();
        String tokenKey = getTokenKey(token);
        redisTemplate.opsForValue().set(tokenKey, "1", 10L, TimeUnit.SECONDS);
        return token;
    }

    /**
     * A token is accepted only if its key still holds a non-blank value; the key is then deleted
     * so the same token cannot authorise a second push.
     */
    private boolean checkToken(String token) {
        String tokenKey = getTokenKey(token);
        String value = redisTemplate.opsForValue().get(tokenKey);
        if (StringUtils.isBlank(value)) {
            return false;
        }
        redisTemplate.delete(tokenKey);
        return true;
    }

    private WsRestResponse<String> redirectPush(WebSocketServerNode serverNode, WsPushReq request) {
        log.info("redirect push, serverNode={}, request={}", serverNode, request);

        String url = String.format(HTTP_BASE, serverNode.getIp(), serverNode.getPort());
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            log.error("构造URI失败, url={}", url, e);
            return new WsRestResponse(500L, "系统异常", "");
        }
        // Sets the token on the caller's own request object, so the forwarded body carries a fresh
        // token that the target node consumes in checkToken.
        request.setToken(createToken());
        return client.push(uri, request);
    }

    private WsRestResponse<String> innerPush(WebSocketClientSession session, WebSocketMessageDto message) {

        log.info("receive push message={}, session={}", message, session);
        // A session that reports itself invalid is treated the same as a missing one and is not
        // written to.
        if (session == null || !session.isValid()) {
            log.warn("session is null or invalid, session:{}", session);
            return new WsRestResponse().badRequest().msg("用户不在线");
        }

        // The message is serialised to JSON and sent as one text frame; writeAndFlush is
        // asynchronous, so the ok returned below only means the write was queued, and a failed
        // write is just logged by the listener.
        ChannelFuture future = session.getChannel().writeAndFlush(new TextWebSocketFrame(JacksonUtil.obj2Str(message)));
        future.addListener((ChannelFutureListener) channelFuture -> {
            if (!channelFuture.isSuccess()) {
                log.error("Push to account={} failed.", session.getAccount(), channelFuture.cause());
            }
        });
        return WsRestResponse.ok("");
    }
}
