/*
 * Declares storage of the members tied to a plan's cycle. Member ids are saved per cycle, removed
 * one member at a time, and read back as ids or as member records.
 */
package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;

import java.util.List;

/**
 * <p>
 * 上线时间段成员表 服务类
 * </p>
 *
 */
public interface RegionPlanCycleUserService {

    void saveCycleUser(Long companyId, Long planId, Long cycleId, List<String> weworkUserIds);

    void delCycleUser(String corpId, Long companyId, Long planId, String weworkUserId, Long cycleId);

    List<String> getCycleUsers(String corpId, Long companyId, Long planId, Long cycleId);

    List<WeworkUserDto> getCycleUserInfo(String corpId, Long companyId, Long planId, Long cycleId);


    /**
     * Unlike the other reads, this one takes a list of time-line ids and not a single cycle id.
     */
    List<WeworkUserDto> getTimeLineUserInfo(String corpId, Long companyId, Long planId, List<Long> timeLineId);
}
