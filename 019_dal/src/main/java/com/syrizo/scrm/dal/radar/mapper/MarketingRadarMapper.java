package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.radar.entity.MarketingRadar;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarMapper extends Mapper<MarketingRadar> {
    List<MarketingRadar> queryRadarList(@Param("corpId") String corpId);
}
