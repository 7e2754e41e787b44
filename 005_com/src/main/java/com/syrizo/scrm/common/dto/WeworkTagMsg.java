/*
 * A customer tag change: the business, corp and contact, the wework user id and user id, and the
 * set of tag ids.
 */
package com.syrizo.scrm.common.dto;

import java.util.Set;

import lombok.Data;

/**
 * 客户标签变更消息
 */
@Data
public class WeworkTagMsg {
    private Long bizId;
    private String corpId;
    private String contactId;
    private String weworkUserId;
    private Long userId;
    private Set<String> tagIds;
}
