/*
 * Product document in the search index, keyed by productId. It holds the merchant and shop ids,
 * source, status, titles, three category levels and the lowest price in cents. It also holds
 * online-school fields, service periods, course formats, platforms, a deletion flag and
 * timestamps.
 */
package com.syrizo.scrm.goods.model;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 商品在 ES 商品索引里的文档
 */
@Data
public class ProductEsModel {
    private String productId;
    private String outProductId;
    private Long bizId;
    private String appId;
    private String shopId;
    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;
    private Integer status;
    private Integer editStatus;
    private String title;
    private String subTitle;
    private Long categoryIdL1;
    private Long categoryIdL2;
    private Long categoryIdL3;
    /** 最低售价(分) */
    private Long price;
    private Integer isNetSchoolGoods;
    private Integer netSchoolGoodsType;
    private Long netSchoolId;
    private Long netSchoolSignTypeId;
    private Long examType;
    private Long specificExam;
    private Integer freeServicePeriod;
    private Integer realServicePeriod;
    private List<String> courseFormat;
    private List<String> livePlatform;
    private Integer isDeleted;
    private Date createTime;
    private Date updateTime;
}
