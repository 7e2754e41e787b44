/*
 * Row of qy_remind_detail holding one member's copy of a reminder, linked to its QyRemind through
 * remindId and repeating that reminder's bizType, fkId, fkIdStr and meetingType; the detail mapper
 * selects due, unsent rows by sendtime and marks them sent by id.
 */
package com.syrizo.scrm.dal.remind.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 提醒明细: 一个成员一次提醒
 */
@Table(name = "qy_remind_detail")
@Getter
@Setter
public class QyRemindDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long remindId;

    private Long bizId;

    private String corpId;

    private Integer bizType;

    private Long fkId;

    private String fkIdStr;

    private Integer meetingType;

    /** 接收提醒的成员编号 */
    private String weworkUserNum;

    /** 发送时间 */
    private Date sendtime;

    private Boolean isSend;

    /** 联系人id或群id(逗号分隔) */
    private String extraParam;

    /** 1-联系人, 2-群 */
    private Integer extraType;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Date updateTime;
}
