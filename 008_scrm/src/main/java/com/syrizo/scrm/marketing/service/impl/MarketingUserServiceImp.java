/*
 * Keeps the users and departments assigned to a marketing plan group in step with a requested set,
 * and reads those assignments back for display. saveMarketingUser loads the current rows and
 * compares them with the requested user numbers and department ids. It then batch-updates changed
 * weights and removes dropped members and inserts new ones through delMarketingUser and
 * insertMarketingUser, all in one transaction. Rows with an orgId above zero stand for
 * departments, and user rows are written with orgId zero. The read methods turn mapper DTOs into
 * WeworkUserDto or LongIdAndNameDto lists, grouped by plan id when several plans are asked for.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.LongIdAndNameDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.marketing.dto.PlanDeptDto;
import com.syrizo.scrm.dal.marketing.dto.PlanWeworkUserDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupUserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.marketing.service.MarketingUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class MarketingUserServiceImp implements MarketingUserService {

    private static final Logger log = LoggerFactory.getLogger(MarketingUserServiceImp.class);

    /**
     * All reads and writes of plan group members go through this mapper.
     */
    @Resource
    private MarketingPlanGroupUserMapper marketingPlanGroupUserMapper;

    /**
     * Supplies the num value stamped on each newly inserted row.
     */
    @Autowired
    private IdGen idGen;

    @Override
    @Transactional
    public boolean saveMarketingUser(Long bizId, String corpId, Long userId, Long planId, Long planGroupId, List<String> weworkUserNums, List<Long> orgIds, Map<String, Integer> weworkUerIdWeightMap, Map<Long, Integer> deptIdWeightMap) {
        // 查询出现在的数据
        List<MarketingPlanGroupUser> list = queryGroupUser(bizId, corpId, planId, planGroupId);

        boolean isUpdateGroupUser = false;
        // 比较要插入和删除的数据
        List<String> insertList = Lists.newArrayList();
        List<String> delList = Lists.newArrayList();
        List<MarketingPlanGroupUser> updateList = new ArrayList<>();
        List<Long> insertOrgIdList = Lists.newArrayList();
        List<Long> delOrgIdList = Lists.newArrayList();
        for (MarketingPlanGroupUser planGroupUser : list) {
            String weworkUserId = planGroupUser.getWeworkUserNum();
            Long orgId = planGroupUser.getOrgId();
            Integer oldWeight = planGroupUser.getWeight();
            Integer newWeight;
            // Department rows are recognised by a positive orgId, because inserted user rows get
            // orgId zero.
            if (orgId > 0) {// 说明是部门
                if (!orgIds.contains(orgId)) {
                    delOrgIdList.add(orgId);
                } else {
                    // orgId is a Long, so List.remove(Object) is chosen and removes this value
                    // rather than an element at an index.
                    orgIds.remove(orgId);
                }
                // A department is looked up for its new weight whether it is kept or dropped, and
                // a missing key yields null.
                newWeight = deptIdWeightMap.get(orgId);
            } else {// 企微用户
                if (!weworkUserNums.contains(weworkUserId)) {
                    delList.add(weworkUserId);
                } else {
                    weworkUserNums.remove(weworkUserId);
                }
                newWeight = weworkUerIdWeightMap.get(weworkUserId);
            }
            // Handles a requested weight that differs from the stored one, including the case
            // where the stored weight is null.
            if (newWeight != null && !newWeight.equals(oldWeight)) {// 如果都存在需要修改权重
                planGroupUser.setWeight(newWeight);
                updateList.add(planGroupUser);
            }
            // Also fires when the map holds no weight for this member, and the row's weight is
            // then set to null before the batch update.
            if (oldWeight != null && !oldWeight.equals(newWeight)) {
                planGroupUser.setWeight(newWeight);
                updateList.add(planGroupUser);
            }
        }
        // Entries still in the request lists matched no stored row, so they form the insert set.
        if (!CollectionUtils.isEmpty(weworkUserNums)) {
            insertList.addAll(weworkUserNums);
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            insertOrgIdList.addAll(orgIds);
        }

        // 处理修改逻辑
        if (!CollectionUtils.isEmpty(updateList)) {
            // Weight changes are written before the membership deletes and inserts that follow.
            marketingPlanGroupUserMapper.batchUpdate(updateList);
        }

        if (!CollectionUtils.isEmpty(insertList) || !CollectionUtils.isEmpty(delList)) {
            isUpdateGroupUser = true;
        }

        if (!CollectionUtils.isEmpty(insertOrgIdList) || !CollectionUtils.isEmpty(delOrgIdList)) {
            isUpdateGroupUser = true;
        }

        // 先删除
        delMarketingUser(bizId, corpId, userId, planId, planGroupId, delList, delOrgIdList);
        // 再插入
        insertMarketingUser(bizId, corpId, userId, planId, planGroupId, insertList, insertOrgIdList, weworkUerIdWeightMap, deptIdWeightMap);
        return isUpdateGroupUser;
    }

    /**
     * Returns the stored rows for the group, both user and department rows, and saveMarketingUser
     * compares against them as the current state.
     */
    @Override
    public List<MarketingPlanGroupUser> queryGroupUser(Long bizId, String corpId, Long planId, Long planGroupId) {
        return marketingPlanGroupUserMapper.queryGroupUser(bizId, corpId, planId, planGroupId);
    }

    /**
     * Returns at once when both lists are empty. Each new row gets a fresh num, creator and
     * updater set to userId, the current time, a not-deleted flag of 0, and a weight of 0 unless
     * the matching map has the key. A key that is present with a null value leaves the weight
     * null.
     */
    @Override
    public void insertMarketingUser(Long bizId, String corpId, Long userId, Long planId, Long planGroupId, List<String> weworkUserNums, List<Long> insertOrgIdList, Map<String, Integer> weworkUerIdWeightMap, Map<Long, Integer> deptIdWeightMap) {
        if (CollectionUtils.isEmpty(weworkUserNums) && CollectionUtils.isEmpty(insertOrgIdList)) {
            return;
        }
        List<MarketingPlanGroupUser> list = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(weworkUserNums)) {
            for (String weworkUserId : weworkUserNums) {
                MarketingPlanGroupUser marketingPlanGroupUser = new MarketingPlanGroupUser();
                marketingPlanGroupUser.setNum(idGen.getNum());
                marketingPlanGroupUser.setBizId(bizId);
                marketingPlanGroupUser.setCorpId(corpId);
                marketingPlanGroupUser.setPlanId(planId);
                marketingPlanGroupUser.setPlanGroupId(planGroupId);
                marketingPlanGroupUser.setWeworkUserNum(weworkUserId);
                // A zero orgId marks this row as a user rather than a department, and
                // saveMarketingUser depends on that when it splits rows.
                marketingPlanGroupUser.setOrgId(NumberUtils.LONG_ZERO);
                marketingPlanGroupUser.setCreateBy(userId);
                marketingPlanGroupUser.setCreateTime(new Date());
                marketingPlanGroupUser.setUpdateBy(userId);
                marketingPlanGroupUser.setUpdateTime(new Date());
                marketingPlanGroupUser.setIsDeleted(0);
                marketingPlanGroupUser.setWeight(0);
                if (weworkUerIdWeightMap.containsKey(weworkUserId)) {
                    marketingPlanGroupUser.setWeight(weworkUerIdWeightMap.get(weworkUserId));
                }
                list.add(marketingPlanGroupUser);
            }
        }

        if (!CollectionUtils.isEmpty(insertOrgIdList)) {
            for (Long orgId : insertOrgIdList) {
                MarketingPlanGroupUser marketingPlanGroupUser = new MarketingPlanGroupUser();
                marketingPlanGroupUser.setNum(idGen.getNum());
                marketingPlanGroupUser.setBizId(bizId);
                marketingPlanGroupUser.setCorpId(corpId);
                marketingPlanGroupUser.setPlanId(planId);
                marketingPlanGroupUser.setPlanGroupId(planGroupId);
                marketingPlanGroupUser.setWeworkUserNum("");
                marketingPlanGroupUser.setOrgId(orgId);
                marketingPlanGroupUser.setCreateBy(userId);
                marketingPlanGroupUser.setCreateTime(new Date());
                marketingPlanGroupUser.setUpdateBy(userId);
                marketingPlanGroupUser.setUpdateTime(new Date());
                marketingPlanGroupUser.setIsDeleted(0);
                marketingPlanGroupUser.setWeight(0);
                // Department weights come from deptIdWeightMap keyed by orgId and default to 0
                // when the key is absent.
                if (deptIdWeightMap.containsKey(orgId)) {
                    marketingPlanGroupUser.setWeight(deptIdWeightMap.get(orgId));
                }
                list.add(marketingPlanGroupUser);
            }
        }
        if (!CollectionUtils.isEmpty(list)) {
            marketingPlanGroupUserMapper.batchInsert(list);
        }
    }

    /**
     * Runs the user delete and the department delete as separate mapper calls and skips whichever
     * list is null or empty. userId is passed to the mapper together with the group keys.
     */
    @Override
    public void delMarketingUser(Long bizId, String corpId, Long userId, Long planId, Long planGroupId, List<String> weworkUserNums, List<Long> orgIds) {
        if (!CollectionUtils.isEmpty(weworkUserNums)) {
            marketingPlanGroupUserMapper.batchDel(bizId, corpId, planId, planGroupId, userId, weworkUserNums);
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            marketingPlanGroupUserMapper.batchDelByOrgIds(bizId, corpId, planId, planGroupId, userId, orgIds);
        }
    }

    /**
     * Removes the rows of several groups of one plan in a single call, and does nothing for a null
     * or empty list.
     */
    @Override
    public void delMarketingUserByPlanGroup(Long bizId, String corpId, Long userId, Long planId, List<Long> planGroupIds) {
        if (!CollectionUtils.isEmpty(planGroupIds)) {
            marketingPlanGroupUserMapper.delByPlanGroupId(bizId, corpId, planId, planGroupIds, userId);
        }
    }

    /**
     * Groups user rows by plan id, so a plan with no rows is missing from the map rather than
     * mapped to an empty list. Weight is not copied into these DTOs.
     */
    @Override
    public Map<Long, List<WeworkUserDto>> getPlanOfWeworkUser(String corpId, List<Long> planIds) {
        List<PlanWeworkUserDto> list = marketingPlanGroupUserMapper.queryPlanOfWeworkUser(corpId, planIds);
        Map<Long, List<WeworkUserDto>> result = new HashMap<>();
        for (PlanWeworkUserDto planWeworkUserDto : list) {
            Long planId = planWeworkUserDto.getPlanId();
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(planWeworkUserDto.getWeworkUserNum());
            weworkUserDto.setNickname(planWeworkUserDto.getNickname());
            weworkUserDto.setAvatar(planWeworkUserDto.getAvatar());
            // The first row for a plan creates its list, and later rows for the same plan append
            // to it in the mapper's order.
            if (result.containsKey(planId)) {
                result.get(planId).add(weworkUserDto);
            } else {
                List<WeworkUserDto> values = Lists.newArrayList();
                values.add(weworkUserDto);
                result.put(planId, values);
            }
        }
        return result;
    }

    /**
     * Maps the rows of one group one to one, including weight, and keeps the mapper's order.
     */
    @Override
    public List<WeworkUserDto> getPlanGroupUserInfo(Long planId, Long planGroupId) {
        List<PlanWeworkUserDto> list = marketingPlanGroupUserMapper.queryPlanGroupUserInfo(planId, planGroupId);
        List<WeworkUserDto> result = Lists.newArrayList();
        for (PlanWeworkUserDto planWeworkUserDto : list) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(planWeworkUserDto.getWeworkUserNum());
            weworkUserDto.setAvatar(planWeworkUserDto.getAvatar());
            weworkUserDto.setNickname(planWeworkUserDto.getNickname());
            weworkUserDto.setWeight(planWeworkUserDto.getWeight());
            result.add(weworkUserDto);
        }
        return result;
    }

    /**
     * Returns a new empty list when the mapper gives null or no rows, and leaves null entries out
     * of the result.
     */
    @Override
    public List<LongIdAndNameDto> getPlanGroupDeptInfo(Long planId, Long planGroupId) {
        log.info("getPlanGroupDeptInfo: planId:{}, planGroupId:{}", planId, planGroupId);
        List<PlanDeptDto> list = marketingPlanGroupUserMapper.queryPlanGroupDeptInfo(planId, planGroupId);
        if (CollectionUtils.isEmpty(list)) {
            log.info("getPlanGroupDeptInfo: 查询部门信息为空:{}, planGroupId:{}", planId, planGroupId);
            return Lists.newArrayList();
        }
        List<LongIdAndNameDto> result = Lists.newArrayList();
        for (PlanDeptDto planDeptDto : list) {
            if (planDeptDto != null) {
                LongIdAndNameDto respDto = new LongIdAndNameDto();
                respDto.setId(planDeptDto.getDeptId());
                respDto.setName(planDeptDto.getDeptName());
                respDto.setWeight(planDeptDto.getWeight());
                result.add(respDto);
            }
        }
        return result;
    }

    /**
     * Groups department rows by plan id, in the same way getPlanOfWeworkUser groups users, and
     * copies only the department id and name without weight.
     */
    @Override
    public Map<Long, List<LongIdAndNameDto>> getPlanOfDept(Long bizId, List<Long> planIds) {
        log.info("getPlanOfDept: bizId:{}, planIds:{}", bizId, planIds);
        List<PlanDeptDto> list = marketingPlanGroupUserMapper.queryPlanOfDept(bizId, planIds);
        Map<Long, List<LongIdAndNameDto>> result = new HashMap<>();
        for (PlanDeptDto planDeptDto : list) {
            Long planId = planDeptDto.getPlanId();
            LongIdAndNameDto respDto = new LongIdAndNameDto();
            respDto.setId(planDeptDto.getDeptId());
            respDto.setName(planDeptDto.getDeptName());
            if (result.containsKey(planId)) {
                result.get(planId).add(respDto);
            } else {
                List<LongIdAndNameDto> values = Lists.newArrayList();
                values.add(respDto);
                result.put(planId, values);
            }
        }
        return result;
    }

}
