package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.region.entity.RegionInfo;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RegionInfoMapper extends Mapper<RegionInfo> {
    RegionInfo queryRegionInfoByName(@Param("corpId") String corpId, @Param("region") String region);
}
