/*
 * Exports add-friend statistics for one task to an uploaded Excel file. The Runnable from
 * buildTask calls createExportFile, which parses the task's JSON into an IdsReq and queries rows
 * for the task's corp and bizId. It writes those rows into a single-sheet workbook, uploads the
 * file and returns its URL. Whatever the outcome, the Runnable then marks the task with status 2
 * and saves it through the mapper, with either a file path or an error message. The local workbook
 * is deleted afterwards, so only the uploaded copy remains.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingAddFriendExportDto;
import com.syrizo.scrm.marketing.service.MarketingPlanStatisticService;
import com.syrizo.scrm.wework.contact.service.impl.AbstractExportService;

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

@Service("marketingPlanAddFriendExport")
public class ExportMarketingAddFriendServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(ExportMarketingAddFriendServiceImpl.class);


    @Resource
    private ExportTaskMapper exportTaskMapper;

    @Resource
    private MarketingPlanStatisticService marketingPlanStatisticService;

    /**
     * 创建导出文件
     * @param task 任务
     * @param json data
     * @return 文件地址
     */
    private String createExportFile(ExportTask task, String json) {
       // corpId scopes the directory, the file path and the upload, and is passed to the query
       // together with bizId.
       String corpId = task.getCorpId();
       Long bizId = task.getBizId();
       LoginUtils.getCurrentUserId();
       // Runs before createFilePath for the same corpId.
       createCorpDir(corpId);
       String url = null;

       File dirFile = null;
        // The parsed request goes unchanged to the statistics query.
        IdsReq idsReq = JSON.parseObject(json,IdsReq.class);
       // 创建文件
       String filePath = createFilePath(corpId, ExportTaskType.MARKETING_ADD_FRIEND,"渠道活码加好友导出");
       String sheetName = "渠道活码加好友导出";

       ExcelWriter excelWriter = null;
       try {
           // EasyExcel takes the column headers from the annotated fields of
           // MarketingAddFriendExportDto.
           excelWriter = EasyExcel.write(filePath, MarketingAddFriendExportDto.class).build();
           WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
           List<MarketingAddFriendExportDto> list =  marketingPlanStatisticService.queryAddFriendListByPlanIds(corpId,bizId,idsReq);
           excelWriter.write(list, writeSheet);
           // finish flushes and closes the workbook, so the file exists on disk before the exists
           // check and the upload.
           excelWriter.finish();
            File file = new File(filePath);
            // If no file was produced, url stays null and the task's filePath is saved as null.
            if(file.exists()){
                // 上传文件
                url = uploadOss(corpId,file);
            }
       } catch(BusinessException e) {
           log.error("createPlanAddFriendExportFile BusinessException error: ", e);
           throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
       } catch(Exception e) {
           log.error("createPlanAddFriendExportFile error: ", e);
           throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
       } finally {
           // This block also runs after a successful upload, so the local workbook is always
           // removed.
           if(excelWriter != null) {
               excelWriter.finish();
           }
           File file = new File(filePath);
           if(file.exists()) {
               file.delete();
           }
           if(Objects.nonNull(dirFile) && dirFile.exists() && dirFile.isDirectory()) {
               try {
                   FileUtils.deleteDirectory(dirFile);
                   log.info("delete dir:{}", dirFile.getAbsolutePath());
               } catch(IOException e) {
                   log.error("delete dir:{} fail", dirFile.getAbsolutePath(), e);
               }
           }
       }
       return url;
    }

    /**
     * 构建任务
     * @param task 任务
     * @param json data
     * @return Runnable
     */
    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        return () -> {
            if(task == null) {
                log.info("build plan add friend task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(),json);
                // The returned URL, possibly null, is stored as the task's file path.
                String filePath = createExportFile(task,json);
                task.setFilePath(filePath);
            } catch(BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch(Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Status 2 is set on success and on failure alike. Callers tell the two apart by
                // errorMsg or filePath.
                task.setStatus(2);
                task.setUpdateTime(new Date());

                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
