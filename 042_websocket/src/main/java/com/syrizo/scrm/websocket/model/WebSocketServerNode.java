package com.syrizo.scrm.websocket.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import lombok.Data;

/**
 * A websocket server node as registered in ZooKeeper: its id, ip and port.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketServerNode {

    private String id;

    private String ip;

    private Integer port;

    /**
     * Compares ids only, ignoring ip and port. A null other gives false, and two null ids count as
     * the same node.
     */
    public boolean isSameInstance(WebSocketServerNode other) {
        return other != null && Objects.equals(id, other.getId());
    }
}
