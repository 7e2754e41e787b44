/*
 * Exports trade orders to an Excel workbook as a background job. buildTask wraps createExportFile
 * in a Runnable. When it runs, that method pulls order rows from RpcOrderService 100 at a time
 * into one sheet, uploads the finished file through the inherited uploadOss, and records the
 * returned URL or an error message on the ExportTask. The local file is deleted afterwards whether
 * the export succeeded or failed. For every non-null task, ExportTaskMapper writes the row back
 * once the job ends, so callers read the outcome from the database, not from a return value.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.trade.dto.OrderExportRespDto;
import cn.mirevo.trade.dto.OrderListExportReqDto;
import cn.mirevo.trade.service.RpcOrderService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单导出
 */
@Service("tradeOrderExport")
public class ExportTradeOrderServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(ExportTradeOrderServiceImpl.class);

    /**
     * Writes the task's final state back after each run.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;

    /**
     * Remote source of the order rows, called once per page until it returns nothing.
     */
    @Resource
    private RpcOrderService rpcOrderService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Returns the uploaded file's URL, or null when no local file exists after writing; every
     * failure leaves as a BusinessException with CommonErrorCode.BUSINESS_ERROR.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        Long bizId = task.getBizId();
        createCorpDir(corpId);
        File dirFile = null;
        String filePath = createFilePath(corpId, ExportTaskType.TRADE_ORDER, "订单导出");

        String sheetName = "订单导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            // The sheet's columns come from the OrderExportRespDto class, so changing that DTO
            // changes the workbook layout.
            excelWriter = EasyExcel.write(filePath, OrderExportRespDto.class).build();
            //当前excel的Sheet
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            int pageSize = 100;
            int pageNum = 1;
            // Only a null or empty page ends the loop, not a short one: 230 orders give page 1
            // (100), page 2 (100), page 3 (30) and an empty page 4, so four calls and 230 rows.
            do {
                // The request is parsed again from the JSON on each pass, so every page starts
                // from the submitted filters before the task's own fields are applied.
                OrderListExportReqDto queryParam = JSON.parseObject(json, OrderListExportReqDto.class);

                log.info("export trade order id: {}, manageUserIds:{}", task.getCreateBy(), task.getManageNodeIds());
                // The user, node, biz and current-user values stored with the task replace
                // whatever the submitted JSON held for those fields.
                queryParam.setManageUserIds(task.getManageUserIds());
                queryParam.setManageNodeIds(task.getManageNodeIds());
                queryParam.setBizId(bizId);
                queryParam.setCurrentUserId(task.getCreateBy());
                // If the parsed JSON yields no page object, getPageDto() fails here, and the
                // exception is reported as 创建文件失败.
                queryParam.getPageDto().setPageNum(pageNum);
                queryParam.getPageDto().setPageSize(pageSize);
                queryParam.setIsSelectAll(1);

                List<OrderExportRespDto> result = rpcOrderService.queryExportOrderData(queryParam);

                if (result == null || result.isEmpty()) {
                    break;
                }
                excelWriter.write(result, writeSheet);
                pageNum++;
            } while(true);
            // The writer is finished before the file check and upload, so the workbook is complete
            // on disk when it is sent.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                // upload
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export trade order BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export trade order error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Finishing here also closes the writer on the exception paths; the local file is then
            // deleted whether or not the upload worked.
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
        // Nothing runs until an executor calls the Runnable; a null task ends it with a log line
        // and no database write.
        return () -> {
            if (task == null) {
                log.info("build trade order task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // The stored value is the URL returned by createExportFile, or null when there was
                // no file to upload.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                // The message is kept on the task so the failure can be read from the saved
                // record.
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Status 2 and the update time are set on success and failure alike, and the write
                // sits in finally so a failed export is still saved.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
