/*
 * Maps one meeting_send_detail row: one invitation from a member to a customer for a meeting. It
 * records whether the invitation and any material were sent, with times for each, whether the
 * customer joined, and the trace code tying the invitation link to its stored parameters.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会议邀约发送明细：成员(weworkUserNum)给客户(contactId)发送会议邀请的记录。
 * taskNum 为群发任务编号，成员在侧边栏自己发送时为 "-1"；sendStatus 1-已发送(已预约) 0-未发送
 */
@Data
@Table(name = "meeting_send_detail")
public class MeetingSendDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long meetingId;

    /** 群发任务编号, 非任务发送为 -1 */
    private String taskNum;

    private String weworkUserNum;

    private String contactId;

    /** 发送方式 */
    private Integer sendType;

    /** 0-未发送 1-已发送 */
    private Integer sendStatus;

    private Date sendTime;

    /** 是否发过会议素材 0-否 1-是 */
    private Integer isSendMaterial;

    private Date sendMaterialTime;

    /** 0-未入会 1-已入会 */
    private Integer joinStatus;

    /** 邀约链接的客户参数编号(param_encry.num) */
    private String traceCode;

    private Date createTime;

    private Date updateTime;
}
