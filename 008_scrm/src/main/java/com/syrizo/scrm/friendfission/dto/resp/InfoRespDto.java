/*
 * Gathers an activity's title and end time with the viewer's status flags, group QR code, friend
 * profile and rank; the three flags default to 0 rather than null when left unset.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class InfoRespDto {

    /**
     * 活动标题
     */
    private String title;

    /**
     * 活动结束时间
     */
    private Date endTime;

    /**
     * 是否活跃用户
     */
    private Integer isActive = 0;

    /**
     * 是否微信好友
     */
    private Integer isFriend = 0;

    /**
     * 是否群成员
     */
    private Integer isMember = 0;

    /**
     * 群二维码
     */
    private String qrcode;

    /**
     * 好友名称
     */
    private String contactName;

    /**
     * 好友头像
     */
    private String contactAvatar;

    /**
     * 排行
     */
    private Integer rank;
}
