package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.scrm.dal.radar.entity.MarketingRadarShareDetail;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarShareDetailMapper extends Mapper<MarketingRadarShareDetail> {
    MarketingRadarShareDetail queryShareByNum(@Param("bizId") Long bizId, @Param("num") String num);
}
