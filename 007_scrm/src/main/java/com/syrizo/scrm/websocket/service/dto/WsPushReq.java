/*
 * Request to push one websocket message to one account, optionally carrying a token for
 * node-to-node forwarding.
 */
package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * ws 推送请求
 */
@Data
public class WsPushReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 接收消息的微信号 */
    private String account;
    private WebSocketMessageDto message;
    /** 节点间转发时携带的推送令牌 */
    private String token;
}
