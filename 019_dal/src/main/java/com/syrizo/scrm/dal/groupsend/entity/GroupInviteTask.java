/*
 * Maps group_invite_task, the parent that an invite's rooms, member details and customer details
 * refer to by taskId; Lombok supplies the accessors.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 邀请客户进群任务
 */
@Data
@Table(name = "group_invite_task")
public class GroupInviteTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    private String paramsJson;

    /** 消息内容 GroupInviteContentDto 的 JSON */
    private String contentJson;

    /**
     * queryByDeadline returns only tasks whose deadline is later than the given now.
     */
    private Date deadline;

    /** 1 时企业群发发不出的客户自动转为手动群发 */
    private Integer isAdvanced;

    /** 1 时过滤掉已在群里的客户 */
    private Integer contactFilter;

    private Integer planCount;

    /**
     * Soft-delete flag: queryList and queryByDeadline skip deleted tasks, but getByNum still finds
     * them.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
