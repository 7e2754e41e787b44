package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 雷达统计信息
 */
@Data
public class RadarStatisticDto implements Serializable {

    /**
     * 今日点击人员
     */
    private Integer todayClickPersons;


    /**
     * 今日点击次数
     */
    private Integer todayClicks;

    /**
     * 总点击人数
     */
    private Integer totalClickPersons;

    /**
     * 全部点击次数
     */
    private Integer totalClicks;
}
