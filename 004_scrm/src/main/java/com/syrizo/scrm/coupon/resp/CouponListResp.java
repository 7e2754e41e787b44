/*
 * One row of a coupon listing. It carries the name, the id, and integer-coded type, status and
 * usage scenario, plus nested DTOs that group validity, promotion period, discount, issuance,
 * stock and extra details. Lombok's @Data generates the accessors, equals, hashCode and toString,
 * so the nested DTOs take part in equality and string output. Unlike the Bjy response classes, it
 * is not Serializable.
 */
package com.syrizo.scrm.coupon.resp;

import com.syrizo.scrm.coupon.dto.CouponDiscountInfoDto;
import com.syrizo.scrm.coupon.dto.CouponExtInfoDto;
import com.syrizo.scrm.coupon.dto.CouponPromoteInfoDto;
import com.syrizo.scrm.coupon.dto.CouponReceiveInfoDto;
import com.syrizo.scrm.coupon.dto.CouponStockInfoDto;
import com.syrizo.scrm.coupon.dto.CouponValidInfoDto;
import lombok.Data;

@Data
public class CouponListResp {
    /**
     * 优惠券名称
     */
    private String name;
    /**
     * coupon_id
     */
    private String couponId;
    /**
     * 优惠券类型
     */
    private Integer type;
    /**
     * 优惠券状态
     */
    private Integer status;
    /**
     * 使用场景
     */
    private Integer usageScenario;
    /**
     *优惠券有效期信息
     */
    private CouponValidInfoDto validInfo;

    /**
     *优惠券生效期信息
     */
    private CouponPromoteInfoDto promoteInfo;

    /**
     *优惠券优惠信息
     */
    private CouponDiscountInfoDto discountInfo;

    /**
     *优惠券发放信息
     */
    private CouponReceiveInfoDto receiveInfo;

    /**
     *优惠券库存信息
     */
    private CouponStockInfoDto stockInfo;

    /**
     *优惠券其他信息
     */
    private CouponExtInfoDto extInfo;

}
