/*
 * Serves the SOP task workspace: a paged list of task details the caller may see, a single task's
 * detail view, counts of tasks by status group and by task type, and a background rebuild of
 * customer binding records for one business. The list path runs buildParam to turn request filters
 * into a mapper query scoped to users, pages it with PageHelper, then enriches each row in
 * fullFillDto according to task type and customer type. The list and the detail view both use
 * getTelAddFriendStatusDesc for phone add-friend tasks. Every method except
 * recoverCustomerBindingData reads the login context through LoginUtils, so it needs a request
 * with a current user. recoverCustomerBindingData loads relations in the calling thread, then
 * hands batched binding calls to a thread pool owned by this class.
 */
package com.syrizo.scrm.sop.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.BatchSetBindingReq;
import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.call.enums.StatusEnum;
import com.syrizo.scrm.common.dto.CountResult;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;
import com.syrizo.scrm.common.enums.YesOrNoEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.marketing.dto.SopWorkspaceListDto;
import com.syrizo.scrm.dal.marketing.dto.sop.SopTaskListReq;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.sop.dto.SopWorkspaceCountResp;
import com.syrizo.scrm.sop.dto.req.GroupSendDto;
import com.syrizo.scrm.sop.dto.req.SopWorkspaceListReq;
import com.syrizo.scrm.sop.dto.req.SopWorkspaceTaskDetailReq;
import com.syrizo.scrm.sop.dto.resp.SopWorkspaceTaskDetailResp;
import com.syrizo.scrm.sop.service.SopWorkspaceService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean, so the single recoverExecutor below is shared by every call to
 * recoverCustomerBindingData.
 */
@Service
public class SopWorkspaceServiceImpl  implements SopWorkspaceService {

    private static final Logger log = LoggerFactory.getLogger(SopWorkspaceServiceImpl.class);

    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;

    @Resource
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;

    @Resource
    private CrmLeadsService crmLeadsService;

    @Resource
    private OrgService orgService;

    @Resource
    private UserMapper userMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private TelAddFriendTaskMapper telAddFriendTaskMapper;
    @Resource
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;

    @Resource
    private UserRoleCommonService userRoleCommonService;

    @Resource
    private CallTaskDetailMapper callTaskDetailMapper;
    @Resource
    private CallTaskMapper callTaskMapper;
    @Resource
    private WeworkCorpService weworkCorpService;
    @Resource
    private CcCustomerDetailService customerDetailService;
    /**
     * Used only by workspaceTaskDetail to resolve a customer number from a contact id.
     */
    @Resource
    private CcCustomerNumService customerNumService;

    @Autowired
    private SettingService settingService;

    @Autowired
    private CallRecordMapper callRecordMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private CcCustomerBindService ccCustomerBindService;

    /**
     * Same service type as customerNumService; this field is the one recoverCustomerBindingData
     * uses for batch lookups.
     */
    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    /**
     * Returns one page of task rows for the current business, filtered by status group, time
     * range, task type and user scope, with names, status text and contact details filled in. The
     * total row count is written back into the request's PageDto rather than returned.
     */
    @Override
    public List<SopWorkspaceListDto> workspaceList(SopWorkspaceListReq req){
        req.check();
        // A missing PageDto is replaced by a default one and stored on the request, so the count
        // set below always has a target.
        PageDto pageDto = Optional.ofNullable(req.getPageDto()).orElse(new PageDto());
        req.setPageDto(pageDto);

        SopTaskListReq sopTaskListReq =buildParam(req);
        log.info("sop 工作台 列表查询条件:{}", JSON.toJSONString(sopTaskListReq));
        // PageHelper's startPage applies paging only to the one mapper select run inside
        // doSelectPage, and also issues a count query whose result becomes getTotal.
        Page<SopWorkspaceListDto> pageResult = PageHelper.startPage(req.getPageDto().getPageNum(), req.getPageDto().getPageSize())
                .doSelectPage(() -> sopTaskDetailMapper.selectByStatusAndTaskTypeAndUserId(sopTaskListReq));
        // The long total is cast to int, so a total above Integer.MAX_VALUE would wrap.
        req.getPageDto().setCount(((int) pageResult.getTotal()));
        List<SopWorkspaceListDto> result = pageResult.getResult();
        // The corp and the mobile-encryption setting are fetched once per page and reused for
        // every row, instead of once per row inside fullFillDto.
        WeworkCorp weworkCorp = weworkCorpService.getByCorpId(LoginUtils.getCurrentUserCorpId());
        boolean mobileEncrypt = settingService.getMobileEncrypt(LoginUtils.getCurrentUserBizId());
        for (SopWorkspaceListDto dto :
                result) {
            // Passes the requested status filter, not the row's own status; fullFillDto compares
            // it with EXECUTED to decide whether to look up call or add-friend results.
            fullFillDto(dto, weworkCorp, req.getStatus(), mobileEncrypt);
        }
        return result;
    }

    /**
     * Builds the detail view for one task from the same mapper query as the list, narrowed to task
     * id, task type and business. When several rows match, the first is used.
     */
    @Override
    public SopWorkspaceTaskDetailResp workspaceTaskDetail(SopWorkspaceTaskDetailReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        req.preCheck();
        // Only task id, task type and business id are set, so this lookup carries no status filter
        // and no user scope.
        SopTaskListReq sopTaskListReq = new SopTaskListReq();
        sopTaskListReq.setTaskId(req.getTaskId());
        sopTaskListReq.setTaskType(req.getTaskType());
        sopTaskListReq.setBizId(currentUser.getBizId());

        log.info("sop 工作台 列表查询条件:{}", sopTaskListReq);
        List<SopWorkspaceListDto> sopWorkspaceListDtos = sopTaskDetailMapper.selectByStatusAndTaskTypeAndUserId(sopTaskListReq);
        if (CollectionUtils.isEmpty(sopWorkspaceListDtos)){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "当前任务没有查到可执行详情");
        }

        // Several rows for one task id are logged and do not fail the request; the code carries on
        // with index 0.
        if (CollectionUtils.size(sopWorkspaceListDtos) > 1){
            log.error("当前任务id 有多条数据:{}", JSON.toJSONString(sopWorkspaceListDtos));
        }
        SopWorkspaceListDto dto = sopWorkspaceListDtos.get(0);
        log.info("workspaceTaskDetail get dto: {}", dto);

        SopWorkspaceTaskDetailResp resp = new SopWorkspaceTaskDetailResp();
        resp.setExecUserId(dto.getExecUserId());
        String userName = this.userMapper.getUserNameByUserId(dto.getExecUserId());
        resp.setExecUserName(userName);
        resp.setContent(dto.getTaskContent());

        // 群发任务内容中含 contentList 时，只返回消息列表
        SopTaskType type = SopTaskType.getType(dto.getTaskType());
        // For a group-send task whose content holds a contentList, the response content becomes
        // the JSON of that list alone. If parsing fails, the error is logged and the raw content
        // set earlier stays in place.
        if (SopTaskType.GROUP_SEND.equals(type) && dto.getTaskContent().contains("contentList")) {
            try {
                GroupSendDto sendDto = JSON.parseObject(dto.getTaskContent(), GroupSendDto.class);
                if (sendDto != null) {
                    List<UniformMsgDto> content = sendDto.getContentList();
                    String taskContent = JSON.toJSONString(content);
                    resp.setContent(taskContent);
                }
            } catch (Exception e) {
                log.error("parseObject TaskContent error ", e);
            }
        }

        resp.setTaskStartTime(dto.getExecTime());
        resp.setSopName(dto.getSopName());
        resp.setSopStageName(dto.getSopStageName());
        resp.setTaskType(dto.getTaskType());
        resp.setTaskTypeName(SopTaskType.getDescByValue(dto.getTaskType()));
        resp.setContactName(dto.getContactName());
        resp.setContactId(dto.getContactId());
        resp.setContactAvatar(dto.getContactAvatar());
        // 是否需要加密，如果加密，contactId 和 contactName 都需要加密
        boolean mobileEncrypt = settingService.getMobileEncrypt(currentUser.getBizId());
        OperatorResultCustomerType customerType = OperatorResultCustomerType.getByType(dto.getCustomerType());
        if (OperatorResultCustomerType.MOBILE.equals(customerType) && mobileEncrypt) {
            String contactId = MobileUtils.encryptMobile(dto.getContactId());
            String contactName = MobileUtils.encryptMobile(dto.getContactName());
            resp.setContactName(contactName);
            resp.setContactId(contactId);
        }

        //添加电话状态描述
        if(SopTaskType.TEL_ADD_FRIEND.getValue()== dto.getTaskType()){
            String statusDesc=getTelAddFriendStatusDesc(currentUser.getBizId(),dto.getFkId(),dto.getExecUserId(),dto.getContactId());
            resp.setStatusDesc(statusDesc);
        }
        // Uses the unmasked contact id from the row, since the response's contact id may already
        // have been masked above.
        String customerNum = customerNumService.getCustomerNumByWeworkContactId(currentUser.getBizId(), dto.getContactId(), null);
        resp.setCustomerNum(customerNum);
        log.info("workspaceTaskDetail get resp : {}", resp);
        return resp;
    }

    /**
     * This chains four lookups: task num, wework user id, wework user num, then the detail status
     * for that phone. If the status query finds no row, null is returned.
     */
    private String getTelAddFriendStatusDesc(Long bizId, Long fkId, Long userId, String mobile) {
        // Each lookup feeds the next. A null at any step is passed along unchanged, so the final
        // status query decides the outcome.
        String telAddFriendTaskNum=telAddFriendTaskMapper.queryNumById(fkId);
        String weworkUserId = userMapper.getWeworkUserIdByUserId(userId);
        String weworkUserNum = weworkUserMapper.getNumByBizIdAndWeworkUserId(bizId, weworkUserId);
        log.info("getTelAddFriendStatusDesc get weworkUser by userId: {}, weworkUserId: {}, weworkUserNum: {}",
                userId, weworkUserId, weworkUserNum);
        // The detail row is matched on business, task number, phone and the executor's wework user
        // number together.
        Integer addFriendStatus=telAddFriendTaskDetailMapper.queryStatusByTaskNumAndPhone(bizId,telAddFriendTaskNum,mobile,weworkUserNum);
        log.info("getTelAddFriendStatusDesc get fkId: {}, taskNum: {}, mobile: {}, status: {}",
                fkId, telAddFriendTaskNum, mobile, addFriendStatus);
        if (addFriendStatus == null) {
            return null;
        }
        // Turns the stored numeric status into its display description.
        return TelAddFriendStatus.getTelAddFriendStatus(addFriendStatus).getDesc();

    }


    /**
     * Counts tasks in three status groups for the current business, across users the caller
     * manages, the caller, and system-run tasks. The groups match the ones buildParam uses for the
     * list filter.
     */
    @Override
    public SopWorkspaceCountResp queryWorkspaceCount() {
        CurrentUserInfo currentUser=LoginUtils.getCurrentUser();
        // 有权限的员工列表
        Set<Long> managerUserIds = userRoleCommonService.getManageUserIds();
        // The caller's own tasks are counted even when the caller is not in the managed set.
        managerUserIds.add(currentUser.getId());
        // -1 is the executor id that fullFillDto shows as the system, so tasks run by the system
        // are included.
        managerUserIds.add(-1L);
        // Executed here covers executed, succeeded and failed, the same grouping as the EXECUTED
        // filter in buildParam.
        List<Integer> executeStatus =
                Lists.newArrayList(TaskRunStatusEnum.EXECUTED.getStatus(),  // 已执行
                        TaskRunStatusEnum.SUCCESS.getStatus(), // 执行成功
                        TaskRunStatusEnum.FAIL.getStatus()); // 执行失败

        // Waiting covers both waiting tasks and tasks created before execution.
        List<Integer> waitExecuteStatus =Lists.newArrayList(
                TaskRunStatusEnum.WAIT_EXECUTE.getStatus(),//待执行
                TaskRunStatusEnum.CREATED.getStatus() //未执行时创建任务
        );

        List<Integer> unexecuteStatus = Lists.newArrayList(
                TaskRunStatusEnum.UNEXECUTE.getStatus() //未执行
        );

        // One count query per status group, so three round trips with the same user scope.
        Integer executeCount=sopTaskDetailMapper.queryCountByTaskStatus(currentUser.getBizId(), executeStatus, managerUserIds);
        Integer waitExecuteCount=sopTaskDetailMapper.queryCountByTaskStatus(currentUser.getBizId(), waitExecuteStatus, managerUserIds);
        Integer unexecuteCount=sopTaskDetailMapper.queryCountByTaskStatus(currentUser.getBizId(), unexecuteStatus, managerUserIds);
        SopWorkspaceCountResp resp=new SopWorkspaceCountResp();
        resp.setWaitExecuteCount(waitExecuteCount);
        resp.setExecuteCount(executeCount);
        resp.setUnexecuteCount(unexecuteCount);
        return resp;
    }

    /**
     * Counts tasks by task type for the current user alone, returning call, add-friend and
     * group-send totals.
     */
    @Override
    public CountResult sopWorkspaceStatics() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        SopTaskListReq sopTaskListReq = new SopTaskListReq();
        sopTaskListReq.setBizId(currentUserInfo.getBizId());
        sopTaskListReq.setUserIds(Sets.newHashSet(currentUserInfo.getId()));
        log.info("sopWorkspaceStatics: 列表查询条件：:{}", sopTaskListReq);
        Map<Integer, Long> taskTypeCount = sopTaskDetailMapper.selectCountByStatusAndTaskTypeAndUserId(sopTaskListReq);

        CountResult countResult = new CountResult();
        // No rows gives a CountResult whose fields keep their default values.
        if(MapUtils.isEmpty(taskTypeCount)){
            return countResult;
        }
        // A task type missing from the map counts as 0 rather than being left unset.
        countResult.setSopCallCount(taskTypeCount.getOrDefault(SopTaskType.CALL.getValue(),0L));
        countResult.setSopAddWechatCount(taskTypeCount.getOrDefault(SopTaskType.TEL_ADD_FRIEND.getValue(),0L));
        countResult.setSopGSendCount(taskTypeCount.getOrDefault(SopTaskType.GROUP_SEND.getValue(),0L));

        return countResult;
    }


    /**
     * Converts the workspace request into a mapper query, expanding one status into a status group
     * and resolving user scope from org nodes, named users or the caller's managed users.
     */
    private SopTaskListReq buildParam(SopWorkspaceListReq req) {
        log.info("当前sop 工作台查询条件：{}", JSON.toJSONString(req));
        CurrentUserInfo currentUser=LoginUtils.getCurrentUser();
        SopTaskListReq sopTaskListReq = new SopTaskListReq();
        sopTaskListReq.setTaskType(req.getTaskType());
        // A null status sets no status list, so rows of every status are returned.
        if (Objects.nonNull(req.getStatus())){

            List<Integer> taskStatus;
            // Worked mapping: EXECUTED gives [EXECUTED, SUCCESS, FAIL]; WAIT_EXECUTE gives
            // [WAIT_EXECUTE, CREATED]; any other non-null value gives [UNEXECUTE].
            if (req.getStatus() == TaskRunStatusEnum.EXECUTED.getStatus()){

                taskStatus =
                        Lists.newArrayList(TaskRunStatusEnum.EXECUTED.getStatus(),  // 已执行
                                TaskRunStatusEnum.SUCCESS.getStatus(), // 执行成功
                                TaskRunStatusEnum.FAIL.getStatus()); // 执行失败

            }else if (req.getStatus() == TaskRunStatusEnum.WAIT_EXECUTE.getStatus()){
                taskStatus = Lists.newArrayList(
                        TaskRunStatusEnum.WAIT_EXECUTE.getStatus(),//待执行
                        TaskRunStatusEnum.CREATED.getStatus() //未执行时创建任务
                );

            }else {
                // Any status other than the two above lands here, not only UNEXECUTE.
                taskStatus = Lists.newArrayList(
                        TaskRunStatusEnum.UNEXECUTE.getStatus() //未执行
                );
            }
            sopTaskListReq.setTaskStatusList(taskStatus);
        }
        sopTaskListReq.setTaskStartTime(req.getTaskStartTime());
        sopTaskListReq.setTaskEndTime(req.getTaskEndTime());
        sopTaskListReq.setBizId(currentUser.getBizId());
        // Collects users from the node filter and the user filter together, so giving both filters
        // widens the scope to the union.
        Set<Long> userIds=Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(req.getNodeIds())){

            // Node numbers are resolved to org records and passed through
            // orgService.getWeworkOrgId; the ids of the result are what get filtered next.
            List<OrgListRespDto> orgListRespDtos = orgService.selectOrgByNums(req.getNodeIds(), currentUser.getBizId(), currentUser.getCorpId());
            List<OrgListRespDto> flatOrgListResps = orgService.getWeworkOrgId(orgListRespDtos);
            List<Long> orgIds = flatOrgListResps.stream().map(OrgListRespDto::getId).collect(Collectors.toList());
            //求交集
            Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
            // Keeps only org ids the caller manages, so selecting an unmanaged node adds none of
            // its users.
            orgIds.retainAll(manageNodeIds);
            Set<Long> orgUserIds= this.userMapper.queryUserIdsByNodeIds(orgIds,true);
            log.info("通过组织部门 查询的userId:{}", JSON.toJSONString(orgUserIds));
            // When the selected nodes yield no users, the scope falls back to the caller alone, so
            // the node path never leaves the set empty.
            if (CollectionUtils.isEmpty(orgUserIds)) {
                userIds.add(currentUser.getId());
            }else {
                userIds.addAll(orgUserIds);
            }
        }
        // User numbers are resolved to ids, then intersected with the caller's managed users.
        // Users outside that set are dropped, and if none remain nothing is added.
        if (CollectionUtils.isNotEmpty(req.getUserIds())){
            List<User> userInfoByNums = this.userMapper.getUserInfoByNums(req.getUserIds());
            if (CollectionUtils.isNotEmpty(userInfoByNums)){
                //通过userNum查询到userId
                Set<Long> managerUserIds = userRoleCommonService.getManageUserIds();
                Set<Long> queryByUser = userInfoByNums.stream().map(User::getId).collect(Collectors.toSet());
                //求交集
                managerUserIds.retainAll(queryByUser);
                log.info("通过查询员工 查询到的查询的userId:{}",managerUserIds);
                if (CollectionUtils.isNotEmpty(managerUserIds)){
                    userIds.addAll(managerUserIds);
                }
            }
        }

        // The default scope of managed users, the caller and -1 applies only when neither filter
        // was sent. Example: userIds=["U1"] with U1 unmanaged and no nodes leaves userIds empty,
        // and that empty set is what gets passed on.
        if (CollectionUtils.isEmpty(req.getUserIds()) && CollectionUtils.isEmpty(req.getNodeIds())){
            userIds = userRoleCommonService.getManageUserIds();
            userIds.add(currentUser.getId());
            userIds.add(-1L);
        }
        sopTaskListReq.setUserIds(userIds);
        return sopTaskListReq;
    }


    /**
     * Fills display fields on one list row in place. The status name starts from the row status
     * and may be replaced by a call or add-friend result; contact fields are then resolved
     * according to the customer type. An early return leaves later fields untouched.
     */
    private void fullFillDto(SopWorkspaceListDto dto, WeworkCorp weworkCorp, Integer status, boolean encryptMobile) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        SopTaskType type = SopTaskType.getType(dto.getTaskType());
        dto.setStatusName(TaskRunStatusEnum.getDescByStatus(dto.getStatus()));
        dto.setTaskTypeName(Optional.ofNullable(type).map(SopTaskType::getDesc).orElse(null));
        if (Objects.nonNull(dto.getExecUserId())) {
            // -1 marks a task run by the system rather than by a user, so no user lookup is made.
            if (dto.getExecUserId() == -1L) {
                dto.setExecUserName("系统");
            } else {
                User userInfoById = userMapper.getUserInfoById(dto.getExecUserId());
                dto.setExecUserName(userInfoById.getName());
            }

        }
        //一通电话
        if (SopTaskType.CALL.equals(type) && Objects.nonNull(dto.getFkId())) {

            CallTask callTask=callTaskMapper.selectByPrimaryKey(dto.getFkId());
            if (Objects.isNull(callTask)) {
                // A missing call task returns here, which also skips the contact enrichment
                // further down for this row.
                return;
            }
            dto.setCallTaskSource(callTask.getSource());

            List<CallTaskDetail> callTaskDetails = callTaskDetailMapper.queryByTaskIdAndPhones(dto.getFkId(),Lists.newArrayList(dto.getContactId()));
            if (CollectionUtils.isNotEmpty(callTaskDetails)){
                dto.setCallTaskDetailId(callTaskDetails.get(0).getId());
            }
            // Only a list requested with the executed filter swaps the status name for the call
            // record's status. A call status that StatusEnum does not know keeps the task status
            // name.
            if (status == TaskRunStatusEnum.EXECUTED.getStatus()) {
                Long callTaskDetailId = dto.getCallTaskDetailId();
                Integer callStatus = callRecordMapper.getStatusByCallDetailId(currentUser.getBizId(), callTaskDetailId, dto.getContactId());
                StatusEnum callStatusEnum = StatusEnum.get(callStatus);
                if (callStatusEnum != null) {
                    dto.setStatusName(callStatusEnum.getDesc());
                }
            }
        }
        //添加好友
        if (SopTaskType.TEL_ADD_FRIEND.equals(type) && Objects.nonNull(dto.getFkId()) && status == TaskRunStatusEnum.EXECUTED.getStatus()) {
            String statusDesc=getTelAddFriendStatusDesc(currentUser.getBizId(),dto.getFkId(),dto.getExecUserId(),dto.getContactId());
            if (statusDesc != null) {
                dto.setStatusName(statusDesc);
            }
        }
        OperatorResultCustomerType customerType = OperatorResultCustomerType.getByType(dto.getCustomerType());
        // An unknown customer type leaves the contact fields as stored in the row.
        if (Objects.isNull(customerType)) {
            return;
        }

        WeworkContact weworkContact = null;

        switch (customerType) {
            // For a lead, the lead number is looked up and the row's contact id is replaced by the
            // lead's idNum.
            case LEADS_ID:
                CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
                crmLeadsInfoReq.setBizId(currentUser.getBizId());
                crmLeadsInfoReq.setCorpId(currentUser.getCorpId());
                crmLeadsInfoReq.setLeadsNum(dto.getContactId());
                CrmLeadsInfoResp leads = crmLeadsService.getLeads(crmLeadsInfoReq);
                if (Objects.isNull(leads)) {
                    return;
                }
                dto.setContactName(leads.getName());
                dto.setContactId(leads.getIdNum());

                break;
            case MOBILE:
                String mobile = dto.getContactId();
                // For a phone contact, the number is masked when the setting is on, and the same
                // value fills both id and name.
                if (encryptMobile) {
                    mobile = MobileUtils.encryptMobile(mobile);
                }
                dto.setContactId(mobile);
                dto.setContactName(mobile);
                break;
            case WEWORK_CONTACT_ID:
                weworkContact = weworkContactMapper.queryWeworkContact(currentUser.getBizId(), currentUser.getCorpId(), dto.getContactId());
                if (Objects.isNull(weworkContact)) {
                    return;
                }
                dto.setContactName(weworkContact.getName());
                dto.setCorpName(weworkContact.getCorpName());
                dto.setContactId(weworkContact.getContactId());
                dto.setContactAvatar(weworkContact.getAvatar());
                dto.setCustomerNum(weworkContact.getCustomerNum());
                break;
            // The corp's isNewDkf flag picks the path, defaulting to NO when the corp is null. On
            // YES the stored id is mapped through agentDecryptWeworkContactIdMapper before the
            // contact lookup; otherwise it is looked up directly.
            case DECRY_WEWORK_CONTACT_ID:
                //解密操作
                Integer isAgent = Optional.ofNullable(weworkCorp)
                        .map(WeworkCorp::getIsNewDkf)
                        .orElse(YesOrNoEnum.NO.getValue());
                if (YnEnum.YES.getValue().equals(isAgent)) {
                    // 是服务商
                    Map<String, String> contactIds = agentDecryptWeworkContactIdMapper.
                            queryByDecryptContactIds(currentUser.getBizId(), Lists.newArrayList(dto.getContactId()));
                    if (MapUtils.isEmpty(contactIds)) {
                        return;
                    }
                    // 遍历加密后的id，拿到联系人详情
                    Collection<String> values = contactIds.values();
                    // Each mapped id overwrites the row's fields, so with several ids the last
                    // contact found wins. A missing contact returns at once and keeps whatever was
                    // set by earlier ids.
                    for (String value : values) {
                        weworkContact = weworkContactMapper.queryWeworkContact(currentUser.getBizId(), currentUser.getCorpId(), value);
                        if (Objects.isNull(weworkContact)) {
                            return;
                        }
                        dto.setContactName(weworkContact.getName());
                        dto.setCorpName(weworkContact.getCorpName());
                        dto.setContactId(weworkContact.getContactId());
                        dto.setContactAvatar(weworkContact.getAvatar());
                        dto.setCustomerNum(weworkContact.getCustomerNum());
                    }
                }else {
                    // 自建应用
                    weworkContact = weworkContactMapper.queryWeworkContact(currentUser.getBizId(), currentUser.getCorpId(), dto.getContactId());
                    if (Objects.isNull(weworkContact)) {
                        return;
                    }
                    dto.setCorpName(weworkContact.getCorpName());
                    dto.setContactName(weworkContact.getName());
                    dto.setContactId(weworkContact.getContactId());
                    dto.setContactAvatar(weworkContact.getAvatar());
                    dto.setCustomerNum(weworkContact.getCustomerNum());
                }

                break;
            // Digit-id contacts are looked up by corp and id only, with no business id.
            case WEWORK_CONTACT_DIGIT_ID:
                weworkContact = weworkContactMapper.queryContactByDigitId(currentUser.getCorpId(), dto.getContactId());
                if (Objects.isNull(weworkContact)) {
                    return;
                }
                dto.setContactName(weworkContact.getName());
                dto.setCorpName(weworkContact.getCorpName());
                dto.setContactId(weworkContact.getContactId());
                dto.setContactAvatar(weworkContact.getAvatar());
                dto.setCustomerNum(weworkContact.getCustomerNum());
                break;
            // Both types use the same customer-detail lookup. The row's contact id becomes the
            // customer number and its customerNum becomes the main number.
            case CUSTOMER_MAIN_ID:
            case CUSTOMER_NUM:
                CustomerDetailResp customerDetail = customerDetailService.queryCustomerDetail(currentUser.getBizId(), dto.getContactId());
                if (Objects.isNull(customerDetail)) {
                    return;
                }
                dto.setContactName(customerDetail.getName());
                dto.setCorpName(customerDetail.getCorpName());
                dto.setContactId(customerDetail.getCustomerNum());
                dto.setContactAvatar(customerDetail.getAvatar());
                dto.setCustomerNum(customerDetail.getMainNum());
                break;
            default:
        }
        // Reached only on break paths; early returns above skip this log.
        log.info("执行sopWorkspaceList数据填充结果：:{}", dto);
    }

    /**
     * Core size equals the processor count and the maximum is twice that. Because the queue holds
     * 1000 tasks, extra threads start only once it is full; when threads and queue are both full,
     * ThreadPoolExecutor's default policy throws RejectedExecutionException from execute in the
     * caller.
     */
    private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();
    private final ExecutorService recoverExecutor = new ThreadPoolExecutor(PROCESSORS, 2 * PROCESSORS,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1000), new NamedThreadFactory("recoverCustomerBindingData"));

    /**
     * 恢复客户绑定数据
     *
     * @param bizId 业务id
     */
    @Override
    public void recoverCustomerBindingData(Long bizId) {
        // Rebuilds customer binding records for a business from its wework contact relations. The
        // method returns once the work is queued; binding runs in the background, and failures
        // there are only logged.
        log.info("recoverCustomerBindingData bizId: {}", bizId);
        // Relations are loaded in the calling thread; an empty result returns before anything is
        // queued.
        List<WeworkContactRelation> relations = weworkContactRelationMapper.selectAllRelationsByBizId(bizId);
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        // The corp id is resolved once and reused by every batch for the wework user number
        // lookup.
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        //异步执行
        recoverExecutor.execute(() -> {
            // 批量添加
            List<List<WeworkContactRelation>> partition = Lists.partition(relations, 100);
            for (List<WeworkContactRelation> pRelations : partition) {
                List<CustomerBindReq> bindReqs = Lists.newArrayList();
                List<String> weworkUserIds = pRelations.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toList());
                // 通过weworkUserId,批量查询到weworkUserNum
                Map<String, String> weworkUserId2NumMaps = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds);
                // 通过weworkUserId批量查询userId
                Map<String, Long> weworkUserIdMaps = userMapper.queryUserIdByWeworkUserId(bizId, weworkUserIds);
                // 通过contactId获取customerNum
                List<String> contactIds = pRelations.stream().map(WeworkContactRelation::getContactId).collect(Collectors.toList());
                Map<String, String> customerNumMap = ccCustomerNumService.butchGetCustomerNumByContactId(bizId, contactIds);
                log.info("recoverCustomerBindingData weworkUserId2NumMaps: {}, weworkUserIdMaps: {}, customerNumMap: {}", weworkUserId2NumMaps, weworkUserIdMaps, customerNumMap);
                for (WeworkContactRelation relation : pRelations) {
                    CustomerBindReq req = new CustomerBindReq();
                    // A null map leaves customerNum unset without skipping the row. A map without
                    // a non-blank entry for this contact skips the relation.
                    if (customerNumMap != null) {
                        String customerNum = customerNumMap.get(relation.getContactId());
                        if (StringUtils.isBlank(customerNum)) {
                            log.warn("customerNum is empty,id={}", relation.getId());
                            continue;
                        }
                        req.setCustomerNum(customerNum);
                    }
                    if (weworkUserIdMaps != null) {
                        Long userId = weworkUserIdMaps.get(relation.getWeworkUserId());
                        req.setUserId(userId);
                    }
                    if (weworkUserId2NumMaps != null) {
                        String weworkUserNum = weworkUserId2NumMaps.get(relation.getWeworkUserId());
                        req.setWeworkUserNum(weworkUserNum);
                    }
                    req.setIsDeleted(relation.getIsDeleted());
                    // A delete time is copied only when isDeleted is exactly 1; other values pass
                    // isDeleted through with no time.
                    if (Objects.nonNull(relation.getIsDeleted()) && relation.getIsDeleted() == 1) {
                        req.setDeleteTime(relation.getDeletedTime());
                    }
                    // userId 和 weworkUserNum 都为空时跳过
                    if (req.getUserId() == null && StringUtils.isEmpty(req.getWeworkUserNum())) {
                        log.info("recoverCustomerBindingData UserId is null and WeworkUserNum is empty, relationId: {}", relation.getId());
                        continue;
                    }
                    bindReqs.add(req);
                }
                log.info("recoverCustomerBindingData bindReqs: {}", bindReqs);
                if (CollectionUtils.isNotEmpty(bindReqs)) {
                    // 批量添加
                    try {
                        BatchSetBindingReq param = new BatchSetBindingReq();
                        param.setBizId(bizId);
                        param.setList(bindReqs);
                        param.setSource("scrm");
                        // 验证参数
                        param.validate();
                        ccCustomerBindService.batchSetBinding(param);
                        log.info("recoverCustomerBindingData batchSetBinding bizId: {}, size: {}", bizId, bindReqs.size());
                    } catch (Exception e) {
                        log.error("batchSetBinding error", e);
                    }
                }
            }
        });
    }
}
