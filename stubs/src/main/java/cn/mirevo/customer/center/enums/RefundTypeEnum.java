/* Stand-in for the customer centre's enums (outside code): whole or part refunds. */
package cn.mirevo.customer.center.enums;

public enum RefundTypeEnum {
    ALL(1, "全额退款"),
    PART(2, "部分退款");

    private final int value;
    private final String desc;

    RefundTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** The constant with that description, or null. */
    public static RefundTypeEnum getByDesc(String desc) {
        for (RefundTypeEnum item : values()) {
            if (item.desc.equals(desc)) {
                return item;
            }
        }
        return null;
    }
}
