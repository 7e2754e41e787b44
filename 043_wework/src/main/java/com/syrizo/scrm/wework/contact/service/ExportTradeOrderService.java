package com.syrizo.scrm.wework.contact.service;

import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.wework.contact.dto.ExportQueryDto;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * The export is split into steps: run a task, poll its status by taskId, then stream the resulting
 * file to the HTTP response.
 */
public interface ExportTradeOrderService {


    /**
     * 导出交易数据
     *
     * @param exportTask
     * @param param
     */
    void runExportTask(ExportTask exportTask, ContactRelationParams param);


    /**
     * 获取导出任务状态
     *
     * @param taskId
     * @return
     */
    ExportTaskDto getExportTaskStatus(String taskId);


    /**
     * 导出文件
     *
     * @param taskId
     * @param response
     */
    void getExportFile(String taskId, HttpServletResponse response);

    /**
     * 查询导出任务
     *
     * @param dto
     * @return
     */
    List<ExportTaskDto> getExportTaskList(ExportQueryDto dto);

}
