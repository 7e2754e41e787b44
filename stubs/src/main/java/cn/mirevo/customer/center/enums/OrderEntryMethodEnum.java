/* Stand-in for the customer centre's enums (outside code): how an order came in. */
package cn.mirevo.customer.center.enums;

public enum OrderEntryMethodEnum {
    SYSTEM(1, "系统对接"),
    MANUAL(2, "手动录入");

    private final int value;
    private final String desc;

    OrderEntryMethodEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
