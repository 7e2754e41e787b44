/*
 * Exports cleaning tasks to an Excel workbook as a background job. buildTask returns a Runnable
 * that calls createExportFile. That method pages DormCleanTaskResp rows from
 * TradeDormExportService.exportDormCleanTask, with each request flagged as an export and limited
 * to the task's managed users. It writes the rows to a single sheet, uploads the file through the
 * inherited uploadOss, and returns the URL. The Runnable records that URL or an error message on
 * the ExportTask and saves it through ExportTaskMapper. The local file is deleted on every path.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.service.TradeDormExportService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 打扫任务导出
 */
@Service("dormCleanTaskExport")
public class TradeDormCleanTaskServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TradeDormCleanTaskServiceImpl.class);

    /**
     * Saves the task's outcome when the job ends.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;

    /**
     * Provides the cleaning task rows, one page per request.
     */
    @Resource
    private TradeDormExportService tradeDormExportService;

    /**
     * Returns the upload URL, or null if the file is missing after writing; failures are rethrown
     * as BusinessException with CommonErrorCode.BUSINESS_ERROR.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        File dirFile = null;
        String filePath = createFilePath(corpId, ExportTaskType.DORM_CLEAN_TASK, "打扫任务导出");
        String sheetName = "打扫任务导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            // Column headers and layout come from the DormCleanTaskResp class.
            excelWriter = EasyExcel.write(filePath, DormCleanTaskResp.class).build();
            //当前excel的Sheet
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            int pageSize = 100;
            int pageNum = 1;
            // Paging continues until a page comes back null or empty: 100 tasks fill page 1
            // exactly, page 2 is empty and ends the loop, so two calls for 100 rows.
            do {
                // Each pass parses a new request from the JSON, then sets the export flag, user
                // scope and page fields on it.
                DormCleanTaskListReq queryParam = JSON.parseObject(json, DormCleanTaskListReq.class);
                log.info("export dorm clean task id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageUserIds());
                queryParam.setIsExport(true);
                // Task-stored managed users take precedence over any user list in the JSON.
                queryParam.setManageUserIds(task.getManageUserIds());
                // This assumes the parsed JSON contains a page object; if not, the exception is
                // reported as 创建文件失败.
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                List<DormCleanTaskResp> result = tradeDormExportService.exportDormCleanTask(queryParam);
                if (result == null || result.isEmpty()) {
                    break;
                }
                excelWriter.write(result, writeSheet);
                pageNum++;
            } while(true);
            // The workbook is finished before the existence check and upload, so the uploaded file
            // is complete.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                // upload
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export dorm clean task BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export dorm clean task error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Calling finish here closes the writer on failure paths as well; the local workbook
            // is deleted whatever the result.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            if (Objects.nonNull(dirFile) && dirFile.exists() && dirFile.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(dirFile);
                    log.info("delete dir:{}", dirFile.getAbsolutePath());
                } catch (IOException e) {
                    log.error("delete dir:{} fail", dirFile.getAbsolutePath(), e);
                }
            }
        }
    }

    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        // The work waits until an executor runs the Runnable; a null task is only logged.
        return () -> {
            if (task == null) {
                log.info("build dorm clean task task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // The saved value is the URL from createExportFile, or null when no file could be
                // uploaded.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                // Failures are kept as messages on the task record, not thrown out of the
                // Runnable.
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Reached on both success and failure, so every non-null task is saved with status
                // 2 and a new update time.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
