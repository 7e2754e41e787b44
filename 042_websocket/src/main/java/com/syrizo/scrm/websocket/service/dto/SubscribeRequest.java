/*
 * Deprecated, serializable request body holding one wechatId, with Lombok-generated accessors,
 * equals, hashCode and toString.
 */
package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;

import lombok.Data;

@Data
@Deprecated
public class SubscribeRequest implements Serializable {

    private static final long serialVersionUID = -1486718773657610185L;

    /**
     * wechat ID
     */
    private String wechatId;

}
