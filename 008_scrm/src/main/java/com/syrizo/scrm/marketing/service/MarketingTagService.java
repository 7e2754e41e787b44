/*
 * Keeps the tags bound to a plan's channel. Save, insert and delete share the operator, plan, corp
 * and channel arguments and take tag ids as Strings. Reads return tag rows for a channel number
 * and user, or tag DTOs for one plan group.
 */
package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupTag;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;

import java.util.List;

/**
 * 活码配置标签 服务类
 */
public interface MarketingTagService {
    void saveMarketingTag(Long operatorId, String operator, Long planId, Long corpId, Long channelId,
                                 List<String> tagIds);

    void insertMarketingTag(Long operatorId, String operator, Long planId, Long corpId, Long channelId,
                                  List<String> tagIds);

    void delMarketingTag(Long operatorId, String operator, Long planId, Long corpId, Long channelId,
                         List<String> tagIds);

    /**
     * 查询营销计划标签
     * @param planId 计划 id
     * @param channelNum 渠道编码
     * @param corpId 企业 id
     * @return
     */
    List<MarketingPlanGroupTag> queryMarketingPlanGroupTag(Long planId, String channelNum, Long corpId, Long userId);

    /**
     * Clears tags by plan and group ids rather than by tag ids.
     */
    void delMarketingUserByPlanGroup(Long operatorId, String operator, Long planId, Long channelId, List<Long> groupIds);

    List<WeworkTagDto> getPlanGroupTag(Long planId, Long groupId);
}
