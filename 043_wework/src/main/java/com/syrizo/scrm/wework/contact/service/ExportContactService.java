/*
 * Declares the contact export task lifecycle: run a task from an ExportTask and the
 * ContactRelationParams built by ContactRelationService.startExportTask, check a task's status,
 * write its file to an HTTP response, and list tasks. Status and download both look a task up by a
 * String taskId.
 */
package com.syrizo.scrm.wework.contact.service;

import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.wework.contact.dto.ExportQueryDto;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * getExportFile returns void, so the file is delivered only through the HttpServletResponse passed
 * in.
 */
public interface ExportContactService {

    /**
     * 运行导出任务
     * @param exportTask
     * @param wrapper
     */
    void runExportTask(ExportTask exportTask, ContactRelationParams wrapper);

    /**
     * 获取导出任务状态
     * @param taskId
     * @return
     */
    ExportTaskDto getExportTaskStatus(String taskId);

    /**
     * 下载导出文件
     * @param taskId
     * @param response
     */
    void getExportFile(String taskId, HttpServletResponse response);

    /**
     * 获取导出任务列表
     * @return
     */
    List<ExportTaskDto> getExportTaskList(ExportQueryDto exportTaskDto);

}
