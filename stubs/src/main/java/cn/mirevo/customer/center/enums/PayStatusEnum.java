/* Stand-in for the customer centre's enums (outside code): whether a pay record is paid. */
package cn.mirevo.customer.center.enums;

public enum PayStatusEnum {
    UNPAID(0, "未支付"),
    PAID(1, "已支付");

    private final int value;
    private final String desc;

    PayStatusEnum(int value, String desc) {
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
