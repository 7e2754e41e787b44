/*
 * Declares MyBatis statements for SOP stages. They read a SOP's stages in general, in order or by
 * sequence number, and look up single stages and batches within a bizId. They also soft-delete
 * stages and build a stage id-to-name map.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.entity.SopContent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopContentMapper extends Mapper<SopContent> {
    /** 这些 SOP 未删除的阶段 */
    List<SopContent> batchSopStageList(@Param("bizId") Long bizId, @Param("sopIds") Collection<Long> sopIds);

    /** SOP 未删除的阶段, 按阶段序号 */
    List<SopContent> sopStageList(@Param("bizId") Long bizId, @Param("sopId") Long sopId);

    /** SOP 中阶段序号为 stageSeq 的未删除阶段 */
    List<SopContent> sopStageListBySeq(@Param("bizId") Long bizId, @Param("sopId") Long sopId, @Param("stageSeq") Long stageSeq);

    /**
     * Single stage by id within bizId; MyBatis gives null when none matches and throws if several
     * do.
     */
    SopContent queryStageById(@Param("bizId") Long bizId, @Param("id") Long id);

    /** 软删除 */
    int delStageById(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);

    /** 阶段id -> 阶段名称 */
    @MapF2F
    Map<Long, String> queryContentMap(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);
}
