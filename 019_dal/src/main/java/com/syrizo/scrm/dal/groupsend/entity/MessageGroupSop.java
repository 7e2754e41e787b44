/*
 * Maps message_group_sop with a database-generated id and Lombok accessors. Child group-send tasks
 * point back to it through fkTaskId, so MessageGroupSendDetailMapper.queryStatusBySopIds and
 * queryNotStartTaskDetailsByFk reach their details by SOP id.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * SOP 群发：按日期排好的一组群发任务（子任务的 fk_task_id 为本 id）
 */
@Data
@Table(name = "message_group_sop")
public class MessageGroupSop {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String num;

    private String title;

    private Integer receiveType;

    /** SendStatus */
    private Integer sendStatus;

    /** TaskStatus */
    private Integer taskStatus;

    private Long sendCount;

    private String requestId;

    /** 建 SOP 时的请求（SopAddOrModReq）的 JSON */
    private String paramsJson;

    /**
     * Soft-delete flag, as on the other group-send tables.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
