/*
 * Maps one meeting row: room codes and URLs, schedule, invitation and reminder content,
 * live-commerce and keyword-notification switches, deadline follow-up settings, and the
 * soft-delete and audit columns.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 直播会议
 */
@Table(name = "meeting")
@Getter
@Setter
public class Meeting {
    /**
     * The database generates this on insert through the IDENTITY strategy; num is a separate
     * String identifier kept alongside it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String title;

    private Integer type;

    private Integer status;

    /**
     * Ties the meeting to a live room; MeetingBjy, MeetingGoodsRel and MeetingCouponRel rows also
     * carry a roomId.
     */
    private String roomId;

    private String teacherCode;

    private String adminCode;

    private String studentCode;

    private Date startTime;

    private Date endTime;

    private Integer duration;

    private String meetingUrl;

    private String originMeetingUrl;

    private String playbackUrl;

    private String meetingInfo;

    private String params;

    private Integer isPrivate;

    private Integer inviteInfoType;

    private String inviteContent;

    private Integer enableInviteCustomer;

    private Integer liveDeliverySwitch;

    private Integer liveDeliveryAuthMode;

    private Integer liveDeliveryTemplate;

    private String orderSmsTemplate;

    private String orderSmsSign;

    private Integer reportType;

    private Integer reportIsSend;

    private String remindContent;

    private Integer keywordNotifySwitch;

    private String keywordNotifyTemplate;

    private Integer deadlineVoisSwitch;

    /**
     * Paired with deadlineVoisSwitch, as deadlineGpTaskNum is paired with deadlineGpTaskSwitch;
     * each switch and its target are stored in separate columns.
     */
    private Long deadlineVoisId;

    private Integer deadlineGpTaskSwitch;

    private String deadlineGpTaskNum;

    private String groupSendNum;

    private Integer isPushLive;

    private Integer templateType;

    private String scheduleId;

    private String calId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
