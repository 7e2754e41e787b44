/*
 * Serves the screens built on staff-to-contact relations: a paged relation list, one relation's
 * detail, counts of newly added contacts, phone batches and call history. The list, export and
 * both phone-batch paths first resolve which staff ids the caller may see (getWeworkUserIdRange).
 * They then build one ContactRelationParams (buildQueryParams) for the relation mapper to filter
 * on. convertReqParamToQueryParam wraps both steps and returns null when nothing can match. The
 * two batch methods load every matching row without paging, keep the selected rows and store
 * name/phone pairs in the phone cache, which phoneByBatchId later reads back by batch id.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CountResult;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.AddWayType;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.CachePhoneService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.dto.ChannelInfo;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.follow.dto.FollowContentInfo;
import com.syrizo.scrm.dal.follow.dto.FollowRecordInfo;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.follow.dto.FollowInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.wework.contact.dto.ContactCallRecordRespDto;
import com.syrizo.scrm.wework.contact.dto.ContactPhoneIdParam;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationDetailDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationDetailParams;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import com.syrizo.scrm.wework.contact.dto.PreviewDto;
import com.syrizo.scrm.wework.contact.service.ContactMobileService;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.contact.service.ExportContactService;
import com.syrizo.scrm.wework.contacttag.service.ContactTagService;
import com.syrizo.scrm.wework.department.service.DepartmentService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 员工-客户关系服务
 */
@Service
public class ContactRelationServiceImpl implements ContactRelationService {

    private static final Logger log = LoggerFactory.getLogger(ContactRelationServiceImpl.class);

    /**
     * Main relation store: counts and pages relations, loads one relation's detail and checks
     * whether a staff/contact pair exists.
     */
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;
    @Resource
    private WeworkContactStageMapper weworkContactStageMapper;
    @Resource
    private FollowRecordMapper followRecordMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private CustomerStageMapper customerStageMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    /**
     * Written only when startExportTask receives null params.
     */
    @Resource
    private ExportTaskMapper exportTaskMapper;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private ContactMobileService contactMobileService;
    @Autowired
    private ContactTagService contactTagService;
    @Autowired
    private ContactService contactService;
    @Autowired
    private SettingService settingService;
    @Autowired
    private DepartmentService departmentService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ExportContactService exportContactService;
    /**
     * Holds customer name/phone lists under a batch id; written by the two phone-batch methods and
     * read by phoneByBatchId.
     */
    @Autowired
    private CachePhoneService cachePhoneService;
    @Autowired
    private CallRecordMapper callRecordMapper;

    @Resource
    private CcCustomerInfoService ccCustomerInfoService;
    /**
     * Customer-number lookups: mobiles per contact for the list, the detail and customer batches,
     * and mobile-to-number resolution for the customer mobile filter.
     */
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private OrgService orgService;
    @Resource
    private NodeService nodeService;
    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    /**
     * Resolves plan ids found in contact logs so list rows can show plan name and type.
     */
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;


    /**
     * Returns one enriched row per relation on the requested page. The result is an empty list
     * when convertReqParamToQueryParam yields null (no visible staff, or a customer-mobile search
     * with no match) or when the page has no rows. The total is written into params.getPageDto()
     * only when paging was requested.
     */
    @Override
    public List<ContactRelationListDto> list(ContactRelationListParams params) {
        ContactRelationParams queryParams = convertReqParamToQueryParam(params);
        if (Objects.isNull(queryParams)) {
            return Lists.newArrayList();
        }
        String corpId = queryParams.getCorpId();
        Long bizId = queryParams.getBizId();
        log.info("list queryParams:{}", queryParams);
        StopWatchDto timer = new StopWatchDto("contact list", true, log);
        // 1. 根据参数与权限范围获取查询count
        if (params.getPageDto() != null) {
            timer.start("queryContactRelationCount");
            // The same params object drives both the count and the list query, so the flag is YES
            // for the count and must be switched back to NO before the list query below.
            queryParams.setQueryCount(YnEnum.YES.getValue());
            int total = weworkContactRelationMapper.queryContactRelationCount(queryParams);
            timer.stop();
            params.getPageDto().setCount(total);
        }
        // 2. 查询list
        queryParams.setQueryCount(YnEnum.NO.getValue());
        // Resetting the count flag to NO just above makes this call return rows instead of a
        // count; without that reset the list query would still carry the YES flag from the count
        // step.
        timer.start("queryContactRelationList");
        List<ContactRelationDto> list = weworkContactRelationMapper.queryContactRelationList(queryParams);
        timer.stop();
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        // 3. 查询员工, 客户信息
        List<String> weworkUserIds = list.stream().map(ContactRelationDto::getWeworkUserId).collect(Collectors.toList());
        List<String> contactIds = list.stream().map(ContactRelationDto::getContactId).collect(Collectors.toList());
        // This map is null-checked where it is read, so a null result leaves customerNum unset
        // instead of failing.
        Map<String, String> contactCustomerNumMap = weworkContactMapper.queryContactCustomerNum(corpId, contactIds);
        Map<String, String> weworkUserNameMap = weworkUserService.getWeworkUserNameMap(corpId, weworkUserIds);
        Map<String, List<String>> remarkMobileMap = contactMobileService.getRemarkMobile(bizId, corpId, weworkUserIds, contactIds);
        Map<String, List<WeworkTagDto>> weworkTagMap = contactTagService.getWeworkTagMap(corpId, weworkUserIds, contactIds);
        List<WeworkContactLog> contactLogs = weworkContactLogMapper.queryListByContactIds(corpId, contactIds);
        // Logs grouped by contact; the row loop narrows a contact's logs to the row's staff number
        // and takes the plan of the first match.
        Map<String, List<WeworkContactLog>> contactLogMap = contactLogs.stream().collect(Collectors.groupingBy(WeworkContactLog::getContactId));
        // Stays null when there are no logs or no plan ids, and rows then get no plan fields.
        Map<Long, MarketingPlan> planIdMap = null;
        if (CollectionUtils.isNotEmpty(contactLogs)) {
            Set<Long> planIds = contactLogs.stream().map(WeworkContactLog::getPlanId).collect(Collectors.toSet());
            log.info("queryDelExternalCount planIds:{}", planIds);
            if (CollectionUtils.isNotEmpty(planIds)) {
                List<MarketingPlan> planList = marketingPlanMapper.queryByIds(corpId, planIds);
                // toMap throws IllegalStateException if two plans share an id; rows look plans up
                // by the log's planId.
                planIdMap = planList.stream().collect(Collectors.toMap(MarketingPlan::getId, Function.identity()));
            }
        }
        log.info("queryDelExternalCount planIdMap:{}", planIdMap);
        List<ContactRelationListDto> result = Lists.newArrayList();
        // Read once per call; when true, both remark and customer mobiles of every row go through
        // MobileUtils.encryptMobile before being set.
        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
        // 4. 查询客户阶段信息
        Map<String, String> weworkUserNumMap = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds);
        List<WeworkContactStage> contactStages = weworkContactStageMapper
                .queryContactStageList(corpId, weworkUserNumMap.values(), contactIds);
        // Key is staff number concatenated with contact id, e.g. number N1 and contact C9 give
        // N1C9; the row lookup builds the same string. A second stage for the same pair would make
        // toMap throw.
        Map<String, WeworkContactStage> contactStageMap = contactStages.stream()
                .collect(Collectors.toMap(it -> it.getWeworkUserNum() + it.getContactId(), Function.identity()));
        // 5. 获取企业微信联系人信息
        List<WeworkContact> weworkContactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        // One entry per contact id; contacts that appear in several relations on the page share
        // the same WeworkContact.
        Map<String, WeworkContact> weworkContactMap = weworkContactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));

        timer.start("build result");
        for (ContactRelationDto contactRelationDto : list) {
            ContactRelationListDto relationListDto = new ContactRelationListDto();
            String weworkUserId = contactRelationDto.getWeworkUserId();
            // The row exposes the staff number, not the raw staff id, as its weworkUserId; it is
            // null when the staff id has no number mapping.
            String weworkUserNum = weworkUserNumMap.get(contactRelationDto.getWeworkUserId());
            relationListDto.setId(contactRelationDto.getNum());
            relationListDto.setBizId(bizId);
            relationListDto.setContactId(contactRelationDto.getContactId());
            relationListDto.setWeworkUserId(weworkUserNum);
            relationListDto.setAddTime(contactRelationDto.getAddTime());
            relationListDto.setAddWay(contactRelationDto.getAddWay());
            // Unrecognised add-way codes fall back to the UNKNOWN description while the raw code
            // is still returned.
            String addWayDesc = AddWayType.UNKNOWN.getDesc();
            if (AddWayType.getType(contactRelationDto.getAddWay()) != null) {
                addWayDesc = AddWayType.getType(contactRelationDto.getAddWay()).getDesc();
            }
            relationListDto.setAddWayDesc(addWayDesc);

            if (contactLogMap.containsKey(contactRelationDto.getContactId())) {
                List<WeworkContactLog> contactLogList = contactLogMap.get(contactRelationDto.getContactId());
                // Only logs of this row's staff member count: for contact C with logs from staff
                // N1 and N2, an N2 row uses the first N2 log, first as returned by the mapper.
                List<WeworkContactLog> memberContactLogList = contactLogList.stream().filter(a -> a.getWeworkUserNum().equals(weworkUserNum)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(memberContactLogList)) {
                    WeworkContactLog contactLog = memberContactLogList.get(0);
                    Long planId = contactLog.getPlanId();
                    if (planIdMap != null && planId != null) {
                        MarketingPlan plan = planIdMap.get(planId);
                        if (plan != null) {
                            relationListDto.setPlanName(plan.getName());
                            relationListDto.setPlanType(plan.getType());
                            // PlanType.get is dereferenced directly, so every plan type reaching
                            // this line has to resolve to a PlanType constant.
                            relationListDto.setPlanTypeDesc(PlanType.get(plan.getType()).getDesc());
                        }
                    }
                }

            }

            // The nickname is looked up by raw staff id, unlike the stage, channel and follow
            // data, which use the staff number.
            relationListDto.setWeworkUserNickname(weworkUserNameMap.get(weworkUserId));
            relationListDto.setRemarkName(contactRelationDto.getRemark());
            WeworkContact weworkContact = weworkContactMap.get(contactRelationDto.getContactId());
            if (weworkContact != null) {
                relationListDto.setAvatar(weworkContact.getAvatar());
                relationListDto.setNickname(weworkContact.getName());
                relationListDto.setCorpName(weworkContact.getCorpName());
                relationListDto.setType(weworkContact.getType());
            }
            if (Objects.nonNull(contactCustomerNumMap)) {
                String customerNum = contactCustomerNumMap.get(contactRelationDto.getContactId());
                relationListDto.setCustomerNum(customerNum);
            }
            // Same id-plus-contact concatenation that the remark-mobile and tag services key their
            // maps by; a missing key leaves the row's remark mobiles and tags null.
            String key = contactRelationDto.getWeworkUserId() + contactRelationDto.getContactId();
            List<String> remarkMobiles = remarkMobileMap.get(key);
            // Customer mobiles come from the customer center one contact at a time, so each row
            // costs a separate call.
            List<String> customerMobiles = ccCustomerNumService.getMobilesByContactId(bizId, contactRelationDto.getContactId());
            if (mobileEncrypt) {
                MobileUtils.encryptMobile(remarkMobiles);
                MobileUtils.encryptMobile(customerMobiles);
            }
            relationListDto.setRemarkMobiles(remarkMobiles);
            relationListDto.setCustomerMobiles(customerMobiles);
            relationListDto.setWeworkTags(weworkTagMap.get(key));
            // Channel info is looked up per row by staff number and contact; without a match the
            // channel fields stay empty.
            ChannelInfo channelInfo = weworkContactLogMapper.queryChannelInfo(corpId, weworkUserNum, contactRelationDto.getContactId());
            if (channelInfo != null) {
                relationListDto.setChannelId(channelInfo.getChannelId());
                relationListDto.setChannelName(channelInfo.getChannelName());
            }
            WeworkContactStage stageInfo = contactStageMap.get(weworkUserNum + contactRelationDto.getContactId());
            if (stageInfo != null) {
                CustomerStage customerStage = null;
                // Status 0 or 1 shows the current stageId, status 2 shows finalStageId; any other
                // status leaves the stage fields empty.
                if (stageInfo.getStatus() == 1 || stageInfo.getStatus() == 0) {
                    customerStage = customerStageMapper.queryStageByPrimaryKey(stageInfo.getStageId());
                } else if (stageInfo.getStatus() == 2) {
                    customerStage = customerStageMapper.queryStageByPrimaryKey(stageInfo.getFinalStageId());
                }
                if (customerStage != null) {
                    relationListDto.setStageName(customerStage.getStageName());
                    relationListDto.setStageValue(customerStage.getStageValue());
                    relationListDto.setStageType(customerStage.getType());
                }
            }
            // Follow contents for this staff/contact pair; lastFollowTime is taken from the first
            // element as the mapper returns them.
            List<FollowContentInfo> followContentInfos = followRecordMapper.queryFollowContentList(corpId, weworkUserNum, contactRelationDto.getContactId());
            Date lastFollowTime = null;
            List<FollowRecordInfo> followRecordInfos = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(followContentInfos)) {
                lastFollowTime = followContentInfos.get(0).getFollowTime();
                for (FollowContentInfo contentInfo : followContentInfos) {
                    FollowRecordInfo recordInfo = new FollowRecordInfo();
                    // The record is added before parsing, so an entry with a blank param still
                    // appears with only its follow time.
                    followRecordInfos.add(recordInfo);
                    recordInfo.setFollowTime(contentInfo.getFollowTime());
                    if (StringUtils.isBlank(contentInfo.getParam())) {
                        continue;
                    }
                    // param holds a JSON FollowReqDto; only followInfo.remark is copied into the
                    // record.
                    FollowReqDto reqDto = JSON.parseObject(contentInfo.getParam(), FollowReqDto.class);
                    if (reqDto != null) {
                        FollowInfo followInfo = reqDto.getFollowInfo();
                        if (followInfo != null) {
                            recordInfo.setRemark(followInfo.getRemark());
                        }
                    }
                }
            }
            relationListDto.setLastFollowTime(lastFollowTime);
            relationListDto.setIsZombieFans(contactRelationDto.getIsZombieFans());
            relationListDto.setFollowRecords(followRecordInfos);
            result.add(relationListDto);
        }
        timer.stop();
        timer.print();
        return result;
    }

    /**
     * 统计时间范围内管理员工新增的客户数
     */
    @Override
    public CountResult countList(PreviewDto params) {
        log.info("countList: params:{}", params);
        // An unknown timeType makes checkArgument throw IllegalArgumentException; the window runs
        // from the type's start time to the end of today.
        PreviewDto.TimeType timeType = PreviewDto.TimeType.getByType(params.getTimeType());
        Preconditions.checkArgument(timeType != null, "不合法的时间类型");
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        Long userId = currentUser.getId();
        log.info("countList: bizId:{},userId:{},corpId:{}", bizId, userId, corpId);
        Date startTime = timeType.getStartTime();
        Date endTime = timeType.getTodayEndTime();
        // The caller is added to the managed set, so a user with no subordinates still counts
        // their own additions; the set returned by the service is modified in place.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        manageUserIds.add(userId);
        if (StringUtils.isNotBlank(params.getUserId())) {
            Long reqUserId = userMapper.getIdByNum(params.getUserId());
            if (Objects.nonNull(reqUserId)) {
                // A requested user narrows the set to at most that one id: managed {1,2,3} with
                // request 2 gives {2}, request 9 gives {}. An unknown user number empties the set.
                manageUserIds.retainAll(Sets.newHashSet(reqUserId));
            } else {
                manageUserIds = Sets.newHashSet();
            }
        }
        if (StringUtils.isNotBlank(params.getDeptId())) {
            // The department number is expanded through getWeworkOrgId into org nodes; users on
            // those nodes are intersected with the managed set, and finding no nodes empties it.
            List<OrgListRespDto> orgListRespDtos = orgService.selectOrgByNums(Lists.newArrayList(params.getDeptId()), bizId, corpId);
            List<OrgListRespDto> flatOrgListResps = orgService.getWeworkOrgId(orgListRespDtos);
            List<Long> nodeIds = flatOrgListResps.stream().map(OrgListRespDto::getId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(nodeIds)) {
                manageUserIds = Sets.newHashSet();
            } else {
                Set<Long> userIds = userMapper.queryUserIdsByNodeIds(nodeIds, true);
                manageUserIds.retainAll(userIds);
            }
        }
        // Any filter that leaves no users yields a CountResult with default fields instead of
        // querying.
        if (CollectionUtils.isEmpty(manageUserIds)) {
            return new CountResult();
        }
        log.info("countList: bizId:{},userId:{},manageUserIds:{}", bizId, userId, manageUserIds);
        // 确定管理的员工
        Map<Long, String> weworkUserMap = userMapper.queryUserAndWeworkUserMap(manageUserIds);
        Collection<String> weworkUserIds = Optional.ofNullable(weworkUserMap).map(Map::values).orElse(Lists.newArrayList());
        Map<String, String> weworkUserNumsMap = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds);
        if (MapUtils.isEmpty(weworkUserNumsMap)) {
            return new CountResult();
        }
        Collection<String> weworkUserNums = weworkUserNumsMap.values();

        Map<String, Integer> countByWeworkUserNums = weworkContactLogMapper.queryAddExternalStatisticMap(corpId, startTime, endTime, weworkUserNums);
        if (MapUtils.isEmpty(countByWeworkUserNums)) {
            return new CountResult();
        }
        // Per-staff counts are summed as long; e.g. {N1:3, N2:5} gives 8.
        long sum = countByWeworkUserNums.values().stream().mapToLong(Integer::longValue).sum();
        CountResult result = new CountResult();
        result.setTotalCount(sum);
        return result;
    }

    /**
     * Loads one relation with contact profile, mobiles, tags, channel, rooms and owners.
     * params.getWeworkUserId() carries a staff number, resolved here to the staff id. Returns null
     * for null params, no relation, or a deleted contact; throws for a blank contact id or an
     * unknown staff number.
     */
    @Override
    public ContactRelationDetailDto detail(ContactRelationDetailParams params) {
        if (params == null) {
            return null;
        }
        if (StringUtils.isBlank(params.getContactId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户id不能是空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        // Set when the staff account or the found relation is marked deleted; it turns the last
        // argument of the mobile and tag lookups from 0 into null.
        boolean isDimission = false;
        String queryWeworkUserId = null;
        if (StringUtils.isNotEmpty(params.getWeworkUserId())) {
            WeworkUser weworkUser = new WeworkUser();
            weworkUser.setCorpId(corpId);
            weworkUser.setNum(params.getWeworkUserId());
            weworkUser = weworkUserMapper.selectOne(weworkUser);
            if (weworkUser == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "找不到weworkUser, 请检查weworkUserId参数是否正确");
            }
            if (weworkUser.getIsDeleted() == 1) {
                isDimission = true;
            }
            queryWeworkUserId = weworkUser.getWeworkUserId();
        }
        // The first query passes the resolved staff id, which is null when no staff number was
        // given, together with YES as the last argument.
        WeworkContactRelation contactRelation = weworkContactRelationMapper.queryWeworkContactDetail(corpId, queryWeworkUserId, params.getContactId(), YnEnum.YES.getValue());
        if (contactRelation == null) {
            // Retries only when a staff member was named, passing both staff id and flag as null,
            // so the retry is not tied to the named staff member.
            if (StringUtils.isNotEmpty(queryWeworkUserId)) {
                contactRelation = weworkContactRelationMapper.queryWeworkContactDetail(corpId, null, params.getContactId(), null);
            }
            if (contactRelation == null) {
                return null;
            }
        }
        // Checked only when a staff member was named; with no staff filter a deleted relation does
        // not mark the result as departed.
        if (queryWeworkUserId != null && contactRelation.getIsDeleted() == 1) {
            isDimission = true;
        }
        WeworkContact weworkContact = new WeworkContact();
        weworkContact.setCorpId(corpId);
        weworkContact.setContactId(contactRelation.getContactId());
        // Only a contact with isDeleted 0 is loaded; otherwise the whole detail is null.
        weworkContact.setIsDeleted(0);
        weworkContact = weworkContactMapper.selectOne(weworkContact);
        if (weworkContact == null) {
            return null;
        }
        String weworkUserId = contactRelation.getWeworkUserId();
        String contactId = contactRelation.getContactId();
        ContactRelationDetailDto result = new ContactRelationDetailDto();
        result.setId(contactRelation.getNum());

        // The number comes from the relation's own staff id, which after the fallback query can
        // differ from the requested one.
        String weweorkUserNum = weworkUserService.getWeworkUserNumById(corpId, contactRelation.getWeworkUserId());
        result.setWeworkUserId(weweorkUserNum);
        result.setContactId(contactRelation.getContactId());
        result.setNickname(weworkContact.getName());
        result.setSex(weworkContact.getGender());
        result.setRemarkName(contactRelation.getRemark());
        result.setType(weworkContact.getType());
        result.setCorpName(weworkContact.getCorpName());
        result.setAvatar(weworkContact.getAvatar());
        result.setRegion(contactRelation.getRegion());
        result.setIsDeleted(contactRelation.getIsDeleted());
        result.setIsZombieFans(contactRelation.getIsZombieFans());

        // Last argument is null for a departed staff member and 0 otherwise; the tag lookup below
        // follows the same rule.
        List<String> remarkMobiles = contactMobileService.getRemarkMobile(corpId, weworkUserId, contactId,
                isDimission ? null : 0);
        result.setRemarkMobiles(remarkMobiles);
        List<String> customerMobiles = ccCustomerNumService.getMobilesByContactId(bizId, contactId);
        result.setCustomerMobiles(customerMobiles);
        List<WeworkTagDto> weworkTags = contactTagService.getWeworkTags(corpId, weworkUserId, contactId,
                isDimission ? null : 0);
        result.setWeworkTags(weworkTags);
        ChannelInfo channelInfo = weworkContactLogMapper.queryChannelInfo(corpId, weweorkUserNum, contactId);
        if (channelInfo != null) {
            result.setChannelId(channelInfo.getChannelId());
            result.setChannelName(channelInfo.getChannelName());
        }
        result.setDesc(contactRelation.getDescription());
        String addWayDesc = AddWayType.UNKNOWN.getDesc();
        if (AddWayType.getType(contactRelation.getAddWay()) != null) {
            addWayDesc = AddWayType.getType(contactRelation.getAddWay()).getDesc();
        }
        result.setAddWay(contactRelation.getAddWay());
        result.setAddWayDesc(addWayDesc);
        result.setWeworkRooms(contactService.queryContactAtRooms(corpId, contactId));
        // Owners are listed with the requested staff id, which is null when none was named.
        result.setWeworkUsers(contactService.queryContactOwnerWeworkUser(corpId, contactId,queryWeworkUserId));
        return result;
    }

    /**
     * Returns relations for the visible staff range, filtered like list but without
     * customer-mobile search, in a single mapper call; empty when the range is empty.
     */
    @Override
    public List<WeworkUserContactDto> queryWeworkContactRelationList(ContactRelationListParams params) {
        Set<String> weworkUserIdSet = getWeworkUserIdRange(params);
        if (CollectionUtils.isEmpty(weworkUserIdSet)) {
            return Lists.newArrayList();
        }
        // 根据渠道码查询渠道id
        Long channelId = null;
        if (StringUtils.isNotBlank(params.getChannelId())) {
            // A channel number that matches nothing leaves channelId null in the query params;
            // with several matches the first id is used.
            List<Long> channelIds = channelMapper.queryChannelIdByNum(Lists.newArrayList(params.getChannelId()));
            if (CollectionUtils.isNotEmpty(channelIds)) {
                channelId = channelIds.get(0);
            }
        }
        // 获取跟进时间范围
        String followTimeStr = null;
        if (params.getFollowTime() != null) {
            // Formatted to a yyyy-MM-dd string so buildQueryParams can widen it to that whole day.
            followTimeStr = DateUtil.dateToDateString(params.getFollowTime(), "yyyy-MM-dd");
        }
        ContactRelationParams queryParams = buildQueryParams(params, channelId, followTimeStr, weworkUserIdSet, null);
        return weworkContactRelationMapper.queryContactRelations(queryParams);
    }

    /**
     * Resolves which staff ids the caller may see. The base is the managed set, or only the
     * caller's own staff id when isOnlyMe is set. Explicit staff numbers, a number list and
     * departments with all their descendants are merged into one union and intersected with the
     * base. E.g. base {a,b,c}, number to b, departments to {c,d}: union {b,c,d}, result {b,c}.
     */
    private Set<String> getWeworkUserIdRange(ContactRelationListParams params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (params == null) {
            // A null params object is replaced with a fresh one so the getters below can be
            // called.
            params = new ContactRelationListParams();
        }
        // 1 权限范围内管理的所有员工, 默认权限范围内的所有数据
        Set<String> weworkUserIdSet = weworkUserService.queryCurManagerWeworkUser();
        if (params.getIsOnlyMe()) {
            // 如果是查看自己数据, 忽略其他参数
            String ownerWeworkUserId = userMapper.queryWeworkUserIdOfUser(userInfo.getId());
            // Clearing the set returned by queryCurManagerWeworkUser and adding only the caller's
            // own id is what limits the range to the caller.
            weworkUserIdSet.clear();
            weworkUserIdSet.add(ownerWeworkUserId);
        }

        Set<String> weworkUserIdsByParams = new HashSet<>();
        if (StringUtils.isNotBlank(params.getWeworkUserId())) {
            String weworkUserId = weworkUserService.getWeworkUserIdByNum(params.getWeworkUserId());
            weworkUserIdsByParams.add(weworkUserId);
        }
        if (CollectionUtils.isNotEmpty(params.getWeworkUserIds())) {
            Map<String, String> weworkUserNumAndWeworkUserIdMap = weworkUserService.getWeworkUserIdMapByNums(params.getWeworkUserIds());
            Collection<String> weworkUserIdByParams = weworkUserNumAndWeworkUserIdMap.values();
            weworkUserIdsByParams.addAll(weworkUserIdByParams);
        }
        if (CollectionUtils.isNotEmpty(params.getDeptIds())) {
            // 包含所有子部门
            Set<Long> subOrgIds = nodeService.getPosterityIds(params.getDeptIds(), userInfo.getBizId());
            // node -> 部门
            Set<Integer> deptIds = orgService.getDepartmentIds(subOrgIds);
            // Department filtering goes org nodes, then descendant nodes, then department ids,
            // then staff ids in those departments.
            Set<String> weworkUserIdByDeptParams = weworkDepartmentUserMapper.selectWeworkUserId(userInfo.getCorpId(), deptIds);
            weworkUserIdsByParams.addAll(weworkUserIdByDeptParams);
        }
        // 2. 如果有指定范围, 需要根据内管理范围求交集
        if (StringUtils.isNotBlank(params.getWeworkUserId()) || CollectionUtils.isNotEmpty(params.getWeworkUserIds())
                || CollectionUtils.isNotEmpty(params.getDeptIds())) {
            // The test is on which filters were supplied, not on what they resolved to, so a
            // supplied filter that resolves to no staff ids still intersects and empties the
            // result.
            weworkUserIdSet.retainAll(weworkUserIdsByParams);
            if (CollectionUtils.isEmpty(weworkUserIdSet)) {
                log.info("getWeworkUserIdRange,根据管理权限与员工部门筛选结果求交集为空");
                return Collections.emptySet();
            }
        }
        return weworkUserIdSet;
    }

    /**
     * Copies the request filters plus the resolved channel, follow day, staff range and customer
     * number into the mapper params, taking bizId and corpId from the current login.
     */
    private ContactRelationParams buildQueryParams(ContactRelationListParams params, Long channelId, String followTimeStr, Set<String> weworkUserIdSet, String customerNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // 根据参数与权限范围构建查询参数
        ContactRelationParams queryParams = new ContactRelationParams();
        queryParams.setBizId(userInfo.getBizId());
        queryParams.setCorpId(userInfo.getCorpId());
        queryParams.setAddTimeStart(params.getAddTimeStart());
        queryParams.setAddTimeEnd(params.getAddTimeEnd());
        queryParams.setAddWay(params.getAddWay());
        queryParams.setChannelId(channelId);
        if (followTimeStr != null) {
            // The day string is widened to the start and end timestamps of that calendar day, so
            // any follow time on the requested day falls inside the range.
            queryParams.setFollowTimeStart(new Date(DateUtil.getTheDateBegin(followTimeStr)));
            queryParams.setFollowTimeEnd(new Date(DateUtil.getTheDateEnd(followTimeStr)));
        }
        queryParams.setManagerWeworkUserIds(weworkUserIdSet);
        queryParams.setMobile(params.getMobile());
        queryParams.setCustomerNum(customerNum);
        queryParams.setQuery(params.getQuery());
        queryParams.setIsZombieFans(params.getIsZombieFans());
        // The stage filter is set only when the stage id exists, with the stage's type passed
        // alongside it; an unknown stage id leaves both stage fields unset.
        if (params.getStageId() != null) {
            CustomerStage customerStage = customerStageMapper.queryStageByPrimaryKey(params.getStageId());
            if (customerStage != null) {
                queryParams.setStageType(customerStage.getType());
                queryParams.setStageId(params.getStageId());
            }
        }
        queryParams.setWeworkTagIds(params.getWeworkTagIds());
        queryParams.setPageDto(params.getPageDto());
        // UI sort words map to SQL order keywords, descend to desc and ascend to asc; any other
        // value leaves sortOrder unset.
        if ("descend".equals(params.getSortOrder())) {
            queryParams.setSortOrder("desc");
        } else if ("ascend".equals(params.getSortOrder())) {
            queryParams.setSortOrder("asc");
        }
        return queryParams;
    }

    /**
     * True when the relation mapper counts at least one row for this corp, staff id and contact.
     */
    @Override
    public boolean isExternalUserRelation(String corpId, String weworkUserId, String contactId) {
        int count = weworkContactRelationMapper.queryExternalUserRelation(corpId, weworkUserId, contactId);
        return count > 0;
    }

    /**
     * 查询跟进人客户列表
     */
    @Override
    public List<UserContactInfo> queryContactInfo(ContactQueryDto queryDto) {
        log.info("queryContactInfo with req={}", queryDto);
        // A null request fails with IllegalArgumentException, then validate() runs the DTO's own
        // checks before the query.
        Preconditions.checkArgument(queryDto != null, "queryDto 不能为空");
        queryDto.validate();
        return weworkContactRelationMapper.queryByWeworkUserIdAndQuery(queryDto.getUseAgent(), queryDto.getCorpId(),
                queryDto.getBizId(), queryDto.getWeworkUserId(), queryDto.getQuery(), queryDto.getContactIds());
    }

    /**
     * 以客户关系查询剩余关系
     *
     * @param onlyVip 查询是否仅vip
     */
    @Override
    public List<ContactWeworkPair> queryRemain(String corpId, Set<ContactWeworkPair> contactWeworkPairs,
                                               Integer onlyVip) {
        if (CollectionUtils.isEmpty(contactWeworkPairs)) {
            return Lists.newArrayList();
        }
        List<ContactWeworkPair> result = Lists.newArrayList();
        // Pairs are queried in chunks of 50: 120 pairs give chunks of 50, 50 and 20, i.e. three
        // queries, with results appended in chunk order. Chunk membership follows the set's
        // iteration order.
        List<List<ContactWeworkPair>> partition = Lists.partition(Lists.newArrayList(contactWeworkPairs), 50);
        for (List<ContactWeworkPair> weworkPairs : partition) {
            List<ContactWeworkPair> temList = weworkContactRelationMapper.queryRemainRelation(corpId, weworkPairs,
                    onlyVip);
            result.addAll(temList);
        }
        return result;
    }

    /**
     * Returns the mapper params for an export request, inside a transaction. Null params write an
     * ExportTask with status 2 and an error message through updateByPrimaryKeySelective and return
     * null. Null is also returned when the visible staff range is empty or a customer-mobile
     * search finds nothing.
     */
    @Override
    @Transactional
    public ContactRelationParams startExportTask(ContactRelationListParams params) {
        log.info("export task params: {}", params);
        if (params == null) {
            ExportTask update = new ExportTask();
            update.setErrorMsg("参数为空");
            update.setUpdateTime(new Date());
            update.setStatus(2);
            exportTaskMapper.updateByPrimaryKeySelective(update);
            return null;
        }
        ContactRelationParams queryParam = convertReqParamToQueryParam(params);
        log.info("queryParams: {}", queryParam);
        return queryParam;
    }

    /**
     * Shared by list and startExportTask. Returns null when params are null, the visible staff
     * range is empty, or a customer mobile maps to no customer number; throws BusinessException
     * when no user is logged in. Otherwise hands the resolved channel, follow day, range and
     * customer number to buildQueryParams.
     */
    public ContactRelationParams convertReqParamToQueryParam(ContactRelationListParams params) {
        log.info("list params: {}", params);
        if (params == null) {
            return null;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null) {
            throw new com.syrizo.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户信息不能为空");
        }
        Long bizId = userInfo.getBizId();
        StopWatchDto timer = new StopWatchDto("contact list", true, log);
        // 查询员工的范围
        timer.start("getWeworkUserIdRange");
        Set<String> weworkUserIdSet = getWeworkUserIdRange(params);
        timer.stop();
        if (CollectionUtils.isEmpty(weworkUserIdSet)) {
            return null;
        }
        // 根据渠道码查询渠道id
        Long channelId = null;
        if (StringUtils.isNotBlank(params.getChannelId())) {
            List<Long> channelIds = channelMapper.queryChannelIdByNum(Lists.newArrayList(params.getChannelId()));
            if (CollectionUtils.isNotEmpty(channelIds)) {
                channelId = channelIds.get(0);
            }
        }
        // 获取跟进时间范围
        String followTimeStr = null;
        if (params.getFollowTime() != null) {
            followTimeStr = DateUtil.dateToDateString(params.getFollowTime(), "yyyy-MM-dd");
        }
        String customerNumQuery = null;
        // 根据手机号搜索
        if (StringUtils.isNotBlank(params.getCustomerMobile())) {
            // The mobile is turned into a customer number that the relation query filters on; a
            // mobile with no customer cannot match anything, hence the null return.
            customerNumQuery = ccCustomerNumService.getContactCustomerNumByMobile(bizId, params.getCustomerMobile());
            if (StringUtils.isBlank(customerNumQuery)) {
                return null;
            }
        }
        return buildQueryParams(params, channelId, followTimeStr, weworkUserIdSet, customerNumQuery);
    }

    /**
     * Collects one phone per selected relation from the staff's remark mobiles and stores the
     * name/phone list in the phone cache, returning its batch result. Filtering mirrors
     * convertReqParamToQueryParam. Null comes back for null params, an empty range, an unmatched
     * customer mobile or no matching relations.
     */
    @Override
    public BatchPhoneDto contactPhoneBatchId(ContactPhoneIdParam params) {
        log.info("list params: {}", params);
        if (params == null) {
            return null;
        }
        // isSelectAll must be present; below it decides between taking every matching row and only
        // those whose relation num is in params.getIds().
        Preconditions.checkArgument(params.getIsSelectAll() != null, "是否全选不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null) {
            throw new com.syrizo.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户信息不能为空");
        }
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        StopWatchDto timer = new StopWatchDto("contact list", true, log);
        // 查询员工的范围
        timer.start("getWeworkUserIdRange");
        Set<String> weworkUserIdSet = getWeworkUserIdRange(params);
        timer.stop();
        if (CollectionUtils.isEmpty(weworkUserIdSet)) {
            return null;
        }
        // 根据渠道码查询渠道id
        Long channelId = null;
        if (StringUtils.isNotBlank(params.getChannelId())) {
            List<Long> channelIds = channelMapper.queryChannelIdByNum(Lists.newArrayList(params.getChannelId()));
            if (CollectionUtils.isNotEmpty(channelIds)) {
                channelId = channelIds.get(0);
            }
        }
        // 获取跟进时间范围
        String followTimeStr = null;
        if (params.getFollowTime() != null) {
            followTimeStr = DateUtil.dateToDateString(params.getFollowTime(), "yyyy-MM-dd");
        }
        String customerNumQuery = null;
        // 根据手机号搜索
        if (StringUtils.isNotBlank(params.getCustomerMobile())) {
            customerNumQuery = ccCustomerNumService.getContactCustomerNumByMobile(bizId, params.getCustomerMobile());
            if (StringUtils.isBlank(customerNumQuery)) {
                return null;
            }
        }

        ContactRelationParams queryParams = buildQueryParams(params, channelId, followTimeStr, weworkUserIdSet, customerNumQuery);
        // Paging is cleared so the selection sees every matching relation, not only the current
        // page.
        queryParams.setPageDto(null);

        // 2. 查询list
        timer.start("queryContactRelationList");
        List<ContactRelationDto> list = weworkContactRelationMapper.queryContactRelationList(queryParams);
        timer.stop();
        log.info("contactPhoneBatchId list size: {}", list.size());
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        List<String> relationIds = list.stream().map(ContactRelationDto::getNum).collect(Collectors.toList());
        log.info("contactPhoneBatchId relationIds: {}", relationIds);
        // 3. 查询员工, 客户信息
        List<String> weworkUserIds = list.stream().map(ContactRelationDto::getWeworkUserId).collect(Collectors.toList());
        List<String> contactIds = list.stream().map(ContactRelationDto::getContactId).collect(Collectors.toList());
        Map<String, List<String>> remarkMobileMap = contactMobileService.getRemarkMobile(bizId, corpId, weworkUserIds, contactIds);
        // 获取企业微信联系人信息
        List<WeworkContact> weworkContactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        Map<String, WeworkContact> weworkContactMap = weworkContactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));
        // 根据勾选的关系Id过滤
        List<ContactRelationDto> relationList = Lists.newArrayList();
        // isSelectAll 0 keeps only rows whose num appears in ids, and none if ids is empty; any
        // other value keeps all rows. E.g. rows R1, R2, R3 with ids [R2] give [R2].
        if (params.getIsSelectAll() == 0) {
            if (CollectionUtils.isNotEmpty(params.getIds())) {
                for (ContactRelationDto relationDto : list) {
                    if (params.getIds().contains(relationDto.getNum())) {
                        relationList.add(relationDto);
                    }
                }
            }
        } else {
            relationList = list;
        }

        log.info("contactPhoneBatchId relationList size: {}", relationList.size());
        List<CustomerDto> customers = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(relationList)) {
            for (ContactRelationDto relationDto : relationList) {
                CustomerDto dto = new CustomerDto();
                // Remark mobiles are keyed by staff id plus contact id, matching the
                // getRemarkMobile map; only the first mobile is used and relations without one are
                // skipped.
                String key = relationDto.getWeworkUserId() + relationDto.getContactId();
                List<String> mobiles = remarkMobileMap.get(key);
                // 过滤手机号为空的关系
                if (CollectionUtils.isNotEmpty(mobiles)) {
                    String phone = mobiles.get(0);
                    dto.setPhone(phone);
                    WeworkContact weworkContact = weworkContactMap.get(relationDto.getContactId());
                    String name = relationDto.getRemark();
                    // The staff's remark name wins; an empty remark falls back to the contact's
                    // own name, and stays as it is when the contact record is missing.
                    dto.setName(StringUtils.isEmpty(name) && weworkContact != null ? weworkContact.getName() : name);
                    customers.add(dto);
                }
            }
        }

        log.info("contactPhoneBatchId customers: {}", customers);
        // customers can be empty here, for instance when every selected relation lacked a mobile;
        // it is still passed to batchIdByCustomer.
        return cachePhoneService.batchIdByCustomer(customers);
    }

    /**
     * Same selection as contactPhoneBatchId, but the phone comes from the customer center's
     * mobiles for each contact instead of the staff's remark mobiles.
     */
    @Override
    public BatchPhoneDto customerPhoneBatchId(ContactPhoneIdParam params) {
        log.info("list params: {}", params);
        if (params == null) {
            return null;
        }
        Preconditions.checkArgument(params.getIsSelectAll() != null, "是否全选不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        if (userInfo == null) {
            throw new com.syrizo.common.exception.BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户信息不能为空");
        }
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        StopWatchDto timer = new StopWatchDto("contact list", true, log);
        // 查询员工的范围
        timer.start("getWeworkUserIdRange");
        Set<String> weworkUserIdSet = getWeworkUserIdRange(params);
        timer.stop();
        if (CollectionUtils.isEmpty(weworkUserIdSet)) {
            return null;
        }
        // 根据渠道码查询渠道id
        Long channelId = null;
        if (StringUtils.isNotBlank(params.getChannelId())) {
            List<Long> channelIds = channelMapper.queryChannelIdByNum(Lists.newArrayList(params.getChannelId()));
            if (CollectionUtils.isNotEmpty(channelIds)) {
                channelId = channelIds.get(0);
            }
        }
        // 获取跟进时间范围
        String followTimeStr = null;
        if (params.getFollowTime() != null) {
            followTimeStr = DateUtil.dateToDateString(params.getFollowTime(), "yyyy-MM-dd");
        }
        String customerNumQuery = null;
        // 根据手机号搜索
        if (StringUtils.isNotBlank(params.getCustomerMobile())) {
            customerNumQuery = ccCustomerNumService.getContactCustomerNumByMobile(bizId, params.getCustomerMobile());
            if (StringUtils.isBlank(customerNumQuery)) {
                return null;
            }
        }

        // Clearing paging means every matching relation is loaded before the ids filter is
        // applied.
        ContactRelationParams queryParams = buildQueryParams(params, channelId, followTimeStr, weworkUserIdSet, customerNumQuery);
        queryParams.setPageDto(null);

        // 2. 查询list
        timer.start("queryContactRelationList");
        List<ContactRelationDto> list = weworkContactRelationMapper.queryContactRelationList(queryParams);
        timer.stop();
        log.info("customerPhoneBatchId list size: {}", list.size());
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        List<String> relationIds = list.stream().map(ContactRelationDto::getNum).collect(Collectors.toList());
        log.info("customerPhoneBatchId relationIds: {}", relationIds);
        List<String> contactIds = list.stream().map(ContactRelationDto::getContactId).collect(Collectors.toList());
        // 获取企业微信联系人信息
        List<WeworkContact> weworkContactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
        Map<String, WeworkContact> weworkContactMap = weworkContactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));
        // 根据勾选的关系Id过滤
        List<ContactRelationDto> relationList = Lists.newArrayList();
        // 0 selects by ids; any other isSelectAll value takes every row.
        if (params.getIsSelectAll() == 0) {
            if (CollectionUtils.isNotEmpty(params.getIds())) {
                for (ContactRelationDto relationDto : list) {
                    if (params.getIds().contains(relationDto.getNum())) {
                        relationList.add(relationDto);
                    }
                }
            }
        } else {
            relationList = list;
        }

        log.info("customerPhoneBatchId relationList size: {}", relationList.size());
        List<CustomerDto> customers = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(relationList)) {
            for (ContactRelationDto relationDto : relationList) {
                CustomerDto dto = new CustomerDto();
                // One customer-center call per selected relation; the first mobile is used and
                // contacts without mobiles are skipped.
                List<String> customerMobiles = ccCustomerNumService.getMobilesByContactId(bizId, relationDto.getContactId());
                // 过滤手机号为空的关系
                if (CollectionUtils.isNotEmpty(customerMobiles)) {
                    String phone = customerMobiles.get(0);
                    dto.setPhone(phone);
                    WeworkContact weworkContact = weworkContactMap.get(relationDto.getContactId());
                    String name = relationDto.getRemark();
                    dto.setName(StringUtils.isEmpty(name) && weworkContact != null ? weworkContact.getName() : name);
                    customers.add(dto);
                }
            }
        }

        log.info("customerPhoneBatchId customers: {}", customers);
        return cachePhoneService.batchIdByCustomer(customers);
    }

    @Override
    public List<CustomerDto> phoneByBatchId(ContactPhoneIdParam params) {
        log.info("phoneByBatchId params: {}", params);
        // Reads back the customer list stored under batchId by either batch method; null params or
        // a blank batchId throw IllegalArgumentException.
        Preconditions.checkArgument(params != null, "入参不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getBatchId()), "batchId不能为空");
        return cachePhoneService.getCustomer(params.getBatchId());
    }

    /**
     * 客户详情-通话记录
     */
    @Override
    public List<ContactCallRecordRespDto> callList(ContactRelationListParams params) {
        // Returns call records for the contact's customer mobiles. The contact is mapped to a
        // customer number, and mobile1 and mobile2 from that customer's detail become the phone
        // filter; no mobiles gives an empty list without querying calls.
        if (params == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "参数不能是空");
        }
        String contactId = params.getContactId();
        if (StringUtils.isBlank(contactId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户id不能是空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        log.info("contact callList params:{}, corpId:{}", params, corpId);

        // 根据客户关系查询客户手机号
        String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, contactId, null);
        // The customer number is resolved with null as its third argument; the detail's two mobile
        // fields are the only phones searched.
        CustomerDetailResp resp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
        List<String> mobiles = Lists.newArrayList();
        if (StringUtils.isNotBlank(resp.getMobile1())) {
            mobiles.add(resp.getMobile1());
        }
        if (StringUtils.isNotBlank(resp.getMobile2())) {
            mobiles.add(resp.getMobile2());
        }
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }
        CallRecordQueryParams queryParams = new CallRecordQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setPhones(mobiles);
        queryParams.setPageDto(params.getPageDto());
        // 2. 查询通话记录
        log.info("contact queryList params:{}", params);
        List<CallRecord> records = callRecordMapper.queryList(queryParams);
        List<ContactCallRecordRespDto> resultList = new ArrayList<>();

        // Encryption is on only when the MOBILE_ENCRYPT setting is exactly the string 1; each
        // record is converted with that flag.
        String paramValue = settingService.getSettingDetail(bizId, SettingEnum.MOBILE_ENCRYPT.getName());
        boolean mobileEncrypt = (paramValue != null && paramValue.equals("1"));
        if (!CollectionUtils.isEmpty(records)) {
            for (CallRecord callRecord : records) {
                resultList.add(ContactCallRecordRespDto.from(callRecord, mobileEncrypt));
            }
        }

        // With paging requested, the total comes from a separate count query with the same params,
        // and curPageCount is this page's size.
        if (params.getPageDto() != null) {
            params.getPageDto().setCount(callRecordMapper.queryCount(queryParams));
            params.getPageDto().setCurPageCount(resultList.size());
        }
        return resultList;
    }

}
