/* Stand-in for the customer centre's enums (outside code): the state of an order. */
package cn.mirevo.customer.center.enums.electricity;

public enum OrderStatusEnum {
    WAIT_PAY(1, "待支付"),
    HAD_PAY(2, "已支付");

    private final int value;
    private final String desc;

    OrderStatusEnum(int value, String desc) {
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
