/*
 * Merchant setting items, each with a numeric id, a parameter name and a label. getEnum resolves
 * the parameter name back to the item by scanning all constants.
 */
package com.syrizo.scrm.common.enums;

/**
 * 商户设置项：id为设置类型，name为参数名
 */
public enum SettingEnum {
    TAG_SYNC(1, "tagSync", "标签同步"),
    MOBILE_ENCRYPT(2, "mobileEncrypt", "手机号加密显示"),
    SHARE_CUSTOMER(3, "shareCustomer", "共享客户"),
    ORDER_PAY_NOTIFY(4, "orderPayNotify", "订单支付通知"),
    REFUND_REASON(5, "refundReason", "退款原因"),
    REFUND_WAY(6, "refundWay", "退款方式"),
    APPROVAL_TYPE(7, "approvalType", "退款审批方式");

    /**
     * The id is a boxed Integer, so compare it with equals and not with ==.
     */
    private final Integer id;
    private final String name;
    private final String desc;

    SettingEnum(Integer id, String name, String desc) {
        this.id = id;
        this.name = name;
        this.desc = desc;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /** 按参数名查找，未知返回null */
    public static SettingEnum getEnum(String name) {
        for (SettingEnum item : values()) {
            // The constant's name is never null, so a null argument matches nothing and returns
            // null. Matching is exact and case-sensitive, so "TagSync" finds nothing.
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
