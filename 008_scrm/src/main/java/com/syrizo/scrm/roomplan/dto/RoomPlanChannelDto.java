/*
 * A channel chosen for a room plan, with its link.
 */
package com.syrizo.scrm.roomplan.dto;

import lombok.Data;

/**
 * 拉群活动已选的渠道：计划渠道编号、渠道名和链接
 */
@Data
public class RoomPlanChannelDto {

    private String id;

    private String channelName;

    private String url;
}
