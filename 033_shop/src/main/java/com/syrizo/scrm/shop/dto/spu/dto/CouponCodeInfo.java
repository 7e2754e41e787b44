/*
 * Carries a coupon code's verification mode, validity settings and the phone and verifier fields
 * taken from an order; validate() rejects a null or out-of-range verifyType, then a null
 * validInfo, then delegates to ValidInfo's own checks.
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 卡券code信息
 *
 */

@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class CouponCodeInfo {

    //核销机制(取值0或1)
    private Integer verifyType;

    //券生效信息
    private ValidInfo validInfo;

    //券码关联的手机号(订单里的券码信息带出)
    private String phoneNumber;

    //核销人昵称(订单里的券码信息带出)
    private String verifierNickname;

    /**
     * 校验核销机制及券生效信息
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(verifyType) && verifyType >= 0 && verifyType <= 1,
                "verifyType不能为空,取值为[0,1]");
        // This check runs before the delegation below, so a missing validInfo raises
        // IllegalArgumentException with this message instead of a NullPointerException.
        Preconditions.checkArgument(Objects.nonNull(validInfo), "validInfo不能为空");
        validInfo.validate();
    }

}
