/*
 * Row of shop_spu, one product. ShopSpuMapper looks it up by productId or outProductId, counts
 * products per status, pages them for lists and writes them in batches through updateByProductId.
 * Each ShopSku row points back to a product by productId. Only getters and setters are generated,
 * so equality is object identity.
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
 * 商品
 */
@Table(name = "shop_spu")
@Getter
@Setter
public class ShopSpu {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * productId and outProductId are both strings, and either one can identify a product, as in
     * SpuProductIdReq and queryByProductIdsOrOutProductId.
     */
    private String productId;

    private String outProductId;

    private String title;

    /**
     * Integer source code; several ShopSpuMapper queries filter by it alongside bizId.
     */
    private Integer source;

    private Long netSchoolId;

    private Integer netSchoolGoodsType;

    private String spuBody;

    private String courseFormat;

    private String livePlatform;

    private Integer isDeleted;

    private Date createTime;

    private String appId;

    /** 商品状态, 见 WxShopSpuStatus */
    private Integer status;

    /** 草稿状态, 见 WxShopSpuEditStatus */
    private Integer editStatus;

    private String num;

    private String shopId;

    /** 用友(ERP)商品 id */
    private Long yyProductId;

    /** 是否网校商品 1-是 */
    private Integer isNetSchoolGoods;

    /** 网校报名类型 */
    private Long netSchoolSignTypeId;

    private String netSchoolSignTypeName;

    /** 网校区域 */
    private Long netSchoolRegionId;

    /** 考试类型 */
    private Long examType;

    /** 具体考试 */
    private Long specificExam;

    /** 实际服务周期 */
    private Integer realServicePeriod;

    /** 赠送服务周期 */
    private Integer freeServicePeriod;

    private Long createBy;

    private Long updateBy;

    private Date updateTime;
}
