/*
 * Reconciles the per-member daily friend-add limits stored for a plan group with a submitted list,
 * reads them back with each member's name and avatar, and checks whether a member has reached
 * today's limit. saveAddFriendLimit diffs the submitted list against the stored rows: it updates
 * changed limits, batch-inserts new ones and deletes the rows no longer submitted. isMoreLimit
 * combines getWeworkUserNumAddFriends, which counts today's adds from the contact log, with the
 * stored limit for the group.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.region.entity.RegionPlanFriendsLimit;
import com.syrizo.scrm.dal.region.mapper.RegionPlanFriendsLimitMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.regionplan.dto.WeworkUserLimitDto;
import com.syrizo.scrm.regionplan.service.UserAddFriendLimitService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserAddFriendLimitServiceImpl implements UserAddFriendLimitService {

    private static final Logger log = LoggerFactory.getLogger(UserAddFriendLimitServiceImpl.class);

    @Resource
    private RegionPlanFriendsLimitMapper regionPlanFriendsLimitMapper;
    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Override
    public void saveAddFriendLimit(Long planId, Long planGroupId, List<WeworkUserLimitDto> limitDtos) {
        if (limitDtos == null) {
            limitDtos = Lists.newArrayList();
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Date curDate = new Date();


        List<RegionPlanFriendsLimit> curList = regionPlanFriendsLimitMapper.queryRegionPlanFriendLimit(corpId, planId, planGroupId);
        List<RegionPlanFriendsLimit> addList = Lists.newArrayList();
        for (WeworkUserLimitDto limitDto : limitDtos) {
            String weworkUserNum = limitDto.getId();
            Integer limitNum = limitDto.getLimitNum();
            RegionPlanFriendsLimit updateDto = null;
            // matched entries are taken out of curList; whatever remains afterwards is deleted
            for (int i = 0; i < curList.size(); i++) {
                if (weworkUserNum.equals(curList.get(i).getWeworkUserNum())) {
                    updateDto = curList.get(i);
                    curList.remove(i);
                    break;
                }
            }
            // An unchanged limit causes no write at all, so its update time and updater stay as
            // they were.
            if (updateDto != null && !Objects.equals(updateDto.getLimitNum(), limitNum)) {
                updateDto.setUpdateBy(userInfo.getId());
                updateDto.setUpdateTime(curDate);
                updateDto.setLimitNum(limitNum);
                regionPlanFriendsLimitMapper.updateByPrimaryKeySelective(updateDto);
            } else if (updateDto == null) {
                RegionPlanFriendsLimit limit = buildLimit(bizId, corpId, planId, planGroupId, weworkUserNum, limitNum, userInfo.getId());
                addList.add(limit);
            }
        }
        // Inserts are collected and written in one batch after the loop, and only when there are
        // any.
        if (CollectionUtils.isNotEmpty(addList)) {
            regionPlanFriendsLimitMapper.batchInsert(addList);
        }
        if (CollectionUtils.isNotEmpty(curList)) {
            List<Long> dels = curList.stream().map(RegionPlanFriendsLimit::getId).collect(Collectors.toList());
            regionPlanFriendsLimitMapper.delRegionPlanFriendLimit(corpId, dels, userInfo.getId());
        }
    }

    /**
     * Builds a new, not-deleted limit row. Creator and updater are the same user, and both
     * timestamps share one fresh Date.
     */
    private RegionPlanFriendsLimit buildLimit(Long bizId, String corpId, Long planId, Long planGroupId, String weworkUserNum, Integer limitNum, Long userId) {
        Date curDate = new Date();
        RegionPlanFriendsLimit limit = new RegionPlanFriendsLimit();
        limit.setBizId(bizId);
        limit.setCorpId(corpId);
        limit.setPlanId(planId);
        limit.setPlanGroupId(planGroupId);
        limit.setWeworkUserNum(weworkUserNum);
        limit.setLimitNum(limitNum);
        limit.setCreateBy(userId);
        limit.setUpdateBy(userId);
        limit.setCreateTime(curDate);
        limit.setUpdateTime(curDate);
        limit.setIsDeleted(0);
        return limit;
    }

    @Override
    public List<WeworkUserLimitDto> getUserLimit(String corpId, Long planId, Long planGroupId) {
        List<RegionPlanFriendsLimit> list = regionPlanFriendsLimitMapper.queryRegionPlanFriendLimit(corpId, planId, planGroupId);
        List<WeworkUserLimitDto> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }
        List<String> weworkUserNums = list.stream().map(RegionPlanFriendsLimit::getWeworkUserNum).collect(Collectors.toList());
        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        Map<String, WeworkUser> userDtoMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, Function.identity()));

        for (RegionPlanFriendsLimit limit : list) {
            WeworkUserLimitDto userLimitDto = new WeworkUserLimitDto();
            WeworkUser userDto = userDtoMap.get(limit.getWeworkUserNum());
            userLimitDto.setId(limit.getWeworkUserNum());
            userLimitDto.setLimitNum(limit.getLimitNum());
            userLimitDto.setNickname(userDto.getName());
            userLimitDto.setAvatar(userDto.getAvatar());
            result.add(userLimitDto);
        }
        return result;
    }

    @Override
    public int getWeworkUserNumAddFriends(String corpId, Long planId, String weworkUserNum) {
        Date todayStart = DateUtil.getTodayStartTime();
        Date todayEnd = DateUtil.getTodayEndTime();
        return weworkContactLogMapper.queryAddExternalCount(corpId, planId, todayStart, todayEnd, weworkUserNum);
    }

    @Override
    public boolean isMoreLimit(String corpId, Long planId, Long planGroupId, String weworkUserNum) {
        int todayFriends = getWeworkUserNumAddFriends(corpId, planId, weworkUserNum);
        Integer limitNum = regionPlanFriendsLimitMapper.queryLimitNum(corpId, planId, planGroupId, weworkUserNum);
        if (limitNum == null) {
            return false;
        }
        return todayFriends >= limitNum;
    }
}
