/*
 * Maps wework_group_msg_result, the per-recipient results that WeCom reports for a msgid. Its
 * status keeps WeCom's values, which GroupSendMsgDto.contactStatus and
 * MessageGroupSendDetail.contactStatus also carry.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 企业微信群发消息的发送结果：每条 msgid 每个发送成员每个客户（或客户群）一行
 */
@Data
@Table(name = "wework_group_msg_result")
public class WeworkGroupMsgResult {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String corpId;

    private String msgId;

    private String weworkUserId;

    private String contactId;

    /** 客户群群发时的群 id */
    private String weworkRoomId;

    /** 企业微信给的接收状态 GroupSendContactStatus：0 未发送，1 已发送，2 不是好友，3 已收到其他群发 */
    private Integer status;

    private Date sendTime;

    private Date createTime;

    private Date updateTime;
}
