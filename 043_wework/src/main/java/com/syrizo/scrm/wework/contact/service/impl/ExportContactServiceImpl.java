/*
 * Builds contact export files in the background and serves the finished file back. A task is
 * handed to a fixed pool of five threads, where createExportFile counts the matching contact
 * relations, writes them page by page into an Excel sheet, uploads the file and deletes the local
 * copy. queryPageContact fills each exported row from batch lookups plus several per-row queries.
 * The shared ExportTask row is the only link between the two sides: the worker writes its file
 * path, error message and final status, and getExportTaskStatus and getExportFile read that row by
 * its num.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.component.PojoExportExcel;
import com.syrizo.scrm.common.enums.AddWayType;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.contactAnalyse.dto.ChannelInfo;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.follow.dto.FollowRecordInfo;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import com.syrizo.scrm.wework.contact.dto.ExportContactDto;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;
import com.syrizo.scrm.wework.contact.service.ContactMobileService;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contact.service.ExportContactService;
import com.syrizo.scrm.wework.contacttag.service.ContactTagService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("contactExport")
public class ExportContactServiceImpl extends AbstractExportService implements ExportContactService {

    private static final Logger log = LoggerFactory.getLogger(ExportContactServiceImpl.class);

    private static final String EXPORT_DIR = "./exportDir/";

    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;
    @Resource
    private WeworkContactStageMapper weworkContactStageMapper;
    @Resource
    private FollowRecordMapper followRecordMapper;
    @Resource
    private CustomerStageMapper customerStageMapper;
    @Resource
    private ExportTaskMapper exportTaskMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private ContactTagService contactTagService;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private ContactMobileService contactMobileService;
    @Autowired
    private ContactRelationService contactRelationService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;

    /**
     * Five core and five maximum threads with a queue bounded at 200. When all threads are busy
     * and the queue is full, the default ThreadPoolExecutor policy makes execute throw
     * RejectedExecutionException back to the caller of runExportTask.
     */
    private final ExecutorService executeService =
            new ThreadPoolExecutor(
                    5,
                    5,
                    10L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingDeque<>(200),
                    new NamedThreadFactory("ExportFileExecuteService"));

    /**
     * Runs once after injection. It registers the pool for monitoring and creates the export
     * directory relative to the working directory. mkdir creates only the last path element and
     * its result is not checked.
     */
    @Override
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(executeService);
        File fileDir = new File(EXPORT_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
    }

    /**
     * Returns as soon as the task is queued. The outcome is seen only later, through the task row
     * that the worker updates.
     */
    @Override
    public void runExportTask(ExportTask task, ContactRelationParams queryParams) {
        executeService.execute(buildTask(task, queryParams));
    }

    /**
     * Looks the task up by matching an entity that has only num set. Both an empty num and an
     * unknown num raise a PARAM_ERROR BusinessException. getTaskDto from the parent class shapes
     * the reply.
     */
    @Override
    public ExportTaskDto getExportTaskStatus(String num) {
        if (StringUtils.isEmpty(num)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务id不能为空");
        }
        ExportTask exportTask = new ExportTask();
        exportTask.setNum(num);
        exportTask = exportTaskMapper.selectOne(exportTask);
        if (exportTask == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务不存在");
        }
        return getTaskDto(exportTask);
    }

    /**
     * The checks run in order: empty num, unknown task, status 1 (still running), then an empty
     * file path. A task that failed ends with status 2 but no file path, so it is rejected at the
     * last check.
     */
    @Override
    public void getExportFile(String num, HttpServletResponse response) {
        if (StringUtils.isEmpty(num)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务id不能为空");
        }
        ExportTask exportTask = new ExportTask();
        exportTask.setNum(num);
        exportTask = exportTaskMapper.selectOne(exportTask);
        if (exportTask == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务不存在");
        }
        if (exportTask.getStatus() == 1) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务正在进行中");
        }
        if (StringUtils.isEmpty(exportTask.getFilePath())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "获取导出文件失败");
        }

        // BusinessException from the writer is logged and rethrown unchanged. An IOException is
        // logged and replaced by a PARAM_ERROR BusinessException, so callers only ever see
        // BusinessException.
        try {
            PojoExportExcel.writeExportFile(response, exportTask.getFilePath());
        } catch (BusinessException e) {
            log.error("get export file error: ", e);
            throw e;
        } catch (IOException e) {
            log.error("get export file error: ", e);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "获取导出文件失败");
        }
    }

    /**
     * Overrides the parent's JSON-based entry point. It turns the stored query into
     * ContactRelationParams and delegates to the private overload, which does the actual work.
     */
    @Override
    protected Runnable buildTask(ExportTask exportTask, String json) {
        // Parsing the JSON and startExportTask run on the calling thread, before anything is
        // queued. Their exceptions therefore reach the caller, not this task's own handler.
        ContactRelationListParams params = JSON.parseObject(json, ContactRelationListParams.class);
        ContactRelationParams exportParams = contactRelationService.startExportTask(params);

        return buildTask(exportTask, exportParams);
    }

    /**
     * The returned Runnable captures task and queryParams and mutates both when it runs. A single
     * params object must therefore not be shared between two queued tasks.
     */
    private Runnable buildTask(ExportTask task, ContactRelationParams queryParams) {
        return () -> {
            // A null task returns without touching the database, so no status row is written for
            // it.
            if (task == null) {
                log.warn("build task is null");
                return;
            }
            try {
                log.info("run task num: {}", task.getNum());
                // 分页写入excel
                String filePath = createExportFile(queryParams);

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
     * Returns whatever uploadOss returns. It returns null when the written file is not found after
     * finish. The local file is removed in every case.
     */
    private String createExportFile(ContactRelationParams queryParams) {
        createCorpDir(queryParams.getCorpId());
        // 分页查询总数
        int pageSize = 500;
        // 设置查询count
        queryParams.setQueryCount(YnEnum.YES.getValue());
        int total = weworkContactRelationMapper.queryContactRelationCount(queryParams);
        int pages;
        // Ceiling division. With total = 1001: 1001 % 500 = 1, so pages = 2 + 1 = 3. With total =
        // 1000, pages = 2. With total = 0, pages = 0.
        if (total % pageSize == 0) {
            // 整数除
            pages = total / pageSize;
        } else {
            // 有余数
            pages = total / pageSize + 1;
        }
        String filePath = createFilePath(queryParams.getCorpId(), ExportTaskType.CONTACT, null);
        // sheet 名称
        String sheetName = "微信客户";
        PageDto pageDto = queryParams.getPageDto();
        // 传入了分页参数或只有一页时，只查询一次
        if (pageDto != null || pages <= 1) {
            pages = 1;
        }
        ExcelWriter excelWriter = null;
        String url = null;
        try {
            excelWriter = EasyExcel.write(filePath, ExportContactDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetName).build();
            // When pages > 1, each pass builds a fresh PageDto with 1-based page numbers. With 3
            // pages the queries ask for page 1, 2 and 3, each of size 500, and each page is
            // appended to the same sheet in order.
            for (int i = 0; i < pages; i++) {
                if (pages != 1) {
                    // 进行分页查询
                    pageDto = new PageDto();
                    pageDto.setPageSize(pageSize);
                    pageDto.setPageNum(i + 1);
                }
                queryParams.setPageDto(pageDto);
                // 设置查询的不是count
                queryParams.setQueryCount(YnEnum.NO.getValue());
                List<ExportContactDto> pageList = queryPageContact(queryParams);
                excelWriter.write(pageList, writeSheet);
            }
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                // Runs only after finish, so the uploaded file is complete.
                url = uploadOss(queryParams.getCorpId(), file);
            }
        } catch (Exception e) {
            log.error("createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            if (excelWriter != null) {
                excelWriter.finish();
            }
            // The local file is deleted whether or not the upload succeeded, so only the uploaded
            // copy remains.
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }

        return url;
    }

    /**
     * Returns one ExportContactDto per relation row, in query order, and an empty list when the
     * page is empty. Member names, remark mobiles, tags, contacts, timeline logs and plans are
     * fetched once per page. Member number, customer mobiles, channel, stage and follow records
     * are queried once per row.
     */
    private List<ExportContactDto> queryPageContact(ContactRelationParams queryParams) {
        Long bizId = queryParams.getBizId();
        String corpId = queryParams.getCorpId();

        List<ContactRelationDto> list = weworkContactRelationMapper.queryContactRelationList(queryParams);
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }

        List<String> weworkUserIds = list.stream().map(ContactRelationDto::getWeworkUserId).collect(Collectors.toList());
        List<String> contactIds = list.stream().map(ContactRelationDto::getContactId).collect(Collectors.toList());
        // 查询微信用户的名称
        Map<String, String> weworkUserNameMap = weworkUserService.getWeworkUserNameMap(corpId, weworkUserIds);
        // 查询备注手机号
        Map<String, List<String>> remarkMobileMap = contactMobileService.getRemarkMobile(bizId, corpId, weworkUserIds, contactIds);

        // weworkUserId + contactId => weworkTagDto
        Map<String, List<WeworkTagDto>> weworkTagMap = contactTagService.getWeworkTagMap(corpId, weworkUserIds, contactIds);
        // 查询微信联系人列表
        List<WeworkContact> weworkContactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        // toMap keys by contactId, so this map holds one WeworkContact per contact id.
        Map<String, WeworkContact> weworkContactMap = weworkContactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));

        // 时间线日志
        List<WeworkContactLog> contactLogs = weworkContactLogMapper.queryListByContactIds(corpId, contactIds);
        Map<String, List<WeworkContactLog>> contactLogMap = contactLogs.stream().collect(Collectors.groupingBy(WeworkContactLog::getContactId));
        // This stays null when the page has no timeline logs or no plan ids. The row loop then
        // skips plan names and plan types.
        Map<Long, MarketingPlan> planIdMap = null;
        if (CollectionUtils.isNotEmpty(contactLogs)) {
            Set<Long> planIds = contactLogs.stream().map(WeworkContactLog::getPlanId).collect(Collectors.toSet());
            log.info("queryDelExternalCount planIds:{}", planIds);
            if (CollectionUtils.isNotEmpty(planIds)) {
                List<MarketingPlan> planList = marketingPlanMapper.queryByIds(corpId, planIds);
                planIdMap = planList.stream().collect(Collectors.toMap(MarketingPlan::getId, Function.identity()));
            }
        }
        log.info("queryDelExternalCount planIdMap:{}", planIdMap);

        List<ExportContactDto> result = Lists.newArrayList();
        for (ContactRelationDto contactRelationDto : list) {
            ExportContactDto exportContactDto = new ExportContactDto();
            String weworkUserId = contactRelationDto.getWeworkUserId();
            // The member number, not the member id, is the key that the timeline, channel, stage
            // and follow-record queries use for this member.
            String weworkUserNum = weworkUserService.getWeworkUserNumById(corpId, weworkUserId);
            // 客户的微信昵称和 unionId
            WeworkContact weworkContact;
            if ((weworkContact = weworkContactMap.get(contactRelationDto.getContactId())) != null) {
                exportContactDto.setNickname(weworkContact.getName());
                exportContactDto.setUnionId(weworkContact.getUnionid());
            }
            exportContactDto.setAddTime(contactRelationDto.getAddTime());
            String addWayDesc = AddWayType.UNKNOWN.getDesc();
            // Add ways that getType cannot resolve keep the UNKNOWN description.
            if (AddWayType.getType(contactRelationDto.getAddWay()) != null) {
                addWayDesc = AddWayType.getType(contactRelationDto.getAddWay()).getDesc();
            }
            exportContactDto.setAddWayDesc(addWayDesc);
            // Only logs written by this row's member are considered, and the first of them
            // supplies the plan id. A contact added by two members can therefore show a different
            // plan on each member's row.
            if (contactLogMap.containsKey(contactRelationDto.getContactId())) {
                List<WeworkContactLog> contactLogList = contactLogMap.get(contactRelationDto.getContactId());
                List<WeworkContactLog> memberContactLogList = contactLogList.stream().filter(contactLogItem -> contactLogItem.getWeworkUserNum().equals(weworkUserNum)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(memberContactLogList)) {
                    WeworkContactLog contactLog = memberContactLogList.get(0);
                    Long planId = contactLog.getPlanId();
                    if (planIdMap != null && planId != null) {
                        MarketingPlan plan = planIdMap.get(planId);
                        if (plan != null) {
                            exportContactDto.setPlanName(plan.getName());
                            exportContactDto.setPlanTypeDesc(PlanType.get(plan.getType()).getDesc());
                        }
                    }
                }
            }

            exportContactDto.setWeworkUserNickname(weworkUserNameMap.get(weworkUserId));
            exportContactDto.setRemarkName(contactRelationDto.getRemark());
            // 客户手机号list
            List<String> customerMobiles = ccCustomerNumService.getMobilesByContactId(bizId, contactRelationDto.getContactId());
            exportContactDto.setCustomerMobiles(customerMobiles);
            // 备注手机号
            String key = contactRelationDto.getWeworkUserId() + contactRelationDto.getContactId();
            List<String> mobiles = remarkMobileMap.get(key);
            exportContactDto.setRemarkMobiles(mobiles);
            // 标签
            if (CollectionUtils.isNotEmpty(weworkTagMap.get(key))) {
                List<String> tagList = weworkTagMap.get(key).stream().map(WeworkTagDto::getName).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                exportContactDto.setWeworkTags(tagList);
            }
            // 渠道来源
            ChannelInfo channelInfo = weworkContactLogMapper.queryChannelInfo(corpId, weworkUserNum, contactRelationDto.getContactId());
            if (channelInfo != null) {
                exportContactDto.setChannelName(channelInfo.getChannelName());
            }
            WeworkContactStage stageInfo = weworkContactStageMapper.queryContactStage(corpId, contactRelationDto.getContactId(), weworkUserNum);
            if (stageInfo != null) {
                CustomerStage customerStage = null;
                // Statuses 0 and 1 look up the current stageId and export its numeric stage value
                // as text, or null when that value is null. Status 2 uses finalStageId and exports
                // the stage name. Any other status, or a stage that cannot be found, leaves
                // stageValue unset.
                if (stageInfo.getStatus() == 1 || stageInfo.getStatus() == 0) {
                    customerStage = customerStageMapper.queryStageByPrimaryKey(stageInfo.getStageId());
                } else if (stageInfo.getStatus() == 2) {
                    customerStage = customerStageMapper.queryStageByPrimaryKey(stageInfo.getFinalStageId());
                }
                if (customerStage != null) {
                    if (stageInfo.getStatus() == 1 || stageInfo.getStatus() == 0) {
                        exportContactDto.setStageValue(Objects.toString(customerStage.getStageValue(), null));
                    } else if (stageInfo.getStatus() == 2) {
                        exportContactDto.setStageValue(customerStage.getStageName());
                    }
                }
            }
            // 获取跟进记录
            List<FollowRecordInfo> followRecordInfos = followRecordMapper.queryFollowRecordList(corpId, weworkUserNum, contactRelationDto.getContactId());
            // date 格式类似 MM-dd: { content }
            Date lastFollowTime = null;
            // The lookup relies on the list being newest first, so element 0 is taken as the
            // latest follow-up. An empty list leaves lastFollowTime null.
            if (CollectionUtils.isNotEmpty(followRecordInfos)) {
                // 该跟进记录是按照 时间逆序排列的
                lastFollowTime = followRecordInfos.get(0).getFollowTime();
            }
            exportContactDto.setLastFollowTime(lastFollowTime);
            // Each record becomes the month and day in MM-dd form, a colon, a CRLF line break and
            // then the remark. The cell therefore shows the date on one line and the remark text
            // below it.
            List<String> followRecords = followRecordInfos.stream().map(it -> {
                return DateUtil.dateToDateString(it.getFollowTime(), "MM-dd") + ": \r\n" + it.getRemark();
            }).collect(Collectors.toList());
            exportContactDto.setFollowRecords(followRecords);
            // The four combinations of isDeleted and isZombieFans map to the four status labels.
            // Any other value pair leaves addStatusDesc null.
            if (contactRelationDto.getIsDeleted() == 0 && contactRelationDto.getIsZombieFans() == 0) {
                exportContactDto.setAddStatusDesc("正常");
            } else if (contactRelationDto.getIsDeleted() == 0 && contactRelationDto.getIsZombieFans() == 1) {
                exportContactDto.setAddStatusDesc("删除成员");
            } else if (contactRelationDto.getIsDeleted() == 1 && contactRelationDto.getIsZombieFans() == 0) {
                exportContactDto.setAddStatusDesc("被成员删除");
            } else if (contactRelationDto.getIsDeleted() == 1 && contactRelationDto.getIsZombieFans() == 1) {
                exportContactDto.setAddStatusDesc("互相删除");
            }
            result.add(exportContactDto);
        }

        return result;
    }

}
