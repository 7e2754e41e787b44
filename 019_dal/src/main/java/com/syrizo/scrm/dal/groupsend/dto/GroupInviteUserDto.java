/*
 * Row type of GroupInviteUserDetailMapper.queryList; msgId links the member detail to its
 * group-send task, whose sender record supplies sendStatus.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 邀请进群的一条成员明细，带成员、群信息与对应群发的发送状态
 */
@Data
public class GroupInviteUserDto {
    /** 成员明细 id */
    private Long id;

    /** 群发任务 id */
    private Long msgId;

    private String weworkUserNum;

    private String weworkUserName;

    private String weworkUserAvatar;

    /** 成员是否在自建应用可见范围内 */
    private Integer isAgentAuth;

    private String weworkRoomId;

    private String weworkRoomName;

    /** 该成员在群发中的发送状态 SendStatus */
    private Integer sendStatus;
}
