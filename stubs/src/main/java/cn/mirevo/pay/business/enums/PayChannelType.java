/* Stand-in for the pay service's enums (outside code): the pay channels, each with its provider's code. */
package cn.mirevo.pay.business.enums;

public enum PayChannelType {
    WEIXIN_JSAPI(1, "微信公众号支付", "weixin"),
    WEIXIN_NATIVE(2, "微信扫码支付", "weixin"),
    WEIXIN_APP(3, "微信APP支付", "weixin"),
    WEIXIN_H5(4, "微信H5支付", "weixin"),
    ALIPAY_APP(5, "支付宝APP支付", "alipay"),
    ALIPAY_PRE_CREATE(6, "支付宝扫码支付", "alipay"),
    ALIPAY_WAP(7, "支付宝手机网站支付", "alipay");

    private final Integer value;
    private final String desc;
    private final String serviceCode;

    PayChannelType(Integer value, String desc, String serviceCode) {
        this.value = value;
        this.desc = desc;
        this.serviceCode = serviceCode;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** PayChannelCode code of the provider */
    public String getServiceCode() {
        return serviceCode;
    }

    /** The channel with that value, or null. */
    public static PayChannelType get(Integer value) {
        for (PayChannelType item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
