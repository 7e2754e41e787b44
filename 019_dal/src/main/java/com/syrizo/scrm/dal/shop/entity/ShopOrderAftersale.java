/*
 * Row of shop_order_aftersale. ShopOrderAftersaleMapper counts these rows, pages them and writes
 * them in batches, and finds existing ones by aftersaleOrderId within an appId. @Data generates
 * equals and hashCode over all fields.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 小商店售后单
 */
@Table(name = "shop_order_aftersale")
@Data
public class ShopOrderAftersale {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private String corpId;
    private String num;
    private String appId;
    private String userName;
    private String aftersaleOrderId;
    private String originalOrderId;
    private String productId;
    private String skuId;
    private Integer skuCount;
    private Integer productNum;
    private Integer type;
    private Integer reason;
    private Integer status;
    /**
     * desc is a reserved word in MySQL, so the column name is quoted in backticks to keep
     * generated SQL valid. Without the quotes, statements that name this column would fail to
     * parse.
     */
    @Column(name = "`desc`")
    private String desc;
    private Date cancelTime;
    private String proveImgs;
    private String telNumber;
    private Long refundAmount;
    private String rejectReason;
    private String refundCertificates;
    private Integer isDeleted;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
}
