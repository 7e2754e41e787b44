/* Stand-in for the pay service's enums (outside code): the pay provider a channel belongs to. */
package cn.mirevo.pay.business.enums;

public enum PayChannelCode {
    PAY_CHANNEL_CODE_WEIXIN("weixin"),
    PAY_CHANNEL_CODE_ALIPAY("alipay");

    private final String code;

    PayChannelCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The provider with that code, or null. */
    public static PayChannelCode get(String code) {
        for (PayChannelCode item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
