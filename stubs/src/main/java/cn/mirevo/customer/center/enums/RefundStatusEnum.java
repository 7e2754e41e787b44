/* Stand-in for the customer centre's enums (outside code): the refund state of an order or refund. */
package cn.mirevo.customer.center.enums;

public enum RefundStatusEnum {
    NONE(0, "无退款"),
    REFUNDED(1, "已退款");

    private final int value;
    private final String desc;

    RefundStatusEnum(int value, String desc) {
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
