/*
 * MyBatis mapper for plan work cycles. It removes a whole group's cycles or one cycle by num,
 * lists cycles, and through queryCurCycle finds the cycle active at a weekday and time; for
 * example, Wednesday at 14:30 is passed as todayCycle 3 with a curTime whose hour and minute are
 * 14:30.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RegionPlanWorkCycleMapper extends Mapper<RegionPlanWorkCycle> {

    /** 删除计划分组的全部工作周期 */
    int delRegionPlanWorkCycle(@Param("corpId") String corpId, @Param("planId") Long planId,
                               @Param("planGroupId") Long planGroupId, @Param("userId") Long userId);

    /**
     * Removes one cycle by its num within corpId, with userId as the acting user.
     */
    int delRegionPlanWorkCycleByNum(@Param("corpId") String corpId, @Param("num") String num, @Param("userId") Long userId);

    /** 计划（分组）的工作周期（未删除）；planGroupId 为 null 时不限分组 */
    List<RegionPlanWorkCycle> queryRegionPlanWorkCycle(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                       @Param("planGroupId") Long planGroupId);

    /** 星期 todayCycle（周一为1）里上线时段含 curTime 时分的工作周期 id，没有时为 null */
    Long queryCurCycle(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("planGroupId") Long planGroupId,
                       @Param("todayCycle") Integer todayCycle, @Param("curTime") Date curTime);
}
