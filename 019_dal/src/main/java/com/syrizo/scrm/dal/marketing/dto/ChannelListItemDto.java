/*
 * One channel row in a plan's channel list.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 计划关联的渠道：id 为计划渠道编号，name 为渠道名称（默认渠道为空）
 */
@Data
public class ChannelListItemDto {
    private String id;
    /**
     * Id of the channel itself, unlike id, which is the plan channel number.
     */
    private Long channelId;
    private String name;
    /** 推广链接 */
    private String url;
    private Date createTime;
}
