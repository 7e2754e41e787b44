/*
 * Filters for the desktop radar list by title, group and creator, with paging.
 */
package com.syrizo.scrm.radar.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;

/**
 * 雷达列表查询（电脑端）
 */
@Data
public class MarketingRadarListReqDto implements Serializable {

    /** 标题，模糊匹配 */
    private String title;

    /** 分组编号 */
    private String groupNum;

    /** 创建人成员编号 */
    private String createByNum;

    private PageDto pageDto;
}
