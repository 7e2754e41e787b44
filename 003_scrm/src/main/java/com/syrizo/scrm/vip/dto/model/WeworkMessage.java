/*
 * Search-index document for a WeWork conversation message, keyed by uniqueId, with its account,
 * conversation, content, yes/no flags and send time in milliseconds.
 */
package com.syrizo.scrm.vip.dto.model;

import java.util.Date;

import lombok.Data;

/**
 * 企业微信会话消息（es 文档）
 */
@Data
public class WeworkMessage {
    /** 消息唯一id，即es文档id */
    private String uniqueId;
    private String requestId;
    private String corpId;
    /** 企业微信账号id */
    private String weworkId;
    /** 会话对象id */
    private String conId;
    /** 会话类型：0企微会话，1企业群消息 */
    private Integer conType;
    private Integer contentType;
    private String content;
    /** 是否外部联系人消息：1是 */
    private Integer externalFlag;
    /** 是否已撤回：1是 */
    private Integer isRevoke;
    /** 发送时间（毫秒） */
    private Long sendTime;
    /**
     * Unlike sendTime, which is epoch milliseconds, updateTime is a Date.
     */
    private Date updateTime;
}
