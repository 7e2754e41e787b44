/*
 * Net-school goods types, each carrying its own value, a label and the shop_type sent to the
 * net-school order interface. The static helpers all go through get(), so an unknown or null value
 * gives null from every helper.
 */
package com.syrizo.scrm.common.enums;

/**
 * 网校商品类型, 及网校下单接口的 shop_type
 */
public enum NetSchoolGoodsTypeEnum {
    COURSE(1, "课程", 1),
    CLASS_PACK(2, "课程包", 2);

    private final Integer value;
    private final String desc;
    /**
     * This is stored apart from value even though both are equal today. Code that needs it should
     * read it through getShopType.
     */
    private final Integer shopType;

    NetSchoolGoodsTypeEnum(Integer value, String desc, Integer shopType) {
        this.value = value;
        this.desc = desc;
        this.shopType = shopType;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** 值对应的类型, 没有时为 null */
    public static NetSchoolGoodsTypeEnum get(Integer value) {
        for (NetSchoolGoodsTypeEnum item : values()) {
            // The constant's value is never null, so comparing from its side tolerates a null
            // argument, and get(null) falls through to null.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    public static String getDesc(Integer value) {
        NetSchoolGoodsTypeEnum item = get(value);
        return item == null ? null : item.desc;
    }

    /** 商品类型在网校的 shop_type, 不支持的类型为 null */
    public static Integer getShopType(Integer value) {
        NetSchoolGoodsTypeEnum item = get(value);
        // For example, getShopType(2) returns 2, while getShopType(3) finds no item and returns
        // null.
        return item == null ? null : item.shopType;
    }
}
