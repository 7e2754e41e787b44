/*
 * Row type of GroupInviteUserDetailMapper.queryByTaskId and queryByTaskIds; Lombok @Data generates
 * the accessors.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 邀请进群任务的一条成员明细与该成员在对应群发中的发送状态
 */
@Data
public class GroupInviteUserTaskDto {
    private Long taskId;

    /** 群发任务 id */
    private Long msgId;

    private String weworkUserNum;

    /** SendStatus */
    private Integer sendStatus;
}
