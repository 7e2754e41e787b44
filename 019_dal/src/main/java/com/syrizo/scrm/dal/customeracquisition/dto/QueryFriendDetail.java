/*
 * Filter object passed whole to queryAddFriendByLinkId; the statement reads these properties by
 * name through the getters Lombok @Data generates.
 */
package com.syrizo.scrm.dal.customeracquisition.dto;

import lombok.Data;

/**
 * 获客链接加好友明细查询：链接必填；成员、客户昵称、手机号、是否仍是好友、会话状态为空时不限
 */
@Data
public class QueryFriendDetail {

    private Long bizId;

    private String corpId;

    private Long acquisitionLinkId;

    private String weworkUserId;

    /** 客户昵称 */
    private String name;

    private String mobile;

    /** 1 仍是好友；0 已不是好友 */
    private Integer addWeworkStatus;

    private Integer chatStatus;
}
