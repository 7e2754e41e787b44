/*
 * Produces a tuition-report Excel export for an export task. buildTask wraps the work in a
 * Runnable that records either the uploaded file location or an error message, then always saves
 * the task with status 2. createExportFile parses the JSON query, forces export mode and the
 * task's business scope, and pages through tuitionReportService 100 rows at a time into one sheet.
 * It then uploads the file and deletes the local copy. The directory, path and upload helpers are
 * inherited from AbstractExportService.
 */
package com.syrizo.scrm.order.service.impl;

import cn.mirevo.customer.center.dto.req.TuitionReportReq;
import cn.mirevo.customer.center.dto.resp.TuitionReportDto;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.order.service.TuitionReportService;
import com.syrizo.scrm.wework.contact.service.impl.AbstractExportService;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "tuitionReportExport".
 */
@Service("tuitionReportExport")
public class TuitionReportExportServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(TuitionReportExportServiceImpl.class);

    @Autowired
    private ExportTaskMapper exportTaskMapper;

    @Autowired
    private TuitionReportService tuitionReportService;

    /**
     * The task and JSON are captured now; the work runs only when the returned Runnable is
     * executed.
     */
    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        return () -> {
            // A null task is only logged; nothing is persisted.
            if (Objects.isNull(task)) {
                log.error("build status is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                // filePath receives the upload result, which is null when the written file was not
                // found.
                String filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException ex) {
                log.error("build task error: ", ex);
                // BusinessException messages are kept as-is; any other failure gets a prefixed
                // message.
                task.setErrorMsg(ex.getMessage());
            } catch (Exception ex) {
                log.error("build task error: ", ex);
                task.setErrorMsg("创建文件失败：" + ex.getMessage());
            } finally {
                // Status 2 is set on success and on failure alike; only errorMsg tells them apart.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

    /**
     * Returns the upload URL or throws BusinessException. The local file is removed in every
     * outcome.
     */
    private String createExportFile(ExportTask task, String json) {

        String corpId = task.getCorpId();
        createCorpDir(corpId);
        String filePath = createFilePath(corpId, ExportTaskType.TUITION_REPORT, "学费报表导出");
        String sheetName = "学费报表";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, TuitionReportDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            TuitionReportReq queryParam = JSON.parseObject(json, TuitionReportReq.class);
            // Business scope is taken from the task and overwrites whatever the JSON carried.
            queryParam.setIsExport(true);
            queryParam.setBizId(task.getBizId());
            queryParam.setIsMainBizId(task.getIsMainBizId());
            queryParam.setExcludeBizIds(task.getExcludeBizIds());
            PageDto pageDto = new PageDto();
            // The loop stops only at the first empty page, so 250 rows means pages of 100, 100 and
            // 50, then a fourth, empty query.
            pageDto.setPageSize(100);
            int pageNum = 1;
            while (true) {
                pageDto.setPageNum(pageNum);
                queryParam.setPageDto(pageDto);
                List<TuitionReportDto> tuitionReports = tuitionReportService.tuitionReport(queryParam);
                int size = CollectionUtils.size(tuitionReports);
                // 说明一页不希望生成多个sheet达到分页效果，可通过调用write.sheet()函数生成多个sheet
                if (size == 0) {
                    break;
                } else {
                    pageNum++;
                    excelWriter.write(tuitionReports, writeSheet);
                }
            }
            // Flushes the workbook so the file exists before upload; the finally block calls
            // finish again.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
            return url;
        } catch (BusinessException e) {
            log.error("export payRecord BusinessException error: ", e);
            // A BusinessException keeps its message under BUSINESS_ERROR; any other exception is
            // reduced to a generic message.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export payRecord error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Also closes the writer on failure paths, where the earlier finish was never reached.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            // Runs after upload or failure, so the local file never outlives the call.
            File file = new File(filePath);
            if (file.exists()) {
                // 删除本地生成的文件
                file.delete();
            }
        }
    }
}
