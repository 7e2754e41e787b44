/* Stand-in for the ad service's allocation business types (outside code): the business an allocated QR code is for. */
package cn.mirevo.ad.common.enums;

public enum AllocBusinessType {
    /** 小程序营销资料 */
    APPLET_MARKETING_MATERIAL(1);

    private final Integer type;

    AllocBusinessType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
