/*
 * Entity for vip_friend_send_record, one row per request id with its status text and success time.
 * VipFriendSendRecordMapper updates it by bizId and requestId rather than by id.
 */
package com.syrizo.scrm.dal.vip.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 批量加好友的发送记录（按请求 id）
 */
@Table(name = "vip_friend_send_record")
@Getter
@Setter
public class VipFriendSendRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * Lookup key used by VipFriendSendRecordMapper.updateSuccessByRequestId together with bizId.
     */
    private String requestId;

    /** 状态描述 */
    private String status;

    private Date successTime;

    private Date createTime;

    private Date updateTime;
}
