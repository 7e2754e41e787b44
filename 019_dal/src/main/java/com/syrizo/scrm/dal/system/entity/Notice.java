/*
 * Maps one row of notice: a message for a receiving user, due at noticeTime and tied to a customer
 * and another record by their nums.
 */
package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 通知(跟进提醒等)
 */
@Table(name = "notice")
@Getter
@Setter
public class Notice {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long nodeId;

    private Long receiveUserId;

    private Integer type;

    private String message;

    private String param;

    private String customerNum;

    private String fkNum;

    private Date noticeTime;

    private Integer haveDeal;

    @Transient
    private String date;

    @Transient
    private Integer notFollowCount;

    @Transient
    private Integer followCount;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
