/*
 * Row type filled by GroupInviteContactDetailMapper.queryList; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 邀请进群的一条客户明细，带客户、成员信息与对应群发明细的群发方式、发送状态
 */
@Data
public class GroupInviteContactDetailDto {
    /** 客户明细 id */
    private Long id;

    private String contactId;

    private String customerNum;

    private String contactName;

    private String contactAvatar;

    private String contactCorpName;

    /** 邀请成员给客户的备注 */
    private String contactRemarkName;

    private String weworkUserNum;

    private String weworkUserName;

    /**
     * The invite's target group; GroupInviteContactQuery uses the same field name to filter the
     * list.
     */
    private String weworkRoomId;

    /** GroupInviteJoinStatus */
    private Integer joinStatus;

    /** 群发明细的群发方式 GroupSendTaskType */
    private Integer taskType;

    /** 群发明细的发送状态 SendStatus */
    private Integer sendStatus;
}
