/*
 * One room activity's default channel link.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 群活动的默认渠道（channel_id = -1）：活动编号、名称和渠道链接
 */
@Data
public class RoomPlanChannelResp {
    /** 活动编号 */
    private String id;
    private String name;
    /** 计划渠道编号 */
    private String channelNum;
    /**
     * Link of that channel.
     */
    private String url;
    private Date createTime;
}
