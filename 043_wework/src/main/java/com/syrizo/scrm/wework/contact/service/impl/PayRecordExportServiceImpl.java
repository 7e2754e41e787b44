/*
 * Exports pay records to an Excel sheet as a background job. buildTask wraps createExportFile in a
 * Runnable that records the outcome on the ExportTask row. createExportFile reads the saved query
 * JSON and pins it to the task's bizId. It widens a node filter to the users of that node and its
 * descendants, then fetches all matching records in one call. It converts the scaled amounts to
 * decimal strings, writes the sheet to a local file, uploads it and deletes the local copy. The
 * uploaded file's address flows back into the task's filePath, while a failure becomes an errorMsg
 * instead.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.dto.req.QueryPayRecordListReq;
import cn.mirevo.customer.center.dto.resp.PagePayRecordResp;
import cn.mirevo.customer.center.dto.resp.PayRecordListResp;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.dto.PayRecordExportDto;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("payRecordExport")
public class PayRecordExportServiceImpl extends AbstractExportService {

    @Resource
    private ExportTaskMapper exportTaskMapper;
    @Autowired
    private CcCustomerOrderService customerOrderService;
    @Autowired
    private CcCustomerPayRecordService customerPayRecordService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private UserMapper userMapper;

    /**
     * Returns the upload address, or null when the written file is not found on disk. Failures
     * inside the try leave as a BusinessException with BUSINESS_ERROR: a BusinessException keeps
     * its message and any other exception gets a generic one. createCorpDir and createFilePath run
     * before the try, so their exceptions reach buildTask unwrapped.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        Long bizId = task.getBizId();
        createCorpDir(corpId);
        File dirFile = null;
        String filePath = createFilePath(corpId, ExportTaskType.PAY_RECORD, "回款单导出");
        String sheetName = "回款单导出";
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, PayRecordExportDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            QueryPayRecordListReq queryParam = JSON.parseObject(json, QueryPayRecordListReq.class);
            // The bizId always comes from the task and overrides any value in the JSON, and the
            // paging object is cleared before the single query call.
            queryParam.setBizId(bizId);
            queryParam.setPageDto(null);

            Set<Long> userIds = Sets.newHashSet();
            // A node filter is replaced by the user ids under that node and all its descendants.
            // When none are found, userId is set to -1, which the positive check below then keeps
            // out of the set.
            if (queryParam.getNodeId() != null) {
                Set<Long> nodeIds = nodeService.getPosterityIds(queryParam.getNodeId(), bizId);
                userIds = userMapper.queryUserIdsByNodeIds(nodeIds, false);
                if (CollectionUtils.isEmpty(userIds)) queryParam.setUserId(-1L);
            }
            // A positive userId is added to whatever set the node lookup produced, so the two
            // filters combine. Without a node, the set holds just this id or stays empty.
            if (queryParam.getUserId() != null && queryParam.getUserId() > 0L) userIds.add(queryParam.getUserId());
            queryParam.setUserIds(userIds);

            PagePayRecordResp resp = customerPayRecordService.queryPayRecordList(queryParam);
            List<PayRecordListResp> list = resp.getList();
            List<PayRecordExportDto> result = Lists.newArrayList();
            for (PayRecordListResp payRecordListResp : list) {
                PayRecordExportDto dto = new PayRecordExportDto();
                // Properties with matching names are copied first, then each non-null amount is
                // overwritten with a decimal string. For example, a stored 1234500 becomes 1234500
                // / 10000.0 = 123.45, written as "123.45", and 10000 becomes "1.0". A null amount
                // skips its overwrite.
                BeanUtils.copyProperties(payRecordListResp, dto);
                // amounts are stored in units of 1/10000
                if (payRecordListResp.getOrderAmount() != null)
                    dto.setTotalAmount(String.valueOf(payRecordListResp.getOrderAmount().longValue() / 10000.0));
                if (payRecordListResp.getPaidAmount() != null)
                    dto.setPaidAmount(String.valueOf(payRecordListResp.getPaidAmount().longValue() / 10000.0));
                if (payRecordListResp.getPayAmount() != null)
                    dto.setPayAmount(String.valueOf(payRecordListResp.getPayAmount().longValue() / 10000.0));
                if (payRecordListResp.getTotalRemainAmount() != null)
                    dto.setTotalRemainAmount(String.valueOf(payRecordListResp.getTotalRemainAmount().longValue() / 10000.0));
                if (payRecordListResp.getDiscountAmount() != null)
                    dto.setDiscountAmount(String.valueOf(payRecordListResp.getDiscountAmount().longValue() / 10000.0));
                result.add(dto);
            }
            // All rows are written in one call, so the whole result set is held in memory. finish
            // flushes and closes the workbook, which must happen before the file is read for
            // upload.
            excelWriter.write(result, writeSheet);
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
            log.error("export payRecord BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("export payRecord error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Runs on success and on failure alike: the writer is finished and the local file is
            // removed, so only the uploaded copy remains.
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
        return url;
    }

    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        // The Runnable does the work only when run. A null task is logged and skipped without
        // touching the database.
        return () -> {
            if (task == null) {
                log.info("build export pay record  task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // filePath receives the upload address, which is null if no file was found after
                // writing.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Status 2 is set on every path, success or failure, so the outcome is told apart
                // by filePath versus errorMsg. The selective update writes only non-null fields.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

}
