/*
 * Keeps a plan's groups in step with their members, departments, tags and codes. Every write path
 * first stores or updates the group row through the mapper, then passes the group's database id to
 * the member and tag services, so the group row must exist before its children are written.
 * Clients refer to groups by the generated num while child records use the numeric id;
 * getMarketingGroupDetail and getPlanGroupIdsByNum translate between the two. Results also flow
 * back by mutating the incoming dtos: the add path writes the new num into id, and the update path
 * writes changed groups' ids into groupId.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroup;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupMapper;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDto;
import com.syrizo.scrm.marketing.enums.MarketingAllocType;
import com.syrizo.scrm.marketing.service.MarketingPlanGroupService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import com.syrizo.scrm.marketing.service.MarketingTagService;
import com.syrizo.scrm.marketing.service.MarketingUserService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 计划的分组：分组本身，及其成员、部门（MarketingUserService）和标签（MarketingTagService）
 */
@Service
public class MarketingPlanGroupServiceImpl implements MarketingPlanGroupService {

    private static final Logger log = LoggerFactory.getLogger(MarketingPlanGroupServiceImpl.class);

    /**
     * Name given to the group created by addDefaultGroup.
     */
    private static final String DEFAULT_GROUP_NAME = "默认分组";

    @Resource
    private MarketingPlanGroupMapper marketingPlanGroupMapper;

    @Autowired
    private MarketingUserService marketingUserService;

    @Autowired
    private MarketingTagService marketingTagService;

    /**
     * Used only when deleting, to remove the codes of the deleted groups.
     */
    @Autowired
    private MarketingQrcodeService marketingQrcodeService;

    /**
     * Supplies the string num given to every new group.
     */
    @Autowired
    private IdGen idGen;

    /**
     * 新分组：写入分组、成员、部门和标签，并把生成的分组编号写回 dto；标了删除的跳过
     */
    @Override
    public void addMarketingPlanGroup(Long bizId, String corpId, Long userId, Long planId, List<MarketingPlanGroupDto> planGroupDtoList) {
        // Null or empty input is a no-op, and nothing is inserted.
        if (CollectionUtils.isEmpty(planGroupDtoList)) {
            return;
        }
        for (MarketingPlanGroupDto groupDto : planGroupDtoList) {
            // A dto marked isDeleted = 1 is skipped, so no row is created for it; a null or 0
            // value means the group is kept.
            if (groupDto.getIsDeleted() != null && groupDto.getIsDeleted() == 1) {
                continue;
            }
            // The group is inserted first because the member and tag rows below are keyed by
            // group.getId(), which is read after the insert.
            MarketingPlanGroup group = insertGroup(bizId, corpId, userId, planId, groupDto.getName(), groupDto.getAllocType());
            // Writes the new num back into the dto so the caller can match each input dto to the
            // group it became.
            groupDto.setId(group.getNum());
            marketingUserService.insertMarketingUser(bizId, corpId, userId, planId, group.getId(), groupDto.getWeworkUserIds(),
                    groupDto.getDeptIds(), groupDto.getWeworkUserWeights(), groupDto.getDeptWeights());
            marketingTagService.insertMarketingTag(bizId, corpId, userId, planId, group.getId(), groupDto.getWeworkTagIds());
        }
    }

    /**
     * 已有分组：改名和分配方式，同步成员、部门和标签；成员或部门有增减的分组把 id 写回 dto 的 groupId
     */
    @Override
    public void updateMarketingPlanGroup(Long bizId, String corpId, Long userId, Long planId, List<MarketingPlanGroupDto> planGroupDtoList) {
        if (CollectionUtils.isEmpty(planGroupDtoList)) {
            return;
        }
        for (MarketingPlanGroupDto groupDto : planGroupDtoList) {
            // The client sends the group's num in id. An unknown num, or a group that belongs to
            // another plan, throws a BusinessException and stops processing the remaining dtos.
            MarketingPlanGroup group = marketingPlanGroupMapper.queryGroupByNum(groupDto.getId());
            if (group == null || !Objects.equals(group.getPlanId(), planId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动分组id参数不对");
            }
            group.setName(groupDto.getName());
            group.setAllocType(groupDto.getAllocType());
            group.setUpdateBy(userId);
            group.setUpdateTime(new Date());
            marketingPlanGroupMapper.updateByPrimaryKeySelective(group);

            // saveMarketingUser returns whether the member or department set changed. Only then is
            // the database id recorded in groupId, which marks the group for a code resync.
            boolean userChanged = marketingUserService.saveMarketingUser(bizId, corpId, userId, planId, group.getId(),
                    groupDto.getWeworkUserIds(), groupDto.getDeptIds(), groupDto.getWeworkUserWeights(), groupDto.getDeptWeights());
            // Tags are saved whatever userChanged says, so a change to the tags alone does not set
            // groupId.
            marketingTagService.saveMarketingTag(bizId, corpId, userId, planId, group.getId(), groupDto.getWeworkTagIds());
            if (userChanged) {
                groupDto.setGroupId(group.getId());
            }
        }
    }

    /**
     * 删除分组及其成员、部门、标签和活码
     */
    @Override
    public void delMarketingPlanGorup(Long bizId, String corpId, Long userId, Long planId, List<Long> groupIds) {
        // A null or empty id list does nothing and is not logged.
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }
        log.info("delMarketingPlanGorup planId: {}, groupIds: {}", planId, groupIds);
        // The group rows are removed, then their members, departments, tags and codes, all scoped
        // by the same planId and ids.
        marketingPlanGroupMapper.batchDel(bizId, corpId, planId, userId, groupIds);
        marketingUserService.delMarketingUserByPlanGroup(bizId, corpId, userId, planId, groupIds);
        marketingTagService.delMarketingUserByPlanGroup(bizId, corpId, userId, planId, groupIds);
        // The code service takes a Set, so the list is copied into one and any duplicate ids
        // collapse.
        marketingQrcodeService.delMarketingQrcodeByGroup(userId, planId, Sets.newHashSet(groupIds));
    }

    @Override
    public List<MarketingPlanGroupDetailDto> getMarketingGroupDetail(Long planId) {
        // Makes one mapper query for the groups, then three lookups per group; a plan with 5
        // groups costs 1 + 5 × 3 = 16 calls.
        List<MarketingPlanGroup> groups = marketingPlanGroupMapper.getPlanGroupsByPlanId(planId);
        List<MarketingPlanGroupDetailDto> result = Lists.newArrayListWithCapacity(groups.size());
        for (MarketingPlanGroup group : groups) {
            MarketingPlanGroupDetailDto detailDto = new MarketingPlanGroupDetailDto();
            // Exposes the num, not the database id, as the group's id.
            detailDto.setId(group.getNum());
            detailDto.setName(group.getName());
            detailDto.setAllocType(group.getAllocType());
            detailDto.setWeworkUserList(marketingUserService.getPlanGroupUserInfo(planId, group.getId()));
            detailDto.setDeptList(marketingUserService.getPlanGroupDeptInfo(planId, group.getId()));
            detailDto.setWeworkTagList(marketingTagService.getPlanGroupTag(planId, group.getId()));
            result.add(detailDto);
        }
        return result;
    }

    @Override
    public List<Long> getGroupIdsByPlanId(Long planId) {
        // Returns the database ids of all groups the mapper returns for the plan, in the mapper's
        // order.
        return marketingPlanGroupMapper.getPlanGroupsByPlanId(planId).stream().map(MarketingPlanGroup::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> getPlanGroupIdsByNum(List<String> groupNums) {
        // Null or empty input returns a new empty list without querying.
        if (CollectionUtils.isEmpty(groupNums)) {
            return Lists.newArrayList();
        }
        return marketingPlanGroupMapper.queryByNum(groupNums).stream().map(MarketingPlanGroup::getId).collect(Collectors.toList());
    }

    @Override
    public Long addDefaultGroup(Long bizId, String corpId, Long userId, Long planId) {
        // Creates a group named DEFAULT_GROUP_NAME with NO_ALLOC and returns its database id; no
        // members, departments or tags are written.
        return insertGroup(bizId, corpId, userId, planId, DEFAULT_GROUP_NAME, MarketingAllocType.NO_ALLOC.getType()).getId();
    }

    /**
     * 计划的第一个分组（区域计划只有一个默认分组），没有时为 null
     */
    @Override
    public Long getDefaultGroupId(String corpId, Long planId) {
        // Also filters by corpId, so a group of the same plan under another corp is ignored. The
        // first match in the mapper's order wins, and the result is null when nothing matches.
        List<MarketingPlanGroup> groups = marketingPlanGroupMapper.getPlanGroupsByPlanId(planId);
        return groups.stream().filter(group -> Objects.equals(group.getCorpId(), corpId)).map(MarketingPlanGroup::getId)
                .findFirst().orElse(null);
    }

    /**
     * Builds and inserts one group row. A null allocType becomes NO_ALLOC and isDeleted starts at
     * 0; the creator and the updater are both userId, each stamped with the current time.
     */
    private MarketingPlanGroup insertGroup(Long bizId, String corpId, Long userId, Long planId, String name, Integer allocType) {
        MarketingPlanGroup group = new MarketingPlanGroup();
        // The num is the identifier the other methods expose to clients, and it is kept separate
        // from the database id.
        group.setNum(idGen.getNum());
        group.setBizId(bizId);
        group.setCorpId(corpId);
        group.setPlanId(planId);
        group.setName(name);
        group.setAllocType(allocType == null ? MarketingAllocType.NO_ALLOC.getType() : allocType);
        group.setIsDeleted(0);
        group.setCreateBy(userId);
        group.setCreateTime(new Date());
        group.setUpdateBy(userId);
        group.setUpdateTime(new Date());
        marketingPlanGroupMapper.insertSelective(group);
        return group;
    }
}
