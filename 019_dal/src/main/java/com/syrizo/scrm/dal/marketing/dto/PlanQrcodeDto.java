/*
 * One regional plan channel's QR code and its region's position.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 区域获客计划渠道的活码和它所在区域的位置（区域没有位置时经纬度为空）
 */
@Data
public class PlanQrcodeDto {
    private Long id;
    /**
     * Region row the code belongs to.
     */
    private Long regionInfoId;
    private String qrcodeUrl;
    private String region;
    private BigDecimal longitude;
    private BigDecimal latitude;
}
