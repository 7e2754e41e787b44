/* Stand-in for the customer centre's enums (outside code): the kinds of id a customer is found by. */
package cn.mirevo.customer.center.enums;

public enum CustomerIdType {
    OFFICIAL_ACCOUNT_OPENID(1),
    MINI_PROGRAM_OPENID(2);

    private final int value;

    CustomerIdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
