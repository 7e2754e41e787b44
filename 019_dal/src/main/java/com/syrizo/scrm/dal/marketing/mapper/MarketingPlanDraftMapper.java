/*
 * Mapper for plan drafts, each a JSON payload keyed by planId: updateMarketingDraft replaces it,
 * queryDraftJson reads it and delDraft removes it.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingPlanDraft;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanDraftMapper extends Mapper<MarketingPlanDraft> {

    int delDraft(@Param("planId") Long planId, @Param("userId") Long userId);

    /** 换掉计划草稿的 JSON */
    int updateMarketingDraft(@Param("userId") Long userId, @Param("planId") Long planId, @Param("paramsJson") String paramsJson);

    /** 计划草稿的 JSON */
    String queryDraftJson(@Param("planId") Long planId);
}
