/*
 * Customer stages grouped by type. Five progress stages have type 1 and percentage strings from 0%
 * to 100%. Two closed-out stages have type 2 and an empty value.
 */
package com.syrizo.scrm.common.enums;

public enum CustomerStageEnum {

    STAGE_ONE(1, "0%", "初始入库"),

    STAGE_TWO(1, "25%", "客户信息准确"),

    STAGE_THREE(1, "50%", "客户有购买需求"),

    STAGE_FOUR(1, "75%", "确定意向并在2周内付款"),

    DEAL(1, "100%", "已成单"),

    INVALID_CUSTOMER(2, "", "无效客户"),

    SHU_DAN(2, "", "已输单");


    /**
     * Several constants share each type, so type marks a group rather than a unique key, and no
     * lookup by type exists.
     */
    private final Integer type;
    private final String value;
    private final String desc;

    private CustomerStageEnum(int type, String value, String desc) {
        this.type = type;
        this.value = value;
        this.desc = desc;
    }


    public Integer getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

}
