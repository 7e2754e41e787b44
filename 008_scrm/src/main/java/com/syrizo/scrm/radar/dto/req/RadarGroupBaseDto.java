package com.syrizo.scrm.radar.dto.req;

import lombok.Data;

import java.io.Serializable;

/**
 * 雷达分组
 */
@Data
public class RadarGroupBaseDto implements Serializable {

    /** 分组编号 */
    private String id;

    /**
     * Display name; type and enableDel below mark system groups apart from self-built ones.
     */
    private String name;

    /** 0 自建分组 1 系统分组 */
    private Integer type;

    /** 能否删除 0 否 1 是 */
    private Integer enableDel;
}
