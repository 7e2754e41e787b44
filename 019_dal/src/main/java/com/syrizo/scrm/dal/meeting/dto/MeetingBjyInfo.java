/*
 * Carries one fetched room before it is written as a MeetingBjy row. Its fields mirror that entity
 * except for id, isOverride, isDeleted and updateTime, which the entity adds.
 */
package com.syrizo.scrm.dal.meeting.dto;

import java.util.Date;

import lombok.Data;

/**
 * 从百家云拉取到的直播间，写入 meeting_bjy
 */
@Data
public class MeetingBjyInfo {
    private Long bizId;

    private String corpId;

    private String roomId;

    private String title;

    private Integer type;

    private Integer maxUsers;

    private String teacherCode;

    private String adminCode;

    private String studentCode;

    private Date startTime;

    private Date endTime;

    private Date createTime;

    private String bjyId;

    private String bjyKey;

    /** 1-本地创建 2-从百家云拉取 */
    private Integer createType;

    private Integer isLongTerm;

    private Integer isPrivate;

    private Integer isPushLive;

    private Integer templateType;
}
