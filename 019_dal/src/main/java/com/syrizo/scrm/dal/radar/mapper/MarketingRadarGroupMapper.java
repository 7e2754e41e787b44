/*
 * MyBatis mapper for radar groups, looked up by num within corpId, listed with a groupName filter,
 * and deleted by num.
 */
package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.radar.entity.MarketingRadarGroup;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarGroupMapper extends Mapper<MarketingRadarGroup> {
    MarketingRadarGroup queryGroupByNum(@Param("num") String num, @Param("corpId") String corpId);

    List<MarketingRadarGroup> queryAllGroup(@Param("corpId") String corpId, @Param("groupName") String groupName);

    /**
     * Takes updateby as the acting user; the affected row count is 0 when no group with that num
     * exists in the corp.
     */
    int delGroupByNum(@Param("num") String num, @Param("updateby") String updateby, @Param("corpId") String corpId);
}
