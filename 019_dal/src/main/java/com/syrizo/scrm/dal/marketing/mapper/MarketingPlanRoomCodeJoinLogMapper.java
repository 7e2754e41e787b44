/*
 * Declares MyBatis statements over the room-code join log, on top of the generic Mapper CRUD. They
 * look up a visitor's current code in a plan, count log rows for one code and visitor, and map
 * code ids to issue counts.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCodeJoinLog;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanRoomCodeJoinLogMapper extends Mapper<MarketingPlanRoomCodeJoinLog> {

    /** 访客在计划（分组）里最近拿到的、仍有效的码 id，没有时为 null；groupId 为 null 时不限分组 */
    Long queryPlanRoomCode(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("groupId") Long groupId,
                           @Param("uniqId") String uniqId);

    /**
     * Counts log rows for one code and one uniqId within the corp; the int is 0 when there are
     * none.
     */
    int queryLogCount(@Param("corpId") String corpId, @Param("planRoomCodeId") Long planRoomCodeId, @Param("uniqId") String uniqId);

    /** 码 id -> 已发出的次数 */
    @MapF2F
    Map<Long, Integer> getCountByRoomCodeIds(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);
}
