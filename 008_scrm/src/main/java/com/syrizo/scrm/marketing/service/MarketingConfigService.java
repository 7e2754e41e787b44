package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.friendfission.dto.FissionSwitchDto;
import com.syrizo.scrm.marketing.dto.ChannelWelcomeConfigDto;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 营销渠道相关配置 服务类
 */
public interface MarketingConfigService {

    /**
     * Overloads differ only in the value type; with a String or List argument the more specific
     * overload is chosen at compile time, and anything else falls to the Object one.
     */
    void save(Long operatorId, String operator, Long planId, Long corpId, Integer configType, String value);

    void save(Long operatorId, String operator, Long planId, Long corpId, Integer configType, Object value);

    void save(Long operatorId, String operator, Long planId, Long corpId, Integer configType, List<String> value);

    /**
     * Saves per-channel welcome configs; the fourth argument is named id here, not corpId as in
     * the other overloads.
     */
    void save(Long operatorId, String operatorName, Long planId, Long id, List<ChannelWelcomeConfigDto> configs);

    /**
     * Welcome configs for one channel of a plan.
     */
    List<ChannelWelcomeConfigDto> getChannelConfigs(Long planId, String corpId, Long channelId);


    /**
     * Config lookup by channel code and group id; corpId is a String in this overload.
     */
    MarketingConfig getMarketingPlanConfig(Long planId, String channelNum,
                                           Long groupId, String corpId,
                                           Integer configType);

    /**
     * Config lookup by channel id; the two overloads are told apart by argument order and types.
     */
    MarketingConfig getMarketingPlanConfig(Long planId, String corpId,
                                           Long channelId, Integer configType);

    /**
     * Deletes configs by plan and channel only, with no corp id.
     */
    void delMarketingConfig(Long planId, Long channelId);

    /**
     * 获取好友添加，添加备注代码
     * @param corpId 企业 id
     * @param planId 营销 id
     * @return 好友备注 方言配置
     * List<List<Long>>
     * String content
     */
    String getRemarkConfig(String corpId, Long planId);

    /**
     * 获取欢迎语
     * @param corpId
     * @param planId
     * @return
     */
    FriendWelcomeDto getFriendWelcomeConfig(String corpId, Long planId);

    /**
     * 获取分享语
     * @param corpId
     * @param planId
     * @return
     */
    FriendWelcomeDto getSpreadReply(String corpId, Long planId);

    /**
     * 获取助力成功的回复
     * @param corpId
     * @param planId
     * @return
     */
    FriendWelcomeDto getSuccessInviteReply(String corpId, Long planId);

    /**
     * 获取重复助力的回复
     * @param corpId
     * @param planId
     * @return
     */
    FriendWelcomeDto getRepeatInviteReply(String corpId, Long planId);

    /**
     * 获取完成任务 回复
     * @param corpId
     * @param planId
     * @return
     */
    FriendWelcomeDto getFinishReply(String corpId, Long planId);

    /**
     * 获取限制新客邀请时回复
     * @param corpId
     * @param planId
     * @return
     */
    FriendWelcomeDto getLimitNewCustomerReply(String corpId, Long planId);

    /**
     * 活码配置信息
     * @param corpId
     * @param planId
     * @return
     */
    FissionSwitchDto getSwitchConfig(String corpId, Long planId);

    /**
     * 获取红包榜
     * @param corpId
     * @param planId
     * @return
     */
    List<FissionBillboardDto> getBillboardConfig(String corpId, Long planId);

    /**
     * 获取红包榜数据
     * @param corpId
     * @param planIds
     * @return
     */
    Map<Long, List<MarketingConfig>> getBillboardConfigByCorpIdAndPlanIds(String corpId, Set<Long> planIds);
}
