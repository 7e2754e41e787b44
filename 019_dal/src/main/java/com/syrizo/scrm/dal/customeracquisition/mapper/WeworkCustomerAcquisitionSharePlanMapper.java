/*
 * Picks and maintains share plans. selectWhenCreateRecord returns at most one plan for a new share
 * record. Because it takes the earliest match, duplicate plans for the same source and link never
 * change which one is used.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * updateWelcomeConfigByAllocRuleNum rewrites every plan carrying the given rule num at once; plans
 * without that num are untouched.
 */
public interface WeworkCustomerAcquisitionSharePlanMapper extends Mapper<WeworkCustomerAcquisitionSharePlan> {

    /**
     * 创建分享记录时命中的计划：商户、来源、链接、来源明细、渠道都相同（明细、渠道为空时匹配为空的计划），取最早的一条
     */
    WeworkCustomerAcquisitionSharePlan selectWhenCreateRecord(@Param("bizId") Long bizId, @Param("fkType") Integer fkType,
                                                              @Param("fkId") String fkId, @Param("linkId") Long linkId,
                                                              @Param("fkDetailId") String fkDetailId,
                                                              @Param("channelId") Long channelId);

    /** 按分配规则更新加好友配置 */
    int updateWelcomeConfigByAllocRuleNum(@Param("weworkAllocRuleNum") String weworkAllocRuleNum,
                                          @Param("addFriendRemark") String addFriendRemark,
                                          @Param("welcomeContent") String welcomeContent,
                                          @Param("tagIds") String tagIds,
                                          @Param("isAddFriendConfigEnable") Integer isAddFriendConfigEnable);

    /**
     * Inserts all the given plans in one statement and returns the number of rows affected.
     */
    int batchInsert(@Param("list") List<WeworkCustomerAcquisitionSharePlan> list);
}
