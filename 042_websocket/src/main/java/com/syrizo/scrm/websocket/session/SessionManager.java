/*
 * Tracks the websocket sessions held by this process in two concurrent maps, one by account and
 * one by channel, and mirrors registrations into Redis once init has supplied a
 * RedisSessionManager. Callers reach the shared static instance through getInstance.
 */
package com.syrizo.scrm.websocket.session;

import com.syrizo.scrm.websocket.model.WebSocketClientSession;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 管理当前机器上的所有用户Session
 */
@Component("sessionManager")
public class SessionManager {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    private static final SessionManager instance = new SessionManager();

    /**
     * Set by the first init call with a non-null manager; later calls are ignored, and until then
     * register and unRegister touch only the local maps.
     */
    private static Boolean initialized = false;

    /**
     * Random per process start; WsPushServiceImpl compares it with a cached session's server id to
     * detect that the record belongs to this process.
     */
    public static final String WEB_SOCKET_SERVER_ID = UUID.randomUUID().toString();

    private RedisSessionManager redisSessionManager;

    public static void init(RedisSessionManager redisSessionManager) {
        if (!initialized && redisSessionManager != null) {
            instance.redisSessionManager = redisSessionManager;
            initialized = true;
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private final Map<String, WebSocketClientSession> accountSessionMap = new ConcurrentHashMap<>();
    private final Map<Channel, WebSocketClientSession> channelSessionMap = new ConcurrentHashMap<>();

    public void register(WebSocketClientSession session) {
        log.info("register, session={}", session);
        // A second registration for the same account replaces its account entry, while the older
        // channel keeps its channel entry until that channel is unregistered.
        accountSessionMap.put(session.getAccount(), session);
        channelSessionMap.put(session.getChannel(), session);
        if (redisSessionManager != null) {
            redisSessionManager.register(session);
        }
    }

    /**
     * Looked up by channel so that closing an old channel for an account doesn't remove the entry
     * of a newer one. The account entry is removed only while it still holds this session.
     */
    public void unRegister(Channel channel) {
        WebSocketClientSession session = channelSessionMap.remove(channel);
        log.info("unregister channel={}, session={}", channel, session);
        if (session != null) {
            if (accountSessionMap.remove(session.getAccount(), session) && redisSessionManager != null) {
                redisSessionManager.unregister(session.getAccount());
            }
        }
    }

    public boolean isOnline(String account) {
        WebSocketClientSession session = accountSessionMap.get(account);
        // Unlike getSession, this also requires the stored session to report itself valid.
        return session != null && session.isValid();
    }

    public WebSocketClientSession getSession(String account) {
        return accountSessionMap.get(account);
    }

    public WebSocketClientSession getSession(Channel channel) {
        return channelSessionMap.get(channel);
    }
}
