/*
 * Row type of GroupInviteContactDetailMapper.queryJoinStatusByTaskId; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import java.util.Date;

import lombok.Data;

/**
 * 一条未进群的客户明细与该客户在目标群中的入群、退群时间（不在群中为 null）
 */
@Data
public class GroupInviteContactJoinStatusDto {
    /** 客户明细 id */
    private Long id;

    /** 客户明细的创建时间（邀请时间） */
    private Date createTime;

    private Date joinTime;

    private Date quitTime;
}
