/*
 * Declares a shared export entry point that returns an ExportResp, along with task listing and an
 * unread-count read and reset.
 */
package com.syrizo.scrm.wework.contact.service;

import com.syrizo.scrm.wework.contact.dto.ExportQueryDto;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.dto.ExportResp;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;

import java.util.List;

/**
 * 公共导出层
 */
public interface ExportService {

    /**
     * 导出数据
     * @param exportReq
     * @return
     */
    ExportResp export(ExportReqDto exportReq);


    /**
     * Has the same signature as ExportContactService.getExportTaskList.
     */
    List<ExportTaskDto> getExportTaskList(ExportQueryDto exportTaskDto);

    void removeUnReadCount();

    /**
     * The count is a Long wrapper, so null is possible.
     */
    Long queryUnReadExportCount();
}
