/*
 * Row of region_plan_qrcode_user linking one member to a plan's QR code through planQrcodeId, with
 * that member's autoPass value; the qrcode-user mapper inserts these in batches, can restore a row
 * by id while resetting autoPass, and removes rows by id, plan or QR code.
 */
package com.syrizo.scrm.dal.region.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 活码（marketing_qrcode）当前的接待成员及其自动通过
 */
@Table(name = "region_plan_qrcode_user")
@Getter
@Setter
public class RegionPlanQrcodeUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planQrcodeId;

    private String weworkUserNum;

    private Integer autoPass;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
