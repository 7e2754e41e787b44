/*
 * Summarises one meeting a customer attended, together with that customer's own attendance: first
 * join, last leave, number of entries, total seconds, and share of the meeting's length.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;

import lombok.Data;

/**
 * 客户参加过的一个会议，以及客户的参会时长
 */
@Data
public class SimpleMeetingDto {

    private Long id;

    private String title;

    private Integer status;

    /**
     * 客户首次入会时间
     */
    private Date startTime;

    /**
     * 客户最后离开时间
     */
    private Date endTime;

    /**
     * 进出次数
     */
    private Integer joinQuitCount;

    /**
     * 参会总时长（秒）
     */
    private Integer duration;

    /**
     * 参会时长占会议时长的比例
     */
    private String completePercent;
}
