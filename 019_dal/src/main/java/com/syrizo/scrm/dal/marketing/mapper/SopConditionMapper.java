/*
 * Declares MyBatis statements for SOP stage conditions: bulk insert, lookups by id or by stage
 * content, and soft deletion by id or by stage. Every lookup and deletion except queryByContentId
 * takes a bizId.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopCondition;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopConditionMapper extends Mapper<SopCondition> {
    /**
     * Bulk insert of conditions; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<SopCondition> list);

    /**
     * Single condition by id within bizId; null if none matches.
     */
    SopCondition queryConditionById(@Param("bizId") Long bizId, @Param("id") Long id);

    /** 阶段未删除的条件, 按id */
    List<SopCondition> queryConditionByContentId(@Param("bizId") Long bizId, @Param("sopId") Long sopId, @Param("sopContentId") Long sopContentId);

    /** 阶段未删除的条件, 按id(即合并顺序) */
    List<SopCondition> queryByContentId(@Param("sopContentId") Long sopContentId);

    /** 软删除 */
    int delConditionByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);

    /** 软删除这些阶段的条件 */
    int delConditionByStageIds(@Param("bizId") Long bizId, @Param("sopId") Long sopId, @Param("sopContentIds") Collection<Long> sopContentIds, @Param("updateBy") Long updateBy);
}
