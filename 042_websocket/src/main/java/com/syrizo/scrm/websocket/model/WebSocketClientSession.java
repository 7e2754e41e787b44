package com.syrizo.scrm.websocket.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.netty.channel.Channel;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One signed-in websocket client: its account, the local channel (not stored in Redis) and the node
 * (server id, ip, port) that holds it.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketClientSession {

    private String account;

    /**
     * The channel is left out of JSON and toString. It is only usable on the node holding it, and
     * is null after deserialization.
     */
    @JsonIgnore
    @ToString.Exclude
    private Channel channel;

    private boolean valid;

    private String serverId;

    private String ip;

    private Integer port;

    /**
     * serverId, ip and port stay unset here and must be filled in separately.
     */
    public WebSocketClientSession(String account, Channel channel, boolean valid) {
        this.account = account;
        this.channel = channel;
        this.valid = valid;
    }
}
