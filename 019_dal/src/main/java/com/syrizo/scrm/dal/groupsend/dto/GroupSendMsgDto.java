package com.syrizo.scrm.dal.groupsend.dto;

import java.util.Date;

import lombok.Data;

/**
 * 企业微信群发结果对应到群发明细的一次更新：按 msgId + 发送成员 + 接收对象找到明细，写入状态等
 */
@Data
public class GroupSendMsgDto {
    /** 企业微信群发的 msgid */
    private String msgId;

    /** 发送成员编号 */
    private String weworkUserNum;

    /** 接收对象：客户 id，客户群为 emptyReceiverId */
    private String receiveId;

    /** ReceiveType */
    private Integer receiveType;

    /** SendStatus */
    private Integer sendStatus;

    /** 企业微信给的客户接收状态 GroupSendContactStatus */
    private Integer contactStatus;

    /**
     * Copied into MessageGroupSendDetail.remark. msgId, weworkUserNum and receiveId only locate
     * the detail and are not written.
     */
    private String remark;

    /** 发送时间，写入明细的发送完成时间 */
    private Date sendTime;

    /** 客户群群发实际发到的群 id，逗号分隔 */
    private String sendTarget;

    /** 转为手动群发时的群发方式与新的截止时间；null 不改 */
    private Integer taskType;

    private Date deadline;
}
