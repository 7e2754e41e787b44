/*
 * MyBatis mapper for departed-member rows, covering paged listing, sums over waiting customers and
 * groups, counter updates and the pull flag. Counter updates take a delta rather than a new total.
 * For example, with 10 waiting customers, updateCustomerCountByWeworkUserId with count 3 leaves 7.
 * The delta-taking methods differ in where count sits in their parameter list. isPulled is read by
 * queryByIsPulledAndDimissionTime and written by updateIsPulledById or, with the waiting counts,
 * by updateWaitAllocCount.
 */
package com.syrizo.scrm.dal.transfer.mapper;

import com.syrizo.scrm.dal.transfer.dto.DimissionWeworkUserQueryParams;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD for DimissionWeworkUser comes from this base.
 */
public interface DimissionWeworkUserMapper extends Mapper<DimissionWeworkUser> {
    /**
     * Paged list for the query params; use getCountByQueryParams with the same instance for its
     * total.
     */
    List<DimissionWeworkUser> selectByQueryParams(DimissionWeworkUserQueryParams queryParams);

    /**
     * Total for the filters of selectByQueryParams.
     */
    int getCountByQueryParams(DimissionWeworkUserQueryParams queryParams);

    /**
     * Single-object return: null when absent, and MyBatis throws if more than one row matches.
     */
    DimissionWeworkUser selectByCorpIdAndWeworkUserNum(@Param("corpId") String corpId,
            @Param("weworkUserNum") String weworkUserNum);

    /**
     * A Set, so each member number comes back once.
     */
    Set<String> selectDimissionWorkUserNumsByCorpId(@Param("corpId") String corpId);

    /** 满足条件的离职成员唯一标识 */
    Set<String> selectWeworkUserIdsByParams(DimissionWeworkUserQueryParams queryParams);

    /** 待分配客户数合计 */
    int getCustomerCountByCorpId(@Param("corpId") String corpId);

    /** 待分配群数合计 */
    int getRoomCountByCorpId(@Param("corpId") String corpId);

    /**
     * Scoped to the given member numbers rather than the whole corp, unlike
     * getCustomerCountByCorpId.
     */
    int getCustomerCountByCorpIdAndWeworkUserIds(@Param("corpId") String corpId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Group counterpart of getCustomerCountByCorpIdAndWeworkUserIds.
     */
    int getRoomCountByCorpIdAndWeworkUserIds(@Param("corpId") String corpId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Sums driven by the query filters instead of an explicit member list.
     */
    int getCustomerCountByQueryParams(DimissionWeworkUserQueryParams queryParams);

    /**
     * Group counterpart of getCustomerCountByQueryParams.
     */
    int getRoomCountByQueryParams(DimissionWeworkUserQueryParams queryParams);

    /** 分配出 count 个客户：待分配客户数减 count */
    int updateCustomerCountByWeworkUserId(@Param("count") int count, @Param("corpId") String corpId,
            @Param("weworkUserNum") String weworkUserNum);

    /** count 个客户接替完毕：已分配客户数加 count */
    int updateCustomerCount(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("count") int count);

    /** count 个群分配成功：待分配群数减 count，已分配群数加 count */
    int updateRoomCountByWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("count") int count);

    /**
     * Rows are bound under the name list; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<DimissionWeworkUser> list);

    /**
     * Targets the row by primary key id, not by corp and member number.
     */
    int updateIsPulledById(@Param("isPulled") Integer isPulled, @Param("id") Long id);

    /** 离职时间不晚于 dimissionTime 的记录，带成员企微userId */
    List<DimissionWeworkUser> queryByIsPulledAndDimissionTime(@Param("isPulled") Integer isPulled,
            @Param("dimissionTime") Date dimissionTime);

    /** 按id更新待分配客户数、群数和拉取状态 */
    int updateWaitAllocCount(@Param("list") List<DimissionWeworkUser> list);
}
