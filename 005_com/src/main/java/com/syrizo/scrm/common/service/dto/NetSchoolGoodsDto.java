/*
 * Serializable flat view of an online-school product: identity, classification, pricing, stock,
 * validity, dispatch window, class pack items, sign type and service periods, with Lombok
 * accessors and no validation.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 网校商品（课程）
 */
@Data
public class NetSchoolGoodsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long bizId;

    private Integer goodsType;

    /** 网校id */
    private Long schoolId;

    private Long regionId;

    private String title;

    private String intro;

    private String coverImg;

    private String courseDetails;

    private Integer status;

    private Long courseClassifyId;

    private Long examType;

    private Long specificExam;

    /** 是否有教材, 需要收货地址 */
    private Integer isMaterials;

    /** 初始销量 */
    private Integer salesBase;

    /**
     * price and underlinedPrice are both Long and share a unit; keep them consistent when changing
     * either.
     */
    private Long price;

    private Long underlinedPrice;

    private Integer stock;

    private Integer validType;

    /** 秒 */
    private Long validTime;

    private Integer sectionNum;

    private Integer dispatchType;

    /** 秒 */
    private Long dispatchStartTime;

    /** 秒 */
    private Long dispatchEndTime;

    /**
     * ClassPackItemDto is in this same package, so it needs no import.
     */
    private List<ClassPackItemDto> classPackItem;

    private Long signTypeId;

    private String signTypeName;

    /**
     * No unit is given for the two service periods, unlike the time fields marked as seconds.
     */
    private Integer realServicePeriod;

    private Integer freeServicePeriod;

    /** 秒 */
    private Long createdAt;

    /** 秒 */
    private Long updatedAt;
}
