/*
 * Mapper for a plan's groups. Groups are read by plan, either as a list or as an id-to-name map,
 * and by num, singly or in bulk. They are deleted in batches by group id.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanGroupMapper extends Mapper<MarketingPlanGroup> {

    /** 计划的分组（未删除） */
    List<MarketingPlanGroup> getPlanGroupsByPlanId(@Param("planId") Long planId);

    /** 分组 id -> 分组名（计划的全部分组） */
    @MapF2F
    Map<Long, String> getPlanGroupNameMap(@Param("planId") Long planId);

    /**
     * Takes bizId, corpId and planId together with groupIds, and binds userId for the deletion.
     */
    int batchDel(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                 @Param("userId") Long userId, @Param("groupIds") Collection<Long> groupIds);

    /** 编号对应的分组（未删除） */
    MarketingPlanGroup queryGroupByNum(@Param("num") String num);

    /** 这些编号的分组（未删除） */
    List<MarketingPlanGroup> queryByNum(@Param("nums") Collection<String> nums);
}
