/*
 * Row of shop_sku, one sku of a product. ShopSkuMapper reads skus by product, sums stockNum per
 * product into SkuStatisticResult and finds the lowest salePrice. Only getters and setters are
 * generated, so equality is object identity.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商品规格(sku); 网校商品的 productId 见 NetSchoolGoodsId
 */
@Table(name = "shop_sku")
@Getter
@Setter
public class ShopSku {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String productId;

    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;

    private Integer isDeleted;

    private Date createTime;

    private String appId;

    /**
     * skuId is a String here, while deleteBySkuIds(String, Collection<Long>) takes Long ids. The
     * default overload converts each id with Long.valueOf.
     */
    private String skuId;

    private String outSkuId;

    private String outProductId;

    /** 微信侧sku json */
    private String skuBody;

    private String num;

    private Integer status;

    /** 售卖价格, 单位分 */
    private Long salePrice;

    /** 市场价格, 单位分 */
    private Long marketPrice;

    /**
     * This is the value statisticByProductIds adds up per product into
     * SkuStatisticResult.stockNum.
     */
    private Long stockNum;

    private Long createBy;

    private Long updateBy;

    private Date updateTime;
}
