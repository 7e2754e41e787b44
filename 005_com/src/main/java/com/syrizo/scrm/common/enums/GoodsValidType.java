/*
 * Validity period type of goods or coupons: 1 is a fixed date range, 2 is a number of valid days
 * after receiving.
 */
package com.syrizo.scrm.common.enums;

import java.util.Objects;

/**
 * 商品/优惠券有效期类型: 1-指定时间段, 2-领取后有效天数
 */
public enum GoodsValidType {
    COUPON_VALID_TYPE_TIME(1, "指定时间段"),
    COUPON_VALID_TYPE_DAY(2, "有效天数");

    private final Integer type;
    private final String desc;

    GoodsValidType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * True only for 1 or 2; Objects.equals makes a null type return false instead of throwing.
     */
    public static boolean isExistByType(Integer type) {
        for (GoodsValidType item : values()) {
            if (Objects.equals(item.type, type)) {
                return true;
            }
        }
        return false;
    }
}
