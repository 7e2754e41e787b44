/* Stand-in for the WeChat Work SDK (outside code): the status_filter of externalcontact/groupchat/list. */
package cn.mirevo.wework.sdk.enums;

public enum ChatStatusFilter {
    ALL(0), TRANSFER_WAITING(1), TRANSFER_DOING(2), TRANSFER_DONE(3);

    private final int value;

    ChatStatusFilter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
