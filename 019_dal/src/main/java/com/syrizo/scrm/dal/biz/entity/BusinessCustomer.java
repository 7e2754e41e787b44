/*
 * Entity for business_customer, the merchant table behind BusinessCustomerMapper. It carries both
 * corpId and authCorpId, and it holds pkgIds and initPkgIds as comma-separated strings, in the
 * form BizModDto describes. Status values 1 and 3 are used by the expiry statements.
 */
package com.syrizo.scrm.dal.biz.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户; id 即 bizId
 */
@Table(name = "business_customer")
@Getter
@Setter
public class BusinessCustomer {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A second key besides id, used by selectByNum and getCorpIdByNum.
     */
    private String num;

    private String corpId;

    private String authCorpId;

    private String name;

    private String avatar;

    private Integer type;

    private Integer status;

    private Integer syncStatus;

    private String applyWeworkUserId;

    private Integer applyChannel;

    private Integer numCount;

    private String pkgIds;

    private String initPkgIds;

    private Date expireDate;

    private Integer openNetSchool;

    private BigDecimal money;

    private Integer convCount;

    private Integer follower;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
