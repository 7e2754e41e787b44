/*
 * Exports dorm beds to an Excel workbook as a background job. buildTask returns a Runnable that
 * calls createExportFile. That method pages DormBedResp rows from
 * TradeDormExportService.exportDormBed into a single sheet, uploads the file through the inherited
 * uploadOss, and returns its URL. The Runnable stores the URL or an error message on the
 * ExportTask and saves it through ExportTaskMapper. The local file is deleted on success and
 * failure alike. Only the page fields of the submitted request are changed; no task scope is added
 * to it.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.DormBedListReq;
import cn.mirevo.trade.dto.DormBedResp;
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
 * 床铺导出
 */
@Service("dormBedExport")
public class TradeDormBedServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TradeDormBedServiceImpl.class);

    /**
     * Saves the task's final status, URL or error message.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;

    /**
     * Supplies the bed rows one page at a time.
     */
    @Resource
    private TradeDormExportService tradeDormExportService;

    /**
     * Returns the upload URL, or null if no local file exists after writing; errors are rethrown
     * as BusinessException with CommonErrorCode.BUSINESS_ERROR.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        File dirFile = null;
        String filePath = createFilePath(corpId, ExportTaskType.DORM_BED, "床铺导出");
        String sheetName = "床铺导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            // The headers and column layout of the sheet follow the DormBedResp class.
            excelWriter = EasyExcel.write(filePath, DormBedResp.class).build();
            //当前excel的Sheet
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            int pageSize = 100;
            int pageNum = 1;
            // The loop goes on until a null or empty page: 150 beds give pages of 100 and 50, then
            // an empty third page that stops it, so three calls in all.
            do {
                // A fresh request is parsed from the JSON for each page, and only its page number
                // and size are overwritten.
                DormBedListReq queryParam = JSON.parseObject(json, DormBedListReq.class);
                log.info("export dorm bed id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageUserIds());
                // A page object must be present in the parsed JSON; otherwise the failure is
                // caught below and reported as 创建文件失败.
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                List<DormBedResp> result = tradeDormExportService.exportDormBed(queryParam);
                if (result == null || result.isEmpty()) {
                    break;
                }
                excelWriter.write(result, writeSheet);
                pageNum++;
            } while(true);
            // The workbook must be finished before upload so the file on disk is complete.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                // upload
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export dorm bed BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export dorm bed error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // The writer is finished again so it is also closed when an exception skipped the call
            // above; the local file is removed whatever the outcome.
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
        // The work is deferred to whoever runs the Runnable; a null task only logs and returns.
        return () -> {
            if (task == null) {
                log.info("build dorm bed task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // The value saved is the upload URL, or null when no file was found to upload.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                // Failure messages are recorded on the task instead of being thrown from the
                // Runnable.
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // These steps run for both success and failure, so each non-null task is saved
                // with status 2 and a fresh update time.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
