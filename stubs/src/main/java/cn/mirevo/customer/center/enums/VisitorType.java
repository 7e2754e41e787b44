/* Stand-in for the customer centre's enums (outside code): who visited a page. */
package cn.mirevo.customer.center.enums;

public enum VisitorType {
    WEWORK(1);

    private final int value;

    VisitorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
