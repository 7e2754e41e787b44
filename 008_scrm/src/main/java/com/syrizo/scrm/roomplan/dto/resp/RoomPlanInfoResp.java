/*
 * One row of the room plan list: the plan's settings, who created it and when, and its code and
 * visitor counts. Lombok supplies the accessors.
 */
package com.syrizo.scrm.roomplan.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 群活动列表项
 */
@Data
public class RoomPlanInfoResp {

    private String id;

    private String name;

    private Integer liveCodeType;

    private Integer enable;

    private Integer statisticType;

    private Date createTime;

    /**
     * Creator's numeric id; createName holds the display name.
     */
    private Long createId;

    private String createName;

    /**
     * 码总数
     */
    private Integer codeTotalCount;

    /**
     * 可用的码数
     */
    private Integer codeEfficientCount;

    /**
     * 今日访客数
     */
    private Integer todayCount;

    /**
     * 累计访客数
     */
    private Integer totalCount;
}
