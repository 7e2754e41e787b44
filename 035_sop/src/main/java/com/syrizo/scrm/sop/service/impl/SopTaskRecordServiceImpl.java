/*
 * Builds the SOP task lists for the users the current login may manage, plus the detail rows
 * behind one task. userList works out the visible user ids, writes the total count into the
 * caller's PageDto and pages the task rows. buildUserTaskList then adds names and groups the fk
 * ids by task type, so groupSendTaskInfo, callTaskInfo and addFriendTaskInfo can each fill the
 * wait, finish, fail and process counters of their own rows in one batch. userDetailList picks a
 * detail query by task type 1, 2 or 4. The call and add-friend branches resolve names through
 * getMobileNameMap and mask mobiles when the business setting asks for it.
 */
package com.syrizo.scrm.sop.service.impl;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryId;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryResp;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.marketing.dto.sop.SopUserDetailTaskQuery;
import com.syrizo.scrm.dal.marketing.dto.sop.SopUserTaskDto;
import com.syrizo.scrm.dal.marketing.dto.sop.SopUserTaskQuery;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendQueryResp;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.groupsend.dto.request.GroupSendDetailStatusReq;
import com.syrizo.scrm.groupsend.dto.response.GroupSendDetailStatusRespDto;
import com.syrizo.scrm.groupsend.service.GroupSendService;
import com.syrizo.scrm.sop.dto.SopUserDetailReq;
import com.syrizo.scrm.sop.dto.SopUserDetailResp;
import com.syrizo.scrm.sop.dto.SopUserReq;
import com.syrizo.scrm.sop.dto.SopUserResp;
import com.syrizo.scrm.sop.service.SopTaskRecordService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 */
@Service
public class SopTaskRecordServiceImpl implements SopTaskRecordService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SopTaskRecordServiceImpl.class);

    public static final String MEETING_PLACEHOLDER = "${customstr}";
    public static final String WEWORKUSER_PLACEHOLDER = "{成员昵称}";

    /**
     * Supplies the set of user ids the current login may manage, which bounds every userList
     * query.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private SopTaskDetailMapper sopTaskDetailMapper;
    @Autowired
    private MessageGroupSendTaskMapper groupSendTaskMapper;
    @Resource
    private CallRecordMapper callRecordMapper;
    @Autowired
    private ChatRoomService chatRoomService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private SopMapper sopMapper;
    @Autowired
    private SopContentMapper sopContentMapper;
    @Autowired
    private MessageGroupSendDetailMapper groupSendDetailMapper;
    @Autowired
    private CallTaskDetailMapper callTaskDetailMapper;
    @Autowired
    private TelAddFriendTaskMapper telAddFriendTaskMapper;
    @Autowired
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;
    @Autowired
    private GroupSendService groupSendService;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Autowired
    private SettingService settingService;

    /**
     * Returns one progress row per SOP task for the manageable users, with the total count left in
     * params' PageDto.
     */
    @Override
    public List<SopUserResp> userList(SopUserReq params) {
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        // The page is required because the total count is written into it before the page query
        // runs.
        if (params.getPageDto() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页参数不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // A user number filter narrows the manageable set to that one id, e.g. manageable {3,5,8}
        // with the number resolving to 5 gives {5}. If it resolves to 9, the intersection is empty
        // and an empty list is returned.
        if (StringUtils.isNotBlank(params.getUserId())) {
            Long user = userMapper.getIdByNum(params.getUserId());
            manageUserIds = Sets.intersection(manageUserIds, Sets.newHashSet(user));
        }
        // This returns early before any count is written, so PageDto keeps whatever count it
        // already had.
        if (CollectionUtils.isEmpty(manageUserIds)) {
            return Lists.newArrayList();
        }
        // 获取sop编号对应的sopId
        Long sopId = sopMapper.getIdByNum(params.getSopId());
        SopUserTaskQuery query = getUserTaskQuery(userInfo.getBizId(), sopId, manageUserIds, params.getSopName());
        query.setPageDto(params.getPageDto());
        if (params.getPageDto() != null) {
            // The total is counted with the same filters before the page query, so the caller can
            // paginate.
            int total = sopTaskDetailMapper.userTaskListCount(query);
            params.getPageDto().setCount(total);
        }
        List<SopUserTaskDto> userTaskDtos = sopTaskDetailMapper.userTaskList(query);
        if (CollectionUtils.isEmpty(userTaskDtos)) {
            return Lists.newArrayList();
        }
        // Names are loaded for the whole manageable set, not only the users on this page.
        Map<Long, String> userMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(), userInfo.getCorpId(), manageUserIds);
        // Distinct SOP and stage ids let each name lookup run as one batch query.
        Set<Long> sopIds = userTaskDtos.stream().map(it -> it.getSopId()).collect(Collectors.toSet());
        Set<Long> sopContentIds = userTaskDtos.stream().map(it -> it.getSopContentId()).collect(Collectors.toSet());
        Map<Long, String> sopMap = sopMapper.querySopNameMap(userInfo.getBizId(), sopIds);
        Map<Long, String> sopContentMap = sopContentMapper.queryContentMap(userInfo.getBizId(), sopContentIds);
        return buildUserTaskList(userTaskDtos, userMap, sopMap, sopContentMap);
    }

    /**
     * Packs the biz, SOP, user and name filters; the caller sets the page afterwards.
     */
    private SopUserTaskQuery getUserTaskQuery(Long bizId, Long sopId, Set<Long> userIds, String sopName) {
        SopUserTaskQuery query = new SopUserTaskQuery();
        query.setBizId(bizId);
        query.setUserIds(userIds);
        query.setSopId(sopId);
        query.setSopName(sopName);
        return query;
    }

    /**
     * Works in two passes. The first collects fk ids per task type so each type's statistics are
     * fetched once. The second builds one response per row in query order. Rows of any other task
     * type keep their counters unset.
     */
    private List<SopUserResp> buildUserTaskList(List<SopUserTaskDto> userTaskDtos, Map<Long, String> userMap,
                                                Map<Long, String> sopMap, Map<Long, String> sopContentMap) {
        List<SopUserResp> result = Lists.newArrayList();
        Set<Long> groupSendTaskIds = Sets.newHashSet();
        Set<Long> callTaskIds = Sets.newHashSet();
        Set<Long> addFriendTaskIds = Sets.newHashSet();
        for (SopUserTaskDto taskDto : userTaskDtos) {
            if (taskDto.getTaskType() == SopTaskType.GROUP_SEND.getValue()) {
                groupSendTaskIds.add(taskDto.getFkId());
            } else if (taskDto.getTaskType() == SopTaskType.CALL.getValue()) {
                callTaskIds.add(taskDto.getFkId());
            } else if (taskDto.getTaskType() == SopTaskType.TEL_ADD_FRIEND.getValue()) {
                addFriendTaskIds.add(taskDto.getFkId());
            }
        }
        for (SopUserTaskDto taskDto : userTaskDtos) {
            SopUserResp resp = new SopUserResp();
            resp.setFkId(taskDto.getFkId());
            resp.setUserName(userMap.get(taskDto.getUserId()));
            resp.setTaskType(taskDto.getTaskType());
            resp.setTaskTypeDesc(SopTaskType.getDescByValue(taskDto.getTaskType()));
            resp.setSopName(sopMap.get(taskDto.getSopId()));
            resp.setStageName(sopContentMap.get(taskDto.getSopContentId()));
            resp.setSopContentId(taskDto.getSopContentId());
            // The run time string is parsed into a date and also kept as the raw string.
            resp.setDate(DateUtil.getDate(taskDto.getRunTimeStr()));
            resp.setDateStr(taskDto.getRunTimeStr());
            result.add(resp);
        }
        // Each filler changes only rows of its own type in result, so the order of these three
        // calls does not change the outcome.
        groupSendTaskInfo(groupSendTaskIds, result);
        callTaskInfo(callTaskIds, result);
        addFriendTaskInfo(addFriendTaskIds, result);
        return result;
    }

    /**
     * Fills group-send counters from per-task status counts, keyed by task id in statusMap.
     */
    private void groupSendTaskInfo(Set<Long> taskIds, List<SopUserResp> sopUserRespList) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        // The two null arguments pass no extra filter beyond the task ids.
        List<Id2StatusCount> id2StatusCounts = groupSendDetailMapper.queryStatusByTaskIds(taskIds, null, null);
        Map<Long, Id2StatusCount> statusMap = Maps.newHashMap();
        for (Id2StatusCount dto : id2StatusCounts) {
            statusMap.put(dto.getId(), dto);
        }
        for (SopUserResp resp : sopUserRespList) {
            if (resp.getTaskType() == SopTaskType.GROUP_SEND.getValue()) {
                Id2StatusCount statusCount = statusMap.get(resp.getFkId());
                // Tasks with no status entry keep their default counters and process.
                if (statusCount != null) {
                    // Null counts are read as zero so that the sums below cannot hit a null
                    // Integer.
                    resp.setWait(statusCount.getTobeSendCount() == null ? 0 : statusCount.getTobeSendCount());
                    resp.setFinish(statusCount.getFinishedCount() == null ? 0 : statusCount.getFinishedCount());
                    resp.setFail(statusCount.getExpireCount() == null ? 0 : statusCount.getExpireCount());
                    // Expired sends count as done for progress, e.g. wait 2, finish 5, fail 3
                    // gives total 10, done 8 and process 80.0.
                    int total = resp.getWait() + resp.getFinish() + resp.getFail();
                    int finish = resp.getFinish() + resp.getFail();
                    resp.setProcess(calFinishRate(total, finish));
                }
            }
        }
    }

    /**
     * Fills call-task counters from two per-task maps, one with total details and one with details
     * already called.
     */
    private void callTaskInfo(Set<Long> taskIds, List<SopUserResp> sopUserRespList) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Map<Long, Integer> callTotalMap = callTaskDetailMapper.callTaskCount(userInfo.getBizId(), taskIds);
        Map<Long, Integer> calledTaskMap = callTaskDetailMapper.calledTaskCount(userInfo.getBizId(), taskIds);
        for (SopUserResp resp : sopUserRespList) {
            if (resp.getTaskType() == SopTaskType.CALL.getValue()) {
                // Missing task ids default to 0, which makes total 0 and process 0.0.
                Integer total = callTotalMap.getOrDefault(resp.getFkId(), 0);
                Integer calledCount = calledTaskMap.getOrDefault(resp.getFkId(), 0);
                // Wait is what remains uncalled, e.g. total 10 and called 4 give wait 6, finish 4
                // and process 40.0; fail is not set here.
                resp.setWait(total - calledCount);
                resp.setFinish(calledCount);
                resp.setProcess(calFinishRate(total, calledCount));
            }
        }
    }

    /**
     * Add-friend statistics are keyed by task number, not id, so task ids are first mapped to
     * their numbers.
     */
    private void addFriendTaskInfo(Set<Long> taskIds, List<SopUserResp> sopUserRespList) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        Map<Long, String> taskNumMap = telAddFriendTaskMapper.queryTaskNums(bizId, taskIds);
        // One count query runs per status, and each returns a map from task number to count.
        Map<String, Integer> waitAddMap = telAddFriendTaskDetailMapper.queryTaskStatusCount(bizId, TelAddFriendStatus.TOBE_APPLY.getStatus(), taskNumMap.values());
        Map<String, Integer> waitPass = telAddFriendTaskDetailMapper.queryTaskStatusCount(bizId, TelAddFriendStatus.APPLY_ING.getStatus(), taskNumMap.values());
        Map<String, Integer> successAdd = telAddFriendTaskDetailMapper.queryTaskStatusCount(bizId, TelAddFriendStatus.SUCCESS.getStatus(), taskNumMap.values());
        Map<String, Integer> expire = telAddFriendTaskDetailMapper.queryTaskStatusCount(bizId, TelAddFriendStatus.EXPIRE.getStatus(), taskNumMap.values());
        Map<String, Integer> failMap = telAddFriendTaskDetailMapper.queryTaskStatusCount(bizId, TelAddFriendStatus.FAILED.getStatus(), taskNumMap.values());
        for (SopUserResp resp : sopUserRespList) {
            if (resp.getTaskType() == SopTaskType.TEL_ADD_FRIEND.getValue()) {
                String taskNum = taskNumMap.get(resp.getFkId());
                resp.setWait(waitAddMap.getOrDefault(taskNum, 0));
                resp.setWaitPass(waitPass.getOrDefault(taskNum ,0));
                resp.setFinish(successAdd.getOrDefault(taskNum, 0));
                // Expired and failed details are both reported as fail.
                int fail = expire.getOrDefault(taskNum, 0) + failMap.getOrDefault(taskNum, 0);
                resp.setFail(fail);
                int total = resp.getWait() + resp.getWaitPass() + resp.getFinish() + resp.getFail();
                // Progress counts successes plus requests awaiting approval, e.g. wait 4, waitPass
                // 2, finish 3, fail 1 gives total 10, done 5 and process 50.0.
                resp.setProcess(calFinishRate(total, resp.getFinish() + resp.getWaitPass()));
            }
        }
    }

    /**
     * Returns finish as a percentage of total, rounded to two decimals by formatting and then
     * parsing back.
     */
    public Double calFinishRate(int total, int finish) {
        // A zero total returns 0.0 instead of dividing by zero.
        if (total == 0) {
            return 0.0;
        }
        // The pattern gives two decimals and no forced leading zero, e.g. 2 of 3 gives 66.666… and
        // then "66.67", while 1 of 200 gives 0.5, then ".50", which Double.valueOf still reads as
        // 0.5.
        DecimalFormat df = new DecimalFormat("###.00");
        Double taskProcess = finish * 1.0 / total * 100;
        return Double.valueOf(df.format(taskProcess));
    }

    /**
     * Maps the group send service's detail rows for one task number and status page into SOP
     * detail responses.
     */
    private List<SopUserDetailResp> queryGroupSendDetail(String taskNum, Integer detailStatus, PageDto pageDto) {
        GroupSendDetailStatusReq query = new GroupSendDetailStatusReq();
        query.setTaskNum(taskNum);
        query.setDetailStatus(detailStatus);
        query.setPageDto(pageDto);
        List<GroupSendDetailStatusRespDto> groupSendDetailList = groupSendService.taskStatus(query);
        List<SopUserDetailResp> results = Lists.newArrayList();
        for (GroupSendDetailStatusRespDto taskDto : groupSendDetailList) {
            SopUserDetailResp resp = new SopUserDetailResp();
            resp.setSend(taskDto.getSendWeworkNickName());
            resp.setReceive(taskDto.getReceiveName());
            resp.setDeadlineTime(taskDto.getDeadlineTime());
            resp.setEnableSendTime(taskDto.getSendTime());
            resp.setSendTime(taskDto.getSendCompleteTime());
            // Status values are collapsed into three labels: to-be-sent and sending show as
            // to-be-sent, and expired and send-fail show as fail. Any other value leaves
            // sendStatus unset.
            if (taskDto.getStatusValue() == SendStatus.TO_BE_SEND.getValue() || taskDto.getStatusValue() == SendStatus.SENDING.getValue()) {
                resp.setSendStatus(SendStatus.TO_BE_SEND.getDesc());
            } else if (taskDto.getStatusValue() == SendStatus.ALREADY_SEND.getValue()) {
                resp.setSendStatus(SendStatus.ALREADY_SEND.getDesc());
            } else if (taskDto.getStatusValue() == SendStatus.ALREADY_EXPIRE.getValue() || taskDto.getStatusValue() == SendStatus.SEND_FAIL.getValue()) {
                resp.setSendStatus(SendStatus.SEND_FAIL.getDesc());
            }
            resp.setFailReason(taskDto.getRemark());
            resp.setMsg(taskDto.getContent());
            results.add(resp);
        }
        return results;
    }

    /**
     * Returns the detail rows of one task, chosen by taskType: 1 group send, 2 call, 4 add friend.
     * Any other type gives an empty list.
     */
    @Override
    public List<SopUserDetailResp> userDetailList(SopUserDetailReq params) {
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        // Further checks on the request are left to its own valid method.
        params.valid();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        int taskType = params.getTaskType();
        Integer runStatus = params.getRunStatus();
        SopUserDetailTaskQuery query = new SopUserDetailTaskQuery();
        query.setBizId(userInfo.getBizId());
        query.setFkId(params.getFkId());
        query.setRunStatus(params.getRunStatus());
        query.setPageDto(params.getPageDto());
        // The group send task is reached through its number. It is rejected if missing, deleted or
        // owned by another business.
        if (taskType == 1) {
            Long fkId = params.getFkId();
            String taskNum = groupSendTaskMapper.queryTaskNum(fkId);
            MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(taskNum);
            // 逻辑删除标识(0:未删除，1:已删除)
            if (task == null || task.getIsDeleted() == 1 || !bizId.equals(task.getBizId())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务不存在");
            }
            return queryGroupSendDetail(task.getNum(), runStatus, params.getPageDto());
        } else if (taskType == 2) {
            return calledDetail(bizId, params.getFkId(), params.getUserId(), params.getRunStatus(), params.getStatus(), params.getPageDto());
        } else if (taskType == 4) {
            Long callTaskId = params.getFkId();
            TelAddFriendTask task = telAddFriendTaskMapper.selectByPrimaryKey(callTaskId);
            // A task of another business is treated as not found.
            if (task == null || !bizId.equals(task.getBizId())) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到加好友任务");
            }
            String telTaskNum = task.getNum();
            // The count uses the same task, user and status filters as the page query below, so
            // the two agree.
            if (params.getPageDto() != null) {
                int total = telAddFriendTaskDetailMapper.selectDetailCountByTaskId(bizId, telTaskNum, params.getUserId(), runStatus);
                params.getPageDto().setCount(total);
            }
            List<TelAddFriendQueryResp> res = telAddFriendTaskDetailMapper.selectDetailByTaskId(bizId, telTaskNum, params.getUserId(), runStatus, params.getPageDto());
            if (CollectionUtils.isEmpty(res)) {
                return Lists.newArrayList();
            }
            // Only rows with a non-blank contact id are sent to the name lookup, which runs under
            // the task's corp id.
            Set<String> contactIds = res.stream().filter(it -> StringUtils.isNotBlank(it.getContactId())).map(it -> it.getContactId()).collect(Collectors.toSet());
            Map<String, String> contactMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactMap = weworkContactMapper.queryContactNameMap(task.getCorpId(), contactIds);
            }
            Set<String> mobiles = res.stream().map(it -> it.getTel()).collect(Collectors.toSet());
            // Customer names by mobile serve as the fallback for rows that have no contact id.
            Map<String, String> mobileNameMap = getMobileNameMap(bizId, mobiles);
            // The business setting decides whether every mobile in this response is masked.
            boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
            List<SopUserDetailResp> results = Lists.newArrayList();
            for (TelAddFriendQueryResp taskDto : res) {
                SopUserDetailResp resp = new SopUserDetailResp();
                resp.setRunUser(taskDto.getRunUser());
                // A row with a contact takes the contact's name; otherwise it takes the customer
                // name found for its mobile, which may be null.
                if (StringUtils.isNotBlank(taskDto.getContactId())) {
                    resp.setName(contactMap.get(taskDto.getContactId()));
                } else {
                    resp.setName(mobileNameMap.get(taskDto.getTel()));
                }
                if (mobileEncrypt) {
                    resp.setMobile(MobileUtils.encryptMobile(taskDto.getTel()));
                } else {
                    resp.setMobile(taskDto.getTel());
                }
                resp.setStatus(taskDto.getStatus());
                // FAILED is reported as EXPIRE, so the two show as one status, in line with
                // addFriendTaskInfo, which sums both into fail.
                if (resp.getStatus() == TelAddFriendStatus.FAILED.getStatus()) {
                    resp.setStatus(TelAddFriendStatus.EXPIRE.getStatus());
                }
                results.add(resp);
            }
            return results;
        }
        return Lists.newArrayList();
    }

    /**
     * Pages the detail rows of one call task and writes the total into pageDto before the page
     * query.
     */
    private List<SopUserDetailResp> calledDetail(Long bizId, Long taskId, String userId, Integer runStatus, Integer callStatus, PageDto pageDto) {
        Long user = null;
        // userId is a user number resolved to an internal id; when it is blank the user filter
        // stays null.
        if (StringUtils.isNotBlank(userId)) {
            user = userMapper.getIdByNum(userId);
        }
            CallTaskQueryId callParam = new CallTaskQueryId();
            callParam.setBizId(bizId);
            callParam.setCallTaskId(taskId);
            callParam.setPageDto(pageDto);
            callParam.setUserId(user);
            callParam.setRunStatus(runStatus);
            callParam.setStatus(callStatus);
            if (pageDto != null) {
                int total = callTaskDetailMapper.selectDetailCountByTaskId(callParam);
                pageDto.setCount(total);
            }
            List<CallTaskQueryResp> res = callTaskDetailMapper.selectDetailByTaskId(callParam);
            if (CollectionUtils.isEmpty(res)) {
                return Lists.newArrayList();
            }
            // Null runner ids are dropped so the name lookup only gets real ids.
            Set<Long> userIds = res.stream().filter(it -> it.getRunUserId() != null).map(it -> it.getRunUserId()).collect(Collectors.toSet());
            Map<Long, String> userNameMap = userMapper.queryUserNameByIds(userIds);
            Set<String> mobiles = res.stream().map(it -> it.getMobile()).collect(Collectors.toSet());
            Map<String, String> mobileNameMap = getMobileNameMap(bizId, mobiles);
            boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);

            List<SopUserDetailResp> results = Lists.newArrayList();
            for (CallTaskQueryResp taskDto : res) {
                SopUserDetailResp resp = new SopUserDetailResp();
                resp.setName(taskDto.getName());
                // A blank name on the call record falls back to the customer name found for the
                // mobile.
                if (StringUtils.isBlank(resp.getName())) {
                    resp.setName(mobileNameMap.get(taskDto.getMobile()));
                }
                if (mobileEncrypt) {
                    resp.setMobile(MobileUtils.encryptMobile(taskDto.getMobile()));
                } else {
                    resp.setMobile(taskDto.getMobile());
                }
                resp.setRunStatus(runStatus);
                // The row's run status depends on whether the call has a status: null gives 1 and
                // any value gives 2.
                if (taskDto.getStatus() == null) {
                    resp.setRunStatus(1);
                } else {
                    resp.setRunStatus(2);
                }
                resp.setCallDuration(taskDto.getCallDuration());
                resp.setVoiceUrl(taskDto.getVoiceUrl());
                resp.setCallTime(taskDto.getCallTime());
                resp.setStatus(taskDto.getStatus());
                // Runners with no resolved name show a null run user.
                resp.setRunUser(userNameMap.get(taskDto.getRunUserId()));
                results.add(resp);
            }
            return results;
    }

    /**
     * Resolves names in two steps: mobile to customer number, then customer number to customer
     * name. Every input mobile becomes a key. For example, with mobiles m1 and m2, where only m1
     * maps to customer C1 named N, the result is {m1: N, m2: null}.
     */
    private Map<String, String> getMobileNameMap(Long bizId, Set<String> mobiles) {
        Map<String, String> result = Maps.newHashMap();
        // An empty set returns an empty map without calling the customer services.
        if (CollectionUtils.isEmpty(mobiles)) {
            return result;
        }
        Map<String, String> mobileCustomerMap = ccCustomerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
        List<CustomerDetailResp> respList = ccCustomerDetailService.queryCustomerDetails(bizId, mobileCustomerMap.values());
        Map<String, String> customerNameMap = Maps.newHashMap();
        for (CustomerDetailResp detailResp : respList) {
            customerNameMap.put(detailResp.getCustomerNum(), detailResp.getName());
        }
        // This loop runs over the input mobiles, not the lookup results, so mobiles without a
        // customer still appear with a null name.
        for (String mobile : mobiles) {
            String customerNum = mobileCustomerMap.get(mobile);
            result.put(mobile, customerNameMap.get(customerNum));
        }
        return result;
    }
}
