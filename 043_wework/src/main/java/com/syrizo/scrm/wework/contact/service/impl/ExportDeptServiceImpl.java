/*
 * Exports the department customer list from the CRM service into a spreadsheet, uploads it and
 * records the outcome on the export task. buildTask wraps the work in a Runnable. When that
 * Runnable runs, it calls createExportFile, which gets the column definitions from headInfo, pulls
 * customers page by page through customerListFromCrm, and turns each page into string rows with
 * lineList before passing them to the EasyExcel writer. The finished file is uploaded, its URL is
 * stored on the task and the local copy is removed. The task row is then updated whether the
 * export succeeded or failed.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.service.CrmDeptCustomerService;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptCustomerReq;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptCustomerResp;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptSearchReq;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptSearchResp;
import cn.mirevo.crm.common.service.dto.req.dept.CrmDeptSearchResultDto;
import cn.mirevo.crm.common.service.dto.req.global.CrmFollowRecordDto;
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
import com.syrizo.scrm.common.utils.LoginUtils;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "deptExport"; the directory, path and upload helpers it calls are
 * inherited from AbstractExportService.
 */
@Slf4j
@Service("deptExport")
public class ExportDeptServiceImpl extends AbstractExportService {
    /**
     * Used only to persist the task's final state after the export runs.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;

    /**
     * Injected only when a matching bean exists; if none is present the field stays null.
     */
    @Autowired(required = false)
    private CrmDeptCustomerService crmDeptCustomerService;
    /**
     * Upper bound on the total record count reported by the first page; a larger export is
     * rejected before any further page is fetched.
     */
    private static final int LIMIT = 50000;
    /**
     * Month-day pattern used only for follow-up record timestamps; other dates use DateUtil's
     * default format.
     */
    private static final String DATE_FORMAT = "MM-dd";

    /**
     * Builds the spreadsheet for one task and returns the URL from uploadOss, or null when the
     * local file is not found after writing. Every failure is rethrown as a BusinessException, and
     * the local file is deleted in all cases.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        Long bizId = task.getBizId();
        // The user id is taken from the login context through LoginUtils, not from the task, and
        // is passed to both the header request and every list request.
        Long userId = LoginUtils.getCurrentUserId();
        createCorpDir(corpId);
        String filePath = createFilePath(corpId, ExportTaskType.DEPT, null);
        String sheetName = "部门客户";
        // Paging starts at page 1 with 50 records per request; after each call the response's page
        // object replaces this one.
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(50);
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            // 这里 指定文件
            excelWriter = EasyExcelFactory.write(filePath).build();
            // 写数据到sheet中
            WriteSheet writeSheet = EasyExcelFactory.writerSheet(sheetName).build();

            WriteTable writeTable = new WriteTable();

            // Each header entry is a one-element list because EasyExcel treats every inner list as
            // one column's header cells. fields holds the matching property name at the same
            // index, which keeps header and data columns aligned.
            List<List<String>> headList = new ArrayList<>();
            List<String> fields = new ArrayList<>();
            // The caller's JSON filter is parsed once, and this same request object is reused and
            // mutated for every page request.
            CrmDeptSearchReq crmDeptSearchReq = JacksonUtil.str2Obj(json, CrmDeptSearchReq.class);

            //读取表头信息
            List<CrmTHeadCelDto> tHeadCelDtos = headInfo(bizId, userId, crmDeptSearchReq.getProductLineId());
            tHeadCelDtos.forEach(crmTHeadCelDto -> {
                List<String> headTitle = new ArrayList<>();
                headTitle.add(crmTHeadCelDto.getName());
                headList.add(headTitle);
                fields.add(crmTHeadCelDto.getFieldName());
            });

            writeTable.setHead(headList);

            List<CrmDeptSearchResultDto> searchResults;
            //第一次的数据
            CrmDeptSearchResp crmDeptSearchResp = customerListFromCrm(bizId, userId, crmDeptSearchReq, pageDto);
            // The returned PageDto carries the total count and page total that drive the limit
            // check and the loop condition.
            pageDto = crmDeptSearchResp.getPageDto();
            // Only the first response's count is checked; for example, a count of 50001 fails here
            // and no rows are written.
            if (pageDto.getCount() > LIMIT) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "超过最大条数" + LIMIT);
            }
            searchResults = crmDeptSearchResp.getCrmDeptSearchResultDto();
            List<List<String>> lineList = lineList(searchResults, fields);

            // 分页查询每一页的数据并写入
            excelWriter.write(lineList, writeSheet, writeTable);
            // Fetches follow-on pages while the reported page total exceeds the current page
            // number. For example, with a total of 3 pages, pages 2 and 3 are requested and
            // appended to the same sheet and table.
            while (pageDto.getTotalPageNum() > pageDto.getPageNum()) {
                // The page number is incremented on the object the service just returned, so the
                // next request carries whatever size and state that response set.
                pageDto.setPageNum(pageDto.getPageNum() + 1);
                crmDeptSearchResp = customerListFromCrm(bizId, userId, crmDeptSearchReq, pageDto);
                pageDto = crmDeptSearchResp.getPageDto();
                searchResults = crmDeptSearchResp.getCrmDeptSearchResultDto();
                lineList = lineList(searchResults, fields);
                excelWriter.write(lineList, writeSheet, writeTable);
            }
            //轮询落地的文件上传到oss，并删除文件
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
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
    private List<CrmTHeadCelDto> headInfo(Long bizId, Long userId, String productLineNum) {
        // Requests the column definitions for this business, user and product line; the order of
        // the returned list sets the column order of the sheet.
        CrmDeptCustomerReq crmDeptCustomerReq = new CrmDeptCustomerReq();
        crmDeptCustomerReq.setBizId(bizId);
        crmDeptCustomerReq.setUserId(userId);
        crmDeptCustomerReq.setProductLineNum(productLineNum);
        CrmDeptCustomerResp crmDeptCustomerResp = crmDeptCustomerService.tHead(crmDeptCustomerReq);
        return crmDeptCustomerResp.getTHeadCelDtos();

    }

    /**
     * CRM接口查列表数据
     */
    private CrmDeptSearchResp customerListFromCrm(Long bizId, Long userId, CrmDeptSearchReq crmDeptSearchReq, PageDto pageDto) {
        // Overwrites the business id, user id and paging on the shared request each time, so every
        // page uses the same filters and only the page changes.
        crmDeptSearchReq.setBizId(bizId);
        crmDeptSearchReq.setUserIdLong(userId);
        crmDeptSearchReq.setPageDto(pageDto);
        return crmDeptCustomerService.list(crmDeptSearchReq);
    }

    /**
     * 解析返回客户详情
     */
    private List<List<String>> lineList(List<CrmDeptSearchResultDto> searchResults, List<String> fields) {
        // Logs the whole page at info level before conversion.
        log.info("lineList searchResults:{}", searchResults);
        List<List<String>> lineList = new ArrayList<>();
        // Produces one row per result with exactly one cell per entry in fields, because every
        // branch and both catch blocks add a single cell.
        searchResults.forEach(searchResult -> {
            List<String> line = new ArrayList<>();
            Class<? extends CrmDeptSearchResultDto> aClass = searchResult.getClass();
            for (String field : fields) {
                try {
                    // getDeclaredField sees only fields declared on the result's exact runtime
                    // class, not inherited ones; a missing name yields an empty cell through the
                    // NoSuchFieldException branch.
                    Field declaredField = aClass.getDeclaredField(field);
                    declaredField.setAccessible(true);

                    Object value = declaredField.get(searchResult);
                    if (value == null) {
                        line.add("");
                    } else if (value instanceof Integer) {
                        Integer integer = (Integer) value;
                        // For the three association flags, 1 becomes "是" and any other value
                        // becomes "否"; other integers are written as decimal text.
                        if ("isAssociateWework".equals(declaredField.getName()) || "isAssociateOfficial".equals(declaredField.getName())
                                || "isAssociateApplet".equals(declaredField.getName())) {
                            line.add(integer == 1 ? "是" : "否");
                        } else {
                            line.add(String.valueOf(integer));
                        }
                    } else if (value instanceof List) {
                        // Each follow record adds its time as month-day, a semicolon, its content
                        // and a comma, so two records give "t1;c1,t2;c2," with a trailing comma. A
                        // missing time leaves that part empty, and null content appends "null".
                        if ("latestFollowContent".equals(declaredField.getName())|| "trackList".equals(declaredField.getName())) {
                            List<CrmFollowRecordDto> list = (List) value;
                            StringBuffer stringBuffer = new StringBuffer();
                            for (CrmFollowRecordDto followRecordDto : list) {
                                Date followTime = followRecordDto.getFollowTime();
                                String time = followTime == null ? "" : DateUtil.dateToDateString(followTime, DATE_FORMAT);
                                String content = followRecordDto.getContent();
                                stringBuffer.append(time).append(';').append(content).append(',');

                            }
                            line.add(stringBuffer.toString());
                        } else if ("unionIds".equals(declaredField.getName())) {
                            List<String> unionIds = (List<String>) value;
                            if (CollectionUtils.isNotEmpty(unionIds)) {
                                line.add(unionIds.get(0));
                            } else {
                                line.add("");
                            }
                        } else if ("weworkUserList".equals(declaredField.getName())) {
                            List<StrIdAndNameDto> list = (List) value;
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
                            // Any other list is joined element by element with commas.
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
                        Long amount = (Long) value;
                        line.add(String.valueOf(amount / 10000.0));
                    } else {
                        line.add(String.valueOf(value));
                    }
                } catch (NoSuchFieldException e) {
                    log.error("NoSuchFieldException field:{}", field);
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
     * The returned Runnable does nothing until executed, so a null task is only detected then. On
     * success the uploaded URL, possibly null, is stored as the file path; on failure the message
     * goes to errorMsg. The early returns in the catch blocks still run finally, so status 2, the
     * update time and the database update happen on every path.
     */
    @Override
    public Runnable buildTask(ExportTask task, String json) {
        return () -> {
            if (task == null) {
                log.info("build task is null");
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
