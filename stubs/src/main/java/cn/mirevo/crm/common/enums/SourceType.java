/* Stand-in for the CRM's enums (outside code): where a lead came from. */
package cn.mirevo.crm.common.enums;

public enum SourceType {
    SCRM_SYNC(1),
    DYNAMIC_FORM_SYNC(2),
    LIVE_COMMERCE(3),
    APPLET_SHOP(4);

    private final int value;

    SourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getCode() {
        return value;
    }
}
