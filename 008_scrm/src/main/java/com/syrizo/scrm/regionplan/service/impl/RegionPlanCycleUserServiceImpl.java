/*
 * Stores and reads the staff assigned to one plan group's work cycle. saveCycleUser diffs the
 * stored list against the requested one, inserting the new user numbers and deleting the ones that
 * are gone. It takes the corp, biz and operator from the logged-in user. The info readers turn
 * mapper rows into WeworkUserDto, with the user number placed in the id field.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.dto.PlanWeworkUserDto;
import com.syrizo.scrm.dal.region.entity.RegionPlanCycleUser;
import com.syrizo.scrm.dal.region.mapper.RegionPlanCycleUserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.regionplan.service.RegionPlanCycleUserService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RegionPlanCycleUserServiceImpl implements RegionPlanCycleUserService {

    private static final Logger log = LoggerFactory.getLogger(RegionPlanCycleUserServiceImpl.class);

    @Resource
    private RegionPlanCycleUserMapper regionPlanCycleUserMapper;

    @Override
    public void saveCycleUser(Long planId, Long planGroupId, Long planWorkCycleId,
                              List<String> weworkUserNums) {

        // Needs a logged-in user, since bizId, corpId and the operator id all come from it.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        // The returned list is modified below, so the mapper must return a mutable list.
        List<String> curList = getCycleUsers(corpId, planId, planGroupId, planWorkCycleId);

        List<RegionPlanCycleUser> addLisit = Lists.newArrayList();
        // Example: stored [A, B] and requested [B, C] means C is inserted and A is deleted. A user
        // that is not yet stored and appears twice in the request is inserted twice.
        for (String weworkUserNum : weworkUserNums) {

            if (!curList.contains(weworkUserNum)) {
                addLisit.add(buildCycleUser(bizId, corpId, planId, planGroupId, planWorkCycleId,
                        weworkUserNum, userInfo.getId()));
            } else {
                // With a String argument, remove(Object) drops the first equal element, which
                // marks that stored user as kept.
                curList.remove(weworkUserNum);
            }
        }
        if (CollectionUtils.isNotEmpty(addLisit)) {
            regionPlanCycleUserMapper.batchInsert(addLisit);
        }
        // Whatever remains in curList was stored but not requested, and it is deleted in a single
        // mapper call.
        if (CollectionUtils.isNotEmpty(curList)) {
            regionPlanCycleUserMapper.delWorkCycleUsers(corpId, planId, planGroupId, planWorkCycleId,
                    curList, userInfo.getId());
        }
    }

    @Override
    public void delCycleUser(String corpId, Long planId, Long planGroupId, String planWorkCycleNum,
                             Long userId) {

        // Deletes by work cycle number rather than by work cycle id.
        regionPlanCycleUserMapper.delCycleUserByWorkCycleNum(corpId, planId, planGroupId, planWorkCycleNum, userId);

    }

    @Override
    public List<String> getCycleUsers(String corpId, Long planId, Long planGroupId, Long planWorkCycleId) {
        // A null planWorkCycleId is what the all-day path in RegionPlanCurUserServiceImpl passes.
        return regionPlanCycleUserMapper.queryWorkCycleUser(corpId, planId, planGroupId, planWorkCycleId);
    }

    @Override
    public List<WeworkUserDto> getCycleUserInfo(String corpId, Long planId, Long planGroupId, Long planWorkCycleId) {
        List<PlanWeworkUserDto> list = regionPlanCycleUserMapper.queryWorkCycleUserInfo(corpId, planId, planGroupId, planWorkCycleId);
        List<WeworkUserDto> result = Lists.newArrayList();
        for (PlanWeworkUserDto planWeworkUserDto : list) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(planWeworkUserDto.getWeworkUserNum());
            weworkUserDto.setNickname(planWeworkUserDto.getNickname());
            weworkUserDto.setAvatar(planWeworkUserDto.getAvatar());
            result.add(weworkUserDto);
        }
        return result;
    }

    @Override
    public List<WeworkUserDto> getTimeLineUserInfo(String corpId, Long planId, Long planGroupId, List<Long> workCycleIds) {
        // Returns one merged list for several work cycles, and the id of each result holds the
        // user number.
        List<PlanWeworkUserDto> list = regionPlanCycleUserMapper.queryUserInfo(corpId, planId, planGroupId, workCycleIds);
        List<WeworkUserDto> result = Lists.newArrayList();
        for (PlanWeworkUserDto planWeworkUserDto : list) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(planWeworkUserDto.getWeworkUserNum());
            weworkUserDto.setNickname(planWeworkUserDto.getNickname());
            weworkUserDto.setAvatar(planWeworkUserDto.getAvatar());
            result.add(weworkUserDto);
        }
        return result;
    }


    private RegionPlanCycleUser buildCycleUser(Long bizId, String corpId, Long planId, Long planGroupId,
                                               Long planWorkCycleId, String weworkUserNum, Long userId) {

        // Sets the same time as both creation and update time, and the same user as both creator
        // and updater.
        Date curDate = new Date();
        RegionPlanCycleUser cycleUser = new RegionPlanCycleUser();
        cycleUser.setBizId(bizId);
        cycleUser.setCorpId(corpId);
        cycleUser.setPlanId(planId);
        cycleUser.setPlanGroupId(planGroupId);
        cycleUser.setPlanWorkCycleId(planWorkCycleId);
        cycleUser.setWeworkUserNum(weworkUserNum);
        cycleUser.setCreateBy(userId);
        cycleUser.setUpdateBy(userId);
        cycleUser.setCreateTime(curDate);
        cycleUser.setUpdateTime(curDate);
        return cycleUser;
    }
}
