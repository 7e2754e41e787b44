/* Stand-in for the customer centre's enums (outside code): customer event types. */
package cn.mirevo.customer.center.enums;

public enum EventType {
    ADD_MOBILE("add_mobile"),
    VISIT_PAGE("visit_page"),
    LIVE("live"),
    PAY_ORDER("pay_order"),
    PURCHASE_ORDER("purchase_order"),
    ADD_CONTACT("add_contact"),
    BIND_RELATIONS("bind_relations"),
    DEL_CONTACT("del_contact"),
    JOIN_ROOM("join_room"),
    QUIT_ROOM("quit_room");

    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
