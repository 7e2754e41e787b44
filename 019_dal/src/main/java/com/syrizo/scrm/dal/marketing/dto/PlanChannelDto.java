/*
 * One channel linked to a plan.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 计划关联的渠道：渠道的编号、名称和计划渠道的链接
 */
@Data
public class PlanChannelDto {
    private Long planId;

    private Long channelId;

    /**
     * Number of the channel.
     */
    private String num;

    private String name;

    private String url;
}
