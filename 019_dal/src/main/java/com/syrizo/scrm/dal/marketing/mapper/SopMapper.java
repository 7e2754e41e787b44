/*
 * Declares MyBatis statements for SOP records: a paged list and count from one SopQuery, lookups
 * by num, id-keyed name and update-time maps, a filter by enable state, and the enable switch.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.sop.SopQuery;
import com.syrizo.scrm.dal.marketing.entity.Sop;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopMapper extends Mapper<Sop> {
    /** 商户的 SOP 列表, 新的在前 */
    List<Sop> list(SopQuery query);

    /**
     * Count for list, built from the same SopQuery so the total follows the filters of the page.
     */
    int listCount(SopQuery query);

    /**
     * Full record by num; null when none matches.
     */
    Sop queryByNum(@Param("num") String num);

    /**
     * Only the id for a num, returned as a boxed Long so a missing SOP comes back as null.
     */
    Long getIdByNum(@Param("num") String num);

    /** sopId -> 营销名称 */
    @MapF2F
    Map<Long, String> querySopNameMap(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /** sopId -> 更新时间 */
    @MapF2F
    Map<Long, Date> queryUpdateTimeByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /** 这些 SOP 中启用状态为 isEnable 的 */
    Set<Long> selectSopIdByIsEnable(@Param("isEnable") Integer isEnable, @Param("ids") Collection<Long> ids);

    /** 启用/停用, 同时刷新更新时间 */
    int updateSopByEnable(@Param("bizId") Long bizId, @Param("num") String num, @Param("isEnable") Integer isEnable);
}
