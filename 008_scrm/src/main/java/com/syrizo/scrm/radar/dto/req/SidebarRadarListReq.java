/*
 * Sidebar radar list filters: a title keyword, the group, the radar type, and paging.
 */
package com.syrizo.scrm.radar.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;

/**
 * 侧边栏智能雷达列表查询
 */
@Data
public class SidebarRadarListReq implements Serializable {

    /** 标题，模糊匹配 */
    private String query;

    /** 分组编号 */
    private String groupId;

    /** 雷达类型 */
    private Integer type;

    private PageDto pageDto;
}
