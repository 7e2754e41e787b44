/*
 * MyBatis mapper for auto-pass configs. One read returns a single config for a plan, group and
 * work cycle, which is null when none exists, as MyBatis returns for a single-row select with no
 * match; one delete clears a work cycle's config by the cycle's num instead of its id.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.region.entity.RegionPlanAutoPassConfig;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RegionPlanAutoPassConfigMapper extends Mapper<RegionPlanAutoPassConfig> {

    /** 计划分组的自动通过配置（未删除）；planWorkCycleId 为 null 时是全天在线（不属于工作周期）的那条 */
    RegionPlanAutoPassConfig queryAutoPassConfig(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                 @Param("planGroupId") Long planGroupId,
                                                 @Param("planWorkCycleId") Long planWorkCycleId);

    /** 删除编号为 workCycleNum 的工作周期的自动通过配置 */
    int delCycleAutoPassByWorkCycleNum(@Param("corpId") String corpId, @Param("planId") Long planId,
                                       @Param("planGroupId") Long planGroupId,
                                       @Param("workCycleNum") String workCycleNum, @Param("userId") Long userId);
}
