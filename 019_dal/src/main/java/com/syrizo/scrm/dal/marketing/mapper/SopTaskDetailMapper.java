package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopTaskDetailMapper extends Mapper<SopTaskDetail> {
    /** 某个 SOP 任务(taskId + taskType)下某客户的明细 */
    List<SopTaskDetail> querySopTask(@Param("taskId") Long taskId, @Param("taskType") Integer taskType, @Param("customerId") String customerId);
}
