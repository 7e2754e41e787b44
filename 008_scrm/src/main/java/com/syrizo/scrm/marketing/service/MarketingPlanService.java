/*
 * Covers a marketing plan from creation to removal on the admin side, and offers detail and
 * name-duplicate lookups for clients. Writes take a MarketingPlanDto, and deletes and detail reads
 * take a BaseDto that carries corp and plan ids. Listings are driven by a MarketingListParams
 * filter, and exports by an IdsReq.
 */
package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanExportDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.marketing.dto.PlanDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.dto.client.MarketingInfoDto;

import java.util.List;

/**
 * <p>
 * 营销计划服务 service 类
 * </p>
 */
public interface MarketingPlanService {

    /**
     * Add and edit take the same MarketingPlanDto and both return a String, not an id type.
     */
    String addMarketingPlan(MarketingPlanDto reqDto);

    String editMarketingPlan(MarketingPlanDto reqDto);

    void delMarketingPlan(BaseDto reqDto);

    /**
     * Takes the draft as a raw String and returns a String.
     */
    String draftMarketing(String s);

    /**
     * Switches a plan's enabled state using MarketingPlanSwitchParams.
     */
    void enable(MarketingPlanSwitchParams reqDto);

    List<MarketingListItemDto> list(MarketingListParams paramDto);

    /**
     * Exports rows only for the plans picked by the IdsReq.
     */
    List<MarketingPlanExportDto> exportList(IdsReq reqDto);

    /**
     * 获取营销计划详情
     * @param reqDto corpId 企业id bizId 营销id
     * @return
     */
    Object getMarketingPlan(BaseDto reqDto);

    /**
     * 获取营销计划详情
     * @param clientParamsDto
     * @return
     */
    MarketingInfoDto getMarketingInfo(ClientParamsDto clientParamsDto);

    /**
     * 营销计划名是否重复 true 重复，前端有提醒，并且再次提交
     * @param corpId
     * @param name
     * @return
     */
    boolean isRepeatMarketingPlanName(String corpId, String name, Long id, PlanType type);

    /**
     * 获取计划名
     * @param params
     * @return
     */
    List<PlanDto> planList(MarketingListParams params);
}
