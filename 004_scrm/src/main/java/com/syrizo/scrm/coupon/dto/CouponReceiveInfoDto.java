package com.syrizo.scrm.coupon.dto;

import lombok.Data;

/**
 * 优惠券领取信息
 */
@Data
public class CouponReceiveInfoDto {
    /** 领取开始时间 yyyy-MM-dd HH:mm:ss */
    private String startTime;
    /** 领取结束时间 yyyy-MM-dd HH:mm:ss */
    private String endTime;
    /** 总发放量 */
    private Integer totalNum;
    /** 每人限领 */
    private Integer limitNumOnePerson;
}
