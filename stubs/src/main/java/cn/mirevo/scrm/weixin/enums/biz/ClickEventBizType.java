/* Stand-in for the official-account SDK (outside code): the business kinds a menu or QR event key names. */
package cn.mirevo.scrm.weixin.enums.biz;

public enum ClickEventBizType {
    OFFICIAL_FISSION("official_fission");

    private final String key;

    ClickEventBizType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
