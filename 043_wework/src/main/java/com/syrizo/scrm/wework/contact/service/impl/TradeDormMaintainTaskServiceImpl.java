/*
 * Exports dorm maintenance tasks to an Excel file, uploads it, and records the outcome on the
 * export task row. buildTask returns a Runnable that calls createExportFile. That method replays
 * the task's JSON query page by page against TradeDormExportService, writes each page into one
 * sheet, uploads the finished file through uploadOss and deletes the local copy. The uploaded
 * result is stored as the task's filePath, or an error message is stored instead. In both cases
 * the row is then saved with status 2.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.DormMaintainTaskListReq;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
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

@Service("dormMaintainTaskExport")
public class TradeDormMaintainTaskServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TradeDormMaintainTaskServiceImpl.class);

    /**
     * Persists the finished task state at the end of every run of the built Runnable.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;
    @Resource
    private TradeDormExportService tradeDormExportService;
    
    /**
     * Returns the string produced by uploadOss, or null when no local file exists after writing.
     * Every failure leaves as a BusinessException with code BUSINESS_ERROR.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        File dirFile = null;

        // The same label serves as the file-name part passed to createFilePath and as the sheet
        // name.
        String filePath = createFilePath(corpId, ExportTaskType.DORM_MAINTAIN_TASK, "维修任务导出");
        String sheetName = "维修任务导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, DormMaintainTaskResp.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();

            // Pages hold 100 rows and start at page 1, and pageNum only advances after a non-empty
            // page. For example, if the service returns 100, 100 and 40 rows for pages 1 to 3 and
            // nothing for page 4, then 240 rows are written and the loop stops after the fourth
            // call.
            int pageSize = 100, pageNum = 1;
            List<DormMaintainTaskResp> result;
            do{
                // The request is parsed fresh from the JSON on every pass, so only the page number
                // differs between calls. The parsed request must carry a non-null pageDto because
                // it is dereferenced below.
                DormMaintainTaskListReq queryParam = JSON.parseObject(json, DormMaintainTaskListReq.class);
                log.info("export dorm maintain task id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageUserIds());
                // The export flag and the task's manager ids replace whatever the JSON supplied
                // for these fields.
                queryParam.setIsExport(true);
                queryParam.setManageUserIds(task.getManageUserIds());
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                result =tradeDormExportService.exportDormMaintainTask(queryParam);
                if(result!=null && !result.isEmpty()){
                    excelWriter.write(result, writeSheet);
                    pageNum++;
                }
            }while (result!=null && !result.isEmpty());

            // The workbook is flushed to disk here, before the existence check and the upload read
            // the file.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export dorm maintain task BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export dorm maintain task error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // This runs on every exit, so the writer is also closed when an exception skipped the
            // finish above.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            // The local file is removed on success and on failure alike, leaving only the uploaded
            // copy.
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
        // A null task makes the Runnable return without touching the database.
        return () -> {
            if (task == null) {
                log.info("build dorm maintain task task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // The value stored as filePath is whatever uploadOss returned, and it may be null.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Status 2 and the update time are set whether or not the export succeeded:
                // success leaves filePath set, and failure leaves errorMsg set. The selective
                // update writes only the task's non-null fields.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
