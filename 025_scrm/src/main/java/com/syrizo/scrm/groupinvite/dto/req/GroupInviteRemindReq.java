package com.syrizo.scrm.groupinvite.dto.req;

import lombok.Data;

/**
 * 提醒成员发送邀请进群的群发
 */
@Data
public class GroupInviteRemindReq {

    /**
     * 任务id（任务编号）
     */
    private String id;

    /**
     * 只提醒这一条成员明细（发送明细的id）；为空时提醒任务中所有还没发送的成员
     */
    private Long remindId;
}
