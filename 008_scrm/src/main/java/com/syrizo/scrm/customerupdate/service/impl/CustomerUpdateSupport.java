/*
 * Applies the rows of a bulk customer-update task in the background and records an outcome for
 * each row in the task detail table. syncUpdateCustomerInfo hands the row list to a small static
 * pool and sets the task operator as the thread's current user. It then cuts the rows into chunks
 * of 500 and sends each chunk to the wework-contact path or the CRM-lead path, chosen by task
 * type. The wework path batch-loads contact relations by unionid and by mobile. For each matched
 * relation it changes tags, remark, communication mobile and stage, and joins every distinct error
 * text into one status per row. The CRM path matches leads by mobile within the task's product
 * line, then saves tags, lead fields, customer-center details and stage in that order, and stops
 * at the first failure, which writes its own status; one map of communication mobiles already
 * written lives for the whole task run and is shared by all its chunks.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.LeadsTagResp;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerStageService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateDetailDto;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateTaskDto;
import com.syrizo.scrm.customerupdate.enums.CuHandlerStatusEnum;
import com.syrizo.scrm.customerupdate.enums.RemarkHandlerWayEnum;
import com.syrizo.scrm.customerupdate.enums.TagHandlerType;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;
import com.syrizo.scrm.customerupdate.enums.ValidateStatusEnum;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.follow.record.dto.StageReq;
import com.syrizo.scrm.follow.record.service.FollowRecordService;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.trace.utils.TraceExecutorWrapUtil;

import java.util.Collection;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton: every call shares the injected services and the one static executor, so
 * per-task state is kept only in locals and parameters, never in fields.
 */
@Service
public class CustomerUpdateSupport {

    private static final Logger log = LoggerFactory.getLogger(CustomerUpdateSupport.class);

    /**
     * Reads a lead's current tags and saves the computed tag set on the CRM path.
     */
    @Resource
    private CrmLeadsTagService crmLeadsTagService;

    @Resource
    private CustomerCenterService customerCenterService;

    /**
     * Target of every per-row outcome write, through batchUpdateStatus and
     * updateByPrimaryKeySelective.
     */
    @Resource
    private CustomerUpdateTaskDetailMapper taskDetailMapper;

    /**
     * Pushes name, description and channel of a matched lead's customer to the customer center on
     * the CRM path.
     */
    @Resource
    private CcCustomerDetailService customerDetailService;

    /**
     * Customer-number lookups between contacts and mobiles; the keys of the batch call's result
     * are used as contact ids and its values as mobiles.
     */
    @Resource
    private CcCustomerNumService customerNumService;

    /**
     * Supplies the num of each mobile record that newMobile builds.
     */
    @Resource
    IdGen idGen;

    /**
     * Looks up leads by mobile and writes lead fields on the CRM path.
     */
    @Resource
    private CrmLeadsService crmLeadsService;

    /**
     * Applies tag and remark changes to one member–contact relation on the wework path.
     */
    @Resource
    private ContactOpService contactOpService;

    /**
     * Maps member ids to member numbers, which the stage change needs.
     */
    @Resource
    private WeworkUserMapper weworkUserMapper;

    /**
     * Loads contact relations by unionid or by contact id.
     */
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;

    /**
     * Gives the tag ids a member–contact pair holds now, so the tag diff can be worked out.
     */
    @Resource
    private WeworkContactTagMapper weworkContactTagMapper;

    /**
     * Reads, logically deletes and inserts the communication-mobile records of member–contact
     * pairs.
     */
    @Resource
    private WeworkContactMobileMapper weworkContactMobileMapper;

    /**
     * Sets the stage of a lead's customer as the last CRM step.
     */
    @Resource
    private CcCustomerStageService customerStageService;

    /**
     * Handles stage changes for wework contacts.
     */
    @Autowired
    private FollowRecordService followRecordService;

    /**
     * Capacity of the executor's waiting queue.
     */
    private static final int DEQUE_LEN = 100;

    /**
     * One core thread and at most five in all, with idle extra threads ended after 60 seconds. A
     * ThreadPoolExecutor adds threads beyond the core only once the queue is full, so tasks run
     * one at a time, in order, until 100 wait. With five running and 100 waiting, the default
     * policy rejects further tasks with RejectedExecutionException. Being static, the pool is
     * shared by every bean instance and every task.
     */
    private static final ExecutorService customerUpdateExecutor = new ThreadPoolExecutor(1, 5,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(DEQUE_LEN), new NamedThreadFactory("customer-update-executor"));

    /**
     * Registers the static pool with the thread-pool monitor once injection is done; a second bean
     * instance would register the same pool again.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(customerUpdateExecutor);
    }

    /**
     * Returns at once; the rows are read later on a pool thread, so the caller must not change the
     * list after handing it over. A task with no type is logged and dropped without writing any
     * row status. A type that is neither of the two known ones runs through the chunks doing
     * nothing, so its rows keep their status.
     */
    public void syncUpdateCustomerInfo(CustomerUpdateTaskDto cuTaskDto,
                                       List<CustomerUpdateDetailDto> customerUpdateDetailDto) {
        log.info("客户更新任务数据：cuTaskDto:{}", JSON.toJSONString(cuTaskDto));
        if (Objects.isNull(cuTaskDto.getTaskType())) {
            log.error("客户更新任务类型不能为空");
            return;
        }
        TraceExecutorWrapUtil.wrapExecute(customerUpdateExecutor, () -> {
            // Created once per task and passed to every chunk, so the communication-mobile check
            // sees rows of earlier chunks of the same task, and of no other task.
            Map<String, String> updatedMobiles = Maps.newHashMap();
            // Pool threads carry no login context, so the task's operator, biz and corp are set as
            // the current user before any service call; code reached from here that reads
            // LoginUtils sees this task's user.
            CurrentUserInfo currentUserInfo = new CurrentUserInfo();
            currentUserInfo.setId(cuTaskDto.getOperatorUserId());
            currentUserInfo.setBizId(cuTaskDto.getBizId());
            currentUserInfo.setCorpId(cuTaskDto.getCorpId());
            LoginUtils.setCurrentUser(currentUserInfo);

            try {
                // Lists.partition gives consecutive views of at most 500 rows, e.g. 1,201 rows
                // make chunks of 500, 500 and 201, all handled one after another on this thread. A
                // null list throws here and is caught below.
                List<List<CustomerUpdateDetailDto>> partition = Lists.partition(customerUpdateDetailDto, 500);
                partition.forEach(item -> {
                    if (cuTaskDto.getTaskType() == TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue()) {
                        updateWeworkContactInfo(cuTaskDto, item, updatedMobiles);
                    } else if (cuTaskDto.getTaskType() == TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue()){
                        updateCrmCustomerInfo(cuTaskDto, item);
                    }
                });
            } catch (Exception e) {
                // An exception that escapes a chunk ends the whole task: later chunks are not run
                // and their rows keep whatever status they had.
                log.error("执行客户更新失败：:{}", e.getMessage(), e);
            }
            // Runs after both the normal and the caught-exception path, so the next task on this
            // pool thread does not inherit this task's user.
            LoginUtils.clear();
        });
    }

    /**
     * Handles one chunk of a mobile-based task: one lead lookup for all distinct non-blank mobiles
     * of the chunk, then a match and an update per row.
     */
    public void updateCrmCustomerInfo(CustomerUpdateTaskDto cuTaskDto,
                                      List<CustomerUpdateDetailDto> customerUpdateDetailDto) {
        Set<String> matchMobiles = customerUpdateDetailDto.stream()
                .map(CustomerUpdateDetailDto::getMobile)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        List<CrmLeadsInfoResp> leadsList = null;
        try {
            CrmLeadsInfoReq req = new CrmLeadsInfoReq();
            req.setBizId(cuTaskDto.getBizId());
            req.setCorpId(cuTaskDto.getCorpId());
            req.setProductLineId(cuTaskDto.getProductLineId());
            req.setMobiles(matchMobiles);
            log.info("调用 crmLeadsService.getLeadsList param:{} ", req);
            leadsList = crmLeadsService.getLeadsList(req);
            log.info("调用 crmLeadsService.getLeadsList result {}", JSON.toJSONString(leadsList));
        } catch (Exception e) {
            log.error("调用crmLeadsService.getLeadsList 异常：errMsg:{}", e.getMessage(), e);
            // If the lookup fails, every row of the chunk, blank mobiles included, gets status 3
            // and the exception message under the task operator, and nothing else is tried.
            Set<Long> taskDetailsIds = customerUpdateDetailDto.stream()
                    .map(CustomerUpdateDetailDto::getTaskDetailId)
                    .collect(Collectors.toSet());
            batchUpdateStatus(taskDetailsIds, 3, e.getMessage(),
                    cuTaskDto.getBizId(), cuTaskDto.getOperatorUserId());
            return;
        }

        // Only leads whose product line number is non-blank and equal to the task's are kept, e.g.
        // with task "PL1" a lead of "PL1" stays while one of "PL2" or with none is dropped. If the
        // lookup returned null, the stream call throws and is only logged below, leaving the
        // chunk's rows untouched.
        try {
            // 过滤
            leadsList = leadsList.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getProductLineNum()) && StringUtils.equals(item.getProductLineNum(), cuTaskDto.getProductLineNum()))
                    .collect(Collectors.toList());

            // When two leads with the same mobile exist in the product line, the first one found
            // is kept.
            Map<String, CrmLeadsInfoResp> existMobileLeads = leadsList.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getMobile()))
                    .collect(Collectors.toMap(CrmLeadsInfoResp::getMobile, Function.identity(), (a, b) -> a));
            // The same index over the secondary number mobile1, again keeping the first lead found
            // per number.
            Map<String, CrmLeadsInfoResp> existMobileLeads1 = leadsList.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getMobile1()))
                    .collect(Collectors.toMap(CrmLeadsInfoResp::getMobile1, Function.identity(), (a, b) -> a));
            // Each row tries the primary-number index first and falls back to mobile1, e.g. a row
            // whose mobile is only some lead's mobile1 is updated against that lead. A blank row
            // mobile matches neither index, since blank keys were filtered out, and fails.
            for (CustomerUpdateDetailDto dto : customerUpdateDetailDto) {
                CrmLeadsInfoResp existLeads = existMobileLeads.get(dto.getMobile());
                if (Objects.nonNull(existLeads)) {
                    doUpdateCrm(cuTaskDto, dto, existLeads);
                    continue;
                }
                CrmLeadsInfoResp existLeads1 = existMobileLeads1.get(dto.getMobile());
                if (Objects.nonNull(existLeads1)) {
                    doUpdateCrm(cuTaskDto, dto, existLeads1);
                    continue;
                }

                // updateDetailStatus writes both a validation failure with its reason and a failed
                // handle status.
                updateDetailStatus(dto.getTaskDetailId(), ValidateStatusEnum.FAIL.getValue(), "手机线索未找到", cuTaskDto.getBizId(),
                        CuHandlerStatusEnum.FAIL.getValue());
            }
        } catch (Exception e) {
            // An exception escaping doUpdateCrm stops the rest of the chunk; it is only logged, so
            // rows not yet reached keep their status.
            log.error("组装参数，调用接口信息异常:{}", e.getMessage(), e);
        }


    }

    /**
     * Brings one matched row onto its lead: reads the lead's current tags, works out the tag set,
     * saves tags, then lead and customer details and stage. Each step writes its own failure
     * status and stops the row, so SUCCESS is written only after all have gone through.
     */
    private void doUpdateCrm(CustomerUpdateTaskDto cuTaskDto, CustomerUpdateDetailDto dto, CrmLeadsInfoResp existLeads) {
        List<String> existTagIds = null;
        log.info("update crm param: dto{}; existLieads:{}", JSON.toJSONString(dto), JSON.toJSONString(existLeads));
        try {
            CrmLeadsTagReq leadsTagReq = new CrmLeadsTagReq();
            leadsTagReq.setBizId(cuTaskDto.getBizId());
            leadsTagReq.setCorpId(cuTaskDto.getCorpId());
            leadsTagReq.setLeadsId(existLeads.getId());
            leadsTagReq.setProductLineId(cuTaskDto.getProductLineId());
            LeadsTagResp tagResp = crmLeadsTagService.queryLeadsTag(leadsTagReq);
            log.info("查询存量标签信息:result:{};", JSON.toJSONString(tagResp));
            // A null response leaves the current tags unknown, which counts as no tags below.
            if (Objects.nonNull(tagResp)) {
                existTagIds = tagResp.getTagIds();
            }
        } catch (Exception e) {
            log.error("查询线索标签异常：{}", e.getMessage(), e);
            // A failed tag read fails the row before anything is changed.
            updateTaskDetailStatus(dto.getTaskDetailId(), CuHandlerStatusEnum.FAIL.getValue(), e.getMessage(), cuTaskDto.getBizId());
            return;
        }

        // With input type 1 the task's tag ids and channel replace whatever the row carried, on
        // the row object itself.
        if (cuTaskDto.getInputType() == 1) {
            dto.setTagIds(cuTaskDto.getTagIds());
            dto.setChannelId(cuTaskDto.getChannelId());
            dto.setChannelNum(cuTaskDto.getChannelNum());
        }

        Set<String> toAddTagIds = Sets.newHashSet();
        // OVERLAY keeps the lead's tags and adds the row's, any other way keeps only the row's;
        // e.g. current {a,b} and row {b,c} give {a,b,c} or {b,c}. When the result is empty
        // updateCrmTag skips the save, so without row tags the current tags stay as they are in
        // either way.
        if (cuTaskDto.getTagHandleWay() == TagHandlerType.OVERLAY.getValue()) {
            if (CollectionUtils.isNotEmpty(existTagIds)) {
                toAddTagIds.addAll(existTagIds);
            }

            if (CollectionUtils.isNotEmpty(dto.getTagIds())) {
                toAddTagIds.addAll(dto.getTagIds());
            }
        } else {
            if (CollectionUtils.isNotEmpty(dto.getTagIds())) {
                toAddTagIds.addAll(dto.getTagIds());
            }
        }

        // Tags go first; if their save fails the lead fields are not touched.
        boolean executeStatus = updateCrmTag(cuTaskDto, dto, toAddTagIds, existLeads);
        if (!executeStatus) return;

        executeStatus = updateCrmLeadsDetail(cuTaskDto, dto, existLeads);
        if (!executeStatus) return;

        // SUCCESS with an empty message; updateTaskDetailStatus logs only non-blank messages.
        updateTaskDetailStatus(dto.getTaskDetailId(), CuHandlerStatusEnum.SUCCESS.getValue(), "", cuTaskDto.getBizId());
    }

    /**
     * Handles one chunk of a wework task. Distinct unionids and mobiles are batch-resolved to
     * contact relations first, then each row is applied to every relation it matched, so one row
     * can change several member–contact pairs.
     */
    public void updateWeworkContactInfo(CustomerUpdateTaskDto cuTaskDto,
                                        List<CustomerUpdateDetailDto> cudDto, Map<String, String> updatedMobiles) {
        List<String> tagIds = cuTaskDto.getTagIds();
        Long channelId = cuTaskDto.getChannelId();
        Map<String, List<CustomerUpdateDetailDto>> groupByUnionIds = cudDto.stream()
                .filter(item -> StringUtils.isNotBlank(item.getUnionid()))
                .collect(Collectors.groupingBy(CustomerUpdateDetailDto::getUnionid));

        Set<String> unionIds = groupByUnionIds.keySet();
        Map<String, List<CustomerUpdateDetailDto>> groupByMobile = cudDto.stream()
                .filter(item -> StringUtils.isNotBlank(item.getMobile()))
                .collect(Collectors.groupingBy(CustomerUpdateDetailDto::getMobile));

        Set<String> mobiles = groupByMobile.keySet();

        // Filled by the two lookup helpers below; contactMobilesMap is keyed by
        // "weworkUserId:contactId" and serves both lookups.
        Map<String, List<WeworkContactRelation>> wcrGroupByUnionIds = Maps.newConcurrentMap();
        Map<String, List<WeworkContactMobile>> contactMobilesMap = Maps.newConcurrentMap();
        Map<String, List<WeworkContactRelation>> wcrByMobilesMap = Maps.newConcurrentMap();
        Map<String, String> interFlowMobile = Maps.newConcurrentMap();
        // The unionid lookup runs before the mobile lookup: both write contactMobilesMap, and the
        // later putAll replaces lists under the same pair key. Its returned member-id set then
        // takes the mobile path's ids as well, so one query fetches all member numbers.
        Set<String> weworkUserIds = filterByUnionId(unionIds, cuTaskDto, wcrGroupByUnionIds, contactMobilesMap, interFlowMobile);
        // 通过手机号匹配客户
        Set<String> weworkUserIdByMobiles = filterByMobileId(mobiles, cuTaskDto, wcrByMobilesMap, contactMobilesMap);
        weworkUserIds.addAll(weworkUserIdByMobiles);


        // Communication mobiles of the chunk that the customer-number service already ties to some
        // contact; modifyScrmRemark refuses to set any of them.
        Set<String> comunicateMobiles = cudDto.stream()
                .map(CustomerUpdateDetailDto::getCommunicationMobile)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Set<String> existMobiles = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(comunicateMobiles)) {
            Map<String, List<String>> existedComunicateMobiles = customerNumService.batchGetContactIdByMobile(cuTaskDto.getBizId(), comunicateMobiles);
            if (MapUtils.isNotEmpty(existedComunicateMobiles)) {
                Collection<List<String>> values = existedComunicateMobiles.values();
                if (CollectionUtils.isNotEmpty(values)) {
                    for (List<String> value : values) {
                        existMobiles.addAll(value);
                    }
                }
            }
        }

        // Member id to member number for every member seen by either lookup; a member missing here
        // yields a null number, which blocks a stage change for that relation.
        Map<String, String> weworkUserMaps = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(cuTaskDto.getCorpId(),
                weworkUserIds);

        for (CustomerUpdateDetailDto dto : cudDto) {

            // Unionid matches take precedence; the mobile is consulted only when the unionid is
            // blank or found nothing.
            List<WeworkContactRelation> contactRelations = null;
            if (StringUtils.isNotBlank(dto.getUnionid())) {
               contactRelations = wcrGroupByUnionIds.get(dto.getUnionid());

            }
            log.info("unionId 找到的客户信息为:{}",JSON.toJSONString(contactRelations));
            if (CollectionUtils.isEmpty(contactRelations)) {
                // A row with no unionid match and no mobile fails validation straight away.
                if (StringUtils.isBlank(dto.getMobile())) {
                    updateDetailStatus(dto.getTaskDetailId(), ValidateStatusEnum.FAIL.getValue(), "unionId 未找到对应客户", cuTaskDto.getBizId(), CuHandlerStatusEnum.FAIL.getValue());
                    continue;
                }
                contactRelations = wcrByMobilesMap.get(dto.getMobile());
                if (CollectionUtils.isEmpty(contactRelations)) {
                    log.error("unionId 和手机号未找到对应客户 mobile:{};unionId:{}", dto.getMobile(), dto.getUnionid());
                    updateDetailStatus(dto.getTaskDetailId(), ValidateStatusEnum.FAIL.getValue(), "unionId 和手机号都未找到对应客户", cuTaskDto.getBizId(), CuHandlerStatusEnum.FAIL.getValue());
                    continue;
                }
                log.info("手机号; 找到客户信息：mobile:{} contactRelations size:{}", dto.getMobile(), CollectionUtils.size(contactRelations));
                // Marks the row as matched by mobile, which later makes modifyScrmRemark refuse a
                // communication-mobile change for it.
                dto.setMatchByMobile(true);
            } else {
                log.info("unionId; 找到客户信息：unionId:{} contactRelations size:{}", dto.getUnionid(), CollectionUtils.size(contactRelations));
            }

            // 校验互通手机号
            if (StringUtils.isNotBlank(dto.getCommunicationMobile())) {
                // updatedMobiles holds, per communication mobile, the contact of the first
                // relation of the last row in this task that set it. A row fails when its own
                // first relation has that same contact, e.g. an earlier row set M for contact c1
                // and this row sets M for c1 again; a row for another contact goes on.
                String updatedContactId = updatedMobiles.get(dto.getCommunicationMobile());
                String toUpdateContactId = contactRelations.get(0).getContactId();
                if (StringUtils.equals(toUpdateContactId, updatedContactId)) {
                    log.error("互通手机号已存在:unionId{}; communicationMobile:{}", dto.getUnionid(), dto.getCommunicationMobile());
                    updateTaskDetailStatus(dto.getTaskDetailId(), CuHandlerStatusEnum.FAIL.getValue(), "互通手机号已存在", cuTaskDto.getBizId());
                    continue;
                }


            }

            // Same task-level override of tags and channel as on the CRM path.
            if (cuTaskDto.getInputType() == 1) {
                dto.setTagIds(tagIds);
                dto.setChannelId(channelId);
                dto.setChannelNum(cuTaskDto.getChannelNum());
            }
            // Per row: errMsgBuilder gathers distinct error texts from all relations, and the two
            // sets hold tags already put through for earlier relations of this row.
            StringBuilder errMsgBuilder = new StringBuilder();
            Set<String> alreadyAddedTags = Sets.newHashSet();
            Set<String> alreadyDeletedTags = Sets.newHashSet();

            // Relations are handled one by one and a failure in one does not stop the others; each
            // gets its own tag diff, remark and stage change.
            for (WeworkContactRelation wcr : contactRelations) {
                // 更新标签
                Set<String> existTagIds = weworkContactTagMapper.selectTagIdsByParams(cuTaskDto.getCorpId(),
                        wcr.getWeworkUserId(), wcr.getContactId());

                List<String> toAddTagId = Lists.newArrayList();
                List<String> toDelTagId = Lists.newArrayList();

                // OVERLAY adds only the row tags the pair lacks and removes none; any other way
                // adds all row tags and removes every current one. E.g. current {a,b}, row {b,c}:
                // OVERLAY adds [c]; otherwise it adds [b,c] and removes [a,b].
                if (cuTaskDto.getTagHandleWay() == TagHandlerType.OVERLAY.getValue()) {
                    if (CollectionUtils.isNotEmpty(dto.getTagIds())) {
                        toAddTagId.addAll(dto.getTagIds());
                        toAddTagId.removeAll(existTagIds);
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(dto.getTagIds())) {
                        toAddTagId.addAll(dto.getTagIds());
                    }
                    if (CollectionUtils.isNotEmpty(existTagIds)) {
                        toDelTagId.addAll(existTagIds);
                    }
                }

                // The flag turns to YES when every tag to add and remove was already put through
                // for an earlier relation of this row, so the same change is logged once per row;
                // e.g. two relations both adding [c] log only for the first.
                Integer tagNotLog = YnEnum.NO.getValue();

                if (alreadyAddedTags.containsAll(toAddTagId) && alreadyDeletedTags.containsAll(toDelTagId)) {
                    log.info("当前标签已记录日志；无需重复记录日志: toAddedTag:{}; toDeledTag:{}", toAddTagId, toDelTagId);
                    tagNotLog = YnEnum.YES.getValue();
                }

                String errMsg = modifyScrmTag(cuTaskDto, toAddTagId, toDelTagId, wcr, tagNotLog);
                // A text is kept only when the builder does not already contain it, compared as a
                // substring, so "timeout" after "read timeout" is dropped. The else branch runs
                // when there is no text or it was already held, and records the tags as handled.
                if (StringUtils.isNotBlank(errMsg) && !errMsgBuilder.toString().contains(errMsg)) {
                    errMsgBuilder.append(";").append(errMsg);
                } else {
                    alreadyAddedTags.addAll(toAddTagId);
                    alreadyDeletedTags.addAll(toDelTagId);
                }


                // 更新备注
                String remarkMsg = modifyScrmRemark(cuTaskDto, dto, wcr, contactMobilesMap, existMobiles);
                // Remark errors join the builder the same way and leave the tag sets alone.
                if (StringUtils.isNotBlank(remarkMsg) && !errMsgBuilder.toString().contains(remarkMsg)) {
                    errMsgBuilder.append(";").append(remarkMsg);
                }

                //更新stage
                StageReq stageReq = new StageReq();
                stageReq.setStageId(dto.getStageId());
                // Member number of this relation's member, needed by the stage change.
                String weworkUserNum = weworkUserMaps.get(wcr.getWeworkUserId());
                String stageErr = handleScrmStage(cuTaskDto, weworkUserNum, wcr.getContactId(), stageReq, dto.getTaskDetailId());
                if (StringUtils.isNotBlank(stageErr) && !errMsgBuilder.toString().contains(stageErr)) {
                    errMsgBuilder.append(";").append(stageErr);
                }
            }

            // 保存互通手机号信息 到内存
            if (StringUtils.isNotBlank(dto.getCommunicationMobile())) {
                // Recorded after all relations of the row, whether or not they failed, against the
                // first relation's contact.
                updatedMobiles.put(dto.getCommunicationMobile(), contactRelations.get(0).getContactId());
            }

            // Leading separator dropped, e.g. ";a;b" becomes "a;b"; any text left marks the row
            // FAIL, else SUCCESS, in one write per row.
            String errorMsg = errMsgBuilder.toString();
            if (errorMsg.startsWith(";")) {
                errorMsg = errorMsg.substring(1);
            }
            CuHandlerStatusEnum statusEnum = CuHandlerStatusEnum.SUCCESS;
            if (StringUtils.isNotBlank(errorMsg)) {
                statusEnum = CuHandlerStatusEnum.FAIL;
            }
            updateTaskDetailStatus(dto.getTaskDetailId(), statusEnum.getValue(), errorMsg, cuTaskDto.getBizId());
        }
    }

    /**
     * Resolves mobiles to contact relations through two sources: the wework mobile table fills
     * contactMobilesMap, and the customer-number service supplies contact ids whose relations are
     * filed under each of their mobiles in wcrByMobilesMap. Returns the member ids of those
     * relations, or an empty set when there are no mobiles or the service finds no contact.
     */
    private Set<String> filterByMobileId(Set<String> mobiles, CustomerUpdateTaskDto cuTaskDto,
                                         Map<String, List<WeworkContactRelation>> wcrByMobilesMap,
                                         Map<String, List<WeworkContactMobile>> contactMobilesMap) {
        if (CollectionUtils.isEmpty(mobiles)) {
            log.info("未找到通过手机号更新客户的数据");
            return Sets.newHashSet();
        }
        List<WeworkContactMobile> weworkContactMobiles = weworkContactMobileMapper.batchSelectByMobiles(cuTaskDto.getCorpId(), mobiles);
        // Each record gets the composite key "weworkUserId:contactId", e.g. "u1:c9", before
        // grouping; the same key shape is set on relations in filterByUnionId and read in
        // modifyScrmRemark.
        Map<String, List<WeworkContactMobile>> contactMobilesMapDb = weworkContactMobiles.stream().peek(contactMobile -> {
                    contactMobile.setWeworkUserAndContactId(contactMobile.getWeworkUserId() + ":" + contactMobile.getContactId());
                })
                .collect(Collectors.groupingBy(WeworkContactMobile::getWeworkUserAndContactId));
        if (MapUtils.isNotEmpty(contactMobilesMapDb)) {
            // Called after filterByUnionId, so a pair found by both replaces the earlier list with
            // this one.
            contactMobilesMap.putAll(contactMobilesMapDb);
        }

        Map<String, List<String>> contactIdsToMobiles = customerNumService.batchGetContactIdByMobile(cuTaskDto.getBizId(), mobiles);
        // With no contact, wcrByMobilesMap stays empty and every mobile fallback in the chunk
        // fails.
        if (MapUtils.isEmpty(contactIdsToMobiles)) {
            return Sets.newHashSet();
        }
        Set<String> contactIds = contactIdsToMobiles.keySet();
        // Relations of all found contacts in one query, then grouped by contact.
        List<WeworkContactRelation> weworkContactRelations = weworkContactRelationMapper.queryByCorpIdAndContactIds(cuTaskDto.getCorpId(), contactIds);
        Map<String, List<WeworkContactRelation>> groupByContactIds = weworkContactRelations.stream()
                .collect(Collectors.groupingBy(WeworkContactRelation::getContactId));
        // For each contact, its relations are appended to whatever an earlier contact already put
        // under the same mobile, and each mobile gets its own list.
        contactIdsToMobiles.forEach((contact, existMobiles) -> {
            List<WeworkContactRelation> contactRelations = groupByContactIds.getOrDefault(contact, Lists.newArrayList());

            if (CollectionUtils.isNotEmpty(existMobiles)) {
                for (String mobile : existMobiles) {
                    List<WeworkContactRelation> existGroupByMobiles = wcrByMobilesMap.getOrDefault(mobile, Lists.newArrayList());
                    // E.g. mobile M on contacts c1 (relation r1) and c2 (r2, r3) ends as [r2, r3,
                    // r1] or [r1, r2, r3], depending on which contact the map yields first.
                    List<WeworkContactRelation> mobileRelations = Lists.newArrayList(contactRelations);
                    mobileRelations.addAll(existGroupByMobiles);
                    wcrByMobilesMap.put(mobile, mobileRelations);
                }
            }
        });

        // Only non-blank member ids of relations found by contact; the caller merges them into its
        // own set.
        return weworkContactRelations.stream()
                .map(WeworkContactRelation::getWeworkUserId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }


    /**
     * Loads relations for the chunk's unionids and files them by unionid in wcrGroupByUnionIds. It
     * also loads the mobile records of the found contacts and members into contactMobilesMap. The
     * returned member-id set is the one the caller later adds mobile-path ids to.
     */
    private Set<String> filterByUnionId(Set<String> unionIds, CustomerUpdateTaskDto cuTaskDto,
                                        Map<String, List<WeworkContactRelation>> wcrGroupByUnionIds,
                                        Map<String, List<WeworkContactMobile>> contactMobilesMap,
                                        Map<String, String> interFlowMobile) {
        if (CollectionUtils.isEmpty(unionIds)) {
            return Sets.newHashSet();
        }
        List<WeworkContactRelation> weworkContactRelations = weworkContactRelationMapper.selectByUnionIds(cuTaskDto.getCorpId(), unionIds);
        // The composite key is set on every relation before the filter drops those without a
        // unionid; modifyScrmRemark uses it to find the pair's mobile records.
        Map<String, List<WeworkContactRelation>> wcrGroupByUnionIdsDb = weworkContactRelations.stream()
                .peek(contactMobile -> {
                    contactMobile.setWeworkUserAndContactId(contactMobile.getWeworkUserId() + ":" + contactMobile.getContactId());
                }).filter(item -> StringUtils.isNotBlank(item.getUnionId()))
                .collect(Collectors.groupingBy(WeworkContactRelation::getUnionId));
        if (MapUtils.isNotEmpty(wcrGroupByUnionIdsDb)) {
            wcrGroupByUnionIds.putAll(wcrGroupByUnionIdsDb);
        }
        List<String> contactIds = weworkContactRelations.stream().map(WeworkContactRelation::getContactId)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());

        Set<String> weworkUserIds = weworkContactRelations.stream().map(WeworkContactRelation::getWeworkUserId)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        // The query takes contact ids and member ids as two separate lists; grouping by the
        // composite key still files each record under its exact pair.
        List<WeworkContactMobile> weworkContactMobiles = weworkContactMobileMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(cuTaskDto.getCorpId(), contactIds, weworkUserIds);
        Map<String, List<WeworkContactMobile>> contactMobilesMapDb = weworkContactMobiles.stream()
                .peek(contactMobile -> {
                    contactMobile.setWeworkUserAndContactId(contactMobile.getWeworkUserId() + ":" + contactMobile.getContactId());
                })
                .collect(Collectors.groupingBy(WeworkContactMobile::getWeworkUserAndContactId));
        if (MapUtils.isNotEmpty(contactMobilesMapDb)) {
            contactMobilesMap.putAll(contactMobilesMapDb);
        }

        return weworkUserIds;
    }

    /**
     * Returns null on success or an error text for the row. A stage id without a member number is
     * refused before any call; with no stage id, handleStage is still called with whatever number
     * there is. Any exception becomes its message.
     */
    private String handleScrmStage(CustomerUpdateTaskDto cuTaskDto, String weworkUserNum,
                                   String weworkContactId, StageReq reqDto, Long taskDetailId) {


        try {
            log.info(" 更新stage param: bizId{};corpId:{};weworkUser:{}; weworkContactId:{};reqDto:{}",
                    cuTaskDto.getBizId(), cuTaskDto.getCorpId(), weworkUserNum, weworkContactId, reqDto);
            if (Objects.nonNull(reqDto.getStageId()) && StringUtils.isBlank(weworkUserNum)) {
                String errMsg = "未找到在职成员,无法更新阶段";
                log.error(errMsg);
                return errMsg;
            }
            followRecordService.handleStage(cuTaskDto.getBizId(), cuTaskDto.getCorpId(), weworkUserNum,
                    weworkContactId, reqDto, null);
            return null;
        } catch (Exception e) {
            log.error("修改Stage 信息信息异常：errMsg:{}", e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * Returns null when there is nothing to change or both calls succeed, else the exception
     * message. modifyTag runs before saveContactTag, which also gets the task operator.
     */
    private String modifyScrmTag(CustomerUpdateTaskDto cuTaskDto, List<String> toAddTagId,
                               List<String> toDelTagId, WeworkContactRelation wcr, Integer tagNotLog) {
        if (CollectionUtils.isEmpty(toAddTagId) && CollectionUtils.isEmpty(toDelTagId)) {
            log.warn("导入数据中标签为空: 不同步标签信息 bizId:{}; taskId:{}", cuTaskDto.getBizId(), cuTaskDto.getTaskId());
            return null;
        }
        ModifyTagDto modifyTagDto = new ModifyTagDto();
        try {
            modifyTagDto.setAddTagIds(toAddTagId);
            modifyTagDto.setContactId(wcr.getContactId());
            modifyTagDto.setWeworkUserId(wcr.getWeworkUserId());
            modifyTagDto.setRemoveTagIds(toDelTagId);
            modifyTagDto.setBizId(cuTaskDto.getBizId());
            modifyTagDto.setCorpId(cuTaskDto.getCorpId());
            if (Objects.nonNull(tagNotLog)) {
                modifyTagDto.setTagNotLog(tagNotLog);
            }
            contactOpService.modifyTag(modifyTagDto);
            contactOpService.saveContactTag(modifyTagDto, cuTaskDto.getOperatorUserId());
            return null;
        } catch (Exception e) {
            log.error("更新标签信息异常:errMsg{}; param:{}", e.getMessage(), modifyTagDto, e);
            return e.getMessage();
        }
    }

    /**
     * Sets remark, description, channel and possibly the communication mobile of one relation,
     * returning null or an error text. A row with none of these four values is skipped. A refused
     * mobile change returns before the remark request, so the remark change is dropped as well.
     */
    private String modifyScrmRemark(CustomerUpdateTaskDto cuTaskDto, CustomerUpdateDetailDto dto,
                                    WeworkContactRelation wcr, Map<String, List<WeworkContactMobile>> contactMobilesMap,
                                    Set<String> existedComunicateMobiles) {
        if (StringUtils.isEmpty(dto.getChannelNum())
                && StringUtils.isEmpty(dto.getRemarkName())
                && StringUtils.isEmpty(dto.getDescription())
                && StringUtils.isEmpty(dto.getCommunicationMobile())) {
            log.warn("客户更新 没有需要变更的客户信息: bizId:{};dto:{},", cuTaskDto.getBizId(), JSON.toJSONString(dto));
            return null;
        }

        String contactRemark = null;
        // Replace uses the row remark even when blank. The prefix way appends the row remark after
        // the current one and the other way puts it in front, e.g. current "Li", row "VIP":
        // "LiVIP" or "VIPLi". A null current remark is joined as empty text.
        if (Objects.equals(cuTaskDto.getRemarkNameHandleWay(), RemarkHandlerWayEnum.REPLACE.getValue())) {
            contactRemark = dto.getRemarkName();
        } else if (Objects.equals(cuTaskDto.getRemarkNameHandleWay(), RemarkHandlerWayEnum.PREFIX_REMARK.getValue())) {
            contactRemark =
                    StringUtils.isBlank(dto.getRemarkName()) ? wcr.getRemark() : (StringUtils.defaultString(wcr.getRemark()) + dto.getRemarkName());
        } else {
            // Any other handle way, a null one included, takes this branch.
            contactRemark =
                    StringUtils.isBlank(dto.getRemarkName()) ? wcr.getRemark() : (dto.getRemarkName() + StringUtils.defaultString(wcr.getRemark()));
        }

        ModifyRemarkDto remarkDto = new ModifyRemarkDto();
        try {
            if (StringUtils.isNotBlank(dto.getCommunicationMobile())) {
                // A mobile change is refused when the row was matched by mobile, or when the
                // customer-number service already ties the new mobile to a contact. It is also
                // refused when this contact already has mobiles there and the new one is not among
                // them. Only after these checks are the mobile records written.
                if (dto.getMatchByMobile()) {
                    log.error("暂不支持修改匹配手机号；当前匹配手机号：matchMobile:{}; 修改手机：:{}", dto.getMobile(), dto.getCommunicationMobile());
                    return "暂不支持修改互通手机号,请手动修改";
                } else {
                    if (existedComunicateMobiles.contains(dto.getCommunicationMobile())) {
                        log.error("暂不支持修改匹配手机号；当前匹配手机号：matchMobile:{}; 修改手机：:{}", dto.getMobile(), dto.getCommunicationMobile());
                        return "暂不支持修改互通手机号,请手动修改";
                    }

                    List<String> mobilesByContactId = customerNumService.getMobilesByContactId(wcr.getBizId(), wcr.getContactId());
                    if (CollectionUtils.isNotEmpty(mobilesByContactId)
                            && !mobilesByContactId.contains(dto.getCommunicationMobile())) {
                        log.error("暂不支持修改匹配手机号；当前匹配手机号：matchMobile:{}; 修改手机：:{}", dto.getMobile(), dto.getCommunicationMobile());
                        return "暂不支持修改互通手机号,请手动修改";
                    }
                }
                // 更新互通手机号记录
                List<WeworkContactMobile> existContactMobile = contactMobilesMap.get(wcr.getWeworkUserAndContactId());
                // Existing records other than the new mobile are logically deleted; a record for
                // the new mobile that already exists is kept, else one is inserted.
                if (CollectionUtils.isNotEmpty(existContactMobile)) {
                    // existContactMobile holds the records loaded for this exact member–contact
                    // pair by either lookup. E.g. records M1 and M2 with new M2: M1 is deleted and
                    // nothing is inserted; records M1 only with new M3: M1 is deleted and M3
                    // inserted.
                    List<Long> existMobileIds = existContactMobile.stream()
                            .filter(item -> !StringUtils.equals(dto.getCommunicationMobile(), item.getRemarkMobile()))
                            .map(WeworkContactMobile::getId)
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(existMobileIds)) {
                        weworkContactMobileMapper.logicDeleteByIds(existMobileIds, cuTaskDto.getOperatorUserId());
                    }
                }
                if (CollectionUtils.isEmpty(existContactMobile) || existContactMobile.stream()
                        .noneMatch(item -> StringUtils.equals(dto.getCommunicationMobile(), item.getRemarkMobile()))) {
                    weworkContactMobileMapper.insert(newMobile(cuTaskDto.getBizId(), cuTaskDto.getCorpId(),
                            wcr.getWeworkUserId(), wcr.getContactId(), dto.getCommunicationMobile()));
                }
                // The remark request then carries only the new mobile; without a communication
                // mobile it is instead flagged not to drop old mobiles.
                remarkDto.setRemarkMobiles(Lists.newArrayList(dto.getCommunicationMobile()));
            } else {
                remarkDto.setDelOldMobile(Boolean.FALSE);
            }

            remarkDto.setChannelNum(dto.getChannelNum());
            remarkDto.setRemark(contactRemark);
            remarkDto.setContactId(wcr.getContactId());
            remarkDto.setWeworkUserId(wcr.getWeworkUserId());
            remarkDto.setDescription(dto.getDescription());
            remarkDto.setBizId(cuTaskDto.getBizId());
            remarkDto.setCorpId(cuTaskDto.getCorpId());
            remarkDto.setSyncToCustomer(true);
            remarkDto.setMod(Boolean.TRUE);
            contactOpService.modifyRemark(remarkDto);
            return null;
        } catch (Exception e) {
            log.error("更新 备注名|手机号|描述异常,errorMsg:{};param:{}", e.getMessage(), remarkDto, e);
            return e.getMessage();
        }

    }

    /**
     * Saves the full computed tag set on the lead, not a diff, and returns whether the row may go
     * on. An empty set needs no call and counts as success; a failure writes status 3 with the
     * message and stops the row.
     */
    private boolean updateCrmTag(CustomerUpdateTaskDto cuTaskDto, CustomerUpdateDetailDto dto,
                                 Collection<String> toAddTagId, CrmLeadsInfoResp existLeads) {
        if (CollectionUtils.isEmpty(toAddTagId)) {
            log.warn("没有变更的tag信息：bizId:{};taskId:{};taskDetailId:{}", cuTaskDto.getBizId(),
                    cuTaskDto.getTaskId(), dto.getTaskDetailId());
            return true;
        }

        try {
            CrmLeadsTagReq leadsTagReq = new CrmLeadsTagReq();
            leadsTagReq.setBizId(cuTaskDto.getBizId());
            leadsTagReq.setCorpId(cuTaskDto.getCorpId());
            leadsTagReq.setLeadsId(existLeads.getId());
            leadsTagReq.setTags(toAddTagId);
            leadsTagReq.setProductLineId(cuTaskDto.getProductLineId());

            crmLeadsTagService.saveTag(leadsTagReq);
            return true;
        } catch (Exception e) {
            log.error("更新线索标签异常：{}", e.getMessage());
            updateTaskDetailStatus(dto.getTaskDetailId(), 3,
                    e.getMessage(), cuTaskDto.getBizId());
            return false;
        }
    }


    /**
     * Three remote writes in a fixed order: lead fields and allocation, then customer-center
     * details, then stage. A failure writes the row status and returns false, leaving earlier
     * writes in place; true comes only when the stage write succeeds.
     */
    private boolean updateCrmLeadsDetail(CustomerUpdateTaskDto cuTaskDto, CustomerUpdateDetailDto dto,
                                         CrmLeadsInfoResp existLeads) {
        if (Objects.isNull(existLeads)) {
            updateTaskDetailStatus(dto.getTaskDetailId(), 3, "当前线索未找到",
                    cuTaskDto.getBizId());
            return false;
        }

        try {
            CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
            crmLeadsReq.setProductLineId(cuTaskDto.getProductLineId());
            crmLeadsReq.setLeadId(existLeads.getId());
            crmLeadsReq.setBizId(cuTaskDto.getBizId());
            crmLeadsReq.setCorpId(cuTaskDto.getCorpId());
            // Names over 32 UTF-16 chars are rejected before any call, e.g. a 33-char name fails
            // the row with the BusinessException message through the catch below.
            if (StringUtils.isNotBlank(dto.getCustomerName()) && dto.getCustomerName().length() > 32) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "客户名称太长");
            }
            crmLeadsReq.setName(dto.getCustomerName());
            crmLeadsReq.setAllocUserId(dto.getBindingUserId());
            crmLeadsReq.setMarketUserId(dto.getMarketUserId());
            crmLeadsReq.setChannelId(dto.getChannelId());
            crmLeadsReq.setStageId(dto.getStageId());
            crmLeadsReq.setP1(dto.getP1());
            crmLeadsReq.setP2(dto.getP2());
            crmLeadsReq.setP3(dto.getP3());
            crmLeadsReq.setP4(dto.getP4());
            crmLeadsReq.setP5(dto.getP5());
            crmLeadsReq.setP6(dto.getP6());
            crmLeadsReq.setP7(dto.getP7());
            crmLeadsReq.setP8(dto.getP8());
            crmLeadsReq.setP9(dto.getP9());
            crmLeadsReq.setP10(dto.getP10());

            crmLeadsReq.setP11(dto.getP11());
            crmLeadsReq.setP12(dto.getP12());
            crmLeadsReq.setP13(dto.getP13());
            crmLeadsReq.setP14(dto.getP14());
            crmLeadsReq.setP15(dto.getP15());
            crmLeadsReq.setP16(dto.getP16());
            crmLeadsReq.setP17(dto.getP17());
            crmLeadsReq.setP18(dto.getP18());
            crmLeadsReq.setP19(dto.getP19());
            crmLeadsReq.setP20(dto.getP20());
            crmLeadsReq.setOperator(cuTaskDto.getOperatorUserId());
            crmLeadsService.modLeadsAndAllocateAllInfo(crmLeadsReq);
        } catch (Exception e) {
            log.error("同步线索数据异常: errorMsg{}", e.getMessage(), e);
            updateTaskDetailStatus(dto.getTaskDetailId(), 3,
                    e.getMessage(), cuTaskDto.getBizId());
            return false;
        }

        try {
            ModMobileReq modMobileReq = new ModMobileReq();
            modMobileReq.setDescription(dto.getDescription());
            // The customer-center request takes the row's channel number in its channel id field.
            modMobileReq.setChannelId(dto.getChannelNum());
            modMobileReq.setName(dto.getCustomerName());
            modMobileReq.setBizId(cuTaskDto.getBizId());
            modMobileReq.setCustomerNum(existLeads.getCustomerNum());
            customerDetailService.updateCustomerDetail(modMobileReq, cuTaskDto.getCorpId());
        } catch (Exception e) {
            log.error("同步数据到客户中心异常: errorMsg{}", e.getMessage(), e);
            updateTaskDetailStatus(dto.getTaskDetailId(), 3,
                    e.getMessage(), cuTaskDto.getBizId());
            return false;
        }

        // 更新阶段
        try {
            SetStageReq setStageReq = new SetStageReq();
            setStageReq.setBizId(cuTaskDto.getBizId());
            setStageReq.setSource("crm");
            setStageReq.setCustomerNum(existLeads.getCustomerNum());
            // The product line number, not its id, goes into the product line field here.
            setStageReq.setProductLineId(cuTaskDto.getProductLineNum());
            setStageReq.setStageId(dto.getStageId());
            customerStageService.setStage(setStageReq);
            return true;
        } catch (Exception e) {
            log.error("同步数据到客户中心异常: errorMsg{}", e.getMessage(), e);
            updateTaskDetailStatus(dto.getTaskDetailId(), CuHandlerStatusEnum.FAIL.getValue(),
                    e.getMessage(), cuTaskDto.getBizId());
            return false;
        }
    }

    /**
     * Single-row wrapper around the mapper's batch update with operator -1. Nothing is written
     * when the id or status is null; a non-blank message is also logged at error.
     */
    private void updateTaskDetailStatus(Long taskDetailId, Integer status, String errorMsg,
                                        Long bizId) {
        if (Objects.isNull(status) || Objects.isNull(taskDetailId)) {
            return;
        }
        if (StringUtils.isNotBlank(errorMsg)) {
            log.error("客户更新异常：taskDetailId:{}; status:{}; errorMsg:{}; bizId:{}", taskDetailId, status, errorMsg, bizId);
        }
        taskDetailMapper.batchUpdateStatus(Lists.newArrayList(taskDetailId), status, errorMsg, bizId,
                NumberUtils.LONG_MINUS_ONE);
    }

    /**
     * Same mapper call for many rows with the given operator; nothing is written when there are no
     * ids or no status.
     */
    private void batchUpdateStatus(Collection<Long> taskDetailIds, Integer status, String errorMsg, Long bizId, Long operator) {
        if (Objects.isNull(status) || CollectionUtils.isEmpty(taskDetailIds)) {
            return;
        }
        taskDetailMapper.batchUpdateStatus(taskDetailIds, status, errorMsg, bizId, operator);
    }

    /**
     * Builds a not-deleted mobile record for one member–contact pair with a fresh num, created and
     * updated by -1 at the same instant.
     */
    private WeworkContactMobile newMobile(Long bizId, String corpId, String weworkUserId, String contactId, String mobile) {
        WeworkContactMobile weworkContactMobile = new WeworkContactMobile();
        weworkContactMobile.setNum(idGen.getNum());
        weworkContactMobile.setBizId(bizId);
        weworkContactMobile.setCorpId(corpId);
        weworkContactMobile.setWeworkUserId(weworkUserId);
        weworkContactMobile.setContactId(contactId);
        weworkContactMobile.setIsDeleted(YnEnum.NO.getValue());
        weworkContactMobile.setRemarkMobile(mobile);
        Date now = new Date();
        weworkContactMobile.setCreateBy(-1L);
        weworkContactMobile.setCreateTime(now);
        weworkContactMobile.setUpdateBy(-1L);
        weworkContactMobile.setUpdateTime(now);
        return weworkContactMobile;
    }

    /**
     * Writes a validation outcome for one row. updateByPrimaryKeySelective, in the MyBatis
     * Generator convention, writes only non-null fields, so a null handleStatus leaves the stored
     * one.
     */
    private void updateDetailStatus(Long taskDetailId, Integer status, String errorMsg,
                                    Long bizId, Integer handleStatus) {
        if (Objects.isNull(taskDetailId)) {
            log.error("更新taskDetail 状态，id不能为空");
            return;
        }
        CustomerUpdateTaskDetail taskDetail = new CustomerUpdateTaskDetail();
        taskDetail.setBizId(bizId);
        taskDetail.setUpdateTime(new Date());
        taskDetail.setId(taskDetailId);
        taskDetail.setValidateFailReason(errorMsg);
        taskDetail.setValidateStatus(status);
        if (Objects.nonNull(handleStatus)) {
            taskDetail.setHandleStatus(handleStatus);
        }
        taskDetailMapper.updateByPrimaryKeySelective(taskDetail);
    }
}
