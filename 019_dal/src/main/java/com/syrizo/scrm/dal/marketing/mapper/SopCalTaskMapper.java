package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopCalTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * queryByRequestId returns one task, so MyBatis throws if a request id is on more than one row,
 * deleted ones included.
 */
public interface SopCalTaskMapper extends Mapper<SopCalTask> {
    /** 结果请求id 为 requestId 的任务(含已删除的) */
    SopCalTask queryByRequestId(@Param("requestId") String requestId);

    /** 状态为 status 的未删除任务, 早的在前, 最多 limit 个 */
    List<SopCalTask> queryTaskByStatus(@Param("status") Integer status, @Param("limit") Integer limit);
}
