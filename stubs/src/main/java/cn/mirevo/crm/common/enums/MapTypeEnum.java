/* Stand-in for the CRM's enums (outside code): what the big screen's map counts. */
package cn.mirevo.crm.common.enums;

import java.util.Objects;

public enum MapTypeEnum {
    /** The CRM's leads by area. */
    LEADS_MAP(1, "线索分布"),
    /** The customers with orders, by area, from the customer centre. */
    ORDER_MAP(2, "订单客户分布");

    private final Integer value;
    private final String desc;

    MapTypeEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static MapTypeEnum getByValue(Integer value) {
        for (MapTypeEnum e : values()) {
            if (Objects.equals(e.value, value)) {
                return e;
            }
        }
        return null;
    }
}
