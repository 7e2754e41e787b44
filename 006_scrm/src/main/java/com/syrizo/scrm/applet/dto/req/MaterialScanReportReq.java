/*
 * Describes one scan event to report: the user, the scan type and optional material, file and
 * channel ids. validataParam enforces the required fields, and needs materialId only for type 1.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MaterialScanReportReq {

    /**
     * 公众号ID
     */
    private String appId;

    /**
     * 小程序openid
     */
    private String openId;

    /**
     * 扫码方式 （1: 物料）
     */
    private Integer type;

    /**
     * 物料ID
     */
    private String materialId;

    /**
     * 文件ID
     */
    private String materialFileId;

    /**
     * 扫码渠道/场景ID
     */
    private String spreadChannelId;

    /**
     * 渠道员工ID
     */
    private String spreadChannelStaffId;


    public void validataParam() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(openId), "openId不能为空");
        Preconditions.checkArgument(type != null, "类型不能为空");
        // Unboxing cannot throw here because null was rejected above; any other type value, such
        // as 2, passes with no ids at all.
        if (type == 1) {
            Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "materialId不能为空");
        }
    }
}
