/*
 * Row of shop_register_log. ShopRegisterLogMapper.selectLastLogByBizId returns a single row for a
 * bizId, so a bizId may have several rows and the reader picks one of them.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 小商店开店方式选择记录，最近一条生效
 */
@Table(name = "shop_register_log")
@Data
public class ShopRegisterLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private String corpId;
    private Integer registerType;
    private Integer isDeleted;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
}
