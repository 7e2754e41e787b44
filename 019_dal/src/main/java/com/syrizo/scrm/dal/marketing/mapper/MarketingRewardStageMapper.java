/*
 * Declares MyBatis statements for a fission plan's stage configuration. They read stages in order,
 * with or without deleted ones and with or without a corp filter, insert in bulk, delete by id,
 * and build a per-stage reward-total map.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 裂变活动的阶梯奖励配置
 */
public interface MarketingRewardStageMapper extends Mapper<MarketingRewardStage> {

    /** 活动的阶梯，按阶梯排；isDeleted 为 null 时含已删除的 */
    List<MarketingRewardStage> queryFissionStages(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                  @Param("isDeleted") Integer isDeleted);

    /**
     * Bulk insert of stage rows in one statement; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<MarketingRewardStage> list);

    /**
     * Deletes the stages with these ids, passing userId to the statement; the int is the
     * affected-row count.
     */
    int delRewardStage(@Param("userId") Long userId, @Param("ids") List<Long> ids);

    /** 活动的阶梯（未删除），按阶梯排 */
    List<MarketingRewardStage> selectByPlanId(@Param("planId") Long planId);

    /** 同 selectByPlanId：活动当前的阶梯 */
    List<MarketingRewardStage> selectPlanCurrentStagesByPlanId(@Param("planId") Long planId);

    /** 同 selectByPlanId，限企业 */
    List<MarketingRewardStage> getRewarrdStage(@Param("corpId") String corpId, @Param("planId") Long planId);

    /** 阶梯 -> 奖品总数 */
    @MapF2F
    Map<Integer, Integer> getStageRewardCountByPlanId(@Param("planId") Long planId);
}
