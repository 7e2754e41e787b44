/*
 * Two data-conversion kinds, customer and member, with type codes 1 and 2 and descriptions,
 * exposed only through getters.
 */
package com.syrizo.scrm.common.enums;

public enum  DataConvertType {
    CUSTOMER(1, "客户数据转换算子"),
    MEMBER(2, "成员数据转换算子");

    private Integer type;
    private String desc;

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    DataConvertType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
