/* Stand-in for the official-account SDK (outside code): the fan behaviours the recommendation engine counts. */
package cn.mirevo.scrm.weixin.enums.biz.recommend;

public enum BehaviorType {
    SUBSCRIBE(1),
    CLICK_MENU(2),
    SEND_MSG(3);

    private final Integer value;

    BehaviorType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
