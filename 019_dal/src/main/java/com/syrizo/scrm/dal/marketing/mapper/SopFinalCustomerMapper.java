/*
 * Declares MyBatis statements for customers placed into SOP stages: bulk insert, soft deletion by
 * id, step advancement and per-stage counts. Further lookups tell which customers or record ids
 * already sit in given stages of one SOP, or belong to given staff in other SOPs. The Set return
 * types drop duplicates, so a customer found in several matching stages appears once in
 * selectCustomerIdBySopIdAndCustomerIds.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.sop.SopFinalCustomerBatchUpdateDto;
import com.syrizo.scrm.dal.marketing.dto.sop.SopStageCustomerDto;
import com.syrizo.scrm.dal.marketing.entity.SopFinalCustomer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopFinalCustomerMapper extends Mapper<SopFinalCustomer> {
    /**
     * Bulk insert of stage-customer rows; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<SopFinalCustomer> list);

    /** 软删除 */
    int batchDelByIds(@Param("ids") Collection<Long> ids);

    /** 把客户在阶段中的 tmpStep 推进到模板次数的顺序值 */
    int batchUpdateStep(@Param("list") List<SopFinalCustomerBatchUpdateDto> list);

    /** 这些 SOP 各阶段的客户数 */
    List<SopStageCustomerDto> queryStageCustomerCount(@Param("bizId") Long bizId, @Param("sopIds") Collection<Long> sopIds);

    /** 阶段中这些员工跟进的(未删除的)客户 */
    List<SopFinalCustomer> selectBySopIdAndSopContentIdAndUserIds(@Param("sopId") Long sopId, @Param("sopContentId") Long sopContentId, @Param("userIds") Collection<Long> userIds);

    /** 这些客户中已在 SOP 的这些阶段里的 */
    Set<String> selectCustomerIdBySopIdAndCustomerIds(@Param("sopId") Long sopId, @Param("customerIds") Collection<String> customerIds, @Param("sopContentIds") Collection<Long> sopContentIds);

    /** 这些客户在 SOP 的这些阶段里的记录id */
    Set<Long> selectIdBySopIdAndCustomerIds(@Param("sopId") Long sopId, @Param("customerIds") Collection<String> customerIds, @Param("sopContentIds") Collection<Long> sopContentIds);

    /** 这些员工在 sopId 以外的 SOP 里的客户记录id */
    Set<Long> selectIdsBySopIdAndUserIds(@Param("sopId") Long sopId, @Param("userIds") Collection<Long> userIds);
}
