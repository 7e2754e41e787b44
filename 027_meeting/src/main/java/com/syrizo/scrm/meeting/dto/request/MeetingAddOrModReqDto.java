/*
 * Request body for creating or modifying a meeting or live session, bound from JSON and checked
 * before use. validateParams enforces required fields, a time window when no room id is given,
 * invitation content, customer-filter settings and live-delivery rules, throwing
 * IllegalArgumentException on the first failure. validateModParams requires an id and then runs
 * the same creation checks. Validation also mutates selectParams by clearing its request id.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordInfo;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.meeting.dto.ShareMemberDto;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class MeetingAddOrModReqDto {

    private Long id;

    private String title;

    /**
     * validateParams unboxes this value with intValue, so it must be set before validating; the
     * value 1 turns on the invite-customer checks.
     */
    private Integer type;

    private Integer isPushLive;

    /**
     * 直播模版
     */
    private Integer templateType;

    private Date startTime;

    private Date endTime;

    /**
     * 会议成员
     */
    private List<String> weworkUserNums;

    /**
     * 组织架构节点id
     */
    @JsonAlias({"deptIds", "orgIds"})
    private List<Long> nodeIds;

    /**
     * Excluded from JSON binding, so only code can set this list.
     */
    @JsonIgnore
    private List<ShareMemberDto> shareMemberList;

    /**
     * 是否允许邀请客户接收反馈
     */
    private Integer enableInviteCustomer;

    /**
     * 筛选客户条件
     */
    private MultiSearchContactReq selectParams;
    /**
     * 请求内容
     */
    private List<UniformMsgDto> contentList;

    private Integer reportType;

    private String remind;
    /**
     * 提醒类型
     */
    private Integer remindType;

    private List<Date> remindDates;

    private List<TagGroupParams> subscribeTags;
    /**
     * This field and subscribeTags are not checked by validateParams.
     */
    private List<TagGroupParams> joinLiveRoomTags;


    /**
     * 接收反馈成员id
     */
    private List<String> reportWeworkUserNums;

    /**
     * 直播间id
     */
    private String roomId;
    /**
     * 直播教室进入方式
     */
    private Integer isPrivate;

    private Integer inviteInfoType;

    /**
     * 报名指定学员成员
     */
    private List<String> studentUserIds;

    /**
     * 直播间带货
     * */
    private Integer liveDeliverySwitch;
    /**
     * 直播间模板
     * */
    private Integer liveDeliveryTemplate;

    /**
     * 留言关键字配置 */
    private List<MeetingKeywordInfo> keywordGroups;
    /**
     * 命中关键字通知开关
     * */
    private Integer keywordsNotifySwitch;
    /**
     * 自定义命中关键字通知话术
     * */
    private String keywordsNotifyTemplete;

    /**
     * 截止前语音提醒开关
     * */
    private Integer voiceNoticeDeadlineOn;

    /**
     * 截止前群发开关
     * */
    private Integer groupSendDeadlineOn;

    private CallTaskReqDto callTaskReq;

    /**
     * 会议中群发
     * */
    private MeetingGroupSendReq meetingGroupSendReq;

    /**
     * 通知订阅者短信的开关
     * */
    private Integer orderSmsTemplateSwitch;
    /**
     * 短信模板配置
     * */
    private SmsTemplateReqDto orderSmsTemplate;

    /**
     * 校验创建参数
     * */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(title), "会议主题不能为空");
        Preconditions.checkArgument(isPushLive != null, "直播类型不能为空");
        Preconditions.checkArgument(templateType != null, "直播模版不能为空");
        Preconditions.checkArgument(Objects.nonNull(startTime), "会议开始时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(endTime), "会议结束时间不能为空");
        if (StringUtils.isBlank(roomId)) {
            // The gap must be strictly more than 900000 ms: start 10:00 and end 10:15 gives
            // exactly 900000 and fails, while end 10:16 passes. The limits are built from long
            // literals so the arithmetic stays in long.
            Preconditions.checkArgument(endTime.getTime() - startTime.getTime() > 1000 * 60L * 15L, "结束时间与开始时间间隔需大于15分钟");
            Preconditions.checkArgument(endTime.getTime() - startTime.getTime() < 1000 * 60L * 60L * 24L, "结束时间与开始时间间隔需小于24小时");
            Preconditions.checkArgument(endTime.after(startTime), "会议结束时间不能小于开始时间");
        }
        // Either list may be empty, but not both.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums) || CollectionUtils.isNotEmpty(nodeIds), "共享成员不能为空");
        Preconditions.checkArgument(Objects.nonNull(inviteInfoType), "邀请信息类型不能为空");
        // contentList is optional; when present, every entry validates itself and at least one
        // must have the MEETING message type.
        if(CollectionUtils.isNotEmpty(contentList)) {
            contentList.forEach(uniformMsgDto -> {
                uniformMsgDto.validate();
            });
            // Calls getMsgType().equals on each entry and compares it with the MEETING enum value.
            List<UniformMsgDto> meeting = contentList.stream().filter(uniformMsgDto -> uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(meeting), "邀请信息不能为空");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(remind), "提醒信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(remindType), "提醒类型不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(remindDates), "提醒时间不能为空");
        Preconditions.checkArgument(Objects.nonNull(isPrivate), "直播教室进入方式不能为空");

        // Only type 1 requires enableInviteCustomer; when that flag is also 1, selectParams must
        // be present and pass its own add validation.
        if (NumberUtils.INTEGER_ONE.equals(type)) {
            Preconditions.checkArgument(Objects.nonNull(enableInviteCustomer), "是否开启邀请客户不能为空");
            if(NumberUtils.INTEGER_ONE.equals(enableInviteCustomer)){
                Preconditions.checkArgument(Objects.nonNull(selectParams), "筛选客户条件不能为空");
                selectParams.validateAddParams();
            }
        }
        // An internal meeting may not turn on live delivery; the exception is the same type
        // Preconditions throws, so callers see one failure type.
        if (MeetingType.INTERNAL_MEETING.getValue() == type.intValue() && YnEnum.YES.getValue().equals(liveDeliverySwitch)) {
            throw new IllegalArgumentException("内部会议无法创建直播带货");
        }
        // Live delivery enabled with no template is rejected whatever the meeting type.
        if(YnEnum.YES.getValue().equals(liveDeliverySwitch) && Objects.isNull(liveDeliveryTemplate)){
            throw new IllegalArgumentException("直播间模板不能为空");
        }
        // Runs after every check has passed and whenever selectParams is present, even when the
        // type is not 1, replacing any request id the client sent with an empty string.
        if (Objects.nonNull(selectParams)) {
            selectParams.setRequestId("");
        }
    }

    /**
     * 校验更新参数
     * */
    public void validateModParams(){
        // A modification must name its meeting id; every creation rule then applies unchanged.
        Preconditions.checkArgument(Objects.nonNull(id), "会议id不能为空");
        this.validateParams();
    }

}
