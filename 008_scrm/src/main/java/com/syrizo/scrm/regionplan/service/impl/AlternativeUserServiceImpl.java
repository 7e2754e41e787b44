/*
 * Keeps the stored set of alternative wework users for one plan group in step with a requested
 * list, and reads that set back for display. saveAlternativeUser compares the request with the
 * rows the mapper returns, batch-inserts the new numbers and deletes the leftover ones. Both steps
 * are scoped by the caller's corp, taken from the login context. getAlternativeUserList maps the
 * joined user rows to the view DTO.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.dto.PlanWeworkUserDto;
import com.syrizo.scrm.dal.region.entity.RegionPlanAlternativeUser;
import com.syrizo.scrm.dal.region.mapper.RegionPlanAlternativeUserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.regionplan.service.AlternativeUserService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("all")
@Slf4j
public class AlternativeUserServiceImpl implements AlternativeUserService {

    /**
     * Mapper behind every read and write here; each call is scoped by corpId, plan and plan group.
     */
    @Resource
    private RegionPlanAlternativeUserMapper regionPlanAlternativeUserMapper;


    @Override
    public void saveAlternativeUser(Long planId, Long planGroupId, List<String> weworkUserNums) {
        // A null request is treated as empty, so every current user for the group ends up deleted.
        if (weworkUserNums == null) {
            weworkUserNums = Lists.newArrayList();
        }
        // Corp, biz and operator id come from the logged-in user rather than the arguments, so
        // this must run while a current user is available.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        // Current user numbers for this corp, plan and group; the loop below removes entries from
        // this list until only those absent from the request remain.
        List<String> curList = regionPlanAlternativeUserMapper.queryRegionAlternativeUser(corpId, planId, planGroupId);

        //新增旧的不存在的
        List<String> addList = Lists.newArrayList();
        // Example: stored [a, b] and requested [b, c] give addList [c] and leave curList [a] for
        // deletion; b is left as it is.
        for (String weworkUserNum : weworkUserNums) {
            if (!curList.contains(weworkUserNum)) {
                addList.add(weworkUserNum);
            } else {
                curList.remove(weworkUserNum);
            }
        }

        List<RegionPlanAlternativeUser> insertList = Lists.newArrayList();
        // Skipped when nothing is new, so batchInsert is never called with an empty list.
        if (CollectionUtils.isNotEmpty(addList)) {
            for (String weworkUserNum : addList) {
                insertList.add(buildAlternativeUser(bizId, corpId, planId, planGroupId, weworkUserNum, userInfo.getId()));
            }

            regionPlanAlternativeUserMapper.batchInsert(insertList);
        }

        //剩下的就是需要删除的
        if (CollectionUtils.isNotEmpty(curList)) {
            // Runs after the inserts and passes the leftover numbers together with the operator
            // id.
            regionPlanAlternativeUserMapper.delRegionAlternativeUser(corpId, planId, planGroupId, curList, userInfo.getId());
        }
    }

    /**
     * Builds a new row with isDeleted 0, the operator as both creator and updater, and one
     * timestamp for both create and update time.
     */
    private RegionPlanAlternativeUser buildAlternativeUser(Long bizId, String corpId, Long planId,
                                                           Long planGroupId, String weworkUserNum, Long userId) {
        RegionPlanAlternativeUser alternativeUser = new RegionPlanAlternativeUser();
        Date curDate = new Date();

        alternativeUser.setBizId(bizId);
        alternativeUser.setCorpId(corpId);
        alternativeUser.setPlanId(planId);
        alternativeUser.setPlanGroupId(planGroupId);
        alternativeUser.setWeworkUserNum(weworkUserNum);
        alternativeUser.setUpdateBy(userId);
        alternativeUser.setUpdateTime(curDate);
        alternativeUser.setCreateBy(userId);
        alternativeUser.setCreateTime(curDate);
        alternativeUser.setIsDeleted(0);

        return alternativeUser;
    }

    @Override
    public List<WeworkUserDto> getAlternativeUserList(String corpId, Long planId, Long planGroupId) {
        // Each row carries a number, nickname and avatar; the number becomes the DTO id, and the
        // result keeps the mapper's order.
        List<PlanWeworkUserDto> list = regionPlanAlternativeUserMapper.queryRegionAlternativeUserInfo(corpId, planId, planGroupId);

        List<WeworkUserDto> result = Lists.newArrayList();
        for (PlanWeworkUserDto userDto : list) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(userDto.getWeworkUserNum());
            weworkUserDto.setNickname(userDto.getNickname());
            weworkUserDto.setAvatar(userDto.getAvatar());

            result.add(weworkUserDto);
        }

        return result;
    }
}
