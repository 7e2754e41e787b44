/*
 * Exports trade records from PayTransService into an Excel file, uploads it and records the
 * outcome on the export task. buildTask's Runnable calls createExportFile, which passes the corp
 * id and the JSON query to exportExcel. exportExcel fetches all records in one request and
 * converts each record into an export row, naming the paying business through PayConfigService's
 * app list. It writes a single sheet, uploads the file and deletes the local copy. The task is
 * then saved with the result or an error and status 2.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.request.WsTransRecordListResp;
import cn.mirevo.pay.business.dto.response.PayAppResp;
import cn.mirevo.pay.business.service.PayTransService;
import cn.mirevo.scrm.payConfig.service.PayConfigService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.wework.contact.dto.WangShangTradeReportExportRespDto;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 网商银行交易明细导出
 */
@Service("wangShangTradeReportExport")
public class WangShangTradeServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(WangShangTradeServiceImpl.class);

    @Autowired
    private ExportTaskMapper exportTaskMapper;

    /**
     * Both services are optional: when no bean exists, the field stays null and the export fails
     * with the generic file-creation message.
     */
    @Autowired(required = false)
    private PayTransService payTransService;
    @Autowired(required = false)
    private PayConfigService payConfigService;

    /**
     * Unlike the dorm exports, an unexpected exception here has its own message appended to the
     * stored error text.
     */
    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        return() ->{
            if (Objects.isNull(task)) {
                log.error("build status is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                // createExportFile only lets BusinessException escape, so the generic branch below
                // is reached only by runtime failures thrown outside it.
                String filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败：" + e.getMessage());
            } finally {
                // The task is saved with status 2 and the current time after success or failure.
                // filePath holds the upload result on success, and errorMsg holds the reason on
                // failure.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }


    /**
     * 创建导出文件
     *
     * @param task 任务
     * @param json 参数
     * @return 文件路径
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        // The task's bizId is passed to exportExcel, but it plays no part in building the query.
        createCorpDir(corpId);

        /**
         * bizId# 业务ID
         */
        return exportExcel(corpId,task.getBizId(), json);
    }

    /**
     * 网商银行交易明细-导出
     *
     * @return 文件地址
     */
    public String exportExcel(String corpId, Long bizId, String query) {

        // filePath stays null until createFilePath runs, so the finally block can tell whether
        // there is a file to delete.
        String url = null;
        String filePath = null;
        try {
            WsTransRecordListReq wsTransRecordListReq = JSON.parseObject(query, WsTransRecordListReq.class);
            // The corp id from the task replaces any corp id in the JSON.
            wsTransRecordListReq.setCorpId(corpId);
            // Paging is cleared, so a single service call fetches the records instead of the page
            // loop the dorm exports use.
            wsTransRecordListReq.setPageDto(null);

            // The file name label is null here; the sheet name is set separately below.
            filePath = createFilePath(corpId, ExportTaskType.WANG_SHANG_TRADE_REPORT, null);

            // 获取交易记录数据
            List<WangShangTradeReportExportRespDto> data = buildExportData(wsTransRecordListReq);

            ExcelWriter excelWriter = EasyExcel.write(filePath, WangShangTradeReportExportRespDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, "网商银行交易记录").build();
            // All rows are written in one call and then flushed before the upload reads the file.
            excelWriter.write(data, writeSheet);
            excelWriter.finish();

            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
            log.error("wangshang export 导出文件异常：exception:{}", e.getMessage());
            throw e;
        } catch (IOException e) {
            log.error("wangshang export createExportFile IOException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "json格式错误");
        } catch (Exception e) {
            log.error("wangshang export createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Deletion is skipped when parsing failed before a path was created.
            if (StringUtils.isNotBlank(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return url;
    }

    /**
     * Returns an empty list when the service returns no data. The ApiResult data is cast unchecked
     * to a list of transaction records.
     */
    private List<WangShangTradeReportExportRespDto> buildExportData(WsTransRecordListReq queryParam) throws MalformedURLException {
        log.info("build wangshang trade data,req:{}", queryParam);
        ApiResult result = payTransService.getWsTransRecordList(queryParam);
        List<WsTransRecordListResp> data = (List<WsTransRecordListResp>) result.getData();
        List<WangShangTradeReportExportRespDto> respList = Lists.newArrayList();
        List<PayAppResp> payAppRespList  = payConfigService.getPayApps();
        // Maps each app id to its business name for the pay-company column. Collectors.toMap
        // throws IllegalStateException on a duplicate app id and NullPointerException on a null
        // business name.
        Map<String,String> appId2Name = payAppRespList.stream().collect(Collectors.toMap(PayAppResp::getAppId, PayAppResp::getBusinessName));
        if (CollectionUtils.isNotEmpty(data)) {
            data.forEach(wsTransRecordListResp -> {
                WangShangTradeReportExportRespDto respDto = new WangShangTradeReportExportRespDto();
                BeanUtils.copyProperties(wsTransRecordListResp, respDto);
                // A flag of "1" becomes the expenditure label, and any other value becomes the
                // income label. The flag must be non-null because equals is called on it.
                if (wsTransRecordListResp.getTradeInOutFlag().equals("1")) {
                    respDto.setTradeInOutFlag("支出");
                } else {
                    respDto.setTradeInOutFlag("收入");
                }
                // The pay company is set only for app ids found in the map; otherwise the value
                // left by copyProperties remains.
                if (appId2Name.get(wsTransRecordListResp.getAppId())!=null) {
                    respDto.setPayCompany(appId2Name.get(wsTransRecordListResp.getAppId()));
                }
                respList.add(respDto);
            });
        }
        return respList;
    }
}
