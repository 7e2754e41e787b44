/*
 * Row of qy_remind holding one reminder setup, attached to a business record through fkId or
 * fkIdStr together with bizType; the remind mapper looks it up, disables it or deletes it by that
 * key, and each member's send is stored as a QyRemindDetail row that points back through remindId.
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
 * 企业微信提醒配置(会议、群发等业务)
 */
@Table(name = "qy_remind")
@Getter
@Setter
public class QyRemind {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /** 业务类型 1-会议 */
    private Integer bizType;

    private Integer remindType;

    /** 提醒内容模板 */
    private String content;

    /** 1-启用, 2-禁用 */
    private Integer status;

    private Long fkId;

    private String fkIdStr;

    private Long fkCreateBy;

    private Integer meetingType;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Date updateTime;
}
