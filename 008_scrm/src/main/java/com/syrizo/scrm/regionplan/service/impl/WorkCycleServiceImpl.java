/*
 * Stores and reads a plan group's working schedule. It is either all-day, with one member list and
 * auto-pass setting, or a set of time-range work cycles, each with its own weekdays, start and end
 * time, members and auto-pass setting. saveWorkCycle picks the mode, and each cycle row is written
 * first so that its database id can key the member and auto-pass records saved through
 * RegionPlanCycleUserService and RegionPlanAutoPassService. Cycles are addressed from outside by
 * their generated num, while the member and auto-pass records use the row id.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.OnLineType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.region.entity.RegionPlanWorkCycle;
import com.syrizo.scrm.dal.region.mapper.RegionPlanWorkCycleMapper;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;
import com.syrizo.scrm.regionplan.dto.RegionPlanDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDetailDto;
import com.syrizo.scrm.regionplan.dto.WorkCycleDto;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;
import com.syrizo.scrm.regionplan.service.RegionPlanCycleUserService;
import com.syrizo.scrm.regionplan.service.WorkCycleService;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkCycleServiceImpl implements WorkCycleService {

    private static final Logger log = LoggerFactory.getLogger(WorkCycleServiceImpl.class);

    @Resource
    private RegionPlanWorkCycleMapper regionPlanWorkCycleMapper;
    @Autowired
    private RegionPlanAutoPassService regionPlanAutoPassService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private RegionPlanCycleUserService regionPlanCycleUserService;

    @Override
    public void saveWorkCycle(Long planId, Long planGroupId, RegionPlanDto params) {
        if (params.getOnLineType() == OnLineType.DAY_LINE_TYPE.getValue()) {
            allDayOnline(planId, planGroupId, params.getAutoPass(), params.getWeworkUserIds());
        } else if (params.getOnLineType() == OnLineType.TIME_LINE_TYPE.getValue()) {
            timeRangeOnLine(planId, planGroupId, params.getWorkCycles());
        }
    }

    @Override
    public List<RegionPlanWorkCycle> getRegionPlanWorkCycles(String corpId, Long planId, Long planGroupId) {
        return regionPlanWorkCycleMapper.queryRegionPlanWorkCycle(corpId, planId, planGroupId);
    }

    @Override
    public List<WorkCycleDetailDto> getRegionPlanWorkCycleInfo(String corpId, Long planId, Long planGroupId) {
        List<RegionPlanWorkCycle> list = getRegionPlanWorkCycles(corpId, planId, planGroupId);
        List<WorkCycleDetailDto> result = Lists.newArrayList();
        for (RegionPlanWorkCycle planWorkCycle : list) {
            WorkCycleDetailDto workCycleDetailDto = new WorkCycleDetailDto();
            workCycleDetailDto.setId(planWorkCycle.getNum());
            workCycleDetailDto.setCycle(splitCycle(planWorkCycle.getWorkCycle()));
            workCycleDetailDto.setStartTime(DateUtil.dateToDateString(planWorkCycle.getWorkStartTime(), "HH:mm"));
            workCycleDetailDto.setEndTime(DateUtil.dateToDateString(planWorkCycle.getWorkEndTime(), "HH:mm"));
            workCycleDetailDto.setWeworkUserList(regionPlanCycleUserService
                    .getCycleUserInfo(corpId, planId, planGroupId, planWorkCycle.getId()));
            workCycleDetailDto.setAutoPass(regionPlanAutoPassService
                    .getAutoPassConfig(corpId, planId, planGroupId, planWorkCycle.getId()));
            result.add(workCycleDetailDto);
        }
        return result;
    }

    /**
     * Reverses the comma join done on save: "1,3,5" becomes {1,3,5}. Repeated days collapse into
     * one, and StringUtils.split skips empty tokens, so "1,,3" gives {1,3}. A non-numeric token
     * throws NumberFormatException.
     */
    private Set<Integer> splitCycle(String workCycle) {
        String[] arr = StringUtils.split(workCycle, ",");
        Set<Integer> result = Sets.newHashSet();
        for (String str : arr) {
            result.add(Integer.parseInt(str));
        }
        return result;
    }

    /**
     * Switching to all-day removes every work cycle of the group. Members and auto-pass are then
     * saved with a null cycle id, which marks them as belonging to the whole group rather than to
     * a cycle.
     */
    private void allDayOnline(Long planId, Long planGroupId, AutoPassDto autoPassDto, List<String> weworkUserNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        regionPlanWorkCycleMapper.delRegionPlanWorkCycle(corpId, planId, planGroupId, userInfo.getId());
        regionPlanCycleUserService.saveCycleUser(planId, planGroupId, null, weworkUserNum);
        regionPlanAutoPassService.saveAutoPass(planId, planGroupId, null, autoPassDto);
    }

    /**
     * Each submitted cycle is handled on its own, and cycles not listed are left as they are. A
     * null id means a new cycle. isDeleted 1 deletes the cycle by num together with its members
     * and auto-pass, and null or 0 updates it. Any other isDeleted value is ignored.
     */
    private void timeRangeOnLine(Long planId, Long planGroupId, List<WorkCycleDto> workCycleDtos) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();
        for (WorkCycleDto workCycleDto : workCycleDtos) {
            String workCycleNum = workCycleDto.getId();
            if (workCycleDto.getId() == null) {
                Long cycleId = insertRegionPlanWorkCycle(bizId, corpId, planId, planGroupId, workCycleDto, userId);
                // The member and auto-pass records are keyed by the new row id, so the insert has
                // to come first.
                regionPlanCycleUserService.saveCycleUser(planId, planGroupId, cycleId, workCycleDto.getWeworkUserIds());
                regionPlanAutoPassService.saveAutoPass(planId, planGroupId, cycleId, workCycleDto.getAutoPass());
            } else {
                if (workCycleDto.getIsDeleted() != null && workCycleDto.getIsDeleted() == 1) {
                    regionPlanWorkCycleMapper.delRegionPlanWorkCycleByNum(corpId, workCycleNum, userId);
                    regionPlanCycleUserService.delCycleUser(corpId, planId, planGroupId, workCycleNum, userId);
                    regionPlanAutoPassService.delCycleAutoPass(corpId, planId, planGroupId, workCycleNum, userId);
                } else if (workCycleDto.getIsDeleted() == null || workCycleDto.getIsDeleted() == 0) {
                    Long cycleId = updateRegionPlanWorkCycle(corpId,workCycleDto, userId);
                    if (cycleId == null) {
                        return;
                    }
                    regionPlanCycleUserService.saveCycleUser(planId, planGroupId, cycleId, workCycleDto.getWeworkUserIds());
                    regionPlanAutoPassService.saveAutoPass(planId, planGroupId, cycleId, workCycleDto.getAutoPass());
                }
            }
        }
    }

    /**
     * Assigns a fresh num from IdGen. Weekdays are joined into text, so [1,3,5] is stored as
     * "1,3,5", and the HH:mm strings are parsed to Dates. The returned id is the one
     * insertSelective leaves on the entity.
     */
    private Long insertRegionPlanWorkCycle(Long bizId, String corpId, Long planId, Long planGroupId, WorkCycleDto workCycleDto, Long userId) {
        Date curDate = new Date();
        RegionPlanWorkCycle workCycle = new RegionPlanWorkCycle();
        workCycle.setNum(idGen.getNum());
        workCycle.setBizId(bizId);
        workCycle.setCorpId(corpId);
        workCycle.setPlanId(planId);
        workCycle.setPlanGroupId(planGroupId);
        String cycle = StringUtils.join(workCycleDto.getCycle(), ",");
        workCycle.setWorkCycle(cycle);
        workCycle.setWorkStartTime(DateUtil.getDate(workCycleDto.getStartTime(), "HH:mm"));
        workCycle.setWorkEndTime(DateUtil.getDate(workCycleDto.getEndTime(), "HH:mm"));
        workCycle.setCreateBy(userId);
        workCycle.setUpdateBy(userId);
        workCycle.setCreateTime(curDate);
        workCycle.setUpdateTime(curDate);
        workCycle.setIsDeleted(0);
        regionPlanWorkCycleMapper.insertSelective(workCycle);
        return workCycle.getId();
    }

    /**
     * Finds the cycle by num and corp together, so a num belonging to another corp matches
     * nothing. It logs and returns null when no row is found.
     */
    private Long updateRegionPlanWorkCycle(String corpId,WorkCycleDto workCycleDto, Long userId) {
        RegionPlanWorkCycle workCycle = new RegionPlanWorkCycle();
        workCycle.setNum(workCycleDto.getId());
        workCycle.setCorpId(corpId);
        workCycle = regionPlanWorkCycleMapper.selectOne(workCycle);
        if (workCycle == null) {
            log.info("work cycle num error corp_id: {}, num: {}", corpId, workCycleDto.getId());
            return null;
        }
        // Only weekdays, times and updater fields change. The plan, group and num stay as stored.
        String cycle = StringUtils.join(workCycleDto.getCycle(), ",");
        Date workStartTime = DateUtil.getDate(workCycleDto.getStartTime(), "HH:mm");
        Date workEndTime = DateUtil.getDate(workCycleDto.getEndTime(), "HH:mm");
        workCycle.setWorkCycle(cycle);
        workCycle.setWorkStartTime(workStartTime);
        workCycle.setWorkEndTime(workEndTime);
        workCycle.setUpdateBy(userId);
        workCycle.setUpdateTime(new Date());
        regionPlanWorkCycleMapper.updateByPrimaryKeySelective(workCycle);
        return workCycle.getId();
    }
}
