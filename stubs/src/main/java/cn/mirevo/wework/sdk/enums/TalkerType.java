/* Stand-in for the WeChat Work SDK (outside code): the other side of a chat, a contact or a chat room. */
package cn.mirevo.wework.sdk.enums;

public enum TalkerType {
    CONTACT(1),
    CHATROOM(2);

    private final int value;

    TalkerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
