/*
 * Describes a purchase placed from inside a live room: which room or meeting, which SKU and how
 * many, the pay channel, the buyer's identifiers, an optional coupon, the shipping contact and
 * address, and the H5 page URL. validate decides which of these are required, partly based on the
 * chosen channel.
 */
package com.syrizo.scrm.meeting.dto.request;

import cn.mirevo.pay.business.enums.PayChannelType;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 直播间内购买商品下单
 */
@Data
public class MeetingPayReqDto {

    /**
     * 直播间房间号
     */
    private String roomId;

    /**
     * 会议编号（num），与 roomId 至少填写一个
     */
    private String meetingId;

    /**
     * 商品 sku
     */
    private String skuId;

    /**
     * 购买数量
     */
    private Integer amount;

    /**
     * 支付方式，见 PayChannelType
     */
    private Integer type;

    /**
     * 小程序的 appId，小程序支付时填写
     */
    private String appId;

    /**
     * 客户在直播间的身份标识（H5、扫码支付以外必填）
     */
    private String customerStr;

    /**
     * 客户在百家云的 userNumber
     */
    private String userNumber;

    /**
     * 使用的优惠券编号
     */
    private String couponId;

    /**
     * 收货人姓名
     */
    private String name;

    /**
     * 收货人手机号
     */
    private String mobile;

    /**
     * 收货地址
     */
    private String address;

    private String provinceCode;

    private String cityCode;

    private String countyCode;

    /**
     * H5 支付的页面地址
     */
    private String wapUrl;

    /**
     * Checks run in order and stop at the first failure, throwing IllegalArgumentException.
     */
    public void validate() {
        // isAllBlank is true only when both are blank, so a request that sets only meetingId, with
        // roomId null, passes this check.
        Preconditions.checkArgument(!StringUtils.isAllBlank(roomId, meetingId), "roomId或meetingId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(skuId), "商品不能为空");
        // Only presence is checked here; the value of amount itself is not range-checked.
        Preconditions.checkArgument(Objects.nonNull(amount), "购买数量不能为空");
        PayChannelType channelType = PayChannelType.get(type);
        Preconditions.checkArgument(Objects.nonNull(channelType), "支付方式不正确");
        // userNumber is required for every channel, before the channel-specific checks below.
        Preconditions.checkArgument(StringUtils.isNotBlank(userNumber), "userNumber不能为空");
        // Channel rules: WEIXIN_H5 needs wapUrl but not customerStr, WEIXIN_NATIVE needs neither,
        // and every other recognised channel needs customerStr.
        if (PayChannelType.WEIXIN_H5.equals(channelType)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(wapUrl), "wapUrl不能为空");
        } else if (!PayChannelType.WEIXIN_NATIVE.equals(channelType)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(customerStr), "customerStr不能为空");
        }
    }
}
