/*
 * Assembles read-only views of SOP task executions for a customer: a one-row SOP summary, a
 * per-task execution timeline, and a paged customer list limited to the users the caller manages.
 * Every query keeps only task rows in the EXECUTED and SUCCESS run statuses and is scoped by a
 * business id, taken from the argument or from the logged-in user via LoginUtils. Task rows come
 * from SopTaskDetailMapper, and two private builders enrich them. One fills customer identity,
 * stage, mobile masking and display names per row; the other batch-loads SMS, call and group-send
 * records and attaches them by task type. When a page object is supplied, the total count is
 * written back into the caller's request object as a side effect.
 */
package com.syrizo.scrm.sop.service.impl;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.sop.SopTaskType;
import com.syrizo.scrm.common.enums.sop.TaskRunStatusEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallRecordCriteria;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.marketing.dto.sop.SopCustomerTaskQuery;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.SopTemplate;
import com.syrizo.scrm.dal.marketing.entity.SopTemplateTimes;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopContentMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopTemplateTimesTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.SmsTask;
import com.syrizo.scrm.dal.sms.entity.SmsTaskCriteria;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.sop.dto.req.SopTaskReqDto;
import com.syrizo.scrm.sop.dto.resp.SopTaskDetailRespDto;
import com.syrizo.scrm.sop.dto.resp.SopTaskRespDto;
import com.syrizo.scrm.sop.service.SopTaskDetailService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * Spring singleton whose fields are only injected collaborators and a logger, so calls share no
 * mutable state; the current user is read from LoginUtils on each call.
 */
@Service
public class SopTaskDetailServiceImpl implements SopTaskDetailService {

    private static final Logger log = LoggerFactory.getLogger(SopTaskDetailServiceImpl.class);

    @Resource
    private SopTaskDetailMapper sopTaskDetailMapper;

    @Resource
    private SmsTaskMapper smsTaskMapper;

    @Resource
    private  CallRecordMapper callRecordMapper;

    @Resource
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;

    @Resource
    private MessageGroupSendTaskMapper messageGroupSendTaskMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private SopConditionMapper sopConditionMapper;

    @Resource
    private SopTemplateMapper sopTemplateMapper;

    @Resource
    private SopTemplateTimesMapper sopTemplateTimesMapper;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;

    @Resource
    private SopContentMapper sopContentMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private SopTemplateTimesTaskMapper sopTemplateTimesTaskMapper;

    @Autowired
    private SettingService settingService;

    /**
     * Returns only the SOP number, name and stage of the first matching row, or null when the
     * customer has no executed or successful task, so callers must handle null.
     */
    @Override
    public SopTaskRespDto list(String customerNum,Long bizId) {
        log.info("list customerNum:{}",customerNum);
        if (Objects.isNull(bizId)) {
            // A null bizId makes the method take the business id from the session, so this path
            // needs a login context.
            bizId = LoginUtils.getCurrentUserBizId();
        }
        // One customer number is expanded into the related customer numbers for the business, so
        // tasks recorded under any of them are found.
        List<String> customerNums = ccCustomerNumService.getCustomerNums(bizId, customerNum);

        List<Integer> statusList = Lists.newArrayList(TaskRunStatusEnum.EXECUTED.getStatus(),
                TaskRunStatusEnum.SUCCESS.getStatus());
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectSopListByCustomerNums(bizId,customerNums, statusList);
        if(CollectionUtils.isEmpty(sopTaskDetails)){
            return null;
        }
        // Which row comes first is decided by the mapper query's ordering; only that row is
        // mapped, through the lightweight builder that makes no further lookups.
        return buildSopTaskRespDto(sopTaskDetails.get(0));
    }

    @Override
    public List<SopTaskDetailRespDto> detail(SopTaskReqDto params) {
        log.info("detail params:{}",params);
        // Related customer numbers are included as in list, but the business id here always comes
        // from the login context.
        List<String> customerNums = ccCustomerNumService.getCustomerNums(LoginUtils.getCurrentUserBizId(), params.getCustomerNum());
        List<Integer> statusList = Lists.newArrayList(TaskRunStatusEnum.EXECUTED.getStatus(),
                TaskRunStatusEnum.SUCCESS.getStatus());
        // The page object goes into the mapper query, so the rows are one page when it is set and
        // all matches when it is null.
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectSopDetailByCustomerNums(LoginUtils.getCurrentUserBizId(),customerNums, statusList,params.getSopId(),params.getPageDto());
        // An empty result returns before counting, so the page count is left unchanged in that
        // case.
        if(CollectionUtils.isEmpty(sopTaskDetails)){
            return Collections.emptyList();
        }

        if (Objects.nonNull(params.getPageDto())) {
            // The count uses the same filters as the row query without paging, so the total and
            // the rows describe the same set.
            int total = sopTaskDetailMapper.selectSopDetailCountByCustomerNums(LoginUtils.getCurrentUserBizId(),
                    customerNums, statusList, params.getSopId());
            params.getPageDto().setCount(total);
        }

        // Empty name maps are passed, so templateName and templateTimesName stay null in this
        // view; only sopCustomerDetailList resolves them.
        return buildSopTaskDetailRespDtoList(sopTaskDetails,Maps.newHashMap(),Maps.newHashMap());
    }

    @Override
    public List<SopTaskRespDto> sopCustomerList(SopTaskReqDto params) {
        log.info("sopCustomerList params:{}", params);
        if (Objects.isNull(params)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        // Paging is mandatory here, unlike in detail, because the customer list is always served
        // page by page.
        if (Objects.isNull(params.getPageDto())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页参数不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // With no managed user ids from the role service, an empty list is returned before any
        // task query runs.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        if (CollectionUtils.isEmpty(manageUserIds)) {
            return Lists.newArrayList();
        }
        // The query carries both the managed user ids and the caller's wework user id; how the
        // mapper SQL combines them is not decided here.
        SopCustomerTaskQuery query = getCustomerTaskQuery(userInfo.getBizId(), params, manageUserIds,userInfo.getWeworkUserId());
        query.setStatusList(Lists.newArrayList(TaskRunStatusEnum.EXECUTED.getStatus(),
                                               TaskRunStatusEnum.SUCCESS.getStatus()));
        if (Objects.nonNull(params.getPageDto())) {
            // The total is counted before the page is fetched, so the count is set even when the
            // page turns out empty, unlike in detail.
            int total = sopTaskDetailMapper.customerTaskListCount(query);
            params.getPageDto().setCount(total);
        }
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.customerTaskList(query);
        if (CollectionUtils.isEmpty(sopTaskDetails)) {
            return Lists.newArrayList();
        }
        // User ids may repeat across rows; they are passed as collected, and the mapper returns an
        // id-to-name map.
        List<Long> userIds = sopTaskDetails.stream().map(SopTaskDetail::getUserId).collect(Collectors.toList());
        Map<Long, String> userMap = userMapper.selectUserIdAndNameByIds(userInfo.getBizId(),userInfo.getCorpId(), userIds);
        List<SopTaskRespDto> result = Lists.newArrayList();
        // Each row triggers its own content, setting, customer-center and contact lookups inside
        // buildSopTaskRespDto, so cost grows with page size; a user id missing from the map gives
        // a null user name.
        sopTaskDetails.forEach(sopTaskDetail -> result.add(buildSopTaskRespDto(userInfo.getBizId(), sopTaskDetail, userMap.get(sopTaskDetail.getUserId()))));
        return result;
    }

    /**
     * Per-task timeline for exactly the given customer number, without expanding to related
     * numbers, and with template and template-times names resolved.
     */
    @Override
    public List<SopTaskDetailRespDto> sopCustomerDetailList(SopTaskReqDto params) {
        log.info("sopCustomerDetailList params:{}", params);
        if (Objects.isNull(params)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        List<Integer> statusList = Lists.newArrayList(TaskRunStatusEnum.EXECUTED.getStatus(),
                                                      TaskRunStatusEnum.SUCCESS.getStatus());
        List<SopTaskDetail> sopTaskDetails = sopTaskDetailMapper.selectSopDetailByCustomerNums(userInfo.getBizId(),
                Lists.newArrayList(params.getCustomerNum()), statusList, params.getSopId(), params.getPageDto());
        log.info("sopCustomerDetailList sopTaskDetails:{}", sopTaskDetails);
        if (CollectionUtils.isEmpty(sopTaskDetails)) {
            return Lists.newArrayList();
        }
        if (Objects.nonNull(params.getPageDto())) {
            int total = sopTaskDetailMapper.selectSopDetailCountByCustomerNums(userInfo.getBizId(),
                    Lists.newArrayList(params.getCustomerNum()), statusList, params.getSopId());
            params.getPageDto().setCount(total);
        }

        // Null ids are filtered out before collecting, so rows without a template or times task
        // add nothing to the lookup sets.
        Set<Long> sopTemplateIds = sopTaskDetails.stream().filter(sopTaskDetail -> Objects.nonNull(sopTaskDetail.getSopTaskTemplateId())).map(SopTaskDetail::getSopTaskTemplateId).collect(Collectors.toSet());
        Set<Long> sopTaskTemplateTimesIds = sopTaskDetails.stream().filter(sopTaskDetail -> Objects.nonNull(sopTaskDetail.getSopTaskTemplateTimesTaskId())).map(SopTaskDetail::getSopTaskTemplateTimesTaskId).collect(Collectors.toSet());

        List<SopTemplate> sopTemplates = sopTemplateMapper.queryByIds(userInfo.getBizId(), sopTemplateIds);
        // Collectors.toMap needs unique template ids and non-null names; a duplicate id throws
        // IllegalStateException.
        Map<Long, String> sopTemplateMap = sopTemplates.stream().collect(Collectors.toMap(SopTemplate::getId, SopTemplate::getTemplateName));

        // Template-times names take two hops: queryIds maps each times-task id to a template-times
        // id, which is then resolved to a name.
        Map<Long, Long> sopTaskTemplateTimesIdsMap = sopTemplateTimesTaskMapper.queryIds(sopTaskTemplateTimesIds);
        List<SopTemplateTimes> sopTemplateTimes = sopTemplateTimesMapper.queryByIds(userInfo.getBizId(), sopTaskTemplateTimesIdsMap.values());
        Map<Long, String> temMap = sopTemplateTimes.stream().collect(Collectors.toMap(SopTemplateTimes::getId, SopTemplateTimes::getName));
        Map<Long, String> sopTemplateTimesMap = Maps.newHashMap();
        // Example: a row with times-task id 7, queryIds giving 7 to 3, and template-times 3 named
        // "Day 1" yields 7 to "Day 1"; an unmapped id is stored with a null name, which HashMap
        // permits.
        for(Long sopTaskTemplateTimeId : sopTaskTemplateTimesIds){
            Long sopTemplateTimesId = sopTaskTemplateTimesIdsMap.get(sopTaskTemplateTimeId);
            sopTemplateTimesMap.put(sopTaskTemplateTimeId,temMap.get(sopTemplateTimesId));
        }

        return buildSopTaskDetailRespDtoList(sopTaskDetails, sopTemplateMap,sopTemplateTimesMap);
    }

    /**
     * Copies filters and paging from the request into the mapper query; the status list is set by
     * the caller after this returns.
     */
    private SopCustomerTaskQuery getCustomerTaskQuery(Long bizId, SopTaskReqDto params, Set<Long> userIds,String weworkUserId) {
        SopCustomerTaskQuery query = new SopCustomerTaskQuery();
        query.setBizId(bizId);
        query.setSopName(params.getSopName());
        query.setQuery(params.getQuery());
        query.setWeworkUserId(weworkUserId);
        query.setUserIds(userIds);
        query.setPageDto(params.getPageDto());
        return query;
    }

    private SopTaskRespDto buildSopTaskRespDto(Long bizId,SopTaskDetail sopTaskDetail,String userName){
        // The corp id comes from the login context rather than a parameter, and it scopes the
        // wework contact lookup below.
        String corpId = LoginUtils.getCurrentUserCorpId();
        SopTaskRespDto sopTaskRespDto = new SopTaskRespDto();
        sopTaskRespDto.setSopId(sopTaskDetail.getSopNum());
        sopTaskRespDto.setSopName(sopTaskDetail.getSopName());

        // The task row's stage name is the default; it is replaced by the SOP content's stage name
        // only when exactly one content row exists for this SOP and stage sequence, so zero or
        // several matches keep the row value.
        List<SopContent> sopContents = sopContentMapper.sopStageListBySeq(bizId,sopTaskDetail.getSopId(),sopTaskDetail.getStageSeq());
        sopTaskRespDto.setStageName(sopTaskDetail.getStageName());
        if(CollectionUtils.isNotEmpty(sopContents) && sopContents.size() == 1){
            sopTaskRespDto.setStageName(sopContents.get(0).getStageName());
        }
        sopTaskRespDto.setCustomerNum(sopTaskDetail.getCustomerNum());

        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
        // customerId holds either a mobile number or a contact id depending on customer type, so
        // only one of mobile and contactId is set here.
        if (sopTaskDetail.getCustomerType() == OperatorResultCustomerType.MOBILE.getType()) {
            sopTaskRespDto.setMobile(sopTaskDetail.getCustomerId());
        } else {
            sopTaskRespDto.setContactId(sopTaskDetail.getCustomerId());
        }
        // Masking runs after mobile is set, so whenever the business setting is on, the returned
        // mobile is the masked form.
        if (mobileEncrypt) {
            sopTaskRespDto.setMobile(MobileUtils.encryptMobile(sopTaskRespDto.getMobile()));
        }

        sopTaskRespDto.setCustomerType(sopTaskDetail.getCustomerType());
        // For MOBILE-type customers, customerId follows the mobile-encrypt setting.
        sopTaskRespDto.setCustomerId(mobileEncrypt && sopTaskDetail.getCustomerType() == OperatorResultCustomerType.MOBILE.getType()
                ? sopTaskRespDto.getMobile() : sopTaskDetail.getCustomerId());
        sopTaskRespDto.setUserName(userName);

        // Avatar and corp name come from the customer center by customer number; the corp name may
        // be replaced below for contacts.
        CustomerDetailResp customerDetailResp = ccCustomerDetailService.queryCustomerDetail(bizId, sopTaskDetail.getCustomerNum());
        sopTaskRespDto.setAvatar(customerDetailResp.getAvatar());
        sopTaskRespDto.setCorpName(customerDetailResp.getCorpName());

        // Only contact-type customers carry a contactId; for them the wework contact's corp name
        // replaces the customer-center value when the contact's type is 2.
        if (StringUtils.isNotBlank(sopTaskRespDto.getContactId())) {
            WeworkContact weworkContact = weworkContactMapper.queryContactByContactId(corpId, sopTaskRespDto.getContactId());
            if (Objects.nonNull(weworkContact) && weworkContact.getType() == 2) {
                sopTaskRespDto.setCorpName(weworkContact.getCorpName());
            }
        }

        // Nickname and remark name prefer the values stored on the task row and fall back to the
        // customer center's name and remark when the row value is null, empty or whitespace.
        if(StringUtils.isBlank(sopTaskDetail.getName())){
            sopTaskRespDto.setNickname(customerDetailResp.getName());
        }else{
            sopTaskRespDto.setNickname(sopTaskDetail.getName());
        }
        if(StringUtils.isBlank(sopTaskDetail.getRemarkName())){
            sopTaskRespDto.setRemarkName(customerDetailResp.getRemark());
        }else {
            sopTaskRespDto.setRemarkName(sopTaskDetail.getRemarkName());
        }

        return sopTaskRespDto;
    }

    /**
     * Lightweight variant used by list: copies only SOP number, name and stage name, with no
     * database or service calls.
     */
    private SopTaskRespDto buildSopTaskRespDto(SopTaskDetail sopTaskDetail){
        SopTaskRespDto sopTaskRespDto = new SopTaskRespDto();
        sopTaskRespDto.setSopId(sopTaskDetail.getSopNum());
        sopTaskRespDto.setSopName(sopTaskDetail.getSopName());
        sopTaskRespDto.setStageName(sopTaskDetail.getStageName());
        return sopTaskRespDto;
    }

    /**
     * Produces one response item per task row, in input order. At most three batch queries run,
     * one per looked-up task type, and each is skipped when no row has that type, so input holding
     * only friend-add tasks issues no queries. The maps are keyed by row id, which
     * Collectors.toMap requires to be unique.
     */
    private List<SopTaskDetailRespDto> buildSopTaskDetailRespDtoList(List<SopTaskDetail> sopTaskDetails,
                                                                     Map<Long, String> sopTemplateMap,
                                                                     Map<Long, String> sopTemplateTimesMap) {
        //任务类型1群发 2.打电话 3.短信触达
        Map<Long, Long> smsTaskIdMap = sopTaskDetails
                .stream()
                .filter(sopTaskDetail -> sopTaskDetail.getTaskType().equals(3))
                .collect(Collectors.toMap(SopTaskDetail::getId,SopTaskDetail::getFkId));
        // Starts empty so that, when no SMS rows exist, the per-row search finds nothing and falls
        // back to an empty SmsTask.
        List<SmsTask> smsTasks = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(smsTaskIdMap.values())){
            SmsTaskCriteria smsTaskCriteria = new SmsTaskCriteria();
            smsTaskCriteria.createCriteria()
                    .andIdIn(Lists.newArrayList(smsTaskIdMap.values()));
            smsTasks = smsTaskMapper.selectByExample(smsTaskCriteria);
        }

        // Call rows link through fkId2, a call-task-detail id, rather than fkId as SMS and
        // group-send rows do.
        Map<Long, Long> callTaskDetailIdMap = sopTaskDetails
                .stream()
                .filter(sopTaskDetail -> sopTaskDetail.getTaskType().equals(2))
                .collect(Collectors.toMap(SopTaskDetail::getId, SopTaskDetail::getFkId2));
        List<CallRecord> callRecords = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(callTaskDetailIdMap.values())){
            CallRecordCriteria callRecordCriteria = new CallRecordCriteria();
            callRecordCriteria.createCriteria()
                    .andCallTaskDetailIdIn(Lists.newArrayList(callTaskDetailIdMap.values()));
            // Descending id order makes the per-row findFirst below pick the highest-id record
            // when several records share a call-task-detail id.
            callRecordCriteria.setOrderByClause("id desc");
            callRecords = callRecordMapper.selectByExample(callRecordCriteria);
        }

        Map<Long, Long> groupSendIdMap = sopTaskDetails
                .stream()
                .filter(sopTaskDetail -> sopTaskDetail.getTaskType().equals(1))
                .collect(Collectors.toMap(SopTaskDetail::getId, SopTaskDetail::getFkId));
        List<MessageGroupSendTask> messageGroupSendTasks = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(groupSendIdMap.values())){
            messageGroupSendTasks = messageGroupSendTaskMapper.queryByIds(groupSendIdMap.values());
        }

        List<SopTaskDetailRespDto> result = Lists.newArrayList();
        for(SopTaskDetail sopTaskDetail : sopTaskDetails){
            SopTaskDetailRespDto sopTaskDetailRespDto = new SopTaskDetailRespDto();
            sopTaskDetailRespDto.setTaskType(sopTaskDetail.getTaskType());
            // The numeric type is translated to its display text by SopTaskType.
            sopTaskDetailRespDto.setTaskTypeDesc(SopTaskType.getDescByValue(sopTaskDetail.getTaskType()));
            sopTaskDetailRespDto.setRunTime(sopTaskDetail.getRunTime());
            sopTaskDetailRespDto.setSopName(sopTaskDetail.getSopName());
            sopTaskDetailRespDto.setStageName(sopTaskDetail.getStageName());
            // Missing keys give null, so with the empty maps passed from detail both names come
            // out null.
            sopTaskDetailRespDto.setTemplateName(sopTemplateMap.get(sopTaskDetail.getSopTaskTemplateId()));
            sopTaskDetailRespDto.setTemplateTimesName(sopTemplateTimesMap.get(sopTaskDetail.getSopTaskTemplateTimesTaskId()));
            switch (SopTaskType.getType(sopTaskDetail.getTaskType())){
                case GROUP_SEND :
                    // Each row scans the fetched list linearly; a missing match yields an empty
                    // MessageGroupSendTask, so content becomes null instead of failing.
                    MessageGroupSendTask task = messageGroupSendTasks.stream()
                            .filter(item -> item.getId().equals(sopTaskDetail.getFkId())).findFirst()
                            .orElse(new MessageGroupSendTask());
                    SopTaskDetailRespDto.GroupSendRespDto groupSendRespDto = new SopTaskDetailRespDto.GroupSendRespDto();
                    groupSendRespDto.setContent(task.getContent());
                    sopTaskDetailRespDto.setGroupSendInfo(groupSendRespDto);
                    break;
                // The SMS signature field is filled with the SMS task's signature id, not a
                // signature text.
                case SMS:
                    SmsTask smsTask = smsTasks.stream().filter(item -> item.getId().equals(sopTaskDetail.getFkId())).findFirst()
                            .orElse(new SmsTask());
                    SopTaskDetailRespDto.SmsRespDto smsRespDto = new SopTaskDetailRespDto.SmsRespDto();
                    smsRespDto.setContent(smsTask.getContent());
                    smsRespDto.setSignature(smsTask.getSignatureId());
                    sopTaskDetailRespDto.setSmsInfo(smsRespDto);
                    break;
                // Matches on call-task-detail id via fkId2; with no match, duration, status and
                // voice URL are left null.
                case CALL :
                    CallRecord callRecord = callRecords.stream()
                            .filter(item -> item.getCallTaskDetailId().equals(sopTaskDetail.getFkId2()))
                            .findFirst()
                            .orElse(new CallRecord());
                    SopTaskDetailRespDto.CallRespDto callRespDto = new SopTaskDetailRespDto.CallRespDto();
                    callRespDto.setCallDuration(callRecord.getCallDuration());
                    callRespDto.setStatus(callRecord.getStatus());
                    callRespDto.setVoiceUrl(callRecord.getVoiceUrl());
                    sopTaskDetailRespDto.setCallInfo(callRespDto);
                    break;
                // Friend-add rows need no lookup: the phone is the row's customerId and the remark
                // is a fixed text.
                case TEL_ADD_FRIEND:
                    SopTaskDetailRespDto.FriendRespDto friendRespDto = new SopTaskDetailRespDto.FriendRespDto();
                    friendRespDto.setPhone(sopTaskDetail.getCustomerId());
                    friendRespDto.setRemark("申请加好友");
                    sopTaskDetailRespDto.setAddFriendInfo(friendRespDto);
                    break;
                // Any other task type keeps only the common fields set above.
                default:break;
            }
            result.add(sopTaskDetailRespDto);
        }
        return result;
    }

}
