/* Stand-in for the customer centre's enums (outside code): the kind of a tuition report line, a payment or a refund. */
package cn.mirevo.customer.center.enums;

public enum TuitionReportTypeEnum {
    PAYMENT("收款"),
    REFUND("退款");

    private final String desc;

    TuitionReportTypeEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
