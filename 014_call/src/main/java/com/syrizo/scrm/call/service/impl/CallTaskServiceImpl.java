/*
 * Runs the life cycle of call tasks for the current tenant (bizId). A manual task spreads
 * customers over named executors. A voice task is dialled by a scheduled batch that posts to an
 * external voice call endpoint. Creating a task writes one CallTask row, one CallTaskDetail row
 * per customer phone and CallTaskUser rows linking users to the task. Later calls such as
 * transfer, re-add, progress and statistics read and rewrite those same three tables. The voice
 * batch shares state through Redis (a per-tenant pause key and a per-tenant daily limited-phone
 * set) and through a distributed lock per detail. Excel import, audio conversion and phone-batch
 * helpers produce the customer lists and voice URLs that task creation consumes.
 */
package com.syrizo.scrm.call.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.dto.resp.CallTaskRespDto;
import com.syrizo.scrm.call.enums.StatusEnum;
import com.syrizo.scrm.call.enums.VoiceCallStatusEnum;
import com.syrizo.scrm.call.service.CallCommonService;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.call.utils.CustomerAllocateUtil;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.enums.NoticeType;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.enums.voicecall.VoiceContentTypeEnum;
import com.syrizo.scrm.common.enums.voicecall.VoiceMaterialTypeEnum;
import com.syrizo.scrm.common.excel.ExcelHeader;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.CachePhoneService;
import com.syrizo.scrm.common.service.CustomerDetailSupportService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.NoticeService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.req.AddNoticeReq;
import com.syrizo.scrm.common.service.dto.req.notice.NoticeExtendParam;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.utils.BackendExcelUtils;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.biz.dto.BizListDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryParams;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskCriteria;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.entity.CallTaskDetailCriteria;
import com.syrizo.scrm.dal.call.entity.CallTaskUser;
import com.syrizo.scrm.dal.call.entity.CallTaskUserCriteria;
import com.syrizo.scrm.dal.call.entity.CallVoiceMaterial;
import com.syrizo.scrm.dal.call.entity.SmsNoticeContent;
import com.syrizo.scrm.dal.call.entity.VoiceContent;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskUserMapper;
import com.syrizo.scrm.dal.call.mapper.CallVoiceMaterialMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.remind.service.RemindService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 人工外呼（任务）业务逻辑
 *
 */
@Service
public class CallTaskServiceImpl extends CallCommonService implements CallTaskService {
    /**
     * Logger shared by the request methods and by the voice batch workers; the batch lines carry a
     * fixed bracketed tag so one scheduler run can be followed across worker threads.
     */
    private static final Logger log = LoggerFactory.getLogger(CallTaskServiceImpl.class);

    /**
     * Only the first sheet row is a header; parseExcel subtracts this from the physical row count
     * both for the size limit and for the number of data rows it must walk.
     */
    private static final int HEADER_ROWS = 1;
    /**
     * Upper bound on data rows per import, checked before any row is read. A sheet with 5001
     * physical rows (header plus 5000 data rows) passes, while 5002 is rejected.
     */
    private static final int MAX_ROWS = 5000;
    /**
     * Exact text the first header cell must hold; any other value, including extra spaces or
     * different brackets, makes parseExcel reject the whole file.
     */
    private static final String HEADER_FIRST_CELL_STR = "手机号（必填）";
    /**
     * Relative working directory for temporary files from Excel import and audio conversion; it
     * resolves against the process working directory and is created on demand before each write.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/call";

    /**
     * <pre>
     * 添加外呼任务后给　执行成员提醒的消息内容
     * String.format(REMIND_STR, "创建人", "任务名称", "客户数");
     * </pre>
     */
    private final String REMIND_STR = "【人工外呼】任务通知\n [%s]创建下发了'%s'任务，您被分配到客户%s人，";
    /**
     * Notice templates are filled with String.format(template, creator, task name, customer
     * count). The REMIND_* texts go to the WeCom-style reminder via remindService. The NOTICE_*
     * texts go to the in-app notice via noticeService. NOTICE_STR ends with a comma so a plan-time
     * suffix can follow, whereas NOTICE_STR4 ends the sentence for tasks without a plan time.
     */
    private final String NOTICE_STR = " [%s]创建下发了'%s'任务，您被分配到客户%s人，";
    private final String NOTICE_STR4 = " [%s]创建下发了'%s'任务，您被分配到客户%s人。";
    /**
     * Suffix for reminders when a plan completion time exists; its single placeholder takes the
     * time formatted as yyyy-MM-dd HH:mm.
     */
    private final String REMIND_STR1 = "计划完成时间是%s，请登陆示例SCRM进行查看。";
    /**
     * Suffix for reminders when the task has no plan completion time.
     */
    private final String REMIND_STR2 = "请登陆示例SCRM进行查看。";
    /**
     * Plan-time suffix for the in-app notice message; it starts on a new line and has the same
     * placeholder as REMIND_STR1.
     */
    private final String REMIND_STR3 = "\n计划完成时间是%s。";

    /**
     * Object storage client used only by convertFile to upload the converted audio and return its
     * URL.
     */
    @Autowired
    private AliyunOss aliyunOss;

    @Autowired
    private CallTaskMapper callTaskMapper;
    @Autowired
    private CallTaskUserMapper callTaskUserMapper;
    @Autowired
    private CallTaskDetailMapper callTaskDetailMapper;
    @Autowired
    private CallMemberMapper callMemberMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private CachePhoneService cachePhoneService;
    @Autowired
    private RemindService remindService;
    @Autowired
    private SettingService settingService;
    @Autowired
    private PackageMapper packageMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private BjyPartnerService bjyPartnerService;

    /**
     * Endpoint passed to bjyPartnerService.bjyPost for each voice call in executeVoiceTask.
     */
    @Value("${app.call.voiceCallUrl}")
    private String voiceCallUrl;
    /**
     * Timeout in minutes after a detail's execute time (or its create time when that is null)
     * beyond which the batch marks the detail TIMEOUT instead of calling. For example, 30 gives
     * 30*60*1000 = 1,800,000 ms.
     */
    @Value("${app.call.voiceCallTimeout}")
    private Integer voiceCallTimeout;
    /**
     * Distributed lock keyed per tenant and detail so that overlapping batch runs cannot dial the
     * same detail twice.
     */
    @Autowired
    private DistributedLock lock;
    @Resource
    private CallRecordMapper callRecordMapper;
    @Resource
    private CallVoiceMaterialMapper callVoiceMaterialMapper;

    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    /**
     * Prefix of a per-tenant Redis set holding phones that the provider refused for the day; the
     * full key is the prefix plus bizId, and the set expires at the end of the day.
     */
    private static final String VOICE_TASK_LIMIT_PHONES_KEY = "voiceTaskLimitPhones:";

    /**
     * Prefix of a per-tenant Redis key whose presence pauses the voice batch for that tenant; it
     * is written with a one-minute TTL when the provider answers with its concurrency-limit code.
     */
    private static final String VOICE_TASK_SPEED_LIMIT_SLEEP_KEY = "voiceTaskSpeedLimitSleep:";
    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Resource
    private SmsTemplateMapper smsTemplateMapper;

    @Autowired
    private CrmLeadsService crmLeadsService;

    @Autowired
    private NoticeService noticeService;
    @Autowired
    private CustomerDetailSupportService customerDetailSupportService;
    @Autowired
    private ScrmBizService scrmBizService;

    /**
     * Pool sizing follows the CPU count, so on an 8-core host the core size is 8 and the maximum
     * is 16.
     */
    private int size = Runtime.getRuntime().availableProcessors();
    /**
     * Worker pool for executeVoiceTask, one submitted job per tenant. Threads above the core size
     * retire after 10 idle seconds. The queue holds 1000 jobs; when it is full, CallerRunsPolicy
     * runs the job on the scheduler's own thread, which slows the scheduler down instead of
     * dropping the tenant.
     */
    private ExecutorService executeVoiceTaskService= new ThreadPoolExecutor(size,
            size * 2,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(1000),
                    new NamedThreadFactory("executeVoiceTaskService"),
                    new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Constructor injection fills fields inherited from CallCommonService, which getManageUserIds
     * and the other shared helpers read; the remaining dependencies come from field injection.
     */
    public CallTaskServiceImpl(UserRoleCommonService userRoleCommonService, ScrmUserService scrmUserService, NodeService nodeService) {
        this.userRoleCommonService = userRoleCommonService;
        this.scrmUserService = scrmUserService;
        this.nodeService = nodeService;
    }

    /**
     * Lists tasks for the tenant. Manual or untyped queries are narrowed to the creators
     * (nodeId/userId) and executors (memberNodeId/memberUserId) visible to the current user. Voice
     * queries are narrowed only by creator, because voice details have no executor. When paging is
     * requested, the total count is written into the request's PageDto.
     */
    @Override
    public List<CallTaskRespDto> list(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateListParams(currentUser);
        Long bizId = currentUser.getBizId();

        log.info("task list reqDto:{}, bizId:{}", reqDto, bizId);
        CallTaskQueryParams params = reqDto.to(bizId);
        // A null type takes the manual branch, so an untyped query also applies the member filter.
        if (reqDto.getType() == null || CallTypeEnum.VOICE.getValue()!=reqDto.getType()) {
            Collection<Long> userIds = getManageUserIds(bizId, reqDto.getNodeId(), reqDto.getUserId());
            Collection<Long> memberUserIds = getManageUserIds(bizId, reqDto.getMemberNodeId(), reqDto.getMemberUserId());
            params.setUserIds(userIds);
            params.setMemberIds(memberUserIds);
        } else if(CallTypeEnum.VOICE.getValue()==reqDto.getType()){
            if (CallTypeEnum.VOICE.getValue()==reqDto.getType()) {
                Collection<Long> userIds = getManageUserIds(bizId, reqDto.getNodeId(), reqDto.getUserId());
                params.setUserIds(userIds);
            }
        }
        params.setType(reqDto.getType());
        log.info("task list params:{}", params);
        // The mapper reads paging, filters and the type set just above from params, so every
        // setter must run before this query.
        List<CallTask> tasks = callTaskMapper.queryList(params);
        List<CallTaskRespDto> resultList = new ArrayList<>();
        if (params.getPageDto() != null) {
            params.getPageDto().setCount(callTaskMapper.queryCount(params));
            params.getPageDto().setCurPageCount(resultList.size());
        }
        if (!CollectionUtils.isEmpty(tasks)) {
            for (CallTask task : tasks) {
                resultList.add(CallTaskRespDto.from(task));
            }
        }
        return resultList;
    }

    /**
     * Plain lookup by primary key with no tenant check; it returns null when the id does not
     * exist.
     */
    @Override
    public CallTask taskInfo(Long taskId) {
       return callTaskMapper.selectByPrimaryKey(taskId);
    }

    /**
     * Builds the task picker for the current user. Tasks are limited to those the user created,
     * and for a non-voice type also to those the user is a member of. For voice tasks whose
     * content refers to a material by number, the material's text or URL is copied into the
     * response JSON so callers see the actual content; the stored task is not changed.
     */
    @Override
    public List<CallTaskRespDto> taskOption(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateOptionParams(currentUser);
        Long bizId = currentUser.getBizId();
        Long id = currentUser.getId();

        log.info("task option reqDto:{}, bizId:{}", reqDto, bizId);
        CallTaskQueryParams params = reqDto.to(bizId);

        // A null type skips the member filter and only the creator filter applies, unlike in
        // list(), where null is handled like manual.
        if (reqDto.getType() != null && CallTypeEnum.VOICE.getValue() != reqDto.getType()) {
            params.setMemberIds(Lists.newArrayList(id));
        }
        params.setUserIds(Lists.newArrayList(id));

        List<CallTask> taskList = callTaskMapper.queryList(params);
        List<CallTaskRespDto> respDtoList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(taskList)) {
            for (CallTask task : taskList) {
                // 任务基础信息
                CallTaskRespDto from = CallTaskRespDto.from(task);
                respDtoList.add(from);
                // 解析此任务的语音外呼内容
                VoiceContent voiceContent = JSON.parseObject(task.getVoiceContent(), VoiceContent.class);
                // Tasks without voice content (manual tasks) parse to null and keep the voice
                // content the response already has.
                if(voiceContent!=null){
                    VoiceContentTypeEnum voiceContentTypeEnum = VoiceContentTypeEnum.get(voiceContent.getVoiceContentType());
                    // 若语音外呼内容是通过语音素材编号填的，则要展示完整语音内容
                    if(VoiceContentTypeEnum.VOICE_MATERIAL_ID.equals(voiceContentTypeEnum)){
                        // The material is looked up by its num, which is what VoiceContent stores
                        // as voiceMaterialId. If no material matches, the response keeps the raw
                        // id.
                        CallVoiceMaterial select = new CallVoiceMaterial();
                        select.setNum(voiceContent.getVoiceMaterialId());
                        CallVoiceMaterial callVoiceMaterial = callVoiceMaterialMapper.selectOne(select);
                        if(callVoiceMaterial != null){
                            VoiceMaterialTypeEnum materialType = VoiceMaterialTypeEnum.get(callVoiceMaterial.getType());
                            if(VoiceMaterialTypeEnum.TEXT.equals(materialType)){
                                voiceContent.setVoiceContent(callVoiceMaterial.getContent());
                            } else if(VoiceMaterialTypeEnum.VOICE.equals(materialType)){
                                voiceContent.setVoiceUrl(callVoiceMaterial.getContent());
                            }
                            // The response gets a re-serialised VoiceContent that now holds both
                            // the material id and the resolved content.
                            from.setVoiceContent(JSON.toJSONString(voiceContent));
                        }
                    }
                }
            }
        }
        return respDtoList;
    }

    /**
     * Returns task details (one row per customer) with call state, the daily-limit flag and
     * enriched customer data. It returns an empty list if the task does not exist, or if a voice
     * task is queried with a userId filter, since voice details all carry user -1. Transfer and
     * phone-batch methods call this with selectMode 1 to reuse the same filters over all matching
     * rows.
     */
    @Override
    public List<CallTaskRespDto> detail(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateDetailParams(currentUser);
        Long bizId = currentUser.getBizId();
        log.info("detail reqDto:{}, bizId:{}", reqDto, bizId);
        //查询本次任务
        CallTask callTask  = callTaskMapper.selectByPrimaryKey(reqDto.getCallTaskId());
        if (callTask == null) {
            return Collections.emptyList();
        }
        //  语音外呼无法查看本人明细
        if (CallTypeEnum.VOICE.getValue() == callTask.getType() && StringUtils.isNotBlank(reqDto.getUserId())) {
            // Voice details are owned by user -1, so a per-user filter could never match and the
            // query is skipped.
            return Collections.emptyList();
        }
        
        // Paging and filter fields come from the request; only manual tasks are narrowed to the
        // users the current user can manage.
        CallTaskQueryParams params = reqDto.to(bizId);
        if (callTask.getType() == null || CallTypeEnum.VOICE.getValue()!=callTask.getType()) {
            Collection<Long> userIds = getManageUserIds(bizId, reqDto.getNodeId(), reqDto.getUserId());
            params.setUserIds(userIds);
        }
        List<CallTaskDetail> taskDetails = callTaskDetailMapper.queryList(params);
        List<CallTaskRespDto> resultList = new ArrayList<>();

        // 是否手机号脱敏
        String paramValue = settingService.getSettingDetail(bizId, SettingEnum.MOBILE_ENCRYPT.getName());
        // Masking is on only when the tenant setting is exactly the string "1"; a missing setting
        // or any other value leaves phones unmasked.
        boolean mobileEncrypt = false;
        if (paramValue != null && paramValue.equals("1")) {
            mobileEncrypt = true;
        }
        //根据查询条件判断是否需要脱敏  若是明细选择则不脱敏
        if(!ObjectUtils.isEmpty(reqDto.getSelectMode()) && 1 == reqDto.getSelectMode()){
            // With selectMode 1 the caller is selecting rows for a bulk action such as transfer or
            // a phone batch, so phones are passed through unmasked.
            mobileEncrypt = false;
        }

        // Raw phones are collected before any masking so customer enrichment can match on the real
        // numbers.
        List<String> mobiles = taskDetails.stream().map(CallTaskDetail::getPhone).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(taskDetails)) {
            for (CallTaskDetail taskDetail : taskDetails) {
                String customerPhone = taskDetail.getPhone();
                // The task type is passed so the DTO can map voice-specific status fields.
                CallTaskRespDto respDto = CallTaskRespDto.from(taskDetail, mobileEncrypt,callTask.getType());

                // One Redis set lookup per row; a phone appears as limited (1) only while it is in
                // today's refused set for this tenant.
                respDto.setIsLimit(judgePhoneIsLimit(currentUser.getBizId(), taskDetail.getPhone()) ? 1 : 0);
                respDto.setPhone(customerPhone);
                resultList.add(respDto);
            }
            // 补充客户信息
            customerDetailSupportService.setCustomerDetailParams(bizId, mobiles, resultList);
        }
        // The total count uses the same params as the page query, so it reflects all matching rows
        // and not just this page.
        if (params.getPageDto() != null) {
            params.getPageDto().setCount(callTaskDetailMapper.queryCount(params));
            params.getPageDto().setCurPageCount(resultList.size());
        }
        return resultList;
    }

    /**
     * Creates a task or adds customers to an existing one inside one transaction, so a failure
     * rolls back every row written here. Customers come from the request, or from the phone cache
     * by batchId when the request list is empty. Names are cut to 20 characters and each phone
     * must pass MobileUtils.isPhone, otherwise an IllegalArgumentException aborts the whole call.
     * With no task id a new manual or voice task is built; with a task id the customers are merged
     * into that task. The returned id is the new or the given task id.
     */
    @Override
    @Transactional
    public Long create(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateAddParams(currentUser);
        log.info("save task: {}", reqDto);
        List<CustomerDto> customers = reqDto.getCustomers();
        if (CollectionUtils.isEmpty(customers)) {
            // The cached list is used when the request carries only a batch id, as produced by
            // phoneBatchId.
            customers = cachePhoneService.getCustomer(reqDto.getBatchId());
        }
        // Names are truncated in place, so a 25-character name keeps its first 20 characters in
        // the stored detail.
        for (CustomerDto customer : customers) {
            String name = customer.getName();
            if (StringUtils.isNotBlank(name) && name.length() > 20) {
                customer.setName(name.substring(0, 20));
            }
            Preconditions.checkArgument(MobileUtils.isPhone(customer.getPhone()), "手机号不规范");
        }
        Long callTaskId = reqDto.getCallTaskId();

        // Ratio mode (allocMode 1) needs one weight per executor, for example userIds [a, b] with
        // allocRatio [3, 1]. This is checked only for new tasks, because existing tasks reuse the
        // stored ratio.
        if (callTaskId == null && reqDto.getAllocMode()==1) {
            Preconditions.checkArgument(!CollectionUtils.isEmpty(reqDto.getAllocRatio()), "分配比重不能为空");
            Preconditions.checkArgument(reqDto.getUserIds().size() == reqDto.getAllocRatio().size(), "目标与分配比重不一致");
        }

        // A type that matches neither MANUAL nor VOICE falls through both branches and writes
        // nothing.
        CallTypeEnum callTypeEnum = CallTypeEnum.get(reqDto.getType());
        if (ObjectUtils.isEmpty(callTaskId)) {
            if (CallTypeEnum.MANUAL.equals(callTypeEnum)){
                callTaskId = createNewManualTask(reqDto, currentUser, customers);
            }else if (CallTypeEnum.VOICE.equals(callTypeEnum)){
                callTaskId = createNewVoiceTask(reqDto, currentUser, customers);
            }

        } else {
            if(CallTypeEnum.MANUAL.equals(callTypeEnum)){
                addExistManualTask(reqDto, currentUser, customers, callTaskId);
            }else if (CallTypeEnum.VOICE.equals(callTypeEnum)){
                addExistVoiceTask(reqDto, currentUser, customers, callTaskId);
            }

        }
        return callTaskId;
    }

    /**
     * Exports the same rows detail() returns (paged if the request is paged) as a spreadsheet
     * written to the response. Any export failure is logged and swallowed, so the client may
     * receive an incomplete response without an error status.
     */
    @Override
    public void detailExport(CallTaskReqDto reqDto, HttpServletResponse response) {
        List<CallTaskRespDto> detail = this.detail(reqDto);

        try {
            BackendExcelUtils.doListToExcel(response, detail, buildExportHeader(), "语音消息导出", "语音消息导出");
        } catch (Exception e) {
            log.error("detailExport error", e);
        }
    }

    /**
     * Each header maps a CallTaskRespDto property name to a column title; the createTime column
     * uses a date-time pattern. Order here is column order in the file.
     */
    private List<ExcelHeader> buildExportHeader() {
        List<ExcelHeader> headers = Lists.newArrayList();
        headers.add(new ExcelHeader("customerName", "客户名称"));
        headers.add(new ExcelHeader("customerPhone", "手机号"));
        headers.add(new ExcelHeader("callCount", "通话次数"));
        headers.add(new ExcelHeader("createTime", "最新通话时间", "yyyy-MM-dd HH:mm:ss"));
        headers.add(new ExcelHeader("voiceTaskStatusStr", "最新通话状态"));
        headers.add(new ExcelHeader("calledSuccessCount", "最新通话时长"));
        return headers;
    }

    /**
     * Re-adds customers to an existing voice task. Phones already in the task are reset to
     * not-executed with their round number raised by one, so the batch dials them again. New
     * phones are inserted as fresh details owned by user -1. Finally the task's name, plan time
     * and voice progress are refreshed.
     */
    private void addExistVoiceTask(CallTaskReqDto reqDto, CurrentUserInfo currentUser, List<CustomerDto> customers, Long callTaskId) {
        List<String> phones = customers.stream().map(CustomerDto::getPhone).collect(Collectors.toList());
        log.info("addExistVoiceTask phones : {}",phones);
        // An empty customer list returns before any write, so name and plan time are not updated
        // either.
        if(CollectionUtils.isEmpty(phones)){
            return;
        }

        // 先看一下明细表里有无已创建的客户，若有，则将其对应的语音外呼状态改为待执行及轮次+1
        //  查库 已存在的明细
        List<CallTaskDetail> existDetails = callTaskDetailMapper.queryByTaskIdAndPhones(callTaskId, phones);
        // existPhones is used later to split the request into re-queued and new phones.
        List<String> existPhones = existDetails.stream().map(CallTaskDetail::getPhone).collect(Collectors.toList());

        // 批量修改明细状态
        List<CallTaskDetail> batchUpdateList = new ArrayList<>();
        Date now = new Date();
        // Each re-queued detail gets status NOT_EXECUTE, round +1 and a cleared apiCallId, which
        // detaches it from the previous call session. Its execute time becomes the plan time, or
        // now when none is given, so the batch picks it up once that time has passed.
        for(CallTaskDetail detail : existDetails){
            Integer voiceTaskVersion = detail.getVoiceTaskVersion();

            detail.setUpdateBy(currentUser.getId());
            detail.setUpdateTime(now);
            detail.setVoiceTaskExecuteTime(reqDto.getPlanCompleteTime()==null? now : reqDto.getPlanCompleteTime());
            detail.setVoiceTaskStatus(VoiceCallStatusEnum.NOT_EXECUTE.getValue());
            detail.setVoiceTaskVersion(voiceTaskVersion+1);
            detail.setApiCallId(null);
            batchUpdateList.add(detail);
        }
        // The batch update runs only when at least one phone already existed.
        if (!CollectionUtils.isEmpty(batchUpdateList)) {
            callTaskDetailMapper.batchUpdateByAgainAddVoiceTask(batchUpdateList);
        }
        // 将已经存在的客户去除，再把本次新添的加入
        phones.removeAll(existPhones);
        // 需要新建的客户
        if (!CollectionUtils.isEmpty(phones)) {

            // Phone-to-customer map for names of new details. A phone listed twice in customers
            // makes toMap throw IllegalStateException, which rolls back the transaction opened in
            // create.
            Map<String, CustomerDto> collect = customers.stream().collect(Collectors.toMap(CustomerDto::getPhone, Function.identity()));
            log.info("addExistVoiceTask collect : {}",collect);
            List<CallTaskDetail> list = new ArrayList<>();
            for (String phone : phones) {
                CallTaskDetail detail = new CallTaskDetail();
                detail.setNum(idGen.getNum());
                detail.setBizId(currentUser.getBizId());
                detail.setCorpId(currentUser.getCorpId());
                detail.setName(collect.get(phone).getName());
                detail.setPhone(phone);
                detail.setCallTaskId(callTaskId);
                // Voice details are not assigned to an executor; -1 with an empty name marks the
                // task-level owner, the same as in createNewVoiceTask.
                detail.setUserId(-1L);
                detail.setUserName("");
                detail.setCreateBy(currentUser.getId());
                detail.setCreateTime(now);
                detail.setUpdateBy(currentUser.getId());
                detail.setUpdateTime(now);
                detail.setCallCount(0);
                detail.setCallSuccessCount(0);
                detail.setVoiceTaskExecuteTime(reqDto.getPlanCompleteTime()==null? now : reqDto.getPlanCompleteTime());
                detail.setVoiceTaskStatus(VoiceCallStatusEnum.NOT_EXECUTE.getValue());
                list.add(detail);
            }
            callTaskDetailMapper.batchInsert(list);
        }
        // Progress is recomputed after the resets, so re-queued details lower it. For example, 10
        // details with 6 executed, 2 of which are re-added, become 4/10 = 0.4.
        callTaskMapper.updateByPrimaryKeySelective(CallTask.builder()
                .id(callTaskId)
                .planCompleteTime(reqDto.getPlanCompleteTime())
                .name(reqDto.getName())
                .progress(getProgressByVoice(callTaskId))
                .updateTime(new Date())
                .build());
    }

    /**
     * Builds a new voice task. Validation runs again with the logged-in user, so direct callers of
     * this public method are also checked. The optional SMS notice must reference a template of
     * this tenant. The request's single content string is stored in the field that matches its
     * content type. One detail is inserted per customer with status NOT_EXECUTE, and one
     * CallTaskUser row links the creator. The generated task id is returned.
     */
    @Override
    public Long createNewVoiceTask(CallTaskReqDto reqDto, CurrentUserInfo currentUser, List<CustomerDto> customers) {
        reqDto.validateAddParams(LoginUtils.getCurrentUser());

        // 处理短信信息
        SmsNoticeContent smsNoticeContent = null;
        // smsNotice 1 enables the SMS notice; the template must exist with this id for the current
        // tenant, otherwise an IllegalArgumentException is thrown.
        if(reqDto.getSmsNotice()==1){
            // 校验模板是否存在
            SmsTemplate template = SmsTemplate.builder()
                    .id(reqDto.getSmsId()).bizId(currentUser.getBizId())
                    .build();
            SmsTemplate smsTemplate = smsTemplateMapper.selectOne(template);
            Preconditions.checkArgument(smsTemplate != null, "短信提醒模板id不存在");

            smsNoticeContent = new SmsNoticeContent();
            smsNoticeContent.setSmsNoticeType(reqDto.getSmsNoticeType());
            smsNoticeContent.setSmsId(reqDto.getSmsId());
        }

        // The same request field holds text, a voice URL or a material number; the content type
        // decides which VoiceContent field receives it, and the other fields stay null.
        VoiceContentTypeEnum voiceContentTypeEnum = VoiceContentTypeEnum.get(reqDto.getVoiceContentType());
        VoiceContent voiceContent = new VoiceContent();
        voiceContent.setVoiceContentType(voiceContentTypeEnum.getValue());
        // 按语音外呼内容类型只设置对应字段，其余字段为null
        if( voiceContentTypeEnum.equals(VoiceContentTypeEnum.TEXT)){
            voiceContent.setVoiceContent(reqDto.getVoiceContent());
        } else if(voiceContentTypeEnum.equals(VoiceContentTypeEnum.VOICE_URL)){
            voiceContent.setVoiceUrl(reqDto.getVoiceContent());
        } else if(voiceContentTypeEnum.equals(VoiceContentTypeEnum.VOICE_MATERIAL_ID)){
            voiceContent.setVoiceMaterialId(reqDto.getVoiceContent());
        }

        // The task gets a fresh num from idGen, and the voice content is embedded in the entity
        // built from the request.
        CallTask callTask = reqDto.backwardByVoice(currentUser, idGen.getNum(), voiceContent);
        callTask.setSmsNotice(reqDto.getSmsNotice());
        if(smsNoticeContent!=null){
            callTask.setSmsNoticeContent(JSON.toJSONString(smsNoticeContent));
        }
        log.info("createNewVoiceTask, insert callTask, callTask:{}", callTask);
        // insertSelective must set the task id, since the details and the task-user row below read
        // callTask.getId().
        callTaskMapper.insertSelective(callTask);
        // 语音外呼的客户不分配执行人，user_id 为 -1，user_name 为 ''
        List<CallTaskDetail> list = new ArrayList<>();
        Date now = new Date();
        for (CustomerDto customerDto : customers) {
            CallTaskDetail detail = new CallTaskDetail();
            detail.setNum(idGen.getNum());
            detail.setBizId(currentUser.getBizId());
            detail.setCorpId(currentUser.getCorpId());
            detail.setName(customerDto.getName());
            detail.setPhone(customerDto.getPhone());
            detail.setCallTaskId(callTask.getId());
            detail.setUserId(-1L);
            detail.setUserName("");
            detail.setCreateBy(currentUser.getId());
            detail.setCreateTime(now);
            detail.setUpdateBy(currentUser.getId());
            detail.setUpdateTime(now);
            detail.setCallCount(0);
            detail.setCallSuccessCount(0);
            // Without a plan time the execute time is now, so the next batch run can dial
            // immediately; with a future plan time the batch waits until then.
            detail.setVoiceTaskExecuteTime(reqDto.getPlanCompleteTime()==null? now : reqDto.getPlanCompleteTime());
            detail.setVoiceTaskStatus(VoiceCallStatusEnum.NOT_EXECUTE.getValue());
            list.add(detail);
        }
        if (!CollectionUtils.isEmpty(list)) {
            callTaskDetailMapper.batchInsert(list);
        }

        // One CallTaskUser row for the creator gives voice tasks a task-user link even though no
        // executor is assigned.
        CallTaskUser callTaskUser = new CallTaskUser();
        callTaskUser.setNum(idGen.getNum());
        callTaskUser.setBizId(currentUser.getBizId());
        callTaskUser.setCorpId(currentUser.getCorpId());
        callTaskUser.setCallTaskId(callTask.getId());
        callTaskUser.setUserId(callTask.getCreateBy());
        callTaskUser.setCreateBy(callTask.getCreateBy());
        callTaskUser.setCreateTime(now);
        // updateBy -1 on the task-user row, while createBy is the task creator.
        callTaskUser.setUpdateBy(-1L);
        callTaskUser.setUpdateTime(now);
        callTaskUserMapper.insert(callTaskUser);
        return callTask.getId();
    }

    /**
     * Adds customers to an existing manual task. Phones already in the task are ignored, and only
     * new customers are allocated, using the task's stored ratio and users when a ratio exists,
     * otherwise the task's current CallTaskUser users. The allocator receives the existing details
     * and the CRM binding of each phone. Only newly built details are inserted, after which name,
     * plan time and progress are refreshed.
     */
    private void addExistManualTask(CallTaskReqDto reqDto, CurrentUserInfo currentUser, List<CustomerDto> customers, Long callTaskId) {
        List<CallTaskDetail> callTaskDetails = callTaskDetailMapper
                .select(CallTaskDetail.builder().callTaskId(callTaskId).build());
        /*已有的客户手机号*/
        List<String> phones = callTaskDetails.stream().map(CallTaskDetail::getPhone)
                .collect(Collectors.toList());
        /*已分配的用户id */
        List<Long> detailUserIds = callTaskDetails.stream().map(CallTaskDetail::getUserId)
                .collect(Collectors.toList());
        /*可分配的用户userIds*/
        List<CallTaskUser> callTaskUsers = callTaskUserMapper
                .select(CallTaskUser.builder().callTaskId(callTaskId).build());
        // These are the users currently linked to the task; they become the allocation targets
        // when the task has no stored ratio.
        List<Long> userIds = callTaskUsers.stream().map(CallTaskUser::getUserId)
                .collect(Collectors.toList());
        /*任务信息*/
        CallTask callTask = callTaskMapper.selectByPrimaryKey(callTaskId);
        List<Long> allocatedUser;
        if (detailUserIds.size() == userIds.size()) {
            allocatedUser = Lists.newArrayList();
        }else if(detailUserIds.size() < userIds.size()){
            // 客户太少 优先分配未分配的用户
            allocatedUser = detailUserIds;
        }else {
            // 客户太多, 需要优先分配已经分配的用户
            Map<Long, Integer> userMap = Maps.newTreeMap();
            for (Long detailUserId : detailUserIds) {
                if (!userMap.containsKey(detailUserId)) {
                    userMap.put(detailUserId, 1);
                } else {
                    userMap.put(detailUserId, userMap.get(detailUserId) + 1);
                }
            }
            // 转换成list
            List<Map.Entry<Long, Integer>> list = new ArrayList<>(userMap.entrySet());
            // 排序
            Collections.sort(list, (o1, o2) -> {
                return -o1.getValue().compareTo(o2.getValue());
            });
            int index = detailUserIds.size() % userIds.size();
            allocatedUser = list.subList(0, index).stream().map(Map.Entry::getKey).collect(Collectors.toList());
        }
        // Existing details are converted to CustomerDto and the new customers are appended; this
        // combined list is built here but only realCustomer is handed to the allocator below.
        List<CustomerDto> customerDtoList = callTaskDetails.stream().map(callTaskDetail -> {
            CustomerDto
                    customerDto = new CustomerDto();
            BeanUtils.copyProperties(callTaskDetail, customerDto);
            return customerDto;
        }).collect(Collectors.toList());
        List<CustomerDto> realCustomer = Lists.newArrayList();
        // Duplicate checks are by exact phone string against the task's existing phones.
        for (CustomerDto customer : customers) {
            if (!phones.contains(customer.getPhone())) {
                customerDtoList.add(customer);
                realCustomer.add(customer);
            }
        }
        // When every requested phone is already in the task, nothing is written and name and plan
        // time stay unchanged.
        if (!CollectionUtils.isEmpty(realCustomer)) {
            log.info("addExistManualTask realCustomer: {}", realCustomer);
            List<Integer> allocRatio = Lists.newArrayList();
            // Stored ratio and users are comma-separated strings in matching order. For example,
            // ratio "2,1" with users "11,12" gives weights [2, 1] for users [11, 12]. rate2Num
            // then turns the weights into per-user counts for the new customers only.
            if (StringUtils.isNotBlank(callTask.getAllocRatio())) {
                // A non-numeric entry makes Integer.valueOf throw, which rolls back the
                // surrounding transaction.
                List<String> tmps = Splitter.on(",").splitToList(callTask.getAllocRatio());
                for (String tmp : tmps) {
                    allocRatio.add(Integer.valueOf(tmp));
                }
                allocRatio = CustomerAllocateUtil.rate2Num(allocRatio, realCustomer);
                log.info("addExistManualTask allocRatio: {}", allocRatio);
                // With a ratio present, the allocation targets switch from the task's linked users
                // to the stored ratio users, so the counts line up with the weights.
                userIds = Lists.newArrayList();
                List<String> users = Splitter.on(",").splitToList(callTask.getAllocUser());
                for (String user : users) {
                    userIds.add(Long.valueOf(user));
                }
            }

            // The CRM binding lookup returns phone to bound user, which the allocator can use to
            // keep a customer with its bound owner.
            Map<String, Long> phoneBindUserMap = getPhoneBindUserMap(currentUser.getBizId(), realCustomer, userIds);
            CustomerAllocateUtil customerAllocateUtil = new CustomerAllocateUtil(callTaskDetails, userMapper, idGen, phoneBindUserMap);
            List<CallTaskDetail> callTaskDetailList = customerAllocateUtil.allocate(callTask.getAllocMode(), realCustomer,
                    userIds, allocRatio, currentUser, callTaskId, null);
            // Only details that have no id yet are inserted, so details that already existed in
            // the task are not written a second time.
            callTaskDetailList = callTaskDetailList.stream().filter(callTaskDetail -> ObjectUtils.isEmpty(callTaskDetail.getId())).collect(Collectors.toList());
            callTaskDetailMapper.batchInsert(callTaskDetailList);
            callTaskMapper.updateByPrimaryKeySelective(CallTask.builder()
                    .id(callTaskId)
                    .planCompleteTime(reqDto.getPlanCompleteTime())
                    .name(reqDto.getName())
                    .progress(getProgress(callTaskId))
                    .updateTime(new Date())
                    .build());
        }
    }

    /**
     * Maps each phone to the CRM user it is bound to. It returns an empty map when there are no
     * customers or the tenant has CRM switched off (isOpenCrm 0). When CRM returns several
     * bindings for one phone, the merge keeps the first bound user if that user is an allocation
     * target, otherwise the later one. For example, bindings 7 then 9 with targets [9] resolve to
     * 9.
     */
    private Map<String, Long> getPhoneBindUserMap(Long bizId, List<CustomerDto> customers, List<Long> userIds) {
        BizSimpleDto biz = scrmBizService.getById(bizId);
        // The tenant is fetched before the empty check, so a tenant lookup happens even for an
        // empty list.
        if (CollectionUtils.isEmpty(customers) || biz.getIsOpenCrm()==0) {
            return Maps.newHashMap();
        }
        CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
        crmLeadsInfoReq.setBizId(bizId);
        crmLeadsInfoReq.setMobiles(customers.stream().map(CustomerDto::getPhone).collect(Collectors.toList()));
        List<CrmLeadsInfoResp> crmLeadsInfoResps = crmLeadsService.queryBindInfoByMobile(crmLeadsInfoReq);
        Map<String, Long> phoneBindUserMap = crmLeadsInfoResps.stream().collect(Collectors.toMap(CrmLeadsInfoResp::getMobile,
                CrmLeadsInfoResp::getBindingUserId,
                (key1, key2) -> {
                    if (userIds.contains(key1)) {
                        return key1;
                    }
                    return key2;
                }));
        return phoneBindUserMap;
    }

    /**
     * Creates a manual task. Executor nums are resolved to user ids in request order, the task and
     * its CallTaskUser rows are inserted, and customers are allocated across executors. Each
     * executor then gets an in-app notice and, if requested, a reminder message. When the request
     * carries its own bizId (as the SOP caller does), CRM binding is skipped and notices are
     * signed with a fixed name instead of the current user.
     */
    private Long createNewManualTask(CallTaskReqDto reqDto, CurrentUserInfo currentUser, List<CustomerDto> customers) {
        List<String> userNums = reqDto.getUserIds();
        List<User> userInfoByIds = userMapper.getUserInfoByNums(userNums);
        // An empty lookup result means none of the nums exist; a partial result is caught per num
        // in the loop below.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(userInfoByIds), "执行人不能为空");
        // If the lookup returns two users with the same num, toMap throws IllegalStateException.
        Map<String, Long> numIdMap = userInfoByIds.stream()
                .collect(Collectors.toMap(User::getNum, User::getId));
        List<Long> userIds = Lists.newArrayList();
        // userIds keeps the request's order, so position i matches allocRatio entry i for ratio
        // allocation.
        for (int i = 0; i < userNums.size(); i++) {
            Long userId = numIdMap.get(userNums.get(i));
            Preconditions.checkArgument(userId != null, "执行人不存在");
            userIds.add(userId);
        }

        // Names follow the order of the lookup result, not necessarily the order of the request
        // nums.
        List<String> userNames = userInfoByIds.stream().map(User::getName).collect(Collectors.toList());
        // callTask
        CallTask callTask = reqDto.backward(currentUser, idGen.getNum(), userNames, userIds);
        // The task is inserted before allocation so the generated id can be stamped on every
        // task-user and detail row.
        callTaskMapper.insertSelective(callTask);

        // 按比例分配时，将分配比重换算为分配数量
        if (reqDto.getAllocMode() == 1) {
            // Ratio weights are replaced by absolute counts in the request itself, and allocate
            // then reads the converted list. For example, weights [3, 1] over 8 customers become
            // counts along the lines of [6, 2].
            reqDto.setAllocRatio(CustomerAllocateUtil.rate2Num(reqDto.getAllocRatio(), customers));
        }
        log.info("createNewManualTask allocRatio: {}", reqDto.getAllocRatio());

        // callTaskUser
        Long callTaskId = callTask.getId();
        // The request's bizId and corpId go to buildTaskUser; when bizId is null the current
        // user's tenant and id are stamped instead.
        List<CallTaskUser> taskUsers = Lists.newArrayListWithCapacity(userIds.size());
        for (Long userId : userIds) {
            CallTaskUser callTaskUser = buildTaskUser(currentUser, callTaskId, userId, reqDto.getBizId(), reqDto.getCorpId());
            taskUsers.add(callTaskUser);
        }
        callTaskUserMapper.batchInsert(taskUsers);
        Map<String, Long> phoneBindUserMap = Maps.newHashMap();
        // CRM binding is only consulted for requests without their own bizId.
        if (reqDto.getBizId() == null) {
            phoneBindUserMap = getPhoneBindUserMap(currentUser.getBizId(), customers, userIds);
        }

        CustomerAllocateUtil customerAllocateUtil = new CustomerAllocateUtil(userMapper, idGen, phoneBindUserMap);
        List<CallTaskDetail> taskDetails = customerAllocateUtil.allocate(reqDto.getAllocMode(), customers,
                userIds, reqDto.getAllocRatio(), currentUser, callTaskId, reqDto);
        // Details are inserted in one batch; the executor per customer was chosen by the
        // allocator.
        callTaskDetailMapper.batchInsert(taskDetails);

        //发送提醒
        Integer openNotice = reqDto.getOpenNotice();
        // Empty unless the task has a plan completion time, which decides below which template
        // pair is used.
        String string ="";
        if (!ObjectUtils.isEmpty(callTask.getPlanCompleteTime())){
            string =  DateUtil.dateToDateString(callTask.getPlanCompleteTime(),"yyyy-MM-dd HH:mm");
        }
        // Customer count per executor. For example, details for users 11, 11, 12 give {11: 2, 12:
        // 1}, so user 11's notice says 2 customers.
        Map<Long, Long> collect = taskDetails.stream().collect(Collectors.groupingBy(CallTaskDetail::getUserId, Collectors.counting()));

        //sendType 为 1 时不在此发送提醒
        if(reqDto.getSendType()==1){
            // Tasks with sendType 1 return here, after all rows are written but before any notice.
            return callTaskId;
        }

        // Each executor with at least one detail gets one in-app notice; executors who received no
        // customers get none.
        for (Map.Entry<Long, Long> entry : collect.entrySet()) {
            // Creator label in the text is the current user's name for interactive requests and a
            // fixed label for requests carrying their own bizId.
            String username = reqDto.getBizId()==null ? currentUser.getName(): "营销sop";
            String content;
            String message;
            // content (reminder) and message (in-app notice) use different templates. With a plan
            // time both get a time suffix; without one the reminder gets a plain closing line and
            // the notice the full-stop template.
            if (StringUtils.isNotBlank(string)) {
                content = String.format(REMIND_STR, username, callTask.getName(), entry.getValue()) + String.format(REMIND_STR1, string);
                message = String.format(NOTICE_STR, username,  callTask.getName(), entry.getValue()) + String.format(REMIND_STR3, string);
            } else {
                content = String.format(REMIND_STR, username,  callTask.getName(), entry.getValue()) + REMIND_STR2;
                message = String.format(NOTICE_STR4, username, callTask.getName(), entry.getValue());
            }

            AddNoticeReq addNoticeReq = new  AddNoticeReq();
            // The in-app notice belongs to the request's bizId when given, otherwise to the
            // current user's tenant.
            addNoticeReq.setBizId(reqDto.getBizId()==null ? currentUser.getBizId():reqDto.getBizId());
            addNoticeReq.setType(NoticeType.CALL_TASK.getType());
            addNoticeReq.setReceiveUserId(entry.getKey());;
            addNoticeReq.setMessage(message);
            addNoticeReq.setNoticeTime(new Date());
            NoticeExtendParam noticeExtendParam = new NoticeExtendParam();
            noticeExtendParam.setCallTaskId(callTaskId);
            addNoticeReq.setNoticeExtendParam(noticeExtendParam);
            noticeService.addNotice(addNoticeReq);
            // The reminder message goes out only when openNotice is exactly 1, and only to
            // executors that have a WeCom-style user id.
            if(openNotice != null && 1 == openNotice){
                User userInfoById = userMapper.getUserInfoById(entry.getKey());
                String weworkUserId = userInfoById.getWeworkUserId();
                // Executors without that id are skipped for the reminder only; their in-app notice
                // above has already been added.
                if (StringUtils.isBlank(weworkUserId)) {
                    log.info("do not send notice, weworkUserId is null");
                    continue;
                }
                log.info("ready to send call task with corpId={}, weworkUserId={}, content={}", currentUser.getCorpId(), weworkUserId, content);
                remindService.sendMsg(currentUser.getCorpId(), weworkUserId, content);
            }
        }
        return callTaskId;
    }

    /**
     * Parses an uploaded workbook into deduplicated customers. The workbook is also written to a
     * timestamped file under the import directory and that file is deleted straight away.
     * BusinessExceptions (sheet count, row limit, header text) are rethrown as PARAM_ERROR with
     * their message, and any other failure becomes a generic bad-format error.
     */
    @Override
    public List<CustomerDto> importExcelFile(InputStream inp) {
        OutputStream outputStream = null;
        try {
            // parseExcel may change cell types to string before the write below, so the saved file
            // reflects the parsed form.
            Workbook workbook = create(inp);
            List<CustomerDto> customers = parseExcel(workbook);
            // 保存文件
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Millisecond timestamps in the file name keep two imports within the same second from
            // colliding, but not two within the same millisecond.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String fileName = IMPORT_FILE_DIR + "/" + simpleDateFormat.format(new Date())
                    + "_客户导入结果.xlsx";
            File file = new File(fileName);
            outputStream = new FileOutputStream(file);
            workbook.write(outputStream);

            // 删除本地文件
            outputStream.close();
            if (file.exists()) {
                file.delete();
            }
            return customers;
        } catch (Exception e) {
            // Business errors keep their message but are re-coded as parameter errors; the
            // original stack trace is not attached.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR,e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
        }
    }

    /**
     * Reassigns selected details to another executor. The target is resolved by user num and must
     * be an enabled, valid call member of the tenant. Each detail id is checked to belong to this
     * tenant and task before its user is changed. If any detail moved, the task's CallTaskUser
     * rows are rebuilt from the details.
     */
    @Override
    public void transfer(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateTransferParams(currentUser);
        log.info("transfer task detail: {}", reqDto);

        Long bizId = currentUser.getBizId();
        Long callTaskId = reqDto.getCallTaskId();
        // The target arrives as a user num and is turned into an internal id before the member
        // check.
        Long userId = userMapper.getIdByNum(reqDto.getUserId());
        // 直接去查用户
        User user = userMapper.getUserInfoById(userId);

        Preconditions.checkArgument(!ObjectUtils.isEmpty(userId),"无用户");

        // 分配的人，需要是执行成员
        CallMember member = CallMember.builder()
                .bizId(bizId)
                .userId(userId)
                .enable(1) // 是否有效(外呼权限)
                .validate(1)
                .build();
        CallMember callMember = callMemberMapper.selectOne(member);
        // The whole transfer is rejected before any update when the target is not a valid member.
        Preconditions.checkArgument(!ObjectUtils.isEmpty(callMember), "执行成员无效");

        List<Long> callTaskDetailId = reqDto.getCallTaskDetailId();
        Integer selectMode = reqDto.getSelectMode();

        //根据查询条件判断需要操作的明细id
        if(!ObjectUtils.isEmpty(selectMode) && 1 == selectMode){
            // Paging is cleared so detail() returns every row matching the filters, not just the
            // current page, and selectMode 1 also keeps phones unmasked.
            reqDto.setPageDto(null);
            // Rows come back through the same tenant and manage-scope filters as the list screen,
            // so only visible details are transferred.
            List<CallTaskRespDto> detail = this.detail(reqDto);
            callTaskDetailId = detail.stream().map(CallTaskRespDto::getCallTaskDetailId).collect(Collectors.toList());
            Preconditions.checkArgument(!CollectionUtils.isEmpty(callTaskDetailId),"待转派记录不能为空");
        }

        boolean transferred = false;
        for (Long taskDetailId : callTaskDetailId) {
            // Ownership check per id; ids from another tenant or task are skipped silently rather
            // than failing the request.
            CallTaskDetail ownedDetail = callTaskDetailMapper.selectOne(CallTaskDetail.builder()
                    .bizId(bizId)
                    .callTaskId(callTaskId)
                    .id(taskDetailId)
                    .build());
            if (ObjectUtils.isEmpty(ownedDetail)) {
                continue;
            }
            // Only user, name and audit fields are set, so the selective update leaves call counts
            // and status unchanged.
            CallTaskDetail taskDetail = CallTaskDetail.builder()
                    .id(taskDetailId)
                    .userId(userId)
                    .userName(user.getName())
                    .updateBy(currentUser.getId())
                    .updateTime(new Date())
                    .build();
            callTaskDetailMapper.updateByPrimaryKeySelective(taskDetail);
            transferred = true;
        }
        // 更新 callTask 用户（仅当本企业该任务下有明细被转派）
        if (transferred) {
            // Skipping the rebuild when nothing moved avoids deleting and re-inserting task users
            // for a request that changed no detail.
            updateCallTaskUser(currentUser, callTaskId);
        }
    }

    /**
     * Recomputes manual progress (details with a last call record divided by all details) and
     * stores it; a null id is a no-op.
     */
    @Override
    public void updateProgress(Long callTaskId) {
        if (ObjectUtils.isEmpty(callTaskId)) {
            return;
        }
        callTaskMapper.updateByPrimaryKeySelective(CallTask.builder()
                .id(callTaskId)
                .progress(getProgress(callTaskId))
                .build());
    }

    /**
     * Returns one detail of the current tenant unmasked; a missing or foreign id yields an empty
     * DTO rather than an error.
     */
    @Override
    public CallTaskRespDto customerDetail(CallTaskReqDto reqDto) {
        Preconditions.checkArgument(!ObjectUtils.isEmpty(reqDto.getDetailId()), "任务详情id不能为空");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        CallTaskDetail taskDetail = callTaskDetailMapper.selectOne(CallTaskDetail.builder()
                .bizId(currentUser.getBizId())
                .id(reqDto.getDetailId())
                .build());

        if (ObjectUtils.isEmpty(taskDetail)) {
            return new CallTaskRespDto();
        }

        return CallTaskRespDto.from(taskDetail, false,null);
    }

    /**
     * Builds the statistics panel for one task. Manual or untyped requests also get per-executor
     * rows, with a total count when paged. Every request gets customer, called and successful
     * counts plus the stored progress as a percentage. Voice requests also get counts per last
     * call status, and their not-sent count is customers minus called.
     */
    @Override
    public CallRecordReqDto.CallTaskDetailStatisticRespDto taskDetailStatistic(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateDetailParams(currentUser);
        log.info("taskStatistic reqDto: {}", reqDto);

        Long bizId = currentUser.getBizId();

        CallTaskQueryParams params = reqDto.to(bizId);

        List<CallTaskRespDto> resultList = new ArrayList<>();
        // A null type takes the manual branch, so untyped requests also get the per-user list.
        if (reqDto.getType() == null || CallTypeEnum.MANUAL.getValue() == reqDto.getType()) {

            final List<CallTaskDetail> taskDetails = callTaskDetailMapper.taskDetail(params);
            resultList = new ArrayList<>();

            if (params.getPageDto() != null) {
                params.getPageDto().setCount(callTaskDetailMapper.taskDetailCount(params));
                params.getPageDto().setCurPageCount(resultList.size());
            }
            if (!CollectionUtils.isEmpty(taskDetails)) {
                for (CallTaskDetail taskDetail : taskDetails) {
                    resultList.add(CallTaskRespDto.from(taskDetail, false,null));
                }
            }
        }

        // These three counts use the same params as the list, so the filters in the request also
        // apply here.
        final int customerCount = callTaskDetailMapper.customerCount(params);
        final int calledSuccessCount = callTaskDetailMapper.calledSuccessCount(params);
        final int calledCount = callTaskDetailMapper.calledCount(params);

        //  查询出任务，使用任务上保存的progress
        CallTask callTask = callTaskMapper.selectByPrimaryKey(reqDto.getCallTaskId());
        // Progress is the fraction stored on the task (0 to 1); a missing task or null value
        // counts as 0.
        Double progress = callTask != null && Objects.nonNull(callTask.getProgress()) ? callTask.getProgress() : 0D;
        // Multiplied by 100 and rounded to two decimals through DecimalFormat; for example 0.37519
        // becomes "37.52" and then 37.52.
        DecimalFormat df = new DecimalFormat("###.00");
        progress = Double.valueOf(df.format(progress * 100));


        CallRecordReqDto.CallTaskDetailStatisticRespDto respDto = CallRecordReqDto.CallTaskDetailStatisticRespDto.builder()
                .users(resultList)
                .calledCount(calledCount)
                .calledSuccessCount(calledSuccessCount)
                .customerCount(customerCount)
                .callProgress(progress)
                .build();

        // 语音外呼
        if (Objects.nonNull(reqDto.getType()) && reqDto.getType() == CallTypeEnum.VOICE.getValue()) {
            // Only details that have a last call status are grouped, so customers never called
            // fall outside these status counts.
            CallTaskDetailCriteria criteria = new CallTaskDetailCriteria();
            criteria.createCriteria().andCallTaskIdEqualTo(reqDto.getCallTaskId())
                    .andLastCallStatusIsNotNull();
            List<CallTaskDetail> callTaskDetails = callTaskDetailMapper.selectByExample(criteria);

            // Count per last call status, for example {START: 4, NOBODY: 2}; statuses with no
            // details read as 0 below.
            Map<Integer, Long> countByStatus = callTaskDetails.stream()
                    .collect(Collectors.groupingBy(CallTaskDetail::getLastCallStatus, Collectors.counting()));

            respDto.setNobodyVoisCount(Optional.ofNullable(countByStatus.get(StatusEnum.NOBODY.getValue()))
                    .map(Long::intValue).orElse(0));
            respDto.setStartVoisCount(Optional.ofNullable(countByStatus.get(StatusEnum.START.getValue()))
                    .map(Long::intValue).orElse(0));
            respDto.setNotSupportVoisCount(Optional.ofNullable(countByStatus.get(StatusEnum.NOT_SUPPORT.getValue()))
                    .map(Long::intValue).orElse(0));
            respDto.setNotSendVoisCount(Optional.ofNullable(countByStatus.get(StatusEnum.NOBODY.getValue()))
                    .map(Long::intValue).orElse(0));

            // This value is what the response carries for not-sent; for example 50 customers with
            // 30 called gives 20.
            respDto.setNotSendVoisCount(customerCount - calledCount);
        }


        return respDto;
    }

    /**
     * Returns one statistics row per requested task from a single aggregate query; an empty id
     * list or empty result returns an empty list without querying further.
     */
    @Override
    public List<CallRecordReqDto.CallTaskDetailStatisticRespDto> taskDetailStatisticList(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateForTaskList(currentUser);
        log.info("taskDetailStatisticList reqDto: {}", reqDto);

        if(CollectionUtils.isEmpty(reqDto.getCallTaskIds())){
            return Collections.emptyList();
        }

        Long bizId = currentUser.getBizId();

        CallTaskQueryParams params = reqDto.to(bizId);

        List<CallRecordReqDto.CallTaskDetailStatisticRespDto> resultList = new ArrayList<>();
        List<CallTaskDetail> callTaskDetails = callTaskDetailMapper.taskDetailStatisticList(params);
        if (CollectionUtils.isEmpty(callTaskDetails)) {
            return Collections.emptyList();
        }

        for (CallTaskDetail callTaskDetail : callTaskDetails) {
            // The aggregate's progress is a fraction; a null is treated as 0 before scaling.
            Double progress = Objects.nonNull(callTaskDetail.getProgress())? callTaskDetail.getProgress():0D;
            // 通话占比保留两位小数
            DecimalFormat df = new DecimalFormat("###.00");
            // Same two-decimal percentage scaling as taskDetailStatistic, for example 0.5 becomes
            // 50.0.
            progress = Double.valueOf(df.format(progress*100));
            // Per-status voice counts are taken straight from the aggregate row, unlike the
            // single-task method, which groups details in memory.
            CallRecordReqDto.CallTaskDetailStatisticRespDto respDto = CallRecordReqDto.CallTaskDetailStatisticRespDto.builder()
                    .callProgress(progress)

                    .callTaskId(callTaskDetail.getCallTaskId())
                    .customerCount(callTaskDetail.getCustomerCount())
                    .calledSuccessCount(callTaskDetail.getCalledSuccessCount())

                    .notSupportVoisCount(callTaskDetail.getNotSupportVoisCount())
                    .startVoisCount(callTaskDetail.getStartVoisCount())
                    .nobodyVoisCount(callTaskDetail.getNobodyVoisCount())
                    .notSendVoisCount(callTaskDetail.getNotSendVoisCount())
                    .timeoutVoisCount(callTaskDetail.getTimeoutVoisCount())

                    .build();
            resultList.add(respDto);
        }
        return resultList;
    }

    /**
     * Sends a reminder to one executor about the customers of a task they have not yet called.
     * Nothing is sent when that executor has no uncalled details, and an executor without a
     * WeCom-style user id raises a business error.
     */
    @Override
    public void notice(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        reqDto.validateTaskDetailParams(currentUser);
        log.info("notice reqDto: {}", reqDto);

        String corpId = currentUser.getCorpId();
        Long callTaskId = reqDto.getCallTaskId();
        // The executor is given as an internal user id in the request's user field.
        Long id = reqDto.getUser();

        //查询该执行人尚未联系的客户
        CallTaskDetailCriteria taskDetailCriteria = new CallTaskDetailCriteria();
        // "Not yet called" means the detail has no last call record, so a detail that was dialled
        // once, even without success, is excluded.
        taskDetailCriteria.createCriteria().andCallTaskIdEqualTo(callTaskId).andUserIdEqualTo(id)
                .andLastCallRecordIdIsNull();
        List<CallTaskDetail> callTaskDetails = callTaskDetailMapper.selectByExample(taskDetailCriteria);
        List<String> phones = callTaskDetails.stream().map(CallTaskDetail::getPhone).collect(Collectors.toList());

        if(CollectionUtils.isEmpty(phones)){
            return;
        }
        //任务详情
        CallTask callTask = callTaskMapper.selectOne(CallTask.builder().id(callTaskId).build());
        //创建人
        User create = userMapper.getUserInfoById(callTask.getCreateBy());

        //计划完成时间
        String string ="";
        if (!ObjectUtils.isEmpty(callTask.getPlanCompleteTime())){
            string =  DateUtil.dateToDateString(callTask.getPlanCompleteTime(),"yyyy-MM-dd HH:mm");
        }
        String content;
        // When the creator id does not resolve to a user, such as the -1 used by system-created
        // tasks, the fixed SOP label is used instead of a name.
        String createByName = create != null ? create.getName() : "营销sop";
        if (StringUtils.isNotBlank(string)) {
            content = String.format(REMIND_STR, createByName, callTask.getName(), phones.size()) + String.format(REMIND_STR1, string);
        } else {
            content = String.format(REMIND_STR, createByName, callTask.getName(), phones.size()) + REMIND_STR2;
        }
        // The executor's reminder id is read from its user row; a missing user row makes this
        // lookup fail with a NullPointerException.
        User userInfoById = userMapper.getUserInfoById(id);
        String weworkUserId = userInfoById.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "执行人不是企业成员，无法发送提醒");
        }
        log.info("ready to send call task with corpId={}, weworkUserId={}, content={}", corpId, weworkUserId, content);
        remindService.sendMsg(corpId, weworkUserId, content);
    }

    /**
     * Reports whether the current tenant has a CRM package. Package ids are read from the tenant
     * row as a comma-separated list; entries that are not numbers are logged and skipped, and the
     * result is true as soon as any package maps to the CRM system type.
     */
    @Override
    public boolean isOpenCrm() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        log.info("isOpenCrm bizId: {}", bizId);

        //校验crm
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        String pkgIdsStr = businessCustomer.getPkgIds();

        // A tenant with no package ids cannot have CRM, so no package lookup is made.
        if (StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }

        List<Long> pkgIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            // StringUtils.split drops empty tokens, so "3,,5" yields 3 and 5 and no parse error.
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", businessCustomer.getId(), s);
                }
            }
        }

        if (!CollectionUtils.isEmpty(pkgIds)) {
            // One query maps every package to its system ids; duplicates do not affect the result.
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            for (Long id : systemIds) {
                if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 已通话数量/总数量
     * @param callTaskId
     * @return
     */
    private double getProgress(Long callTaskId) {
        // Manual progress counts every detail of the task, whatever its user. For example 8
        // details with 3 having a last call record give 3/8 = 0.375.
        int total = callTaskDetailMapper.selectCount(CallTaskDetail.builder().callTaskId(callTaskId).build());
        // A task without details reports 0 instead of dividing by zero.
        if (total == 0) {
            return 0;
        }
        CallTaskDetailCriteria criteria = new CallTaskDetailCriteria();
        criteria.createCriteria().andLastCallRecordIdIsNotNull().andCallTaskIdEqualTo(callTaskId);
        int called = callTaskDetailMapper.selectCountByExample(criteria);
        return called * 1D / total;
    }

    /**
     * Voice progress counts any status other than NOT_EXECUTE as done, including timeout,
     * over-length and missing-material outcomes.
     */
    private double getProgressByVoice(Long callTaskId) {
        int total = callTaskDetailMapper.selectCount(CallTaskDetail.builder().callTaskId(callTaskId).build());
        if (total == 0) {
            return 0;
        }
        CallTaskDetailCriteria criteria = new CallTaskDetailCriteria();
        // Example: 10 details, of which 4 are NOT_EXECUTE and 6 in any other status, give 6/10 =
        // 0.6.
        criteria.createCriteria().andVoiceTaskStatusNotEquals(VoiceCallStatusEnum.NOT_EXECUTE.getValue()).andCallTaskIdEqualTo(callTaskId);
        int called = callTaskDetailMapper.selectCountByExample(criteria);
        return called * 1D / total;
    }

    /**
     * Rebuilds a task's CallTaskUser rows from the users that currently own its details. All rows
     * of the task are deleted, then one row is inserted per distinct user in first-seen order.
     * Details for users 5, 7, 5 therefore give rows for 5 and 7, stamped with the current user as
     * creator.
     */
    private void updateCallTaskUser(CurrentUserInfo currentUser, Long callTaskId) {

        // find user ids
        CallTaskDetailCriteria taskDetailCriteria = new CallTaskDetailCriteria();
        taskDetailCriteria.createCriteria().andCallTaskIdEqualTo(callTaskId);
        List<CallTaskDetail> callTaskDetails = callTaskDetailMapper.selectByExample(taskDetailCriteria);
        List<Long> userIds = callTaskDetails.stream().map(CallTaskDetail::getUserId).collect(Collectors.toList());

        // rebuild callTaskUser
        callTaskUserMapper.delete(CallTaskUser.builder().callTaskId(callTaskId).build());
        // The list check keeps each user once while preserving order; the capacity is an upper
        // bound, since duplicates are skipped.
        List<CallTaskUser> taskUsers = Lists.newArrayListWithCapacity(userIds.size());
        List<Long> users = Lists.newArrayList();
        for (Long id : userIds) {
            if (users.contains(id)) {
                continue;
            }
            users.add(id);
            CallTaskUser callTaskUser = buildTaskUser(currentUser, callTaskId, id, null, null);
            taskUsers.add(callTaskUser);
        }
        callTaskUserMapper.batchInsert(taskUsers);
    }

    private Set<Long> updateTaskUser(List<Long> callTaskDetailId, CurrentUserInfo currentUser,
                                     Long callTaskId, Long userId) {
        Long bizId = currentUser.getBizId();
        //需要操作的任务明细用户
        CallTaskDetailCriteria callTaskDetailCriteria = new CallTaskDetailCriteria();
        callTaskDetailCriteria.createCriteria().andIdIn(callTaskDetailId) ;
        List<CallTaskDetail> taskDetails = callTaskDetailMapper.selectByExample(callTaskDetailCriteria);
        Set<Long> selectUserIds = taskDetails.stream().map(CallTaskDetail::getUserId)
                .collect(Collectors.toSet());

        //明细任务所有用户id
        CallTaskDetailCriteria taskDetailCriteria = new CallTaskDetailCriteria();
        callTaskDetailCriteria.createCriteria().andBizIdEqualTo(bizId).andCallTaskIdEqualTo(callTaskId);
        List<CallTaskDetail> taskDetailList = callTaskDetailMapper.selectByExample(taskDetailCriteria);
        Set<Long> allUserIds = taskDetailList.stream().map(CallTaskDetail::getUserId)
                .collect(Collectors.toSet());

        //剩余用户
        CallTaskDetailCriteria detailCriteria = new CallTaskDetailCriteria();
        callTaskDetailCriteria.createCriteria().andIdNotIn(callTaskDetailId).andBizIdEqualTo(bizId)
                .andCallTaskIdEqualTo(callTaskId);
        List<CallTaskDetail> callTaskDetails = callTaskDetailMapper.selectByExample(detailCriteria);
        Set<Long> elseUserIds = callTaskDetails.stream().map(CallTaskDetail::getUserId).collect(Collectors.toSet());

        CallTaskUserCriteria callTaskUserCriteria = new CallTaskUserCriteria();
        if (selectUserIds.size() + elseUserIds.size() == allUserIds.size()){
            //已勾选的执行人删除，目标执行人不存在时新增
            List<Long> longs = Lists.newArrayList(selectUserIds);
            if (!CollectionUtils.isEmpty(longs)){
                callTaskUserCriteria.createCriteria().andBizIdEqualTo(bizId).andCallTaskIdEqualTo(callTaskId)
                        .andUserIdIn(longs);
                callTaskUserMapper.deleteByExample(callTaskUserCriteria);
            }
            allUserIds.removeAll(selectUserIds);
            if (!elseUserIds.contains(userId)){
                CallTaskUser taskUserInsert = buildTaskUser(currentUser, callTaskId, userId, null,null);
                callTaskUserMapper.insert(taskUserInsert);
                allUserIds.add(userId);
            }
        }else{
            //非全选状态下
            if (selectUserIds.contains(userId)){
                //在已选用户中，若用户已经被操作过，则不再操作
                selectUserIds.remove(userId);
            }else{
                //不在已选用户中
                //获取交集部分, 判断用户是否在未被选择的用户中
                List<Long> intersection  = selectUserIds.stream().filter(item -> elseUserIds.contains(item))
                        .collect(Collectors.toList());
                selectUserIds.removeAll(intersection);
                if (!selectUserIds.contains(userId) && !elseUserIds.contains(userId)){
                    //用户在已有用户没有，新加入数据
                    CallTaskUser taskUserInsert = buildTaskUser(currentUser, callTaskId, userId, null,null);
                    callTaskUserMapper.insert(taskUserInsert);
                    allUserIds.add(userId);
                }
            }
            List<Long> longs = Lists.newArrayList(selectUserIds);
            if (!CollectionUtils.isEmpty(longs)){
                //剩余的已勾选用户直接删除
                callTaskUserCriteria.createCriteria().andBizIdEqualTo(bizId).andCallTaskIdEqualTo(callTaskId)
                        .andUserIdIn(Lists.newArrayList(selectUserIds));
                callTaskUserMapper.deleteByExample(callTaskUserCriteria);
            }
            allUserIds.removeAll(selectUserIds);
        }
        return  allUserIds;
    }


    /**
     * Builds an unsaved CallTaskUser with a fresh num. With a null bizId the current user's
     * tenant, corp and id are stamped as owner and creator. With a given bizId the supplied tenant
     * and corp are used and creator and updater are set to -1, matching rows written outside a
     * user session.
     */
    public CallTaskUser buildTaskUser(CurrentUserInfo currentUser, Long callTaskId, Long userId, Long bizId, String corpId) {
        // The corpId argument is ignored on this branch; the corp always comes from the current
        // user.
        if (bizId == null) {
            return CallTaskUser.builder()
                    .num(idGen.getNum())
                    .bizId(currentUser.getBizId())
                    .corpId(currentUser.getCorpId())
                    .callTaskId(callTaskId)
                    .userId(userId)
                    .createTime(new Date())
                    .createBy(currentUser.getId())
                    .updateTime(new Date())
                    .updateBy(currentUser.getId())
                    .build();
        }
        // Here currentUser is not read at all, so the caller may pass one that does not match
        // bizId.
        return CallTaskUser.builder()
                .num(idGen.getNum())
                .bizId(bizId)
                .corpId(corpId)
                .callTaskId(callTaskId)
                .userId(userId)
                .createTime(new Date())
                .createBy(-1L)
                .updateTime(new Date())
                .updateBy(-1L)
                .build();
    }

    /**
     * Reads customers from the only sheet of the workbook. Column A is the phone and column B the
     * optional name. It rejects files with a sheet count other than one, with more than MAX_ROWS
     * data rows, or with the wrong header text. Rows whose phone fails MobileUtils.isPhone are
     * dropped silently, and repeated phones keep only their first row.
     */
    private List<CustomerDto> parseExcel(Workbook workbook) {
        int numberOfSheets = workbook.getNumberOfSheets();
        if (numberOfSheets != 1) {
            log.warn("excel文件sheet页数为:{}", numberOfSheets);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
        }
        Sheet sheet = workbook.getSheetAt(0);
        // getPhysicalNumberOfRows counts only rows that exist in the file, so blank gaps between
        // rows are not counted.
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        // 除表头行数后,总行数不能超过指定值
        if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入" + MAX_ROWS + "条");
        }
        // excel第一行为标题行  校验第一列标题
        Row headerRow = sheet.getRow(0);
        // A header row with no first cell makes getCell return null and the next line fail; that
        // error is turned into the generic format error by importExcelFile.
        Cell firstCell = headerRow.getCell(NumberUtils.INTEGER_ZERO);
        String firstCellStr = firstCell.getStringCellValue();
        if (!HEADER_FIRST_CELL_STR.equals(firstCellStr)) {
            log.warn("标题行第一列标题为:{}", firstCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第一列不为【手机号（必填）】");
        }

        // mobiles guards against duplicate phones; customers collects the results in a hash set,
        // so the returned order is not guaranteed to follow the sheet.
        Set<String> mobiles = Sets.newHashSet();
        Set<CustomerDto> customers = Sets.newHashSet();
        // 内容
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        String name = "";
        //  数据中可能有空行,空行不计入数据行数,所以逐行向后查找
        for (int i = 0, dataStartRow = HEADER_ROWS; i < totalCount; ++dataStartRow) {
            // i counts physical data rows consumed and dataStartRow scans sheet indexes. Missing
            // rows advance only dataStartRow, so the loop stops once all physical rows are seen.
            // Example: with the header at 0, rows 1 and 3 present and row 2 missing, totalCount is
            // 2; row 2 is skipped without counting, and the loop ends after row 3.
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }
            Cell cell = row.getCell(NumberUtils.INTEGER_ZERO);
            // A row that exists but has no first cell is counted as consumed and skipped.
            if (Objects.isNull(cell)) {
                ++i;
                continue;
            }
            // Forcing string type lets numeric phone cells be read as text instead of failing
            // getStringCellValue.
            cell.setCellType(CellType.STRING);
            String mobile = cell.getStringCellValue();
            if (StringUtils.isBlank(mobile)) {
                ++i;
                continue;
            }
            name = "";
            cell = row.getCell(NumberUtils.INTEGER_ONE);
            if (!Objects.isNull(cell)) {
                cell.setCellType(CellType.STRING);
                name = cell.getStringCellValue();
            }
            // mobiles.add runs only for valid phones, so an invalid earlier entry does not block a
            // later valid row with the same text.
            if (MobileUtils.isPhone(mobile) && mobiles.add(mobile)) {
                CustomerDto reqDto = new CustomerDto();
                reqDto.setPhone(mobile);
                reqDto.setName(name);
                customers.add(reqDto);
            }
            // Every existing row with a phone cell counts, whether or not the phone was kept.
            i++;
        }
        return new ArrayList<>(customers);
    }

    /**
     * Opens a workbook from any stream, for both the older and the newer Excel format.
     */
    private static Workbook create(InputStream inp)
            throws IOException, InvalidFormatException {
        // WorkbookFactory needs to peek at the first bytes to detect the format; a
        // PushbackInputStream with room for 8 bytes provides that when the stream cannot mark and
        // reset.
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * Scheduler entry for voice calls; it returns once one job per tenant is submitted, not when
     * they finish. Each job skips its tenant while the pause key exists and gathers details of
     * unfinished voice tasks 20 tasks at a time. It then dials details that are due and still not
     * executed, in round order, under a per-detail lock. After the loop it recomputes progress for
     * the tasks it loaded. Provider codes decide whether a detail is marked failed, its phone
     * limited for the day, or the whole tenant paused for a minute.
     */
    @Override
    public void executeVoiceTask() {
        Date now = new Date();
        log.info("【语音外呼定时任务】开始执行 执行语音外呼任务 定时任务, now:{}", now);
        // The tenant filter is built from fixed constructor arguments of BizListDto; every tenant
        // it returns gets its own job.
        BizListDto dto = new BizListDto(null, 1, null, null, null);
        List<BusinessCustomer> bizList = businessCustomerMapper.getBizList(dto, null);

        // Tasks are paged 20 per query to bound each result set; all their details are still
        // gathered in memory before dialling.
        int pageSize = 20;
        for (BusinessCustomer businessCustomer : bizList) {
            // Each job keeps its own local state, so tenants never share maps or lists; the job's
            // first try block only gathers data, and any failure there abandons the tenant for
            // this run.
            executeVoiceTaskService.submit(() -> {
                Long bizId = null;
                String corpId = null;
                String speedKey = null;
                Map<Long, VoiceContent> taskIdAndVoiceContentMap = null;
                List<Long> taskIds = null;
                List<CallTaskDetail> noExecuteDetails = null;
                Map<Long, Long> userIdAndNodeIdMap = null;
                try{
                    bizId = businessCustomer.getId();
                    corpId = businessCustomer.getCorpId();

                    // Per-tenant pause key; its presence means the provider reported its
                    // concurrency limit within the last minute.
                    speedKey = VOICE_TASK_SPEED_LIMIT_SLEEP_KEY + bizId;
                    Boolean hasKey = stringRedisTemplate.hasKey(speedKey);
                    // 语音外呼任务达到接口并发限制后，暂停执行语音外呼，1分钟后自动恢复
                    if (Objects.nonNull(hasKey) && hasKey) {
                        // The remaining TTL is only logged; the job returns and the tenant is
                        // retried on a later run.
                        Long expire = stringRedisTemplate.getExpire(speedKey);
                        log.info("【语音外呼定时任务】商户ID为{}的语音外呼任务达到接口并发限制，本次不执行。剩余休眠时间:{}", bizId, expire);
                        return;
                    }

                    // 查询此商户下的未执行的语音外呼任务
                    int voiceTaskCount = callTaskMapper.queryUnfinishedVoiceTaskCount(bizId);
                    // Tenants with no unfinished voice tasks end here without touching Redis
                    // further.
                    if (voiceTaskCount == 0) {
                        return;
                    }
                    log.info("【语音外呼定时任务】商户ID为{}的未完成的语音外呼任务数量为{}", bizId, voiceTaskCount);

                    // 构造出每页20条的查询条件
                    int totalPage = voiceTaskCount / pageSize + (voiceTaskCount % pageSize == 0 ? 0 : 1);

                    // 获取所有满足条件的明细
                    List<CallTaskDetail> taskDetails = new ArrayList<>();
                    // taskIdAndVoiceContentMap and taskIds are filled in the paging loop. Later
                    // the map drives content lookup and the final progress pass, and taskIds is
                    // used for the one-minute postponement.
                    taskIdAndVoiceContentMap = new HashMap<>();
                    taskIds = new ArrayList<>();
                    // Page count is the ceiling of count / 20; for example 45 tasks give 3 pages
                    // with offsets 0, 20 and 40.
                    for (int i = 0; i < totalPage; ++i) {
                        // 获取此页的语音外呼任务
                        List<CallTask> callTasks = callTaskMapper.queryListByUnfinishedVoiceTask(bizId, pageSize, i * pageSize);

                        for (CallTask callTask : callTasks) {
                            taskIds.add(callTask.getId());

                            // 查询此任务的明细
                            CallTaskDetail select = new CallTaskDetail();
                            select.setBizId(bizId);
                            select.setCallTaskId(callTask.getId());
                            // Details are read per task for this tenant; a task with no details is
                            // skipped before its content is parsed, so it is also left out of the
                            // progress recalculation.
                            List<CallTaskDetail> details = callTaskDetailMapper.select(select);
                            // Skipping here also leaves the task out of the content map, which is
                            // what the final progress loop iterates.
                            if(CollectionUtils.isEmpty(details)){
                                continue;
                            }
                            taskDetails.addAll(details);

                            // 将voiceContent统一反序列化，不要在循环里重复反序列化
                            taskIdAndVoiceContentMap.put(callTask.getId(), JSON.parseObject(callTask.getVoiceContent(), VoiceContent.class));
                        }
                    }

                    // 待执行且到执行时间的明细
                    noExecuteDetails = taskDetails.stream()
                            .filter(d-> VoiceCallStatusEnum.NOT_EXECUTE.getValue()==d.getVoiceTaskStatus() && (d.getVoiceTaskExecuteTime()==null ||d.getVoiceTaskExecuteTime().before(now)))
                            .sorted(Comparator.comparing(CallTaskDetail::getVoiceTaskVersion)).collect(Collectors.toList());
                    // Details are kept only if NOT_EXECUTE and due (no execute time or one before
                    // the run's start time). They are ordered by round ascending, so first-round
                    // details of one task come before re-queued ones of another.
                    log.info("【语音外呼定时任务】商户ID为{}的即将执行的语音外呼数量为{}", bizId, noExecuteDetails.size());

                    //  根据明细的创建人获取其所属节点
                    List<Long> userIds = noExecuteDetails.stream().map(CallTaskDetail::getCreateBy).collect(Collectors.toList());
                    // Node ids are looked up for the detail creators and copied onto each call
                    // record; creators not found end up with node -1.
                    List<User> userInfoByIds = userMapper.getUserInfoByIds(userIds);
                    userIdAndNodeIdMap = new HashMap<>();
                    for(User user : userInfoByIds){
                        userIdAndNodeIdMap.put(user.getId(), user.getNodeId());
                    }
                }catch (Exception e){
                    // A failure while gathering data skips this tenant for the whole run; no
                    // detail is dialled and no progress is recomputed.
                    log.error("【语音外呼定时任务】执行语音外呼任务逻辑异常", e);
                    return;
                }
                //  逐个处理外呼
                for (CallTaskDetail detail : noExecuteDetails) {
                    // Lock key combines tenant and detail id, such as 12$$345, so only one worker
                    // at a time can handle a given detail.
                    String key = bizId + "$$" + detail.getId();
                    try {
                        // The lock is taken before reading the current status and is released in
                        // the finally block on every path, including the continue and return
                        // statements below.
                        lock.lock(key);
                        log.info("【语音外呼定时任务】voiceDetail:{}", JSON.toJSONString(detail));

                        // 从数据库读取明细的最新状态
                        CallTaskDetail selectCurrentStatusDetail = new CallTaskDetail();
                        selectCurrentStatusDetail.setId(detail.getId());
                        // The status is read again under the lock because the snapshot can be
                        // stale; a detail already dialled or failed by another run is skipped
                        // here.
                        CallTaskDetail nowDetail = callTaskDetailMapper.selectOne(selectCurrentStatusDetail);
                        // 若状态确实为待执行，再进行语音外呼的执行
                        if( VoiceCallStatusEnum.NOT_EXECUTE.getValue() != nowDetail.getVoiceTaskStatus()){
                            // Only NOT_EXECUTE details go on; a row deleted since the snapshot
                            // makes getVoiceTaskStatus fail and is logged by the outer catch.
                            continue;
                        }

                        // 判断语音外呼是否超时
                        Date date = new Date();
                        // Timeout is measured from the snapshot's execute time, falling back to
                        // its create time, not from the moment the detail was queued.
                        Date executeTime = detail.getVoiceTaskExecuteTime()!=null ? detail.getVoiceTaskExecuteTime() : detail.getCreateTime();
                        // Example: with a 30-minute timeout, a detail due at 10:00 and processed
                        // at 10:31 exceeds 1,800,000 ms and is marked TIMEOUT without dialling.
                        if( date.getTime() - executeTime.getTime() > voiceCallTimeout*60*1000){
                            log.info("【语音外呼定时任务】detailId为{}的语音外呼超时，不执行。执行时间为:{}", detail.getId(), executeTime);
                            detail.setVoiceTaskStatus(VoiceCallStatusEnum.TIMEOUT.getValue());
                            callTaskDetailMapper.updateByPrimaryKeySelective(detail);
                            continue;
                        }

                        // 判断此语音外呼是否达到日上限
                        if( judgePhoneIsLimit(bizId, detail.getPhone()) ){
                            // Limited phones are skipped without a status change, so they stay
                            // NOT_EXECUTE and are retried on later runs until the limit set
                            // expires or the detail times out.
                            log.info("【语音外呼定时任务】detailId为{}的语音外呼号码达到日上限，不执行。", detail.getId());
                            continue;
                        }

                        // 处理请求参数
                        VoiceContent voiceContent = taskIdAndVoiceContentMap.get(detail.getCallTaskId());
                        // The content map is keyed by task id; every due detail's task is in it,
                        // because only tasks with details were added.
                        Map<String, String> params = handleVoiceParams(voiceContent, detail);
                        log.info("【语音外呼定时任务】请求语音外呼接口，detailId:{}，入参params:{}", detail.getId(), params);

                        // 移除无用的unencryptedContent
                        String unencryptedContent = params.get("unencryptedContent");
                        // unencryptedContent is kept locally for the call record and removed so it
                        // is not posted to the provider.
                        params.remove("unencryptedContent");
                        // 判断params是否构造成功
                        if(!params.containsKey("type")){
                            // A missing type means no content could be built. This happens with a
                            // missing material, which has already marked the detail
                            // MATERIAL_NOT_EXIST, or with an empty text or URL.
                            log.warn("【语音外呼定时任务】语音外呼参数构造异常，当前跳过执行，detailId:{}", detail.getId());
                            continue;
                        }

                        // 提交请求
                        JSONObject jsonObject;
                        // Transport errors and a null reply leave the detail NOT_EXECUTE, so it is
                        // tried again on a later run.
                        try{
                            jsonObject = bjyPartnerService.bjyPost(bizId, voiceCallUrl, params);
                        }catch (Exception e){
                            log.error("【语音外呼定时任务】请求语音外呼接口异常,detailId:{}", detail.getId(), e);
                            continue;
                        }
                        if (jsonObject == null) {
                            log.error("【语音外呼定时任务】请求语音外呼接口返回结果为空, detailId:{}", detail.getId());
                            continue;
                        }
                        // A reply without a code gives null here, and the equals call below then
                        // fails and is logged by the outer catch.
                        Integer code = jsonObject.getInteger("code");

                        // 处理调用失败情况
                        if (code.equals(31002)) { // [被叫受限] 号码加入日上限缓存
                            // The phone is added to today's limited set for this tenant; the
                            // detail itself stays NOT_EXECUTE.
                            log.info("【语音外呼定时任务】detailId为{}的语音外呼执行失败。[被叫受限], 失败原因为:{}", detail.getId(), jsonObject.getString("msg"));
                            saveLimitPhone(bizId, detail.getPhone());
                            continue;
                        } else if(code.equals(31004)){ // [语音外呼文案超出长度], 需要失败
                            log.info("【语音外呼定时任务】detailId为{}的语音外呼执行失败。[语音外呼文案超出长度], 失败原因为:{}", detail.getId(), jsonObject.getString("msg"));
                            // Content too long is treated as final: the detail gets
                            // CONTENT_OVER_LENGTH and is not retried.
                            detail.setVoiceTaskStatus(VoiceCallStatusEnum.CONTENT_OVER_LENGTH.getValue());
                            callTaskDetailMapper.updateByPrimaryKeySelective(detail);
                            continue;
                        }else if(code.equals(31003)){ // [接口并发限制], 暂停此商户的执行
                            log.info("【语音外呼定时任务】detailId为{}的语音外呼执行失败。[接口并发限制], 失败原因为:{}", detail.getId(), jsonObject.getString("msg"));
                            // Pauses the tenant for one minute; the value is a placeholder, since
                            // only the key's presence is checked.
                            stringRedisTemplate.opsForValue().set(speedKey, " ", 1, TimeUnit.MINUTES);

                            // 相关明细执行时间推迟一分钟,用于解决外呼速度过快的问题
                            callTaskDetailMapper.batchAddVoiceTaskExecuteTimeOneMinute(taskIds);
                            // The remaining details of this tenant are left for later runs, and
                            // the progress pass at the end of the job is skipped.
                            return;
                        }
                        // A success reply must carry data with a non-blank session_id; otherwise
                        // the detail is left NOT_EXECUTE and retried.
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data == null) {
                            log.error("【语音外呼定时任务】请求语音外呼接口返回结果data为空, detailId:{}", detail.getId());
                            continue;
                        }
                        String sessionId = data.getString("session_id");
                        if (StringUtils.isBlank(sessionId)) {
                            log.error("【语音外呼定时任务】请求语音外呼接口获取不到sessionId, detailId:{}", detail.getId());
                            continue;
                        }

                        // Only a call the provider accepted produces a call record and moves the
                        // detail to EXECUTING.
                        insertCallRecordAndUpdateDetail(date, params, detail, bizId, corpId, sessionId, userIdAndNodeIdMap, unencryptedContent);
                    } catch (Exception e) {
                        log.error("【语音外呼定时任务】处理语音外呼任务异常, detailId:{}", detail.getId(), e);
                    } finally {
                        // Runs on every path out of the try, so a skipped or failed detail never
                        // keeps its lock.
                        lock.unlock(key);
                    }
                }

                // 重新计算进度条
                for (Map.Entry<Long, VoiceContent> entry : taskIdAndVoiceContentMap.entrySet()) {
                    // Progress is recomputed for every task loaded in this run, even if none of
                    // its details were dialled.
                    Long callTaskId = entry.getKey();

                    // Reads the current statuses, so outcomes from other runs or callbacks in the
                    // meantime are included.
                    double newProgress = getProgressByVoice(callTaskId);
                    callTaskMapper.updateByPrimaryKeySelective(CallTask.builder()
                            .id(callTaskId)
                            .progress(newProgress)
                            .updateTime(new Date())
                            .build());
                }

                log.info("【语音外呼定时任务】商户ID为{}的语音外呼任务处理完毕", bizId);
            });
        }
        log.info("【语音外呼定时任务】结束执行 执行语音外呼任务 定时任务");
    }

    /**
     * Moves tasks whose scheduled send time has passed from status 0 to status 1, one update per
     * task. The loop variable is named like an SMS task but holds call tasks.
     */
    @Override
    public void send() {
        log.info("auto send call start");
        // Selects tasks with sendType 1 and status 0 whose sendTime is earlier than now; tasks
        // already at another status are not touched.
        CallTaskCriteria callTaskCriteria = new CallTaskCriteria();
        callTaskCriteria.createCriteria()
                .andSendTypeEqualTo(1)
                .andStatusEqualTo(0)
                .andSendTimeLessThan(new Date());
        List<CallTask> unProcessedTasks = callTaskMapper.selectByExample(callTaskCriteria);
        for (CallTask smsTask : unProcessedTasks) {
            smsTask.setUpdateTime(new Date());
            smsTask.setStatus(1);
            callTaskMapper.updateByPrimaryKeySelective(smsTask);
        }
    }

    /**
     * Sets the task found by num to status 2 with a fresh update time. An unknown num throws
     * IllegalArgumentException, and no tenant check is made.
     */
    @Override
    public void cancel(String num) {
        log.info("cancel call task");
        CallTask callTask = new CallTask();
        callTask.setNum(num);
        CallTask callTaskDb = callTaskMapper.selectOne(callTask);
        if (ObjectUtils.isEmpty(callTaskDb)) {
            throw new IllegalArgumentException("任务不存在");
        }
        callTaskDb.setUpdateTime(new Date());
        callTaskDb.setStatus(2);
        callTaskMapper.updateByPrimaryKeySelective(callTaskDb);
    }

    /***
     * 插入语音外呼记录，修改状态
     */
    private   void insertCallRecordAndUpdateDetail(Date date, Map<String, String> params, CallTaskDetail detail, Long bizId, String corpId, String sessionId, Map<Long, Long> userIdAndNodeIdMap, String unencryptedContent) {
        // Node comes from the creator map built by executeVoiceTask, so the record is filed under
        // the creator's node.
        Long nodeId = userIdAndNodeIdMap.get(detail.getCreateBy());
        CallRecord record = new CallRecord();
        record.setNum(idGen.getNum());
        record.setBizId(bizId);
        record.setCorpId(corpId);
        record.setCustomerPhone(detail.getPhone());
        // The record is typed as a voice call and owned by the detail's creator; user and middle
        // phone fields are empty.
        record.setUserType(CallTypeEnum.VOICE.getValue());
        record.setApiType(0);
        record.setCallTaskDetailId(detail.getId());
        record.setApiCallId(sessionId);
        record.setUserId(detail.getCreateBy());
        record.setUserPhone("");
        record.setMiddlePhone("");
        record.setType(0);
        // 记录首次状态为已发起
        record.setStatus(StatusEnum.START.getValue());
        record.setCanceled(0);
        // 如果通过userIdAndNodeIdMap查不到则使用-1
        record.setNodeId(Objects.isNull(nodeId)? -1L:nodeId);
        record.setIsOpenapi(0);
        // createBy and updateBy -1 mark the record as written by the batch rather than a user.
        record.setCreateBy(-1L);
        record.setCreateTime(date);
        record.setUpdateBy(-1L);
        record.setUpdateTime(date);
        record.setCustomerName(detail.getName());
        // 设置语音url或文本
        record.setVoiceUrl(unencryptedContent);

        // The record is inserted first so its id can be linked from the detail below.
        callRecordMapper.insert(record);


        // 更改明细状态
        detail.setApiCallId(sessionId);
        detail.setUpdateTime(date);
        // EXECUTING takes the detail out of the NOT_EXECUTE pool, so later runs skip it; the
        // session id links it to the provider call.
        detail.setVoiceTaskStatus(VoiceCallStatusEnum.EXECUTING.getValue());
        // The detail points at the record just inserted, which also counts it as called for
        // manual-style progress.
        detail.setLastCallRecordId(record.getId());
        callTaskDetailMapper.updateByPrimaryKeySelective(detail);
    }

    /**
     * 处理语音外呼参数
     */
    private Map<String,String> handleVoiceParams(VoiceContent voiceContent, CallTaskDetail detail) {
        // Builds the provider form for one detail: tel_b is the callee. type 0 with base64 text,
        // or type 1 with a file URL, is added by the builders. unencryptedContent carries the
        // plain content for the call record. When no builder runs, the map holds only tel_b, which
        // the caller treats as a failed build.
        String phone = detail.getPhone();
        String name = detail.getName();

        Map<String, String> params = new HashMap<>();
        params.put("tel_b", phone);

        // 判断是否旧数据，如果是旧数据，则是按照优先级判断文本>语音文件，否则按照类型来
        if(voiceContent.getVoiceContentType()==null){
            // Content without a content type falls back to a fixed priority: non-blank text wins
            // over a voice URL, and if both are blank no type is set.
            if(StringUtils.isNotBlank(voiceContent.getVoiceContent())){
                buildTextContent(params, voiceContent.getVoiceContent(), name, phone);
                params.put("unencryptedContent", voiceContent.getVoiceContent());
            } else if(StringUtils.isNotBlank(voiceContent.getVoiceUrl())) { // 语音文件，设置type=1，file=语音地址
                buildVoiceFileContent(params, voiceContent.getVoiceUrl());
                params.put("unencryptedContent", voiceContent.getVoiceUrl());
            }
        } else {
            // With a content type only the matching field is used, even if another field also
            // holds a value.
            VoiceContentTypeEnum voiceContentTypeEnum = VoiceContentTypeEnum.get(voiceContent.getVoiceContentType());
            if(voiceContentTypeEnum.equals(VoiceContentTypeEnum.TEXT)){
                buildTextContent(params, voiceContent.getVoiceContent(), name, phone);
                params.put("unencryptedContent", voiceContent.getVoiceContent());
            } else if(voiceContentTypeEnum.equals(VoiceContentTypeEnum.VOICE_URL)){
                buildVoiceFileContent(params, voiceContent.getVoiceUrl());
                params.put("unencryptedContent", voiceContent.getVoiceUrl());
            } else if (voiceContentTypeEnum.equals(VoiceContentTypeEnum.VOICE_MATERIAL_ID)){
                // The material builder sets unencryptedContent itself, and on a missing material
                // it also marks the detail.
                buildVoiceMaterialContent(params, voiceContent.getVoiceMaterialId(), phone, name, detail.getId());
            }
        }
        return params;
    }

    /**
     * 处理语音素材内容
     */
    private void buildVoiceMaterialContent(Map<String, String> params, String materialId, String phone, String name, Long detailId) {
        // Materials are matched by num among rows with isDeleted 0, so a deleted material counts
        // as missing.
        CallVoiceMaterial select = new CallVoiceMaterial();
        select.setNum(materialId);
        select.setIsDeleted(0);
        CallVoiceMaterial callVoiceMaterial = callVoiceMaterialMapper.selectOne(select);

        // A missing material sets MATERIAL_NOT_EXIST on the detail and adds no type, so
        // executeVoiceTask skips it and voice progress counts it as done.
        if(callVoiceMaterial==null){
            log.warn("构造语音外呼内容失败，通过语音素材num:{}，找不到语音素材", materialId);

            //  将明细状态改为素材不存在
            CallTaskDetail updateStatus = new CallTaskDetail();
            updateStatus.setVoiceTaskStatus(VoiceCallStatusEnum.MATERIAL_NOT_EXIST.getValue());
            updateStatus.setId(detailId);
            callTaskDetailMapper.updateByPrimaryKeySelective(updateStatus);
            return;
        }
        // A material type that is neither TEXT nor VOICE adds unencryptedContent but no type, so
        // the call is skipped without a status change.
        VoiceMaterialTypeEnum materialType = VoiceMaterialTypeEnum.get(callVoiceMaterial.getType());

        // 未加密文本
        params.put("unencryptedContent", callVoiceMaterial.getContent());

        // 文本加入请求参数，语音则传语音地址
        if(VoiceMaterialTypeEnum.TEXT.equals(materialType)){
            buildTextContent(params, callVoiceMaterial.getContent(), name, phone);
        } else if(VoiceMaterialTypeEnum.VOICE.equals(materialType)){
            buildVoiceFileContent(params, callVoiceMaterial.getContent());
        }
    }

    /**
     * 构造语音地址内容
     */
    private void buildVoiceFileContent(Map<String, String> params, String voiceUrl){
        // type 1 tells the provider to play the file at the given URL; the URL is sent as is.
        params.put("type", "1");
        params.put("file", voiceUrl);
    }

    /**
     * 构造文本内容  需要将文本里面的占位符替换为本次数据
     */
    private void buildTextContent(Map<String, String> params,  String content, String name, String phone){
        // type 0 marks text content. The placeholders {客户名称} (customer name) and {手机号} (phone) are
        // filled for this detail, and the result is sent base64-encoded as UTF-8.
        params.put("type", "0");
        // A blank name removes the placeholder, so "您好{客户名称}" becomes "您好" rather than keeping
        // braces.
        if(content.contains("{客户名称}")){
            if(StringUtils.isNotBlank(name)){
                content = content.replace("{客户名称}", name);
            }else{
                content = content.replace("{客户名称}", "");
            }
        }
        // Every occurrence of the phone placeholder is replaced, because String.replace is not
        // limited to the first match.
        if(content.contains("{手机号}")){
            content = content.replace("{手机号}", phone);
        }
        // The encoding is UTF-8, so Chinese text survives the form post intact.
        String base64Content = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        params.put("text", base64Content);
    }

    /**
     * 外呼发现号码为被叫受限号码后，加入日上限列表
     */
    private void saveLimitPhone(Long bizId, String phone) {
        // Adds a phone to the tenant's limited set and resets the set's expiry to the end of
        // today.
        Date now = new Date();

        // One set per tenant, so a phone refused for one tenant is still dialled for others.
        String key = VOICE_TASK_LIMIT_PHONES_KEY + bizId;

        stringRedisTemplate.opsForSet().add(key, phone);
        // 设置时限数据到今晚24:00更新
        Date todayEndTime = DateUtil.getTodayEndTime();
        // TTL in milliseconds until the day ends; a phone added at 18:00 gives roughly 6 hours.
        // Each later add resets the TTL of the whole set.
        long timeout = todayEndTime.getTime() - now.getTime();
        // Every member expires together at the end of the day, whatever time it was added.
        stringRedisTemplate.expire(key, timeout, TimeUnit.MILLISECONDS);
    }


    /**
     * 判断此商户此电话号码是否被限制，不可外呼
     */
    private boolean judgePhoneIsLimit(Long bizId, String phone) {
        // Checks today's limited set of the tenant for the exact phone string.
        String key = VOICE_TASK_LIMIT_PHONES_KEY + bizId;

        Boolean member = stringRedisTemplate.opsForSet().isMember(key, phone);
        // A null answer from Redis is treated as not limited.
        return member == null ? false : member;
    }


    /**
     * Converts an uploaded audio file to a telephone-grade wav, uploads it under the current corp
     * and returns the URL. Both the saved upload and the converted file are deleted afterwards.
     * Failures map to parameter or generic format errors in the same way as importExcelFile.
     */
    @Override
    public String convertFile(InputStream inp, String filename) {
        try {
            log.info("convertFile filename:{}", filename);
            // 保存->转换文件
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The stored name is a fresh num plus the last four characters of the upload's name,
            // so "a.mp3" becomes "<num>.mp3". A name shorter than four characters fails here and
            // is reported as a format error.
            String fileName = IMPORT_FILE_DIR + "/" + idGen.getNum()+ filename.substring(filename.length()-4);
            // The upload must be fully on disk before ffmpeg reads it.
            saveFileFromInputStream(inp,fileName);
            File file = new File(fileName);
            // convert returns the target path even when ffmpeg failed, in which case the upload
            // below works on a file that may not exist.
            File convertFile = convert(fileName);
            // The upload name is the wav's generated name, so two uploads never share a key.
            String url = aliyunOss.uploadFile(LoginUtils.getCurrentUserCorpId(),convertFile, convertFile.getName());

            // 删除本地文件
            if (file.exists()) {
                file.delete();
            }
            FileUtils.deleteQuietly(convertFile);
            return url;
        } catch (Exception e) {
            // Business errors keep their message as parameter errors; everything else, including
            // I/O and upload failures, becomes the generic format error.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR,e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
        }
    }

    /**
     * Turns selected task details into a cached phone batch and returns its id, which create can
     * later read through batchId. With selectMode 1 the rows come from detail() using the
     * request's filters; otherwise the explicit detail ids are read within the current tenant.
     */
    @Override
    public BatchPhoneDto phoneBatchId(CallTaskReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();

        log.info("phoneBatchId reqDto:{}, bizId:{}", reqDto, bizId);
        Integer selectMode = reqDto.getSelectMode();

        List<CustomerDto> customers = Lists.newArrayList();


        // selectMode 1 goes through detail(), which keeps phones unmasked for this mode and
        // applies the manage scope; an empty result is rejected.
        if(!ObjectUtils.isEmpty(selectMode) && 1 == selectMode){
            List<CallTaskRespDto> details = this.detail(reqDto);
            Preconditions.checkArgument(!CollectionUtils.isEmpty(details), "所选客户不能为空");
            if(!CollectionUtils.isEmpty(details)){
                for(CallTaskRespDto respDto : details){
                    CustomerDto dto = new CustomerDto();
                    dto.setPhone(respDto.getCustomerPhone());
                    dto.setName(respDto.getCustomerName());
                    customers.add(dto);
                }
            }
        }else{
            // Explicit ids must be non-empty; ids from other tenants are simply not returned by
            // the tenant-scoped query below.
            List<Long> callTaskDetailId = reqDto.getCallTaskDetailId();

            Preconditions.checkArgument(!CollectionUtils.isEmpty(callTaskDetailId), "所选客户不能为空");

            CallTaskDetailCriteria taskDetailCriteria = new CallTaskDetailCriteria();
            // The query is limited to the current tenant, but not to a task, so ids from several
            // tasks of the tenant can be combined.
            taskDetailCriteria.createCriteria().andBizIdEqualTo(bizId).andIdIn(callTaskDetailId);
            List<CallTaskDetail> taskDetailList = callTaskDetailMapper.selectByExample(taskDetailCriteria);

            if (!CollectionUtils.isEmpty(taskDetailList)) {
                for (CallTaskDetail taskDetail : taskDetailList) {
                    CustomerDto dto = new CustomerDto();
                    dto.setPhone(taskDetail.getPhone());
                    dto.setName(taskDetail.getName());
                    customers.add(dto);
                }

            }
        }


        log.info("phoneBatchId customers: {}", customers);
        // The cache service stores the list and issues the batch id.
        return cachePhoneService.batchIdByCustomer(customers);
    }

    /**
     * Runs ffmpeg to resample the input to 8000 Hz, one channel, at 128000 bit/s into a new wav
     * under the import directory, and returns that path. A non-zero exit code is only logged, so
     * the caller gets a path even when conversion failed.
     */
    private File convert(String fileName) {
        // The formatted string is only used for logging; the actual process is started from the
        // argument array below.
        String shell = "sudo ffmpeg -i %s -ar 8000 -ac 1 -b:a 128000 %s";
        // Output name is a fresh num with a .wav suffix, so parallel conversions do not overwrite
        // each other.
        String wavPath =  IMPORT_FILE_DIR + "/"+ idGen.getNum()+".wav";
        shell = String.format(shell,fileName,wavPath);
        try {
            log.info("convert shell:{}",shell);
            // 以参数数组执行，文件名不会被拆分成额外的命令参数
            Process ps = Runtime.getRuntime().exec(new String[]{"sudo", "ffmpeg", "-i", fileName, "-ar", "8000",
                    "-ac", "1", "-b:a", "128000", wavPath});
            // Blocks until ffmpeg exits; ffmpeg's own output streams are never read.
            int exitValue = ps.waitFor();
            if (0 != exitValue) {
                log.error("call shell failed. error code is :" + exitValue);
            }
        } catch (Exception e) {
            log.error("convert error fileName:{}", fileName, e);
            Thread.currentThread().interrupt();
        }
        log.info("convert mp3LocalPath:{}",wavPath);
        // The file object is created whether or not ffmpeg succeeded.
        File file = new File(wavPath);
        return file;
    }
    /**
     * Copies the stream to the named file with a 1 MB buffer. The input stream is closed only on
     * success, while the output is always closed; a close failure after an earlier error is
     * attached as a suppressed exception rather than hiding the first one.
     */
    public  void saveFileFromInputStream(InputStream stream, String fileName) throws IOException {
        FileOutputStream fs = new FileOutputStream( fileName);
        Throwable primaryException = null;

        try {
            byte[] buffer = new byte[1024 * 1024];
            int bytesum = 0;

            int byteread;
            // The loop ends at end of stream (-1); each chunk is flushed right after it is
            // written.
            while((byteread = stream.read(buffer)) != -1) {
                bytesum += byteread;
                fs.write(buffer, 0, byteread);
                fs.flush();
            }
            // The input is closed after a full read; on an exception it is left to the caller.
            stream.close();
        } catch (Throwable e) {
            primaryException = e;
            throw e;
        } finally {
            if (fs != null) {
                if (primaryException != null) {
                    try {
                        fs.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    fs.close();
                }
            }

        }

    }

    /**
     * Prepares customers for a voice notice the same way create does: cached customers stand in
     * for an empty request list, names are cut to 20 characters and invalid phones throw. With the
     * switch set to NO it returns an empty list without checking the request.
     */
    @Override
    public List<CustomerDto> checkCreateVoice(CallTaskReqDto callTaskReq, Integer voiceNoticeSwitch) {
        // Comparing the enum value to the argument returns false for a null switch, so null goes
        // on to full validation.
        if(YnEnum.NO.getValue().equals(voiceNoticeSwitch)){
            return Lists.newArrayList();
        }
        Preconditions.checkArgument(Objects.nonNull(callTaskReq),"语音通知信息不能为空");

        // Names in the request or cached list are truncated in place.
        List<CustomerDto> customers = callTaskReq.getCustomers();
        if (CollectionUtils.isEmpty(customers)) {
            customers = cachePhoneService.getCustomer(callTaskReq.getBatchId());
        }
        for (CustomerDto customer : customers) {
            String name = customer.getName();
            if (StringUtils.isNotBlank(name) && name.length() > 20) {
                customer.setName(name.substring(0, 20));
            }
            Preconditions.checkArgument(MobileUtils.isPhone(customer.getPhone()), "手机号不规范");
        }
       return customers;
    }

    /**
     * Same primary-key lookup as taskInfo, with no tenant check.
     */
    @Override
    public CallTask selectByTaskId(Long taskId) {
        return callTaskMapper.selectByPrimaryKey(taskId);
    }

    /**
     * Removes a task and its details of the current tenant; a null task is ignored. The task row
     * is deleted through the mapper using the given entity, and details are deleted by tenant and
     * task id.
     */
    @Override
    public void deleteUnUsedTaskDetail(CallTask callTask) {
        if (Objects.isNull(callTask)){
            return;
        }
        //删除任务中的无效数据
        callTaskMapper.delete(callTask);

        CallTaskDetailCriteria delCriteria = new CallTaskDetailCriteria();
        delCriteria.createCriteria().andBizIdEqualTo(LoginUtils.getCurrentUserBizId())
                .andCallTaskIdEqualTo(callTask.getId());

        // Details are limited to the logged-in user's tenant, so this needs a request context that
        // has a current user.
        callTaskDetailMapper.deleteByFilter(delCriteria);
    }
}
