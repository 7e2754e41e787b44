/*
 * Exports dorm resident students into a paged Excel export and records the result on the export
 * task. buildTask's Runnable calls createExportFile, which parses the task's JSON into a student
 * request and fetches pages of 100 from TradeDormExportService until one comes back empty. It
 * writes them into one sheet, uploads the file through uploadOss and removes the local copy. The
 * task is then saved with the upload result or an error message and status 2.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.DormResideStudentReq;
import cn.mirevo.trade.dto.DormResideStudentResp;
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

@Service("dormStudentExport")
public class TradeDormStudentServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TradeDormStudentServiceImpl.class);

    /**
     * Persists the task's final fields after each export attempt.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;
    @Resource
    private TradeDormExportService tradeDormExportService;
    
    /**
     * Returns the value from uploadOss, or null if the written file is not found on disk. Every
     * exception comes out as a BusinessException carrying BUSINESS_ERROR.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        File dirFile = null;

        // The student label serves as the file-name part given to createFilePath and as the sheet
        // name.
        String filePath = createFilePath(corpId, ExportTaskType.DORM_STUDENT, "住宿学员导出");
        String sheetName = "住宿学员导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, DormResideStudentResp.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();

            // Page numbers start at 1 and grow by one after each non-empty page. For example, 300
            // matching students give three full pages, then an empty fourth page ends the loop
            // with 300 rows written.
            int pageSize = 100, pageNum = 1;
            List<DormResideStudentResp> result;
            do{
                // Only pageNum and pageSize are set on the freshly parsed request. The task's
                // manager ids appear in the log but are not added to the query.
                DormResideStudentReq queryParam = JSON.parseObject(json, DormResideStudentReq.class);
                log.info("export dorm student id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageUserIds());
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                result = tradeDormExportService.exportDormStudent(queryParam);
                if(result!=null && !result.isEmpty()){
                    excelWriter.write(result, writeSheet);
                    pageNum++;
                }
            }while (result!=null && !result.isEmpty());

            // The workbook is written out before the file is checked and uploaded.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export dorm student BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export dorm student error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // This closes the writer on exception paths that never reached the finish call in the
            // try block.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            // The local export file is always removed once the method exits, keeping only the
            // uploaded copy.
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
        return () -> {
            // Returns early for a null task, so nothing is persisted.
            if (task == null) {
                log.info("build dorm student task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Success and failure both end in status 2, with the outcome distinguished by
                // whether filePath or errorMsg was set. Only non-null fields are written by the
                // selective update.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
