/*
 * Backs a customer-acquisition link feature: it creates, edits, deletes and lists links in local
 * tables and through CustomerAcquisitionClient, and follows each link's visitors from click to
 * added friend. Each acquisition row owns either one link row (many-to-one type) or one link per
 * member (one-to-one type), and member and department relation rows are reconciled against the
 * requested sets. getShareUrl hands out a CS_ state and redirect hands out a CA_ state;
 * saveAcquisitionJoinRecord and addFriendCallback read that state back to find the share record.
 * Join records and SMS task details then follow friend-added, friend-removed and chat-status
 * polling events.
 */
package com.syrizo.scrm.acquisition.service.impl;

import cn.mirevo.wework.sdk.api.external.CustomerAcquisitionClient;
import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionContact;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionContactList;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLink;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLinkReq;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLinkResp;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionQuota;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionRange;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.acquisition.dto.AcquisitionDto;
import com.syrizo.scrm.acquisition.dto.CreateLinkReq;
import com.syrizo.scrm.acquisition.dto.LinkDto;
import com.syrizo.scrm.acquisition.dto.LinkFriendDetailReq;
import com.syrizo.scrm.acquisition.dto.LinkFriendDetailResp;
import com.syrizo.scrm.acquisition.dto.LinkLevelReq;
import com.syrizo.scrm.acquisition.dto.LinkListReq;
import com.syrizo.scrm.acquisition.dto.LinkQuotaDto;
import com.syrizo.scrm.acquisition.service.WeworkAcquisitionService;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.WeworkCustomerAcquisitionEvent;
import com.syrizo.scrm.common.enums.AddWeworkStatusEnum;
import com.syrizo.scrm.common.enums.LinkTypeEnum;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.KafkaClientUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.customeracquisition.dto.QueryFriendDetail;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisition;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionClickRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionDept;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionJoinRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionMember;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionClickRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionDeptMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionJoinRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionMemberMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskDetailMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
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
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 获客助手
 */
@Service
public class WeworkAcquisitionServiceImpl implements WeworkAcquisitionService {

    private static final Logger log = LoggerFactory.getLogger(WeworkAcquisitionServiceImpl.class);

    /**
     * Parent acquisition rows: createLink writes one per call. Each holds the shared name, verify
     * flag, remark, welcome JSON and comma-joined tag ids, which the link rows below copy or point
     * to.
     */
    @Autowired
    private WeworkCustomerAcquisitionMapper weworkCustomerAcquisitionMapper;
    @Autowired
    private WeworkCustomerAcquisitionLinkMapper weworkCustomerAcquisitionLinkMapper;
    /**
     * Department and member relation rows tie a link row to the departments and users it covers.
     * saveWeworkAcquisitionLinkDept and saveWeworkAcquisitionLinkMem keep them matched to the
     * latest requested sets.
     */
    @Autowired
    private WeworkCustomerAcquisitionDeptMapper weworkCustomerAcquisitionDeptMapper;
    @Autowired
    private WeworkCustomerAcquisitionMemberMapper weworkCustomerAcquisitionMemberMapper;
    @Autowired
    private WeworkCustomerAcquisitionJoinRecordMapper weworkCustomerAcquisitionJoinRecordMapper;
    /**
     * Remote API client. In createLink, deleteLink and editLink its WeworkException becomes a
     * BusinessException, while linkQuota only logs it.
     */
    @Autowired
    private CustomerAcquisitionClient customerAcquisitionClient;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private IdGen idGen;
    @Resource
    private WeworkCustomerAcquisitionShareRecordMapper weworkCustomerAcquisitionShareRecordMapper;
    @Resource
    private WeworkCustomerAcquisitionClickRecordMapper weworkCustomerAcquisitionClickRecordMapper;
    @Resource
    private WeworkCorpMapper weworkCorpMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private SmsTaskDetailMapper smsTaskDetailMapper;
    @Autowired
    private SettingService settingService;
    @Resource
    private KafkaClientUtils kafkaClientUtils;
    /**
     * Caches redirect's lookup for each share-record number for seven days.
     */
    @Resource
    private StringRedisTemplate stringRedisTemplate;
    @Resource
    private WeworkTagMapper weworkTagMapper;

    /**
     * Processor count, used as the pool's core size and doubled for its maximum. With 4 processors
     * the pool keeps 4 threads and can grow to 8.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * Runs redirect's click bookkeeping off the request thread. Threads beyond the core size start
     * only once the 2048-slot queue is full. When both the queue and the maximum are exhausted,
     * CallerRunsPolicy runs the task on the submitting request thread instead of rejecting it, so
     * the click is still recorded but the redirect waits for it.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size,
            size * 2,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(2048),
            new NamedThreadFactory("weworkAcquisitionService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Kafka topic that addFriendCallback publishes acquisition events to, read from configuration.
     */
    @Value("${kafka.topic.wework_customer_acquisition_event}")
    private String customerAcquisitionTopic;

    /**
     * Query-string prefix appended to a link URL. Its value carries the CA_ or CS_ state that
     * comes back in the friend-added context.
     */
    private static final String CUSTOMER_STATE = "?customer_channel=";

    /**
     * Registers the pool with ThreadPoolMonitorUtils once the bean is built.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(threadPool);
    }


    /**
     * 创建获客链接
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String createLink(CreateLinkReq req) {
        log.info("create link req: {}", req);
        req.validate();
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        // Validation runs before anything is written. The acquisition row is inserted first
        // because every link row built below copies its id.
        WeworkCustomerAcquisition acquisition = createAcquisition(req);

        List<String> weworkUserIds = Lists.newArrayList();
        List<Integer> deptIds = Lists.newArrayList();

        // Request members and departments arrive as numbers, not platform ids. The mappers turn
        // them into platform user ids and department ids, and only the ids the mappers return are
        // used.
        if (CollectionUtils.isNotEmpty(req.getMemberList())) {
            Map<String, String> weworkUserIdMap = weworkUserMapper.queryWeworkUserIdMapByNums(req.getMemberList());
            weworkUserIds.addAll(weworkUserIdMap.values());
        }
        if (CollectionUtils.isNotEmpty(req.getDeptList())) {
            Set<Integer> deptIdSet = organizationMapper.queryDepartmentIdsByNum(bizId, req.getDeptList());
            deptIds.addAll(deptIdSet);
        }

        // Many-to-one type: one remote link covers every member and department, and one link row
        // plus its relation rows are saved. The remote call comes before the insert so the
        // returned link id, URL and status are stored with the row. Relation rows are saved after
        // the insert because they reference the link row's id.
        if (req.getLinkType().intValue() == LinkTypeEnum.MANY_TO_LINK.getValue()) {

            WeworkCustomerAcquisitionLink acquisitionLink = buildAcquisitionLink(acquisition);
            createAcquisitionLink(acquisitionLink, weworkUserIds, deptIds);

            weworkCustomerAcquisitionLinkMapper.insert(acquisitionLink);
            saveWeworkAcquisitionLinkDept(acquisitionLink, deptIds);
            saveWeworkAcquisitionLinkMem(acquisitionLink, weworkUserIds);

        } else if (req.getLinkType().intValue() == LinkTypeEnum.ONE_TO_LINK.getValue()) {

            // One-to-one type: departments are expanded to their users and merged with the direct
            // members in a set, so a user picked both ways gets a single link. Example: members a
            // and b plus a department holding b and c yield {a, b, c} and three links. Each link
            // gets one member relation and no department relation.
            Set<String> allWeworkUserIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(weworkUserIds)) {
                allWeworkUserIds.addAll(weworkUserIds);
            }
            if (CollectionUtils.isNotEmpty(deptIds)) {
                Set<String> deptOfUserIds = weworkDepartmentUserMapper.selectWeworkUserId(corpId, deptIds);
                allWeworkUserIds.addAll(deptOfUserIds);
            }

            // Guards the one-to-one case; the many-to-one branch has no such check.
            if (CollectionUtils.isEmpty(allWeworkUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "找不到要创建成员");
            }

            for (String weworkUserId : allWeworkUserIds) {
                WeworkCustomerAcquisitionLink acquisitionLink = buildAcquisitionLink(acquisition);
                createAcquisitionLink(acquisitionLink, Lists.newArrayList(weworkUserId), Lists.newArrayList());
                weworkCustomerAcquisitionLinkMapper.insert(acquisitionLink);
                saveWeworkAcquisitionLinkMem(acquisitionLink, Lists.newArrayList(weworkUserId));
            }

        }

        // Callers get back the acquisition's number, not a database id.
        return acquisition.getNum();
    }

    /**
     * Inserts the parent row for createLink, stamped with the current user's biz id and user id.
     * The welcome object is stored as JSON, which linkList parses back into WelcomeDto. Tags are
     * stored as their ids joined by commas, so tags t1 and t2 become t1,t2; with no tag list the
     * tag column is left unset.
     */
    private WeworkCustomerAcquisition createAcquisition(CreateLinkReq req) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        Long opUserId = LoginUtils.getCurrentUserId();
        Date currTime = new Date();
        WeworkCustomerAcquisition weworkCustomerAcquisition = new WeworkCustomerAcquisition();

        weworkCustomerAcquisition.setBizId(bizId);
        weworkCustomerAcquisition.setNum(idGen.getNum());
        weworkCustomerAcquisition.setLinkType(req.getLinkType());
        weworkCustomerAcquisition.setLinkName(req.getName());
        weworkCustomerAcquisition.setSkipVerify(req.getSkipVerify());
        weworkCustomerAcquisition.setCreateBy(opUserId);
        weworkCustomerAcquisition.setUpdateBy(opUserId);
        weworkCustomerAcquisition.setCreateTime(currTime);
        weworkCustomerAcquisition.setUpdateTime(currTime);
        weworkCustomerAcquisition.setIsDeleted(0);
        weworkCustomerAcquisition.setAddFriendRemark(req.getAddFriendRemark());
        weworkCustomerAcquisition.setWelcomeContent(JSONObject.toJSONString(req.getAddFriendWelcome()));
        if (req.getTags() != null) {
            String tagIds = req.getTags().stream().map(StrIdAndNameDto::getId)
                    .collect(Collectors.joining(","));
            weworkCustomerAcquisition.setTagIds(tagIds);
        }
        weworkCustomerAcquisitionMapper.insert(weworkCustomerAcquisition);
        return weworkCustomerAcquisition;
    }

    /**
     * Builds a link row without saving it, copying the parent's biz id, id, name and verify flag.
     * Status and click count both start at 0. createAcquisitionLink raises status to 1 only when
     * the remote call succeeds, and refreshChatStatus polls only status-1 links.
     */
    private WeworkCustomerAcquisitionLink buildAcquisitionLink(WeworkCustomerAcquisition acquisition) {

        Long opUserId = LoginUtils.getCurrentUserId();
        Date currTime = new Date();
        WeworkCustomerAcquisitionLink weworkCustomerAcquisitionLink = new WeworkCustomerAcquisitionLink();

        weworkCustomerAcquisitionLink.setBizId(acquisition.getBizId());
        weworkCustomerAcquisitionLink.setNum(idGen.getNum());
        weworkCustomerAcquisitionLink.setCustomerAcquisitionId(acquisition.getId());
        weworkCustomerAcquisitionLink.setLinkName(acquisition.getLinkName());
        weworkCustomerAcquisitionLink.setSkipVerify(acquisition.getSkipVerify());
        weworkCustomerAcquisitionLink.setStatus(0);
        weworkCustomerAcquisitionLink.setClickCount(0L);
        weworkCustomerAcquisitionLink.setIsDeleted(0);
        weworkCustomerAcquisitionLink.setCreateBy(opUserId);
        weworkCustomerAcquisitionLink.setUpdateBy(opUserId);
        weworkCustomerAcquisitionLink.setCreateTime(currTime);
        weworkCustomerAcquisitionLink.setUpdateTime(currTime);
        return weworkCustomerAcquisitionLink;
    }

    /**
     * Reconciles the link's department rows with deptIds. Requested ids already stored are kept,
     * new ones are batch-inserted, and stored ones not requested are batch-deleted by row id.
     * Example: stored {1, 2} and requested [2, 3] insert 3, keep 2 and delete 1. New rows take
     * creator and times from the link row, and an empty deptIds deletes every stored row.
     */
    private void saveWeworkAcquisitionLinkDept(WeworkCustomerAcquisitionLink acquisitionLink,
                                               List<Integer> deptIds) {
        List<WeworkCustomerAcquisitionDept> inserts = Lists.newArrayList();
        List<WeworkCustomerAcquisitionDept> existList = weworkCustomerAcquisitionDeptMapper
                .queryLinkRelDeptList(acquisitionLink.getBizId(),
                        acquisitionLink.getCustomerAcquisitionId(),
                        acquisitionLink.getId());
        Map<Integer, WeworkCustomerAcquisitionDept> map = Maps.newHashMap();
        for (WeworkCustomerAcquisitionDept acquisitionDept : existList) {
            map.put(acquisitionDept.getWeworkDepartmentId(), acquisitionDept);
        }
        List<Integer> insertDeptIds = Lists.newArrayList();
        for (Integer deptId : deptIds) {
            // Matching entries leave the map, so whatever remains afterwards is exactly the set of
            // stale rows to delete.
            if (!map.containsKey(deptId)) {
                insertDeptIds.add(deptId);
            } else {
                map.remove(deptId);
            }
        }
        for (Integer insertDeptId : insertDeptIds) {
            WeworkCustomerAcquisitionDept acquisitionDept = new WeworkCustomerAcquisitionDept();
            acquisitionDept.setBizId(acquisitionLink.getBizId());
            acquisitionDept.setNum(idGen.getNum());
            acquisitionDept.setCustomerAcquisitionId(acquisitionLink.getCustomerAcquisitionId());
            acquisitionDept.setCustomerAcquisitionLinkId(acquisitionLink.getId());
            acquisitionDept.setWeworkDepartmentId(insertDeptId);
            acquisitionDept.setCreateBy(acquisitionLink.getCreateBy());
            acquisitionDept.setUpdateBy(acquisitionLink.getUpdateBy());
            acquisitionDept.setCreateTime(acquisitionLink.getCreateTime());
            acquisitionDept.setUpdateTime(acquisitionLink.getUpdateTime());
            acquisitionDept.setIsDeleted(0);
            inserts.add(acquisitionDept);
        }
        if (CollectionUtils.isNotEmpty(inserts)) {
            weworkCustomerAcquisitionDeptMapper.batchInsert(inserts);
        }
        if (MapUtils.isNotEmpty(map)) {
            List<Long> delIds = map.values().stream().map(it -> it.getId()).collect(Collectors.toList());
            weworkCustomerAcquisitionDeptMapper.batchDel(delIds);
        }
    }

    /**
     * Same reconciliation as the department variant, keyed by platform user id. For stored {a, b}
     * and requested [b, c], c is inserted, b kept and a deleted.
     */
    private void saveWeworkAcquisitionLinkMem(WeworkCustomerAcquisitionLink acquisitionLink,
                                              List<String> weworkUserIds) {
        List<WeworkCustomerAcquisitionMember> inserts = Lists.newArrayList();
        List<WeworkCustomerAcquisitionMember> existList = weworkCustomerAcquisitionMemberMapper
                .queryLinkRelMemList(acquisitionLink.getBizId(),
                        acquisitionLink.getCustomerAcquisitionId(),
                        acquisitionLink.getId());
        Map<String, WeworkCustomerAcquisitionMember> map = Maps.newHashMap();
        for (WeworkCustomerAcquisitionMember acquisitionMember : existList) {
            map.put(acquisitionMember.getWeworkUserId(), acquisitionMember);
        }
        List<String> insertWeworkUserIds = Lists.newArrayList();
        for (String weworkUserId : weworkUserIds) {
            if (!map.containsKey(weworkUserId)) {
                insertWeworkUserIds.add(weworkUserId);
            } else {
                map.remove(weworkUserId);
            }
        }
        for (String insertWeworkUserId : insertWeworkUserIds) {
            WeworkCustomerAcquisitionMember acquisitionMember = new WeworkCustomerAcquisitionMember();
            acquisitionMember.setBizId(acquisitionLink.getBizId());
            acquisitionMember.setNum(idGen.getNum());
            acquisitionMember.setCustomerAcquisitionId(acquisitionLink.getCustomerAcquisitionId());
            acquisitionMember.setCustomerAcquisitionLinkId(acquisitionLink.getId());
            acquisitionMember.setWeworkUserId(insertWeworkUserId);
            acquisitionMember.setCreateBy(acquisitionLink.getCreateBy());
            acquisitionMember.setUpdateBy(acquisitionLink.getUpdateBy());
            acquisitionMember.setCreateTime(acquisitionLink.getCreateTime());
            acquisitionMember.setUpdateTime(acquisitionLink.getUpdateTime());
            acquisitionMember.setIsDeleted(0);
            inserts.add(acquisitionMember);
        }
        if (CollectionUtils.isNotEmpty(inserts)) {
            weworkCustomerAcquisitionMemberMapper.batchInsert(inserts);
        }
        if (MapUtils.isNotEmpty(map)) {
            List<Long> delIds = map.values().stream().map(it -> it.getId()).collect(Collectors.toList());
            weworkCustomerAcquisitionMemberMapper.batchDel(delIds);
        }
    }

    /**
     * Creates the remote link for the given users and departments and writes its link id and URL
     * back onto the unsaved row. A skipVerify of 1 becomes true; any other value becomes false. A
     * null response or a non-zero error code leaves the row at status 0 with no link id or URL. A
     * WeworkException aborts with a BusinessException, which rolls back the caller's transaction.
     */
    private void createAcquisitionLink(WeworkCustomerAcquisitionLink acquisitionLink,
                                       List<String> weworkUserIds,
                                       List<Integer> deptIds) {
        Long timestamp = System.currentTimeMillis();
        String corpId = LoginUtils.getCurrentUserCorpId();
        CustomerAcquisitionLinkReq req = new CustomerAcquisitionLinkReq();
        req.setLinkName(acquisitionLink.getLinkName());
        req.setSkipVerify(acquisitionLink.getSkipVerify().intValue() == 1);
        CustomerAcquisitionRange range = new CustomerAcquisitionRange();
        range.setUserList(weworkUserIds);
        range.setDepartmentList(deptIds);
        req.setRange(range);
        try {
            CustomerAcquisitionLinkResp linkResp = customerAcquisitionClient.createLink(corpId, req);
            Long endTimestamp = System.currentTimeMillis();
            log.info("request qiwei api cost: {} ms", endTimestamp - timestamp);
            if (linkResp != null && linkResp.getErrCode() == 0) {
                CustomerAcquisitionLink link = linkResp.getLink();
                acquisitionLink.setLinkId(link.getLinkId());
                acquisitionLink.setLinkUrl(link.getUrl());
                acquisitionLink.setStatus(1);
            }
        } catch (WeworkException e) {
            log.error("error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请检查企微接口权限");
        }
    }

    /**
     * 删除获客链接
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLink(String linkId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(linkId), "获客链接id不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Date curTime = new Date();

        // The link is looked up by its number within the current user's biz, so a number from
        // another biz finds nothing and fails the check.
        WeworkCustomerAcquisitionLink acquisitionLink = new WeworkCustomerAcquisitionLink();
        acquisitionLink.setNum(linkId);
        acquisitionLink.setBizId(userInfo.getBizId());
        acquisitionLink = weworkCustomerAcquisitionLinkMapper.selectOne(acquisitionLink);
        Preconditions.checkArgument(acquisitionLink != null, "找不到获客链接");

        // Soft delete: only the flag and audit fields change, through a selective update.
        acquisitionLink.setIsDeleted(1);
        acquisitionLink.setUpdateBy(userInfo.getId());
        acquisitionLink.setUpdateTime(curTime);
        weworkCustomerAcquisitionLinkMapper.updateByPrimaryKeySelective(acquisitionLink);

        // If the query returns no links for the parent acquisition once this one is flagged, the
        // parent is soft-deleted as well. An acquisition therefore goes away together with its
        // last link.
        List<WeworkCustomerAcquisitionLink> linkList = weworkCustomerAcquisitionLinkMapper.queryByAcquisitionIds(
                acquisitionLink.getBizId(), Lists.newArrayList(acquisitionLink.getCustomerAcquisitionId()));
        if (CollectionUtils.isEmpty(linkList)) {
            WeworkCustomerAcquisition acquisition = new WeworkCustomerAcquisition();
            acquisition.setId(acquisitionLink.getCustomerAcquisitionId());
            acquisition.setIsDeleted(1);
            acquisition.setUpdateBy(userInfo.getId());
            acquisition.setUpdateTime(curTime);
            weworkCustomerAcquisitionMapper.updateByPrimaryKeySelective(acquisition);
        }

        // The remote delete runs last. A WeworkException becomes a BusinessException, and
        // rollbackFor rolls back the local soft deletes above with it.
        try {
            customerAcquisitionClient.deleteLink(userInfo.getCorpId(), acquisitionLink.getLinkId());
        } catch (WeworkException e) {
            log.error("error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请检查接口权限");
        }
    }

    /**
     * 编辑获客链接
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editLink(CreateLinkReq req) {
        log.info("edit link req: {}", req);
        // Edits the name, verify flag, remark, welcome, tags and member/department range of one
        // link. Acquisition-level fields are compared first and written to the parent row only
        // when one differs. The link row, the remote link and the relation rows are rewritten when
        // either those fields or the range differ.
        req.validateEdit();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        WeworkCustomerAcquisitionLink acquisitionLink = new WeworkCustomerAcquisitionLink();
        acquisitionLink.setNum(req.getId());
        acquisitionLink.setBizId(userInfo.getBizId());
        acquisitionLink = weworkCustomerAcquisitionLinkMapper.selectOne(acquisitionLink);
        Preconditions.checkArgument(acquisitionLink != null, "找不到获客链接");

        WeworkCustomerAcquisition acquisition = weworkCustomerAcquisitionMapper
                .selectByPrimaryKey(acquisitionLink.getCustomerAcquisitionId());
        // One-to-one links must keep exactly one member and no department, matching how createLink
        // built them.
        if (acquisition.getLinkType().intValue() == LinkTypeEnum.ONE_TO_LINK.getValue()) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(req.getMemberList())
                            && req.getMemberList().size() == 1,
                    "一链一人时候编辑选人是单个成员");
            Preconditions.checkArgument(CollectionUtils.isEmpty(req.getDeptList()),
                    "一链一人的时候编辑不能选部门");
        }

        //更新获客链接主体
        boolean update = false;
        // Name and verify flag are compared against the link row; remark, welcome and tags are
        // compared against the parent acquisition.
        if (!Objects.equals(req.getName(), acquisitionLink.getLinkName())) {
            update = true;
        }
        if (!Objects.equals(req.getSkipVerify(), acquisitionLink.getSkipVerify())) {
            update = true;
        }
        if (!Objects.equals(req.getAddFriendRemark(), acquisition.getAddFriendRemark())) {
            update = true;
        }
        // A null welcome never counts as a change on its own. When another field triggers the
        // update, the welcome column is still rewritten from the request.
        if (req.getAddFriendWelcome() != null
                && !Objects.equals(JSONObject.toJSONString(req.getAddFriendWelcome()),
                acquisition.getWelcomeContent())) {
            update = true;
        }
        // Tags are compared as comma-joined ids, and only when either side has any. Example:
        // request tags t1 and t2 give t1,t2, which differs from a stored t1 and marks an update.
        if (CollectionUtils.isNotEmpty(req.getTags())
                || StringUtils.isNotBlank(acquisition.getTagIds())) {
            String tagIds = CollectionUtils.emptyIfNull(req.getTags()).stream().map(StrIdAndNameDto::getId)
                    .collect(Collectors.joining(","));
            if (!Objects.equals(tagIds, acquisition.getTagIds())) {
                update = true;
            }
        }

        List<String> weworkUserIds = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(req.getMemberList())) {
            Map<String, String> weworkUserIdMap = weworkUserMapper.queryWeworkUserIdMapByNums(req.getMemberList());
            weworkUserIds.addAll(weworkUserIdMap.values());
        }
        List<Integer> deptIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(req.getDeptList())) {
            Set<Integer> deptIdSet = organizationMapper.queryDepartmentIdsByNum(userInfo.getBizId(),
                    req.getDeptList());
            deptIds.addAll(deptIdSet);
        }

        if (update) {
            acquisition.setLinkName(req.getName());
            acquisition.setSkipVerify(req.getSkipVerify());
            acquisition.setUpdateTime(new Date());
            acquisition.setUpdateBy(userInfo.getId());
            acquisition.setAddFriendRemark(req.getAddFriendRemark());
            acquisition.setWelcomeContent(JSONObject.toJSONString(req.getAddFriendWelcome()));
            // Non-empty tags replace the column. Empty tags over a non-blank column set it to an
            // empty string, so the stored ids are cleared.
            if (CollectionUtils.isNotEmpty(req.getTags())) {
                String tagIds = req.getTags().stream().map(StrIdAndNameDto::getId)
                        .collect(Collectors.joining(","));
                acquisition.setTagIds(tagIds);
            } else if (CollectionUtils.isEmpty(req.getTags())
                    && StringUtils.isNotBlank(acquisition.getTagIds())) {
                acquisition.setTagIds("");
            }
            weworkCustomerAcquisitionMapper.updateByPrimaryKeySelective(acquisition);
        }

        // If the acquisition fields already changed, the short-circuit skips diff entirely.
        // Otherwise diff decides from the stored relation rows whether the range moved.
        update = update || diff(acquisitionLink, weworkUserIds, deptIds);
        if (update) {
            acquisitionLink.setLinkName(req.getName());
            acquisitionLink.setSkipVerify(req.getSkipVerify());
            acquisitionLink.setUpdateTime(new Date());
            acquisitionLink.setUpdateBy(userInfo.getId());
            weworkCustomerAcquisitionLinkMapper.updateByPrimaryKeySelective(acquisitionLink);

            // The remote update receives the full new range, not a delta. It runs before the
            // relation rows are reconciled, so a WeworkException leaves those rows untouched and
            // rolls the transaction back.
            CustomerAcquisitionLinkReq linkReq = new CustomerAcquisitionLinkReq();
            linkReq.setLinkId(acquisitionLink.getLinkId());
            linkReq.setLinkName(req.getName());
            linkReq.setSkipVerify(req.getSkipVerify().intValue() == 1);
            CustomerAcquisitionRange range = new CustomerAcquisitionRange();
            range.setUserList(weworkUserIds);
            range.setDepartmentList(deptIds);
            linkReq.setRange(range);
            try {
                customerAcquisitionClient.updateLink(userInfo.getCorpId(), linkReq);
            } catch (WeworkException e) {
                log.error("error: ", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请检查接口权限");
            }
            saveWeworkAcquisitionLinkMem(acquisitionLink, weworkUserIds);
            saveWeworkAcquisitionLinkDept(acquisitionLink, deptIds);
        }
    }

    /**
     * 检测当前的这条链接的成员和部门与保存在在本地的是否有变化
     */
    private boolean diff(WeworkCustomerAcquisitionLink acquisitionLink,
                         List<String> weworkUserIds,
                         List<Integer> deptIds) {

        // Loads the link's stored department and member rows and compares them with the requested
        // ids as collections, ignoring order. It returns false only when both members and
        // departments match. Example: stored members {a, b} against requested [b, a] is no change;
        // against [a] it is a change.
        List<WeworkCustomerAcquisitionDept> deptExistsList = weworkCustomerAcquisitionDeptMapper
                .queryLinkRelDeptList(acquisitionLink.getBizId(),
                        acquisitionLink.getCustomerAcquisitionId(), acquisitionLink.getId());
        List<WeworkCustomerAcquisitionMember> memExistList = weworkCustomerAcquisitionMemberMapper
                .queryLinkRelMemList(acquisitionLink.getBizId(),
                        acquisitionLink.getCustomerAcquisitionId(), acquisitionLink.getId());

        Set<String> existWeworkUserIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(memExistList)) {
            existWeworkUserIds = memExistList.stream().map(WeworkCustomerAcquisitionMember::getWeworkUserId)
                    .collect(Collectors.toSet());
        }

        Set<Integer> existDeptIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(deptExistsList)) {
            existDeptIds = deptExistsList.stream().map(WeworkCustomerAcquisitionDept::getWeworkDepartmentId)
                    .collect(Collectors.toSet());
        }

        if (CollectionUtils.isEqualCollection(weworkUserIds, existWeworkUserIds)
                && CollectionUtils.isEqualCollection(deptIds, existDeptIds)) {
            return false;
        }

        return true;
    }

    /**
     * 获客链接列表
     */
    @Override
    public List<LinkDto> linkList(LinkListReq req) {
        // Returns one page of links for the current biz, optionally filtered by name. Without a
        // pageDto the list stays empty and an empty list comes back. With one, PageHelper pages
        // the query and the total is written back into the request's pageDto. Related data is then
        // loaded in batches for the whole page rather than per link.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        List<WeworkCustomerAcquisitionLink> list = new ArrayList<>();
        if (req.getPageDto() != null) {
            PageDto pageDto = req.getPageDto();
            Page<WeworkCustomerAcquisitionLink> page = PageHelper
                    .startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(() -> weworkCustomerAcquisitionLinkMapper.queryLinkList(bizId, req.getName()));
            // The page total is cast to int for the pageDto count.
            pageDto.setCount((int) page.getTotal());
            list = page.getResult();
        }
        if (CollectionUtils.isEmpty(list)) {
            return Collections.EMPTY_LIST;
        }
        // Ids for the batch lookups: parent ids for the acquisition rows, and link ids for
        // relation rows and add-friend counts.
        Set<Long> acquisitionIds = list.stream().map(it -> it.getCustomerAcquisitionId()).collect(Collectors.toSet());
        Set<Long> acquisitionLinkIds = list.stream().map(it -> it.getId()).collect(Collectors.toSet());
        List<WeworkCustomerAcquisition> acquisitionList = weworkCustomerAcquisitionMapper.queryIds(acquisitionIds);
        Map<Long, WeworkCustomerAcquisition> acquisitionMap = Maps.newHashMap();
        Set<String> tagIdsSet = new HashSet<>();
        // Builds the parent map and gathers every tag id across the page, so tag names come from
        // one query. Blank pieces, such as the empty part of t1,,t2, are skipped.
        for (WeworkCustomerAcquisition acquisition : acquisitionList) {
            acquisitionMap.put(acquisition.getId(), acquisition);
            String tagIds = acquisition.getTagIds();
            if (StringUtils.isBlank(tagIds)) {
                continue;
            }
            String[] split = tagIds.split(",");
            for (String s : split) {
                if (StringUtils.isNotBlank(s)) {
                    tagIdsSet.add(s);
                }
            }
        }

        Map<Long, List<IdName<String>>> deptMap = getAcquisitionLinkDeptInfo(bizId, acquisitionLinkIds);
        Map<Long, List<IdName<String>>> userMap = getAcquisitionLinkMemInfo(bizId, corpId, acquisitionLinkIds);
        Map<Long, Integer> linkAddFriendMap = weworkCustomerAcquisitionJoinRecordMapper
                .queryAcquisitionLinkAddFriendCount(bizId, acquisitionLinkIds);

        Set<Long> userIds = list.stream().map(it -> it.getCreateBy()).collect(Collectors.toSet());
        Map<Long, String> userNameMap = userMapper.queryUserNameByIds(userIds);
        // Stays an empty map when no tags are used, so the lookups below simply miss.
        Map<String,String> tagNameMap= Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(tagIdsSet)) {
            tagNameMap = weworkTagMapper
                    .selectTagIdAndNameByCorpIdAndTagIds(LoginUtils.getCurrentUserCorpId(), tagIdsSet);
        }
        List<LinkDto> result = Lists.newArrayList();
        for (WeworkCustomerAcquisitionLink link : list) {
            LinkDto linkDto = new LinkDto();
            linkDto.setId(link.getNum());
            linkDto.setName(link.getLinkName());
            WeworkCustomerAcquisition acquisition = acquisitionMap.get(link.getCustomerAcquisitionId());
            linkDto.setLinkType(acquisition.getLinkType());
            linkDto.setLinkUrl(link.getLinkUrl());
            linkDto.setClickCount(link.getClickCount());
            // Counts, department lists and member lists come from maps keyed by link id. A link
            // missing from a map gets null rather than zero or an empty list.
            linkDto.setAddFriendCount(linkAddFriendMap.get(link.getId()));
            linkDto.setUpdateTime(link.getUpdateTime());
            linkDto.setSkipVerify(link.getSkipVerify());
            linkDto.setDeptList(deptMap.get(link.getId()));
            linkDto.setMemberList(userMap.get(link.getId()));
            linkDto.setCreateBy(userNameMap.get(link.getCreateBy()));
            linkDto.setAddFriendRemark(acquisition.getAddFriendRemark());

            linkDto.setAddFriendWelcome(
                    JSONObject.parseObject(acquisition.getWelcomeContent(), WelcomeDto.class));
            // Tag ids are turned back into id/name pairs; ids with no name in tagNameMap are left
            // out of the list.
            List<StrIdAndNameDto> tagList = new ArrayList<>();
            String tagIds = acquisition.getTagIds();
            if (StringUtils.isNotBlank(tagIds)) {
                String[] split = tagIds.split(",");
                for (String s : split) {
                    if (StringUtils.isBlank(s)) {
                        continue;
                    }
                    String tagName = tagNameMap.get(s);
                    if (StringUtils.isBlank(tagName)) {
                        continue;
                    }
                    StrIdAndNameDto dto = new StrIdAndNameDto(s, tagName);
                    tagList.add(dto);
                }
            }
            linkDto.setTags(tagList);
            result.add(linkDto);
        }
        return result;
    }

    /**
     * Maps each link id to its departments as organization number and name. Department ids are
     * pooled across links for a single organization query. Ids with no matching organization are
     * skipped, and a link whose list is empty still gets an empty list.
     */
    private Map<Long, List<IdName<String>>> getAcquisitionLinkDeptInfo(Long bizId, Set<Long> acquisitionLinkIds) {
        Map<Long, List<Integer>> linkDeptIdMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(acquisitionLinkIds)) {
            linkDeptIdMap = weworkCustomerAcquisitionDeptMapper.queryLinkRelDeptByAcquisitionIds(bizId,
                    acquisitionLinkIds);
        }
        Set<Integer> deptIds = Sets.newHashSet();
        for (Map.Entry<Long, List<Integer>> entry : linkDeptIdMap.entrySet()) {
            deptIds.addAll(entry.getValue());
        }
        List<Organization> orgList = organizationMapper.queryOrgByDepartmentIds(bizId, deptIds);
        Map<Integer, Organization> deptMap = Maps.newHashMap();
        for (Organization org : orgList) {
            deptMap.put(org.getWeworkDepartmentId(), org);
        }

        Map<Long, List<IdName<String>>> resultMap = Maps.newHashMap();
        for (Map.Entry<Long, List<Integer>> entry : linkDeptIdMap.entrySet()) {
            Long acquisitionLinkId = entry.getKey();
            List<Integer> linkDeptIds = entry.getValue();
            List<IdName<String>> deptNames = Lists.newArrayList();
            resultMap.put(acquisitionLinkId, deptNames);
            if (CollectionUtils.isEmpty(linkDeptIds)) {
                continue;
            }
            for (Integer deptId : linkDeptIds) {
                Organization org = deptMap.get(deptId);
                if (org != null) {
                    IdName<String> idName = new IdName<>();
                    idName.setId(org.getNum());
                    idName.setName(org.getName());
                    deptNames.add(idName);
                }
            }
        }
        return resultMap;
    }

    /**
     * Maps each link id to its members as user number and name, using two lookups over all links'
     * platform user ids. Unlike the department variant, a member missing from either lookup is
     * still listed, with a null id or name. Both lookups are skipped when there are no member ids.
     */
    private Map<Long, List<IdName<String>>> getAcquisitionLinkMemInfo(Long bizId, String corpId,
                                                                      Set<Long> acquisitionLinkIds) {
        Map<Long, List<String>> linkUserIdMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(acquisitionLinkIds)) {
            linkUserIdMap = weworkCustomerAcquisitionMemberMapper.queryLinkRelMemByAcquisitionIds(bizId,
                    acquisitionLinkIds);
        }
        Set<String> weworkUserIds = Sets.newHashSet();
        for (Map.Entry<Long, List<String>> entry : linkUserIdMap.entrySet()) {
            weworkUserIds.addAll(entry.getValue());
        }
        Map<String, String> weworkUserMap = Maps.newHashMap();
        Map<String, String> weworkUserNameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
            weworkUserMap = weworkUserMapper.queryUserNumIdMap(corpId, weworkUserIds);
            weworkUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, weworkUserIds);
        }

        Map<Long, List<IdName<String>>> resultMap = Maps.newHashMap();
        for (Map.Entry<Long, List<String>> entry : linkUserIdMap.entrySet()) {
            Long acquisitionLinkId = entry.getKey();
            List<String> linkUserIds = entry.getValue();
            List<IdName<String>> userNames = Lists.newArrayList();
            resultMap.put(acquisitionLinkId, userNames);
            if (CollectionUtils.isEmpty(linkUserIds)) {
                continue;
            }
            for (String weworkUserId : linkUserIds) {
                IdName<String> idName = new IdName<>();
                idName.setId(weworkUserMap.get(weworkUserId));
                idName.setName(weworkUserNameMap.get(weworkUserId));
                userNames.add(idName);
            }
        }
        return resultMap;
    }

    @Override
    public List<AcquisitionDto> linkListByLevel(LinkLevelReq req) {
        // Builds a two-level tree: acquisitions matching the link type and query at the top, with
        // their links as children. Links are fetched in one query and grouped by parent id. An
        // acquisition with no matching links still appears, with an empty children list.
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        List<WeworkCustomerAcquisition> list = weworkCustomerAcquisitionMapper
                .queryList(bizId, corpId, req.getLinkType(), req.getQuery());
        if (CollectionUtils.isEmpty(list)) {
            return Collections.EMPTY_LIST;
        }
        Set<Long> acquisitionIds = list.stream().map(it -> it.getId()).collect(Collectors.toSet());
        List<WeworkCustomerAcquisitionLink> acquisitionLinks = weworkCustomerAcquisitionLinkMapper
                .queryByAcquisitionLinks(bizId, corpId, acquisitionIds, req.getQuery());
        Map<Long, List<WeworkCustomerAcquisitionLink>> acquisitionLinkMap = Maps.newHashMap();
        Set<Long> acquisitionLinkIds = Sets.newHashSet();
        // Groups links under their parent id while collecting link ids for a single member lookup.
        for (WeworkCustomerAcquisitionLink acquisitionLink : acquisitionLinks) {
            if (acquisitionLinkMap.containsKey(acquisitionLink.getCustomerAcquisitionId())) {
                acquisitionLinkMap.get(acquisitionLink.getCustomerAcquisitionId()).add(acquisitionLink);
            } else {
                acquisitionLinkMap.put(acquisitionLink.getCustomerAcquisitionId(), Lists.newArrayList(acquisitionLink));
            }
            acquisitionLinkIds.add(acquisitionLink.getId());
        }
        Map<Long, List<IdName<String>>> acquisitionLinkMemMap = getAcquisitionLinkMemInfo(bizId, corpId,
                acquisitionLinkIds);
        List<AcquisitionDto> result = Lists.newArrayList();
        for (WeworkCustomerAcquisition acquisition : list) {
            AcquisitionDto dto = new AcquisitionDto();
            dto.setId(acquisition.getNum());
            dto.setName(acquisition.getLinkName());
            List<LinkDto> children = Lists.newArrayList();
            List<WeworkCustomerAcquisitionLink> links = acquisitionLinkMap.get(acquisition.getId());
            if (CollectionUtils.isNotEmpty(links)) {
                for (WeworkCustomerAcquisitionLink link : links) {
                    LinkDto linkDto = new LinkDto();
                    linkDto.setId(link.getNum());
                    linkDto.setName(link.getLinkName());
                    linkDto.setLinkType(acquisition.getLinkType());
                    linkDto.setLinkUrl(link.getLinkUrl());
                    List<IdName<String>> mems = acquisitionLinkMemMap.get(link.getId());

                    // Member fields are set only when the link has members. The first member fills
                    // weworkUserId and weworkUserName, which for a one-to-one link is its only
                    // member.
                    if (CollectionUtils.isNotEmpty(mems)) {
                        linkDto.setWeworkUsers(mems);
                        IdName<String> mem = mems.get(0);
                        linkDto.setWeworkUserId(mem.getId());
                        linkDto.setWeworkUserName(mem.getName());
                    }
                    children.add(linkDto);
                }
            }
            dto.setChildren(children);
            result.add(dto);
        }
        return result;
    }

    /**
     * 获取获客链接的额度
     */
    @Override
    public LinkQuotaDto linkQuota() {
        // Reads total and remaining quota from the remote API. A null or failed response, or a
        // WeworkException, is only logged and yields a LinkQuotaDto with neither value set, so
        // quota errors never fail the call.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        LinkQuotaDto result = new LinkQuotaDto();
        try {
            CustomerAcquisitionQuota quota = customerAcquisitionClient.getQuota(corpId);
            if (quota != null && quota.getErrCode() == 0) {
                result.setTotal(quota.getTotal());
                result.setBalance(quota.getBalance());
            }
        } catch (WeworkException e) {
            log.error("error: ", e);
        }

        return result;
    }


    /**
     * 获取获客链接添加好友的人员明细
     */
    @Override
    public List<LinkFriendDetailResp> linkAddFriendDetail(LinkFriendDetailReq req) {

        // Lists the friends added through one link: contact profile, acquiring member, masked or
        // plain mobile, remark, and whether the friendship still exists. The link is resolved by
        // number within the biz, and the filters go into one QueryFriendDetail. Results are paged
        // by PageHelper when a pageDto is given, and related data is loaded in batches over the
        // returned records.
        req.validate();
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        WeworkCustomerAcquisitionLink acquisitionLink = new WeworkCustomerAcquisitionLink();
        acquisitionLink.setNum(req.getId());
        acquisitionLink.setBizId(bizId);
        acquisitionLink = weworkCustomerAcquisitionLinkMapper.selectOne(acquisitionLink);
        Preconditions.checkArgument(acquisitionLink != null, "找不到获客链接");
        QueryFriendDetail query = new QueryFriendDetail();
        query.setBizId(bizId);
        query.setCorpId(corpId);
        query.setAcquisitionLinkId(acquisitionLink.getId());
        // The member filter arrives as a user number and is turned into a platform user id. When
        // no id is found, an empty string is stored so the filter stays set instead of being null.
        if (StringUtils.isNotEmpty(req.getWeworkUserId())) {
            query.setWeworkUserId(weworkUserMapper.queryWeworkUserIdByNum(req.getWeworkUserId()));
            if (StringUtils.isEmpty(query.getWeworkUserId())) {
                query.setWeworkUserId("");
            }
        }

        query.setName(req.getName());
        query.setChatStatus(req.getChatStatus());
        query.setAddWeworkStatus(req.getAddWeworkStatus());
        query.setMobile(req.getMobile());
        PageDto pageDto = req.getPageDto();
        List<WeworkCustomerAcquisitionJoinRecord> joinRecords = null;
        if (pageDto != null) {
            Page<WeworkCustomerAcquisitionJoinRecord> page = PageHelper
                    .startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(() ->
                            weworkCustomerAcquisitionJoinRecordMapper.queryAddFriendByLinkId(query));
            joinRecords = page.getResult();
            pageDto.setCount((int) page.getTotal());
        } else {
            joinRecords = weworkCustomerAcquisitionJoinRecordMapper.queryAddFriendByLinkId(query);
        }
        if (CollectionUtils.isEmpty(joinRecords)) {
            return Collections.EMPTY_LIST;
        }
        List<LinkFriendDetailResp> result = Lists.newArrayList();
        // Contact profiles for all records are fetched at once and indexed by contact id. A record
        // with no profile leaves avatar, nickname and customer number unset.
        Set<String> contactIds = joinRecords.stream().map(it -> it.getExternalUserid())
                .collect(Collectors.toSet());
        List<WeworkContact> weworkContacts = weworkContactMapper
                .queryWeworkContactList(corpId, contactIds);
        Map<String, WeworkContact> contactMap = Maps.newHashMap();
        for (WeworkContact contact : weworkContacts) {
            contactMap.put(contact.getContactId(), contact);
        }
        Set<String> weworkUserIds = joinRecords.stream().map(it -> it.getWeworkUserId())
                .collect(Collectors.toSet());
        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);
        Map<String, WeworkUser> weworkUserMap = Maps.newHashMap();
        for (WeworkUser weworkUser : weworkUsers) {
            weworkUserMap.put(weworkUser.getWeworkUserId(), weworkUser);
        }

        // Member/contact pairs from the records drive two batch lookups: relations that still
        // exist, and relation remarks.
        List<ContactWeworkPair> weworkPairs = Lists.newArrayList();
        for (WeworkCustomerAcquisitionJoinRecord joinRecord : joinRecords) {
            ContactWeworkPair pair = new ContactWeworkPair(joinRecord.getWeworkUserId(), joinRecord.getExternalUserid());
            weworkPairs.add(pair);
        }
        List<ContactWeworkPair> existRels = weworkContactRelationMapper
                .queryRemainRelation(corpId, weworkPairs, null);
        List<UserContactInfo> userContactInfos = weworkContactRelationMapper
                .queryContactInfoByWeworkUserIdAndNameQuery(corpId, null, weworkPairs);
        Map<String, String> remarkNameMap = Maps.newHashMap();
        for (UserContactInfo contactInfo : userContactInfos) {
            remarkNameMap.put(contactInfo.getWeworkUserId() + "-" + contactInfo.getContactId(),
                    contactInfo.getRemark());
        }
        // Both maps use the key weworkUserId-contactId, the same key built for each record below,
        // e.g. u1-c9.
        Map<String, ContactWeworkPair> relMap = Maps.newHashMap();
        for (ContactWeworkPair pair : existRels) {
            relMap.put(pair.getWeworkUserId() + "-" + pair.getContactId(), pair);
        }

        // Read once per call; when it is on, mobiles pass through MobileUtils.encryptMobile.
        boolean encryptMobile = settingService.getMobileEncrypt(bizId);
        for (WeworkCustomerAcquisitionJoinRecord joinRecord : joinRecords) {
            LinkFriendDetailResp dto = new LinkFriendDetailResp();
            dto.setId(joinRecord.getNum());
            WeworkContact contact = contactMap.get(joinRecord.getExternalUserid());
            if (contact != null) {
                dto.setAvatar(contact.getAvatar());
                dto.setNickname(contact.getName());
                dto.setCustomerNum(contact.getCustomerNum());
            }
            if (encryptMobile) {
                dto.setMobile(MobileUtils.encryptMobile(joinRecord.getMobile()));
            } else {
                dto.setMobile(joinRecord.getMobile());
            }
            dto.setAddFriendTime(joinRecord.getCreateTime());
            WeworkUser weworkUser = weworkUserMap.get(joinRecord.getWeworkUserId());
            if (weworkUser != null) {
                dto.setAcquisitionName(weworkUser.getName());
            }
            String key = joinRecord.getWeworkUserId() + "-" + joinRecord.getExternalUserid();
            // addWeworkStatus is 1 when the pair is among the still-existing relations, otherwise
            // 0.
            ContactWeworkPair pair = relMap.get(key);
            if (pair != null) {
                dto.setAddWeworkStatus(1);
            } else {
                dto.setAddWeworkStatus(0);
            }
            dto.setRemarkName(remarkNameMap.get(key));

            dto.setChatStatus(joinRecord.getChatStatus());
            result.add(dto);
        }

        return result;
    }

    /**
     * 短信获客链接跳转
     */
    @Override
    public void redirect(HttpServletResponse response, String shareRecordNum) {

        // Handles a click on a shared link. It resolves the share-record number to its link,
        // records the click asynchronously, and redirects to the link URL with a CA_ state holding
        // a new click number.
        log.info("redirect,shareRecordNum:{}", shareRecordNum);

        // One cache entry per share-record number. On a miss, the share record and link are read
        // and checked, then the four values are cached for seven days as one underscore-joined
        // string.
        String key = "CA_redirect_" + shareRecordNum;
        String value = stringRedisTemplate.opsForValue().get(key);

        // Each of these is assigned exactly once on either branch. That keeps them effectively
        // final, so the task lambda below can capture them.
        Long linkId;
        Long bizId;
        String linkUrl;
        Long shareRecordId;
        // Cache miss: a missing share record, a missing link or a blank link URL fails the check
        // with an IllegalArgumentException before anything is cached.
        if (StringUtils.isBlank(value)) {
            WeworkCustomerAcquisitionShareRecord select = new WeworkCustomerAcquisitionShareRecord();
            select.setNum(shareRecordNum);
            WeworkCustomerAcquisitionShareRecord shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectOne(select);
            Preconditions.checkArgument(shareRecord != null, "获客链接不存在");

            WeworkCustomerAcquisitionLink acquisitionLink = weworkCustomerAcquisitionLinkMapper
                    .selectByPrimaryKey(shareRecord.getCustomerAcquisitionLinkId());
            Preconditions.checkArgument(acquisitionLink != null, "获客链接不存在");
            Preconditions.checkArgument(StringUtils.isNotBlank(acquisitionLink.getLinkUrl()), "获客链接暂未生成");

            linkId = acquisitionLink.getId();
            bizId = acquisitionLink.getBizId();
            linkUrl = acquisitionLink.getLinkUrl();
            shareRecordId = shareRecord.getId();

            // Example: link id 12, biz id 3, URL U and share record id 45 give 12_3_U_45, which
            // the other branch splits back into indexes 0 to 3.
            value = linkId + "_" + bizId + "_" + linkUrl + "_" + shareRecordId;
            //缓存7天
            stringRedisTemplate.opsForValue().set(key, value, 7, TimeUnit.DAYS);
            log.info("redirect,shareRecordNum:{},set to redis,key:{},value:{}", shareRecordNum, key, value);
        } else {
            log.info("redirect,shareRecordNum:{},get from redis:{}", shareRecordNum, value);
            // Cache hit: the string is split on underscores into link id, biz id, URL and share
            // record id, in that order.
            String[] split = value.split("_");
            linkId = Long.parseLong(split[0]);
            bizId = Long.parseLong(split[1]);
            linkUrl = split[2];
            shareRecordId = Long.parseLong(split[3]);
        }

        // Generated on the request thread so the same number goes into both the async click record
        // and the redirect URL. addFriendCallback and saveAcquisitionJoinRecord later find the
        // click record by this number.
        String clickNumber = idGen.getNum();
        //异步保存点击记录
        threadPool.submit(() -> {
            // The task calls updateCount for the link, inserts the click record, then runs the SMS
            // update. Any failure is caught and logged with the share and click numbers, so it
            // cannot affect the redirect.
            try {
                weworkCustomerAcquisitionLinkMapper.updateCount(linkId);
                Date now = new Date();
                WeworkCustomerAcquisitionClickRecord insert = new WeworkCustomerAcquisitionClickRecord();
                insert.setNum(clickNumber);
                insert.setBizId(bizId);
                insert.setCustomerAcquisitionShareRecordId(shareRecordId);
                insert.setClickTime(now);
                insert.setCreateTime(now);
                insert.setUpdateTime(now);
                weworkCustomerAcquisitionClickRecordMapper.insertSelective(insert);
                // 如果是短信获客链接，那么需要处理短信记录
                handleSmsTaskDetailOpenWeworkAcquisitionLink(shareRecordId);
            } catch (Exception e) {
                log.error("redirect,shareRecordNum:{},clickNumber:{},异步处理异常", shareRecordNum, clickNumber, e);
            }
        });

        // Example: click number N gives linkUrl?customer_channel=CA_N.
        String redirectUrl = linkUrl + CUSTOMER_STATE + "CA_" + clickNumber;
        log.info("redirect,shareRecordNum:{},redirectUrl:{}", shareRecordNum, redirectUrl);

        // A failed sendRedirect is only logged.
        try {
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            log.error("redirect,sendRedirect error", e);
        }
    }

    /**
     * Passes the share record id to updateOpenWeworkAcquisitionLink only when
     * existByCustomerAcquisitionShareRecordId reports a match. A null answer counts as no match.
     */
    private void handleSmsTaskDetailOpenWeworkAcquisitionLink(Long shareRecordId) {
        Boolean exist = smsTaskDetailMapper
                .existByCustomerAcquisitionShareRecordId(shareRecordId);
        if (exist == null || !exist) {
            return;
        }
        log.info("handleSmsTaskDetailOpenWeworkAcquisitionLink,shareRecordId:{}", shareRecordId);
        smsTaskDetailMapper.updateOpenWeworkAcquisitionLink(shareRecordId);
    }

    /**
     * 通过获客链接添加好友后，发送获客事件消息
     */
    @Override
    public void addFriendCallback(ReplyContext ctx) {
        // Publishes a friend-added event for a CA_ state. The click record leads to the share
        // record, whose number, fk type and fk id go into the event. The event also carries the
        // add time, the contact profile if found, the contact id, and the member number and name.
        // The method returns quietly on a blank state or a missing click or share record.
        log.info("addFriendCallback,ctx:{}", ctx);
        String state = ctx.getState();
        if (StringUtils.isBlank(state)) {
            return;
        }
        // The context timestamp is the add time; the current time is used when it is missing.
        Date addFriendTime = ctx.getTimestamp();
        if (addFriendTime == null) {
            addFriendTime = new Date();
        }
        // Removes every CA_ occurrence, so CA_N becomes N. Unlike saveAcquisitionJoinRecord, there
        // is no prefix check here.
        String clickNum = state.replaceAll("CA_", "");
        WeworkCustomerAcquisitionClickRecord select = new WeworkCustomerAcquisitionClickRecord();
        select.setNum(clickNum);
        WeworkCustomerAcquisitionClickRecord acquisitionClickRecord = weworkCustomerAcquisitionClickRecordMapper
                .selectOne(select);
        if (acquisitionClickRecord == null) {
            log.info("acquisitionClickRecord is null");
            return;
        }
        Long shareRecordId = acquisitionClickRecord.getCustomerAcquisitionShareRecordId();
        WeworkCustomerAcquisitionShareRecord acquisitionShareRecord = weworkCustomerAcquisitionShareRecordMapper
                .selectByPrimaryKey(shareRecordId);
        if (acquisitionShareRecord == null) {
            log.info("addFriendCallback,acquisitionShareRecord is null");
            return;
        }
        WeworkCustomerAcquisitionEvent event = new WeworkCustomerAcquisitionEvent();
        // Event type 1 is the only type this class sends.
        event.setEventType(1);
        event.setShareRecordNum(acquisitionShareRecord.getNum());
        event.setFkType(acquisitionShareRecord.getFkType());
        event.setFkId(acquisitionShareRecord.getFkId());
        event.setAddFriendTime(addFriendTime);

        WeworkContact weworkContact = weworkContactMapper
                .queryWeworkContact(ctx.getBizId(), ctx.getCorpId(), ctx.getContactId());
        if (weworkContact != null) {
            event.setGender(weworkContact.getGender());
            event.setNickName(weworkContact.getName());
            event.setAvatar(weworkContact.getAvatar());
            event.setUnionId(weworkContact.getUnionid());
        }
        event.setContactId(ctx.getContactId());
        event.setWeworkUserNum(ctx.getWeworkUserNum());
        event.setWeworkUserName(ctx.getWeworkUserName());
        String data = JSONObject.toJSONString(event);
        log.info("addFriendCallback,sendMessage:{}", data);
        // Serialized with fastjson and sent to the configured topic.
        kafkaClientUtils.sendMessage(customerAcquisitionTopic, data);
    }

    @Override
    public void saveAcquisitionJoinRecord() {
        // Records a friend add made through an acquisition link, using the ReplyContext from
        // ReplyContextUtil. A CA_ state came through redirect and leads through a click record to
        // the share record. A CS_ state came from getShareUrl and names the share record directly.
        ReplyContext ctx = ReplyContextUtil.get();
        // Adds that did not come through an acquisition link stop here, before the state is read.
        if (!ctx.isWeworkCustomerAcquisition()) {
            log.info("not wework customer acquisition");
            return;
        }
        log.info("wework customer acquisition state: {}, weworkUserId: {}, contactId: {}",
                ctx.getState(), ctx.getWeworkUserId(), ctx.getContactId());

        String state = ctx.getState();
        if (StringUtils.isBlank(state)) {
            return;
        }

        Date addFriendTime = ctx.getTimestamp();
        if (addFriendTime == null) {
            addFriendTime = new Date();
        }

        WeworkCustomerAcquisitionShareRecord shareRecord = null;
        WeworkCustomerAcquisitionClickRecord acquisitionClickRecord = null;
        if (state.startsWith("CA_")) {
            String clickNum = state.replaceAll("CA_", "");
            WeworkCustomerAcquisitionClickRecord select = new WeworkCustomerAcquisitionClickRecord();
            select.setNum(clickNum);
            acquisitionClickRecord = weworkCustomerAcquisitionClickRecordMapper
                    .selectOne(select);
            if (acquisitionClickRecord == null) {
                log.info("acquisitionClickRecord is null");
                return;
            }
            Long shareRecordId = acquisitionClickRecord.getCustomerAcquisitionShareRecordId();
            shareRecord = weworkCustomerAcquisitionShareRecordMapper
                    .selectByPrimaryKey(shareRecordId);
        } else if (state.startsWith("CS_")) {
            String shareNum = state.replaceAll("CS_", "");
            WeworkCustomerAcquisitionShareRecord select = new WeworkCustomerAcquisitionShareRecord();
            select.setNum(shareNum);
            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectOne(select);
        }

        // Also reached when the state has neither prefix, because shareRecord is still null then;
        // the method logs and writes nothing.
        if (shareRecord == null) {
            log.warn("acquisition share record is null");
            return;
        }

        // The join record and the earlier-record update both use the link's remote link id, not
        // its row id.
        WeworkCustomerAcquisitionLink acquisitionLink = weworkCustomerAcquisitionLinkMapper
                .selectByPrimaryKey(shareRecord.getCustomerAcquisitionLinkId());
        if (acquisitionLink == null) {
            log.warn("acquisition link is null");
            return;
        }

        String weworkUserId = ctx.getWeworkUserId();
        String contactId = ctx.getContactId();

        //如果已存在好友关系，那么往数据库中插入记录需要将之前老的删除标志位都置成1
        weworkCustomerAcquisitionJoinRecordMapper
                .updateBeforeRecord(ctx.getBizId(), acquisitionLink.getLinkId(), weworkUserId, contactId);

        Date curTime = new Date();
        WeworkCustomerAcquisitionJoinRecord joinRecord = new WeworkCustomerAcquisitionJoinRecord();
        joinRecord.setNum(idGen.getNum());
        joinRecord.setBizId(ctx.getBizId());
        // -1 marks a record that came from a CS_ share, which has no click.
        if (acquisitionClickRecord != null) {
            joinRecord.setAcquisitionClickRecordId(acquisitionClickRecord.getId());
        } else {
            joinRecord.setAcquisitionClickRecordId(-1L);
        }
        joinRecord.setAcquisitionShareRecordId(shareRecord.getId());
        joinRecord.setWeworkUserId(weworkUserId);
        joinRecord.setExternalUserid(contactId);
        joinRecord.setChatStatus(0);
        joinRecord.setState(state);
        joinRecord.setLinkId(acquisitionLink.getLinkId());
        joinRecord.setIsDeleted(0);
        joinRecord.setIsNew(1);
        // The mobile comes from the share record, not from the contact.
        joinRecord.setMobile(shareRecord.getMobile());
        joinRecord.setCreateTime(curTime);
        joinRecord.setUpdateTime(curTime);
        joinRecord.setAddTime(addFriendTime);
        joinRecord.setAddStatus(1);

        weworkCustomerAcquisitionJoinRecordMapper.insert(joinRecord);
        // The join record is already inserted, so a failure updating SMS details is logged and
        // does not undo it.
        try {
            handleSmsTaskDetailAddWeworkFriend(shareRecord.getId(), weworkUserId);
        } catch (Exception e) {
            log.error("saveAcquisitionJoinRecord,handleSmsTaskDetailAddWeworkFriend error", e);
        }
    }

    /**
     * Marks the SMS detail for the share record as added and appends the member to its comma-led
     * id list. Example: blank becomes ,u1, and a later add by u2 gives ,u1,u2. The leading comma
     * lets handleSmsTaskDetailDelWeworkFriend remove ,u1 as a unit. The batch update is keyed by
     * share record id.
     */
    private void handleSmsTaskDetailAddWeworkFriend(Long shareRecordId, String weworkUserId) {
        log.info("handleSmsTaskDetailAddWeworkFriend,shareRecordId:{},weworkUserId:{}", shareRecordId, weworkUserId);
        SmsTaskDetail smsTaskDetail = smsTaskDetailMapper
                .selectByCustomerAcquisitionShareRecordIdLimitOne(shareRecordId);
        if (smsTaskDetail == null) {
            return;
        }
        log.info("handleSmsTaskDetailAddWeworkFriend,shareRecordId:{},weworkUserId:{},smsTaskDetail:{}",
                shareRecordId, weworkUserId, smsTaskDetail);
        SmsTaskDetail update = new SmsTaskDetail();
        update.setCustomerAcquisitionShareRecordId(shareRecordId);
        update.setAddWeworkStatus(AddWeworkStatusEnum.ADD.getValue());
        if (StringUtils.isNotBlank(smsTaskDetail.getAddWeworkUserIds())) {
            update.setAddWeworkUserIds(smsTaskDetail.getAddWeworkUserIds() + "," + weworkUserId);
        } else {
            update.setAddWeworkUserIds("," + weworkUserId);
        }
        smsTaskDetailMapper.batchUpdateAddWeworkStatusAndUserIds(Collections.singletonList(update));
    }

    @Override
    public void updateAcquisitionJoinRecordStatus(DelFollowUser event) {
        // Handles a DelFollowUser event. The corp id maps to a biz id, then the join records get
        // the delete time and the SMS details are cleaned up. Each step has its own try, so a
        // failure in the first still lets the second run. The corp lookup sits outside both, so
        // its exceptions reach the caller.
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();
        String contactId = event.getExternalUserId();

        Long bizId = weworkCorpMapper.getByCorpId(corpId).getBizId();
        try {
            // The event time is in seconds and Date takes milliseconds, so 5 becomes 5000.
            Date delTime = new Date(timestamp * 1000);
            weworkCustomerAcquisitionJoinRecordMapper.updateJoinRecordAddStatus(bizId,
                    weworkUserId, contactId, delTime);
        } catch (Exception e) {
            log.error("error: ", e);
        }
        try {
            handleSmsTaskDetailDelWeworkFriend(bizId, weworkUserId, contactId);
        } catch (Exception e) {
            log.error("updateAcquisitionJoinRecordStatus,handleSmsTaskDetailDelWeworkFriend error", e);
        }
    }

    @Override
    public void updateAcquisitionJoinRecordStatus(DelExternalContact event) {
        // Same two independent steps as the DelFollowUser overload, driven by a DelExternalContact
        // event with the same fields.
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();
        String contactId = event.getExternalUserId();

        Long bizId = weworkCorpMapper.getByCorpId(corpId).getBizId();

        try {
            Date delTime = new Date(timestamp * 1000);
            weworkCustomerAcquisitionJoinRecordMapper.updateJoinRecordAddStatus(bizId,
                    weworkUserId, contactId, delTime);
        } catch (Exception e) {
            log.error("error: ", e);
        }
        try {
            handleSmsTaskDetailDelWeworkFriend(bizId, weworkUserId, contactId);
        } catch (Exception e) {
            log.error("updateAcquisitionJoinRecordStatus,handleSmsTaskDetailDelWeworkFriend error", e);
        }
    }

    /**
     * Finds every join record for the biz, member and contact, collects their share record ids,
     * and updates the recent SMS details for them. Each detail drops ,member from its id list.
     * When nothing is left the status becomes DEL; otherwise the existing status is kept. Example:
     * ,u1,u2 minus u1 gives ,u2 with the status unchanged; ,u1 minus u1 gives an empty string and
     * DEL.
     */
    private void handleSmsTaskDetailDelWeworkFriend(Long bizId, String weworkUserId, String contactId) {
        log.info("handleSmsTaskDetailDelWeworkFriend,bizId:{},weworkUserId:{},contactId:{}", bizId, weworkUserId,
                contactId);
        WeworkCustomerAcquisitionJoinRecord select = new WeworkCustomerAcquisitionJoinRecord();
        select.setBizId(bizId);
        select.setWeworkUserId(weworkUserId);
        select.setExternalUserid(contactId);
        List<WeworkCustomerAcquisitionJoinRecord> joinRecords = weworkCustomerAcquisitionJoinRecordMapper.select(select);
        if (CollectionUtils.isEmpty(joinRecords)) {
            log.info("handleSmsTaskDetailDelWeworkFriend,bizId:{},weworkUserId:{},contactId:{},joinRecords is null",
                    bizId, weworkUserId, contactId);
            return;
        }

        Set<Long> shareRecordIds = joinRecords.stream().map(WeworkCustomerAcquisitionJoinRecord::getAcquisitionShareRecordId)
                .collect(Collectors.toSet());
        List<SmsTaskDetail> smsTaskDetails = smsTaskDetailMapper
                .selectRecentByCustomerAcquisitionShareRecordIds(shareRecordIds);
        if (CollectionUtils.isEmpty(smsTaskDetails)) {
            return;
        }
        List<SmsTaskDetail> updateList = new ArrayList<>();
        for (SmsTaskDetail smsTaskDetail : smsTaskDetails) {
            String addWeworkUserIds = smsTaskDetail.getAddWeworkUserIds();
            String newWeworkUserIds = addWeworkUserIds.replaceAll("," + weworkUserId, "");
            Integer addWeworkStatus = smsTaskDetail.getAddWeworkStatus();
            if (StringUtils.isBlank(newWeworkUserIds)) {
                addWeworkStatus = AddWeworkStatusEnum.DEL.getValue();
            }

            SmsTaskDetail update = new SmsTaskDetail();
            update.setCustomerAcquisitionShareRecordId(smsTaskDetail.getCustomerAcquisitionShareRecordId());
            update.setAddWeworkStatus(addWeworkStatus);
            update.setAddWeworkUserIds(newWeworkUserIds);
            updateList.add(update);

            log.info("handleSmsTaskDetailDelWeworkFriend,bizId:{},weworkUserId:{},contactId:{},smsTaskDetail:{}," +
                    "newWeworkUserIds:{},update:{}", bizId, weworkUserId, contactId, smsTaskDetail.getId(),
                    newWeworkUserIds, update);
        }

        if (CollectionUtils.isNotEmpty(updateList)) {
            smsTaskDetailMapper.batchUpdateAddWeworkStatusAndUserIds(updateList);
        }
    }

    /**
     * 更新聊天状态
     */
    @Override
    public void refreshChatStatus(Long bizId, String corpId) {
        // Pulls each live link's customers from the remote API and marks chatting pairs in the
        // join records.
        if (bizId == null) {
            log.warn("update chat status params bizId is null");
            return;
        }
        WeworkCustomerAcquisitionLink acquisitionLink = new WeworkCustomerAcquisitionLink();
        acquisitionLink.setBizId(bizId);
        acquisitionLink.setIsDeleted(0);
        acquisitionLink.setStatus(1);
        // Only links of this biz that are not deleted and have status 1 (those the remote create
        // succeeded for) are polled; links without a link id are skipped below.
        List<WeworkCustomerAcquisitionLink> linkList = weworkCustomerAcquisitionLinkMapper.select(acquisitionLink);
        for (WeworkCustomerAcquisitionLink link : linkList) {

            if (StringUtils.isNotBlank(link.getLinkId())) {
                String cursor = null;
                // Cursor paging at 1000 per request. It stops on a null response, a non-zero error
                // code, or a blank next cursor.
                do {
                    CustomerAcquisitionContactList linkCustomer = customerAcquisitionClient.getLinkCustomer(
                            corpId, link.getLinkId(), 1000, cursor);
                    if (linkCustomer == null || linkCustomer.getErrCode() != 0) {
                        break;
                    }
                    updateChatStatus(link, linkCustomer.getCustomerList());
                    cursor = linkCustomer.getNextCursor();
                } while (StringUtils.isNotBlank(cursor));
            }
        }
    }

    @Override
    public String getShareUrl(String linkId) {
        // Returns a direct-share URL ending in CS_ plus a share-record number. It reuses the first
        // share record with fk type 0 for the link, or creates one if none exists. Example: share
        // number S gives linkUrl?customer_channel=CS_S, which saveAcquisitionJoinRecord resolves
        // back to the share record. The link is found by its number alone.
        if (StringUtils.isBlank(linkId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "链接id不能为空");
        }
        WeworkCustomerAcquisitionLink link = new WeworkCustomerAcquisitionLink();
        link.setNum(linkId);
        link = weworkCustomerAcquisitionLinkMapper.selectOne(link);
        if (link == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到获客链接");
        }

        WeworkCustomerAcquisitionShareRecord select = new WeworkCustomerAcquisitionShareRecord();
        select.setCustomerAcquisitionLinkId(link.getId());
        select.setFkType(0);
        List<WeworkCustomerAcquisitionShareRecord> list = weworkCustomerAcquisitionShareRecordMapper.select(select);
        if (CollectionUtils.isNotEmpty(list)) {
            String shareNum = list.get(0).getNum();
            return link.getLinkUrl() + CUSTOMER_STATE + "CS_" + shareNum;
        } else {
            WeworkCustomerAcquisitionShareRecord shareRecord = new WeworkCustomerAcquisitionShareRecord();
            Date curTime = new Date();
            shareRecord.setNum(idGen.getNum());
            shareRecord.setBizId(link.getBizId());
            shareRecord.setCustomerAcquisitionLinkId(link.getId());
            shareRecord.setFkType(0);
            shareRecord.setCreateTime(curTime);
            shareRecord.setUpdateTime(curTime);
            shareRecord.setIsDeleted(0);
            weworkCustomerAcquisitionShareRecordMapper.insertSelective(shareRecord);
            return link.getLinkUrl() + CUSTOMER_STATE + "CS_" + shareRecord.getNum();
        }
    }

    /**
     * Collects member/contact pairs whose chat status is 1 into a set keyed user&contact, so a
     * pair repeated on a page updates once. Each pair is split back, e.g. u1&c9 into u1 and c9,
     * and passed to the mapper with the link's biz id, link id and status 1. Pairs with other
     * statuses are never reset here.
     */
    private void updateChatStatus(WeworkCustomerAcquisitionLink link,
                                  List<CustomerAcquisitionContact> customerList) {
        Set<String> set = Sets.newHashSet();
        for (CustomerAcquisitionContact contact : customerList) {
            if (contact.getChatStatus().intValue() == 1) {
                set.add(contact.getUserId() + "&" + contact.getExternalUserId());
            }
        }
        for (String str : set) {
            List<String> list = Splitter.on("&").splitToList(str);
            String weworkUserId = list.get(0);
            String contactId = list.get(1);
            weworkCustomerAcquisitionJoinRecordMapper
                    .updateChatStatus(link.getBizId(), link.getLinkId(), weworkUserId, contactId, 1);
        }
    }
}
