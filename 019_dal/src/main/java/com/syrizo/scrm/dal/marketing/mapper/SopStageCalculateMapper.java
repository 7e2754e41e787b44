/*
 * Declares MyBatis statements for SOP stage calculation records. They insert in bulk, update
 * status and soft-delete by id, and look up ids by SOP or stage and status. They also find the
 * first calculation of a static SOP after a given time, main records by status and creation
 * window, and the records under a main record.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopStageCalculate;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopStageCalculateMapper extends Mapper<SopStageCalculate> {
    /**
     * Bulk insert of calculation records; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<SopStageCalculate> list);

    /**
     * Sets one status on the records in ids; the int is the affected-row count.
     */
    int batchUpdateStatusByIds(@Param("ids") Collection<Long> ids, @Param("status") Integer status);

    /** 软删除 */
    int batchDelByIds(@Param("ids") Collection<Long> ids);

    /** 静态圈客 SOP 在 updateTime 之后的第一次计算(状态为 status), 没有时为 null */
    SopStageCalculate selectStaticSopFirstCalculate(@Param("sopId") Long sopId, @Param("updateTime") Date updateTime, @Param("status") Integer status);

    /**
     * Ids of the SOP's records whose status is in statusList.
     */
    List<Long> selectIdBySopIdAndStatus(@Param("sopId") Long sopId, @Param("statusList") Collection<Integer> statusList);

    /**
     * Ids of records in these stages with a single status value, unlike selectIdBySopIdAndStatus,
     * which takes a status list.
     */
    List<Long> selectIdBySopContentIdsAndStatus(@Param("sopContentIds") Collection<Long> sopContentIds, @Param("status") Integer status);

    /** 在 [startCreateTime, endCreateTime] 创建、状态为 status 的主计算记录 */
    List<SopStageCalculate> selectMainRecordByStatusAndCreateTime(@Param("status") Integer status, @Param("startCreateTime") Date startCreateTime, @Param("endCreateTime") Date endCreateTime);

    /** 主计算请求id 下的全部(未删除的)计算记录 */
    List<SopStageCalculate> selectByMainRecord(@Param("mainResultRequestId") String mainResultRequestId);
}
