/*
 * Exports dorm rooms matching a saved JSON query into an Excel sheet and records the outcome on
 * the export task. The Runnable from buildTask calls createExportFile, which requests rooms from
 * TradeDormExportService in pages of 100 and appends each page to a single sheet. It then uploads
 * the file via uploadOss and deletes the local file. The task row is then updated with either the
 * upload result or an error message, plus status 2.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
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

@Service("dormRoomExport")
public class TradeDormRoomServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TradeDormRoomServiceImpl.class);

    /**
     * Used only in the Runnable's finally block to persist the task after each run.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;
    
    @Resource
    private TradeDormExportService tradeDormExportService;

    /**
     * Produces the upload result for the task's corp. Unlike the maintenance-task export, the
     * request sent is exactly the parsed JSON plus paging, so manager ids from the task are only
     * logged.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        File dirFile = null;

        // The room label names both the generated file and its only sheet.
        String filePath = createFilePath(corpId, ExportTaskType.DORM_ROOM, "房间导出");
        String sheetName = "房间导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, DormRoomResp.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();

            // The loop stops at the first null or empty page. For example, 100 rows on page 1 and
            // 7 on page 2 give 107 written rows and a third, empty call that ends the loop.
            int pageSize = 100, pageNum = 1;
            List<DormRoomResp> result;
            do{
                // The JSON is parsed again on each iteration, and the paging values are then
                // overwritten. A missing pageDto in the parsed request would fail here.
                DormRoomListReq queryParam = JSON.parseObject(json, DormRoomListReq.class);
                log.info("export dorm room id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageUserIds());
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                result =tradeDormExportService.exportDormRoom(queryParam);
                if(result!=null && !result.isEmpty()){
                    excelWriter.write(result, writeSheet);
                    pageNum++;
                }
            }while (result!=null && !result.isEmpty());

            // The writer must be finished so the file is complete on disk before it is uploaded.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export dorm room BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export dorm room error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // This covers exits where an exception was thrown before the finish call in the try
            // block.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            // The temporary local file is deleted whether or not the upload happened.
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
            // A null task is only logged, and no row is updated.
            if (task == null) {
                log.info("build dorm room task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                // The upload result is stored in the task's filePath field.
                String filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // This block runs after success and after failure, so every non-null task ends
                // with status 2 and a fresh update time. errorMsg is only set when creation
                // failed.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
