/*
 * Serializable Lombok holder of one employee's daily chat figures: new sessions, messages sent,
 * reply ratio, average first reply minutes, midnight of the counted day, and new friend
 * applications.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 员工每日聊天情况
 *
 */
@Data
public class UserBehaviorDataResp implements Serializable {

    /**
     * Employee the daily figures belong to; with statisticTime it names the employee and the day.
     */
    private String weworkUserId;

    /**
     * 聊天总数， 即新增会话数量
     */
    private Integer chatCount;

    /**
     * 发消息总数
     */
    private Integer messageCount;

    /**
     * 已回复聊天占比, 即回复比例
     */
    private Float replyPercentage;

    /**
     * 平均首次回复时长, 单位为分钟
     */
    private Integer avgReplyTime;

    /**
     * 统计日期的0点0分0秒
     */
    private Date statisticTime;

    /**
     * 新增申请好友数
     */
    private Integer newApplyCont;


}
