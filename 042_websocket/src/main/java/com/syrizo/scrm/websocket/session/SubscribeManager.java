/*
 * Deprecated registry mapping an id to the set of sessions subscribed to it, reached through a
 * single static instance.
 */
package com.syrizo.scrm.websocket.session;

import com.syrizo.scrm.websocket.model.WebSocketClientSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public class SubscribeManager {

    private static SubscribeManager instance = new SubscribeManager();

    private Map<String, HashSet<WebSocketClientSession>> subscribeMap = new ConcurrentHashMap<>();

    public static SubscribeManager getInstance() {
        return instance;
    }

    public void subscribe(String wechatId, WebSocketClientSession session) {
        HashSet<WebSocketClientSession> sessions = subscribeMap.get(wechatId);
        if (sessions == null) {
            subscribeMap.put(wechatId, new HashSet<>());
            sessions = subscribeMap.get(wechatId);
        }
        // HashSet is not thread-safe, so additions lock on the set itself.
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    /**
     * Returns the live set, or null when nothing was subscribed under that id.
     */
    public Set<WebSocketClientSession> getSessions(String wid) {
        return subscribeMap.get(wid);
    }

    /**
     * Exposes the backing map itself, so callers see and can change its contents.
     */
    public Map<String, HashSet<WebSocketClientSession>> getSubscribeMap() {
        return subscribeMap;
    }
}
