/*
 * Response for a group-invite check, holding unfinished plan and room counts, the filter-pass
 * count and its cache key; Lombok @Data generates the accessors.
 */
package com.syrizo.scrm.groupinvite.dto.resp;

import lombok.Data;

@Data
public class GroupInviteCheckResp {
    /**
     * 分配计划配群未完成数量
     */
    private int planCount;
    /**
     * 入群码未完成群数量
     */
    private int roomCount;
    /**
     * 筛选通过数量
     */
    private int filterCount;
    /**
     * 筛选通过缓存key
     */
    private String filterCacheKey;
}
