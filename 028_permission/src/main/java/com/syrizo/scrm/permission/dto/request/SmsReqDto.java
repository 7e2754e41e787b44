/*
 * Request for the mobile login flow, holding the phone number, slider image size, slider
 * coordinates and SMS code, with one validator per step that checks only the fields that step
 * needs.
 */
package com.syrizo.scrm.permission.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 手机号登录: 先取滑块坐标, 再带坐标发送短信验证码, 最后带坐标和验证码登录
 */
@Data
public class SmsReqDto {

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 滑块图片的宽、高
     */
    private Integer w;

    private Integer h;

    /**
     * 滑块坐标(两次 Base64)
     */
    private String x;

    private String y;

    /**
     * 短信验证码
     */
    private String code;

    /**
     * The coordinate step needs only the mobile number and the image size; x, y and code are not
     * checked yet.
     */
    public void validateCoordinateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.mobile), "手机号不能为空");
        Preconditions.checkArgument(Objects.nonNull(this.w) && Objects.nonNull(this.h), "宽高不能为空");
    }

    public void validateSendVerifyCodeParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.mobile), "手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.x) && StringUtils.isNotBlank(this.y), "坐标不能为空");
    }

    /**
     * Login needs everything the send step needs plus the code, so it runs that check first, and a
     * missing code is reported only after the mobile number and coordinates pass.
     */
    public void validateLoginParams() {
        validateSendVerifyCodeParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(this.code), "验证码不能为空");
    }
}
