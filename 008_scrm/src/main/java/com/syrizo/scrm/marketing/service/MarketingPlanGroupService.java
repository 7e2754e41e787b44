/*
 * Manages the groups attached to a marketing plan. Groups are added, updated and deleted in
 * batches under an operator id and name, read back as details or ids per plan, and found from
 * group numbers. A default group can be created or looked up.
 */
package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDto;

import java.util.List;

/**
 * 计划及群配置 服务类
 */
public interface MarketingPlanGroupService {

    void addMarketingPlanGroup(Long operatorId, String operator, Long planId, Long corpId, List<MarketingPlanGroupDto> planGroupDtoList);

    void updateMarketingPlanGroup(Long operatorId, String operator, Long planId, Long corpId, List<MarketingPlanGroupDto> planGroupDtoList);

    void delMarketingPlanGorup(Long operatorId, String operator, Long planId, Long corpId, List<Long> groupIds);

    List<MarketingPlanGroupDetailDto> getMarketingGroupDetail(Long planId);

    List<Long> getGroupIdsByPlanId(Long planId);

    /**
     * 通过群组编码查营销计划id
     * @param groupNum
     * @return
     */
    List<Long> getPlanGroupIdsByNum(List<String> groupNum);

    /**
     * Takes a channel id instead of a plan id and returns the new default group's id.
     */
    Long addDefaultGroup(Long operatorId, String operator, Long channelId, Long corpId);

    /**
     * Takes the corp id as a String, while the batch writes take it as a Long.
     */
    Long getDefaultGroupId(String corpId, Long planId);
}
