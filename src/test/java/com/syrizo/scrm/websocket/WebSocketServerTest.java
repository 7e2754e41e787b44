/*
 * Connects real WebSocket clients to the server on the configured port and drives its JSON command
 * protocol. Sign-in (cmd 1) is answered with 2, ping (5) with 6 and subscribe (3) with 4, and a
 * push arrives under the command number it was sent with. After each step the test checks the
 * in-memory `SessionManager` and `SubscribeManager` singletons and the Redis-backed session store.
 * Frames from every client opened by an instance land in one queue, which `next()` drains in
 * arrival order. Two more tests cover a newer connection outliving an older one for the same
 * account, and an unregister that leaves alone a Redis entry naming another host.
 */
package com.syrizo.scrm.websocket;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.websocket.model.WebSocketClientSession;
import com.syrizo.scrm.websocket.service.WsPushService;
import com.syrizo.scrm.websocket.service.WsSessionService;
import com.syrizo.scrm.websocket.service.dto.WebSocketMessageDto;
import com.syrizo.scrm.websocket.service.dto.WsPushReq;
import com.syrizo.scrm.websocket.session.RedisSessionManager;
import com.syrizo.scrm.websocket.session.SessionManager;
import com.syrizo.scrm.websocket.session.SubscribeManager;
import java.net.URI;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

@SpringBootTest(classes = Main.class)
class WebSocketServerTest {

    @Value("${websocket.port}")
    private int port;
    @Autowired
    private WsPushService wsPushService;
    @Autowired
    private WsSessionService wsSessionService;
    @Autowired
    private RedisSessionManager redisSessionManager;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    /**
     * The Redis prefix followed by the `sessionKey.account` property, which defaults to
     * "ws-session-account".
     */
    @Value("${spring.redis.key.prefix}${sessionKey.account:ws-session-account}")
    private String accountKey;

    /**
     * Shared by every client this instance opens, so `next()` can return a frame from either
     * connection.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private Session connect() throws Exception {
        Endpoint endpoint = new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String text) {
                        received.add(text);
                    }
                });
            }
        };
        URI uri = URI.create("ws://127.0.0.1:" + port + "/");
        // Retries while the server may still be starting: attempts run for i = 0 to 51, 200 ms
        // apart, and the 52nd failure is rethrown after about 10 seconds.
        for (int i = 0; ; i++) {
            try {
                return ContainerProvider.getWebSocketContainer()
                        .connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri);
            } catch (Exception e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private String next() throws InterruptedException {
        // Waits up to 10 seconds; a null result means no frame arrived and fails the test.
        String text = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(text, "no frame from the server");
        return text;
    }

    @Test
    void signInPingSubscribePushAndClose() throws Exception {
        String account = "ws-" + UUID.randomUUID();
        Session ws = connect();

        ws.getBasicRemote().sendText("{\"cmd\":1,\"content\":{\"account\":\"" + account + "\"}}");
        String reply = next();
        // The reply must be a cmd 2 frame with code 0.
        assertTrue(reply.contains("\"cmd\":2") && reply.contains("\"code\":0"), reply);
        // The sign-in must show in the local manager, in Redis, and through the session service.
        assertTrue(SessionManager.getInstance().isOnline(account));
        assertEquals(account, redisSessionManager.getSession(account).getAccount());
        assertTrue(wsSessionService.queryAccountInfos(Collections.singletonList(account)).get(0).isOnline());

        ws.getBasicRemote().sendText("{\"cmd\":5}");
        assertTrue(next().contains("\"cmd\":6"));

        String wechatId = "wx-" + account;
        ws.getBasicRemote().sendText("{\"cmd\":3,\"content\":{\"wechatId\":\"" + wechatId + "\"}}");
        assertTrue(next().contains("\"cmd\":4"));
        // The subscription is recorded under the WeChat id, against this account's session.
        assertEquals(account, SubscribeManager.getInstance().getSessions(wechatId).iterator().next().getAccount());

        WsPushReq req = new WsPushReq();
        req.setAccount(account);
        req.setMessage(new WebSocketMessageDto(10, Collections.singletonMap("text", "hello")));
        // A push to an online account returns code 0, and the frame then arrives with cmd 10.
        assertEquals(0L, wsPushService.push(req).getCode());
        String pushed = next();
        assertTrue(pushed.contains("\"cmd\":10") && pushed.contains("hello"), pushed);

        ws.close();
    }

    @Test
    void closingAnOlderConnectionKeepsTheAccountsNewerOneOnline() throws Exception {
        String account = "ws-" + UUID.randomUUID();
        String signIn = "{\"cmd\":1,\"content\":{\"account\":\"" + account + "\"}}";
        Session first = connect();
        first.getBasicRemote().sendText(signIn);
        next();
        // Captures the first connection's channel before the second sign-in takes the account's
        // entry.
        io.netty.channel.Channel firstChannel = SessionManager.getInstance().getSession(account).getChannel();
        Session second = connect();
        second.getBasicRemote().sendText(signIn);
        next();

        // The first connection drops.
        firstChannel.close().sync();
        // Polls for up to about 2 seconds. The loop ends early only if the account goes offline,
        // which would then fail the assertion below.
        for (int i = 0; i < 20 && SessionManager.getInstance().isOnline(account); i++) {
            Thread.sleep(100);
        }
        assertTrue(SessionManager.getInstance().isOnline(account));
        assertEquals(account, redisSessionManager.getSession(account).getAccount());
        first.close();
        second.close();
    }

    @Test
    void unregisteringHereLeavesTheEntryOfTheHostTheAccountMovedTo() {
        String account = "ws-" + UUID.randomUUID();
        WebSocketClientSession elsewhere = new WebSocketClientSession(account, null, true);
        elsewhere.setIp("10.0.0.99");
        elsewhere.setPort(8080);
        redisTemplate.opsForHash().put(accountKey, account, JacksonUtil.obj2Str(elsewhere));

        redisSessionManager.unregister(account);
        assertEquals("10.0.0.99", redisSessionManager.getSession(account).getIp());
        // Removes the test's hash field so it does not outlive the run.
        redisTemplate.opsForHash().delete(accountKey, account);
    }
}
