/* Stand-in for the customer centre's enums (outside code): where an order in the centre comes from. */
package cn.mirevo.customer.center.enums;

public enum OrderSource {
    MEETING_ORDER,
    SHOP_ORDER;

    public String getValue() {
        return name();
    }
}
