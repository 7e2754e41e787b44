/*
 * Maps one platform link under a creation. Members and departments in scope, share plans and share
 * records refer to it by this table's id, while join records use the platform linkId string.
 */
package com.syrizo.scrm.dal.customeracquisition.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 获客链接：企微的一条链接（link_id、url），属于一次创建（customerAcquisitionId）；status 1 为企微已建好
 */
@Table(name = "wework_customer_acquisition_link")
@Getter
@Setter
public class WeworkCustomerAcquisitionLink {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Looked up through selectByNums, which returns only undeleted links.
     */
    private String num;

    private Long bizId;

    private Long customerAcquisitionId;

    private String linkName;

    /** 企微的链接 id */
    private String linkId;

    private String linkUrl;

    private Integer skipVerify;

    private Integer status;

    /**
     * Click total, raised one at a time through updateCount by id.
     */
    private Long clickCount;

    private Integer isDeleted;

    private Long createBy;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;
}
