package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingTagRule;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 裂变活动的打标签规则
 */
public interface MarketingTagRuleMapper extends Mapper<MarketingTagRule> {

    /** 活动的规则，按 id 排；isDeleted 为 null 时含已删除的 */
    List<MarketingTagRule> queryTagRules(@Param("corpId") String corpId, @Param("planId") Long planId,
                                         @Param("isDeleted") Integer isDeleted);
}
