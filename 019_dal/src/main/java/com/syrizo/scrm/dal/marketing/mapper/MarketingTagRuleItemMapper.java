/*
 * Declares MyBatis statements for the tags under tagging rules: bulk insert, deletion by item or
 * by rule, and item and tag-info reads for one rule. Further lookups turn an invite count, a
 * reached stage or a rule type into tag values for a contact, and map tags back to rule ids.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleItem;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 打标签规则的标签
 */
public interface MarketingTagRuleItemMapper extends Mapper<MarketingTagRuleItem> {

    /**
     * Bulk insert of rule items; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<MarketingTagRuleItem> list);

    /**
     * Deletes items by id, recording userId; the int is the affected-row count.
     */
    int delTagRuleItems(@Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    /**
     * Deletes a rule's items through tagRuleId instead of item ids, recording userId.
     */
    int delTagRuleItemsByRuleId(@Param("userId") Long userId, @Param("tagRuleId") Long tagRuleId);

    /** 规则的标签（未删除）及其标签组、名称 */
    List<TagGroupPairInfo> queryTagRuleItemInfo(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                @Param("tagRuleId") Long tagRuleId);

    /** 规则的标签项；isDeleted 为 null 时含已删除的 */
    List<MarketingTagRuleItem> queryTagRuleItems(@Param("corpId") String corpId, @Param("planId") Long planId,
                                                 @Param("tagRuleId") Long tagRuleId, @Param("isDeleted") Integer isDeleted);

    /**
     * 邀请人数达到 inviteCount 的规则（type 2，邀请人数 <= inviteCount）和达成阶梯 reachStage 的规则（type 3，阶梯 <= reachStage）
     * 的标签，不含客户 contactId 已触发过（有打标签记录）的规则
     */
    List<String> queryTagsByInviteAndStage(@Param("corpId") String corpId, @Param("planId") Long planId,
                                           @Param("inviteCount") Integer inviteCount, @Param("reachStage") Integer reachStage,
                                           @Param("contactId") String contactId);

    /** 含这些标签的规则 id */
    List<Long> queryTagRuleIdsByTagList(@Param("corpId") String corpId, @Param("planId") Long planId,
                                        @Param("tagList") Collection<String> tagList);

    /**
     * type is a primitive int, so it can't be null and always reaches the statement; contactId is
     * passed together with corp and plan.
     */
    List<String> queryRuleTagsByType(@Param("corpId") String corpId, @Param("planId") Long planId, @Param("type") int type, @Param("contactId") String contactId);
}
