/*
 * Builds an Excel export of a pay-record report grouped by SKU and department, run in the
 * background. buildTask wraps createExportFile in a Runnable that stores either the uploaded
 * file's address or an error message on the ExportTask row. createExportFile fetches the report
 * and flattens each SKU into a total row followed by its department rows. It then appends a grand
 * total from the response statistics, writes the sheet, uploads it and removes the local file.
 * skuNameRowMap is filled by addRecordToExcelRows while rows are built, and the same map is handed
 * to CustomPayReportRowWriteHandler on the sheet.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.dto.req.QueryOrderSkuDepPayRecordReportReq;
import cn.mirevo.customer.center.dto.resp.OrderSkuDepPayRecordReportList;
import cn.mirevo.customer.center.dto.resp.OrderSkuDepPayRecordReportResp;
import cn.mirevo.customer.center.dto.resp.PayRecordStatisticsResp;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.dto.PayRecordReportExportDto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("payRecordReportExport")
public class PayRecordReportExportServiceImpl extends AbstractExportService {

    @Resource
    private ExportTaskMapper exportTaskMapper;
    @Autowired
    private CcCustomerPayRecordService customerPayRecordService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private UserMapper userMapper;

    /**
     * Returns the upload address or null, and wraps failures as BusinessException with
     * BUSINESS_ERROR, keeping a BusinessException's message. The query JSON is used as stored
     * apart from bizId, with no node or user expansion. createCorpDir and createFilePath run
     * outside the try, so their exceptions propagate unwrapped.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        Long bizId = task.getBizId();
        createCorpDir(corpId);
        File dirFile = null;
        String filePath = createFilePath(corpId, ExportTaskType.PAY_RECORD_REPORT, "回款单报表导出");
        String sheetName = "回款单报表导出";
        ExcelWriter excelWriter = null;
        // The write handler is built with this map, and every entry is put while rows are
        // assembled, which happens before the rows are written.
        Map<String, Integer> skuNameRowMap = new HashMap<>();
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, PayRecordReportExportDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).registerWriteHandler(new CustomPayReportRowWriteHandler(skuNameRowMap)).build();

            QueryOrderSkuDepPayRecordReportReq queryParam = JSON.parseObject(json, QueryOrderSkuDepPayRecordReportReq.class);
            queryParam.setBizId(bizId);

            OrderSkuDepPayRecordReportResp resp = customerPayRecordService.queryOrderSkuDepPayRecordReport(queryParam);
            List<OrderSkuDepPayRecordReportList> list = resp.getList();
            PayRecordStatisticsResp statistic = resp.getStatistics();
            List<PayRecordReportExportDto> excelRows = new ArrayList<>();
            // Row order example: SKU A with departments D1 and D2 gives A's total row, then D1,
            // then D2, then the next SKU. A null depList yields only the SKU's total row.
            for (OrderSkuDepPayRecordReportList record : list) {
                addRecordToExcelRows(excelRows, record, true, skuNameRowMap);
                if (record.getDepList() != null) {
                    for (OrderSkuDepPayRecordReportList dep : record.getDepList()) {
                        addRecordToExcelRows(excelRows, dep, false, skuNameRowMap);
                    }
                }
            }
            // The grand total is added only when there are records, so an empty report gets no
            // data rows. It is an anonymous subclass filled in an instance initializer and passed
            // with isMain false. Its SKU name column therefore stays null, its department column
            // reads "总合计", and it gets no map entry.
            if (CollectionUtils.isNotEmpty(list)) {
                addRecordToExcelRows(
                        excelRows,
                        new OrderSkuDepPayRecordReportList() {
                            {
                                setSkuNo("");
                                setDepartName("总合计");
                                setOrderCount(statistic.getOrderCount());
                                setTotalOrderAmount(statistic.getTotalOrderAmount());
                                setTotalPayAmount(statistic.getTotalPayAmount());
                                setTotalRemainAmount(statistic.getTotalRemainAmount());
                            }
                        },
                        false,
                        skuNameRowMap
                );
            }
            // finish flushes the workbook before the file is checked and uploaded.
            excelWriter.write(excelRows, writeSheet);
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
            log.error("export payRecord report BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export payRecord report error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Runs on every path; the local file is deleted after upload or after a failure.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            if(Objects.nonNull(dirFile) && dirFile.exists() && dirFile.isDirectory()){
                try {
                    FileUtils.deleteDirectory(dirFile);
                    log.info("delete dir:{}",dirFile.getAbsolutePath());
                } catch (IOException e) {
                    log.error("delete dir:{} fail", dirFile.getAbsolutePath(), e);
                }
            }
        }
        return url;
    }

    /**
     * Appends one row per record. A main row shows the SKU name with "合计" as its department; other
     * rows leave the SKU name null and show their own department. The three amounts are unboxed,
     * so each must be non-null, otherwise the NullPointerException surfaces as the generic failure
     * message. Amounts are divided by 10000.0, so 1500000 becomes "150.0".
     */
    private void addRecordToExcelRows(List<PayRecordReportExportDto> excelRows, OrderSkuDepPayRecordReportList record, boolean isMain, Map<String, Integer> skuNameRowMap) {
        PayRecordReportExportDto row = new PayRecordReportExportDto();
        row.setSkuName(isMain ? record.getSkuName() : null);
        row.setDepartName(isMain ? "合计" : record.getDepartName());
        row.setTotalOrderAmount(String.valueOf(record.getTotalOrderAmount().longValue() / 10000.0));
        row.setTotalPayAmount(String.valueOf(record.getTotalPayAmount().longValue() / 10000.0));
        row.setTotalRemainAmount(String.valueOf(record.getTotalRemainAmount().longValue() / 10000.0));
        row.setOrderCount(record.getOrderCount());
        excelRows.add(row);
        // The key joins the name, the count parsed as a double, and the amount. Name "A", count 3
        // and amount 25000 give "A" + "3.0" + "2.5" = "A3.02.5", mapped to a department count such
        // as 2. Two SKU rows with the same name, count and amount share a key, and the later put
        // replaces the earlier value.
        if (isMain) {
            // key identifies the sku's main row, value is the number of department rows following it
            skuNameRowMap.put(record.getSkuName() + Double.parseDouble(record.getOrderCount().toString()) + String.valueOf(record.getTotalOrderAmount().longValue() / 10000.0), record.getDepList() == null ? 0 : record.getDepList().size());
        }
    }

    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        // A null task is logged and skipped; otherwise the address or the error message is saved
        // on the task.
        return () -> {
            if (task == null) {
                log.info("build export pay record report task is null");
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
                // Status 2 is written whether the export succeeded or not, and filePath or
                // errorMsg shows which. The selective update leaves null fields untouched.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

}
