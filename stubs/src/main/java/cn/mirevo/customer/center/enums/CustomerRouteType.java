/* Stand-in for the customer centre's enums (outside code): the kinds of a customer's route (events shown on the timeline). */
package cn.mirevo.customer.center.enums;

public enum CustomerRouteType {
    RADAR(1),
    PAY_ORDER(2),
    DYNAMIC_FORM(3),
    REFRESH_LEADS(4),
    DATA_RELATION(5),
    LIVE(6),
    AD(7),
    MARKETING_PLAN(8),
    MEETING_GOODS_CLICK(9);

    private final int value;

    CustomerRouteType(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public static CustomerRouteType getType(Integer value) {
        for (CustomerRouteType t : values()) {
            if (value != null && t.value == value) {
                return t;
            }
        }
        return null;
    }
}
