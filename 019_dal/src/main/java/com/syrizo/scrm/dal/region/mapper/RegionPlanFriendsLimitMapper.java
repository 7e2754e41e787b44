/*
 * MyBatis mapper for per-member friend limits in a plan group, covering the list, batch insert,
 * delete by row id and a single-member limit lookup.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.region.entity.RegionPlanFriendsLimit;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RegionPlanFriendsLimitMapper extends Mapper<RegionPlanFriendsLimit> {

    /** 计划分组的成员加好友上限（未删除） */
    List<RegionPlanFriendsLimit> queryRegionPlanFriendLimit(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                            @Param("planGroupId") Long planGroupId);

    /**
     * Inserts every row of the list in one statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<RegionPlanFriendsLimit> list);

    /**
     * Deletes by row id within corpId rather than by member; the ids of a group's rows come back
     * from queryRegionPlanFriendLimit.
     */
    int delRegionPlanFriendLimit(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids, @Param("userId") Long userId);

    /** 成员的加好友上限，没配置时为 null */
    Integer queryLimitNum(@Param("corpId") String corpId, @Param("planId") Long planId,
                          @Param("planGroupId") Long planGroupId, @Param("weworkUserNum") String weworkUserNum);
}
