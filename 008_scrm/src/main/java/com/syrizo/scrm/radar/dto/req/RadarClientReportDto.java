/*
 * Progress report that a radar page sends for one visit record.
 */
package com.syrizo.scrm.radar.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 雷达页面上报的浏览时长、完成度
 */
@Data
public class RadarClientReportDto implements Serializable {

    /** 访问记录编号 */
    private String id;

    private Date visitBeginTime;

    private Date visitEndTime;

    /** 停留时长（毫秒） */
    private Long stayTime;

    /** 完成度（%） */
    private Integer finishPercent;

    /**
     * Requires a non-blank record id and both visit times; stayTime and finishPercent are not
     * checked and may be null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "访问记录id不能为空");
        Preconditions.checkArgument(visitBeginTime != null && visitEndTime != null, "访问时间不能为空");
    }
}
