/*
 * Maps one meeting_bjy row for a live room. MeetingBjyInfo carries the same fields when rooms are
 * fetched, and this entity adds id, isOverride, isDeleted and updateTime.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 商户在百家云的直播间(教室)：从百家云拉取(createType 2)或本地创建；isOverride 1 表示已被某场会议占用
 */
@Data
@Table(name = "meeting_bjy")
public class MeetingBjy {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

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

    private String bjyId;

    private String bjyKey;

    /** 1-本地创建 2-从百家云拉取 */
    private Integer createType;

    /** 是否长期房间 */
    private Integer isLongTerm;

    /** 0-公开 1-专属 2-邀请制 */
    private Integer isPrivate;

    private Integer isPushLive;

    /** 1-视频模板 0-其他 */
    private Integer templateType;

    /** 1-已被会议占用 */
    private Integer isOverride;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
