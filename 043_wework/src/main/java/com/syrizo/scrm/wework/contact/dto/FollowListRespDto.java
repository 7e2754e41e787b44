/*
 * Lombok data holder for one follow record: its type, the stage before and after, content,
 * appointment time, attachment and video details, the following user and creation time.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.util.Date;

@Data
public class FollowListRespDto {

    private String num;

    private Integer followType;

    /**
     * Paired with stageAfter to show the stage change the follow made.
     */
    private StageDto stageBefore;

    private StageDto stageAfter;

    private String followContent;

    /**
     * 预约时间
     */
    private Date appointmentTime;

    /**附件名称*/
    private String attachName;

    /**附件地址*/
    private String attachUrl;

    /**视频播放地址*/
    private String videoUrl;

    /**视频时长*/
    private Integer videoDuration;

    private String followUser;

    private Date createTime;

}
