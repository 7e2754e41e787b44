/*
 * Envelope for messages on the websocket channel: an int command code and a free-form map whose
 * Object values must be serializable.
 */
package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ws 通道上的消息：命令字及内容
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebSocketMessageDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 命令字，见 WebSocketCmd */
    private int cmd;
    /**
     * Payload keyed by field name; its shape depends on cmd.
     */
    private Map<String, Object> content;
}
