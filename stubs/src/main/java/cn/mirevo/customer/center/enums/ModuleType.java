/* Stand-in for the customer centre's enums (outside code): the module an event or change came from. */
package cn.mirevo.customer.center.enums;

public enum ModuleType {
    MARKETING_PLAN("marketing_plan"),
    RADAR("radar"),
    DYNAMIC_FORM("dynamic_form"),
    LIVE("live"),
    REMARK_MOBILE("remark_mobile"),
    TRADE("trade"),
    SHOP("shop"),
    BJY_WX("bjy_wx"),
    API("api"),
    WEWORK_CONTACT("wework_contact"),
    BATCH_ADD_FRIEND("batch_add_friend"),
    AD("ad"),
    MEETING_GOODS("meeting_goods"),
    APPLET_SHOP("applet_shop");

    private final String value;

    ModuleType(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }

    /** The module name shown with an event: its code. */
    public String getDesc() {
        return value;
    }
}
