/*
 * Request to change one coupon's status. validate rejects a blank couponId and then a null status,
 * throwing IllegalArgumentException.
 */
package com.syrizo.scrm.coupon.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改优惠券状态
 */
@Data
public class CouponUpdateStatusReq {
    private String couponId;
    /** 目标状态 */
    private Integer status;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(couponId), "couponId不能为空");
        Preconditions.checkArgument(Objects.nonNull(status), "status不能为空");
    }
}
