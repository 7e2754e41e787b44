/*
 * Rebuilds a region marketing plan's QR codes and the staff attached to each code.
 * assignWeworkUser finds the staff online right now, either all day or in the current work cycle.
 * It can drop staff who are over their add-friend limit, then groups the rest by region through
 * the department service. If no region has anyone, it falls back to the plan's alternative staff
 * under region id -1. Each channel and region pair either reconciles an existing code's staff rows
 * or inserts a new code with its rows, and codes left unmatched are logically deleted. Both
 * assignment and deletion end by calling sendNotSyncQrCodeToKafka for the plan.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.common.enums.OnLineType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.region.entity.RegionPlanQrcodeUser;
import com.syrizo.scrm.dal.region.mapper.RegionPlanAlternativeUserMapper;
import com.syrizo.scrm.dal.region.mapper.RegionPlanQrcodeUserMapper;
import com.syrizo.scrm.dal.region.mapper.RegionPlanWorkCycleMapper;
import com.syrizo.scrm.marketing.service.MarketingPlanGroupService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.regionplan.dto.PlanQrcodeUserDto;
import com.syrizo.scrm.regionplan.service.AlternativeUserService;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;
import com.syrizo.scrm.regionplan.service.RegionPlanCurUserService;
import com.syrizo.scrm.regionplan.service.RegionPlanCycleUserService;
import com.syrizo.scrm.regionplan.service.UserAddFriendLimitService;
import com.syrizo.scrm.wework.department.service.DepartmentService;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RegionPlanCurUserServiceImpl implements RegionPlanCurUserService {

    private static final Logger log = LoggerFactory.getLogger(RegionPlanCurUserServiceImpl.class);

    @Resource
    private RegionPlanQrcodeUserMapper regionPlanQrcodeUserMapper;
    @Resource
    private RegionPlanWorkCycleMapper regionPlanWorkCycleMapper;
    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;
    @Resource
    private MarketingChannelMapper marketingChannelMapper;
    @Resource
    private RegionPlanAlternativeUserMapper regionPlanAlternativeUserMapper;
    @Autowired
    private MarketingPlanGroupService marketingPlanGroupService;
    @Autowired
    private RegionPlanCycleUserService regionPlanCycleUserService;
    @Autowired
    private RegionPlanAutoPassService regionPlanAutoPassService;
    @Autowired
    private DepartmentService departmentService;
    @Autowired
    private UserAddFriendLimitService userAddFriendLimitService;
    @Autowired
    private MarketingQrcodeService marketingQrcodeService;
    @Autowired
    private AlternativeUserService alternativeUserService;

    /**
     * 分配员工逻辑
     *
     * @param marketingPlan 营销计划
     */
    @Override
    @Transactional
    public void assignWeworkUser(MarketingPlan marketingPlan) {

        log.info("assign wework user, planId: {}, ", marketingPlan == null ? null : marketingPlan.getId());
        // Returns without writing anything unless the plan exists, is not a draft, is not deleted,
        // is enabled and is of the region-plan type.
        if (marketingPlan == null
                || marketingPlan.getIsDraft() == 1
                || marketingPlan.getIsDeleted() == 1
                || marketingPlan.getIsEnabled() == 0
                || marketingPlan.getType() != PlanType.REGION_PLAN.getValue()) {

            log.info("assign of plan is error planId: {}", marketingPlan == null ? null : marketingPlan.getId());
            return;
        }
        Long planId = marketingPlan.getId();
        String corpId = marketingPlan.getCorpId();
        Long bizId = marketingPlan.getBizId();
        Long userId = marketingPlan.getCreateBy();
        int onLineType = marketingPlan.getOnLineType();
        int limitAddFriend = marketingPlan.getLimitAddFriend();

        //获取默认分组id
        Long planGroupId = marketingPlanGroupService.getDefaultGroupId(corpId, planId);

        //获取当前时刻上线的员工
        Map<String, PlanQrcodeUserDto> userDtoMap =
                getCurUserDtoMap(corpId, planId, planGroupId, onLineType, limitAddFriend);

        //根据每个区域对员工分组
        Map<Long, List<PlanQrcodeUserDto>> userRegionGroup = groupByRegion(corpId, userDtoMap);

        // The fallback runs only when no region has an online user, and it yields a single group
        // under region id -1.
        if (userRegionGroup.isEmpty()) {
            userRegionGroup = getAlternativeUser(corpId, planId, planGroupId);
        }

        // Execution continues even when the group is empty: the inner loop then never runs, so
        // every existing code of the plan stays in marketingQrcodeMap and is deleted below.
        if (userRegionGroup.size() == 0) {
            log.info("cur region list is empty");
        }
        Set<Long> regionIds = userRegionGroup.keySet();

        Set<Long> channelIds = marketingChannelMapper.queryPlanCurChannelIds(corpId, planId);

        // Entries are removed from this map as pairs are matched, so after the loops it holds only
        // the codes that no current channel and region pair still needs.
        Map<String, MarketingQrcode> marketingQrcodeMap = marketingQrcodeService.getPlanOfQrcode(corpId, planId);

        for (Long channelId : channelIds) {
            for (Long regionId : regionIds) {

                List<PlanQrcodeUserDto> regionOfUserDtos = userRegionGroup.get(regionId);
                // MessageFormat formats Long arguments with the locale's number format, so 1234
                // becomes "1,234" in an English locale; a match needs the map keys built the same
                // way.
                String key = MessageFormat.format("channelId:{0}-regionInfoId:{1}", channelId, regionId);
                if (marketingQrcodeMap.containsKey(key)) {

                    // The entry is removed after reconciling so that it is not picked up by the
                    // deletion step after the loops.
                    updateQrcode(marketingQrcodeMap.get(key), regionOfUserDtos);
                    marketingQrcodeMap.remove(key);
                    continue;
                }

                MarketingQrcode regionQrcode = marketingQrcodeService.buildRegionQrcode(
                        bizId, corpId, planId, planGroupId, channelId, regionId, userId);

                marketingQrcodeMapper.insertSelective(regionQrcode);
                // The id is read from the entity after the insert, so the staff rows depend on the
                // mapper writing the generated key back into regionQrcode.
                Long qrcodeId = regionQrcode.getId();
                insertRegionPlanQrcodeUser(bizId, corpId, planId, qrcodeId, regionOfUserDtos, userId);
            }
        }

        // Codes whose channel or region is no longer current are logically deleted together with
        // their staff rows.
        if (marketingQrcodeMap.size() > 0) {
            delQrcode(corpId, planId, userId, marketingQrcodeMap.values());
        }
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
    }


    /**
     * 删除分配员工逻辑
     *
     * @param marketingPlan
     */
    @Override
    public void delAssignWorkUser(MarketingPlan marketingPlan) {
        //删除二维码，逻辑删除
        Long updateBy = marketingPlan.getUpdateBy();
        String corpId = marketingPlan.getCorpId();
        Long planId = marketingPlan.getId();

        // Logically deletes all of the plan's codes first and then their staff rows, with updateBy
        // recorded as the operator.
        marketingQrcodeMapper.delMarketingQrcodeByPlan(updateBy, planId);
        regionPlanQrcodeUserMapper.delPlanQrcodeUserByPlanId(corpId, planId, updateBy);
        marketingQrcodeService.sendNotSyncQrCodeToKafka(planId);
    }

    /**
     * 获取当前时刻生效的员工信息
     *
     * @param corpId         企业id
     * @param planId         计划id
     * @param planGroupId    分组id
     * @param onLineType     上线方式
     * @param limitAddFriend 是否限制加好友数
     * @return map ==>key ==> weworkUserNum value ==> PlanQrcodeUserDto
     */
    private Map<String, PlanQrcodeUserDto> getCurUserDtoMap(String corpId, Long planId, Long planGroupId,
                                                            Integer onLineType, Integer limitAddFriend) {
        // Stays null for an onLineType that is neither all-day nor time-range;
        // CollectionUtils.isEmpty treats null as empty, so such plans get an empty map.
        List<PlanQrcodeUserDto> planQrcodeUserDtos = null;
        if (onLineType == OnLineType.DAY_LINE_TYPE.getValue()) {
            planQrcodeUserDtos = allDayOnline(corpId, planId, planGroupId);
        } else if (onLineType == OnLineType.TIME_LINE_TYPE.getValue()) {
            planQrcodeUserDtos = rangeTimeOnline(corpId, planId, planGroupId);
        }

        if (CollectionUtils.isEmpty(planQrcodeUserDtos)) {
            log.info("work cycle user is empty planId: {}", planId);
            return Maps.newHashMap();
        }

        // Only the value 1 enables the add-friend limit filter; any other value keeps every online
        // user.
        if (limitAddFriend == 1) {
            log.info("filter limit friends before planQrcodeUserDtos: {}", planQrcodeUserDtos);
            planQrcodeUserDtos = filterLimitFriends(corpId, planId, planGroupId, planQrcodeUserDtos);
            log.info("filter limit friends after planQrcodeUserDtos: {}", planQrcodeUserDtos);
        }

        // Collectors.toMap throws IllegalStateException if two DTOs share a weworkUserNum, so the
        // cycle user lists must hold each user only once.
        Map<String, PlanQrcodeUserDto> userDtoMap = planQrcodeUserDtos.stream()
                .collect(Collectors.toMap(PlanQrcodeUserDto::getWeworkUserNum, Function.identity()));

        return userDtoMap;
    }

    /**
     * Maps each region id returned by the department service back to the full DTOs taken from
     * userDtoMap. Users that the service places in no region get no QR code at all.
     */
    private Map<Long, List<PlanQrcodeUserDto>> groupByRegion(String corpId, Map<String, PlanQrcodeUserDto> userDtoMap) {

        Set<String> curUsers = userDtoMap.keySet();

        Map<Long, List<String>> userRegionGroup = departmentService.getWeworkUserRegionGroup(corpId, curUsers);

        Map<Long, List<PlanQrcodeUserDto>> result = Maps.newHashMap();

        for (Long regionInfoId : userRegionGroup.keySet()) {

            List<String> list = userRegionGroup.get(regionInfoId);
            List<PlanQrcodeUserDto> userDtos = Lists.newArrayList();
            for (String weworkUserNum : list) {
                userDtos.add(userDtoMap.get(weworkUserNum));
            }
            result.put(regionInfoId, userDtos);
        }
        return result;
    }

    /**
     * Reconciles a code's stored staff rows with the region's current staff: it inserts users who
     * are new, revives deleted rows, updates rows whose autoPass changed and deletes users no
     * longer present. The code row is rewritten as unsynced only if something changed.
     */
    private void updateQrcode(MarketingQrcode marketingQrcode, List<PlanQrcodeUserDto> regionOfUserDtos) {
        String corpId = marketingQrcode.getCorpId();
        Long planId = marketingQrcode.getPlanId();
        Long bizId = marketingQrcode.getBizId();
        // The code's own updateBy value is used as the operator for every row change made here.
        Long userId = marketingQrcode.getUpdateBy();
        //获取二维码下已存在的员工
        List<PlanQrcodeUserDto> curPlanUserDtos = getCurQrcodeUser(corpId, planId, marketingQrcode.getId());
        // The map includes rows flagged isDeleted, so a user returning to the region revives the
        // old row instead of getting a second one.
        Map<String, PlanQrcodeUserDto> curPlanUserMap = curPlanUserDtos.stream()
                .collect(Collectors.toMap(PlanQrcodeUserDto::getWeworkUserNum, Function.identity()));

        // Any change below sets this to false, and that is what triggers the resync write at the
        // end.
        boolean userNotChange = true; //员工是否变化

        List<RegionPlanQrcodeUser> addList = Lists.newArrayList(); //需要新增的员工

        for (PlanQrcodeUserDto userDto : regionOfUserDtos) {
            String weworkUserNum = userDto.getWeworkUserNum();
            int autoPass = userDto.getAutoPass();

            PlanQrcodeUserDto configUserDto = curPlanUserMap.get(weworkUserNum);

            if (configUserDto == null) {//需要新增
                userNotChange = false;
                addList.add(build(bizId, corpId, planId, marketingQrcode.getId(),
                        weworkUserNum, autoPass, userId));
                continue;
            }
            if (configUserDto.getIsDeleted() == 1) {
                //更新成有效状态
                userNotChange = false;
                regionPlanQrcodeUserMapper.updatePlanQrcodeUserById(configUserDto.getId(), autoPass, userId);
            } else if (autoPass != configUserDto.getAutoPass()) {
                //自动通过状态变化
                userNotChange = false;
                regionPlanQrcodeUserMapper.updatePlanQrcodeUserById(configUserDto.getId(), autoPass, userId);
            }
            // Removing matched users leaves only those who left the region. Example: stored {A, B
            // deleted, C} and region {A, B} means A is untouched if autoPass is equal, B is
            // revived and C is deleted.
            curPlanUserMap.remove(weworkUserNum);
        }

        if (curPlanUserMap.size() > 0) {
            //批量删除员工
            userNotChange = false;
            // Rows that are already deleted are skipped, so only live rows are deleted again.
            List<Long> delIds = curPlanUserMap.values().stream()
                    .filter(item -> item.getIsDeleted() == 0)
                    .map(item -> item.getId())
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(delIds)) {
                regionPlanQrcodeUserMapper.delPlanQrcodeUserByIds(delIds, userId);
            }
        }

        if (addList.size() > 0) {
            regionPlanQrcodeUserMapper.batchInsert(addList);
        }
        // A code found among the deleted ones is revived here and then written by the update
        // below.
        if (marketingQrcode.getIsDeleted() == 1) {
            marketingQrcode.setIsDeleted(0);
            userNotChange = false;
        }

        if (!userNotChange) {
            // isSync is reset to 0 and the error message is cleared, so the changed code counts as
            // unsynced.
            marketingQrcode.setIsSync(0);
            marketingQrcode.setUpdateTime(new Date());
            marketingQrcode.setSyncErrorMsg("");
            marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
        }

    }

    private void insertRegionPlanQrcodeUser(Long bizId, String corpId, Long planId,
                                            Long qrcodeId, List<PlanQrcodeUserDto> regionOfUserDtos, Long userId) {

        List<RegionPlanQrcodeUser> insertList = Lists.newArrayList();
        for (PlanQrcodeUserDto userDto : regionOfUserDtos) {
            RegionPlanQrcodeUser regionPlanQrcodeUser = build(bizId, corpId, planId,
                    qrcodeId, userDto.getWeworkUserNum(), userDto.getAutoPass(), userId);
            insertList.add(regionPlanQrcodeUser);
        }
        // Builds one row per DTO and makes no insert call when the region list is empty.
        if (CollectionUtils.isNotEmpty(insertList)) {
            regionPlanQrcodeUserMapper.batchInsert(insertList);
        }
    }

    private void delQrcode(String corpId, Long planId, Long updateBy, Collection<MarketingQrcode> delList) {
        // Only codes that are still live are collected; the same id list then drives both the code
        // deletion and the deletion of its staff rows.
        List<Long> delIds = delList.stream()
                .filter(item -> item.getIsDeleted() == 0)
                .map(item -> item.getId())
                .collect(Collectors.toList());

        //逻辑删除二维码
        marketingQrcodeMapper.delMarketingQrcodeByIds(updateBy, delIds);
        //逻辑删除二维码上的员工
        regionPlanQrcodeUserMapper.delPlanQrcodeUserByQrcodeId(corpId, planId, updateBy, delIds);
    }


    private RegionPlanQrcodeUser build(Long bizId, String corpId, Long planId, Long qrcodeId,
                                       String weworkUserNum, Integer autoPass, Long userId) {
        // One timestamp is used for both creation and update, and new rows always start with
        // isDeleted set to 0.
        Date curDate = new Date();
        RegionPlanQrcodeUser qrcodeUser = new RegionPlanQrcodeUser();
        qrcodeUser.setBizId(bizId);
        qrcodeUser.setCorpId(corpId);
        qrcodeUser.setPlanId(planId);
        qrcodeUser.setPlanQrcodeId(qrcodeId);
        qrcodeUser.setWeworkUserNum(weworkUserNum);
        qrcodeUser.setAutoPass(autoPass);
        qrcodeUser.setCreateBy(userId);
        qrcodeUser.setUpdateBy(userId);
        qrcodeUser.setCreateTime(curDate);
        qrcodeUser.setUpdateTime(curDate);
        qrcodeUser.setIsDeleted(0);

        return qrcodeUser;
    }

    /**
     * 全天上线逻辑
     *
     * @param corpId
     * @param planId
     * @param planGroupId
     * @return
     */
    private List<PlanQrcodeUserDto> allDayOnline(String corpId, Long planId, Long planGroupId) {

        // Queries with a null work cycle id, and a single autoPass value is applied to every user
        // returned.
        List<String> weworkUsers = regionPlanCycleUserService.getCycleUsers(corpId, planId, planGroupId, null);
        List<PlanQrcodeUserDto> result = Lists.newArrayList();

        int autoPass = regionPlanAutoPassService.curCycleAutoPass(corpId, planId, planGroupId, null);
        weworkUsers.forEach(item -> {
            PlanQrcodeUserDto userDto = new PlanQrcodeUserDto();
            userDto.setWeworkUserNum(item);
            userDto.setAutoPass(autoPass);
            result.add(userDto);
        });

        return result;
    }

    /**
     * 按时间段上线逻辑，取当前时刻所在工作周期的员工
     */
    private List<PlanQrcodeUserDto> rangeTimeOnline(String corpId, Long planId, Long planGroupId) {

        // The weekday and the current time together select the work cycle; when no cycle covers
        // this moment, the result is an empty list.
        int todayCycle = DateUtil.getTodayOfWeek();
        Date curTime = new Date();

        Long workCycleId = regionPlanWorkCycleMapper.queryCurCycle(corpId, planId, planGroupId, todayCycle, curTime);
        List<PlanQrcodeUserDto> result = Lists.newArrayList();
        if (workCycleId == null) {
            return result;
        }
        List<String> weworkUsers = regionPlanCycleUserService.getCycleUsers(corpId, planId, planGroupId, workCycleId);

        int autoPass = regionPlanAutoPassService.curCycleAutoPass(corpId, planId, planGroupId, workCycleId);
        weworkUsers.forEach(item -> {
            PlanQrcodeUserDto userDto = new PlanQrcodeUserDto();
            userDto.setWeworkUserNum(item);
            userDto.setAutoPass(autoPass);
            result.add(userDto);
        });

        return result;
    }

    /**
     * 获取当前二维码的员工
     *
     * @param corpId
     * @param planId
     * @param qrcodeId
     * @return
     */
    @Override
    public List<PlanQrcodeUserDto> getCurQrcodeUser(String corpId, Long planId, Long qrcodeId) {
        // Copies the id and isDeleted of each row along with the user and autoPass, because
        // updateQrcode needs them to revive, update or delete rows.
        List<RegionPlanQrcodeUser> qrcodeUsers =
                regionPlanQrcodeUserMapper.queryPlanQrcodeUserAllList(corpId, planId, qrcodeId);
        List<PlanQrcodeUserDto> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(qrcodeUsers)) {
            return result;
        }
        qrcodeUsers.forEach(item -> {
            PlanQrcodeUserDto qrcodeUserDto = new PlanQrcodeUserDto();
            qrcodeUserDto.setId(item.getId());
            qrcodeUserDto.setPlanQrcodeId(item.getPlanQrcodeId());
            qrcodeUserDto.setWeworkUserNum(item.getWeworkUserNum());
            qrcodeUserDto.setAutoPass(item.getAutoPass());
            qrcodeUserDto.setIsDeleted(item.getIsDeleted());
            result.add(qrcodeUserDto);
        });
        return result;
    }

    private List<PlanQrcodeUserDto> filterLimitFriends(String corpId, Long planId,
                                                       Long planGroupId, List<PlanQrcodeUserDto> list) {

        // Calls isMoreLimit once per user and keeps only the users it reports as not over the
        // limit.
        return list.stream()
                .filter(item -> !userAddFriendLimitService.isMoreLimit(corpId, planId, planGroupId, item.getWeworkUserNum()))
                .collect(Collectors.toList());
    }

    /**
     * Every alternative user gets autoPass 1. If there are no alternatives, the result is an empty
     * map and no region keys are produced.
     */
    private Map<Long, List<PlanQrcodeUserDto>> getAlternativeUser(String corpId, Long planId, Long planGroupId) {

        List<String> list = regionPlanAlternativeUserMapper.queryRegionAlternativeUser(corpId, planId, planGroupId);
        List<PlanQrcodeUserDto> qrcodeUserDtos = Lists.newArrayListWithCapacity(list.size());
        for (String weworkUserNum : list) {
            PlanQrcodeUserDto qrcodeUserDto = new PlanQrcodeUserDto();
            qrcodeUserDto.setWeworkUserNum(weworkUserNum);
            qrcodeUserDto.setAutoPass(1);
            qrcodeUserDtos.add(qrcodeUserDto);
        }

        Map<Long, List<PlanQrcodeUserDto>> result = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(qrcodeUserDtos)) {
            // -1 acts as the region id, so the codes built from this fallback are keyed by
            // "regionInfoId:-1".
            result.put(-1L, qrcodeUserDtos);
        }
        return result;
    }

}
