/*
 * Request data for a channel-code export, filtered by material id and channel ids, scoped to a
 * business id.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 渠道码导出请求
 */
@Data
public class SpreadCodeExportReqDto {

    /**
     * 素材id 筛选条件
     */
    private String materialId;

    /**
     * 渠道codes 筛选条件
     */
    private List<String> channelIds;

    /**
     * 所属企业
     */
    private Long bizId;

    /**
     * Paging data, left null unless a caller sets it.
     */
    private PageDto pageDto;
}
