/*
 * Carries the inputs for payment initialization: the room, the pay channel code, an optional
 * mini-program appId, and the current page URL used for the JS-SDK config.
 */
package com.syrizo.scrm.meeting.dto.request;

import cn.mirevo.pay.business.enums.PayChannelType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 直播间支付前的初始化：生成微信 JS-SDK 的 config 参数
 */
@Data
public class MeetingPayInitReq {

    /**
     * 直播间房间号
     */
    private String roomId;

    /**
     * 支付方式，见 PayChannelType
     */
    private Integer type;

    /**
     * 小程序的 appId，公众号支付时不填
     */
    private String appId;

    /**
     * 当前页面的地址
     */
    private String url;

    /**
     * The checks run in order and stop at the first failure. A type code that PayChannelType.get
     * does not map to a channel fails the second check, and appId is never checked.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(roomId), "房间号不能为空");
        Preconditions.checkArgument(Objects.nonNull(PayChannelType.get(type)), "支付方式不正确");
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "页面地址不能为空");
    }
}
