/*
 * MyBatis mapper for the QR code members of a region plan. The reads separate live rows from the
 * full set that includes deleted ones, and also give a map keyed by member. The writes cover batch
 * insert, reviving one row by id, and deletes by row ids, by a whole plan, or by a set of QR
 * codes.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.region.entity.RegionPlanQrcodeUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 活码的接待成员
 */
public interface RegionPlanQrcodeUserMapper extends Mapper<RegionPlanQrcodeUser> {

    /** 活码的成员（未删除） */
    List<RegionPlanQrcodeUser> queryPlanQrcodeUserList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                       @Param("qrcodeId") Long qrcodeId);

    /** 活码的成员，含已删除的 */
    List<RegionPlanQrcodeUser> queryPlanQrcodeUserAllList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                          @Param("qrcodeId") Long qrcodeId);

    /** 活码当前的成员：企业微信 userid -> 自动通过（在职成员，按加入先后） */
    @MapF2F
    Map<String, Integer> queryPlanCurQrcodeUserMap(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                   @Param("qrcodeId") Long qrcodeId);

    /**
     * Inserts every row of the list in one statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<RegionPlanQrcodeUser> list);

    /** 恢复（未删除）并设置自动通过 */
    int updatePlanQrcodeUserById(@Param("id") Long id, @Param("autoPass") Integer autoPass, @Param("userId") Long userId);

    /**
     * Removes rows by id, with userId as the acting user.
     */
    int delPlanQrcodeUserByIds(@Param("ids") Collection<Long> ids, @Param("userId") Long userId);

    /**
     * Removes the members of every QR code in the plan.
     */
    int delPlanQrcodeUserByPlanId(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("userId") Long userId);

    /**
     * Removes members only for the listed qrcodeIds within the plan.
     */
    int delPlanQrcodeUserByQrcodeId(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("userId") Long userId,
                                    @Param("qrcodeIds") Collection<Long> qrcodeIds);
}
