/*
 * Maps message_group_send_detail. MessageGroupSendDetailMapper inserts these rows in batches and
 * moves them through SendStatus values. It writes WeCom results back by matching msgId, sender and
 * receiver.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 群发明细：一个发送成员发给一个接收对象（客户或客户群）的一条发送
 */
@Data
@Table(name = "message_group_send_detail")
public class MessageGroupSendDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /** 群发任务 id */
    private Long taskId;

    /** 群发方式 GroupSendTaskType，同任务 */
    private Integer taskType;

    /** 发送成员编号 */
    private String sendWeworkNum;

    /** 接收对象：客户 id 或客户群 id */
    private String receiveId;

    /** ReceiveType */
    private Integer receiveType;

    /** SendStatus */
    private Integer status;

    /** 企业微信群发的 msgid */
    private String msgId;

    /** 发送结果说明，如失败原因 */
    private String remark;

    /** 企业微信给的客户接收状态 GroupSendContactStatus */
    private Integer contactStatus;

    private Date sendTime;

    /**
     * querySystemSendExpireIds picks up system-send details that are still unfinished once this
     * time has passed.
     */
    private Date deadline;

    /**
     * Set to now when a detail is marked failed or complete, and cleared by resetDetailStatus for
     * a resend; queryTaskFinishTime reads the latest one per task.
     */
    private Date sendCompleteTime;

    /** 扩展字段，如会议群发的参数 */
    private String extField1;

    /** 客户群群发实际发到的群 id，逗号分隔 */
    private String sendTarget;

    /** 会员号群发：发送用的企微号数字 id */
    private String userDigitId;

    /** 会员号群发：接收方的数字 id */
    private String receiveDigitId;

    /** 会员号群发：发送请求的 id，回执按它找到明细 */
    private String requestId;

    /**
     * Soft-delete flag that the mapper's queries skip, although deleteByFilter removes rows
     * outright.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
