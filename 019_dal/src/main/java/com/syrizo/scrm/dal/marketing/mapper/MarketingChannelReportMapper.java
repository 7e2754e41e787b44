package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingChannelReportMapper extends Mapper<MarketingChannelReport> {
    List<MarketingChannelReport> channelReportPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    int batchUpdateCustomer(@Param("list") List<MarketingChannelReport> list);
}
