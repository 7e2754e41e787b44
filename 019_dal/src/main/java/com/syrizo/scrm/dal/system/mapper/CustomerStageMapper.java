/*
 * Queries and edits a merchant's customer stages beyond generic CRUD. It offers single and batch
 * lookups by id, the first and last stage, ordered lists, batch insert and update, soft delete,
 * and lookups by stage value or type.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.CustomerStage;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerStageMapper extends Mapper<CustomerStage> {
    List<CustomerStage> getAllStage(@Param("bizId") Long bizId);
    /**
     * Unlike queryStageByPrimaryKey and selectByIds, these lookups take bizId as well as the id or
     * ids.
     */
    CustomerStage getByIdAndBizId(@Param("bizId") Long bizId, @Param("id") Long id);
    List<CustomerStage> getByIdsAndBizId(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);
    /**
     * These are single-row returns: MyBatis gives null when nothing matches and fails if the
     * statement yields more than one row.
     */
    CustomerStage getFirstStageByBizId(@Param("bizId") Long bizId);
    CustomerStage getLastStageByBizId(@Param("bizId") Long bizId);
    CustomerStage queryStageByPrimaryKey(@Param("id") Long id);
    List<CustomerStage> selectByIds(@Param("ids") Collection<Long> ids);
    /** 商户的第一个流转阶段 */
    CustomerStage queryFirstStage(@Param("bizId") Long bizId, @Param("corpId") String corpId);
    /** 商户企业下未删除的阶段, 按排序 */
    List<CustomerStage> queryStageList(@Param("bizId") Long bizId, @Param("corpId") String corpId);
    /**
     * Both statements bind the list as "list" and return the affected row count.
     */
    int batchInsert(@Param("list") List<CustomerStage> list);
    int batchUpdate(@Param("list") List<CustomerStage> list);
    /** 软删除 */
    int batchDelete(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    /** 商户下阶段值为 stageValue 的阶段id（未删除），没有时为 null */
    Long queryIdByBizIdAndStageValue(@Param("bizId") Long bizId, @Param("stageValue") String stageValue);

    /** 企业下这些 id 的客户阶段(未删除); ids 为空时没有结果 */
    List<CustomerStage> queryListById(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /** 这些阶段中类型为 type（1 跟进中，2 已结束）的、未删除的 id */
    java.util.Set<Long> selectIdsByIdsAndType(@Param("ids") Collection<Long> ids, @Param("type") int type);
}
