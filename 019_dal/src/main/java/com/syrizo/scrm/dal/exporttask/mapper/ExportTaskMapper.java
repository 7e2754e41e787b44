/*
 * Lists a user's export tasks and counts a company's tasks in a time window.
 */
package com.syrizo.scrm.dal.exporttask.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * queryCorpIdFileIndex only counts rows. With three tasks in the window it returns 3, so whether
 * the new task is inserted before the call shifts the index by one.
 */
public interface ExportTaskMapper extends Mapper<ExportTask> {

    /** 用户的导出任务，新的在前；分页由 PageHelper 加上 */
    List<ExportTask> queryTaskList(@Param("corpId") String corpId, @Param("userId") Long userId,
                                   @Param("type") Integer type, @Param("pageDto") PageDto pageDto);

    /** 企业在时间段内建的导出任务数，用作文件序号 */
    int queryCorpIdFileIndex(@Param("corpId") String corpId, @Param("startTime") Date startTime,
                             @Param("endTime") Date endTime);
}
