/*
 * Models one row of the meeting list shown on the admin page and in the sidebar. The static
 * buildDto copies the stored Meeting entity field by field. It adds readable descriptions from the
 * MeetingType and MeetingStatus enums, and takes the updater's name and the room privacy setting
 * as arguments because it does not read them from the entity. buildDto does not touch the reminder
 * counts, join counts, meetingStatistics or send status, so they stay null until the list code
 * sets them.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.dal.meeting.entity.Meeting;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

/**
 * 会议列表（管理端、侧边栏）的一行；统计人数和发送状态由列表查询另行填入
 */
@Data
public class MeetingRespDto {

    private Long meetingId;

    private String num;

    private String title;

    /**
     * 见 MeetingType
     */
    private Integer type;

    private String typeDesc;

    /**
     * 见 MeetingStatus
     */
    private Integer status;

    private String statusDesc;

    private String roomId;

    private Date startTime;

    private Date endTime;

    /**
     * 会议时长
     */
    private Integer duration;

    private String meetingUrl;

    private String playbackUrl;

    /**
     * 会议资料
     */
    private String meetingInfo;

    private Integer inviteInfoType;

    private String inviteContent;

    private String remindContent;

    /**
     * 是否开启直播带货
     */
    private Integer liveDeliverySwitch;

    private Integer liveDeliveryTemplate;

    private Integer isPushLive;

    private Integer templateType;

    /**
     * 直播间的私密设置，来自百家云直播间
     */
    private Integer isPrivate;

    /**
     * 直播间关联的学员数
     */
    private Integer studentCount;

    /**
     * Also compared with the current user's id in buildDto to derive isCreator.
     */
    private Long createBy;

    private Date createTime;

    /**
     * 当前用户是否为创建人（1 是 0 否）
     */
    private Integer isCreator;

    private Long updateBy;

    private String updateName;

    private Date updateTime;

    /**
     * 预计提醒人数
     */
    private Integer predictRemindNum;

    /**
     * 实际提醒人数
     */
    private Integer realRemindNum;

    /**
     * 参会人数
     */
    private Integer joinMeetingNum;

    /**
     * 未参会人数
     */
    private Integer unJoinMeetingNum;

    /**
     * 外部会议的带货、群发和语音通知统计
     */
    private MeetingStatisticsVo meetingStatistics;

    /**
     * 对客户的发送（预约）状态，1 已发送
     */
    private Integer sendStatus;

    private String sendStatusDesc;

    /**
     * One row from the meeting; isCreator compares the current user with the meeting's creator, and
     * an unknown type or status leaves its description null.
     */
    public static MeetingRespDto buildDto(Meeting meeting, Long currentUserId, String updateName, Integer isPrivate) {
        MeetingRespDto dto = new MeetingRespDto();
        dto.setMeetingId(meeting.getId());
        dto.setNum(meeting.getNum());
        dto.setTitle(meeting.getTitle());
        dto.setType(meeting.getType());
        // Unlike the status lookup below, the raw type is checked for null before MeetingType.get
        // is called, and get runs a second time to read the description.
        if (meeting.getType() != null && MeetingType.get(meeting.getType()) != null) {
            dto.setTypeDesc(MeetingType.get(meeting.getType()).getDesc());
        }
        dto.setStatus(meeting.getStatus());
        // The status code goes to MeetingStatus.get unchecked, even when it is null; only the
        // returned enum is checked before getDesc.
        MeetingStatus status = MeetingStatus.get(meeting.getStatus());
        if (status != null) {
            dto.setStatusDesc(status.getDesc());
        }
        dto.setRoomId(meeting.getRoomId());
        dto.setStartTime(meeting.getStartTime());
        dto.setEndTime(meeting.getEndTime());
        dto.setDuration(meeting.getDuration());
        dto.setMeetingUrl(meeting.getMeetingUrl());
        dto.setPlaybackUrl(meeting.getPlaybackUrl());
        dto.setMeetingInfo(meeting.getMeetingInfo());
        dto.setInviteInfoType(meeting.getInviteInfoType());
        dto.setInviteContent(meeting.getInviteContent());
        dto.setRemindContent(meeting.getRemindContent());
        dto.setLiveDeliverySwitch(meeting.getLiveDeliverySwitch());
        dto.setLiveDeliveryTemplate(meeting.getLiveDeliveryTemplate());
        dto.setIsPushLive(meeting.getIsPushLive());
        dto.setTemplateType(meeting.getTemplateType());
        // Comes from the caller, not the entity, so the row shows whatever privacy value the
        // caller fetched, or null if it passed none.
        dto.setIsPrivate(isPrivate);
        dto.setCreateBy(meeting.getCreateBy());
        dto.setCreateTime(meeting.getCreateTime());
        // Objects.equals is null-safe: user 7 against creator 7 gives 1, user 7 against creator 8
        // gives 0, and null against null also gives 1.
        dto.setIsCreator(Objects.equals(currentUserId, meeting.getCreateBy()) ? 1 : 0);
        dto.setUpdateBy(meeting.getUpdateBy());
        // Taken from the parameter rather than looked up from updateBy, so the caller must keep
        // the name matching that id.
        dto.setUpdateName(updateName);
        dto.setUpdateTime(meeting.getUpdateTime());
        return dto;
    }
}
