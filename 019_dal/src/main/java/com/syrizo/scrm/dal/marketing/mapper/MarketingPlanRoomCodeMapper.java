/*
 * Declares MyBatis statements for the codes attached to room plans: bulk insert, per-plan and
 * per-group reads, deletion by num, per-plan code totals and the room ids behind a plan's codes.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanRoomCodeMapper extends Mapper<MarketingPlanRoomCode> {

    /**
     * Inserts the whole list in one statement; the returned int is the affected-row count MyBatis
     * reports.
     */
    int insertRoomCodes(@Param("list") List<MarketingPlanRoomCode> list);

    /** 群活动的码（未删除），先建的在前；groupId 为 null 时不限分组 */
    List<MarketingPlanRoomCode> queryRoomCodeByPlanId(@Param("planId") Long planId, @Param("corpId") String corpId,
                                                      @Param("groupId") Long groupId);

    /**
     * Deletes only the codes whose num is in nums under the given corp and plan, passing userId
     * along; the result is the affected-row count.
     */
    int delRoomCodeByNums(@Param("corpId") String corpId, @Param("planId") Long planId,
                          @Param("nums") Collection<String> nums, @Param("userId") Long userId);

    /** 计划 id -> 码数（未删除） */
    @MapF2F
    Map<Long, Integer> queryRoomCodeTotalCountByPlanId(@Param("planIds") Collection<Long> planIds, @Param("corpId") String corpId);

    /** 这些计划的码（未删除） */
    List<MarketingPlanRoomCode> queryCodeListByPlanIds(@Param("planIds") Collection<Long> planIds, @Param("corpId") String corpId);

    /** 群活动的群二维码所在的群 id（未删除，去重） */
    List<String> queryRoomByPlanId(@Param("corpId") String corpId, @Param("planId") Long planId);
}
