/*
 * Request for the nearest code on the region page.
 */
package com.syrizo.scrm.regionplan.dto;

import com.google.common.base.Preconditions;

import java.math.BigDecimal;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 区域获客页取码：计划渠道编号、页面 token 和访客位置
 */
@Data
public class SelectRegionPlanQrcodeDto {

    /**
     * 计划渠道编号（marketing_channel.num）
     */
    private String id;

    private String token;

    /**
     * 访客所在地区
     */
    private String region;

    private BigDecimal longitude;

    private BigDecimal latitude;

    /**
     * Requires a non-blank plan channel id and both coordinates. token and region are not checked
     * here.
     */
    public void checkParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "活动id不能为空");
        Preconditions.checkArgument(longitude != null && latitude != null, "位置不能为空");
    }
}
