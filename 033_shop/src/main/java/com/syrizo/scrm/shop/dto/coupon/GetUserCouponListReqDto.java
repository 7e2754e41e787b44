/*
 * Request for the coupons held by one mini-program user; validate throws IllegalArgumentException
 * when appId or openId is null, empty or whitespace.
 */
package com.syrizo.scrm.shop.dto.coupon;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;
import lombok.Data;

/**
 * 查询小程序用户持有的优惠券
 */
@Data
public class GetUserCouponListReqDto {
    private String appId;
    private String openId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(openId), "openId不能为空");
    }
}
