/* Stand-in for the official-account SDK (outside code): the sync state of a message's media. */
package cn.mirevo.scrm.weixin.enums;

public enum MsgSyncStatus {
    PENDING(0),
    SUCCESS(1),
    FAIL(2);

    private final Integer value;

    MsgSyncStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
