package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 群发任务（客户群发、客户群群发、企业API群发、会员号群发；也由 SOP、会议等业务建出）
 */
@Data
@Table(name = "message_group_send_task")
public class MessageGroupSendTask {
    /**
     * Details and senders store this value as taskId, and invite user and contact details store it
     * as msgId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /** 任务编号 */
    private String num;

    /** 任务名称 */
    private String name;

    /** 关联业务类型 GroupSendFkType */
    private Integer fkType;

    /** 关联业务的 id（如 SOP id） */
    private Long fkTaskId;

    /** 群发方式 GroupSendTaskType */
    private Integer taskType;

    /** 立即发送或定时发送 */
    private Integer sendType;

    /** 发送对象的类型 QueryType：客户或客户群 */
    private Integer queryType;

    /** SendStatus */
    private Integer sendStatus;

    /** TaskStatus：正常或已停用 */
    private Integer taskStatus;

    /** 预计发送对象数 */
    private Integer sendCount;

    /** 已送达的发送对象数；重发失败消息时清零 */
    private Integer arriveNum;

    private Date sendTime;

    /** 截止时间，过了未发的明细为已过期 */
    private Date deadline;

    /** 消息内容，UniformMsgDto 列表的 JSON */
    private String content;

    /** 建任务时的请求（AddOrModReq）的 JSON，含筛选条件 */
    private String paramsJson;

    /** 筛选出的发送对象在 wework_tmp_store 中的 requestId */
    private String queryRequestId;

    /** 超时后自动改换的群发方式 AutoChangeTaskType */
    private Integer autoChangeTaskType;

    /** 超时多久后改换群发方式（分钟） */
    private Integer timeoutGap;

    /** 是否在群发列表里显示：1 显示 */
    private Integer visible;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
