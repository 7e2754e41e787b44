/*
 * Checks and normalises a request that creates or edits an internal group-send task before it is
 * used. validate() runs the shared checks first, fills in a default for visible, and then picks
 * one per-source check based on taskType. Some of those checks also change the request: they set
 * sendTime and sendType, drop sendTargetPairs, or clear the reminder fields. The request should
 * therefore be treated as final only after validate() returns.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p>
 * 新建群发参数
 * </p>
 *
 */
@Data
public class AddOrModInnerGroupSendReq {
    private Long bizId;
    private String corpId;
    private String taskNum;
    private String taskName;
    private Long fkTaskId;
    private Integer fkType;
    private List<UniformMsgDto> contentList; // 标准的群发内容
    private Integer sendType; // 发送方式
    private Integer taskType; // 任务来源
    private Date sendTime; // 发送时间
    private Date deadlineTime; // 截止时间
    private Integer remindType; // 提醒类型
    private List<Date> remindDates; // 提醒日期
    private String remind; // 提醒内容
    /**
     * Members who send. The CLIENT check requires this set, and so does the QYAPI check when the
     * receive type is CHATROOM.
     */
    Set<String> weworkUserNums; // 群发的成员
    private Integer receiveType; // 发送对象类型
    /**
     * Pairs of member and target. The SIDEBAR and VIP checks require them, and so does the QYAPI
     * check when the receive type is not CHATROOM.
     */
    private List<WeworkUserSendTargetPair> sendTargetPairs; // 群发的成员和客户关系
    /**
     * A null value becomes 1 during validate().
     */
    private Integer visible;// 是否可见,默认1
    Integer autoChangeTaskType; // 是否自动修改任务来源

    /**
     * Content types accepted by the CLIENT and QYAPI checks. A type outside these eight fails with
     * its own description in the message.
     */
    private static Set<JsMsgType> systemMsgTypes = Sets.newHashSet(JsMsgType.NEWS, JsMsgType.IMAGE, JsMsgType.MEETING, JsMsgType.FRIEND_FISSION_WORDS, JsMsgType.MINI_PROGRAM,
            JsMsgType.TEXT, JsMsgType.VIDEO, JsMsgType.FILE);
    /**
     * The only receive types accepted by the CLIENT, SIDEBAR and QYAPI checks. A null receiveType
     * is not in the set, so it fails there.
     */
    final static Set<Integer> receiveTypeSet = Sets.newHashSet(ReceiveType.CHATROOM.getType(), ReceiveType.CONTACT.getType());

    /**
     * StringUtils.abbreviate keeps titles of 50 characters or fewer as they are. A 60-character
     * title becomes its first 47 characters plus "...", which is exactly 50 characters, so the
     * length check in validate() passes for titles set through here.
     */
    public void setTaskName(String taskName) {
        // 任务标题限制为50个字符，超出部分截取
        this.taskName = StringUtils.abbreviate(taskName, 50);
    }

    public void validate() {
        // 初步验证参数有效性
        Preconditions.checkArgument(Objects.nonNull(this.bizId), "bizId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.corpId), "corpId 不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.taskName) && this.taskName.length() <= 50, "任务标题不能为空，且长度不能大于50个字符");
        // GroupSendTaskType.getType must map the code to a constant. Because of this check, the
        // later switch never receives null.
        Preconditions.checkArgument(Objects.nonNull(GroupSendTaskType.getType(this.taskType)), "taskType参数未设置");

        if (Objects.isNull(this.visible)) {
            this.visible = NumberUtils.INTEGER_ONE;
        }

        GroupSendTaskType type = GroupSendTaskType.getType(this.taskType);
        switch (type) {
            case SIDEBAR:
                // sendType 可直接使用前端传的参数
                this.checkSideBarGroupSend();
                break;
            case QYAPI:
                this.checkBackendGroupSend();
                break;
            case CLIENT:
                this.checkClientGroupSend();
                break;
            case VIP_GROUP_SEND_CUSTOMER:
                this.checkVipGroupSend();
                break;
            // Any other task type gets only the shared checks above and the visible default.
            default:

        }

    }

    /**
     * The CLIENT source needs a receive type, members, content, a send window and fkType. Message
     * parts are sorted into one text part and up to nine attachments.
     */
    private void checkClientGroupSend() {
        Preconditions.checkArgument(receiveTypeSet.contains(receiveType), "发送对象类型必须是客户或群");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "weworkUserNums不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.contentList), "contentList不能为空");
        // These are hash sets, so content items that compare equal are counted once toward the
        // limits below.
        Set<UniformMsgDto> textSet = Sets.newHashSet();
        Set<UniformMsgDto> attachments = Sets.newHashSet();
        this.contentList.forEach(content -> {
            // Each item validates itself first. Its msgType must then resolve to a JsMsgType in
            // systemMsgTypes, otherwise an IllegalArgumentException is thrown.
            content.validate();
            JsMsgType jsMsgType = JsMsgType.get(content.getMsgType());
            Preconditions.checkArgument(jsMsgType != null, "类型不支持");
            Preconditions.checkArgument(systemMsgTypes.contains(jsMsgType), jsMsgType.getDesc() + "类型不支持");
            if (jsMsgType.isText()) {
                textSet.add(content);
            } else {
                attachments.add(content);
            }
        });
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(textSet) || CollectionUtils.isNotEmpty(attachments), "文本和附件不能同时为空");
        // 文本最多一个
        if (CollectionUtils.isNotEmpty(textSet)) {
            // Two distinct text items fail here, even if no attachments are sent.
            Preconditions.checkArgument(textSet.size() == 1, "发送文本内容或关联会议必须二选一");
        }
        // 附件不能超过9个
        if (CollectionUtils.isNotEmpty(attachments)) {
            Preconditions.checkArgument(attachments.size() <= 9, "附件不能超过9个");
        }

        Preconditions.checkArgument(this.sendTime != null, "开始发送时间不能为空");
        // The deadline must be strictly later. A sendTime and deadlineTime at the same instant are
        // rejected.
        Preconditions.checkArgument(this.deadlineTime != null && this.deadlineTime.after(this.sendTime), "截止时间必须大于发送时间");
        Preconditions.checkArgument(this.fkType != null && this.fkType >= 0, "fkType不能为空");
    }

    /**
     * The SIDEBAR source keeps sendType as sent by the caller. Each pair and each content item
     * validates itself, but the count and type limits used by CLIENT and QYAPI are not applied.
     */
    private void checkSideBarGroupSend() {
        // 校验接收类型
        Preconditions.checkArgument(receiveTypeSet.contains(receiveType), "发送对象类型必须是客户或群");
        Preconditions.checkArgument(this.fkType != null && this.fkType >= 0, "fkType不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.sendTargetPairs), "sendTargetPairs is null or empty");
        this.sendTargetPairs.forEach(WeworkUserSendTargetPair::validate);

        // 校验消息内容
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.contentList), "contentList不能为空");
        this.contentList.forEach(UniformMsgDto::validate);


        Preconditions.checkArgument(this.sendTime != null, "开始发送时间不能为空");
        Preconditions.checkArgument(this.deadlineTime != null && this.deadlineTime.after(this.sendTime), "截止时间必须大于发送时间");

    }

    /**
     * The QYAPI source checks the receive type first, then chooses which target field is needed,
     * then applies the same content rules as CLIENT. It derives sendType from sendTime and removes
     * any reminder settings.
     */
    private void checkBackendGroupSend() {
        // 校验接收类型
        Preconditions.checkArgument(receiveTypeSet.contains(receiveType), "发送对象类型必须是客户或群");

        if (receiveType.equals(ReceiveType.CHATROOM.getType())) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "weworkUserNums is null or empty");
            // Group sends use weworkUserNums only, so any pairs sent by the caller are discarded.
            this.sendTargetPairs = null;
        } else {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.sendTargetPairs), "sendTargetPairs is null or empty");
            this.sendTargetPairs.forEach(WeworkUserSendTargetPair::validate);
        }
        // 校验消息内容
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.contentList), "contentList不能为空");
        Set<UniformMsgDto> textSet = Sets.newHashSet();
        Set<UniformMsgDto> attachments = Sets.newHashSet();
        this.contentList.forEach(content -> {
            content.validate();
            JsMsgType jsMsgType = JsMsgType.get(content.getMsgType());
            Preconditions.checkArgument(jsMsgType != null, "类型不支持");
            Preconditions.checkArgument(systemMsgTypes.contains(jsMsgType), jsMsgType.getDesc() + "类型不支持");
            if (jsMsgType.isText()) {
                textSet.add(content);
            } else {
                attachments.add(content);
            }
        });
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(textSet) || CollectionUtils.isNotEmpty(attachments), "文本和附件不能同时为空");
        // 文本最多一个
        if (CollectionUtils.isNotEmpty(textSet)) {
            Preconditions.checkArgument(textSet.size() == 1, "发送文本内容或关联会议必须二选一");
        }
        // 附件不能超过9个
        if (CollectionUtils.isNotEmpty(attachments)) {
            Preconditions.checkArgument(attachments.size() <= 9, "附件不能超过9个");
        }

        // sendType
        // 0，立即发送
        // 1，定时发送

        if (this.sendTime == null) {
            // 立即发送
            this.sendTime = new Date();
            // With no sendTime, the task is sent immediately. sendTime is stamped with the current
            // time and sendType becomes 0.
            this.sendType = 0;
        } else {
            // 定时发送
            Preconditions.checkArgument(this.sendTime.after(new Date()), "发送时间必须大于当前时间");
            // A given sendTime must be later than now. For example, a time one minute in the past
            // fails, while one in the future makes sendType 1.
            this.sendType = 1;
        }

        Preconditions.checkArgument(this.fkType != null && this.fkType >= 0, "fkType不能为空");

        // 去除提醒内容
        remind = null;
        // Reminders are cleared for this source whatever the caller sent.
        remindDates = null;
        remindType = null;

    }

    /**
     * The VIP customer source does not check receiveType, weworkUserNums or the content type
     * limits. It requires fkType, valid pairs and content.
     */
    private void checkVipGroupSend() {
        Preconditions.checkArgument(this.fkType != null && this.fkType >= 0, "fkType不能为空");
        // 校验发送人员
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.sendTargetPairs), "sendTargetPairs is null or empty");
        this.sendTargetPairs.forEach(x -> {
            x.validate();
            // Pairs must also pass validateDigitId, in addition to validate().
            x.validateDigitId();
        });
        // 校验消息内容
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.contentList), "contentList不能为空");
        this.contentList.forEach(UniformMsgDto::validate);

        // sendType
        // 0，立即发送
        // 1，定时发送
        if (this.sendTime == null) {
            // 立即发送
            this.sendTime = new Date();
            // Unlike QYAPI, a provided sendTime is not compared with the current time. Any
            // non-null value, even a past one, gives sendType 1.
            this.sendType = 0;
        } else {
            // 定时发送
            this.sendType = 1;
        }
    }
}
