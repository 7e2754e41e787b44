/*
 * Manages SOP records for the current user's business: it lists them with per-stage customer
 * counts, creates and edits an SOP with its responsible users, stages and per-stage conditions,
 * toggles enablement, returns details, and builds the sidebar customer list from reminders. Create
 * and edit are transactional, while list, detail and the sidebar only read. Follow-up work after
 * creation and after enable or disable goes to SopTaskExecuteService through the shared
 * marketingSopService pool, and failures there are only logged. Editing compares the stored user,
 * stage and condition ids with the ids in the request, then inserts, updates or deletes rows to
 * match.
 */
package com.syrizo.scrm.sop.service.impl;

import cn.mirevo.customer.center.dto.req.IdAndNameDto;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.sop.SopContactType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.TransactionCallbacks;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.marketing.dto.sop.SopQuery;
import com.syrizo.scrm.dal.marketing.dto.sop.SopRemindCustomerQuery;
import com.syrizo.scrm.dal.marketing.dto.sop.SopStageCustomerDto;
import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopFinalCustomerMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopRemindMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.sop.dto.SopAddOrModReq;
import com.syrizo.scrm.sop.dto.SopBaseReq;
import com.syrizo.scrm.sop.dto.SopConditionReq;
import com.syrizo.scrm.sop.dto.SopEnableReq;
import com.syrizo.scrm.sop.dto.SopListReq;
import com.syrizo.scrm.sop.dto.SopListResp;
import com.syrizo.scrm.sop.dto.SopStageDto;
import com.syrizo.scrm.sop.dto.SopStageReq;
import com.syrizo.scrm.sop.dto.req.SopRemindCustomerListReq;
import com.syrizo.scrm.sop.dto.resp.SopDetailResp;
import com.syrizo.scrm.sop.dto.resp.SopDetailUser;
import com.syrizo.scrm.sop.dto.resp.SopRemindCustomerListResp;
import com.syrizo.scrm.sop.service.SopService;
import com.syrizo.scrm.sop.service.SopTaskExecuteService;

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
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>SOP 实现类</p>
 *
 */
@Service
public class SopServiceImpl implements SopService {

    private static final Logger log = LoggerFactory.getLogger(SopServiceImpl.class);

    @Autowired
    private SopMapper sopMapper;
    
    @Autowired
    private SopContentMapper sopContentMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private SopConditionMapper sopConditionMapper;

    @Autowired
    private SopUserMapper sopUserMapper;

    @Autowired
    private SopFinalCustomerMapper sopFinalCustomerMapper;

    @Autowired
    private SopTemplateMapper sopTemplateMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private SettingService settingService;

    @Autowired
    private SopRemindMapper sopRemindMapper;

    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;

    /**
     * Target of the hooks run after an SOP is created, disabled or enabled; every call to it in
     * this class is wrapped in a Runnable submitted to marketingSopService.
     */
    @Resource
    private SopTaskExecuteService sopTaskExecuteService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    /**
     * Core pool size for marketingSopService, read from the processor count once when the bean is
     * built; the maximum pool size is twice this value.
     */
    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * Bounded pool used by addSop and enableSop. With 4 processors it keeps 4 core threads and
     * grows toward 8 only once the 10-slot queue is full, and extra idle threads end after 10
     * seconds. When all 8 threads are busy and the queue holds 10 tasks, CallerRunsPolicy makes
     * the submitting thread run the task itself, so a hook can run synchronously on that thread
     * instead of being rejected.
     */
    private final ExecutorService marketingSopService = new ThreadPoolExecutor(size, size * 2, 10,
            TimeUnit.SECONDS, new LinkedBlockingDeque<>(10),
            new NamedThreadFactory("marketingSopService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * 商户自建SOP列表
     *
     * @param params
     * @return
     */
    @Override
    public List<SopListResp> list(SopListReq params) {
        // Both checks run before any lookup, so a missing request or page object fails with
        // PARAM_ERROR rather than later, when paging is applied to the query.
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }

        if (params.getPageDto() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页参数不能为空");
        }

        // The query is scoped to the caller's business and filtered by the manager user ids from
        // getManageUserIds, plus the request's name filter and paging.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        SopQuery queryList = new SopQuery();
        queryList.setBizId(userInfo.getBizId());
        queryList.setName(params.getSopNameQuery());
        queryList.setManagerUserIds(userIds);
        queryList.setPageDto(params.getPageDto());
        log.info("sops: {}", queryList);
        List<Sop> sops = sopMapper.list(queryList);

        // The total comes from the same query object and is written back into the caller's page
        // DTO. This happens before the empty-page check, so a page past the end still reports the
        // full count.
        if (params.getPageDto() != null) {
            int total = sopMapper.listCount(queryList);
            params.getPageDto().setCount(total);
        }

        // An empty page returns a new empty list and skips the stage, creator and customer-count
        // lookups.
        if (CollectionUtils.isEmpty(sops)) {
            return Lists.newArrayList();
        }

        // Stages for every SOP on the page are fetched in one batch call and grouped by SOP id,
        // instead of running one stage query per SOP.
        List<Long> sopIds = sops.stream().map(it -> it.getId()).collect(Collectors.toList());
        // 1. 根据sop_id查询对应各个阶段
        List<SopContent> sopStages = sopContentMapper.batchSopStageList(userInfo.getBizId(),sopIds);
        Map<Long, List<SopContent>> groupStage = groupSopStage(sopStages);
        return buildSopList(sops, groupStage);
    }

    /**
     * Maps each SOP id to its stages, keeping the order of the input list within each group. An
     * SOP with no stages gets no key, so lookups for it return null. Empty input gives an empty
     * map.
     */
    private Map<Long, List<SopContent>> groupSopStage(List<SopContent> sopStages) {
        Map<Long, List<SopContent>> groupStage = Maps.newHashMap();
        for (SopContent sopStage : sopStages) {
            if (groupStage.containsKey(sopStage.getSopId())) {
                groupStage.get(sopStage.getSopId()).add(sopStage);
            } else {
                groupStage.put(sopStage.getSopId(), Lists.newArrayList(sopStage));
            }
        }
        return groupStage;
    }

    /**
     * Turns each SOP row into a list item in page order. It resolves the creator's display name
     * and, for SOPs whose sopType is 1, the customer count of each stage. Both lookups are batched
     * over the whole page and then joined to each SOP through in-memory maps.
     */
    private List<SopListResp> buildSopList(List<Sop> sops, Map<Long, List<SopContent>> groupStage) {
        List<SopListResp> result = Lists.newArrayList();

        // 3.查询创建人名称
        Set<Long> createByIds = sops.stream().map(it -> it.getCreateBy()).collect(Collectors.toSet());
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // Creator names are resolved for the distinct creator ids in one call; a creator missing
        // from the returned map leaves createBy null in the response.
        Map<Long, String> userMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(), userInfo.getCorpId(), createByIds);

        // 4.查询sop下客户阶段个数
        Set<Long> sopIds = sops.stream().filter(it -> it.getSopType() == 1).map(it -> it.getId()).collect(Collectors.toSet());

        // Only SOPs with sopType 1 contribute ids here, so other types have no entry in
        // sopStageGroupMap and every one of their stages keeps a null customerCount. Each returned
        // row carries one stage id with its count, and the rows are grouped by SOP id just as
        // groupSopStage groups stages.
        List<SopStageCustomerDto> sopStageCustomerList = sopFinalCustomerMapper.queryStageCustomerCount(userInfo.getBizId(),sopIds);
        Map<Long, List<SopStageCustomerDto>> sopStageGroupMap = Maps.newHashMap();
        for (SopStageCustomerDto customerDto : sopStageCustomerList) {
            if (sopStageGroupMap.containsKey(customerDto.getSopId())) {
                sopStageGroupMap.get(customerDto.getSopId()).add(customerDto);
            } else {
                sopStageGroupMap.put(customerDto.getSopId(), Lists.newArrayList(customerDto));
            }
        }

        for (Sop sop : sops) {
            SopListResp resp = new SopListResp();
            resp.setSopNum(sop.getNum());
            resp.setSopName(sop.getSopName());
            resp.setSopType(sop.getSopType());
            resp.setIsEnable(sop.getIsEnable());
            resp.setCreateTime(sop.getCreateTime());
            resp.setUpdateTime(sop.getUpdateTime());
            resp.setCreateBy(userMap.get(sop.getCreateBy()));

            List<SopContent> sopStages = groupStage.get(sop.getId());
            List<SopStageCustomerDto> sopGroupList = sopStageGroupMap.get(sop.getId());
            // For one SOP, maps stage id to customer count so the stage loop can look up each
            // stage's count directly; a stage with no row gets null, not zero.
            Map<Long, Integer> sopStageMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(sopGroupList)) {
                for (SopStageCustomerDto dto : sopGroupList) {
                    sopStageMap.put(dto.getSopContentId(), dto.getCustomerCount());
                }
            }
            if (CollectionUtils.isNotEmpty(sopStages)) {
                // Stages are sorted in place by ascending stageSeq, which also reorders the list
                // held in groupStage; for example, sequences 2, 0, 1 become 0, 1, 2. An SOP
                // without stages never has setStages called.
                sopStages.sort((a,b) -> (int) (a.getStageSeq() - b.getStageSeq()));
                List<SopStageDto> stages = Lists.newArrayList();
                for (SopContent sopStage : sopStages) {
                    SopStageDto dto = new SopStageDto();
                    dto.setStageName(sopStage.getStageName());
                    dto.setCustomerCount(sopStageMap.get(sopStage.getId()));
                    stages.add(dto);
                }
                resp.setStages(stages);
            }

            result.add(resp);
        }

        return result;
    }

    /**
     * 1.SOP主表 t_sop
     * 2.SOP负责人 t_sop_user
     * 3.SOP阶段+阶段任务内容 t_sop_stage
     * 4.SOP 内容添加条件  t_sop_condition
     *
     * @param req
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void addSop(SopAddOrModReq req) {
        // The SOP and all its child rows are written in one transaction; validateParam runs before
        // the first insert, so a rejected request writes nothing.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("addSop get param: {}, bizId: {}", req, userInfo.getBizId());

        req.validateParam();

        // 创建Sop主表
        Sop sop = buildSop(req, userInfo);
        // The id is read from the entity right after buildSop inserts it, so this relies on
        // insertSelective filling in the generated key; every child row below refers to it.
        Long sopId = sop.getId();
        log.info("addSop sopId: {}", sopId);

        // 负责人
        List<String> userNums = req.getUsers().stream().map(it -> it.getId()).collect(Collectors.toList());
        List<Long> userIds = Lists.newArrayList();
        for (String userNum : userNums) {
            Long userId = userMapper.getIdByNum(userNum);
            userIds.add(userId);
        }
        log.info("addSop weworkUserIds: {}, userIds: {}", userNums, userIds);

        // The list is empty only when the request had no users. The method then returns with the
        // main SOP row already inserted, but with no users, stages or creation task.
        if (CollectionUtils.isEmpty(userIds)) {
            log.info("addSop get userIds is empty");
            return;
        }
        buildSopUser(sopId, userIds, userInfo);

        // 创建Sop 内容及条件
        for (SopStageReq stageReq : req.getStages()) {
            buildSopContentAndCondition(sopId, stageReq, userInfo);
        }
        // Users and the stage-0 row are read back inside the same transaction, after the inserts,
        // so the task gets the persisted rows with their generated ids. selectOne is used, so a
        // single non-deleted stage with stageSeq 0 is assumed for this SOP.
        SopUser selectUser = new SopUser();
        selectUser.setSopId(sopId);
        List<SopUser> sopUsers = sopUserMapper.select(selectUser);
        //只创建一个简介 阶段0 被立即执行
        SopContent select = new SopContent();
        select.setSopId(sopId);
        select.setStageSeq(0L);
        select.setIsDeleted(0);
        SopContent sopContent = sopContentMapper.selectOne(select);
        // The task captures the SOP, its users and the stage-0 content; any exception from the
        // creation hook is caught and logged, so nothing escapes from the pool thread.
        Runnable createdTask = () -> {
            try {
                sopTaskExecuteService.doBusinessWhenSopCreated(sop,sopUsers,sopContent);
            } catch (Exception e) {
                log.error("addSop,doBusinessWhenSopCreated error", e);
            }
        };
        // The submission is not made here but registered through TransactionCallbacks.afterCommit,
        // so the hook is queued only when that callback fires after this transaction.
        TransactionCallbacks.afterCommit(() -> marketingSopService.submit(createdTask));
    }

    /**
     * 创建Sop t_sop
     *
     * @param req
     * @param userInfo
     * @return
     */
    private Sop buildSop(SopAddOrModReq req, CurrentUserInfo userInfo) {
        // Creates the main SOP row with a fresh number from idGen, enabled (isEnable 1) from the
        // start, with the current user as creator and updater. The entity is returned so the
        // caller can read its generated id.
        Sop sop = new Sop();
        sop.setNum(idGen.getNum());
        sop.setBizId(userInfo.getBizId());
        sop.setSopName(req.getSopName());
        sop.setSopType(req.getSopType());
        sop.setIsEnable(1);
        sop.setCreateBy(userInfo.getId());
        sop.setCreateTime(new Date());
        sop.setUpdateBy(userInfo.getId());
        sop.setUpdateTime(new Date());
        sopMapper.insertSelective(sop);
        return sop;
    }

    /**
     * 创建SopUser t_sop_user
     *
     * @param sopId
     * @param addUserIds
     * @param userInfo
     */
    private void buildSopUser(Long sopId, Collection<Long> addUserIds, CurrentUserInfo userInfo) {
        // Rows are built from the users that getUserInfoByIds actually returns, not from the
        // requested ids, so an id without a user record produces no SopUser row.
        List<User> users = userMapper.getUserInfoByIds(addUserIds);
        log.info("buildSopUser addUserIds: {}, userList size: {}", addUserIds, users.size());
        List<SopUser> userList = Lists.newArrayList();
        for (User dto : users) {
            SopUser sopUser = new SopUser();
            sopUser.setBizId(userInfo.getBizId());
            sopUser.setSopId(sopId);
            sopUser.setUserId(dto.getId());
            sopUser.setCreateBy(userInfo.getId());
            sopUser.setCreateTime(new Date());
            sopUser.setUpdateBy(userInfo.getId());
            sopUser.setUpdateTime(new Date());
            sopUser.setIsDeleted(0);
            userList.add(sopUser);
        }
        sopUserMapper.batchInsert(userList);
    }

    /**
     * 创建Sop阶段
     *
     * @param sopId
     * @param stageReq
     * @param userInfo
     */
    private void buildSopContentAndCondition(Long sopId, SopStageReq stageReq, CurrentUserInfo userInfo) {
        // A stage is either template-driven or free text. An empty sopTmpId stores the literal
        // reminder content and time; otherwise the template number is resolved to its internal id
        // and the frequency type is stored instead. Gap and end date are set in both cases.
        SopContent content = new SopContent();
        content.setBizId(userInfo.getBizId());
        content.setSopId(sopId);
        content.setStageName(stageReq.getStageName());
        content.setStageSeq(stageReq.getStageSeq());

        if (StringUtils.isEmpty(stageReq.getSopTmpId())) {
            content.setRemindContent(stageReq.getRemindContent());
            content.setRemindTime(stageReq.getRemindDate());
        } else {
            Long tmp_id = sopTemplateMapper.queryIdByNum(stageReq.getSopTmpId());
            content.setSopTmpId(tmp_id);
            content.setFrequencyType(stageReq.getFrequencyType());
        }
        content.setRemindGap(stageReq.getRemindGap());
        content.setEndDate(stageReq.getEndDate());
        content.setCreateBy(userInfo.getId());
        content.setCreateTime(new Date());
        content.setUpdateBy(userInfo.getId());
        content.setUpdateTime(new Date());
        content.setIsDeleted(0);
        sopContentMapper.insertSelective(content);

        // Conditions point at this stage through the id that insertSelective generated, so the
        // stage is inserted before they are built; a stage without conditions stops here.
        Long sopContentId = content.getId();
        log.info("buildSopContentAndCondition sopId: {}, sopContentId: {}", sopId, sopContentId);
        if (CollectionUtils.isEmpty(stageReq.getConditions())) {
            return;
        }

        // All conditions of the stage are collected and written with one batchInsert call, each
        // tagged with the SOP id, the stage id and the current user.
        List<SopCondition> conditionList = Lists.newArrayList();
        for (SopConditionReq conditionReq : stageReq.getConditions()) {
            SopCondition condition = new SopCondition();
            condition.setBizId(userInfo.getBizId());
            condition.setSopId(sopId);
            condition.setSopContentId(sopContentId);
            condition.setConditionOp(conditionReq.getOpType());
            condition.setConditionType(conditionReq.getConditionType());
            condition.setConditionContent(conditionReq.getConditionContent());
            condition.setCreateBy(userInfo.getId());
            condition.setCreateTime(new Date());
            condition.setUpdateBy(userInfo.getId());
            condition.setUpdateTime(new Date());
            condition.setIsDeleted(0);
            conditionList.add(condition);
        }
        sopConditionMapper.batchInsert(conditionList);
    }

    /**
     * 编辑Sop
     *
     * @param req
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modSop(SopAddOrModReq req) {
        // Editing requires the SOP number; validateParam applies the same request checks as addSop
        // before anything is read or written.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getSopId()), "Id不能为空");
        log.info("modSop get param: {}, bizId: {}", req, userInfo.getBizId());

        req.validateParam();

        // An unknown number, or one owned by another business, returns silently instead of
        // failing, so the caller gets the same void result as after a real edit.
        Sop sop = sopMapper.queryByNum(req.getSopId());
        if (sop == null || !Objects.equals(sop.getBizId(), userInfo.getBizId())) {
            log.info("modSop query sop is null, num : {}", req.getSopId());
            return;
        }

        // Only an SOP whose isEnable is not 1 can be edited; the exception is thrown before any
        // write in this method.
        if (sop.getIsEnable() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "Sop启用状态下无法编辑");
        }

        // 1. t_sop 覆盖原sop更新
        sop.setSopName(req.getSopName());
        // Name, type and updater overwrite the loaded main row first; updateByPrimaryKeySelective
        // writes only the entity's non-null fields.
        sop.setSopType(req.getSopType());
        sop.setUpdateBy(userInfo.getId());
        sop.setUpdateTime(new Date());
        sopMapper.updateByPrimaryKeySelective(sop);

        // 2.更新负责人 t_sop_user
        List<SopUser> userList = sopUserMapper.queryListBySopId(userInfo.getBizId(), sop.getId());
        // Current users are collected as internal ids so they can be compared with the ids
        // resolved from the request.
        List<Long> userIds = userList.stream().map(SopUser::getUserId).collect(Collectors.toList());

        List<Long> newUserIds = Lists.newArrayList();
        for (IdAndNameDto dto : req.getUsers()) {
            Long userId = userMapper.getIdByNum(dto.getId());
            log.info("modSop get userId: {}, weworkUserId: {}, bizId: {}", userId, dto.getId(), userInfo.getBizId());
            newUserIds.add(userId);
        }
        // As in addSop, this is empty only when the request has no users; the early return keeps
        // the main-row update but leaves users, stages and conditions untouched.
        if (CollectionUtils.isEmpty(newUserIds)) {
            log.info("modSop get userIds is empty");
            return;
        }
        log.info("modSop exist userIds : {}, addUserIds: {}, sopId: {}", userIds, newUserIds, sop.getId());
        // CollectionUtils.subtract keeps cardinality. With stored users [1, 2] and requested [2,
        // 3], addUserIds is [3] and delUserIds is [1], and user 2 is left as is. Removals run
        // before additions.
        Collection<Long> addUserIds = CollectionUtils.subtract(newUserIds, userIds);
        Collection<Long> delUserIds = CollectionUtils.subtract(userIds, newUserIds);
        log.info("modSop addUserIds : {}, delUserIds: {}", addUserIds, delUserIds);

        // 2.1 需要删除的负责人
        if (CollectionUtils.isNotEmpty(delUserIds)) {
            sopUserMapper.delUserByIds(userInfo.getBizId(), sop.getId(), delUserIds, userInfo.getId());
        }

        // 2.2 需要新增的负责人
        if (CollectionUtils.isNotEmpty(addUserIds)) {
            buildSopUser(sop.getId(), addUserIds, userInfo);
        }

        // Stored stage ids are captured before the loop, so stages inserted inside it are never
        // candidates for deletion at the end.
        List<SopContent> contentList = sopContentMapper.sopStageList(userInfo.getBizId(), sop.getId());
        List<Long> contentIds = contentList.stream().map(SopContent::getId).collect(Collectors.toList());

        List<Long> editContentIds = Lists.newArrayList();
        // A stage without an id is new and goes through the same insert helper as addSop; a stage
        // with an id is recorded in editContentIds and updated in place.
        for (SopStageReq stageReq : req.getStages()) {
            if (stageReq.getId() == null) {
                // 新增Sop内容及条件
                buildSopContentAndCondition(sop.getId(), stageReq, userInfo);
                continue;
            }

            editContentIds.add(stageReq.getId());
            // 3. 更新内容 t_sop_content
            SopContent content = sopContentMapper.queryStageById(userInfo.getBizId(), stageReq.getId());
            if (content != null) {
                content.setStageName(stageReq.getStageName());
                content.setStageSeq(stageReq.getStageSeq());
                // Switching mode clears the other mode's fields. A free-text stage gets sopTmpId 0
                // and frequencyType 0, and a template stage gets empty reminder content and time.
                // sopDetail treats a non-zero sopTmpId as the sign of a template.
                if (StringUtils.isEmpty(stageReq.getSopTmpId())) {
                    content.setRemindContent(stageReq.getRemindContent());
                    content.setRemindTime(stageReq.getRemindDate());
                    content.setSopTmpId(0L);
                    content.setFrequencyType(0);
                } else {
                    Long tmp_id = sopTemplateMapper.queryIdByNum(stageReq.getSopTmpId());
                    content.setSopTmpId(tmp_id);
                    content.setFrequencyType(stageReq.getFrequencyType());
                    content.setRemindContent("");
                    content.setRemindTime("");
                }
                content.setRemindGap(stageReq.getRemindGap());
                content.setEndDate(stageReq.getEndDate());
                content.setUpdateBy(userInfo.getId());
                content.setUpdateTime(new Date());
                // updateByPrimaryKey writes every column of the entity, so all the values set
                // above, including the reset ones, replace what was stored.
                sopContentMapper.updateByPrimaryKey(content);
            }else {
                // A stage id not found for this business is only logged; its conditions are still
                // compared and updated below.
                log.info("modSop get content is null, contentId: {}", stageReq.getId());
            }

            // Stored conditions of this stage give the baseline ids; an empty result becomes an
            // empty list, so the subtraction below still works.
            List<SopCondition> conditionList = sopConditionMapper.queryConditionByContentId(userInfo.getBizId(), sop.getId(), stageReq.getId());
            if (CollectionUtils.isEmpty(conditionList)) {
                log.info("modSop get conditionList is empty, contentId: {}", stageReq.getId());
                conditionList = Lists.newArrayList();
            }
            List<Long> conditionIds = conditionList.stream().map(SopCondition::getId).collect(Collectors.toList());
            log.info("modSop get conditionIds: {}, contentId: {}", conditionIds, stageReq.getId());

            List<Long> editConditionIds = Lists.newArrayList();
            if(CollectionUtils.isNotEmpty(stageReq.getConditions())) {
                List<SopCondition> addConditionList = Lists.newArrayList();
                for (SopConditionReq conditionReq : stageReq.getConditions()) {
                    // A condition without an id is new; it is batch-inserted after the loop and
                    // attached to the stage id from the request. A condition with an id is
                    // reloaded, and its operator, type and content are overwritten.
                    if (conditionReq.getId() == null) {
                        SopCondition condition = new SopCondition();
                        condition.setBizId(userInfo.getBizId());
                        condition.setSopId(sop.getId());
                        condition.setSopContentId(stageReq.getId());
                        condition.setConditionOp(conditionReq.getOpType());
                        condition.setConditionType(conditionReq.getConditionType());
                        condition.setConditionContent(conditionReq.getConditionContent());
                        condition.setCreateBy(userInfo.getId());
                        condition.setCreateTime(new Date());
                        condition.setUpdateBy(userInfo.getId());
                        condition.setUpdateTime(new Date());
                        condition.setIsDeleted(0);
                        addConditionList.add(condition);
                        continue;
                    }
                    editConditionIds.add(conditionReq.getId());

                    // 3.1 更新条件  t_sop_condition
                    SopCondition condition = sopConditionMapper.queryConditionById(userInfo.getBizId(), conditionReq.getId());
                    condition.setConditionOp(conditionReq.getOpType());
                    condition.setConditionType(conditionReq.getConditionType());
                    condition.setConditionContent(conditionReq.getConditionContent());
                    condition.setUpdateBy(userInfo.getId());
                    condition.setUpdateTime(new Date());
                    sopConditionMapper.updateByPrimaryKeySelective(condition);
                }
                if(CollectionUtils.isNotEmpty(addConditionList)) {
                    sopConditionMapper.batchInsert(addConditionList);
                }
            }

            // 3.2 删除条件
            Collection<Long> delConditionIds = CollectionUtils.subtract(conditionIds, editConditionIds);
            log.info("modSop exist conditionIds : {}, editConditionIds: {}, delConditionIds: {},  sopContentId: {}", conditionIds, editConditionIds, delConditionIds, stageReq.getId());
            // Stored conditions that the request does not send back by id are deleted. For
            // example, stored [10, 11] with request ids [11] deletes 10, and a stage sent with no
            // conditions loses all its stored ones.
            if (CollectionUtils.isNotEmpty(delConditionIds)) {
                sopConditionMapper.delConditionByIds(userInfo.getBizId(), delConditionIds, userInfo.getId());
            }
        }

        // Stored stages missing from the request are removed together with their conditions; for
        // example, stored [5, 6, 7] with edited [5, 7] removes stage 6. New stages are not in
        // contentIds, so they never land here.
        Collection<Long> delContentIds = CollectionUtils.subtract(contentIds, editContentIds);
        log.info("modSop exist contentIds : {}, editContentIds: {}, delContentIds: {},  sopId: {}", contentIds, editContentIds, delContentIds, sop.getId());
        if (CollectionUtils.isNotEmpty(delContentIds)) {
            // 5. 删除内容
            sopContentMapper.delStageById(userInfo.getBizId(), delContentIds, userInfo.getId());
            // 6.删除无效条件
            sopConditionMapper.delConditionByStageIds(userInfo.getBizId(), sop.getId(), delContentIds, userInfo.getId());
        }

    }

    /**
     * 更新启用状态
     *
     * @param req
     */
    @Override
    public void enableSop(SopEnableReq req) {
        // Unlike addSop and modSop, this method carries no @Transactional annotation, and the
        // status update is keyed by business id and SOP number.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getSopId()), "Id不能为空");
        log.info("enableSop get param: {}, bizId: {}", req, userInfo.getBizId());

        // The lookup both checks ownership and supplies the internal id the background task needs,
        // since the update call itself uses only the number.
        Sop sop = sopMapper.queryByNum(req.getSopId());
        if (sop == null || !Objects.equals(sop.getBizId(), userInfo.getBizId())) {
            log.info("modSop query sop is null, num : {}", req.getSopId());
            return;
        }
        sopMapper.updateSopByEnable(userInfo.getBizId(), req.getSopId(), req.getIsEnable());
        // The task is submitted right away, not after a commit. isEnable 0 clears SOP work and 1
        // starts it; any other value changes the row with no follow-up. Exceptions are logged
        // inside the task.
        marketingSopService.submit(() -> {
            if (req.getIsEnable() == 0) {
                try {
                    sopTaskExecuteService.clearWhenSopDisabled(sop.getId());
                } catch (Exception e) {
                    log.error("enableSop,clearWhenSopDisabled error", e);
                }
            } else if (req.getIsEnable() == 1) {
                try {
                    sopTaskExecuteService.startWhenSopEnabled(sop.getId());
                } catch (Exception e) {
                    log.error("enableSop,startWhenSopEnabled error", e);
                }
            }

        });
    }

    /**
     * Sop 详情
     *
     * @param req
     */
    @Override
    public SopDetailResp sopDetail(SopBaseReq req) {
        // Returns null, not an exception, for an unknown number or one owned by another business.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(StringUtils.isNotEmpty(req.getSopId()), "Id不能为空");
        log.info("sopDetail get param: {}, bizId: {}", req, userInfo.getBizId());

        Sop sop = sopMapper.queryByNum(req.getSopId());
        if (sop == null || !Objects.equals(sop.getBizId(), userInfo.getBizId())) {
            log.info("sopDetail query sop is null, num : {}", req.getSopId());
            return null;
        }
        SopDetailResp resp = new SopDetailResp();
        resp.setSopId(sop.getNum());
        resp.setSopName(sop.getSopName());
        resp.setSopType(sop.getSopType());
        resp.setIsEnable(sop.getIsEnable());

        // Users are exposed by their number, the same form that addSop and modSop accept and
        // resolve through getIdByNum.
        List<SopUser> userList = sopUserMapper.queryListBySopId(userInfo.getBizId(), sop.getId());
        List<Long> userIds = userList.stream().map(SopUser::getUserId).collect(Collectors.toList());

        List<User> users = userMapper.getUserInfoByIds(userIds);
        List<SopDetailUser> userResp = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(users)) {
            for (User user : users) {
                SopDetailUser dto = new SopDetailUser();
                userResp.add(dto);
                dto.setId(user.getNum());
                dto.setWeworkUserId(user.getWeworkUserId());
                dto.setName(user.getName());
            }
        }
        resp.setUsers(userResp);

        // The stage list is attached to the response before it is filled, so stages added in the
        // loop appear in it; an SOP with no stages returns an empty list, not null.
        List<SopStageReq> stageList = Lists.newArrayList();
        resp.setStages(stageList);
        List<SopContent> contentList = sopContentMapper.sopStageList(userInfo.getBizId(), sop.getId());
        if (CollectionUtils.isNotEmpty(contentList)) {
            for (SopContent content : contentList) {
                SopStageReq stageResp = new SopStageReq();
                stageList.add(stageResp);
                stageResp.setId(content.getId());
                stageResp.setStageName(content.getStageName());
                stageResp.setStageSeq(content.getStageSeq());
                //阶段任务-提醒频率
                stageResp.setFrequencyType(content.getFrequencyType());
                //阶段任务-结束时间
                stageResp.setEndDate(content.getEndDate());
                //阶段任务-执行间隔
                stageResp.setRemindGap(content.getRemindGap());
                //阶段任务-提醒内容
                stageResp.setRemindContent(content.getRemindContent());
                //阶段任务-提醒时间
                stageResp.setRemindDate(content.getRemindTime());
                // A non-zero sopTmpId marks a template stage, matching the 0 that modSop writes
                // for free-text stages; the template's number and name are returned in place of
                // the internal id.
                if (content.getSopTmpId()!=0L){
                    SopTemplate tmp = sopTemplateMapper.queryById(content.getSopTmpId());
                    stageResp.setSopTmpId(tmp.getNum());
                    stageResp.setSopTmpName(tmp.getTemplateName());
                }

                // Conditions are loaded with one query per stage and returned with their ids, so a
                // later modSop call can tell edited conditions apart from new ones.
                List<SopCondition> conditionList = sopConditionMapper.queryConditionByContentId(userInfo.getBizId(), sop.getId(), content.getId());
                List<SopConditionReq> conditionRespList = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(conditionList)) {
                    for (SopCondition condition : conditionList) {
                        SopConditionReq conditionResp = new SopConditionReq();
                        conditionResp.setId(condition.getId());
                        conditionResp.setConditionType(condition.getConditionType());
                        conditionResp.setOpType(condition.getConditionOp());
                        conditionResp.setConditionContent(condition.getConditionContent());
                        conditionRespList.add(conditionResp);
                    }
                }

                stageResp.setConditions(conditionRespList);
            }
        }
        return resp;
    }

    /**
     * 侧边栏客户列表
     *
     * @param req
     * @return 企业微信、crm客户
     */
    @Override
    public List<SopRemindCustomerListResp> sidebarCustomerList(SopRemindCustomerListReq req) {
        // validate runs first. An unknown user, an empty reminder page, a missing business, a
        // blank corpId or no usable customer ids each return an empty list instead of failing.
        log.info("sidebarCustomerList: req:{}", req);
        req.validate();
        Long userId = req.getUserId();
        String mainNum = req.getMainNum();

        User user = userMapper.getUserInfoById(userId);
        if (user == null) {
            log.error("sidebarCustomerList: 用户Id不正确: mainNum:{}, userId:{}", mainNum, userId);
            return Lists.newArrayList();
        }

        // 查询任务信息
        SopRemindCustomerQuery query = new SopRemindCustomerQuery();
        query.setMainNum(mainNum);
        query.setUserId(userId);
        query.setPageDto(req.getPageDto());
        // Reminders are paged by main number and user, and every later step works only on this
        // page's reminders.
        List<SopRemind> sopRemindList = sopRemindMapper.queryByMainNumAndUserId(query);
        if (CollectionUtils.isEmpty(sopRemindList)) {
            log.info("sidebarCustomerList: 查询列表为空: mainNum:{}, userId:{}", mainNum, userId);
            return Lists.newArrayList();
        }

        // 设置总条数
        if (req.getPageDto() != null) {
            // Total and current-page counts are written into the request's page DTO. curPageCount
            // counts reminders, so it can exceed the number of customers returned after removing
            // duplicates and customers without details.
            int count = sopRemindMapper.countByMainNumAndUserId(mainNum, userId);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(sopRemindList.size());
        }

        // 查询bizId
        Long bizId = sopRemindList.get(0).getBizId();
        // The business id is taken from the first reminder on the page, so all of this page's
        // reminders are treated as one business, and its corpId scopes the wework contact lookup.
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        if (biz == null) {
            log.error("sidebarCustomerList: 无法查询到商户, bizId:{}", bizId);
            return Lists.newArrayList();
        }
        // 查询corpId
        String corpId = biz.getCorpId();
        if (StringUtils.isBlank(corpId)) {
            log.error("sidebarCustomerList: corpId为空, bizId:{}，corpId:{}", bizId, corpId);
            return Lists.newArrayList();
        }

        // 提取出customerId列表
        Set<String> customerIdSet = sopRemindList.stream().map(SopRemind::getCustomerId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Customer ids are deduplicated and blank ones dropped, so a customer with several
        // reminders on the page yields one entry; the set's iteration order, not the reminder
        // order, decides the response order.
        log.info("sidebarCustomerList: 查询客户Id列表: bizId:{},mainNum:{}, userId:{}, customerIdSet:{}", bizId, mainNum, userId, customerIdSet);
        if (CollectionUtils.isEmpty(customerIdSet)) {
            log.info("sidebarCustomerList: 客户Id列表为空: bizId:{},mainNum:{}, userId:{}", bizId, mainNum, userId);
            return Lists.newArrayList();
        }

        // 将【客户Id】转化为【contactId】
        Set<String> contactIds = Sets.newHashSet();
        // 批量将客户Id转化
        Map<String, String> customerNum2ContactIdMap = ccCustomerNumService.getWeworkContactId(bizId, customerIdSet);
        // Customer ids are converted to wework contact ids in one batch call; a null map or only
        // blank values leaves contactIds empty, and then no wework data is loaded.
        if (customerNum2ContactIdMap != null) {
            contactIds = customerNum2ContactIdMap.values().stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        }
        log.info("sidebarCustomerList: 查询contactId列表: bizId:{},mainNum:{}, userId:{}, contactIds:{}", bizId, mainNum, userId, contactIds);

        //【contactId】的用户备注等信息
        Map<String, WeworkContactRelation> weworkContactRelationMap = Maps.newHashMap();
        // 【客户Id】的个人信息
        Map<String, WeworkContact> customerNum2ContactMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(contactIds)) {
            // 查询【contactId】用户备注等信息
            String weworkUserId = user.getWeworkUserId();
            // Remarks are fetched only when this user has a wework user id, since that id is part
            // of the relation query; toMap keeps the later row when two rows share a contact id.
            if (StringUtils.isNotBlank(weworkUserId)) {
                List<WeworkContactRelation> contactRelationList = weworkContactRelationMapper.queryListByContactIds(bizId, weworkUserId, contactIds);
                weworkContactRelationMap = contactRelationList.stream().collect(Collectors.toMap(WeworkContactRelation::getContactId, a -> a, (k, v) -> v));
            }

            // 查询【客户Id】的个人企微信息
            List<WeworkContact> weworkContactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
            // Contacts are keyed by customer number so the loop below can match them directly to
            // customer ids; duplicate keys keep the later row.
            customerNum2ContactMap = weworkContactList.stream().collect(Collectors.toMap(WeworkContact::getCustomerNum, a -> a, (k, v) -> v));
        }

        // 获取加密开关
        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);

        List<SopRemindCustomerListResp> respList = Lists.newArrayList();
        // Each customer's CRM detail is fetched with its own call, and a customer with no detail
        // is left out of the result.
        for (String customerId : customerIdSet) {
            // 查询【客户Id】对应的crm信息
            CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerId);
            if (detailResp != null) {
                SopRemindCustomerListResp resp = new SopRemindCustomerListResp();
                resp.setId(detailResp.getCustomerNum());
                List<String> mobileList = Lists.newArrayList();
                String mobile1 = detailResp.getMobile1();
                String mobile2 = detailResp.getMobile2();
                // Only non-blank numbers are kept, giving zero to two entries; when the business's
                // mobile encryption setting is on, MobileUtils.encryptMobile is applied to this
                // list before it is set on the response.
                if (StringUtils.isNotBlank(mobile1)) {
                    mobileList.add(mobile1);
                }
                if (StringUtils.isNotBlank(mobile2)) {
                    mobileList.add(mobile2);
                }
                //设置是否加密手机号
                if (mobileEncrypt) {
                    MobileUtils.encryptMobile(mobileList);
                }
                resp.setCustomerMobiles(mobileList);
                resp.setType(SopContactType.CRM.getValue());
                resp.setNickname(detailResp.getName());// 默认使用crm的名字

                // 判断有没有【客户Id】对应的企微信息
                if (customerNum2ContactMap.containsKey(customerId)) {
                    // Type starts as CRM and becomes the contact's type when that is non-null. The
                    // nickname goes from the CRM name to the wework name, and then to this user's
                    // remark if a relation exists; each replaces the previous one even when blank.
                    WeworkContact weworkContact = customerNum2ContactMap.get(customerId);
                    String contactId = weworkContact.getContactId();
                    Integer contactType = weworkContact.getType();
                    if (contactType != null) {
                        resp.setType(contactType);
                    }
                    resp.setAvatar(weworkContact.getAvatar());
                    resp.setCorpName(weworkContact.getCorpName());
                    resp.setNickname(weworkContact.getName());

                    //判断有没有个人备注信息
                    if (weworkContactRelationMap.containsKey(contactId)) {
                        WeworkContactRelation relation = weworkContactRelationMap.get(contactId);
                        resp.setNickname(relation.getRemark());
                    }
                }
                respList.add(resp);
            }
        }
        return respList;
    }
}
