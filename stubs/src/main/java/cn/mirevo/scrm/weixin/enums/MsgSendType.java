/* Stand-in for the official-account SDK (outside code): who sent an official-account message. */
package cn.mirevo.scrm.weixin.enums;

public enum MsgSendType {
    RECV(1),
    SEND(2);

    private final Integer value;

    MsgSendType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
