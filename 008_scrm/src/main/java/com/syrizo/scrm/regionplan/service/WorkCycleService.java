/*
 * Declares work-cycle storage for a region plan. Saving takes the whole RegionPlanDto, and reads
 * return either stored RegionPlanWorkCycle entities or WorkCycleDetailDto views.
 */
package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDetailDto;

import java.util.List;

/**
 * <p>
 * 城市运营上线配置表 服务类
 * </p>
 *
 */
public interface WorkCycleService {

    void saveWorkCycle(Long companyId, Long planId, RegionPlanDto regionPlanDto);

    List<RegionPlanWorkCycle> getRegionPlanWorkCycles(String corpId, Long companyId, Long planId);

    List<WorkCycleDetailDto> getRegionPlanWorkCycleInfo(String corpId, Long companyId, Long planId);
}
