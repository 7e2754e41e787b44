package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarAccessLogMapper extends Mapper<MarketingRadarAccessLog> {
    List<MarketingRadarAccessLog> radarAccessLogPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    int batchUpdateCustomer(@Param("list") List<MarketingRadarAccessLog> list);
}
