/*
 * One customer's view of a radar: who they are, whether they became a friend and through whom, who
 * shared the radar, and how long and how far they read.
 */
package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 指定雷达的一条客户浏览记录
 */
@Data
public class RadarCustomerDetailResp implements Serializable {

    private String contactId;

    private String customerNum;

    private String contactNickName;

    private String contactAvatar;

    /** 客户的企业名称 */
    private String contactTips;

    /** 是否经雷达加为好友 1 是 */
    private Integer isNewFriend;

    /** 添加的成员编号 */
    private String addWeworkNum;

    private String addWeworkName;

    private String shareWeworkName;

    private Date viewTime;

    /** 停留时长，如 2分5秒 */
    private String viewLength;

    /** 完成度（%） */
    private Integer viewPercent;
}
