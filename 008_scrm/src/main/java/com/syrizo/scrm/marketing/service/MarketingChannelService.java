package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.marketing.dto.MarketingChannelDetailDto;

import java.util.List;
import java.util.Map;

/**
 * Links marketing plans to their channels; plan and corp ids are Long on writes but corpId is a
 * String on some reads.
 */
public interface MarketingChannelService {

    /**
     * channelType and planType are passed separately; channels holds channel ids for this plan.
     */
    void saveMarketingChannels(Long operatorId, String operator,
                               Long planId, Long corpId, List<Long> channels,
                               Integer channelType, PlanType planType);

    /**
     * 查询营销计划的渠道
     * @param corpId
     * @param planIds
     * @param type
     * @return
     */
    Map<Long, List<ChannelDto>> queryPlanOfChannel(String corpId, List<Long> planIds, Integer type);

    /**
     * Removes every channel link of one plan; the operator fields record who made the change.
     */
    void delMarketingChannelOfPlan(Long operatorId, String operator, Long planId, Long corpId);

    /**
     * Looks a channel up by its code string rather than by id.
     */
    MarketingChannel getMarketingChannel(String num);

    /**
     * 渠道列表
     * @param reqDto corpId 企业 id planId 营销 id
     * @return
     */
    List<MarketingChannelDetailDto> getChannelList(BaseDto reqDto);

    /**
     * 获取营销 id 通过编码
     * @param num
     * @return
     */
    Long getBizIdByNum(String num);
}
