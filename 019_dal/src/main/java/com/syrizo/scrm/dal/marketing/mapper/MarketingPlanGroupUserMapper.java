/*
 * Mapper for the members and departments of plan groups; both kinds are stored in one table and
 * told apart by org_id. Rows are added with batchInsert and reweighted with batchUpdate. They are
 * removed by member number, by department id or by whole group. Reads serve one group, one plan or
 * several plans.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.PlanDeptDto;
import com.syrizo.scrm.dal.marketing.dto.PlanWeworkUserDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 计划分组的成员和部门：org_id = 0 的行是成员，大于 0 的是部门
 */
public interface MarketingPlanGroupUserMapper extends Mapper<MarketingPlanGroupUser> {

    /** 分组里直接选的成员的企微 userid */
    List<String> queryGroupUserIds(@Param("planId") Long planId, @Param("planGroupId") Long planGroupId);

    /** 计划里有分配方式（不是 -1）的分组的成员和部门，带分组的分配方式 */
    List<MarketingPlanGroupUser> queryHaveAllocTypeUsers(@Param("planId") Long planId);

    /** 分组里有这些部门的计划 */
    List<Long> queryPlanIdByOrgId(@Param("bizId") Long bizId, @Param("orgIds") Collection<Long> orgIds);

    /** 分组里选的部门 */
    List<Long> queryGroupOrgIds(@Param("planId") Long planId, @Param("planGroupId") Long planGroupId);

    /** 改权重 */
    int batchUpdate(@Param("list") List<MarketingPlanGroupUser> list);

    /**
     * Inserts member and department rows alike and returns the row count.
     */
    int batchInsert(@Param("list") List<MarketingPlanGroupUser> list);

    /**
     * The result can hold both member and department rows, so callers must split them by org_id.
     */
    List<MarketingPlanGroupUser> queryGroupUser(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                @Param("planId") Long planId, @Param("planGroupId") Long planGroupId);

    /**
     * Removes member rows of one group, chosen by weworkUserNums.
     */
    int batchDel(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                 @Param("planGroupId") Long planGroupId, @Param("userId") Long userId,
                 @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Removes department rows of one group, chosen by orgIds.
     */
    int batchDelByOrgIds(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                         @Param("planGroupId") Long planGroupId, @Param("userId") Long userId,
                         @Param("orgIds") Collection<Long> orgIds);

    /**
     * Removes rows by group rather than by member or department, for all the listed planGroupIds.
     */
    int delByPlanGroupId(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                         @Param("planGroupIds") Collection<Long> planGroupIds, @Param("userId") Long userId);

    /** 各计划的成员（去重） */
    List<PlanWeworkUserDto> queryPlanOfWeworkUser(@Param("corpId") String corpId, @Param("planIds") Collection<Long> planIds);

    /** 分组的成员，带权重 */
    List<PlanWeworkUserDto> queryPlanGroupUserInfo(@Param("planId") Long planId, @Param("planGroupId") Long planGroupId);

    /** 分组的部门，带权重 */
    List<PlanDeptDto> queryPlanGroupDeptInfo(@Param("planId") Long planId, @Param("planGroupId") Long planGroupId);

    /** 各计划的部门（去重） */
    List<PlanDeptDto> queryPlanOfDept(@Param("bizId") Long bizId, @Param("planIds") Collection<Long> planIds);
}
