/*
 * Holds one row of a per-group receive listing: the group's id and name, the group owner's name
 * and avatar, a numeric send status with its display text, and the send time. It only stores
 * values. Lombok supplies equals, hashCode and toString over all seven fields, while the getters
 * and setters are written out by hand.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;

/**
 * The empty parentheses add no options, so the generated equality compares every field, including
 * sendTime.
 */
@EqualsAndHashCode()
@ToString()
public class ReceiveListRespDto {
    /**
     * 群id
     */
    private String chatroomId;
    /**
     * 群名称
     */
    private String chatroomName;
    /**
     * 群主
     */
    private String ownerName;
    /**
     * 群主头像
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
     * 发送时间
     */
    private Date sendTime;

    public String getChatroomId() {
        return chatroomId;
    }

    public String getChatroomName() {
        return chatroomName;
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

    public Date getSendTime() {
        return sendTime;
    }

    public void setChatroomId(String chatroomId) {
        this.chatroomId = chatroomId;
    }

    public void setChatroomName(String chatroomName) {
        this.chatroomName = chatroomName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerAvatar(String ownerAvatar) {
        this.ownerAvatar = ownerAvatar;
    }

    /**
     * Setting the numeric status leaves sendStatusStr untouched, so callers set both.
     */
    public void setSendStatus(Integer sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setSendStatusStr(String sendStatusStr) {
        this.sendStatusStr = sendStatusStr;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
