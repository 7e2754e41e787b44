/*
 * Declares MyBatis statements for customers' per-stage fission rewards: lookups, claim and reach
 * updates, and stage statistics. Four default methods turn flat rows into nested maps. The level,
 * channel and member statistics all call queryStageCountRows with a different groupBy value and
 * differ only in how they read the k column. queryEveryStageReward applies the same grouping to
 * queryStageRewardRows. Each default method builds a new HashMap per call, so the caller owns the
 * result and may change it.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.BasicStatisticDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 客户在裂变活动各阶梯的奖励：每个参与客户每个阶梯一条，达成时 is_reach=1，领取时 is_receive=1
 */
public interface MarketingRewardMapper extends Mapper<MarketingReward> {

    /** 活动某阶梯已领取的奖品数 */
    Integer getRewardCount(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("stage") Integer stage);

    /** 同 getRewardCount */
    Integer queryReceiveNumByType(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("stage") Integer stage);

    /** 阶梯 -> 已领取的奖品数 */
    @MapF2F
    Map<Integer, Integer> getReceiveStageRewardCountByPlanId(@Param("planId") Long planId);

    /** 阶梯 -> 已领取的奖品数 */
    @MapF2F
    Map<Integer, Integer> getStageReceivedRewardCount(@Param("corpId") String corpId, @Param("planId") Long planId);

    /** 客户的各阶梯奖励（未删除），按阶梯排 */
    List<MarketingReward> getRewardList(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("contactId") String contactId);

    /**
     * Fetches the single reward row for one customer and stage: null if none exists, and a MyBatis
     * exception if the statement yields several.
     */
    MarketingReward getReward(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("contactId") String contactId,
                              @Param("stage") Integer stage);

    /** 标记已领取；rewardCode 不为 null 时记下兑换码 */
    int updateRewardInfo(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("contactId") String contactId,
                         @Param("stage") Integer stage, @Param("rewardCode") String rewardCode);

    /** 客户邀请 count 人时新达成的阶梯奖励（未达成且邀请人数 <= count），阶梯高的在前 */
    List<MarketingReward> isReachStage(@Param("planId") Long planId, @Param("corpId") String corpId, @Param("contactId") String contactId,
                                       @Param("count") Integer count, @Param("now") Date now);

    /**
     * Takes the ids as a List, the same shape isReachStage returns, so the ids of its results can
     * be passed straight in; the int is the affected-row count.
     */
    int updateReachStage(@Param("ids") List<Long> ids, @Param("now") Date now);

    /** 阶梯 -> 达成人数：活动 planNum 在时间段内参与的客户，阶梯限 stageNums */
    @MapF2F
    Map<Integer, Integer> getStageNumAndReachCount(BasicStatisticDto params);

    /** 三列 k, stage, v 的行，给下面的默认方法分组 */
    List<Map<String, Object>> queryStageCountRows(@Param("groupBy") String groupBy, @Param("corpId") String corpId,
                                                  @Param("planNum") String planNum, @Param("startTime") Date startTime,
                                                  @Param("endTime") Date endTime);

    /** 层级 -> 阶梯 -> 达成人数（时间段内参与的客户） */
    default Map<Integer, Map<Integer, Integer>> queryLevelStageCount(String corpId, String planNum, Date startTime, Date endTime) {
        // The "level" groupBy value selects what k holds in the rows. With no rows the result is
        // an empty map, never null.
        Map<Integer, Map<Integer, Integer>> result = new HashMap<>();
        // Numeric columns are read through Number, so Integer, Long or BigDecimal values from the
        // driver all convert; a NULL k, stage or v throws NullPointerException.
        for (Map<String, Object> row : queryStageCountRows("level", corpId, planNum, startTime, endTime)) {
            // computeIfAbsent creates the inner map on a level's first row and reuses it after
            // that, and a repeated level and stage pair keeps the last v. Example: rows (1,2,5),
            // (1,3,2) and (2,2,1) give {1={2=5,3=2}, 2={2=1}}.
            result.computeIfAbsent(((Number) row.get("k")).intValue(), k -> new HashMap<>())
                    .put(((Number) row.get("stage")).intValue(), ((Number) row.get("v")).intValue());
        }
        return result;
    }

    /** 渠道 id -> 阶梯 -> 达成人数（时间段内参与的客户） */
    default Map<Long, Map<Integer, Integer>> queryChannelStageCount(String corpId, String planNum, Date startTime, Date endTime) {
        // Same grouping as queryLevelStageCount, with groupBy "channel" and the k column read as a
        // Long key.
        Map<Long, Map<Integer, Integer>> result = new HashMap<>();
        for (Map<String, Object> row : queryStageCountRows("channel", corpId, planNum, startTime, endTime)) {
            // longValue keeps channel ids beyond the int range intact, while stage and v still go
            // through intValue.
            result.computeIfAbsent(((Number) row.get("k")).longValue(), k -> new HashMap<>())
                    .put(((Number) row.get("stage")).intValue(), ((Number) row.get("v")).intValue());
        }
        return result;
    }

    /** 成员编号 -> 阶梯 -> 达成人数（时间段内参与的客户） */
    default Map<String, Map<Integer, Integer>> queryWeworkUserStageCount(String corpId, String planNum, Date startTime, Date endTime) {
        Map<String, Map<Integer, Integer>> result = new HashMap<>();
        // Here k is cast to String, so the statement must return it as text; a numeric k would
        // throw ClassCastException.
        for (Map<String, Object> row : queryStageCountRows("weworkUser", corpId, planNum, startTime, endTime)) {
            result.computeIfAbsent((String) row.get("k"), k -> new HashMap<>())
                    .put(((Number) row.get("stage")).intValue(), ((Number) row.get("v")).intValue());
        }
        return result;
    }

    /** 客户达成的阶梯奖励行：k（客户id）, stage, content（兑换码奖励为领到的码，链接奖励为链接） */
    List<Map<String, Object>> queryStageRewardRows(@Param("corpId") String corpId, @Param("planNum") String planNum,
                                                   @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                   @Param("contactIds") Collection<String> contactIds);

    /** 客户 -> 阶梯 -> 奖品 */
    default Map<String, Map<Integer, String>> queryEveryStageReward(String corpId, String planNum, Date startTime, Date endTime,
                                                                    Collection<String> contactIds) {
        // Customers and stages with no row are simply absent, so callers must treat a missing key
        // as "no reward" and not expect a null value.
        Map<String, Map<Integer, String>> result = new HashMap<>();
        for (Map<String, Object> row : queryStageRewardRows(corpId, planNum, startTime, endTime, contactIds)) {
            // A NULL content becomes an empty string, so a present entry never maps to null.
            Object content = row.get("content");
            // Example: rows (c1,1,X) and (c1,2,NULL) give {c1={1=X, 2=""}}. A second row for the
            // same customer and stage overwrites the first.
            result.computeIfAbsent((String) row.get("k"), k -> new HashMap<>())
                    .put(((Number) row.get("stage")).intValue(), content == null ? "" : content.toString());
        }
        return result;
    }
}
