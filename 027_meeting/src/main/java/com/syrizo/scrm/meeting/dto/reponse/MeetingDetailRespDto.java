/*
 * Carries everything a meeting detail response returns: title, type and times, push and template
 * choices, staff, report and tag settings, reminders, keyword detection, and voice, group-send and
 * order-SMS notice settings. Lombok's @Data generates getters, setters, equals, hashCode and
 * toString, and there is no other logic. Nested objects, such as those of the call, group-send and
 * SMS request types, are held by reference.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordInfo;
import com.syrizo.scrm.dal.meeting.dto.MeetingWeworkUser;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.meeting.dto.request.MeetingGroupSendReq;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;
import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Description: 会议详情返回参数
 */
@Data
public class MeetingDetailRespDto {


    /**
     * 直播标题
     * */
    private String title;
    /**
     * 直播类型
     * */
    private Integer type;
    /**
     * 推送方式
     * */
    private Integer isPushType;
    /**
     * 微信模版/短信
     */
    private Integer templateType;
    /**
     * 开始时间
     * */
    private Date startTime;
    /*
    * 结束时间
     **/
    private Date endTime;
    /*
    * 员工
    * */
    private List<MeetingWeworkUser> weworkUsers;


    /**
     * 微信模版-公众号信息
     * @see IdAndNameDto
     */
    private List<IdAndNameDto> orgList;

    /**
     * 报名设置 1-否 2-是
     * */
    private Integer reportType;

    /**
     * 允许客户邀请人  0-否  1-是
     * */
    private Integer enableInviteCustomer;

    /**
     * 选择联系人方式  1-按员工 2-按标签
     * */
    private Integer selectContactType;

    /**
     * 定时提醒内容
     * */
    private String remind;
    /**
     * 定时提醒时间类型 1-2天
     * */
    private Integer remindType;
    /**
     * 定时提醒日期
     * */
    private List<Date> remindDates;
    /**
     * 会议模版-内容列表
     */
    private List<UniformMsgDto> contentList;



    /**
     * 会议模版-筛选区
     */
    private SelectParamRespDto selectParams;
    /**
     * 会议模版-报名设置 企微标签
     */
    private Collection<TagGroupParams> subscribeTags;
    /**
     * 会议模版-报名设置 进群标签
     */
    private Collection<TagGroupParams> joinLiveRoomTags;

    /**
     * 自定义报名的员工单独处理，不是通过标签进行查询
     *
     * */
    private List<String> reportWeworkUserNums;
    /**
     * Full user records for the custom-report employees, beside the number list above. Nothing in
     * this class keeps the two lists matched, so whoever fills one decides whether to fill the
     * other.
     */
    private List<WeworkUserDto> reportWeworkUserDtos;
    /**
     * 群id
     */
    private String roomId;
    /**
     * 是否专属 0：否 1：是
     */
    private Integer isPrivate;
    /**
     * 学员手机号配置
     */
    private List<String> studentUserMobiles;
    /**
     * 必填信息类型: 1个人信息, 2我的客户信息
     */
    private Integer inviteInfoType;
    /**
     * 是否开启回放推送 1:是, 2:否
     */
    private Integer liveDeliverySwitch;
    /**
     * 回放推送使用的模板
     */
    private Integer liveDeliveryTemplate;
    
    /**
     * 关键词配置
     */
    private List<MeetingKeywordInfo> keywordGroups;
    
    /**
     * 关键词通知开关
     */
    private Integer keywordsNotifySwitch;

    /**
     * 关键词检测话术
     */
    private String keywordsNotifyTemplete;


    /**
     * 语音通知
     */
    private Integer voiceNoticeDeadlineOn;
    /**
     * 群发提醒
     */
    private Integer groupSendDeadlineOn;
    /**
     * Call-task settings, typed with the call module's request DTO. They sit next to the
     * voice-notice integer above, but nothing here links that value to this object.
     */
    private CallTaskReqDto callTaskReq;
    /**
     * Group-send settings, typed with this module's request DTO. They sit beside the group-send
     * integer; the class does not require one to be set when the other is.
     */
    private MeetingGroupSendReq meetingGroupSendReq;
    /**
     * 订单短信通知
     */
    private Integer orderSmsTemplateSwitch;
    /**
     * SMS template settings for order notices, kept apart from orderSmsTemplateSwitch. Either one
     * may be null on its own.
     */
    private SmsTemplateReqDto orderSmsTemplate;


}
