/*
 * Maps one customer add through a link. The join-record mapper changes addStatus, chatStatus and
 * isDeleted in place, so one row records the add, later chats and a later removal.
 */
package com.syrizo.scrm.dal.customeracquisition.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 客户经获客链接加成员为好友的记录；同一链接、成员、客户只有最新一条未删除（is_deleted = 0）
 */
@Table(name = "wework_customer_acquisition_join_record")
@Getter
@Setter
@ToString
public class WeworkCustomerAcquisitionJoinRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /** 企微的链接 id */
    private String linkId;

    /** 点击记录 id，直接分享（CS_）时为 -1 */
    private Long acquisitionClickRecordId;

    private Long acquisitionShareRecordId;

    private String weworkUserId;

    /**
     * The customer id that the mapper's update methods take as contactId.
     */
    private String externalUserid;

    /**
     * The raw state from the add; its CA_ or CS_ prefix decides whether acquisitionClickRecordId
     * holds a click id or -1.
     */
    private String state;

    private String mobile;

    /** 1 客户已与成员会话 */
    private Integer chatStatus;

    /** 1 是好友；0 已删除 */
    private Integer addStatus;

    private Date addTime;

    /**
     * Set by updateJoinRecordAddStatus together with addStatus 0.
     */
    private Date delTime;

    private Integer isNew;

    /**
     * Separate from addStatus: isDeleted hides superseded rows, while a row with addStatus 0 is
     * still the current row for a customer who is no longer a friend.
     */
    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
