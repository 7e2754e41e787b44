/*
 * One friend-add record credited to a plan and channel.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 计划带来的一次加好友（wework_contact_log 的一行）
 */
@Data
public class PlanAddFriendLogDto {
    private Long id;

    private Long planId;

    private Long channelId;

    private String weworkUserNum;

    private String contactId;

    /**
     * Time the friend was added.
     */
    private Date addTime;
}
