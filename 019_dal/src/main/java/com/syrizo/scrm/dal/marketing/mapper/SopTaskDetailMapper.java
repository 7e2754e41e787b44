/*
 * Declares MyBatis statements for SOP task details: per-customer and per-staff task views with
 * their counts, bulk insert, and status and foreign-key updates. It also covers soft deletion, id
 * lookups across SOPs and stages, workspace lists and per-type counts. Paged views come as a list
 * and a count that take the same parameters, so a total follows the same filters as its page.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.marketing.dto.SopWorkspaceListDto;
import com.syrizo.scrm.dal.marketing.dto.sop.SopCustomerTaskQuery;
import com.syrizo.scrm.dal.marketing.dto.sop.SopTaskListReq;
import com.syrizo.scrm.dal.marketing.dto.sop.SopUserTaskDto;
import com.syrizo.scrm.dal.marketing.dto.sop.SopUserTaskQuery;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopTaskDetailMapper extends Mapper<SopTaskDetail> {
    /** 某个 SOP 任务(taskId + taskType)下某客户的明细 */
    List<SopTaskDetail> querySopTask(@Param("taskId") Long taskId, @Param("taskType") Integer taskType, @Param("customerId") String customerId);

    /** 这些客户编号的、执行状态在 statusList 中的明细(带 SOP 编号、名称和阶段), 新的在前 */
    List<SopTaskDetail> selectSopListByCustomerNums(@Param("bizId") Long bizId, @Param("customerNums") Collection<String> customerNums, @Param("statusList") Collection<Integer> statusList);

    /** 同上, 可限定 SOP 编号(sopId), 可分页 */
    List<SopTaskDetail> selectSopDetailByCustomerNums(@Param("bizId") Long bizId, @Param("customerNums") Collection<String> customerNums, @Param("statusList") Collection<Integer> statusList, @Param("sopId") String sopId, @Param("pageDto") PageDto pageDto);

    /**
     * Count for selectSopDetailByCustomerNums with the same filters but no pageDto; sopId is a
     * String here, as in the list method.
     */
    int selectSopDetailCountByCustomerNums(@Param("bizId") Long bizId, @Param("customerNums") Collection<String> customerNums, @Param("statusList") Collection<Integer> statusList, @Param("sopId") String sopId);

    /** 每个 SOP 的每个客户一行(取其最新的明细) */
    List<SopTaskDetail> customerTaskList(SopCustomerTaskQuery query);

    /**
     * Count for customerTaskList, built from the same SopCustomerTaskQuery.
     */
    int customerTaskListCount(SopCustomerTaskQuery query);

    /** 员工的 SOP 任务: 按 SOP、阶段、员工、任务类型、任务id 合并的明细 */
    List<SopUserTaskDto> userTaskList(SopUserTaskQuery query);

    /**
     * Count for userTaskList, built from the same SopUserTaskQuery.
     */
    int userTaskListCount(SopUserTaskQuery query);

    /**
     * Bulk insert of task details; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<SopTaskDetail> list);

    /** 设置执行状态, 以及不为空的 fkId/fkId2 */
    int batchUpdateFkByIds(@Param("ids") Collection<Long> ids, @Param("fkId") Long fkId, @Param("fkId2") Long fkId2, @Param("runStatus") Integer runStatus);

    /** 执行状态为 runStatus、执行时间不晚于 endRunTime 的未删除明细; sopId 为空时不限 SOP */
    List<SopTaskDetail> selectByStatusAndLessThanRunTime(@Param("runStatus") Integer runStatus, @Param("endRunTime") Date endRunTime, @Param("sopId") Long sopId);

    /**
     * Details of one SOP with the given runStatus; unlike selectByStatusAndLessThanRunTime, there
     * is no run-time bound.
     */
    List<SopTaskDetail> selectByStatusAndSopId(@Param("runStatus") Integer runStatus, @Param("sopId") Long sopId);

    /** 软删除 */
    int batchDelByIds(@Param("ids") Collection<Long> ids);

    /** 这些员工在 sopId 以外的 SOP 里执行状态为 runStatus 的明细id */
    Set<Long> selectIdsBySopIdAndStatusAndUserIds(@Param("runStatus") Integer runStatus, @Param("sopId") Long sopId, @Param("userIds") Collection<Long> userIds);

    /** 这些阶段中来自模板 tmpId、执行状态为 runStatus 的明细id */
    Set<Long> selectIdsBySopIdAndStatusAndTmpIdAndContentId(@Param("runStatus") Integer runStatus, @Param("tmpId") Long tmpId, @Param("sopContentIds") Collection<Long> sopContentIds);

    /** SOP 工作台的任务, 执行时间新的在前 */
    List<SopWorkspaceListDto> selectByStatusAndTaskTypeAndUserId(SopTaskListReq req);

    /** 任务类型 -> 任务数 */
    @MapF2F
    Map<Integer, Long> selectCountByStatusAndTaskTypeAndUserId(SopTaskListReq req);

    /** 这些执行人的、执行状态在 statusList 中的任务数 */
    Integer queryCountByTaskStatus(@Param("bizId") Long bizId, @Param("statusList") Collection<Integer> statusList, @Param("userIds") Collection<Long> userIds);
}
