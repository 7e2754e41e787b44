/* Stand-in for the customer centre's enums (outside code): follow-record types (the program's FollowRecordType codes). */
package cn.mirevo.customer.center.enums;

public enum CustomerFollowType {
    RADAR(6),
    FORM_CUSTOMER_FOLLOW(11),
    /** A member's follow-up (the program's FOLLOW_INFO). */
    USER_FOLLOW(3),
    /** A follow-up the CRM's users write. */
    MOD_FOLLOW(7);

    private final int value;

    CustomerFollowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
