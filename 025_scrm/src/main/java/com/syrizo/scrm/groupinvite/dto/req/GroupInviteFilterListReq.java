/*
 * Request holding a filter cache key and page parameters for a filtered list query.
 */
package com.syrizo.scrm.groupinvite.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class GroupInviteFilterListReq {

    /**
     * 过滤条件key
     */
    private String filterCacheKey;

    /**
     * 分页相关参数
     */
    private PageDto pageDto;
}
