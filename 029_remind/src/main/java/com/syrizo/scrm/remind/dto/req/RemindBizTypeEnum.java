/*
 * Each constant wraps a boxed Integer code returned by getValue; there is no lookup from a code
 * back to its constant.
 */
package com.syrizo.scrm.remind.dto.req;

/**
 * 提醒的业务类型 (qy_remind.biz_type): 1-会议, 2-群发, 3-订单
 */
public enum RemindBizTypeEnum {
    MEETING_BIZ(1),
    GROUP_SEND_BIZ(2),
    ORDER_BIZ(3);

    private final Integer value;

    RemindBizTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
