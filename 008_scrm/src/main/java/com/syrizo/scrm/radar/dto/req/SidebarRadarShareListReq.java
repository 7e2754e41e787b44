/*
 * Sidebar query for one radar's browse records, optionally narrowed to a customer nickname or to
 * the caller's own shares.
 */
package com.syrizo.scrm.radar.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;

/**
 * 侧边栏智能雷达浏览记录查询
 */
@Data
public class SidebarRadarShareListReq implements Serializable {

    /** 雷达编号 */
    private String id;

    /** 客户昵称，模糊匹配 */
    private String query;

    /** 1 只看我分享的 */
    private Integer type;

    private PageDto pageDto;
}
