/*
 * Maps one meeting_setting row: a biz's live-room configuration, with its site domain, account id
 * and key, and a JSON text field, plus soft deletion and audit fields. Only @Getter and @Setter
 * are generated.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户的百家云直播配置
 */
@Table(name = "meeting_setting")
@Getter
@Setter
public class MeetingSetting {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * The field is spelled dominSite, and column mapping depends on that exact name.
     */
    private String dominSite;

    private String bjyId;

    private String bjyKey;

    /**
     * Stored as raw JSON text; this class does not parse or check it.
     */
    private String bjyJson;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
