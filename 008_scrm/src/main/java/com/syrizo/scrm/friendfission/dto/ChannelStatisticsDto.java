/*
 * Carries one channel's statistics row: its id and name, total and new customer counts, effective
 * share count, and three rates stored as Integer.
 */
package com.syrizo.scrm.friendfission.dto;

import lombok.Data;

@Data
public class ChannelStatisticsDto {

    private String id;

    /**渠道id*/
    private Long channelId;
    private String channelName;

    /**累计客户*/
    private Integer contactCount;
    /**新增客户*/
    private Integer incrementCount;
    /**有效分享数*/
    private Integer effectShareCount;
    /**扩散率*/
    private Integer spreadRate;
    /**预约率*/
    private Integer reserveRate;
    /**分享率*/
    private Integer shareRate;
}
