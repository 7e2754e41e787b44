/*
 * MyBatis mapper for plan alternative members. The two reads return the same member set, either as
 * bare member numbers or with name and avatar, and the writes are a batch insert and a delete
 * scoped by plan, group and member list.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.marketing.dto.PlanWeworkUserDto;
import com.syrizo.scrm.dal.region.entity.RegionPlanAlternativeUser;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RegionPlanAlternativeUserMapper extends Mapper<RegionPlanAlternativeUser> {

    /** 计划（分组）的备用成员编号（未删除）；planGroupId 为 null 时不限分组 */
    List<String> queryRegionAlternativeUser(@Param("corpId") String corpId, @Param("planId") Long planId,
                                            @Param("planGroupId") Long planGroupId);

    /** 同上，带成员名字和头像 */
    List<PlanWeworkUserDto> queryRegionAlternativeUserInfo(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                           @Param("planGroupId") Long planGroupId);

    /**
     * Inserts every row of the list in one statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<RegionPlanAlternativeUser> list);

    /**
     * Removes the listed members from the plan and group, with userId as the acting user; returns
     * the number of rows changed.
     */
    int delRegionAlternativeUser(@Param("corpId") String corpId, @Param("planId") Long planId,
                                 @Param("planGroupId") Long planGroupId,
                                 @Param("weworkUserNums") Collection<String> weworkUserNums, @Param("userId") Long userId);
}
