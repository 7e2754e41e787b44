package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingChannelReportMapper extends Mapper<MarketingChannelReport> {
}
