package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingChannelMapper extends Mapper<MarketingChannel> {
    List<MarketingChannel> queryMarketingChannelByCorpId(@Param("corpId") String corpId);
}
