/*
 * Exports checkout tasks to an Excel workbook as a background job. buildTask returns a Runnable
 * that calls createExportFile. That method requests DormCheckoutTaskResp rows from
 * TradeDormExportService.exportDormCheckoutTask page by page, flagged as an export and scoped to
 * the task's managed users. It writes the rows to one sheet and uploads the file through the
 * inherited uploadOss. The resulting URL or an error message is set on the ExportTask, which
 * ExportTaskMapper saves with status 2 whatever the outcome. The local file is deleted once the
 * upload step is over.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.DormCheckoutListReq;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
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
 * 退房任务导出
 */
@Service("dormCheckoutTaskExport")
public class TradeDormCheckoutTaskServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TradeDormCheckoutTaskServiceImpl.class);

    /**
     * Persists the task record when the job finishes.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;

    /**
     * Source of the checkout task rows, queried one page per call.
     */
    @Resource
    private TradeDormExportService tradeDormExportService;

    /**
     * Returns the URL of the uploaded workbook, or null when no file exists to upload; any failure
     * is rethrown as BusinessException with CommonErrorCode.BUSINESS_ERROR.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        File dirFile = null;
        String filePath = createFilePath(corpId, ExportTaskType.DORM_CHECKOUT_TASK, "退房任务导出");
        String sheetName = "退房任务导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            // The DormCheckoutTaskResp class defines the sheet's header row and columns.
            excelWriter = EasyExcel.write(filePath, DormCheckoutTaskResp.class).build();
            //当前excel的Sheet
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            int pageSize = 100;
            int pageNum = 1;
            // Only an empty or null page stops the loop: 340 tasks give pages of 100, 100, 100 and
            // 40, then an empty fifth page, so five calls.
            do {
                // The JSON is parsed again on each pass, so every page starts from the submitted
                // filters before the export flag, user scope and paging are set.
                DormCheckoutListReq queryParam = JSON.parseObject(json, DormCheckoutListReq.class);
                log.info("export dorm checkout task id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageUserIds());
                queryParam.setIsExport(true);
                // The managed-user list stored with the task overrides any list in the submitted
                // JSON.
                queryParam.setManageUserIds(task.getManageUserIds());
                // The parsed request needs a page object; if it lacks one, the error lands in the
                // generic catch and reads 创建文件失败.
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                List<DormCheckoutTaskResp> result = tradeDormExportService.exportDormCheckoutTask(queryParam);
                if (result == null || result.isEmpty()) {
                    break;
                }
                excelWriter.write(result, writeSheet);
                pageNum++;
            } while(true);
            // Finishing the writer first makes sure the file is fully written before it is checked
            // and uploaded.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                // upload
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export dorm checkout task BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export dorm checkout task error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // The writer is finished again so it is also closed on exception paths, and the local
            // file is deleted whether the upload happened or not.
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
        // Runs only when an executor calls it; a null task is logged and nothing is saved.
        return () -> {
            if (task == null) {
                log.info("build dorm checkout task task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // createExportFile returns the upload URL, which is what gets stored here; it is
                // null when no file existed.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                // Errors end up on the task record instead of leaving the Runnable.
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Success and failure both reach this block, so each non-null task is saved with
                // status 2 and the current time.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
