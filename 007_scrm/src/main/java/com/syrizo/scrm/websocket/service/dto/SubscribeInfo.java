/*
 * Serializable data holder pairing a subscribed WeChat id with its sub-subscribed accounts;
 * Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 *
 * 订阅信息
 *@deprecated
 **/
@Data
@Deprecated
public class SubscribeInfo implements Serializable {

    private static final long serialVersionUID = 4028460337538757696L;
    /**
     * 订阅的微信id
     */
    private String wId;

    /**
     * 子订阅的微信
     */
    private List<String> accounts;


}
