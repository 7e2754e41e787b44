/*
 * MyBatis mapper for the online members of plan work cycles. queryWorkCycleUser returns bare
 * member numbers, while queryWorkCycleUserInfo and queryUserInfo add name and avatar through
 * PlanWeworkUserDto, the latter for several cycles at once. Deletes work either by a member list
 * within one cycle or by the cycle's num.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.marketing.dto.PlanWeworkUserDto;
import com.syrizo.scrm.dal.region.entity.RegionPlanCycleUser;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 上线成员：planWorkCycleId 为 null 时是全天在线的成员（不属于工作周期）；planGroupId 为 null 时不限分组
 */
public interface RegionPlanCycleUserMapper extends Mapper<RegionPlanCycleUser> {

    /**
     * Inserts every row of the list in one statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<RegionPlanCycleUser> list);

    /**
     * Removes the listed members from one cycle of the plan and group, with userId as the acting
     * user.
     */
    int delWorkCycleUsers(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("planGroupId") Long planGroupId,
                          @Param("planWorkCycleId") Long planWorkCycleId,
                          @Param("weworkUserNums") Collection<String> weworkUserNums, @Param("userId") Long userId);

    /** 删除编号为 workCycleNum 的工作周期的成员 */
    int delCycleUserByWorkCycleNum(@Param("corpId") String corpId, @Param("planId") Long planId,
                                   @Param("planGroupId") Long planGroupId,
                                   @Param("workCycleNum") String workCycleNum, @Param("userId") Long userId);

    /**
     * Member numbers for one cycle; it takes the same filters as queryWorkCycleUserInfo but
     * returns no name or avatar.
     */
    List<String> queryWorkCycleUser(@Param("corpId") String corpId, @Param("planId") Long planId,
                                    @Param("planGroupId") Long planGroupId, @Param("planWorkCycleId") Long planWorkCycleId);

    List<PlanWeworkUserDto> queryWorkCycleUserInfo(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                   @Param("planGroupId") Long planGroupId,
                                                   @Param("planWorkCycleId") Long planWorkCycleId);

    /** 这些工作周期的成员（每人一行），带名字和头像 */
    List<PlanWeworkUserDto> queryUserInfo(@Param("corpId") String corpId, @Param("planId") Long planId,
                                          @Param("planGroupId") Long planGroupId,
                                          @Param("workCycleIds") Collection<Long> workCycleIds);
}
