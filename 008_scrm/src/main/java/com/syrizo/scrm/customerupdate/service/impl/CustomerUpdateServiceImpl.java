/*
 * A Spring service for customer update tasks. It creates tasks from typed-in customer identifiers
 * (mobiles or union ids) or from an uploaded Excel sheet, lists tasks and their per-customer
 * detail rows, and reports import progress. Manual input is handled inside the request: task,
 * detail and detail-tag rows are inserted in chunks of at most 1000, and the rows that passed
 * validation go to CustomerUpdateSupport.syncUpdateCustomerInfo. Excel input is checked against
 * the expected header row, an import record is stored, and an ImportTaskRunner is submitted to a
 * four-thread pool. Progress lives as JSON in Redis under a key built from the import record num;
 * updateImportProgress writes it, and progress reads it and deletes it once finished. Without a
 * cached entry, progress rebuilds the counts from the detail rows.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import cn.mirevo.crm.common.service.CrmConfigService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.CrmTemplateService;
import cn.mirevo.crm.common.service.dto.req.CrmTemplateReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.ExcelUtil;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.FileUtils;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateDetailDto;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateTaskDto;
import com.syrizo.scrm.customerupdate.dto.ImportContext;
import com.syrizo.scrm.customerupdate.dto.ImportProgress;
import com.syrizo.scrm.customerupdate.dto.ImportRow;
import com.syrizo.scrm.customerupdate.dto.req.CustomerListReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateAddReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateListReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateTemplateReq;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerListResp;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerUpdateResp;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerUpdateTaskProgressResp;
import com.syrizo.scrm.customerupdate.enums.CuHandlerStatusEnum;
import com.syrizo.scrm.customerupdate.enums.InputTypeEnum;
import com.syrizo.scrm.customerupdate.enums.ProcessState;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;
import com.syrizo.scrm.customerupdate.enums.ValidateStatusEnum;
import com.syrizo.scrm.customerupdate.service.CustomerUpdateService;
import com.syrizo.scrm.customerupdate.service.runner.ImportTaskRunner;
import com.syrizo.scrm.customerupdate.utils.CustomerUpdateImportUtil;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateListDto;
import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateTaskDetailQuery;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateImportRecord;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetailTag;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateImportRecordMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailTagMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.trace.utils.TraceExecutorWrapUtil;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * The request-facing methods (list, template, add, addAgain, progress, customerList) read the
 * caller from LoginUtils.getCurrentUser(). Most lookups are scoped by that caller's bizId, and by
 * corpId for channels and tags. updateImportProgress and onFinished take no caller and work only
 * from the ImportProgress they receive.
 */
@Service
public class CustomerUpdateServiceImpl implements CustomerUpdateService {

    private static final Logger log = LoggerFactory.getLogger(CustomerUpdateServiceImpl.class);

    @Resource
    private UserRoleCommonService userRoleCommonService;

    @Resource
    private CrmTemplateService crmTemplateService;

    @Autowired
    private CrmProductLineService productLineService;

    @Resource
    private CrmConfigService crmConfigService;

    /**
     * Supplies every num given here to tasks, details, detail tags and import records. These nums
     * are the identifiers returned to clients, while the database ids serve the joins.
     */
    @Resource
    private IdGen idGen;

    @Resource
    private AliyunOss aliyunOss;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Resource
    private CustomerUpdateSupport customerUpdateSupport;

    @Resource
    private CustomerUpdateTaskMapper taskMapper;

    @Resource
    private CustomerUpdateTaskDetailMapper taskDetailMapper;

    @Resource
    private CustomerUpdateTaskDetailTagMapper taskDetailTagMapper;

    @Resource
    private CustomerUpdateImportRecordMapper importRecordMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private ChannelMapper channelMapper;

    @Resource
    private WeworkTagMapper weworkTagMapper;

    @Resource
    private WeworkTagGroupMapper tagGroupMapper;

    @Resource
    private CustomerStageMapper customerStageMapper;

    /**
     * Used only in buildCustomerList, to map detail mobiles to customer nums in one batch call.
     */
    @Resource
    private CcCustomerNumService customerNumService;

    @Resource
    private WeworkContactMapper weworkContactMapper;
    
    /**
     * Prepended to every progress key. updateImportProgress and getImportProgress build the key
     * the same way, so changing it affects both reading and writing.
     */
    @Value("${spring.redis.key.prefix}")
    private String prefix;

    /**
     * Four fixed threads with a queue of up to 1000 waiting imports. Core size equals max size, so
     * the 10 second keep-alive never shrinks the pool. When the queue is full, CallerRunsPolicy
     * runs the import on the submitting request thread, so add or addAgain then return only after
     * the whole sheet is processed.
     */
    private final ExecutorService executeService = new ThreadPoolExecutor(
            4, 4, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<>(1000),
            new NamedThreadFactory("customerUpdateImport"), new ThreadPoolExecutor.CallerRunsPolicy()
    );

    @PostConstruct
    public void init() {
        // Registers the pool once the bean is built, so the monitor watches the same instance that
        // imports are submitted to.
        ThreadPoolMonitorUtils.addToMonitor(executeService);
    }

    /**
     * Pages through the update tasks created by users the caller manages. selectList returns the
     * page slice and getCount the total, both from the same CustomerUpdateListDto. buildTaskList
     * then resolves names, counts, channels, product lines and tags for the slice.
     */
    @Override
    public List<CustomerUpdateResp> list(CustomerUpdateListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("list,params:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        // The creator ids the caller may see. The optional creatorId filter can only narrow this
        // set, never widen it.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        if (Objects.nonNull(req.getCreatorId())) {
            // A creatorId outside the managed set yields an empty page without any database query,
            // and the page count is not set on this path.
            if (!manageUserIds.contains(req.getCreatorId())) {
                log.info("creatorId:{}不在当前用户的管辖范围内", req.getCreatorId());
                return Collections.emptyList();
            }
            // Example: managed ids {5, 7, 9} with creatorId 7 become {7}, so both the list and
            // count queries cover only that creator.
            manageUserIds = Sets.newHashSet(req.getCreatorId());
        }
        CustomerUpdateListDto updateListDto = req.convert2UpdateListDto(userInfo.getBizId(), manageUserIds);
        List<CustomerUpdateTask> tasks = taskMapper.selectList(updateListDto);
        // An empty slice returns before the count query, so the page object keeps whatever count
        // it already had.
        if (CollectionUtils.isEmpty(tasks)) {
            log.info("根据查询条件updateListDto:{}未查询到记录", updateListDto);
            return Collections.emptyList();
        }
        // The total is counted only after a non-empty slice and written back into the request's
        // page object, for the caller to return alongside the list.
        int count = taskMapper.getCount(updateListDto);
        req.getPageDto().setCount(count);
        return buildTaskList(tasks, userInfo);
    }

    /**
     * Returns the Excel template download link. Only MOBILE_CUSTOMER_UPDATE tasks fetch one from
     * the CRM template service; any other task type gets an empty string.
     */
    @Override
    public String template(CustomerUpdateTemplateReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("template,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        String templateUrl = "";
        //手机客户更新
        if (TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == req.getTaskType()) {
            CrmTemplateReq crmTemplateReq = req.convert2CrmTemplateReq(userInfo);
            // Any exception from the remote call is logged with its request and turned into one
            // generic busy BusinessException, so callers see a single error type.
            try {
                templateUrl = crmTemplateService.getCustomerUpdateTemplateUrl(crmTemplateReq);
            } catch (Exception ex) {
                log.error("获取手机客户更新模板文件失败,请求参数:{},异常信息:", crmTemplateReq, ex);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统繁忙，请稍后重试");
            }
        }
        return templateUrl;
    }

    /**
     * 上传文件/输入客户手机号或者微信联系id添加到客户更新任务
     *
     * @param req  client request
     * @param file file to import
     * @return import record num
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String add(CustomerUpdateAddReq req, MultipartFile file) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add,req:{},file:{},operatorId:{}", req, file, userInfo.getId());
        req.validateParams(file);
        // Stays zero for task types other than MOBILE_CUSTOMER_UPDATE. buildCustomerUpdateTaskDto
        // and buildTaskList only look up product lines above zero, so zero means none.
        Long productLineId = NumberUtils.LONG_ZERO;
        //手机客户更新
        if (TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == req.getTaskType()) {
            // The request carries the product line's public num. It is resolved within the
            // caller's bizId to the internal id stored on the task, and an unknown num is rejected
            // before anything is written.
            CrmProductLineResp crmProductLineResp = productLineService.getByNum(userInfo.getBizId(), req.getProductLineId());
            if (Objects.isNull(crmProductLineResp)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "销售线参数不合法");
            }
            productLineId = crmProductLineResp.getId();
        }
        // Manual input is applied within this call and leaves the return value empty. Only Excel
        // import returns a value: the import record num, which the client later passes to
        // progress.
        String importRecordNum = "";
        if (InputTypeEnum.MANUAL_INPUT.getValue() == req.getInputType()) {
            handleManualInputCustomers(req, userInfo, productLineId);
        } else {
            // Returns the num of the import record created for the upload. The sheet rows
            // themselves are processed by ImportTaskRunner on executeService.
            importRecordNum = handleExcelImportCustomers(req, userInfo, file, productLineId);
        }
        return importRecordNum;
    }

    /**
     * Stores the progress as JSON in Redis for one hour. Each call overwrites the entry and
     * restarts that hour. Errors are logged and swallowed, so a Redis failure never propagates to
     * the code reporting progress.
     */
    @Override
    public void updateImportProgress(ImportProgress progress) {
        log.info("update import progress:{}, {}/{}", progress.getTaskId(), progress.getDealCount(), progress.getTotalCount());
        try {
            // The key uses progress.getTaskId(), which the Excel paths set to the import record
            // num, not the task id. getImportProgress builds the identical key, so the two formats
            // must change together.
            String key = prefix + String.format("customer_update_import_record_num_%s", progress.getTaskId());
            String value = JSON.toJSONString(progress);
            redisTemplate.opsForValue().set(key, value, Duration.ofSeconds(3600L));
            log.info("redisTemplate:{},存入缓存数据：value:{}",redisTemplate, value);
        } catch (Exception e) {
            log.error("updateImportProgress失败,progress:{},异常信息:", progress,e);
        }
    }

    /**
     * Receives the final progress. When no error file was produced, the import record is left
     * untouched. Otherwise the record found by progress.getTaskId(), which is the import record
     * num, gets the error file's url, name and size so it can be downloaded later.
     */
    @Override
    public void onFinished(ImportProgress progress) {
        log.info("update import progress:{}, {}/{}", progress.getTaskId(), progress.getDealCount(),
                progress.getTotalCount());
        if (StringUtils.isBlank(progress.getErrorUrl())) {
            log.info("此次导入没有错误文件，importRecordNum:{}", progress.getTaskId());
            return;
        }
        //更新错误excel
        CustomerUpdateImportRecord importRecord = importRecordMapper.getByNum(progress.getTaskId());
        // Only the result file fields and the update time change; the upload fields set when the
        // record was created are kept.
        importRecord.setResultFileUrl(progress.getErrorUrl());
        importRecord.setResultFileName(progress.getErrorFileName());
        importRecord.setResultFileSize(progress.getErrorFileSize());
        importRecord.setUpdateTime(new Date());
        importRecordMapper.updateByPrimaryKey(importRecord);
    }

    /**
     * Maps the internal ImportProgress onto the response: dealCount becomes current and success
     * becomes successCount. getImportProgress deletes a finished import's cache entry, so any call
     * after that is answered from the database.
     */
    @Override
    public CustomerUpdateTaskProgressResp progress(StrIdDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("get task progress, params={}, operatorId={}", req, userInfo.getId());
        // req.getId() is the import record num returned by add or addAgain, not the task num.
        ImportProgress progress = getImportProgress(userInfo.getBizId(), req.getId());
        CustomerUpdateTaskProgressResp result = new CustomerUpdateTaskProgressResp();
        result.setState(progress.getState());
        result.setTotalCount(progress.getTotalCount());
        result.setCurrent(progress.getDealCount());
        result.setSuccessCount(progress.getSuccess());
        result.setFailedCount(progress.getFailedCount());
        result.setErrorUrl(progress.getErrorUrl());
        return result;
    }

    /**
     * Pages through the detail rows of one task. The task is looked up by its public num and must
     * belong to the caller's bizId; the detail query and its count then use the internal task id.
     */
    @Override
    public List<CustomerListResp> customerList(CustomerListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("customerList,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        CustomerUpdateTask task = taskMapper.selectByNum(req.getId());
        // A missing task and a task of another bizId get the same parameter error, so the response
        // does not reveal whether the num exists.
        if (task == null || !Objects.equals(task.getBizId(), userInfo.getBizId())) {
            log.warn("根据taskNum:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        CustomerUpdateTaskDetailQuery query = req.convert2TaskDetailQuery(userInfo.getBizId(), task.getId());
        List<CustomerUpdateTaskDetail> taskDetails = taskDetailMapper.selectListByParams(query);
        // An empty page returns before the count query runs, leaving the page count as it was.
        if (CollectionUtils.isEmpty(taskDetails)) {
            log.warn("根据query:{}未查询到记录", query);
            return Collections.emptyList();
        }
        int count = taskDetailMapper.selectCountByParams(query);
        req.getPageDto().setCount(count);
        return buildCustomerList(taskDetails, userInfo.getBizId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String addAgain(CustomerUpdateAddReq req, MultipartFile file) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("addAgain,taskNum:{},customers:{},file:{},operatorId:{}", req.getId(), req.getCustomers(), file, userInfo.getId());
        // addAgain appends customers to an existing task, so the task num is mandatory here,
        // unlike in add.
        if (StringUtils.isBlank(req.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务id不能为空");
        }
        CustomerUpdateTask task = taskMapper.selectByNum(req.getId());
        // Only existence and a bizId match are checked before customers are appended.
        if (Objects.isNull(task) || !Objects.equals(task.getBizId(), userInfo.getBizId())) {
            log.warn("根据任务num:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务id参数不合法");
        }
        String importRecordNum = "";
        // The input mode and task type come from the stored task, not from the request. A manually
        // filled task can therefore only be extended by typed-in customers, and an Excel task only
        // by another upload.
        if (InputTypeEnum.MANUAL_INPUT.getValue() == task.getInputType()) {
            // Only chooses the wording of the empty-input error: union ids for
            // WEWORK_CUSTOMER_UPDATE tasks, mobiles otherwise.
            String mobileOrUnionId = TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == task.getTaskType() ? "微信UnionID" :
                    "手机号";
            if (CollectionUtils.isEmpty(req.getCustomers())) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手工输入客户" + mobileOrUnionId + "不能为空");
            }
            handleAddAgainManualInputCustomers(task, userInfo, req.getCustomers());
        } else {
            if (Objects.isNull(file)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "上传文件不能为空");
            }
            // The same task gains a new import record, whose num is returned for polling progress.
            // The manual path returns an empty string.
            importRecordNum = handleAddAgainExcelImportCustomers(task, userInfo, file);
        }
        return importRecordNum;
    }

    /**
     * Turns one page of tasks into responses with a fixed number of lookups, whatever the page
     * size. Ids are gathered first; then creator names, import and success counts, channels, the
     * bizId's product lines and tag names are each fetched once and joined in memory.
     */
    private List<CustomerUpdateResp> buildTaskList(List<CustomerUpdateTask> tasks, CurrentUserInfo userInfo) {
        List<Long> creatorIds = Lists.newArrayList();
        List<Long> taskIds = Lists.newArrayList();
        List<Long> channelIds = Lists.newArrayList();
        Set<String> tagIds = Sets.newHashSet();
        for (CustomerUpdateTask task : tasks) {
            creatorIds.add(task.getCreateBy());
            taskIds.add(task.getId());
            // Null or zero channel ids mean the task has no channel and are kept out of the
            // channel lookup.
            if (Objects.nonNull(task.getChannelId()) && task.getChannelId() > 0) {
                channelIds.add(task.getChannelId());
            }
            if (StringUtils.isNotBlank(task.getTagIds())) {
                // tagIds is stored as one comma-joined string. Example: tasks with "a,b" and "b,c"
                // give the set {a, b, c}, so each tag is queried once.
                tagIds.addAll(Arrays.asList(task.getTagIds().split(",")));
            }
        }
        //查询创建人姓名
        Map<Long, String> creatorId2NameMap = userMapper.queryUserNameByIds(creatorIds);
        //查询导入的客户个数
        Map<Long, Integer> taskId2ImportCountMap = taskDetailMapper.queryTaskImportCount(taskIds);
        //查询成功的客户个数
        Map<Long, Integer> taskId2SuccessCountMap = taskDetailMapper.queryTaskSuccessCount(taskIds);
        //查询渠道
        Map<Long, Channel> channelId2ChannelMap = null;
        // Maps stay null when there is nothing to look up; the checks below use
        // MapUtils.isNotEmpty, which treats null as empty.
        if (CollectionUtils.isNotEmpty(channelIds)) {
            List<Channel> channels = channelMapper.queryChannels(userInfo.getBizId(), channelIds);
            if (CollectionUtils.isNotEmpty(channels)) {
                // Keyed by the internal channel id; the response exposes the channel's num
                // instead.
                channelId2ChannelMap = channels.stream().collect(Collectors.toMap(Channel::getId, Functions.identity()));
            }
        }
        //查询销售线
        List<CrmProductLineResp> productLineResps = productLineService.getListByBizId(userInfo.getBizId());
        // All product lines of the bizId are loaded, not only those on the page, and matched by
        // internal id below.
        Map<Long, CrmProductLineResp> productLineId2RespMap = null;
        if (CollectionUtils.isNotEmpty(productLineResps)) {
            productLineId2RespMap = productLineResps.stream().collect(Collectors.toMap(CrmProductLineResp::getId, Functions.identity()));
        }
        //查询企业标签
        Map<String, String> tagId2NameMap = null;
        if (CollectionUtils.isNotEmpty(tagIds)) {
            // Tag names are looked up within the caller's corpId; ids not found there get no
            // entry.
            tagId2NameMap = weworkTagMapper.queryTagIdAndName(userInfo.getCorpId(), tagIds);
        }
        List<CustomerUpdateResp> resps = Lists.newArrayList();
        for (CustomerUpdateTask task : tasks) {
            CustomerUpdateResp resp = new CustomerUpdateResp();
            resps.add(resp);
            resp.setId(task.getNum());
            resp.setName(task.getName());
            resp.setTagHandleWay(task.getTagHandleWay());
            resp.setRemarkNameHandleWay(task.getRemarkNameHandleWay());
            resp.setInputType(task.getInputType());
            // Counts default to zero, so a task with no detail rows, which is absent from the
            // count maps, shows 0 rather than null.
            resp.setImportCount(NumberUtils.INTEGER_ZERO);
            resp.setSuccessCount(NumberUtils.INTEGER_ZERO);
            if (MapUtils.isNotEmpty(taskId2ImportCountMap) && taskId2ImportCountMap.containsKey(task.getId())) {
                resp.setImportCount(taskId2ImportCountMap.get(task.getId()));
            }
            if (MapUtils.isNotEmpty(taskId2SuccessCountMap) && taskId2SuccessCountMap.containsKey(task.getId())) {
                resp.setSuccessCount(taskId2SuccessCountMap.get(task.getId()));
            }
            if (MapUtils.isNotEmpty(creatorId2NameMap) && creatorId2NameMap.containsKey(task.getCreateBy())) {
                resp.setCreatorName(creatorId2NameMap.get(task.getCreateBy()));
            }
            resp.setCreateTime(task.getCreateTime());
            // Re-import is offered only when the caller created the task; every other viewer gets
            // 0.
            resp.setIsCanImportAgain(NumberUtils.INTEGER_ZERO);
            //只有创建人有重新输入权限
            if (Objects.equals(task.getCreateBy(), userInfo.getId())) {
                resp.setIsCanImportAgain(NumberUtils.INTEGER_ONE);
            }
            //是否能下载
            resp.setIsCanDownload(NumberUtils.INTEGER_ONE);
            // Channel fields are filled only when the task's channel still resolves in the
            // caller's bizId; otherwise they stay unset.
            if (Objects.nonNull(task.getChannelId()) && task.getChannelId() > 0 && MapUtils.isNotEmpty(channelId2ChannelMap)
                    && channelId2ChannelMap.containsKey(task.getChannelId())) {
                Channel channel = channelId2ChannelMap.get(task.getChannelId());
                resp.setChannelId(channel.getNum());
                resp.setChannelName(channel.getName());
            }
            // A product line id of zero, as stored for non-mobile tasks, leaves the product line
            // fields unset.
            if (Objects.nonNull(task.getProductLineId()) && task.getProductLineId() > 0 && MapUtils.isNotEmpty(productLineId2RespMap)
                    && productLineId2RespMap.containsKey(task.getProductLineId())) {
                CrmProductLineResp crmProductLineResp = productLineId2RespMap.get(task.getProductLineId());
                resp.setProductLineId(crmProductLineResp.getNum());
                resp.setProductLineName(crmProductLineResp.getName());
            }
            if (StringUtils.isNotBlank(task.getTagIds()) && MapUtils.isNotEmpty(tagId2NameMap)) {
                List<IdName<String>> tags = Lists.newArrayList();
                // Keeps the stored order of tag ids and drops any id without a name. Example:
                // stored "a,x,b" with names for a and b yields [a, b]. If none resolve, tags stays
                // unset rather than empty.
                for (String tagId : task.getTagIds().split(",")) {
                    if (tagId2NameMap.containsKey(tagId)) {
                        IdName<String> idName = new IdName<>();
                        tags.add(idName);
                        idName.setName(tagId2NameMap.get(tagId));
                        idName.setId(tagId);
                    }
                }
                if (CollectionUtils.isNotEmpty(tags)) {
                    resp.setTags(tags);
                }
            }
        }
        return resps;
    }

    /**
     * Creates a task from typed-in customers and applies it at once. It checks the channel and
     * tags, inserts the task, detail and detail-tag rows, then hands the rows that passed
     * validation to syncUpdateCustomerInfo. All of this runs inside add's transaction.
     */
    private void handleManualInputCustomers(CustomerUpdateAddReq req, CurrentUserInfo userInfo, Long productLineId) {
        Long channelId = NumberUtils.LONG_ZERO;
        Channel channel = null;
        if (StringUtils.isNotBlank(req.getChannelId())) {
            // The request gives the channel num, which must exist for both the caller's bizId and
            // corpId. Its internal id is stored on the task.
            channel = channelMapper.selectByNum(req.getChannelId(), userInfo.getBizId(), userInfo.getCorpId());
            if (Objects.isNull(channel)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "数据渠道参数不合法");
            }
            channelId = channel.getId();
        }
        //校验选择的标签是否合法
        List<TagGroupPairInfo> tagGroupPairs = null;
        if (CollectionUtils.isNotEmpty(req.getTagIds())) {
            // Rules for the selected tags: every requested id must resolve within the caller's
            // corpId, and all of them must belong to one tag group.
            tagGroupPairs = weworkTagMapper.queryTagGroupPairByCorpIdAndTagIds(userInfo.getCorpId(), req.getTagIds());
            if (CollectionUtils.isEmpty(tagGroupPairs)) {
                log.info("根据corpId:{},tagIds:{}未查询到记录", userInfo.getCorpId(), req.getTagIds());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "标签参数不合法");
            }
            // Example: three tag ids requested but two rows returned, so the request is rejected
            // before the task is inserted.
            if (req.getTagIds().size() != tagGroupPairs.size()) {
                log.info("请求参数中tagIds的个数为:{},数据库返回的标签个数为:{}", req.getTagIds().size(), tagGroupPairs.size());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "标签参数不合法");
            }
            // Example: two tags from group g1 pass, while one from g1 and one from g2 fail.
            // buildCustomerList shows only the first tag's group name per customer, which matches
            // this rule.
            Set<String> tagGroupIds = tagGroupPairs.stream().map(TagGroupPair::getGroupId).collect(Collectors.toSet());
            if (tagGroupIds.size() > 1) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "只能选择一个标签组下的标签");
            }
        }
        //构建客户更新任务
        CustomerUpdateTask task = buildCustomerUpdateTask(req, userInfo, productLineId, channelId);
        // Details are built only after this insert, because they take task.getId(), which
        // buildCustomerUpdateTask never sets.
        taskMapper.insertSelective(task);
        //构建客户更新任务详情表
        List<CustomerUpdateTaskDetail> taskDetails = buildManualInputCustomerDetails(req.getCustomers(), channel, userInfo,
                task.getId(), req.getTaskType());
        // Inserted in chunks of at most 1000. Example: 2500 customers give three batch inserts of
        // 1000, 1000 and 500.
        Lists.partition(taskDetails, 1000).forEach(partTaskDetails -> taskDetailMapper.batchInsertManualInputCustomers(partTaskDetails)
        );
        //构建客户更新任务标签表
        if (CollectionUtils.isNotEmpty(tagGroupPairs)) {
            // Every detail gets the selected tags, including details that failed the mobile check.
            // The ids are read back from the same detail objects after their insert.
            List<Long> taskDetailIds = taskDetails.stream().map(CustomerUpdateTaskDetail::getId).collect(Collectors.toList());
            // One tag row per detail and tag. Example: 3 customers with 2 tags give 6 rows, again
            // written in chunks of at most 1000.
            List<CustomerUpdateTaskDetailTag> detailTags = buildManualInputCustomerDetailTags(taskDetailIds, tagGroupPairs, userInfo);
            Lists.partition(detailTags, 1000).forEach(partDetailTags -> taskDetailTagMapper.batchInsert(partDetailTags));
        }
        //更新客户信息
        CustomerUpdateTaskDto taskDto = buildCustomerUpdateTaskDto(task, userInfo, channel, productLineId);
        // Only details with a SUCCESS validate status become update DTOs, each carrying the
        // request's tag ids and channel.
        List<CustomerUpdateDetailDto> taskDetailDtos = buildUpdateDetailDtos(taskDetails, channel, req.getTagIds());
        if (CollectionUtils.isEmpty(taskDetailDtos)) {
            log.info("没有校验通过的记录，不需要更新客户信息");
        }
        // Called even when the list is empty; the check just above only logs.
        customerUpdateSupport.syncUpdateCustomerInfo(taskDto, taskDetailDtos);
    }

    /**
     * Saves the upload locally, opens it with POI, and checks the header row and that data rows
     * exist. It then stores the task and import record, seeds the Redis progress and submits an
     * ImportTaskRunner. The import record num is returned without waiting for the rows, unless the
     * pool's queue is full.
     */
    private String handleExcelImportCustomers(CustomerUpdateAddReq req, CurrentUserInfo userInfo,
                                              MultipartFile multipartFile, Long productLineId) {
        File file = FileUtils.saveFile(multipartFile);
        //获取文件
        Workbook workbook;
        try {
            workbook = WorkbookFactory.create(file);
        } catch (Exception e) {
            log.error("Excel格式不正确", e);
            // Each rejection before submission releases the local file, and the workbook too once
            // it is open. On success, both are passed on in the import context instead of being
            // released here.
            CustomerUpdateImportUtil.release(file, null);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "Excel格式不正确");
        }
        // Only the first sheet is read; any other sheets are ignored.
        Sheet sheet = ExcelUtil.getSheet(workbook, 0);
        //校验模板
        List<String> headers = Lists.newArrayList();
        // The fixed header list is chosen by task type. For mobile tasks, validateHeader then
        // appends the business field names, so headers is final only after that call.
        if (TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == req.getTaskType()) {
            //模板头部
            headers.addAll(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER);
        } else {
            //模板头部
            headers.addAll(CustomerUpdateImportUtil.MOBILE_CUSTOMER_EXCEL_FIXED_HEADER);
        }
        //业务自定义字段配置表
        List<CrmLeadsConfigResp> leadsConfigResps = Lists.newArrayList();
        // validateHeader fills leadsConfigResps and extends headers as side effects; both are used
        // below for scanning and for the runner's context.
        if (!validateHeader(sheet, headers, req.getTaskType(), userInfo.getBizId(), productLineId, leadsConfigResps)) {
            CustomerUpdateImportUtil.release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "模板头部信息校验失败，请下载正确模板后上传");
        }
        // The column-name row is read at index 2, so a sheet with three or fewer physical rows is
        // treated as holding no data.
        if (sheet.getPhysicalNumberOfRows() <= 3) {
            CustomerUpdateImportUtil.release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传的文件中没有任何有效数据");
        }
        //扫描文档
        List<ImportRow> data = CustomerUpdateImportUtil.scan(file, workbook, sheet, headers.size());
        if (CollectionUtils.isEmpty(data)) {
            CustomerUpdateImportUtil.release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传的文件中没有任何有效数据");
        }
        //构建客户更新任务
        CustomerUpdateTask task = buildCustomerUpdateTask(req, userInfo, productLineId, NumberUtils.LONG_ZERO);
        // The Excel task is stored with channel id 0; this path takes no channel from the request.
        taskMapper.insertSelective(task);
        //导入记录
        CustomerUpdateImportRecord importRecord = buildCustomerUpdateImportRecord(task.getId(), userInfo, multipartFile);
        //上传文件到oss 失败的话，暂时不影响业务
        saveOriginFile(importRecord, file, userInfo.getCorpId());
        // Inserted after the upload attempt, so the record holds the storage url when the upload
        // succeeded, or the empty url set by buildCustomerUpdateImportRecord when it failed.
        importRecordMapper.insertSelective(importRecord);
        //构建进度
        ImportProgress progress = new ImportProgress();
        // The progress is keyed by the import record num, the same value returned to the client
        // and later passed to progress.
        progress.setTaskId(importRecord.getNum());
        progress.setTotalCount(data.size());
        progress.setState(ProcessState.ONGOING.getValue());
        // Written to Redis before the runner is submitted. A progress call made right after this
        // method returns then finds an entry instead of taking the database branch, which always
        // reports FINISHED.
        updateImportProgress(progress);
        //构建上下文
        ImportContext context = buildImportContext(task, userInfo, progress, workbook, sheet, file, headers,
                data, leadsConfigResps);
        // Set here because buildImportContext does not take the import record.
        context.setImportRecordId(importRecord.getId());
        //执行导入
        ImportTaskRunner runner = new ImportTaskRunner(req.getTaskType(), context);
        runner.setIdGen(idGen);
        runner.setChannelMapper(channelMapper);
        runner.setUserMapper(userMapper);
        runner.setUserInfo(userInfo);
        runner.setAliyunOss(aliyunOss);
        runner.setWeworkTagMapper(weworkTagMapper);
        runner.setTagGroupMapper(tagGroupMapper);
        runner.setCustomerStageMapper(customerStageMapper);
        runner.setTaskDetailMapper(taskDetailMapper);
        runner.setDetailTagMapper(taskDetailTagMapper);
        runner.setTask(task);
        runner.setProductLineService(productLineService);
        runner.setCustomerUpdateService(this);
        runner.setCustomerUpdateSupport(customerUpdateSupport);
        // Submitted through the trace wrapper onto executeService. Under CallerRunsPolicy, a full
        // queue makes this call run the whole import before returning.
        TraceExecutorWrapUtil.wrapSubmit(executeService, runner);
        return importRecord.getNum();
    }

    /**
     * Builds an unsaved task row. The database id is left for the insert to supply; the num from
     * idGen is the identifier returned to clients.
     */
    private CustomerUpdateTask buildCustomerUpdateTask(CustomerUpdateAddReq req, CurrentUserInfo userInfo, Long productLineId,
                                                       Long channelId) {
        CustomerUpdateTask task = new CustomerUpdateTask();
        task.setBizId(userInfo.getBizId());
        task.setNum(idGen.getNum());
        task.setTaskType(req.getTaskType());
        task.setName(req.getName());
        task.setInputType(req.getInputType());
        task.setProductLineId(productLineId);
        task.setTagHandleWay(req.getTagHandleWay());
        // A missing remark-name handling choice is stored as 0, which buildCustomerUpdateTaskDto
        // later treats as not set.
        if (Objects.isNull(req.getRemarkNameHandleWay())) {
            task.setRemarkNameHandleWay(NumberUtils.INTEGER_ZERO);
        } else {
            task.setRemarkNameHandleWay(req.getRemarkNameHandleWay());
        }
        // Tag ids are stored as one comma-joined string. Example: ["t1","t2"] gives "t1,t2", and
        // no tags give "".
        if (CollectionUtils.isEmpty(req.getTagIds())) {
            task.setTagIds("");
        } else {
            task.setTagIds(String.join(",", req.getTagIds()));
        }
        task.setChannelId(channelId);
        task.setCreateBy(userInfo.getId());
        task.setCreateTime(new Date());
        task.setUpdateBy(userInfo.getId());
        task.setUpdateTime(new Date());
        task.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return task;
    }

    /**
     * Builds one unsaved detail per typed-in value, in input order, all sharing one timestamp.
     * Validation status is decided here, before any insert.
     */
    private List<CustomerUpdateTaskDetail> buildManualInputCustomerDetails(List<String> customers, Channel channel,
                                                     CurrentUserInfo userInfo, Long taskId, Integer taskType) {
        List<CustomerUpdateTaskDetail> taskDetails = Lists.newArrayListWithCapacity(customers.size());
        Date curTime = new Date();
        for (String customer : customers) {
            CustomerUpdateTaskDetail taskDetail = new CustomerUpdateTaskDetail();
            // init() runs first, and the fields set below overwrite its defaults.
            taskDetail.init();
            taskDetails.add(taskDetail);
            taskDetail.setBizId(userInfo.getBizId());
            taskDetail.setNum(idGen.getNum());
            taskDetail.setTaskId(taskId);
            taskDetail.setValidateStatus(ValidateStatusEnum.SUCCESS.getValue());
            taskDetail.setValidateFailReason("");
            // For mobile tasks, each value is checked with MobileUtils.isPhone. A bad value is
            // still saved, marked FAIL in both validate and handle status with a reason, so it
            // appears in the customer list but is never sent for update.
            if (TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == taskType) {
                taskDetail.setUnionid("");
                taskDetail.setMobile(customer);
                boolean isPone = MobileUtils.isPhone(customer);
                if (!isPone) {
                    taskDetail.setValidateStatus(ValidateStatusEnum.FAIL.getValue());
                    taskDetail.setValidateFailReason("手机号格式不正确");
                    taskDetail.setHandleStatus(CuHandlerStatusEnum.FAIL.getValue());
                }
            } else {
                // Union id values get no format check and stay SUCCESS; mobile is stored as ""
                // rather than null.
                taskDetail.setUnionid(customer);
                taskDetail.setMobile("");
            }
            // Without a channel, the detail stores an empty channel name and channel id 0.
            if (Objects.nonNull(channel)) {
                taskDetail.setChannelName(channel.getName());
                taskDetail.setChannelId(channel.getId());
            } else {
                taskDetail.setChannelName("");
                taskDetail.setChannelId(NumberUtils.LONG_ZERO);
            }
            taskDetail.setCreateBy(userInfo.getId());
            taskDetail.setCreateTime(curTime);
            taskDetail.setUpdateBy(userInfo.getId());
            taskDetail.setUpdateTime(curTime);
        }
        return taskDetails;
    }

    /**
     * Builds the cross product of details and tags. Each row copies the group and tag names, so
     * buildCustomerList can show them without another tag lookup.
     */
    private List<CustomerUpdateTaskDetailTag> buildManualInputCustomerDetailTags(List<Long> taskDetailIds,
                                                                                 List<TagGroupPairInfo> tagGroupPairs,
                                                                                 CurrentUserInfo userInfo) {
        Date curTime = new Date();
        List<CustomerUpdateTaskDetailTag> detailTags = Lists.newArrayList();
        for (Long taskDetailId : taskDetailIds) {
            // Example: details [d1, d2] and tags [x, y] give the rows d1-x, d1-y, d2-x, d2-y, each
            // with its own num.
            for (TagGroupPairInfo tagGroupPairInfo : tagGroupPairs) {
                CustomerUpdateTaskDetailTag detailTag = new CustomerUpdateTaskDetailTag();
                detailTags.add(detailTag);
                detailTag.setBizId(userInfo.getBizId());
                detailTag.setNum(idGen.getNum());
                detailTag.setTaskDetailId(taskDetailId);
                detailTag.setGroupId(tagGroupPairInfo.getGroupId());
                detailTag.setGroupName(tagGroupPairInfo.getGroupName());
                detailTag.setTagId(tagGroupPairInfo.getTagId());
                detailTag.setTagName(tagGroupPairInfo.getTagName());
                detailTag.setCreateBy(userInfo.getId());
                detailTag.setCreateTime(curTime);
                detailTag.setUpdateBy(userInfo.getId());
                detailTag.setUpdateTime(curTime);
                detailTag.setIsDeleted(NumberUtils.INTEGER_ZERO);
            }
        }
        return detailTags;
    }

    /**
     * Reads the column-name row at index 2 and requires it to match headers exactly: same count,
     * and the same names in the same order. For mobile tasks it first appends the enabled business
     * field names to headers and their configs to leadsConfigResps, and the caller reads both
     * afterwards.
     */
    private boolean validateHeader(Sheet sheet, List<String> headers, Integer taskType, Long bizId, Long productLineId,
                                   List<CrmLeadsConfigResp> leadsConfigResps) {
        List<Object> nameRow = ExcelUtil.getRowDatas(sheet,  2, null);
        if (CollectionUtils.isEmpty(nameRow)) {
            log.warn("name row is empty!");
            return false;
        }
        int columnSize = nameRow.size();
        //手机客户更新  查询
        if (TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == taskType) {
            //查询业务配置的自定义字段
            List<CrmLeadsConfigResp> crmLeadsConfigResps = crmConfigService.getAllEnabledBusinessField(bizId, productLineId);
            if (CollectionUtils.isNotEmpty(crmLeadsConfigResps)) {
                leadsConfigResps.addAll(crmLeadsConfigResps);
                headers.addAll(crmLeadsConfigResps.stream().map(CrmLeadsConfigResp::getName).collect(Collectors.toList()));
            }
        }
        // Example: 6 fixed headers plus 2 business fields need exactly 8 columns; a sheet with 7
        // or 9 fails before any name is compared.
        if (columnSize != headers.size()) {
            log.warn("上传的Excel和模板的列数不一致，templateSize={}, excel columnSize={}, template:{},columns:{}",
                    headers.size(), columnSize, headers, nameRow);
            return false;
        }
        for (int i = 0; i < headers.size(); i++) {
            String templateName = headers.get(i);
            // If a cell value comes back as null, String.valueOf turns it into the text "null",
            // which fails the comparison unless a template name is literally that.
            String columnName = String.valueOf(nameRow.get(i));
            // The comparison is exact and case-sensitive, so extra spaces or other case in a cell
            // fail the check.
            if (!templateName.equals(columnName)) {
                log.info("模板和上传的文件中第{}列的表头不一致,模板表头名为:{},上传的文件中的表头名为:{}", i, templateName, columnName);
                return false;
            }
        }
        return true;
    }

    /**
     * The upload url starts as "", and saveOriginFile replaces it after a successful upload. The
     * name and size come from the multipart upload, not from the saved local file.
     */
    private CustomerUpdateImportRecord buildCustomerUpdateImportRecord(Long taskId, CurrentUserInfo userInfo,
                                                                       MultipartFile multipartFile) {
        CustomerUpdateImportRecord importRecord = new CustomerUpdateImportRecord();
        importRecord.setBizId(userInfo.getBizId());
        importRecord.setNum(idGen.getNum());
        importRecord.setTaskId(taskId);
        importRecord.setUploadFileUrl("");
        importRecord.setUploadFileName(multipartFile.getOriginalFilename());
        importRecord.setUploadFileSize(FileUtils.format(multipartFile.getSize()));
        importRecord.setCreateBy(userInfo.getId());
        importRecord.setCreateTime(new Date());
        importRecord.setUpdateBy(userInfo.getId());
        importRecord.setUpdateTime(new Date());
        importRecord.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return importRecord;
    }

    /**
     * 保存导入的文件
     */
    private void saveOriginFile(CustomerUpdateImportRecord importRecord, File file, String corpId) {
        try {
            log.info("save origin file, taskId:{}, fileName:{}, exist:{}, canRead:{}",
                    importRecord.getTaskId(), importRecord.getUploadFileName(), file.exists(), file.canRead());
            // Stored under the caller's corpId with the local file's name, while the record keeps
            // the upload's original file name.
            String url = aliyunOss.uploadFile(corpId, file, file.getName());
            log.info("file upload to oss, url:{}", url);
            importRecord.setUploadFileUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("保存客户上传的原始文件失败", e);
        }
    }

    /**
     * 构造导入执行的上下文
     */
    private ImportContext buildImportContext(CustomerUpdateTask task, CurrentUserInfo userInfo, ImportProgress progress,
                                             Workbook workbook, Sheet sheet, File file, List<String> headers,
                                             List<ImportRow> data, List<CrmLeadsConfigResp> leadsConfigResps) {
        ImportContext context = new ImportContext();
        context.setTaskId(task.getId());
        context.setTaskName(task.getName());
        context.setUserId(userInfo.getId());
        context.setBizId(userInfo.getBizId());
        // Taken from the task, so it is 0 for non-mobile tasks.
        context.setProductLineId(task.getProductLineId());
        context.setCorpId(userInfo.getCorpId());
        context.setProgress(progress);
        context.setWorkbook(workbook);
        context.setSheet(sheet);
        context.setFile(file);
        // Equals headers.size() after validateHeader, so for mobile tasks it also counts the
        // business field columns.
        context.setColumnSize(headers.size());
        context.setData(data);
        context.setHeaders(headers);
        context.setBusinessFields(leadsConfigResps);
        return context;
    }

    /**
     * Answers progress from Redis while the import is tracked there, and from the database
     * otherwise. The import record must exist and belong to bizId before either source is read.
     */
    private ImportProgress getImportProgress(Long bizId, String importRecordNum) {
        //从数据库取 导入记录
        CustomerUpdateImportRecord importRecord = importRecordMapper.getByNum(importRecordNum);
        if (importRecord == null || !Objects.equals(importRecord.getBizId(), bizId)) {
            log.warn("根据importRecordNum:{}未查询到导入记录", importRecordNum);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // Same key format as in updateImportProgress.
        String key = prefix + String.format("customer_update_import_record_num_%s", importRecordNum);
        String cache = redisTemplate.opsForValue().get(key);
        log.info("getImportProgress,key:{},cache:{}", key, cache);
        // Without a cache entry, whether it expired after an hour or was deleted after a finished
        // read, the import is reported as FINISHED, with counts rebuilt from the details.
        if (StringUtils.isBlank(cache)) {
            //查询导入明细
            List<CustomerUpdateTaskDetail> taskDetails = taskDetailMapper.queryDetailIdAndValidateStatus(bizId, importRecord.getId());
            int totalCount = taskDetails != null ? taskDetails.size() : 0;
            int successCount = 0;
            int failCount = 0;
            if (taskDetails != null) {
                for (CustomerUpdateTaskDetail taskDetail : taskDetails) {
                    // Anything not SUCCESS counts as failed. Example: 10 details with 7 SUCCESS
                    // give total 10, current 10, success 7 and failed 3.
                    if (taskDetail.getValidateStatus() == ValidateStatusEnum.SUCCESS.getValue()) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                }
            }
            ImportProgress importProgress = new ImportProgress();
            importProgress.setState(ProcessState.FINISHED.getValue());
            // The error url is set only when the record has a result file.
            if (importRecord.getResultFileUrl() != null) {
                importProgress.setErrorUrl(importRecord.getResultFileUrl());
            }
            importProgress.setTotalCount(totalCount);
            importProgress.setDealCount(totalCount);
            importProgress.setSuccess(successCount);
            importProgress.setFailedCount(failCount);
            return importProgress;
        } else {
            //校验任务解析
            try {
                ImportProgress progress = JSON.parseObject(cache, ImportProgress.class);
                // A FINISHED entry is returned once and then deleted, so later calls take the
                // database branch above.
                if (progress.getState() == ProcessState.FINISHED.getValue()) {
                    log.info("delete import progress:{}", importRecordNum);
                    redisTemplate.delete(key);
                }
                return progress;
            } catch (Exception e) {
                log.error("getImportProgress,importRecordNum:{},发生异常：", importRecordNum, e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务解析异常");
            }
        }

    }

    /**
     * Builds the customer list rows with batched lookups: tags by detail id, names of binding and
     * market users, customer nums by union id from contacts, and customer nums by mobile from the
     * customer num service. Each row is then filled from its detail and these maps.
     */
    private List<CustomerListResp> buildCustomerList(List<CustomerUpdateTaskDetail> taskDetails, Long bizId) {
        //标签
        List<Long> taskDetailIds =
                taskDetails.stream().map(CustomerUpdateTaskDetail::getId).collect(Collectors.toList());
        List<CustomerUpdateTaskDetailTag> detailTags = taskDetailTagMapper.selectByBizIdAndTaskDetailIds(bizId, taskDetailIds);
        //CustomerUpdateTaskDetailId ==> 标签 集合
        Map<Long, List<CustomerUpdateTaskDetailTag>> detailId2TagsMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(detailTags)) {
            // Keeps an empty map rather than null when there are no tags, so the containsKey check
            // below needs no null guard.
            detailId2TagsMap = detailTags.stream().collect(Collectors.groupingBy(CustomerUpdateTaskDetailTag::getTaskDetailId));
        }
        //查询关联用户 运营成员名称
        Set<Long> userIds = Sets.newHashSet();
        // Binding and market user ids are merged into one set, so all names come from a single
        // query.
        Set<Long> bindingUserIds =
                taskDetails.stream().map(CustomerUpdateTaskDetail::getBindingUserId).collect(Collectors.toSet());
        Set<Long> marketUserIds =
                taskDetails.stream().map(CustomerUpdateTaskDetail::getMarketUserId).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            userIds.addAll(bindingUserIds);
        }
        if (CollectionUtils.isNotEmpty(marketUserIds)) {
            userIds.addAll(marketUserIds);
        }
        Map<Long, String> userId2NameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(userIds)) {
            userId2NameMap = userMapper.queryUserNameByIds(userIds);
        }
        //根据unionId查询客户id
        Set<String> unionIds = taskDetails.stream()
                .map(CustomerUpdateTaskDetail::getUnionid)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Set<String> mobiles = taskDetails.stream()
                .map(CustomerUpdateTaskDetail::getMobile)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Map<String, List<WeworkContact>> groupByUnionIds = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(unionIds)) {
            List<WeworkContact> weworkContacts = weworkContactMapper.selectByUnionId(bizId, unionIds);
            // Several contacts can share one union id; they are grouped, and the first contact's
            // customer num is used below.
            groupByUnionIds = weworkContacts.stream().collect(Collectors.groupingBy(WeworkContact::getUnionid));
        }
        //根据手机号查询客户 customerNum
        Map<String, String> mobileCustomerNums = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(mobiles)) {
            mobileCustomerNums = customerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
        }
        List<CustomerListResp> resps = Lists.newArrayList();
        for (CustomerUpdateTaskDetail taskDetail : taskDetails) {
            CustomerListResp resp = new CustomerListResp();
            resps.add(resp);
            resp.setId(taskDetail.getNum());
            resp.setUnionid(taskDetail.getUnionid());
            resp.setMobile(taskDetail.getMobile());
            resp.setRemarkName(taskDetail.getRemarkName());
            resp.setDescription(taskDetail.getDescription());
            resp.setStageName(taskDetail.getStageName());
            resp.setChannelName(taskDetail.getChannelName());
            resp.setAssociateMobile(taskDetail.getCommunicationMobile());
            resp.setStatus(taskDetail.getValidateStatus());
            resp.setValidateStatus(taskDetail.getValidateStatus());
            // An unknown validate status value leaves the description and reason unset.
            ValidateStatusEnum validateStatusEnum = ValidateStatusEnum.get(taskDetail.getValidateStatus());
            if (validateStatusEnum != null) {
                resp.setValidateStatusDesc(validateStatusEnum.getDesc());
                // The reason shown is the validation failure reason for FAIL rows, and the
                // handling failure reason for any other known status.
                if (validateStatusEnum.getValue() == ValidateStatusEnum.FAIL.getValue()) {
                    resp.setReason(taskDetail.getValidateFailReason());
                } else {
                    resp.setReason(taskDetail.getHandleFailReason());
                }
            }
            // Union id wins over mobile. The mobile map is used only when the row has no union id
            // or no contact matched any union id on the page. Example: a row with union id u and
            // mobile m gets no customer num when other rows matched contacts but u did not.
            if (StringUtils.isNotBlank(resp.getUnionid()) && MapUtils.isNotEmpty(groupByUnionIds)) {
                List<WeworkContact> existWeworkContact = groupByUnionIds.get(resp.getUnionid());
                if (CollectionUtils.isNotEmpty(existWeworkContact)) {
                    resp.setCustomerNum(existWeworkContact.get(0).getCustomerNum());
                }
            } else if (StringUtils.isNotBlank(resp.getMobile()) && MapUtils.isNotEmpty(mobileCustomerNums)) {
                String customerNum = mobileCustomerNums.get(resp.getMobile());
                if (StringUtils.isNotBlank(customerNum)) {
                    resp.setCustomerNum(customerNum);
                }
            }
            resp.setMarketUserName(taskDetail.getMarketUserName());
            // The binding user's identifier is the default display name and is replaced below when
            // the user id resolves. The market user name works the same way, with the stored name
            // as its default.
            resp.setBindingUserName(taskDetail.getBindingUserIdentifier());
            resp.setBindingUserIdentifier(taskDetail.getBindingUserIdentifier());
            resp.setP1(taskDetail.getP1());
            resp.setP2(taskDetail.getP2());
            resp.setP3(taskDetail.getP3());
            resp.setP4(taskDetail.getP4());
            resp.setP5(taskDetail.getP5());
            resp.setP6(taskDetail.getP6());
            resp.setP7(taskDetail.getP7());
            resp.setP8(taskDetail.getP8());
            resp.setP9(taskDetail.getP9());
            resp.setP10(taskDetail.getP10());
            resp.setP11(taskDetail.getP11());
            resp.setP12(taskDetail.getP12());
            resp.setP13(taskDetail.getP13());
            resp.setP14(taskDetail.getP14());
            resp.setP15(taskDetail.getP15());
            resp.setP16(taskDetail.getP16());
            resp.setP17(taskDetail.getP17());
            resp.setP18(taskDetail.getP18());
            resp.setP19(taskDetail.getP19());
            resp.setP20(taskDetail.getP20());
            resp.setCustomerName(taskDetail.getCustomerName());
            if (detailId2TagsMap.containsKey(taskDetail.getId())) {
                List<CustomerUpdateTaskDetailTag> tags = detailId2TagsMap.get(taskDetail.getId());
                // The group name comes from the first tag only, matching the single-group rule
                // enforced when tags are chosen for manual input.
                resp.setTagGroupName(tags.get(0).getGroupName());
                List<String> tagNames =
                        tags.stream().map(CustomerUpdateTaskDetailTag::getTagName).collect(Collectors.toList());
                resp.setTagNames(tagNames);
            }
            if (taskDetail.getBindingUserId() != null && userId2NameMap.containsKey(taskDetail.getBindingUserId())) {
                resp.setBindingUserName(userId2NameMap.get(taskDetail.getBindingUserId()));
            }
            if (taskDetail.getMarketUserId() != null && userId2NameMap.containsKey(taskDetail.getMarketUserId())) {
                resp.setMarketUserName(userId2NameMap.get(taskDetail.getMarketUserId()));
            }
            if (taskDetail.getHandleStatus() != null) {
                CuHandlerStatusEnum handlerStatusEnum = CuHandlerStatusEnum.get(taskDetail.getHandleStatus());
                // Handle status fields are filled only for SUCCESS or FAIL; any other handling
                // state leaves them unset.
                if (CuHandlerStatusEnum.SUCCESS == handlerStatusEnum || CuHandlerStatusEnum.FAIL == handlerStatusEnum) {
                    //更新成功 更新失败
                    resp.setHandleStatus(taskDetail.getHandleStatus());
                    resp.setHandleStatusDesc(handlerStatusEnum.getDesc());
                }
            }
        }
        return resps;
    }

    /**
     * Appends typed-in customers to an existing task, using the task's stored channel, tags and
     * product line rather than any from the request. Unlike first-time input, a channel or tags
     * that no longer resolve are only logged, and the customers are saved without them.
     */
    private void handleAddAgainManualInputCustomers(CustomerUpdateTask task, CurrentUserInfo userInfo,
                                                    List<String> customers) {
        Channel channel = null;
        if (Objects.nonNull(task.getChannelId()) && task.getChannelId() > 0) {
            // Looked up by primary key from the stored id, not by num, bizId and corpId as in
            // first-time input.
            channel = channelMapper.selectByPrimaryKey(task.getChannelId());
            if (Objects.isNull(channel)) {
                log.info("taskId:{}再次手工输入时根据渠道id:{}未查询到渠道", task.getId(), task.getChannelId());
            }
        }
        //校验标签
        List<String> tagIds = null;
        List<TagGroupPairInfo> tagGroupPairs = null;
        if (StringUtils.isNotBlank(task.getTagIds())) {
            // The stored string is split back into ids; example: "t1,t2" gives [t1, t2]. These ids
            // are passed to every update DTO even when no tag rows were found.
            tagIds = Arrays.asList(task.getTagIds().split(","));
            tagGroupPairs = weworkTagMapper.queryTagGroupPairByCorpIdAndTagIds(userInfo.getCorpId(), tagIds);
            if (CollectionUtils.isEmpty(tagGroupPairs)) {
                log.info("taskId:{}再次手工输入时根据tagIds:{}未查询到记录", task.getId(), task.getTagIds());
            }
        }
        List<CustomerUpdateTaskDetail> taskDetails = buildManualInputCustomerDetails(customers, channel, userInfo, task.getId(),
                task.getTaskType());
        Lists.partition(taskDetails, 1000).forEach(part -> taskDetailMapper.batchInsertManualInputCustomers(part));
        // Tag rows are written only for tags that still resolve, and the single-group rule is not
        // checked again.
        if (CollectionUtils.isNotEmpty(tagGroupPairs)) {
            List<Long> taskDetailIds = taskDetails.stream().map(CustomerUpdateTaskDetail::getId).collect(Collectors.toList());
            List<CustomerUpdateTaskDetailTag> detailTags = buildManualInputCustomerDetailTags(taskDetailIds, tagGroupPairs,
                    userInfo);
            Lists.partition(detailTags, 1000).forEach(part -> taskDetailTagMapper.batchInsert(part));
        }
        //更新客户信息
        CustomerUpdateTaskDto taskDto = buildCustomerUpdateTaskDto(task, userInfo, channel, task.getProductLineId());
        List<CustomerUpdateDetailDto> taskDetailDtos = buildUpdateDetailDtos(taskDetails, channel, tagIds);
        if (CollectionUtils.isEmpty(taskDetailDtos)) {
            log.info("没有校验通过的记录，不需要更新客户信息");
        }
        customerUpdateSupport.syncUpdateCustomerInfo(taskDto, taskDetailDtos);
    }

    /**
     * Follows the same flow as handleExcelImportCustomers, except that no task is created. Type,
     * product line and headers follow the stored task, and a new import record is tied to that
     * task.
     */
    private String handleAddAgainExcelImportCustomers(CustomerUpdateTask task, CurrentUserInfo userInfo, MultipartFile multipartFile) {
        File file = FileUtils.saveFile(multipartFile);
        //获取文件
        Workbook workbook;
        try {
            workbook = WorkbookFactory.create(file);
        } catch (Exception e) {
            log.error("Excel格式不正确", e);
            CustomerUpdateImportUtil.release(file, null);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "Excel格式不正确");
        }
        Sheet sheet = ExcelUtil.getSheet(workbook, 0);
        //校验模板
        List<String> headers = Lists.newArrayList();
        if (TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == task.getTaskType()) {
            //模板头部
            headers.addAll(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER);
        } else {
            //模板头部
            headers.addAll(CustomerUpdateImportUtil.MOBILE_CUSTOMER_EXCEL_FIXED_HEADER);
        }
        //业务自定义字段配置表
        List<CrmLeadsConfigResp> leadsConfigResps = Lists.newArrayList();
        // Business fields are read for the task's own product line, so the sheet must match that
        // line's current field configuration.
        if (!validateHeader(sheet, headers, task.getTaskType(), userInfo.getBizId(), task.getProductLineId(),
                leadsConfigResps)) {
            CustomerUpdateImportUtil.release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "模板头部信息校验失败，请下载正确模板后上传");
        }
        if (sheet.getPhysicalNumberOfRows() <= 3) {
            CustomerUpdateImportUtil.release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传的文件中没有任何有效数据");
        }
        //扫描文档
        List<ImportRow> data = CustomerUpdateImportUtil.scan(file, workbook, sheet, headers.size());
        if (CollectionUtils.isEmpty(data)) {
            CustomerUpdateImportUtil.release(file, workbook);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传的文件中没有任何有效数据");
        }
        //导入记录
        CustomerUpdateImportRecord importRecord = buildCustomerUpdateImportRecord(task.getId(), userInfo,
                multipartFile);
        //上传文件到oss 失败的话，暂时不影响业务
        saveOriginFile(importRecord, file, userInfo.getCorpId());
        importRecordMapper.insertSelective(importRecord);
        //构建进度
        ImportProgress progress = new ImportProgress();
        progress.setTaskId(importRecord.getNum());
        progress.setTotalCount(data.size());
        progress.setState(ProcessState.ONGOING.getValue());
        updateImportProgress(progress);
        //构建上下文
        ImportContext context = buildImportContext(task, userInfo, progress, workbook, sheet, file, headers,
                data, leadsConfigResps);
        context.setImportRecordId(importRecord.getId());
        //执行导入
        ImportTaskRunner runner = new ImportTaskRunner(task.getTaskType(), context);
        runner.setIdGen(idGen);
        runner.setChannelMapper(channelMapper);
        runner.setUserMapper(userMapper);
        runner.setUserInfo(userInfo);
        runner.setAliyunOss(aliyunOss);
        runner.setWeworkTagMapper(weworkTagMapper);
        runner.setTagGroupMapper(tagGroupMapper);
        runner.setCustomerStageMapper(customerStageMapper);
        runner.setTaskDetailMapper(taskDetailMapper);
        runner.setDetailTagMapper(taskDetailTagMapper);
        runner.setTask(task);
        runner.setProductLineService(productLineService);
        runner.setCustomerUpdateService(this);
        runner.setCustomerUpdateSupport(customerUpdateSupport);
        TraceExecutorWrapUtil.wrapSubmit(executeService, runner);
        return importRecord.getNum();
    }

    /**
     * Collects the task-level settings for syncUpdateCustomerInfo; optional parts are set only
     * when present.
     */
    private CustomerUpdateTaskDto buildCustomerUpdateTaskDto(CustomerUpdateTask task, CurrentUserInfo userInfo,
                                                           Channel channel, Long productLineId) {
        CustomerUpdateTaskDto taskDto = new CustomerUpdateTaskDto();
        taskDto.setCorpId(userInfo.getCorpId());
        taskDto.setBizId(userInfo.getBizId());
        taskDto.setTaskId(task.getId());
        taskDto.setTaskType(task.getTaskType());
        if (productLineId != null && productLineId > 0) {
            // Resolves the product line num by id within the caller's bizId. Only ids above zero
            // are looked up, so non-mobile tasks leave both product line fields unset.
            CrmProductLineResp crmProductLineResp = productLineService.getById(userInfo.getBizId(), productLineId);
            taskDto.setProductLineId(productLineId);
            taskDto.setProductLineNum(crmProductLineResp.getNum());
        }
        taskDto.setTagHandleWay(task.getTagHandleWay());
        // A null or zero remark-name handling value leaves the DTO field unset.
        if (task.getRemarkNameHandleWay() != null && task.getRemarkNameHandleWay() > 0) {
            taskDto.setRemarkNameHandleWay(task.getRemarkNameHandleWay());
        }
        taskDto.setInputType(task.getInputType());
        if (StringUtils.isNotBlank(task.getTagIds())) {
            taskDto.setTagIds(Arrays.asList(task.getTagIds().split(",")));
        }
        // Without a channel, the channel fields stay unset.
        if (channel != null) {
            taskDto.setChannelId(channel.getId());
            taskDto.setChannelNum(channel.getNum());
        }
        taskDto.setOperatorUserId(userInfo.getId());
        return taskDto;
    }

    /**
     * Maps each SUCCESS detail to an update DTO and drops the rest. Text fields are copied only
     * when not blank, and ids only when present, so blank values stay null in the DTO. The same
     * channel and tag list go on every DTO.
     */
    private List<CustomerUpdateDetailDto> buildUpdateDetailDtos(List<CustomerUpdateTaskDetail> taskDetails, Channel channel,
                                                                List<String> tagIds) {
        List<CustomerUpdateDetailDto> detailDtos = Lists.newArrayList();
        for (CustomerUpdateTaskDetail detail : taskDetails) {
            //校验通过才需要更新数据
            if (ValidateStatusEnum.SUCCESS.getValue() == detail.getValidateStatus()) {
                CustomerUpdateDetailDto detailDto = new CustomerUpdateDetailDto();
                detailDtos.add(detailDto);
                detailDto.setTaskDetailId(detail.getId());
                if (StringUtils.isNotBlank(detail.getUnionid())) {
                    detailDto.setUnionid(detail.getUnionid());
                }
                if (StringUtils.isNotBlank(detail.getMobile())) {
                    detailDto.setMobile(detail.getMobile());
                }
                if (StringUtils.isNotBlank(detail.getRemarkName())) {
                    detailDto.setRemarkName(detail.getRemarkName());
                }
                if (StringUtils.isNotBlank(detail.getCustomerName())) {
                    detailDto.setCustomerName(detail.getCustomerName());
                }
                if (StringUtils.isNotBlank(detail.getDescription())) {
                    detailDto.setDescription(detail.getDescription());
                }
                // Stage id and name are copied together, and only for a positive stage id.
                if (Objects.nonNull(detail.getStageId()) && detail.getStageId() > 0) {
                    detailDto.setStageId(detail.getStageId());
                    detailDto.setStageName(detail.getStageName());
                }
                if (channel != null) {
                    detailDto.setChannelId(channel.getId());
                    detailDto.setChannelNum(channel.getNum());
                    detailDto.setChannelName(channel.getName());
                }
                if (StringUtils.isNotBlank(detail.getCommunicationMobile())) {
                    detailDto.setCommunicationMobile(detail.getCommunicationMobile());
                }
                // The market user id is copied whenever it is non-null, even if it is zero, unlike
                // the stage and binding user ids.
                if (Objects.nonNull(detail.getMarketUserId())) {
                    detailDto.setMarketUserId(detail.getMarketUserId());
                }
                if (StringUtils.isNotBlank(detail.getP1())) {
                    detailDto.setP1(detail.getP1());
                }
                if (StringUtils.isNotBlank(detail.getP2())) {
                    detailDto.setP2(detail.getP2());
                }
                if (StringUtils.isNotBlank(detail.getP3())) {
                    detailDto.setP3(detail.getP3());
                }
                if (StringUtils.isNotBlank(detail.getP4())) {
                    detailDto.setP4(detail.getP4());
                }
                if (StringUtils.isNotBlank(detail.getP5())) {
                    detailDto.setP5(detail.getP5());
                }
                if (StringUtils.isNotBlank(detail.getP6())) {
                    detailDto.setP6(detail.getP6());
                }
                if (StringUtils.isNotBlank(detail.getP7())) {
                    detailDto.setP7(detail.getP7());
                }
                if (StringUtils.isNotBlank(detail.getP8())) {
                    detailDto.setP8(detail.getP8());
                }
                if (StringUtils.isNotBlank(detail.getP9())) {
                    detailDto.setP9(detail.getP9());
                }
                if (StringUtils.isNotBlank(detail.getP10())) {
                    detailDto.setP10(detail.getP10());
                }
                if (StringUtils.isNotBlank(detail.getP11())) {
                    detailDto.setP11(detail.getP11());
                }
                if (StringUtils.isNotBlank(detail.getP12())) {
                    detailDto.setP12(detail.getP12());
                }
                if (StringUtils.isNotBlank(detail.getP13())) {
                    detailDto.setP13(detail.getP13());
                }
                if (StringUtils.isNotBlank(detail.getP14())) {
                    detailDto.setP14(detail.getP14());
                }
                if (StringUtils.isNotBlank(detail.getP15())) {
                    detailDto.setP15(detail.getP15());
                }
                if (StringUtils.isNotBlank(detail.getP16())) {
                    detailDto.setP16(detail.getP16());
                }
                if (StringUtils.isNotBlank(detail.getP17())) {
                    detailDto.setP17(detail.getP17());
                }
                if (StringUtils.isNotBlank(detail.getP18())) {
                    detailDto.setP18(detail.getP18());
                }
                if (StringUtils.isNotBlank(detail.getP19())) {
                    detailDto.setP19(detail.getP19());
                }
                if (StringUtils.isNotBlank(detail.getP20())) {
                    detailDto.setP20(detail.getP20());
                }
                if (CollectionUtils.isNotEmpty(tagIds)) {
                    detailDto.setTagIds(tagIds);
                }
                if (Objects.nonNull(detail.getBindingUserId()) && detail.getBindingUserId() > 0) {
                    detailDto.setBindingUserId(detail.getBindingUserId());
                }
            }
        }
        return detailDtos;
    }
}
