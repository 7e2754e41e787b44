/*
 * Exports the detail rows of one customer update task to an Excel file, uploads it and records the
 * result on the export task row. buildTask wraps createExportFile in a Runnable that always writes
 * the final status back. createExportFile pages through task details 300 at a time. Each page goes
 * either to a class-mapped sheet of ExportCuContactDto rows or to a CRM sheet whose columns come
 * from the template headers. buildTaskTagMap and the user-name lookup are run once per page, and
 * the CRM header list and lineList must emit columns in the same order.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import cn.hutool.core.util.NumberUtil;
import cn.mirevo.crm.common.service.CrmTemplateService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsConfBaseResp;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.customerupdate.dto.ExportCuContactDto;
import com.syrizo.scrm.customerupdate.dto.req.CuExportReq;
import com.syrizo.scrm.customerupdate.enums.CuHandlerStatusEnum;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;
import com.syrizo.scrm.customerupdate.enums.ValidateStatusEnum;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateTaskDetailQuery;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetailTag;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailTagMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.service.impl.AbstractExportService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>客户跟新任务异步导出</p>
 */
@Service("customerUpdate")
public class CustomerUpdateExportServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(CustomerUpdateExportServiceImpl.class);

    @Resource
    private ExportTaskMapper exportTaskMapper;

    @Resource
    private CustomerUpdateTaskMapper customerUpdateTaskMapper;

    @Resource
    private CrmTemplateService crmTemplateService;

    @Resource
    private CustomerUpdateTaskDetailTagMapper detailTagMapper;

    @Resource
    private UserMapper userMapper;

    /**
     * Page size for the detail query; also caps how many tag and user ids each lookup receives.
     */
    private static final Integer BUTCH_SIZE = 300;

    /**
     * The seven leading CRM columns. lineList writes exactly seven values in this order before any
     * dynamic column, so changing this list needs the same change there.
     */
    private static final List<String> CRM_FIXED_HEADS = Lists.newArrayList("手机号", "客户名称", "标签组名", "标签", "绑定人", "客户阶段", "数据渠道");

    /**
     * Field names that get a CRM column right after the fixed heads. Their value is a resolved
     * user name, not a reflected field, so lineList skips them in its reflection loop.
     */
    private static final List<String> CENTER_HEADER = Lists.newArrayList("market_user_id");

    /**
     * The three trailing CRM columns, filled in this order by lineList with validate status,
     * handle status and error message.
     */
    private static final List<String> CRM_POST_HEADS = Lists.newArrayList("校验状态", "更新状态", "原因");

    /**
     * configType value that marks a CRM template header as a business field in
     * checkFieldIsBusiness.
     */
    private static final int CRM_BUSINESS_TYPE = 1;

    @Resource
    private CustomerUpdateTaskDetailMapper customerUpdateTaskDetailMapper;

    /**
     * Builds the job that runs one export. A null task returns at once without touching the
     * database. Otherwise the finally block always sets status 2, stamps the update time and saves
     * the row, so a failed export ends in the same status as a successful one and only errorMsg
     * tells them apart. BusinessException messages are kept for the user, while any other
     * exception is stored as a generic file-creation failure message.
     */
    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        return () -> {
            if (task == null) {
                log.info("build task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // The value stored as filePath is the upload URL returned by createExportFile,
                // which is null when no local file existed after writing.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

    /**
     * Parses the request, resolves the update task by its number, writes every matching detail
     * page into one sheet, uploads the file and returns the URL. The local file is deleted in the
     * finally block whether or not the upload ran, so only the uploaded copy remains.
     * BusinessExceptions are rethrown as BUSINESS_ERROR with the same message, and other
     * exceptions become a generic failure message.
     */
    private String createExportFile(ExportTask task, String json) {
        createCorpDir(task.getCorpId());
        String filePath = createFilePath(task.getCorpId(), ExportTaskType.CUSTOMER_UPDATE, null);
        String sheetName = ExportTaskType.CUSTOMER_UPDATE.getCNDesc();
        CuExportReq cuExportReq = JSON.parseObject(json, CuExportReq.class);
        // A missing request body or blank taskId stops the export before any writer is opened.
        if (Objects.isNull(cuExportReq) || StringUtils.isEmpty(cuExportReq.getTaskId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "前端参数异常");
        }
        // The request carries the task number. Its internal id is what the detail query filters
        // on.
        CustomerUpdateTask customerUpdateTask = customerUpdateTaskMapper.selectByNum(cuExportReq.getTaskId());
        if (Objects.isNull(customerUpdateTask)) {
            log.error("未找到客户更新任务 taskId:{}", cuExportReq.getTaskId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "未找到客户更新任务 taskId" + cuExportReq.getTaskId());
        }
        // Running total of rows read. It doubles as the offset of the next page.
        int queriedCount = 0;
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            // The WeWork type writes with headers taken from the ExportCuContactDto class. The
            // mobile type opens a writer with no head class, because exportCrm supplies its heads
            // through a WriteTable on each write.
            if (TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == cuExportReq.getTaskType()) {
                excelWriter = EasyExcelFactory.write(filePath, ExportCuContactDto.class).build();
            } else if (TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == cuExportReq.getTaskType()) {
                excelWriter = EasyExcelFactory.write(filePath).build();
            } else {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "导出任务类型不存在： taskType" + cuExportReq.getTaskType());
            }
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetName).build();
            // Pages until an empty page comes back. For example, 650 matching rows are read at
            // offsets 0, 300, 600 and 650, giving pages of 300, 300, 50 and 0.
            while (true) {
                // 获取数据
                CustomerUpdateTaskDetailQuery query = new CustomerUpdateTaskDetailQuery();
                query.setOffset(queriedCount);
                query.setPageSize(BUTCH_SIZE);
                // Filters are the export task's bizId, the resolved task id and the optional
                // mobile and handle-status filters from the request.
                query.setBizId(task.getBizId());
                query.setTaskId(customerUpdateTask.getId());
                query.setMobile(cuExportReq.getMobile());
                query.setHandleStatus(cuExportReq.getHandleStatus());
                List<CustomerUpdateTaskDetail> taskDetails = customerUpdateTaskDetailMapper.selectListByParams(query);
                int size = CollectionUtils.size(taskDetails);
                if (size == 0) {
                    break;
                }
                queriedCount += size;
                // 导出数据
                if (TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == cuExportReq.getTaskType()) {
                    List<ExportCuContactDto> exportScrmDtos = this.convertEntityToExport(taskDetails, task.getBizId());
                    excelWriter.write(exportScrmDtos, writeSheet);
                } else if (TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == cuExportReq.getTaskType()) {
                    this.exportCrm(excelWriter, writeSheet, taskDetails, customerUpdateTask);
                } else {
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "导出任务类型不存在： taskType" + cuExportReq.getTaskType());
                }
            }

            // The writer must be finished before the file exists completely on disk for upload.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(task.getCorpId(), file);
            }
        } catch (BusinessException e) {
            log.error("createExportFile BusinessException error: ", e);
            // Rewrapping keeps the inner message but always uses the BUSINESS_ERROR code.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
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
     * Converts one page to WeWork export rows. Tags for the whole page are fetched in one query
     * and then looked up per row by detail id. An empty page gives an empty list without querying.
     */
    public List<ExportCuContactDto> convertEntityToExport(List<CustomerUpdateTaskDetail> entities, Long bizId) {
        if (CollectionUtils.isEmpty(entities)) {
            return Lists.newArrayList();
        }
        Map<Long, List<CustomerUpdateTaskDetailTag>> taskDetailTags = this.buildTaskTagMap(entities, bizId);
        return entities.stream()
                .map(item -> this.entityToScrmExportDto(item, taskDetailTags))
                .collect(Collectors.toList());
    }

    /**
     * Copies detail fields onto the DTO and derives four display values. Group name is the first
     * non-blank tag group name. Tag names are the non-blank tag names joined by commas, so tags A,
     * blank and B give "A,B". Update status is filled only for SUCCESS or FAIL. The error message
     * is the validate failure reason when it is non-blank, otherwise the handle failure reason.
     */
    private ExportCuContactDto entityToScrmExportDto(CustomerUpdateTaskDetail e,
                                                     Map<Long, List<CustomerUpdateTaskDetailTag>> taskDetailTagMaps) {
        ExportCuContactDto exportDto = new ExportCuContactDto();
        exportDto.setUnionId(e.getUnionid());
        exportDto.setMobile(e.getMobile());

        List<CustomerUpdateTaskDetailTag> taskDetailTags = taskDetailTagMaps.get(e.getId());
        String groupName = "";
        String tagNames = "";
        if ( CollectionUtils.isNotEmpty(taskDetailTags)) {
            groupName = taskDetailTags.stream()
                    .map(CustomerUpdateTaskDetailTag::getGroupName )
                    .filter( StringUtils :: isNotBlank)
                    .findFirst().orElse( "" );
            tagNames = taskDetailTags.stream()
                    .map( CustomerUpdateTaskDetailTag :: getTagName )
                    .filter( StringUtils :: isNotBlank )
                    .collect(Collectors.joining(","));
        }
        exportDto.setTagGroupName( groupName );
        exportDto.setTagNames( tagNames );
        exportDto.setRemarkName(e.getRemarkName());
        exportDto.setDesc(e.getDescription());
        exportDto.setStageName(e.getStageName());
        exportDto.setChannelName(e.getChannelName());
        exportDto.setCommunicationMobile(e.getCommunicationMobile());
        List<Integer> handlerStatusEnums = Lists.newArrayList();
        handlerStatusEnums.add(CuHandlerStatusEnum.SUCCESS.getValue());
        handlerStatusEnums.add(CuHandlerStatusEnum.FAIL.getValue());
        String handlerStatus = "";
        // Any handle status other than SUCCESS or FAIL, including null, leaves the update status
        // blank.
        if (handlerStatusEnums.contains(e.getHandleStatus())) {
            handlerStatus = CuHandlerStatusEnum.getDescById(e.getHandleStatus());
        }
        String validateStatus = ValidateStatusEnum.getDescById(e.getValidateStatus());
        exportDto.setValidateStatus(validateStatus);
        exportDto.setUpdateStatus(handlerStatus);
        String errorMsg = Optional.ofNullable(e.getValidateFailReason()).filter(StringUtils::isNotBlank).orElse(e.getHandleFailReason());
        exportDto.setErrMsg(errorMsg);
        return exportDto;
    }

    /**
     * Writes one page of mobile-type details as CRM rows. It returns without writing when the page
     * is empty, when the task has no product line or when the template yields no headers. Headers
     * are fetched and the WriteTable rebuilt on every page call. A failure to fetch headers throws
     * BUSINESS_ERROR.
     */
    public void exportCrm(ExcelWriter excelWriter, WriteSheet writeSheet, List<CustomerUpdateTaskDetail> updateTaskDetails , CustomerUpdateTask task) {
        if (CollectionUtils.isEmpty(updateTaskDetails)) {
            return;
        }
        Long productLineId = task.getProductLineId();
        if (Objects.isNull( productLineId)) {
            log.error( "客户跟新主表未找到销售线线:taskId:{};" , task.getId() );
            return;
        }
        List<CrmLeadsConfBaseResp> headers = null;
        try {
            // A failure here is logged and fails the whole export, so no page is silently left
            // out of the sheet.
            headers = crmTemplateService.getHeaders(task.getBizId(), productLineId);
            log.info( "获取crm 导出 headers:{}" , JSON.toJSONString( headers ) );
        } catch (Exception e) {
            log.error( "获取crm 业务字段数据异常，无法导出; bizId:{}; productLine:{}" ,task.getBizId() , productLineId , e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取crm 业务字段数据异常，无法导出");
        }
        if ( CollectionUtils.isEmpty( headers) ) {
            log.error( "获取crm 业务字段表头未空; bizId:{}; productLine:{}" ,task.getBizId() , productLineId );
            return;
        }
        // Filled by buildFieldsAndCreateWriteTable with the field name behind each dynamic column,
        // in column order, and then read by lineList to produce matching cells.
        List<String> fields = new ArrayList<>();
        WriteTable writeTable = buildFieldsAndCreateWriteTable(fields, headers );
        Map<Long, List<CustomerUpdateTaskDetailTag>> taskDetailTags = this.buildTaskTagMap(updateTaskDetails, task.getBizId());

        // Binding and market user ids are merged so that one name lookup serves both the
        // binding-user column and the market-user column.
        Set<Long> bindingUserIds = updateTaskDetails.stream()
                .map(CustomerUpdateTaskDetail::getBindingUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Set<Long> marketUserIds = updateTaskDetails.stream()
                .map(CustomerUpdateTaskDetail::getMarketUserId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        bindingUserIds.addAll(marketUserIds);
        Map<Long, String> userNameByIds = userMapper.queryUserNameByIds(bindingUserIds);

        List<List<String>> lists = lineList( updateTaskDetails , fields  , taskDetailTags,userNameByIds);
        excelWriter.write(lists, writeSheet, writeTable);
    }

    /**
     * Builds the head in four blocks: the fixed heads, then template headers whose field name is
     * in CENTER_HEADER, then business-field headers, then the post heads. Every dynamic head also
     * appends its field name to fields, which is how lineList knows the columns between the fixed
     * and post blocks.
     */
    private WriteTable buildFieldsAndCreateWriteTable(List<String> fields, List<CrmLeadsConfBaseResp> headers) {
        WriteTable writeTable = new WriteTable();
        List<List<String>> headList = new ArrayList<>();
        for (String crmFixedHead : CRM_FIXED_HEADS) {
            List<String> headTitle = new ArrayList<>();
            headTitle.add(crmFixedHead);
            headList.add(headTitle);
        }
        for (CrmLeadsConfBaseResp header : headers) {
            if (StringUtils.isBlank(header.getFieldName())) {
                continue;
            }
            // Only headers for CENTER_HEADER fields are taken in this pass, titled with the
            // template's display name.
            if ( !CENTER_HEADER.contains( header.getFieldName() ) ) {
                continue;
            }
            List<String> headTitle = new ArrayList<>();
            headTitle.add(header.getName());
            headList.add(headTitle);
            fields.add(header.getFieldName());
        }

        // Business headers whose display name equals a fixed head are skipped so that column is
        // not emitted twice. A market_user_id header cannot pass checkFieldIsBusiness, because
        // that name does not start with "p".
        for (CrmLeadsConfBaseResp header : headers) {
            List<String> headTitle = new ArrayList<>();
            if ( CRM_FIXED_HEADS.contains(header.getName()) ) {
                continue;
            }
            boolean isBusinessFiled = checkFieldIsBusiness(header);
            if ( !isBusinessFiled) {
                continue;
            }
            headTitle.add(header.getName());
            headList.add(headTitle);
            fields.add(header.getFieldName());
        }
        for (String crmPostHead : CRM_POST_HEADS) {
            List<String> headTitle = new ArrayList<>();
            headTitle.add(crmPostHead);
            headList.add(headTitle);
        }
        writeTable.setHead(headList);
        return writeTable;
    }

    /**
     * Fetches the tags of all given details in one query and groups them by task detail id. An
     * empty input or no tags gives an empty map, so callers get null for any detail without tags.
     */
    public Map<Long, List<CustomerUpdateTaskDetailTag>> buildTaskTagMap(List<CustomerUpdateTaskDetail> updateTaskDetails, Long bizId) {
        if (CollectionUtils.isEmpty(updateTaskDetails)) {
            return Maps.newHashMap();
        }
        Set<Long> taskDetailIds = updateTaskDetails.stream()
                .map(CustomerUpdateTaskDetail::getId)
                .collect(Collectors.toSet());
        List<CustomerUpdateTaskDetailTag> updateTaskDetailTags = detailTagMapper.selectByBizIdAndTaskDetailIds(bizId, taskDetailIds);
        if (CollectionUtils.isEmpty(updateTaskDetailTags)) {
            return Maps.newHashMap();
        }
        return updateTaskDetailTags.stream().collect(Collectors.groupingBy( CustomerUpdateTaskDetailTag::getTaskDetailId ));
    }

    /**
     * Produces one cell list per detail in the column order of buildFieldsAndCreateWriteTable: the
     * seven fixed values, the market user name when market_user_id is among fields, one reflected
     * value per remaining field, then the three status cells. Every branch adds exactly one cell
     * per column, including failures, so rows stay aligned with the head.
     */
    public List<List<String>> lineList( List<CustomerUpdateTaskDetail> updateTaskDetails , List<String> fields, Map<Long, List<CustomerUpdateTaskDetailTag>> taskDetailTagMaps, Map<Long, String> userNameById) {
        log.info( "crm customer update export fieldList:{}" , fields  );
        List<List<String>> lineList = new ArrayList<>();
        for (CustomerUpdateTaskDetail detail : updateTaskDetails) {
            List<String> line = new ArrayList<>();

            //填充捆绑信息
            List<CustomerUpdateTaskDetailTag> taskDetailTags = taskDetailTagMaps.get(detail.getId());
            String groupName = "";
            String tagNames = "";
            if (CollectionUtils.isNotEmpty(taskDetailTags)) {
                groupName = taskDetailTags.stream()
                        .map(CustomerUpdateTaskDetailTag::getGroupName )
                        .filter( StringUtils :: isNotBlank)
                        .findFirst().orElse( "" );
                tagNames = taskDetailTags.stream()
                        .map( CustomerUpdateTaskDetailTag :: getTagName )
                        .filter( StringUtils :: isNotBlank )
                        .collect(Collectors.joining(","));
            }
            // The binding user shows the looked-up name when an id is present and found. Otherwise
            // it falls back to the stored identifier.
            String bindingUserName =  detail.getBindingUserIdentifier();
            if (Objects.nonNull(detail.getBindingUserId())) {
                bindingUserName = userNameById.getOrDefault( detail.getBindingUserId(), detail.getBindingUserIdentifier() );
            }
            line.add(detail.getMobile());
            line.add( detail.getCustomerName() );
            line.add(groupName);
            line.add(tagNames);
            line.add(bindingUserName);
            line.add(detail.getStageName());
            line.add(detail.getChannelName());
            // 营销人员列
            for (String cen : CENTER_HEADER) {
                if ( fields.contains( cen ) ) {
                    String marketUserName = detail.getMarketUserName();
                    if (Objects.nonNull( detail.getMarketUserId() )  ) {
                        marketUserName = userNameById.getOrDefault( detail.getMarketUserId(), detail.getMarketUserName() );
                    }
                    line.add(marketUserName);
                }
            }

            // Each remaining field name is read by reflection from the detail object under the
            // same name, such as p12 for a header with fieldName p12.
            for (String field : fields) {
                if (CENTER_HEADER.contains( field )) {
                    continue;
                }
                try {
                    Class<? extends CustomerUpdateTaskDetail> aClass = detail.getClass();
                    // getDeclaredField sees only fields declared on the runtime class itself, not
                    // inherited ones. A name with no such field throws and falls into the catch
                    // below.
                    Field declaredField = aClass.getDeclaredField(field);
                    declaredField.setAccessible(true);
                    Object value = declaredField.get(detail);
                    if (value == null) {
                        line.add("");
                    } else if (value instanceof Integer) {
                        Integer integer = (Integer) value;
                        line.add(String.valueOf(integer));
                    } else if (value instanceof Date) {
                        Date date = (Date) value;
                        // Dates are formatted through DateUtil. Integers and every other type use
                        // String.valueOf.
                        line.add(DateUtil.dateToDateString(date));
                    } else {
                        line.add(String.valueOf(value));
                    }
                } catch (Exception e) {
                    log.error("获取crm 属性失败", e);
                    // A field that cannot be read still yields an empty cell so the row keeps its
                    // column count.
                    line.add("");
                }
            }
            // Unlike the WeWork path, an unknown validate status becomes an empty string rather
            // than null.
            String validateStatus = Optional.ofNullable(ValidateStatusEnum.getDescById( detail.getValidateStatus() )).orElse( "" );
            List<Integer> handlerStatusEnums = Lists.newArrayList();
            handlerStatusEnums.add(CuHandlerStatusEnum.SUCCESS.getValue());
            handlerStatusEnums.add(CuHandlerStatusEnum.FAIL.getValue());
            // The error column prefers the validate failure reason when it is non-blank, otherwise
            // the handle failure reason, which may itself be null.
            String errMsg = Optional.ofNullable(detail.getValidateFailReason()).filter(StringUtils::isNotBlank).orElse(detail.getHandleFailReason());
            String handlerStatus = "";
            if (handlerStatusEnums.contains(detail.getHandleStatus())) {
                handlerStatus = CuHandlerStatusEnum.getDescById(detail.getHandleStatus());
            }

            line.add(validateStatus);
            line.add(handlerStatus);
            line.add(errMsg);
            lineList.add(line);
        }
        return lineList;
    }

    /**
     * A header counts as a business field only when it is non-null, has a non-blank field name,
     * has configType equal to CRM_BUSINESS_TYPE, starts with "p" and is numeric once every "p" is
     * removed.
     */
    public boolean checkFieldIsBusiness(CrmLeadsConfBaseResp header) {
        if (Objects.isNull( header)) {
            return false;
        }
        if (StringUtils.isBlank( header.getFieldName() )) {
            return false;
        }
        if (header.getConfigType() != CRM_BUSINESS_TYPE) {
            return false;
        }
        if (!StringUtils.startsWith( header.getFieldName(), "p" )) {
            return false;
        }
        // StringUtils.remove drops every "p", not just the first. So "p12" becomes "12" and
        // passes, while "pName" becomes "Name" and fails.
        String postField = StringUtils.remove( header.getFieldName(), "p" );
        return NumberUtil.isNumber( postField );
    }
}
