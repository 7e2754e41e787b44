/*
 * Declares auto-pass configuration for region plans. An AutoPassDto is saved under a company, plan
 * and cycle and read back either as the stored entity or as a DTO. It also has an int query and a
 * delete call, both keyed by time line.
 */
package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.dal.region.entity.RegionPlanAutoPassConfig;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;

/**
 * <p>
 * 城市运营配置自动通过配置 服务类
 * </p>
 *
 */
public interface RegionPlanAutoPassService {


    void saveAutoPass(Long companyId, Long planId, Long cycleId, AutoPassDto autoPassDto);

    RegionPlanAutoPassConfig getRegionPlanAutoPass(String corpId, Long companyId, Long cycleId, Long id);

    AutoPassDto getAutoPassConfig(String corpId, Long companyId, Long planId, Long timeLineId );

    int curCycleAutoPass(String corpId, Long companyId, Long planId, Long timeLineId);

    void delCycleAutoPass(String corpId, Long companyId, Long planId, String weworkUserId, Long timeLineId);

}
