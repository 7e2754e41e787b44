/*
 * Keeps a plan's tag rules, and each rule's tag items, in step with a list sent by the caller, and
 * reads them back as DTOs. save loads the plan's current rules into a map keyed by id, updates the
 * rules the list still names, inserts the rest, then deletes whatever is left in the map.
 * updateTagRule applies the same match-and-remove scheme to one rule's items, keyed by tag id.
 * Every write takes corp, biz and user ids from LoginUtils.getCurrentUser, so these methods need a
 * logged-in user.
 */
package com.syrizo.scrm.friendfission.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.entity.MarketingTagRule;
import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleItem;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleItemMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleMapper;
import com.syrizo.scrm.friendfission.dto.FissionAttachTagRuleDto;
import com.syrizo.scrm.friendfission.service.FissionTagRuleService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @Description 裂变标签规则实现类
 */
@Service
public class FissionTagRuleServiceImpl implements FissionTagRuleService {
    private static final Logger log = LoggerFactory.getLogger(FissionTagRuleServiceImpl.class);

    @Resource
    private MarketingTagRuleMapper marketingTagRuleMapper;
    @Resource
    private MarketingTagRuleItemMapper marketingTagRuleItemMapper;

    @Override
    public void save(Long planId, List<FissionAttachTagRuleDto> tagRules, Boolean isAdd) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        // A null list counts as empty, so every current rule of the plan ends up deleted.
        if(tagRules == null){
            tagRules = Lists.newArrayList();
        }
        // The map built from this query is the set of rules to delete, minus the ones the request
        // keeps; the null third argument differs from the 0 that getTagRules passes.
        List<MarketingTagRule> curTagRules = marketingTagRuleMapper.queryTagRules(corpId, planId, null);
        // Collectors.toMap throws IllegalStateException if two returned rows share an id.
        Map<Long, MarketingTagRule> tagRuleMap = curTagRules.stream().collect(Collectors.toMap(MarketingTagRule::getId, Function.identity()));
        for (FissionAttachTagRuleDto tagRuleDto : tagRules) {
            // Example: current rules 5 and 6, request [{id 5}, {no id}]. With isAdd false, 5 is
            // updated, one rule is inserted and 6 is deleted; with isAdd true, two rules are
            // inserted and both 5 and 6 are deleted, because nothing is taken out of the map. A
            // null isAdd throws NullPointerException once a DTO carries an id.
            if(tagRuleDto.getId() != null && !isAdd){
                updateTagRule(tagRuleMap, tagRuleDto);
                // Removing the id marks the rule as kept. An id that is not among the current
                // rules is skipped by updateTagRule and this remove does nothing, so that DTO
                // writes nothing.
                tagRuleMap.remove(tagRuleDto.getId());
            }else{
                insertTagRule(planId, tagRuleDto);
            }
        }
        //处理多余的标签规则
        for (MarketingTagRule tagRule : tagRuleMap.values()) {
            delTagRule(tagRule);
        }
    }

    @Override
    public List<FissionAttachTagRuleDto> getTagRules(String corpId, Long planId) {
        List<MarketingTagRule> tagRuleList = marketingTagRuleMapper.queryTagRules(corpId, planId, 0);
        List<FissionAttachTagRuleDto> result = Lists.newArrayListWithCapacity(tagRuleList.size());
        for (MarketingTagRule tagRule : tagRuleList) {
            FissionAttachTagRuleDto tagRuleDto = new FissionAttachTagRuleDto();
            tagRuleDto.setId(tagRule.getId());
            tagRuleDto.setType(tagRule.getType());
            // The type decides which extra field is copied: 2 copies inviteCount, 3 copies stage,
            // and any other type copies neither. A null type throws here.
            if (tagRuleDto.getType().intValue() == 2) {
                tagRuleDto.setInviteCount(tagRule.getInviteCount());
            } else if (tagRuleDto.getType().intValue() == 3) {
                tagRuleDto.setStage(tagRule.getStage());
            }
            // This runs one item query per rule.
            tagRuleDto.setTags(marketingTagRuleItemMapper.queryTagRuleItemInfo(corpId, planId, tagRule.getId()));
            result.add(tagRuleDto);
        }
        return result;
    }

    /**
     * 新增标签规则
     * @param planId
     * @param tagRuleDto
     */
    private void insertTagRule(Long planId, FissionAttachTagRuleDto tagRuleDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingTagRule tagRule = new MarketingTagRule();
        tagRule.setBizId(userInfo.getBizId());
        tagRule.setCorpId(userInfo.getCorpId());
        tagRule.setPlanId(planId);
        tagRule.setType(tagRuleDto.getType());
        tagRule.setInviteCount(tagRuleDto.getInviteCount());
        tagRule.setStage(tagRuleDto.getStage());
        tagRule.setIsDeleted(0);
        tagRule.setCreateBy(userInfo.getId());
        tagRule.setUpdateBy(userInfo.getId());
        tagRule.setCreateTime(new Date());
        tagRule.setUpdateTime(new Date());
        // The id read next comes from the entity after insertSelective, so the items link to the
        // new rule only if the mapper writes the generated key back into it.
        marketingTagRuleMapper.insertSelective(tagRule);
        Long tagRuleId = tagRule.getId();
        // tagIds must not be null. An empty list still reaches batchInsert, unlike in
        // updateTagRule, which skips empty inserts.
        List<String> tagIds = tagRuleDto.getTagIds();
        List<MarketingTagRuleItem> tagRuleItems = Lists.newArrayListWithCapacity(tagIds.size());
        for (String tagId : tagIds) {
            tagRuleItems.add(buildTagRuleItem(planId, tagRuleId, tagId));
        }
        marketingTagRuleItemMapper.batchInsert(tagRuleItems);
    }

    /**
     * 修改标签规则
     * @param tagRuleMap
     * @param tagRuleDto
     */
    private void updateTagRule(Map<Long, MarketingTagRule> tagRuleMap, FissionAttachTagRuleDto tagRuleDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingTagRule tagRule = tagRuleMap.get(tagRuleDto.getId());
        // An id outside this plan's current rules is ignored.
        if (tagRule == null) {
            return;
        }
        tagRule.setType(tagRuleDto.getType());
        tagRule.setInviteCount(tagRuleDto.getInviteCount());
        tagRule.setStage(tagRuleDto.getStage());
        // updateByPrimaryKey writes every column, so a null inviteCount or stage in the DTO
        // replaces the stored value.
        tagRule.setIsDeleted(0);
        tagRule.setUpdateBy(userInfo.getId());
        tagRule.setUpdateTime(new Date());
        marketingTagRuleMapper.updateByPrimaryKey(tagRule);
        // The query can return soft-deleted items, as the isDeleted check below shows. toMap
        // throws if two items share a tag id.
        List<MarketingTagRuleItem> tagRuleItems = marketingTagRuleItemMapper.queryTagRuleItems(userInfo.getCorpId(), tagRule.getPlanId(), tagRule.getId(), null);
        Map<String, MarketingTagRuleItem> tagRuleItemMap = tagRuleItems.stream().collect(Collectors.toMap(MarketingTagRuleItem::getTagId, Function.identity()));
        List<MarketingTagRuleItem> insertList = Lists.newArrayList();
        // Example: stored items A (live), B (deleted) and C (live), request [A, B, D]. A is left
        // as is, B is revived, D is inserted, and C stays in the map and is deleted below. A tag
        // id repeated in the request is inserted again on its second pass, because the first pass
        // removed it from the map.
        for (String tagId : tagRuleDto.getTagIds()) {
            if(tagRuleItemMap.containsKey(tagId)){
                MarketingTagRuleItem tagRuleItem = tagRuleItemMap.get(tagId);
                if(tagRuleItem.getIsDeleted().intValue() == 1){
                    tagRuleItem.setIsDeleted(0);
                    marketingTagRuleItemMapper.updateByPrimaryKeySelective(tagRuleItem);
                }
                tagRuleItemMap.remove(tagId);
            }else{
                insertList.add(buildTagRuleItem(tagRule.getPlanId(), tagRule.getId(), tagId));
            }
        }
        if(CollectionUtils.isNotEmpty(insertList)){
            marketingTagRuleItemMapper.batchInsert(insertList);
        }
        if(tagRuleItemMap.size() > 0){
            List<Long> ids = tagRuleItemMap.values().stream().map(it -> it.getId()).collect(Collectors.toList());
            marketingTagRuleItemMapper.delTagRuleItems(userInfo.getId(), ids);
        }
    }

    /**
     * 删除标签规则
     * @param tagRule
     */
    private void delTagRule(MarketingTagRule tagRule) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // The rule's items are removed by rule id after the rule itself, with the current user id
        // passed along.
        marketingTagRuleMapper.deleteByPrimaryKey(tagRule);
        marketingTagRuleItemMapper.delTagRuleItemsByRuleId(userInfo.getId(), tagRule.getId());
    }

    /**
     * 打标签规则项
     * @param planId
     * @param tagRuleId
     * @param tagId
     * @return
     */
    private MarketingTagRuleItem buildTagRuleItem(Long planId, Long tagRuleId, String tagId) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingTagRuleItem tagRuleItem = new MarketingTagRuleItem();
        tagRuleItem.setBizId(userInfo.getBizId());
        tagRuleItem.setCorpId(userInfo.getCorpId());
        tagRuleItem.setPlanId(planId);
        tagRuleItem.setTagRuleId(tagRuleId);
        tagRuleItem.setTagId(tagId);
        tagRuleItem.setIsDeleted(0);
        tagRuleItem.setCreateBy(userInfo.getId());
        tagRuleItem.setUpdateBy(userInfo.getId());
        tagRuleItem.setCreateTime(new Date());
        tagRuleItem.setUpdateTime(new Date());
        return tagRuleItem;
    }
}
