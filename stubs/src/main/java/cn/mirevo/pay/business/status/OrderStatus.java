/* Stand-in for the pay service's enums (outside code): the state of a payment at the pay centre. */
package cn.mirevo.pay.business.status;

public enum OrderStatus {
    UNPAID(0, "未支付"),
    PAID(1, "已支付"),
    CLOSED(2, "已关闭"),
    REFUNDED(3, "已退款");

    private final int value;
    private final String desc;

    OrderStatus(int value, String desc) {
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
