package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.regionplan.dto.PlanQrcodeUserDto;

import java.util.List;

/**
 * <p>
 * 运营计划当前成员 服务类
 * </p>
 *
 */
public interface RegionPlanCurUserService {

    /**
     * 成员分配
     *
     * @param plan 计划信息
     */
    void assignWeworkUser(MarketingPlan plan);

    /**
     * 取消成员分配
     * @param plan
     */
    void delAssignWorkUser(MarketingPlan plan);

    /**
     * Returns the members currently serving the QR code of a timeline.
     */
    List<PlanQrcodeUserDto> getCurQrcodeUser(String corpId, Long companyId, Long timeLineId);
}
