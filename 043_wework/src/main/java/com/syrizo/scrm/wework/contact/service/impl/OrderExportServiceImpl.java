/*
 * Exports customer orders to a spreadsheet as a background task. buildTask's Runnable calls
 * createExportFile, which prepares the corp directory and calls exportExcel. exportExcel parses
 * the JSON into an order query and stamps it with the task's bizId, admin flag and excluded biz
 * ids. It then writes the orders through BackendExcelUtils with headers from CustomerOrderSupport,
 * uploads the file and deletes the local copy. Each run with a non-null task ends by saving status
 * 2 and either the uploaded URL or an error message.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.excel.ExcelHeader;
import com.syrizo.scrm.common.utils.BackendExcelUtils;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.wework.contact.remote.ScrmOrderQueryReq;
import com.syrizo.scrm.wework.contact.support.CustomerOrderSupport;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("orderExport")
public class OrderExportServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(OrderExportServiceImpl.class);

    @Autowired
    private ExportTaskMapper exportTaskMapper;
    @Autowired
    private CustomerOrderSupport customerOrderSupport;

    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        // Success stores the uploaded URL from exportExcel in filePath. Failure stores a message
        // instead, with a prefix unless it came from a BusinessException. The finally block runs
        // after the returns in the catch blocks, so status 2 and the save apply either way.
        return () -> {
            if (Objects.isNull(task)) {
                log.error("build status is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
                return;
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败：" + e.getMessage());
                return;
            } finally {
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(100);
        // The admin flag and the excluded biz ids are read from the task and forwarded unchanged
        // into the query.
        return exportExcel(corpId, task.getBizId(), json, pageDto,task.getIsSystemAdmin(),task.getExcludeBizIds());
    }

    /**
     * Returns the uploaded URL, or null if no file is found after writing. BusinessException is
     * rethrown as it is, while IOException and other exceptions become a BusinessException with a
     * fixed message.
     */
    public String exportExcel(String corpId, Long bizId, String queryJSON, PageDto pageDto,Boolean isSystemAdmin,List<Long> excludeBizIds) {
        String url = null;
        String filePath = null;
        try {
            //构建表头
            List<ExcelHeader> excelHeaders = customerOrderSupport.buildExportExcelHeader();
            //创建excel
            ScrmOrderQueryReq queryParam = JSON.parseObject(queryJSON, ScrmOrderQueryReq.class);
            // The task's bizId replaces any bizId parsed from the JSON, and the first page is page
            // 1 with size 100.
            queryParam.setBizId(bizId);
            queryParam.setPageDto(pageDto);
            queryParam.setIsSystemAdmin(isSystemAdmin);
            queryParam.setExcludeBizIds(excludeBizIds);
            filePath = createFilePath(corpId, ExportTaskType.ORDER_EXPORT,null);
            // The batch writer receives the prepared query and a function that runs
            // customerOrderSupport.queryOrderList for a given query, along with the headers and
            // the sheet title.
            BackendExcelUtils.doButchListToExcel(filePath, queryParam, param -> customerOrderSupport.queryOrderList(param), excelHeaders, "订单导出", true);
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
            log.error("导出文件异常：exception:{}", e.getMessage());
            throw e;
        } catch (IOException e) {
            log.error("createExportFile IOException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "json格式错误");
        } catch (Exception e) {
            log.error("createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // The local file is removed once the export has finished.
            if (StringUtils.isNotBlank(filePath)) {
                File file = new File(filePath);
                // A failed delete is only logged, so it does not replace the returned URL or the
                // exception being thrown.
                if (file.exists() && !file.delete()) {
                    log.warn("delete export file failed: {}", filePath);
                }
            }

        }
        return url;
    }
}
