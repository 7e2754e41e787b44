/*
 * Saves and reads the reward stages of a fission plan for the session corp. save reconciles a
 * submitted list against the stored stages: new entries go through buildStage into one batch
 * insert, matching ids are updated in place by updateRewardStage, and stored stages left unmatched
 * are soft-deleted. getList turns stored stages back into DTOs and adds how many rewards remain
 * per stage. Type 1 keeps the redirect URL in content; type 2 keeps the exchange code rule there
 * and links a bonus code, using its num in DTOs and storing its id.
 */
package com.syrizo.scrm.friendfission.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;
import com.syrizo.scrm.friendfission.service.FissionStageService;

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

@Service
public class FissionStageServiceImpl implements FissionStageService {
    private static final Logger log = LoggerFactory.getLogger(FissionStageServiceImpl.class);

    @Resource
    private MarketingRewardStageMapper marketingRewardStageMapper;
    @Resource
    private MarketingRewardMapper marketingRewardMapper;
    @Resource
    private MarketingBounsCodeMapper marketingBounsCodeMapper;

    @Override
    public void save(Long planId, List<FissionPlanStageDto> stages , Boolean isAdd) {
        // 查询现有数据
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        // This passes null where getList passes 0, and the delete step below filters on isDeleted,
        // so the map can hold stages in either state.
        List<MarketingRewardStage> rewardStages = marketingRewardStageMapper.queryFissionStages(corpId, planId, null);
        Map<Long, MarketingRewardStage> stageMap = rewardStages.stream().collect(Collectors.toMap(MarketingRewardStage::getId, Function.identity()));

        List<MarketingRewardStage> insertList = Lists.newArrayList();
        for (FissionPlanStageDto stageDto : stages) {
            // With isAdd true, every submitted stage is treated as new even if it has an id.
            // Nothing is then removed from stageMap, so every stored active stage gets
            // soft-deleted: submitting stages A and B with isAdd inserts two new rows and
            // soft-deletes all the old ones.
            if (stageDto.getId() == null || isAdd ) {
                insertList.add(buildStage(planId, stageDto));
                continue;
            }
            updateRewardStage(stageMap, stageDto);
            // Removing the id marks that stored stage as kept. A submitted id that is not in the
            // map is neither updated nor inserted.
            stageMap.remove(stageDto.getId());
        }
        if (CollectionUtils.isNotEmpty(insertList)) {
            marketingRewardStageMapper.batchInsert(insertList);
        }
        // Whatever is still in the map was not resubmitted. Only stages still active are passed
        // on, so already deleted ones are not deleted again.
        List<Long> delIds = stageMap.values().stream().filter(it -> it.getIsDeleted() == 0).map(it -> it.getId()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(delIds)) {
            marketingRewardStageMapper.delRewardStage(userInfo.getId(), delIds);
        }
    }

    @Override
    public List<FissionPlanStageDto> getList(String corpId, Long planId) {
        List<MarketingRewardStage> rewardStages = marketingRewardStageMapper.queryFissionStages(corpId, planId, 0);
        List<FissionPlanStageDto> result = Lists.newArrayListWithCapacity(rewardStages.size());
        for (MarketingRewardStage rewardStage : rewardStages) {
            FissionPlanStageDto stageDto = new FissionPlanStageDto();
            stageDto.setId(rewardStage.getId());
            stageDto.setStage(rewardStage.getStage());
            stageDto.setInviteCount(rewardStage.getInviteCount());
            stageDto.setRewardCount(rewardStage.getRewardCount());
            stageDto.setType(rewardStage.getType());
            if (stageDto.getType() == 1) {
                stageDto.setRedirectUrl(rewardStage.getContent());
            } else if (stageDto.getType() == 2) {
                stageDto.setExchangeCodeRule(rewardStage.getContent());
                // The entity holds the bonus code's internal id; the DTO gets its num and name
                // instead, and both stay unset if no code is found.
                MarketingBounsCode bounsCode = marketingBounsCodeMapper.selectByPrimaryKey(rewardStage.getExchangeCodeId());
                // 兑换码返回num
                if (bounsCode != null) {
                    stageDto.setExchangeCodeId(bounsCode.getNum());
                    stageDto.setExchangeCodeName(bounsCode.getName());
                }
            }
            // 计算剩余奖项个数
            Integer rewardCount = marketingRewardMapper.getRewardCount(corpId, planId, stageDto.getStage());
            int remainRewardCount = stageDto.getRewardCount() - rewardCount;
            stageDto.setRemainRewardCount(remainRewardCount < 0 ? 0 : remainRewardCount);
            result.add(stageDto);
        }
        return result;
    }


    /**
     * Builds an unsaved, active stage row stamped with the session user, biz and corp.
     */
    public MarketingRewardStage buildStage(Long planId, FissionPlanStageDto stageDto) {
        // 构建阶段奖项
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingRewardStage rewardStage = new MarketingRewardStage();
        rewardStage.setBizId(userInfo.getBizId());
        rewardStage.setCorpId(userInfo.getCorpId());
        rewardStage.setPlanId(planId);
        rewardStage.setStage(stageDto.getStage());
        rewardStage.setInviteCount(stageDto.getInviteCount());
        rewardStage.setRewardCount(stageDto.getRewardCount());
        rewardStage.setType(stageDto.getType());
        if (rewardStage.getType() == 1) { // 跳转链接
            rewardStage.setContent(stageDto.getRedirectUrl());
        } else if (rewardStage.getType() == 2) {  // 兑换码
            rewardStage.setContent(stageDto.getExchangeCodeRule());
            // The client sends the bonus code num, which is resolved within the session corp to
            // the internal id; an unknown num leaves exchangeCodeId null.
            MarketingBounsCode bounsCode = marketingBounsCodeMapper.getBounsByNum(stageDto.getExchangeCodeId(), userInfo.getCorpId());
            if (bounsCode != null) {
                rewardStage.setExchangeCodeId(bounsCode.getId());
            }
        }
        rewardStage.setCreateBy(userInfo.getId());
        rewardStage.setUpdateBy(userInfo.getId());
        rewardStage.setCreateTime(new Date());
        rewardStage.setUpdateTime(new Date());
        rewardStage.setIsDeleted(0);
        return rewardStage;
    }

    /**
     * Applies a submitted stage onto the stored entity with the same id; an id not in the map is
     * ignored without error.
     */
    private void updateRewardStage(Map<Long, MarketingRewardStage> stageMap, FissionPlanStageDto stageDto) {
        // 更新阶段奖项
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        MarketingRewardStage updateStage = stageMap.get(stageDto.getId());
        if (updateStage == null) {
            return;
        }
        updateStage.setStage(stageDto.getStage());
        updateStage.setInviteCount(stageDto.getInviteCount());
        updateStage.setRewardCount(stageDto.getRewardCount());
        updateStage.setType(stageDto.getType());
        if (updateStage.getType() == 1) { // 跳转链接
            updateStage.setContent(stageDto.getRedirectUrl());
        } else if (updateStage.getType() == 2) { //兑换码
            updateStage.setContent(stageDto.getExchangeCodeRule());
            MarketingBounsCode bounsCode = marketingBounsCodeMapper.getBounsByNum(stageDto.getExchangeCodeId(), userInfo.getCorpId());
            if (bounsCode != null) {
                updateStage.setExchangeCodeId(bounsCode.getId());
            }
        }
        updateStage.setUpdateBy(userInfo.getId());
        updateStage.setUpdateTime(new Date());
        // Keeps the stage active, and reactivates it if the loaded row had been soft-deleted.
        updateStage.setIsDeleted(0);
        // The selective update writes only non-null fields, so any field the DTO leaves null keeps
        // its stored value.
        marketingRewardStageMapper.updateByPrimaryKeySelective(updateStage);
    }

}
