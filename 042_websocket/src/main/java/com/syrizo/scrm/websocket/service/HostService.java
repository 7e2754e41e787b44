/*
 * Contract for registering this server in a shared registry, tracking the other nodes, purging
 * stale sessions and shutting down.
 */
package com.syrizo.scrm.websocket.service;

import com.syrizo.scrm.websocket.model.WebSocketServerNode;

import java.util.Set;

public interface HostService {

    void init() throws Exception;

    void clearRemain();

    Set<String> getHosts();

    int nodeCount();

    void exit();

    WebSocketServerNode getServerNode(String serverId);

}
