/*
 * Request body for creating or editing a group-send task. validate(boolean) checks the title, then
 * picks a checker by task type; each checker throws IllegalArgumentException through Guava
 * Preconditions on bad input. The checkers also rewrite fields in place: they force sendType, may
 * fill sendTime and deadlineTime, clear reminder fields, null out unused query objects, and copy
 * the logged-in user's ids onto the chosen query. resetQuery separately clears the request id of
 * whichever query queryType selects.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.common.utils.LoginUtils;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Lombok generates accessors for every field except taskName, whose setter is written by hand
 * below.
 */
@Data
public class AddOrModReq {

    /**编辑任务时必传*/
    private String taskNum;

    /**不可超过50字*/
    private String taskName;

    /**1：查询联系人、2：查询群聊、3：查询渠道活码；指发送范围*/
    private Integer queryType;

    /** 活码任务id*/
    private Long fkTaskId;
    /** 活码类型*/
    private Integer fkType;

    /**邀请标识类型*/
    private Integer inviteInfoType;

    /**发送内容：最多发9个附件，1段文本*/
    private List<UniformMsgDto> contentList;

    /**发送类型：0：立即发送，1：定时发送*/
    private Integer sendType;

    /**任务类型*/
    private Integer taskType;

    /**定时任务的需要设置*/
    private Date sendTime;

    /**定时任务截止时间*/
    private Date deadlineTime;

    /**提醒发送类型*/
    private Integer remindType;

    /**提醒时间*/
    private List<Date> remindDates;

    /**提醒内容*/
    private String remind;

    /**数据来源*/
    private Integer source;

    //===========查询方式：1：查询联系人、2：查询群聊、3：查询渠道活码===============

    /**客户查询*/
    MultiSearchContactReq groupsendContact;

    /**群查询*/
    MultiSearchChatroomReq groupsendChatRoom;

    /**渠道活码查询*/
    MultiSearchQrCodeReq groupsendQrCodeContact;

    /**成员列表*/
    Set<String> weworkUserNums;

    /**群发超时自动转码版类型*/
    Integer autoChangeTaskType;

    /**群发转码提示时间*/
    Integer changeTimeoutGap;
    /**覆盖次数*/
    private Integer sendCount;

    private List<WeworkUserDto> weworkUserInfos;

    /**
     * Starts as false when the client sends nothing for it.
     */
    private Boolean notUpdateTaskStatus = false;

    private Integer enableInviteCustomer;
    
    private List<SelectedContact2WeworkUserDto> weworkUserDtos;

    /**
     * abbreviate cuts anything longer than 50 characters to 47 characters plus "...", so a title
     * set through here never fails the length check in validate; null stays null and is rejected
     * there as blank.
     */
    public void setTaskName(String taskName) {
        this.taskName = StringUtils.abbreviate(taskName, 50);
    }
    /**
     * textConvert2News matters only on the QYAPI path, where it makes text items count as
     * attachments.
     */
    public void validate(boolean textConvert2News) {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskName) && StringUtils.length(taskName) <= 50,
                "任务标题不能为空，且长度不能大于50个字符"
        );
        // An unknown or null taskType gives a null type and is rejected here, which keeps the
        // switch below from failing on a null enum.
        Preconditions.checkArgument(Objects.nonNull(GroupSendTaskType.getType(taskType)), "taskType参数未设置");
        // Read once and handed to the checkers; the CLIENT path ignores it, and only the QYAPI
        // path asserts it is non-null.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        switch (GroupSendTaskType.getType(taskType)) {
            case SIDEBAR:
                checkSideBarGroupSend(currentUserInfo);
                break;
            case QYAPI:
                checkBackendGroupSend(currentUserInfo, textConvert2News);
                break;
            case CLIENT:
                checkClientGroupSend();
                break;
            case VIP_GROUP_SEND_CUSTOMER:
            case VIP_GROUP_SEND_CHATROOM:
            case VIP_GROUP_SEND_NOTICE:
                checkVipGroupSend(currentUserInfo);
                break;
            // Any other known task type passes with only the title check.
            default:
        }
    }

    /**
     * Members' own group send: targets come from weworkUserNums, so only contact or chatroom scope
     * is accepted and the task is always scheduled.
     */
    private void checkClientGroupSend() {
        checkQueryTypeWithChatroomAndCustomer();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "contentList不能为空");
        // Hash sets, so items that are equal to each other are counted once in the limits below.
        Set<UniformMsgDto> textSet = Sets.newHashSet();
        Set<UniformMsgDto> attachments = Sets.newHashSet();
        contentList.forEach(uniformMsg -> {
            uniformMsg.validate();
            JsMsgType jsMsgType = JsMsgType.get(uniformMsg.getMsgType());
            Preconditions.checkArgument(jsMsgType != null, "类型不支持");
            // Types outside the systemMsgTypes whitelist are rejected with their description in
            // the message.
            Preconditions.checkArgument(systemMsgTypes.contains(jsMsgType), jsMsgType.getDesc() + "类型不支持");
            if (jsMsgType.isText()) {
                textSet.add(uniformMsg);
            } else {
                attachments.add(uniformMsg);
            }

            if (StringUtils.isNotEmpty(uniformMsg.getContent())) {
                // Strictly under 200: content of 199 characters passes, 200 fails.
                Preconditions.checkArgument(uniformMsg.getContent().length() < 200, "发送内容不能超过200字");
            }
        });
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(textSet) || CollectionUtils.isNotEmpty(attachments), "文本和附件不能同时为空");

        if (CollectionUtils.isNotEmpty(textSet)) {
            // At most one text item; two different text items fail.
            Preconditions.checkArgument(textSet.size() == 1, "发送文本内容或关联会议必须二选一");
        }
        if (CollectionUtils.isNotEmpty(attachments)) {
            // Up to 9 non-text items; a tenth fails.
            Preconditions.checkArgument(attachments.size() <= 9, "附件不能超过9个");
        }
        Preconditions.checkArgument(sendTime != null, "开始发送时间不能为空");
        // The deadline must be strictly after sendTime, so equal times are rejected.
        Preconditions.checkArgument(deadlineTime != null && deadlineTime.after(sendTime), "截止时间必须大于发送时间");
        Preconditions.checkArgument(fkType != null && fkType >= 0, "fkType不能为空");
        // Forced to scheduled sending whatever the client sent.
        sendType = 1;
    }

    /**
     * Message types accepted by the CLIENT and QYAPI checks; shared by all instances.
     */
    private static Set<JsMsgType> systemMsgTypes = Sets.newHashSet(
            JsMsgType.NEWS, JsMsgType.FILE, JsMsgType.IMAGE, JsMsgType.MEETING, JsMsgType.MINI_PROGRAM, JsMsgType.TEXT, JsMsgType.VIDEO
            , JsMsgType.FRIEND_FISSION_WORDS);

    /**
     * Sidebar send: any of the three scopes, every item validated, a start time required and a
     * deadline after it; always scheduled.
     */
    private void checkSideBarGroupSend(CurrentUserInfo currentUserInfo) {
        checkQueryTypeWithAllType(currentUserInfo);
        Preconditions.checkArgument(fkType != null && fkType >= 0, "fkType不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "contentList不能为空");
        contentList.forEach(UniformMsgDto::validate);

        Preconditions.checkArgument(sendTime != null, "开始发送时间不能为空");
        Preconditions.checkArgument(deadlineTime != null && deadlineTime.after(sendTime), "群发截止时间必须大于发送时间");
        sendType = 1;
    }

    /**
     * VIP send: with no sendTime it starts now and counts as immediate (0); otherwise scheduled
     * (1). The deadline is not checked here.
     */
    private void checkVipGroupSend(CurrentUserInfo currentUserInfo) {
        checkQueryTypeWithAllType(currentUserInfo);
        Preconditions.checkArgument(fkType != null && fkType >= 0, "fkType不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "contentList不能为空");
        contentList.forEach(UniformMsgDto::validate);
        if (sendTime == null) {
            sendTime = new Date();
            sendType = 0;
        } else {
            sendType = 1;
        }
    }

    /**
     * Backend API send: requires a logged-in user, applies the text and attachment limits, and
     * derives the deadline itself.
     */
    private void checkBackendGroupSend(CurrentUserInfo currentUserInfo, boolean textConvert2News) {
        Preconditions.checkArgument(currentUserInfo != null, "当前登录人不能为空");
        checkQueryTypeWithAllType(currentUserInfo);
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "contentList不能为空");
        Set<UniformMsgDto> textSet = Sets.newHashSet();
        Set<UniformMsgDto> attachments = Sets.newHashSet();
        contentList.forEach(uniformMsg -> {
            uniformMsg.validate();
            JsMsgType jsMsgType = JsMsgType.get(uniformMsg.getMsgType());
            Preconditions.checkArgument(jsMsgType != null, "类型不支持");
            Preconditions.checkArgument(systemMsgTypes.contains(jsMsgType), jsMsgType.getDesc() + "类型不支持");
            if (jsMsgType.isText()) {
                // With textConvert2News set, text joins attachments; one text plus 9 images then
                // makes 10 attachments and fails, while without it the same input passes.
                if (!textConvert2News) {
                    textSet.add(uniformMsg);
                }
                else {
                    attachments.add(uniformMsg);
                }
            } else {
                attachments.add(uniformMsg);
            }
        });
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(textSet) || CollectionUtils.isNotEmpty(attachments), "文本和附件不能同时为空");

        if (CollectionUtils.isNotEmpty(textSet)) {
            Preconditions.checkArgument(textSet.size() == 1, "发送文本内容或关联会议必须二选一");
        }
        if (CollectionUtils.isNotEmpty(attachments)) {
            Preconditions.checkArgument(attachments.size() <= 9, "附件不能超过9个");
        }

        // A missing sendTime means send now, so the deadline below is measured from the moment of
        // validation.
        if (sendTime == null) {
            sendTime = new Date();
            sendType = 0;
        } else {
            sendType = 1;
        }
        // Any deadline sent by the client is replaced: a send at 10:00 on day 1 gets a deadline of
        // 10:00 on day 8.
        deadlineTime = DateUtils.addDays(sendTime, 7);
        // Reminder settings are dropped for this task type.
        remind = null;
        remindDates = null;
        remindType = null;
    }

    /**
     * Checks the scope is 1 to 3 and prepares the matching query, copying ids from currentUserInfo
     * onto it.
     */
    private void checkQueryTypeWithAllType(CurrentUserInfo currentUserInfo) {
        Preconditions.checkArgument(queryType != null, "queryType不能为空");
        Preconditions.checkArgument(queryType >= 1 && queryType <= 3, "queryType必须在[1,3]之间");
        switch (queryType) {
            case 1:
                Preconditions.checkArgument(groupsendContact != null, "groupsendContact不能为空");
                groupsendContact.setCorpId(currentUserInfo.getCorpId());
                groupsendContact.setBizId(currentUserInfo.getBizId());
                groupsendContact.setOperatorId(currentUserInfo.getId());
                break;
            case 2:
                // Backend chatroom sends drop the chatroom filter and need an explicit member list
                // instead.
                if (GroupSendTaskType.QYAPI.getValue() == taskType) {
                    groupsendChatRoom = null;
                    Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "群发群时，成员列表不能为空");
                } else {
                    Preconditions.checkArgument(groupsendChatRoom != null, "groupsendChatRoom不能为空");
                    groupsendChatRoom.setOperatorId(currentUserInfo.getId());
                    groupsendChatRoom.validate();
                    // Result query and paging are cleared, so only the filter itself is kept.
                    groupsendChatRoom.setChatroomResultQuery(null);
                    groupsendChatRoom.setPageDto(null);
                }
                break;
            case 3:
                Preconditions.checkArgument(groupsendQrCodeContact != null, "groupsendQrCodeContact不能为空");
                groupsendQrCodeContact.setOperatorId(currentUserInfo.getId());
                groupsendQrCodeContact.validate();
                groupsendQrCodeContact.setContactResultQuery(null);
                groupsendQrCodeContact.setPageDto(null);
                break;
            default:
        }
    }

    /**
     * Only contact (1) or chatroom (2) scope passes; targets come from weworkUserNums, so all
     * three query objects are nulled.
     */
    private void checkQueryTypeWithChatroomAndCustomer() {
        Preconditions.checkArgument(queryType != null, "queryType不能为空");
        Preconditions.checkArgument(queryType >= 1 && queryType <= 2, "queryType必须是联系人或群");

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "成员个人群发时，成员列表不能为空");
        groupsendContact = null;
        groupsendChatRoom = null;
        groupsendQrCodeContact = null;
    }

    /**
     * Clears the request id on the query matching queryType; a null queryType or a missing query
     * object leaves everything unchanged.
     */
    public void resetQuery() {
        if (null == queryType) {
            return;
        }
        switch (queryType) {
            case 1:
                if (groupsendContact != null) {
                    groupsendContact.setRequestId(null);
                }
                break;
            case 2:
                if (groupsendChatRoom != null) {
                    groupsendChatRoom.setRequestId(null);
                }
                break;
            case 3:
                if (groupsendQrCodeContact != null) {
                    groupsendQrCodeContact.setRequestId(null);
                }
                break;
            default:
                break;

        }
    }
}
