/*
 * MyBatis mapper for region_info rows, on top of the generic CRUD methods.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.region.entity.RegionInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RegionInfoMapper extends Mapper<RegionInfo> {
    /**
     * Finds the single region with this region value in the corp; the result is null when none
     * matches.
     */
    RegionInfo queryRegionInfoByName(@Param("corpId") String corpId, @Param("region") String region);

    /** 这些 id 的地区 */
    List<RegionInfo> queryRegionList(@Param("ids") Collection<Long> ids);
}
