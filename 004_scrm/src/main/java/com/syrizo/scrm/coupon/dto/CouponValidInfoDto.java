package com.syrizo.scrm.coupon.dto;

import lombok.Data;

/**
 * Start and end times are plain strings, so their format and order are not checked here.
 */
@Data
public class CouponValidInfoDto {
    /**
     * 有效期类型, 1: 固定时间; 2: 日期
     */
    private Integer validType;
    /**
     * validType = 1时才有的值
     */
    private Integer validDayNum;

    /**
     * 有效期起
     */
    private String validStartTime;
    /**
     * 有效期止
     */
    private String validEndTime;
}
