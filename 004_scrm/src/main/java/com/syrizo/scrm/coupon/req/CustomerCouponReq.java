/*
 * Carries room, product, customer and user identifiers for a customer coupon request; validate()
 * requires only roomId and productId to be non-blank, throwing IllegalArgumentException otherwise,
 * and leaves customerStr and userNumber unchecked.
 */
package com.syrizo.scrm.coupon.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CustomerCouponReq {
    private String roomId;
    private String productId;
    private String customerStr;
    private String userNumber;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(roomId),"roomId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productId),"productId不能为空");
    }
}
