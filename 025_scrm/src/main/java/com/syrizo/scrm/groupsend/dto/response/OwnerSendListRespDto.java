/*
 * Carries one row of a per-employee send listing: the employee's id, name and avatar, a numeric
 * send status beside its display text, the total and sent task counts, and the send time. It only
 * stores values and derives nothing. Lombok generates equals, hashCode and toString over the
 * fields, while the getters and setters below are written out by hand.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * Equality and hashing cover all eight fields, so two rows for the same employee with different
 * counts or send times compare unequal.
 */
@EqualsAndHashCode
@ToString
public class OwnerSendListRespDto {
    /**
     * 员工id
     */
    private String ownerId;
    /**
     * 员工名称
     */
    private String ownerName;
    /**
     * 员工头像
     */
    private String ownerAvatar;
    /**
     * 发送状态
     */
    private Integer sendStatus;
    /**
     * 发送状态
     */
    private String sendStatusStr;
    /**
     * 总任务数
     */
    private Integer totalCount;
    /**
     * 已发送任务数
     */
    private Integer sendCount;
    /**
     * 发送时间
     */
    private Date sendTime;

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerAvatar() {
        return ownerAvatar;
    }

    public Integer getSendStatus() {
        return sendStatus;
    }

    public String getSendStatusStr() {
        return sendStatusStr;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public Integer getSendCount() {
        return sendCount;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerAvatar(String ownerAvatar) {
        this.ownerAvatar = ownerAvatar;
    }

    /**
     * The numeric status and sendStatusStr are set separately, and nothing here keeps the text in
     * step with the code.
     */
    public void setSendStatus(Integer sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setSendStatusStr(String sendStatusStr) {
        this.sendStatusStr = sendStatusStr;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public void setSendCount(Integer sendCount) {
        this.sendCount = sendCount;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
