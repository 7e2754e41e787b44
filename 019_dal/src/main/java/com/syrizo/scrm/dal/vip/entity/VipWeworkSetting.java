/*
 * Entity for vip_wework_setting, one row per opening or expansion for a corp, told apart by
 * addType. Read back through VipWeworkSettingMapper by corp, newest first. Prices and totalPay are
 * Long values whose unit is not stated here.
 */
package com.syrizo.scrm.dal.vip.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * VIP 企微账号的开通（add_type 1）与扩容（add_type 2）记录
 */
@Table(name = "vip_wework_setting")
@Getter
@Setter
public class VipWeworkSetting {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Integer addType;

    private Integer vipCount;

    private Integer expansionCount;

    /**
     * A Long span, beside the fixed endTime.
     */
    private Long openPeriod;

    private Date endTime;

    /** 原单价 */
    private Long originalPrice;

    /** 实际单价 */
    private Long price;

    /**
     * Stored as its own column, not computed here from price and counts.
     */
    private Long totalPay;

    /**
     * Integer soft-delete flag.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
