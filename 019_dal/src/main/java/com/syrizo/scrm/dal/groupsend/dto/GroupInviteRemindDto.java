package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 一条要提醒成员发送的客户明细：群发任务 id、客户与群发明细的群发方式
 */
@Data
public class GroupInviteRemindDto {
    /** 群发任务 id */
    private Long msgId;

    /**
     * Together with msgId, this picks one customer still to be reminded in one send task.
     */
    private String contactId;

    /** 群发方式 GroupSendTaskType */
    private Integer taskType;
}
