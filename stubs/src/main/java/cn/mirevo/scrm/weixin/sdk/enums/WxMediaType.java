/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the kinds of temporary media an upload takes. */
package cn.mirevo.scrm.weixin.sdk.enums;

public enum WxMediaType {
    Image("image"),
    Voice("voice"),
    Video("video"),
    Thumb("thumb");

    private final String type;

    WxMediaType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
