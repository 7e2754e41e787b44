/*
 * Records the tagging rules a contact has triggered, through one bulk insert.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 客户已触发的打标签规则
 */
public interface MarketingTagRuleLogMapper extends Mapper<MarketingTagRuleLog> {

    /**
     * Bulk insert of log rows; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<MarketingTagRuleLog> list);
}
