/*
 * Gives chat messages, call records and SMS sends one follow-up record shape. Each source has its
 * own static factory. Every factory stamps followRecordMsgType with its source and formats a
 * yyyy-MM-dd createDate, so consumers can branch on the type and group by day.
 */
package com.syrizo.scrm.common.service.dto;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.syrizo.scrm.common.enums.FollowRecordMsgType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

@Data
@EqualsAndHashCode
@ToString
public class FollowRecordMsg implements Serializable {

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 动作
     */
    private String action;

    /**
     * 消息发送者
     */
    private String from;

    /**
     * 消息接收者
     */
    private List<String> tolist;

    /**
     * 消息发送时间
     */
    private Long updateTime;

    /**
     * 会话方类型
     */
    private Integer talkerType;

    /**
     * 对外
     */
    private Boolean external;

    /**
     * 客户手机号
     */
    private String customerPhone;

    /**
     * 跟进人类型，0员工，1销售，2BD
     */
    private Integer userType;


    /**
     * 员工ID
     */
    private Long userId;

    /**
     * 呼叫类型, 1:主动呼叫,0:被呼叫
     */
    private Integer callType;

    /**
     * 呼叫结果
     * 1为呼叫未接通
     * 2为呼叫座席未接
     * 3为呼叫客户未接
     * 4为接续失败
     * 5为呼叫失败
     * 6为呼叫接通
     */
    private Integer callStatus;


    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * Set only by fromSmsRecord.
     */
    private Integer smsStatus;

    private Long bizId;

    /**
     * Each factory sets this to the FollowRecordMsgType value of its source.
     */
    private Integer followRecordMsgType;

    private String createDate;

    /**
     * Holds the chat message id for chats and the empty string for calls and SMS.
     */
    private String msgId;

    //0否,1是
    private Integer isFormCustomer;

    /**
     * No factory sets this explicitly. fromChatMsg fills it only if ChatMsg has a same-named
     * property.
     */
    private Long msgTime;

    /**
     * BeanUtils.copyProperties first copies every same-named, type-compatible property from the
     * chat message. Fields whose names differ, such as externalContact into external, are then set
     * by hand.
     */
    public static FollowRecordMsg fromChatMsg(ChatMsg chatMsg) {
        FollowRecordMsg msg = new FollowRecordMsg();
        BeanUtils.copyProperties(chatMsg, msg);
        msg.setExternal(chatMsg.getExternalContact());
        msg.setMsgId(chatMsg.getMsgId());
        // updateTime is taken as epoch milliseconds. When it is null, createDate stays null
        // instead of failing.
        String createDate = chatMsg.getUpdateTime() == null ? null : DateUtil.dateToDateString(new Date(chatMsg.getUpdateTime()), "yyyy-MM-dd");
        msg.setCreateDate(createDate);
        msg.setFollowRecordMsgType(FollowRecordMsgType.WEWORK_CHAT.getValue());
        return msg;
    }

    /**
     * Maps the record's type and status into callType and callStatus. bizId, userId, userType and
     * phone are copied across directly.
     */
    public static FollowRecordMsg fromCallRecord(CallRecord callRecord) {
        FollowRecordMsg msg = new FollowRecordMsg();
        msg.setBizId(callRecord.getBizId());
        msg.setUserId(callRecord.getUserId());
        msg.setCustomerPhone(callRecord.getCustomerPhone());
        msg.setUserType(callRecord.getUserType());
        msg.setCallType(callRecord.getType());
        msg.setCallStatus(callRecord.getStatus());
        msg.setCreateTime(callRecord.getCreateTime());
        msg.setCreateDate(DateUtil.dateToDateString(callRecord.getCreateTime(), "yyyy-MM-dd"));
        msg.setFollowRecordMsgType(FollowRecordMsgType.CALL.getValue());
        msg.setMsgId("");
        return msg;
    }

    /**
     * The SMS creator becomes userId and the send status goes to smsStatus. userType, callType and
     * callStatus stay null.
     */
    public static FollowRecordMsg fromSmsRecord(SmsTaskDetail smsTaskDetail) {
        FollowRecordMsg msg = new FollowRecordMsg();
        msg.setBizId(smsTaskDetail.getBizId());
        msg.setUserId(smsTaskDetail.getCreateBy());
        msg.setCustomerPhone(smsTaskDetail.getPhone());
        msg.setCreateTime(smsTaskDetail.getCreateTime());
        msg.setSmsStatus(smsTaskDetail.getStatus());
        msg.setCreateDate(DateUtil.dateToDateString(smsTaskDetail.getCreateTime(), "yyyy-MM-dd"));
        msg.setFollowRecordMsgType(FollowRecordMsgType.SMS.getValue());
        msg.setMsgId("");
        return msg;
    }
}
