/*
 * Exports the global customer list from the CRM service into a spreadsheet, uploads it and records
 * the outcome on the export task. The Runnable from buildTask calls createExportFile, which asks
 * headInfo for the columns, fetches customers page by page with customerListFromCrm, and converts
 * each page into string rows with lineList before writing them to one sheet. The user id is the
 * task's creator. After the upload, the URL is stored on the task, the local file is deleted, and
 * the task row is saved in the database on success or failure.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.service.CrmGlobalCustomerService;
import cn.mirevo.crm.common.service.dto.req.global.CrmFollowRecordDto;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalCustomerReq;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalCustomerResp;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchReq;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResp;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResultDto;
import cn.mirevo.crm.common.service.dto.req.global.CrmTHeadCelDto;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "globalExport"; it inherits its file path, directory and upload
 * helpers from AbstractExportService.
 */
@Slf4j
@Service("globalExport")
public class ExportGlobalServiceImpl extends AbstractExportService {
    /**
     * Persists the task's final status, message and file path once the export ends.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;

    /**
     * Required injection: the CRM global customer service supplies both the column definitions and
     * the paged customer list.
     */
    @Resource
    private CrmGlobalCustomerService crmGlobalCustomerService;
    /**
     * A first page reporting more than this many records aborts the export before anything is
     * written.
     */
    private static final int LIMIT = 50000;
    /**
     * Month-day pattern applied only to follow record timestamps.
     */
    private static final String DATE_FORMAT = "MM-dd";

    /**
     * Writes the workbook locally, uploads it and returns the upload URL, or null if the file is
     * not found after finish. All failures reach the caller as BusinessException, and the local
     * file is always removed.
     */
    private String createExportFile(ExportTask task, String json){
        String corpId = task.getCorpId();
        Long bizId = task.getBizId();
        // Uses the task's creator as the user, so the export runs with the requester's identity
        // regardless of which thread executes it.
        Long userId = task.getCreateBy();
        createCorpDir(corpId);
        String filePath = createFilePath(corpId, ExportTaskType.GLOBAL, null);
        String sheetName = "全局客户";
        // Requests start at page 1 with 50 records each; each response's PageDto replaces this
        // object.
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(50);
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcelFactory.write(filePath).build();
            WriteSheet writeSheet = EasyExcelFactory.writerSheet(sheetName).build();

            WriteTable writeTable = new WriteTable();

            // Each column header is its own one-element list, as EasyExcel expects. fields keeps
            // the property name at the same index, and lineList relies on that order to fill each
            // column.
            List<List<String>> headList = new ArrayList<>();
            List<String> fields = new ArrayList<>();
            // One request object is parsed from the JSON and mutated for every page.
            CrmGlobalSearchReq crmGlobalSearchReq = JacksonUtil.str2Obj(json, CrmGlobalSearchReq.class);

            //读取表头信息
            List<CrmTHeadCelDto> tHeadCelDtos = headInfo(bizId,userId,crmGlobalSearchReq.getProductLineId());
            tHeadCelDtos.forEach(crmTHeadCelDto -> {
                List<String> headTitle = new ArrayList<>();
                headTitle.add(crmTHeadCelDto.getName());
                headList.add(headTitle);
                fields.add(crmTHeadCelDto.getFieldName());
            });

            writeTable.setHead(headList);

            List<CrmGlobalSearchResultDto> searchResults;
            //第一次的数据
            CrmGlobalSearchResp crmGlobalSearchResp = customerListFromCrm(bizId,userId,crmGlobalSearchReq,pageDto);
            // Count and page total come from the service response, not from the local paging
            // object.
            pageDto = crmGlobalSearchResp.getPageDto();
            // Only the first page's count is compared; for example, 50001 records fail here with
            // no rows written.
            if (pageDto.getCount() > LIMIT) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "超过最大条数"+LIMIT);
            }
            searchResults = crmGlobalSearchResp.getCrmGlobalSearchResultDto();
            List<List<String>> lineList = lineList(searchResults,fields);

            excelWriter.write(lineList, writeSheet, writeTable);
            // Keeps fetching while the page total exceeds the current page; for example, a total
            // of 4 pages triggers requests for pages 2, 3 and 4, all appended to the same table.
            while (pageDto.getTotalPageNum() > pageDto.getPageNum()) {
                // The page number is advanced on the PageDto returned by the previous call.
                pageDto.setPageNum(pageDto.getPageNum() + 1);
                crmGlobalSearchResp = customerListFromCrm(bizId,userId,crmGlobalSearchReq, pageDto);
                pageDto = crmGlobalSearchResp.getPageDto();
                searchResults = crmGlobalSearchResp.getCrmGlobalSearchResultDto();
                lineList = lineList(searchResults,fields);
                // Clearing searchResults and lineList after use drops these references to the page
                // data before the next fetch.
                searchResults = null;
                excelWriter.write(lineList, writeSheet, writeTable);
                lineList = null;
            }
            //轮询落地的文件上传到oss，并删除文件
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        }catch (BusinessException e) {
            log.error("createExportFile BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (IOException e) {
            log.error("createExportFile IOException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "json格式错误");
        } catch (Exception e) {
            log.error("createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            if (excelWriter != null) {
                excelWriter.finish();
            }
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return url;
    }

    /**
     * 表头信息
     */
    private List<CrmTHeadCelDto> headInfo(Long bizId,Long userId,String productLineNum){
        // Asks the CRM service for this business's, user's and product line's columns; their order
        // becomes the sheet's column order.
        CrmGlobalCustomerReq crmGlobalCustomerReq = new CrmGlobalCustomerReq();
        crmGlobalCustomerReq.setBizId(bizId);
        crmGlobalCustomerReq.setUserId(userId);
        crmGlobalCustomerReq.setProductLineNum(productLineNum);
        CrmGlobalCustomerResp crmGlobalCustomerResp = crmGlobalCustomerService.tHead(crmGlobalCustomerReq);
        return crmGlobalCustomerResp.getTHeadCelDtos();

    }

    /**
     * CRM接口查列表数据
     */
    private CrmGlobalSearchResp customerListFromCrm(Long bizId,Long userId,CrmGlobalSearchReq crmGlobalSearchReq,PageDto pageDto){
        // Sets business id, paging and user on the shared request before each call, so filters
        // stay fixed while only the page changes.
        crmGlobalSearchReq.setBizId(bizId);
        crmGlobalSearchReq.setPageDto(pageDto);
        crmGlobalSearchReq.setUserId(userId);
        return crmGlobalCustomerService.list(crmGlobalSearchReq);
    }

    /**
     * 解析返回客户详情
     */
    private List<List<String>> lineList(List<CrmGlobalSearchResultDto> searchResults,List<String> fields) {
        // The full page is logged at info level before conversion.
        log.info("lineList searchResults:{}",searchResults);
        List<List<String>> lineList = new ArrayList<>();
        searchResults.forEach(searchResult -> {
            List<String> line = new ArrayList<>();
            Class<? extends CrmGlobalSearchResultDto> aClass = searchResult.getClass();
            // Iterates by index so the failing field name can be logged in the catch; each
            // iteration appends exactly one cell, keeping rows as wide as the header.
            for (int i = 0; i <fields.size() ; i++) {
                try {
                    // Only fields declared directly on the runtime class are found; an unknown
                    // name falls through to NoSuchFieldException and yields an empty cell.
                    Field declaredField = aClass.getDeclaredField(fields.get(i));
                    declaredField.setAccessible(true);
                    Object value = declaredField.get(searchResult);
                    if (value == null) {
                        line.add("");
                    } else if (value instanceof Integer) {
                        Integer integer = (Integer) value;
                        // The three association flags map 1 to "是" and any other integer to "否";
                        // other integers keep their decimal text.
                        if ("isAssociateWework".equals(declaredField.getName()) || "isAssociateOfficial".equals(declaredField.getName())
                                || "isAssociateApplet".equals(declaredField.getName())) {
                            line.add(integer == 1 ? "是" : "否");
                        } else {
                            line.add(String.valueOf(integer));
                        }
                    } else if (value instanceof List) {
                        // Each follow record appends month-day time, ';', content and ',', so
                        // three records produce "t1;c1,t2;c2,t3;c3,". A null time leaves the time
                        // part empty, and null content appends "null".
                        if ("latestFollowContent".equals(declaredField.getName()) || "trackList".equals(declaredField.getName())) {
                            List<CrmFollowRecordDto> list = (List) value;
                            StringBuilder stringBuffer = new StringBuilder();
                            for (CrmFollowRecordDto followRecordDto : list) {
                                Date followTime = followRecordDto.getFollowTime();
                                stringBuffer.append(followTime == null ? "" : DateUtil.dateToDateString(followTime, DATE_FORMAT));
                                stringBuffer.append(';');
                                String content = followRecordDto.getContent();
                                stringBuffer.append(content);
                                stringBuffer.append(',');
                            }
                            line.add(stringBuffer.toString());

                        } else if ("unionIds".equals(declaredField.getName())) {
                            // Only the first union id is kept.
                            List<String> unionIds = (List<String>) value;
                            if (CollectionUtils.isNotEmpty(unionIds)) {
                                line.add(unionIds.get(0));
                            } else {
                                line.add("");
                            }
                        } else if ("weworkUserList".equals(declaredField.getName())) {
                            // Non-blank user names are deduplicated through a Set and joined with
                            // "/" in unspecified order.
                            List<StrIdAndNameDto> list = (List<StrIdAndNameDto>) value;
                            if (CollectionUtils.isNotEmpty(list)) {
                                Set<String> nameSet = list.stream().map(StrIdAndNameDto::getName).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                                String userName = StringUtils.join(nameSet, "/");
                                if (StringUtils.isNotBlank(userName)) {
                                    line.add(userName);
                                } else {
                                    line.add("");
                                }
                            } else {
                                line.add("");
                            }
                        } else {
                            // Other lists are joined with commas.
                            List<String> list = (List) value;
                            if (CollectionUtils.isNotEmpty(list)) {
                                line.add(StringUtils.join(list, ","));
                            } else {
                                line.add("");
                            }
                        }
                    } else if (value instanceof Date) {
                        Date date = (Date) value;
                        line.add(DateUtil.dateToDateString(date));
                    } else if (value instanceof Long) {
                        // Long values are scaled by 1/10000 and printed as a double; for example,
                        // 250000 becomes "25.0".
                        Long amount = (Long) value;
                        line.add(String.valueOf(amount / 10000.0));
                    } else {
                        line.add(String.valueOf(value));
                    }
                } catch (NoSuchFieldException e) {
                    // Logs the missing name and adds an empty cell so later columns do not shift.
                    log.error("NoSuchFieldException field:{}", fields.get(i));
                    line.add("");
                } catch (IllegalAccessException e) {
                    log.error("IllegalAccessException ", e);
                    line.add("");
                }
            }
            lineList.add(line);
        });
        return lineList;
    }

    /**
     * Execution is deferred until the Runnable runs; a null task is only logged then. Success
     * stores the upload URL, possibly null, as the file path, while failures store a message in
     * errorMsg. In every case finally sets status 2 and the update time and writes the task
     * selectively, even after the early returns.
     */
    @Override
    public Runnable buildTask(ExportTask task, String json) {
        return () -> {
            if (task == null) {
                log.info("build task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(),json);
                String filePath = createExportFile(task,json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
                return;
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
                return;
            } finally {
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
