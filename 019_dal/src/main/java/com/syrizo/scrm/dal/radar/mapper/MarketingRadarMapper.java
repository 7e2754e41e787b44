/*
 * MyBatis mapper for radars beyond the generic CRUD methods: single lookups by num, a paged search
 * whose count query shares its filters, a sidebar listing and per-group counts. Depending on the
 * method, lookups are scoped by corpId or by bizId.
 */
package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarMapper extends Mapper<MarketingRadar> {
    List<MarketingRadar> queryRadarList(@Param("corpId") String corpId);

    MarketingRadar queryByNum(@Param("num") String num, @Param("bizId") Long bizId);

    /**
     * Page rows for the search; offset and pageSize select the slice, and queryCountByParams must
     * get the same title, groupNum, createByNum and corpId for its total to match.
     */
    List<MarketingRadar> queryByParams(@Param("title") String title, @Param("groupNum") String groupNum,
                                       @Param("createByNum") String createByNum, @Param("corpId") String corpId,
                                       @Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    int queryCountByParams(@Param("title") String title, @Param("groupNum") String groupNum,
                           @Param("createByNum") String createByNum, @Param("corpId") String corpId);

    List<MarketingRadar> queryByTitle(@Param("title") String title, @Param("bizId") Long bizId);

    List<MarketingRadar> queryAll(@Param("bizId") Long bizId);

    List<MarketingRadar> querySidebarRadarList(@Param("corpId") String corpId, @Param("query") String query,
                                               @Param("groupNum") String groupNum, @Param("type") Integer type);

    /** 分组下未删除的雷达 */
    List<MarketingRadar> queryCountByGroupNum(@Param("groupNum") String groupNum, @Param("corpId") String corpId);

    /** 分组编号 -> 未删除的雷达数 */
    @MapF2F
    Map<String, Integer> getCountByGroupNum(@Param("groupNums") Collection<String> groupNums, @Param("corpId") String corpId);

    /**
     * Looks up by num alone, with no corp or bizId scope; the boxed Long is null when no radar
     * matches, as MyBatis returns for a single-row select with no result.
     */
    Long queryIdByNum(@Param("num") String num);
}
