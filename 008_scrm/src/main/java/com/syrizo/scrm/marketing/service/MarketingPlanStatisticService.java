package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.marketing.dto.AddFriendDto;
import com.syrizo.scrm.marketing.dto.AddFriendQueryParams;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingAddFriendExportDto;
import com.syrizo.scrm.marketing.dto.UvDetailDto;
import com.syrizo.scrm.marketing.dto.UvQueryParams;

import java.util.List;
import java.util.Map;

/**
 * 营销活码流量服务类
 */
public interface MarketingPlanStatisticService {

    /**
     * PV and UV counts are keyed by plan id; Integer counts can overflow for very large totals.
     */
    Map<Long, Integer> getPlanPv(List<Long> planIds);

    /**
     * UV counts are keyed by plan id like PV.
     */
    Map<Long, Integer> getPlanUv(List<Long> planIds);

    /**
     * 获取营销新增好友 羊毛
     * @param planIds
     * @param corpId
     * @return
     */
    Map<Long, Integer> getPlanAddFriends(List<Long> planIds, String corpId);

    /**
     * 获取实际入群的数量
     * @param planId
     * @param channelIds
     * @param corpId
     * @return
     */
    Map<Long, Integer> getPlanChannelAddFriends(Long planId, List<Long> channelIds, String corpId);

    /**
     * 渠道 pv
     * @param planId
     * @param channelIds
     * @return
     */
    Map<Long, Integer> getPlanChannelPv(Long planId, List<Long> channelIds);

    /**
     * Channel-level UV, keyed by channel id, for a single plan.
     */
    Map<Long, Integer> getPlanChannelUv(Long planId, List<Long> channelIds);

    /**
     * 获取营销的流量
     * @param params
     */
    List<UvDetailDto> queryPlanUvDetail(UvQueryParams params);

    /**
     * 添加好友列表
     * @param params
     * @return
     */
    List<AddFriendDto> addFriendList(AddFriendQueryParams params);

    /**
     * 导出
     * @param corpId
     * @param planId
     * @param reqDto
     * @return
     */
    List<MarketingAddFriendExportDto> queryAddFriendListByPlanIds(String corpId, Long planId, IdsReq reqDto);
}
