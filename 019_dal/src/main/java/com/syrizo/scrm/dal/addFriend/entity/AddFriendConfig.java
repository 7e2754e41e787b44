/*
 * Row for add_friend_config, with Lombok getters and setters on every field. Its fields fall into
 * groups by prefix: skipVerify*, remark*, attachTag* and welcome* settings, the QR config fields,
 * and sync state (isSync, lastSyncTime, errorCode, errorMsg). AddFriendConfigTag rows share its
 * bizId, corpId and weworkUserNum columns.
 */
package com.syrizo.scrm.dal.addFriend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 员工加好友配置（活码、通过验证、备注、打标签、欢迎语），一个员工一行
 */
@Table(name = "add_friend_config")
@Getter
@Setter
public class AddFriendConfig {
    /**
     * Database-assigned on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String qrConfigId;

    private String qrcodeState;

    private String qrcodeUrl;

    /**
     * The flags are boxed Integers, so an unset one is null. tk.mybatis's selective insert and
     * update skip null fields and leave those columns as they are.
     */
    private Integer skipVerifyIsEnabled;

    private Integer skipVerifyIsLimited;

    private Integer skipVerifyLimit;

    private Integer skipVerifyType;

    /**
     * Start and end times are Strings, not Dates, so no date conversion happens on the way in or
     * out.
     */
    private String skipVerifyStartTime;

    private String skipVerifyEndTime;

    private Integer skipVerifyCurrentEnabled;

    private Integer remarkIsEnabled;

    private Integer remarkIsSpecified;

    private Integer remarkUseOther;

    private String remarkFormat;

    private Integer attachTagIsEnabled;

    private Integer attachTagIsSpecified;

    private Integer attachTagUseOther;

    private Integer welcomeIsEnabled;

    private Integer welcomeIsSpecified;

    private Integer welcomeUseOther;

    /**
     * Stored as a string; nothing in this class parses it.
     */
    private String welcomeJson;

    private Integer errorCode;

    private String errorMsg;

    private Integer isSync;

    private Date lastSyncTime;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
