/* Stand-in for the customer centre's enums (outside code): the ways an order is paid. */
package cn.mirevo.customer.center.enums;

public enum PayChannelType {
    WEIXIN_JSAPI(1, "微信支付"),
    ALIPAY(2, "支付宝"),
    BANK_TRANSFER(3, "银行转账"),
    CASH(4, "现金"),
    OTHER(5, "其他");

    private final int value;
    private final String desc;

    PayChannelType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant with that value, or null. */
    public static PayChannelType get(Integer value) {
        for (PayChannelType item : values()) {
            if (value != null && item.value == value) {
                return item;
            }
        }
        return null;
    }

    /** The constant with that description, or null. */
    public static PayChannelType getByDesc(String desc) {
        for (PayChannelType item : values()) {
            if (item.desc.equals(desc)) {
                return item;
            }
        }
        return null;
    }
}
