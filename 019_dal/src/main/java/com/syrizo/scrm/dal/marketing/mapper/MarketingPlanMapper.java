package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanMapper extends Mapper<MarketingPlan> {
    List<MarketingPlan> queryPlanByCorpId(@Param("corpId") String corpId);
    List<MarketingPlan> queryByIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);
}
