/*
 * Mapper for plan configs, each a JSON payload keyed by corp, plan, optional channel and config
 * type. Reads split into plan-level and per-channel lookups. Writes go through batchInsert,
 * batchUpdate and batchDel, and delMarketingConfig clears a whole plan at once.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 计划配置：channel_num 为空的是计划级的，有 channel_num 的是按渠道的；bizId 为 null 时不限商户
 */
public interface MarketingConfigMapper extends Mapper<MarketingConfig> {

    /** 计划级的某类配置（未删除），按 id 排 */
    List<MarketingConfig> queryTypeConfigs(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("configType") Integer configType);

    /** 按渠道的配置（未删除）；configType 为 null 时不限类型 */
    List<MarketingConfig> queryConfigListByChannel(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                   @Param("planId") Long planId, @Param("configType") Integer configType);

    /**
     * Inserts every config in list in one call and returns the inserted row count.
     */
    int batchInsert(@Param("list") List<MarketingConfig> list);

    /** 改 config_json */
    int batchUpdate(@Param("list") List<MarketingConfig> list);

    /**
     * Removes configs by id, with userId bound alongside the ids.
     */
    int batchDel(@Param("ids") Collection<Long> ids, @Param("userId") Long userId);

    /** 某渠道的某类配置（未删除） */
    MarketingConfig queryMarketingConfigByChannel(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                                                  @Param("channelNum") String channelNum, @Param("configType") Integer configType);

    /** 计划级的某类配置，已删除的也算（保存时复用这一行） */
    MarketingConfig queryMarketingConfig(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                                         @Param("configType") Integer configType);

    /** 删除计划的全部配置 */
    int delMarketingConfig(@Param("planId") Long planId, @Param("userId") Long userId);

    /** 这些计划的计划级某类配置（未删除） */
    List<MarketingConfig> queryConfigByCropIdAndPlanIdsAndType(@Param("corpId") String corpId, @Param("planIds") Collection<Long> planIds,
                                                               @Param("configType") Integer configType);

    /**
     * Returns only the config_json text of one row. As a single-value mapper result it is null
     * when no row matches, so check before parsing.
     */
    String getConfigJsonById(@Param("id") Long id);
}
