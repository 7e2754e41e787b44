/*
 * Maps one row of wework_user_chat_config, recording a member's chat-archive switch and when it
 * was opened. Rows are read per enterprise or by member filters in WeworkUserChatConfigMapper, and
 * WeworkUserChatConfigCriteria selects them by id.
 */
package com.syrizo.scrm.dal.chat.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员的会话存档开通配置；新版代开发企业存明文成员 id
 */
@Table(name = "wework_user_chat_config")
@Getter
@Setter
public class WeworkUserChatConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    /**
     * openChatConfig holds the switch value, and openTime records when it was opened.
     */
    private Integer openChatConfig;

    private Date openTime;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
