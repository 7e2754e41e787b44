/*
 * One radar in the sidebar list, with the item's display fields plus today's and all-time
 * click-person counts.
 */
package com.syrizo.scrm.radar.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 侧边栏智能雷达列表项
 */
@Data
public class SidebarRadarListDto implements Serializable {

    /** 雷达编号 */
    private String id;

    private String title;

    private Integer type;

    private String url;

    private String fileName;

    private Long fileSize;

    private String source;

    private String linkTitle;

    private String linkDesc;

    private String linkAvatar;

    /** 今日点击人数 */
    private Integer todayClickPersons;

    /** 总点击人数 */
    private Integer totalClickPersons;
}
