/*
 * Mapper for the tags of plan groups; each row is tied to bizId, corpId, planId and planGroupId.
 * Tags are added with batchInsert and removed either per tag id with batchDel or per whole group
 * with delMarketingGroupTahByGroup. They are read back as full rows or as id and name pairs.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.PlanGroupTagDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupTag;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingPlanGroupTagMapper extends Mapper<MarketingPlanGroupTag> {

    /**
     * Returns the inserted row count.
     */
    int batchInsert(@Param("list") List<MarketingPlanGroupTag> list);

    /**
     * Tag ids here are Strings, while group ids across this mapper are Long, so the two cannot be
     * passed interchangeably.
     */
    int batchDel(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                 @Param("planGroupId") Long planGroupId, @Param("userId") Long userId, @Param("tagIds") Collection<String> tagIds);

    /** 分组的标签（未删除） */
    List<MarketingPlanGroupTag> queryMarketingGroupTag(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                       @Param("planId") Long planId, @Param("planGroupId") Long planGroupId);

    /** 删除这些分组的标签 */
    int delMarketingGroupTahByGroup(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("planId") Long planId,
                                    @Param("userId") Long userId, @Param("planGroupIds") Collection<Long> planGroupIds);

    /** 分组的标签 id 和名称 */
    List<PlanGroupTagDto> queryMarketingGroupTagInfo(@Param("planId") Long planId, @Param("planGroupId") Long planGroupId);
}
