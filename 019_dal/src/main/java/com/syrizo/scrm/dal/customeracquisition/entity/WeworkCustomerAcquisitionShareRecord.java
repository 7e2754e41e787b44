/*
 * Maps one share record. It keeps the link, the source (fkType, fkId, detail), the recipient's
 * mobile or contact, and the member, so that clicks and adds can be traced back to a particular
 * send.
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
 * 获客链接的分享记录：一次分发（如一条短信）一条，num 为分享短链的路径
 */
@Table(name = "wework_customer_acquisition_share_record")
@Getter
@Setter
@ToString
public class WeworkCustomerAcquisitionShareRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /**
     * The link table's id, the same key the share plan match uses.
     */
    private Long customerAcquisitionLinkId;

    /** 命中的分享计划，-1 为无 */
    private Long customerAcquisitionSharePlanId;

    /** 来源类型，见 CustomerAcquisitionFkTypeEnum */
    private Integer fkType;

    private String fkId;

    /**
     * Detail id of the source; it is matched with fkType and fkId when the record's plan is
     * chosen.
     */
    private String fkDetailId;

    private String mobile;

    private String weworkUserId;

    /**
     * Customer id of the recipient, where the share went to a known contact.
     */
    private String contactId;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
