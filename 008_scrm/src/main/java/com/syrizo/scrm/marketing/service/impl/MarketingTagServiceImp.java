/*
 * Keeps the stored set of tag ids for one plan group in line with a wanted list, and reads those
 * tags back as id/name pairs. `saveMarketingTag` loads the current links, sorts them into ids to
 * delete and ids to add, then runs the batch delete followed by the batch insert inside one
 * transaction. The insert, delete and group-level delete methods each do nothing when their list
 * is empty, so no mapper call is made for empty input.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.marketing.dto.PlanGroupTagDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupTag;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupTagMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.marketing.service.MarketingTagService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MarketingTagServiceImp  implements MarketingTagService {
    private static final Logger log = LoggerFactory.getLogger(MarketingTagServiceImp.class);

    @Resource
    private MarketingPlanGroupTagMapper marketingPlanGroupTagMapper;

    @Autowired
    private IdGen idGen;


    @Override
    @Transactional
    public void saveMarketingTag(Long bizId, String corpId, Long userId, Long planId, Long planGroupId,
                                    List<String> weworkTags) {
        // Each existing link whose tag is absent from weworkTags is queued for deletion; each one
        // still wanted is removed from weworkTags. The caller's list must therefore be non-null
        // and mutable, and it is changed by this call. Example: stored [A,B], wanted [B,C] gives
        // delTags [A], weworkTags becomes [C], and C is inserted.
        List<MarketingPlanGroupTag> list = queryMarketingPlanGroupTag(bizId, corpId, planId, planGroupId);
        List<String> insertTags = Lists.newArrayList();
        List<String> delTags = Lists.newArrayList();
        for (MarketingPlanGroupTag planGroupTag:list){
            String tagId = planGroupTag.getTagId();
            if (!weworkTags.contains(tagId)){
               delTags.add(tagId);
            }else {
                weworkTags.remove(tagId);
            }
        }
        insertTags.addAll(weworkTags);
        // Deletes run before inserts; both calls go through this object and so share this method's
        // transaction.
        delMarketingTag(bizId, corpId,userId,planId,planGroupId,delTags);
        insertMarketingTag(bizId, corpId,userId,planId,planGroupId,insertTags);
    }

    @Override
    public void insertMarketingTag(Long bizId, String corpId, Long userId, Long planId, Long planGroupId, List<String> weworkTags) {
        if (CollectionUtils.isEmpty(weworkTags)) {
            return;
        }
        List<MarketingPlanGroupTag> list = Lists.newArrayList();
        for (String weworkTagId:weworkTags){
            MarketingPlanGroupTag marketingPlanGroupTag = new MarketingPlanGroupTag();
            // Each new link row gets its own generated num, and the same userId is used as creator
            // and updater.
            marketingPlanGroupTag.setNum(idGen.getNum());
            marketingPlanGroupTag.setBizId(bizId);
            marketingPlanGroupTag.setCorpId(corpId);
            marketingPlanGroupTag.setPlanId(planId);
            marketingPlanGroupTag.setPlanGroupId(planGroupId);
            marketingPlanGroupTag.setTagId(weworkTagId);
            marketingPlanGroupTag.setCreateBy(userId);
            marketingPlanGroupTag.setCreateTime(new Date());
            marketingPlanGroupTag.setUpdateBy(userId);
            marketingPlanGroupTag.setUpdateTime(new Date());
            // New rows start as not deleted (0).
            marketingPlanGroupTag.setIsDeleted(0);
            list.add(marketingPlanGroupTag);
        }
        marketingPlanGroupTagMapper.batchInsert(list);
    }

    @Override
    public void delMarketingTag(Long bizId, String corpId, Long userId, Long planId, Long planGroupId, List<String> weworkTags) {
        // An empty or null list skips the batch delete, so no mapper call is made with an empty id
        // list.
        if (!CollectionUtils.isEmpty(weworkTags)){
            marketingPlanGroupTagMapper.batchDel(bizId, corpId, planId, planGroupId, userId, weworkTags);
        }
    }

    @Override
    public List<MarketingPlanGroupTag> queryMarketingPlanGroupTag(Long bizId, String corpId, Long planId, Long planGroupId) {
       return  marketingPlanGroupTagMapper.queryMarketingGroupTag(bizId, corpId, planId, planGroupId);
    }

    @Override
    public void delMarketingUserByPlanGroup(Long bizId, String corpId, Long userId, Long planId, List<Long> planGroupIds) {
        if (!CollectionUtils.isEmpty(planGroupIds)){
            // Removes the tag links of every listed group in this plan in one mapper call; an
            // empty or null id list does nothing.
            marketingPlanGroupTagMapper.delMarketingGroupTahByGroup(bizId, corpId,planId, userId, planGroupIds);
        }

    }

    @Override
    public List<WeworkTagDto> getPlanGroupTag(Long planId, Long planGroupId) {
        // Only the tag id and tag name of each row are copied into the result, in the order the
        // mapper returns them.
        List<PlanGroupTagDto> list = marketingPlanGroupTagMapper.queryMarketingGroupTagInfo(planId, planGroupId);
        List<WeworkTagDto> result = Lists.newArrayList();
        for (PlanGroupTagDto tagDto:list){
            WeworkTagDto weworkTagDto = new WeworkTagDto();
            weworkTagDto.setId(tagDto.getTagId());
            weworkTagDto.setName(tagDto.getTagName());
            result.add(weworkTagDto);
        }
        return  result;
    }

}
