/* Stand-in for the WeChat Work SDK (outside code): chat-archive message types, valued as WeChat's msgtype. */
package cn.mirevo.wework.sdk.enums;

public enum ChatMsgType {
    IMAGE("image"),
    VIDEO("video"),
    FILE("file"),
    LINK("link"),
    REDPACKET("redpacket"),
    EXTERNAL_REDPACKET("external_redpacket");

    private final String value;

    ChatMsgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
