/*
 * Mirrors a corp's external contacts from the external-contact client into local tables (contacts,
 * employee–contact relations, tags, remark mobiles, follow-up stages) and pushes each change to
 * the customer center. A full sync starts in sync, which only checks authorization and queues
 * background tasks. The task then runs fetch: every employee's contact ids are gathered in
 * parallel on the shared pool, and the deduplicated ids are handled in pages by batchSaveContact,
 * which diffs fetched details against stored rows. Single events go through modifyExternalContact,
 * delExternalContact and delFollowUser, which apply the same diff or mark one relation. Every path
 * records distinct-customer counts through addSaveContactDistinctStatisticData.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.ad.common.service.IntoLeadsPoolService;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;
import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactInfo;
import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp;
import cn.mirevo.wework.sdk.entity.external.contact.FollowUser;
import cn.mirevo.wework.sdk.entity.external.contact.Tag;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserIdContactIdDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserIdContactIdPair;
import com.syrizo.scrm.dal.wework.dto.WeworkUserNumContactIdDto;
import com.syrizo.scrm.dal.wework.entity.ContactDistinctStatisticRecord;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.ContactDistinctStatisticRecordMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.DelContactCallbackService;
import com.syrizo.scrm.synctask.service.ExternalContactSyncService;
import com.syrizo.scrm.synctask.service.RemarkMobileSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.dto.RemarkMobileSyncDto;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.utils.CheckContactUtil;
import com.syrizo.scrm.wework.contact.service.ContactCenterService;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.scrm.wework.contact.service.ContactTagSyncService;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * <p>外部联系人同步服务impl</p>
 *
 */
@Service
public class ExternalContactSyncServiceImpl implements ExternalContactSyncService {

    private static final Logger log = LoggerFactory.getLogger(ExternalContactSyncServiceImpl.class);

    /**
     * Pool shared by fetchUserContactIds and fetchContactDetailList. Each remote call runs as one
     * Callable on it, so the pool's threads are what run API requests at the same time.
     */
    @Autowired
    @Qualifier("synctaskThreadPool")
    private ExecutorService executorService;
    /**
     * Supplies the num of every new contact, relation, tag, mobile and statistic row built here.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private ExternalContactClient externalContactClient;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private WeworkContactMobileMapper weworkContactMobileMapper;
    @Autowired
    private WeworkContactStageMapper weworkContactStageMapper;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;
    @Autowired
    private ContactCenterService contactCenterService;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Resource
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;
    @Resource
    private TelAddFriendTaskMapper telAddFriendTaskMapper;
    @Resource
    private IntoLeadsPoolService intoLeadsPoolService;
    @Resource
    private DelContactCallbackService delContactCallbackService;
    @Autowired
    private ContactOpService contactOpService;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    /**
     * Target of the daily distinct-customer counters written by
     * addSaveContactDistinctStatisticData.
     */
    @Resource
    private ContactDistinctStatisticRecordMapper contactDistinctStatisticRecordMapper;
    @Value("${kafka.topic.scrm_common_msg}")
    private String topic;
    @Autowired
    private ContactTagSyncService contactTagSyncService;
    @Autowired
    private RemarkMobileSyncService remarkMobileSyncService;
    @Autowired
    private SettingService settingService;
    /**
     * Used by fetch to run each page of batchSaveContact in its own transaction, so a failing page
     * rolls back alone while the next page still runs.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Validates the caller and queues two background tasks. It does no fetching itself, so it
     * returns at once.
     */
    @Override
    public Long sync() {
        // 从上下文获取用户信息
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // Preconditions throws IllegalArgumentException when no user is bound to the current
        // request, before any lookup.
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();
        // 判断企业是否授权代开发自建应用
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        // A null status means no authorization record exists. Any status other than DONE means the
        // configuration is incomplete. Both reject with BusinessException, and in both cases no
        // task is started.
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        } else if (devStatus != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }
        // 异步调用同步，立即返回
        Long taskId = syncTaskService.start(bizId, corpId, SyncTaskType.EXTERNAL_CONTACT, operatorId);
        //启动userId转换为agentUserId的任务
        syncTaskService.start(bizId, corpId, SyncTaskType.AGENT_ID_CONVERT, operatorId);
        return taskId;
    }

    /**
     * 拉取客户数据
     */
    @Override
    public void fetch(String corpId) {
        log.info("fetch external contact, corpId:{}", corpId);
        // 获取bizId
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        // 拉取企业所有员工userId
        List<String> userIds = weworkUserMapper.queryAccessWeworkUserIds(corpId);
        log.info("user ids:{}", userIds);
        if (CollectionUtils.isEmpty(userIds)) {
            log.info("userIds is empty, corpId:{}", corpId);
            return;
        }
        // Acts only as an authorization gate. A null token aborts with BusinessException before
        // any remote call is made.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (accessToken == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        // 拉取员工被哪些客户添加
        Map<String, List<String>> userContactMap = fetchUserContactIds(corpId, userIds);
        // A TreeSet drops ids shared by several employees and sorts them, so the paging is
        // deterministic. Example: employee A -> [c2, c1] and employee B -> [c1] give [c1, c2], and
        // each contact's details are fetched once.
        Set<String> externalUserIdSet = new TreeSet<>();
        userContactMap.forEach((k, v) -> externalUserIdSet.addAll(v));
        List<String> externalUserIds = Lists.newArrayList(externalUserIdSet);
        // Pages of 500 ids. Example: 1,201 ids become pages of 500, 500 and 201, and each page
        // makes one batchSaveContact call.
        List<List<String>> pages = Lists.partition(externalUserIds, 500);
        for (List<String> page : pages) {
            // Each page has its own transaction. An exception is logged and the loop moves on, so
            // only that page's changes are lost and later pages still save.
            try {
                transactionTemplate.executeWithoutResult(status -> batchSaveContact(bizId, corpId, page));
            } catch (Exception e) {
                log.error("批量保存客户数据失败", e);
            }
        }
        // 初始化联系人的跟进阶段
        initContactStage(bizId, corpId);
        // Operator -1 marks the mobile task as system-started, like the -1 createBy/updateBy
        // values on the rows written here.
        syncTaskService.start(bizId, corpId, SyncTaskType.CONTACT_MOBILE, -1L);
    }

    /**
     * Fans out one Callable per employee and collects employee id -> contact ids. Failures are
     * gathered rather than thrown from the workers. The call fails only when every task failed, so
     * a partial result is returned, and employees whose call failed are simply missing from the
     * map.
     */
    private Map<String, List<String>> fetchUserContactIds(String corpId, List<String> userIds) {
        log.info("fetch user contact, corpId:{}, userIds:{}", corpId, userIds);
        final Map<String, List<String>> map = Maps.newHashMap();
        int capacity = userIds.size();
        List<Callable<Void>> fetchTasks = Lists.newArrayListWithCapacity(capacity);
        final List<Exception> exceptions = Lists.newArrayListWithCapacity(capacity);
        for (String weworkUserId : userIds) {
            Callable<Void> task = () -> {
                try {
                    List<String> externalUserIds = fetchContactIds(corpId, weworkUserId);
                    if (externalUserIds != null) {
                        // HashMap is not thread-safe and the tasks run concurrently, so every put
                        // is serialized on the map itself.
                        synchronized (map) {
                            map.put(weworkUserId, externalUserIds);
                        }
                    }
                } catch (Exception e) {
                    synchronized (exceptions) {
                        exceptions.add(e);
                    }
                }
                return null;
            };
            fetchTasks.add(task);
        }
        try {
            // invokeAll blocks until every task has finished. The tasks never throw, because each
            // catches and records its own exception, so the returned futures carry nothing and are
            // ignored.
            executorService.invokeAll(fetchTasks);
        } catch (InterruptedException e) {
            log.error("invoke synctask failed", e);
            // The interrupt flag is restored before the BusinessException is thrown, so code
            // further up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败");
        }
        // The first recorded exception, in completion order, is logged together with the failure
        // count. It is rethrown only if nothing was fetched. BusinessException and WeworkException
        // keep their own types; anything else is wrapped in a BusinessException.
        if (CollectionUtils.isNotEmpty(exceptions)) {
            Exception e = exceptions.get(0);
            log.error("fetch external contact error:{}", exceptions.size(), e);
            if (map.isEmpty()) {
                log.warn("fetch nothing");
                if (e instanceof BusinessException) {
                    throw (BusinessException) e;
                } else if (e instanceof WeworkException) {
                    throw (WeworkException) e;
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败", e);
                }
            }
        }
        return map;
    }

    /**
     * Lists one employee's contact ids. The three error codes checked below become an empty list,
     * so that employee adds no contacts without failing the batch. Every other WeworkException,
     * and any other exception, is logged and rethrown to be collected by the calling task. A null
     * from the client is passed through and then skipped by the caller.
     */
    private List<String> fetchContactIds(String corpId, String weworkUserId) {
        try {
            List<String> externalUserIds = externalContactClient.list(corpId, weworkUserId);
            return externalUserIds;
        } catch (WeworkException e) {
            if (e.getErrorCode() == 84061) {
                log.warn("不存在外部联系人关系, userId:{}", weworkUserId);
                return Collections.emptyList();
            } else if (e.getErrorCode() == 60011) {
                log.warn("该成员没有配置客户联系权限, userId:{}", weworkUserId);
                return Collections.emptyList();
            } else if (e.getErrorCode() == 45033) {
                log.error("{}, userId:{}", e.getMessage(), weworkUserId);
                return Collections.emptyList();
            }
            log.error("{}, userId:{}", e.getMessage(), weworkUserId);
            throw e;
        } catch (Exception e) {
            log.error("failed to get external contact, userId:{}", weworkUserId, e);
            throw e;
        }
    }

    /**
     * Same fan-out pattern as fetchUserContactIds, but it fetches full details per contact id.
     * Results are added in completion order, not input order. An exception is thrown only when
     * every detail call failed; otherwise failed ids are simply absent, which batchSaveContact
     * relies on when it decides which relations to delete.
     */
    private List<ExternalContactResp> fetchContactDetailList(final String corpId, List<String> externalUserIds) {
        log.info("fetch user contact detail, externalUserIds:{}", externalUserIds);
        int capacity = externalUserIds.size();
        List<ExternalContactResp> fetchList = Lists.newArrayListWithCapacity(capacity);
        List<Callable<Void>> fetchTasks = Lists.newArrayListWithCapacity(capacity);
        final List<Exception> exceptions = Lists.newArrayListWithCapacity(capacity);
        for (String externalUserId : externalUserIds) {
            Callable<Void> task = () -> {
                try {
                    ExternalContactResp detail = fetchContactDetail(corpId, externalUserId);
                    if (detail != null) {
                        synchronized (fetchList) {
                            fetchList.add(detail);
                        }
                    }
                } catch (Exception e) {
                    synchronized (exceptions) {
                        exceptions.add(e);
                    }
                }
                return null;
            };
            fetchTasks.add(task);
        }
        try {
            executorService.invokeAll(fetchTasks);
        } catch (InterruptedException e) {
            log.error("invoke synctask failed", e);
            // 恢复中断状态
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败");
        }
        if (CollectionUtils.isNotEmpty(exceptions)) {
            Exception e = exceptions.get(0);
            log.error("fetch external contact error:{}", exceptions.size(), e);
            if (fetchList.isEmpty()) {
                if (e instanceof BusinessException) {
                    throw (BusinessException) e;
                } else if (e instanceof WeworkException) {
                    throw (WeworkException) e;
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败", e);
                }
            }
        }
        return fetchList;
    }

    /**
     * Pages through getDetail with the cursor until nextCursor is null. The contact info comes
     * from the last page; the follow users are concatenated across all pages. Example: pages
     * holding 100, 100 and 20 follow users yield one result with 220. The flag limits the contact
     * log line to the first page.
     */
    @Override
    public ExternalContactResp fetchContactDetail(String corpId, String externalUserId) {
        boolean flag = false;
        String cursor = null;

        ExternalContactResp result;
        List<FollowUser> followUsers = Lists.newArrayList();
        do {
            result = externalContactClient.getDetail(corpId, externalUserId, cursor);
            cursor = result.getNextCursor();
            ExternalContactInfo externalContact = result.getExternalContact();
            List<FollowUser> followUserList = result.getFollowUserList();
            if (!flag) {
                log.info("contact detail:{}", externalContact);
            }
            flag = true;
            if (CollectionUtils.isNotEmpty(followUserList)) {
                log.info("followUser:{}", followUserList);
                followUsers.addAll(followUserList);
            }
        } while (cursor != null);
        // result is the last page's response object. Its follow-user list is replaced with the
        // accumulated list, so callers see every page's followers.
        result.setFollowUserList(followUsers);
        return result;
    }

    /**
     * Reconciles one page of contacts. It loads the stored contacts, relations, tags and mobiles
     * for the page once, keys them by contactId or contactId##weworkUserId, and removes each entry
     * as the fetched data matches it. New or differing rows are rebuilt and batch-inserted. Tag,
     * mobile and relation rows left unmatched are logically deleted by operator -1. Pushes to the
     * customer center follow each write.
     */
    @Transactional(rollbackFor = Exception.class)
    public void batchSaveContact(Long bizId, String corpId, List<String> externalUserIds) {
        log.info("batch save contact, bizId:{}, corpId:{}, externalUserIds:{}", bizId, corpId, externalUserIds);
        List<ExternalContactResp> fetchList = fetchContactDetailList(corpId, externalUserIds);
        List<WeworkContact> addContactList = Lists.newArrayList();
        List<WeworkContactRelation> addRelationList = Lists.newArrayList();
        List<WeworkContactTag> addTagList = Lists.newArrayList();
        List<WeworkContactMobile> addMobileList = Lists.newArrayList();
        List<WeworkContactTag> delTagList = Lists.newArrayList();
        List<WeworkContactMobile> delMobileList = Lists.newArrayList();
        // 已存在记录map
        Map<String, WeworkContact> existsContactMap;
        List<WeworkContact> existsContactList = weworkContactMapper.queryWeworkContactList(corpId, externalUserIds);
        if (CollectionUtils.isNotEmpty(existsContactList)) {
            // toMap requires contactId to be unique in the query result. A duplicate throws
            // IllegalStateException and rolls back the whole page.
            existsContactMap = existsContactList.stream().collect(Collectors.toMap(WeworkContact::getContactId, it -> it));
        } else {
            existsContactMap = Maps.newHashMap();
        }
        // Example key: contact c1 followed by employee u1 gives "c1##u1". Relations, tags and
        // mobiles are all matched per employee–contact pair with this key.
        final String contactFormat = "%s##%s"; // contactId##weworkUserId
        Map<String, WeworkContactRelation> existsRelationMap;
        Map<String, List<WeworkContactRelation>> contactId2RelationMap;
        List<WeworkContactRelation> existsRelationList = weworkContactRelationMapper.queryByCorpIdAndContactIds(corpId, externalUserIds);
        if (CollectionUtils.isNotEmpty(existsRelationList)) {
            existsRelationMap = existsRelationList.stream()
                    .collect(Collectors.toMap(it -> String.format(contactFormat, it.getContactId(), it.getWeworkUserId()), it -> it));
            // Used only to tell whether a contact had any stored relation before this sync. Such a
            // contact with follow users but no stored relation counts toward newTotal.
            contactId2RelationMap = existsRelationList.stream().collect(Collectors.groupingBy(WeworkContactRelation::getContactId));
        } else {
            existsRelationMap = Maps.newHashMap();
            contactId2RelationMap = Collections.emptyMap();
        }

        // newTotal counts contacts that gain their first stored relation. delTotal counts fetched
        // contacts that have no follow users. Both feed one statistic upsert at the end.
        int newTotal = 0;
        int delTotal = 0;
        // contactId##weworkUserId -> List<WeworkContactTag>s
        Map<String, List<WeworkContactTag>> existsTagListMap;
        List<WeworkContactTag> existsTagList = weworkContactTagMapper.queryByCorpIdAndContactIds(corpId, externalUserIds);
        if (CollectionUtils.isNotEmpty(existsTagList)) {
            existsTagListMap = existsTagList.stream()
                    .collect(Collectors.groupingBy(it -> String.format(contactFormat, it.getContactId(), it.getWeworkUserId())));
        } else {
            // The empty maps are immutable, but only remove is called on them, which returns null
            // for an absent key, so the per-pair lookups below work without special cases.
            existsTagListMap = Collections.emptyMap();
        }
        // contactId##weworkUserId -> List<WeworkContactMobile>s
        Map<String, List<WeworkContactMobile>> existsMobileListMap;
        List<WeworkContactMobile> existsMobileList = weworkContactMobileMapper.queryByCorpIdAndContactIds(corpId, externalUserIds);
        if (CollectionUtils.isNotEmpty(existsMobileList)) {
            existsMobileListMap = existsMobileList.stream()
                    .collect(Collectors.groupingBy(it -> String.format(contactFormat, it.getContactId(), it.getWeworkUserId())));
        } else {
            existsMobileListMap = Collections.emptyMap();
        }
        // System channel id for this source, sent with every mobile customer push in this method.
        Long channelId = channelMapper.querySysChannelId(SysChannelEnum.QY_WEIXIN.getCode());
        // Maps employee id to employee num for tag pushes. An employee missing from it yields a
        // null num, which is passed on as is.
        Map<String, String> weworkUserIdNumMap = weworkUserMapper.queryWeworkUserIdNumMapByCorpId(corpId);
        List<ContactWeworkUserDto> contactWeworkUserDtos = Lists.newArrayList();
        for (ExternalContactResp result : fetchList) {
            ExternalContactInfo contact = result.getExternalContact();
            String contactId = contact.getExternalUserId();
            WeworkContact existContact = existsContactMap.remove(contactId);
            // Uses the two-argument diff, so the mobile is not compared here. newContact receives
            // a null timestamp, so create and update times are now.
            if (diffContact(existContact, contact)) {
                addContactList.add(newContact(bizId, corpId, contact, null));
            }
            // 客户绑定跟进员工关系
            List<FollowUser> followUserList = result.getFollowUserList();
            // A contact with no follow users counts as removed and is skipped. Its stored
            // relations stay in existsRelationMap, and because the contact was fetched, the filter
            // below logically deletes them all.
            if (CollectionUtils.isEmpty(followUserList)) {
                delTotal++;
                continue;
            } else {
                if (!contactId2RelationMap.containsKey(contactId)) {
                    newTotal++;
                }
            }
            // Records the follow-user count per contact for updateWeworkUserCount at the end.
            // Example: 3 follow users set the count to 3.
            ContactWeworkUserDto contactWeworkUserDto = new ContactWeworkUserDto();
            contactWeworkUserDtos.add(contactWeworkUserDto);
            contactWeworkUserDto.setCorpId(corpId);
            contactWeworkUserDto.setContactId(contactId);
            contactWeworkUserDto.setWeworkUserCount(followUserList.size());
            // Looked up once per contact and reused for every follow user's tag push.
            String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, contactId, null);
            for (FollowUser followUser : followUserList) {
                String contactKey = String.format(contactFormat, contactId, followUser.getUserId());
                // Removing the entry marks the relation as still present. Only entries never
                // removed are considered for deletion later.
                WeworkContactRelation existRelation = existsRelationMap.remove(contactKey);
                if (diffRelation(existRelation, followUser, null)) {
                    // Brand-new relations are stored with isZombieFans 0. A changed existing
                    // relation gets null, so newRelation leaves the field unset.
                    addRelationList.add(newRelation(bizId, corpId, contactId, followUser, existRelation == null ? 0 : null));
                }
                // After newTagList removes every matched key, the map holds only the tags still
                // stored but no longer on this follow user. Example: stored {1##t1, 2##vip} and
                // fetched [t1, t3], both type 1, give add t3 and delete vip.
                Map<String, List<WeworkContactTag>> existsTagMap = Collections.emptyMap();
                List<WeworkContactTag> existsTags =
                        existsTagListMap.remove(contactKey);
                if (CollectionUtils.isNotEmpty(existsTags)) {
                    existsTagMap = existsTags.stream().collect(Collectors.groupingBy(this::tagKey));
                }
                List<WeworkContactTag> addTags = newTagList(bizId, corpId, contactId, followUser, existsTagMap);
                addTagList.addAll(addTags);
                List<String> delTagIds = Lists.newArrayList();
                if (!existsTagMap.isEmpty()) {
                    for (List<WeworkContactTag> it : existsTagMap.values()) {
                        delTagList.addAll(it);
                        delTagIds.addAll(it.stream().map(WeworkContactTag::getTagId).collect(Collectors.toList()));
                    }
                }
                // 按企业成员编号推送标签关系
                String weworkUserNum = weworkUserIdNumMap.get(followUser.getUserId());
                // Only type-1 tags carry a tagId, so the blank filter leaves only those ids in the
                // push.
                List<String> addTgaIds = addTags.stream().map(WeworkContactTag::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                customerCenterService.pushTagRelation(bizId, weworkUserNum, customerNum, addTgaIds, delTagIds);
                Map<String, List<WeworkContactMobile>> existsMobileMap = Collections.emptyMap();
                List<WeworkContactMobile> existsMobiles = existsMobileListMap.remove(contactKey);
                if (CollectionUtils.isNotEmpty(existsMobiles)) {
                    // Mobiles are grouped by remark mobile and matched the same way as tags.
                    // Example: stored [m1, m2] and fetched [m2, m3] give add m3 and delete m1.
                    existsMobileMap = existsMobiles.stream().collect(Collectors.groupingBy(WeworkContactMobile::getRemarkMobile));
                }
                addMobileList.addAll(newMobileList(bizId, corpId, contactId, followUser, existsMobileMap));
                if (!existsMobileMap.isEmpty()) {
                    for (List<WeworkContactMobile> it : existsMobileMap.values()) {
                        delMobileList.addAll(it);
                    }
                }
            }
        }
        // The customer-center pushes below cover only contacts that were new or changed in this
        // page.
        if (CollectionUtils.isNotEmpty(addContactList)) {
            log.info("save contact:{}", addContactList.size());
            Lists.partition(addContactList, 200).forEach(list -> weworkContactMapper.batchInsert(list));

            // 推送客户基础信息
            Map<String, List<String>> tagIds = new HashMap<>();
            // Maps contactId to the tag ids added in this page only, not every tag the contact
            // carries. Example: t3 added and t1 unchanged push just [t3].
            if (CollectionUtils.isNotEmpty(addTagList)) {
                tagIds = addTagList.stream().filter(it -> StringUtils.isNotBlank(it.getTagId())).collect(
                        Collectors.groupingBy(WeworkContactTag::getContactId, Collectors.mapping(WeworkContactTag::getTagId, Collectors.toList())));
            }
            for (WeworkContact contact : addContactList) {
                // 推送客户基本信息到客户中心
                customerCenterService.pushContactCustomer(contact);
                if (StringUtils.isNotEmpty(contact.getMobile())) {
                    String moduleType = ModuleType.BATCH_ADD_FRIEND.getCode();
                    customerCenterService.pushAddMobileEvent(contact.getBizId(), contact.getMobile(), moduleType);
                    customerCenterService.pushMobileCustomer(contact.getBizId(), contact.getMobile(), contact.getName(),
                            tagIds.get(contact.getContactId()), -1L, channelId);
                    customerCenterService.bindCustomer(contact.getBizId(), contact.getCorpId(), contact.getContactId(),
                            contact.getMobile(), moduleType);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(addRelationList)) {
            log.info("save contact relation:{}", addRelationList.size());
            // Relations are written in chunks of 200, then read back by (employee, contact) pairs,
            // so the pushes carry the rows as stored rather than the in-memory objects.
            Lists.partition(addRelationList, 200).forEach(list -> weworkContactRelationMapper.batchInsert(list));

            // 推送企业客户跟进关系
            List<WeworkUserIdContactIdPair> list = addRelationList.stream().map(a -> new WeworkUserIdContactIdPair(a.getWeworkUserId(), a.getContactId())).collect(Collectors.toList());
            //查询关系 推送到crm
            List<WeworkContactRelation> weworkContactRelationList = Lists.newArrayList();
            Lists.partition(list, 200).forEach(subList -> {
                List<WeworkContactRelation> part = weworkContactRelationMapper.queryByWeworkUserIdAndContactId(corpId, subList);
                if (CollectionUtils.isNotEmpty(part)) {
                    weworkContactRelationList.addAll(part);
                }
            });
            for (WeworkContactRelation contactRelation : weworkContactRelationList) {
                // 推送客户关系到crm
                customerCenterService.pushContactRelation(contactRelation);
            }
        }
        if (CollectionUtils.isNotEmpty(addTagList)) {
            log.info("save contact tag:{}", addTagList.size());
            // Tags are inserted 200 per call. The mobiles below go in a single batchInsert call.
            Lists.partition(addTagList, 200).forEach(list -> weworkContactTagMapper.batchInsert(list));
        }
        if (CollectionUtils.isNotEmpty(addMobileList)) {
            log.info("save contact mobile:{}", addMobileList.size());
            weworkContactMobileMapper.batchInsert(addMobileList);
        }
        // Anything still in existsRelationMap for a contact fetched in this page was in storage
        // but not in its fetched follow users, so it is logically deleted by operator -1. Each row
        // is re-read after the update so the deletion state is pushed.
        Set<String> fetchedContactIds = fetchList.stream()
                .map(it -> it.getExternalContact().getExternalUserId()).collect(Collectors.toSet());
        // A contact whose detail fetch failed is missing from fetchList. Its relations are dropped
        // from the map here, so a failed fetch leaves them untouched instead of deleting them.
        existsRelationMap.values().removeIf(it -> !fetchedContactIds.contains(it.getContactId()));
        if (!existsRelationMap.isEmpty()) {
            Set<Long> ids = existsRelationMap.values().stream().map(WeworkContactRelation::getId).collect(Collectors.toSet());
            log.info("delete contact relation size:{}, ids:{}", ids.size(), ids);
            weworkContactRelationMapper.logicDeleteByIds(ids, -1L);
            // 企业客户关系删除推送
            for (Long contactRelationId : ids) {
                // Re-read after the logical delete so each push carries the row's deleted state as
                // stored.
                WeworkContactRelation delContactRelation = weworkContactRelationMapper.selectByPrimaryKey(contactRelationId);
                // 推送客户关系删除到crm
                customerCenterService.pushContactRelation(delContactRelation);
            }
        }

        // Tags and mobiles left unmatched above are logically deleted with operator -1. Unlike
        // relations, they are not filtered by fetched contact, because they were only collected
        // for fetched follow users.
        if (CollectionUtils.isNotEmpty(delTagList)) {
            Set<Long> ids = delTagList.stream().map(WeworkContactTag::getId).collect(Collectors.toSet());
            log.info("delete contact tag size:{}, ids:{}", ids.size(), ids);
            weworkContactTagMapper.logicDeleteByIds(ids, -1L);
        }
        if (CollectionUtils.isNotEmpty(delMobileList)) {
            Set<Long> ids = delMobileList.stream().map(WeworkContactMobile::getId).collect(Collectors.toSet());
            log.info("delete contact mobile size:{}, ids:{}", ids.size(), ids);
            weworkContactMobileMapper.logicDeleteByIds(ids, -1L);
        }
        //更新客户标签总数量
        ContactRelationParams params = new ContactRelationParams();
        params.setCorpId(corpId);
        // params holds only corpId, so updateTagCount runs for every relation the query returns
        // for the whole corp. This happens on each page, not only for this page's contacts.
        List<ContactRelationDto> contactRelationDtos = weworkContactRelationMapper.queryContactRelationList(params);
        contactRelationDtos.forEach(a -> contactOpService.updateTagCount(corpId, a.getWeworkUserId(), a.getContactId()));
        if (CollectionUtils.isNotEmpty(contactWeworkUserDtos)) {
            //更新客户跟进人数量
            Lists.partition(contactWeworkUserDtos, 200).forEach(list -> weworkContactMapper.updateWeworkUserCount(list));
        }
        // 去重客户统计
        addSaveContactDistinctStatisticData(bizId, newTotal, delTotal);
    }

    /**
     * Same as the two-argument diff, plus a comparison of the given mobile with the stored one.
     * exist.getMobile() is reached only when exist is non-null, because the inner diff returns
     * true for a null exist.
     */
    private boolean diffContact(WeworkContact exist, ExternalContactInfo contact, String mobile) {
        boolean result = diffContact(exist, contact);
        if (result) {
            return result;
        }
        if (!Objects.equal(mobile, exist.getMobile())) {
            log.info("mobile diff:\n{}\n{}", mobile, exist.getMobile());
            result = true;
        }
        return result;
    }

    /**
     * Returns true at the first differing field, or when nothing is stored, and logs both values.
     * The externalProfile is serialized to JSON and compared as a string. A null profile becomes
     * "", which is also what newContact stores. Example: stored "" against no fetched profile
     * matches, while a stored null would count as a difference.
     */
    private boolean diffContact(WeworkContact exist, ExternalContactInfo contact) {
        if (exist == null) {
            log.info("contact not exist");
            return true;
        }
        if (!Objects.equal(contact.getName(), exist.getName())) {
            log.info("name diff:\n{}\n{}", contact.getName(), exist.getName());
            return true;
        }
        if (!Objects.equal(contact.getAvatar(), exist.getAvatar())) {
            log.info("avatar diff:\n{}\n{}", contact.getAvatar(), exist.getAvatar());
            return true;
        }
        if (!Objects.equal(contact.getGender(), exist.getGender())) {
            log.info("gender diff:\n{}\n{}", contact.getGender(), exist.getGender());
            return true;
        }
        if (!Objects.equal(contact.getUnionId(), exist.getUnionid())) {
            log.info("unionid diff:\n{}\n{}", contact.getUnionId(), exist.getUnionid());
            return true;
        }
        if (!Objects.equal(contact.getType(), exist.getType())) {
            log.info("type diff:\n{}\n{}", contact.getType(), exist.getType());
            return true;
        }
        if (!Objects.equal(contact.getPosition(), exist.getPosition())) {
            log.info("position diff:\n{}\n{}", contact.getPosition(), exist.getPosition());
            return true;
        }
        if (!Objects.equal(contact.getCorpName(), exist.getCorpName())) {
            log.info("corpName diff:\n{}\n{}", contact.getCorpName(), exist.getCorpName());
            return true;
        }
        if (!Objects.equal(contact.getCorpFullName(), exist.getCorpFullName())) {
            log.info("corpFullName diff:\n{}\n{}", contact.getCorpFullName(), exist.getCorpFullName());
            return true;
        }
        String externalProfile = "";
        if (contact.getExternalProfile() != null) {
            externalProfile = JacksonUtil.obj2Str(contact.getExternalProfile());
        }
        if (!Objects.equal(externalProfile, exist.getExternalProfile())) {
            log.info("externalProfile diff:\n{}\n{}", externalProfile, exist.getExternalProfile());
            return true;
        }
        return false;
    }

    /**
     * Compares the fields that newRelation writes. isZombieFans is checked only when non-null, so
     * the batch path, which passes null, never rewrites a relation for that field alone.
     */
    private boolean diffRelation(WeworkContactRelation exist, FollowUser followUser, Integer isZombieFans) {
        if (exist == null) {
            return true;
        }
        if (!Objects.equal(followUser.getRemark(), exist.getRemark())) {
            log.info("old remark:{} ;new remark:{}", exist.getRemark(), followUser.getRemark());
            return true;
        }
        if (!Objects.equal(followUser.getDescription(), exist.getDescription())) {
            log.info("old description:{} ;new description:{}", exist.getDescription(), followUser.getDescription());
            return true;
        }
        if (!Objects.equal(followUser.getRemarkCorpName(), exist.getRemarkCorpName())) {
            log.info("old remarkCorpName:{} ;new remarkCorpName:{}", exist.getRemarkCorpName(), followUser.getRemarkCorpName());
            return true;
        }
        if (!Objects.equal(followUser.getAddWay(), exist.getAddWay())) {
            log.info("old addWay:{} ;new addWay:{}", exist.getAddWay(), followUser.getAddWay());
            return true;
        }
        // Stored addTime is in milliseconds and the fetched createTime is in seconds, so the
        // stored value is divided by 1000 before comparing. Example: 1,000,123 ms becomes 1,000
        // seconds, and the fractional part is dropped.
        Long addTime = null;
        if (exist.getAddTime() != null) {
            addTime = exist.getAddTime().getTime() / 1000;
        }
        if (!Objects.equal(followUser.getCreateTime(), addTime)) {
            log.info("old addTime:{} ;new createTime:{}", addTime, followUser.getCreateTime());
            return true;
        }
        if (!Objects.equal(followUser.getOperUserId(), exist.getOperUserId())) {
            log.info("old operUserId:{} ;new operUserId:{}", exist.getOperUserId(), followUser.getOperUserId());
            return true;
        }
        // Counts only type-1 tags, matching the tagCount that newRelation stores. Other tag types
        // would otherwise cause a difference on every sync.
        Integer tagCount = 0;
        if (CollectionUtils.isNotEmpty(followUser.getTags())) {
            for (Tag tag : followUser.getTags()) {
                if (tag.getType() == 1) {
                    tagCount++;
                }
            }
        }
        if (!Objects.equal(tagCount, exist.getTagCount())) {
            log.info("old tagCount:{} ;new tagCount:{}", exist.getTagCount(), tagCount);
            return true;
        }
        int mobileCount = 0;
        if (CollectionUtils.isNotEmpty(followUser.getRemarkMobiles())) {
            mobileCount = followUser.getRemarkMobiles().size();
        }
        // The count of remark mobiles is compared with the stored mobileCount. An empty or missing
        // list counts as 0.
        if (!Objects.equal(mobileCount, exist.getMobileCount())) {
            log.info("old mobileCount:{} ;new mobileCount:{}", exist.getMobileCount(), mobileCount);
            return true;
        }
        if (isZombieFans != null) {
            log.info("isZombieFans:{}", exist.getIsZombieFans());
            // When isZombieFans is given, the result is decided by it alone, because all earlier
            // fields already matched. The log shows the stored value.
            return !Objects.equal(isZombieFans, exist.getIsZombieFans());
        }
        return false;
    }

    /**
     * Builds an unsaved contact row with a fresh num. The timestamp is in seconds, and null means
     * now. Example: 1,000 becomes 1,000,000 ms. The mobile is never set here; callers set it when
     * needed.
     */
    private WeworkContact newContact(Long bizId, String corpId, ExternalContactInfo contact, Long timeStamp) {
        WeworkContact weworkContact = new WeworkContact();
        weworkContact.setNum(idGen.getNum());
        weworkContact.setBizId(bizId);
        weworkContact.setCorpId(corpId);
        weworkContact.setContactId(contact.getExternalUserId());
        weworkContact.setUnionid(contact.getUnionId());
        weworkContact.setName(contact.getName());
        weworkContact.setAvatar(contact.getAvatar());
        weworkContact.setGender(contact.getGender());
        weworkContact.setType(contact.getType());
        weworkContact.setPosition(contact.getPosition());
        weworkContact.setCorpName(contact.getCorpName());
        weworkContact.setCorpFullName(contact.getCorpFullName());
        String externalProfile = "";
        if (contact.getExternalProfile() != null) {
            externalProfile = JacksonUtil.obj2Str(contact.getExternalProfile());
        }
        weworkContact.setExternalProfile(externalProfile);
        Date now = java.util.Objects.isNull(timeStamp) ? new Date() : new Date(timeStamp * 1000);
        weworkContact.setCreateTime(now);
        weworkContact.setUpdateTime(now);
        return weworkContact;
    }

    /**
     * Builds an unsaved relation row from one follow user. tagCount and mobileCount are derived
     * exactly as diffRelation derives them, so a freshly written row compares equal on the next
     * sync.
     */
    private WeworkContactRelation newRelation(Long bizId, String corpId, String contactId, FollowUser followUser, Integer isZombieFans) {
        Integer tagCount = 0;
        if (CollectionUtils.isNotEmpty(followUser.getTags())) {
            for (Tag tag : followUser.getTags()) {
                if (tag.getType() == 1) {
                    tagCount++;
                }
            }
        }
        int mobileCount = 0;
        if (CollectionUtils.isNotEmpty(followUser.getRemarkMobiles())) {
            mobileCount = followUser.getRemarkMobiles().size();
        }
        // 跟进员工userId
        WeworkContactRelation weworkContactRelation = new WeworkContactRelation();
        String weworkUserId = followUser.getUserId();
        weworkContactRelation.setNum(idGen.getNum());
        weworkContactRelation.setBizId(bizId);
        weworkContactRelation.setCorpId(corpId);
        weworkContactRelation.setWeworkUserId(weworkUserId);
        weworkContactRelation.setContactId(contactId);
        weworkContactRelation.setRemark(followUser.getRemark());
        weworkContactRelation.setRemarkCorpName(followUser.getRemarkCorpName());
        weworkContactRelation.setDescription(followUser.getDescription());
        weworkContactRelation.setTagCount(tagCount);
        weworkContactRelation.setMobileCount(mobileCount);
        if (isZombieFans != null) {
            weworkContactRelation.setIsZombieFans(isZombieFans);
        }
        weworkContactRelation.setOperUserId(followUser.getOperUserId());
        weworkContactRelation.setAddWay(followUser.getAddWay());
        // createTime is in seconds, so it is multiplied by 1000 for Date.
        weworkContactRelation.setAddTime(new Date(followUser.getCreateTime() * 1000));
        Date now = new Date();
        weworkContactRelation.setCreateBy(-1L);
        weworkContactRelation.setCreateTime(now);
        weworkContactRelation.setUpdateBy(-1L);
        weworkContactRelation.setUpdateTime(now);
        weworkContactRelation.setIsDeleted(0);
        return weworkContactRelation;
    }

    /**
     * Returns the fetched tags whose key is not in existsTagMap, and removes matched keys from
     * that map as a side effect. With no fetched tags it returns an empty list and removes
     * nothing, so every stored tag for the pair is then deleted. A tag repeated in the fetched
     * list matches only once; the repeat is added as new.
     */
    private List<WeworkContactTag> newTagList(Long bizId, String corpId, String contactId,
                                              FollowUser followUser, Map<String, List<WeworkContactTag>> existsTagMap) {
        String weworkUserId = followUser.getUserId();
        List<WeworkContactTag> list = Lists.newArrayList();
        List<Tag> tags = followUser.getTags();
        if (CollectionUtils.isEmpty(tags)) {
            return Collections.emptyList();
        }
        for (Tag tag : tags) {
            String key = tagKey(tag);
            if (existsTagMap.containsKey(key)) {
                existsTagMap.remove(key);
            } else {
                list.add(newTag(bizId, corpId, weworkUserId, contactId, tag));
            }
        }
        return list;
    }

    /**
     * Only type-1 tags keep their tagId and every other type keeps its tagName, which mirrors what
     * tagKey reads.
     */
    private WeworkContactTag newTag(Long bizId, String corpId, String weworkUserId, String contactId, Tag tag) {
        WeworkContactTag weworkContactTag = new WeworkContactTag();
        weworkContactTag.setNum(idGen.getNum());
        log.info("num:{}", idGen.getNum());
        weworkContactTag.setBizId(bizId);
        weworkContactTag.setCorpId(corpId);
        weworkContactTag.setWeworkUserId(weworkUserId);
        weworkContactTag.setContactId(contactId);
        weworkContactTag.setType(tag.getType());
        if (tag.getType() == 1) {
            weworkContactTag.setTagId(tag.getTagId());
        } else {
            weworkContactTag.setTagName(tag.getTagName());
        }
        Date now = new Date();
        weworkContactTag.setCreateBy(-1L);
        weworkContactTag.setCreateTime(now);
        weworkContactTag.setUpdateBy(-1L);
        weworkContactTag.setUpdateTime(now);
        return weworkContactTag;
    }

    /**
     * Both tagKey overloads must build identical keys so that stored and fetched tags match.
     * Examples: "1##t1" for a type-1 tag, "2##vip" for any other type.
     */
    private String tagKey(WeworkContactTag tag) {
        if (tag.getType() == 1) {
            return "1" + "##" + tag.getTagId();
        }
        return "2" + "##" + tag.getTagName();
    }

    private String tagKey(Tag tag) {
        if (tag.getType() == 1) {
            return "1" + "##" + tag.getTagId();
        }
        return "2" + "##" + tag.getTagName();
    }

    /**
     * Same contract as newTagList, keyed by the remark mobile string. Matched mobiles are removed
     * from existsMobileMap, and the rest of that map is left for deletion by the caller.
     */
    private List<WeworkContactMobile> newMobileList(Long bizId, String corpId, String contactId, FollowUser followUser,
                                                    Map<String, List<WeworkContactMobile>> existsMobileMap) {
        List<WeworkContactMobile> list = Lists.newArrayList();
        List<String> mobiles = followUser.getRemarkMobiles();
        String weworkUserId = followUser.getUserId();
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }
        for (String mobile : mobiles) {
            if (existsMobileMap.containsKey(mobile)) {
                existsMobileMap.remove(mobile);
            } else {
                list.add(newMobile(bizId, corpId, weworkUserId, contactId, mobile));
            }
        }
        return list;
    }

    private WeworkContactMobile newMobile(Long bizId, String corpId, String weworkUserId, String contactId, String mobile) {
        WeworkContactMobile weworkContactMobile = new WeworkContactMobile();
        weworkContactMobile.setNum(idGen.getNum());
        weworkContactMobile.setBizId(bizId);
        weworkContactMobile.setCorpId(corpId);
        weworkContactMobile.setWeworkUserId(weworkUserId);
        weworkContactMobile.setContactId(contactId);
        weworkContactMobile.setRemarkMobile(mobile);
        Date now = new Date();
        weworkContactMobile.setCreateBy(-1L);
        weworkContactMobile.setCreateTime(now);
        weworkContactMobile.setUpdateBy(-1L);
        weworkContactMobile.setUpdateTime(now);
        return weworkContactMobile;
    }

    /**
     * A new stage row starts open (status 0) at the merchant's first stage, with empty remark and
     * no final stage or reason.
     */
    private WeworkContactStage newContactStage(Long bizId, String corpId, String weworkUserNum, String contactId, CustomerStage defaultStage) {
        WeworkContactStage weworkContactStage = new WeworkContactStage();
        weworkContactStage.setBizId(bizId);
        weworkContactStage.setCorpId(corpId);
        weworkContactStage.setContactId(contactId);
        weworkContactStage.setWeworkUserNum(weworkUserNum);
        weworkContactStage.setStatus(0); // 未结案
        weworkContactStage.setStageId(defaultStage.getId());  // 初始跟进阶段
        weworkContactStage.setRemark("");
        weworkContactStage.setFinalStageId(null);
        weworkContactStage.setStageReasonId(null);
        weworkContactStage.setUpdateBy(-1L);
        weworkContactStage.setCreateBy(-1L);
        weworkContactStage.setCreateTime(new Date());
        weworkContactStage.setUpdateTime(new Date());
        weworkContactStage.setIsDeleted(0);
        return weworkContactStage;
    }

    /**
     * Corp-wide stage backfill. Existing stages are keyed num##contactId, each stored relation is
     * mapped from employee id to num, and a stage is inserted at the first stage for every pair
     * without one. Relations whose employee has no num are skipped. If no first stage exists,
     * nothing is written.
     */
    private void initContactStage(Long bizId, String corpId) {
        log.info("init contact stage, bizId:{}, corpId:{}", bizId, corpId);
        CustomerStage defaultStage = customerStageMapper.queryFirstStage(bizId, corpId);
        if (defaultStage == null) {
            log.warn("找不到该商户下的初始跟进阶段，bizId:{}, corpId:{}", bizId, corpId);
            return;
        }
        List<WeworkContactStage> addList = Lists.newArrayList();
        List<WeworkUserNumContactIdDto> stageList = weworkContactStageMapper.selectExistStageByCorpId(corpId);
        Set<String> stageSet = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(stageList)) {
            for (WeworkUserNumContactIdDto it : stageList) {
                // Stages are keyed by employee num, not employee id, which is why relations go
                // through weworkUserIdNumMap before the lookup.
                String val = it.getWeworkUserNum() + "##" + it.getContactId();
                stageSet.add(val);
            }
        }
        Map<String, String> weworkUserIdNumMap = weworkUserMapper.queryWeworkUserIdNumMapByCorpId(corpId);
        List<WeworkUserIdContactIdDto> relationList = weworkContactRelationMapper.selectExistRelationByCorpId(corpId);
        if (CollectionUtils.isNotEmpty(relationList)) {
            for (WeworkUserIdContactIdDto it : relationList) {
                String weworkUserId = it.getWeworkUserId();
                String contactId = it.getContactId();
                String weworkUserNum = weworkUserIdNumMap.get(weworkUserId);
                if (weworkUserNum == null) {
                    continue;
                }
                String val = weworkUserNum + "##" + contactId;
                if (!stageSet.contains(val)) {
                    addList.add(newContactStage(bizId, corpId, weworkUserNum, contactId, defaultStage));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(addList)) {
            log.info("save wework_contact_stage, count:{}", addList.size());
            // Inserted 200 per call, then each new stage is pushed separately.
            Lists.partition(addList, 200).forEach(list -> weworkContactStageMapper.batchInsert(list));
            for (WeworkContactStage stage : addList) {
                customerCenterService.pushCustomerStage(stage);
            }
        }
    }

    /**
     * Single-pair version used by the event path. It counts stages for the employee num and
     * contact and inserts one at the first stage only when the count is 0. The num is passed as
     * looked up, even when the lookup returns null.
     */
    private void initContactStage(Long bizId, String corpId, String weworkUserId, String contactId) {
        String num = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, weworkUserId);
        // 该员工与客户还没有跟进阶段记录时，初始化一条
        int count = weworkContactStageMapper.countContactStage(corpId, num, contactId);
        if (count <= 0) {
            log.info("initialize wework contact stage, corpId:{}, weworkUserId:{}, contactId:{}",
                    corpId, weworkUserId, contactId);
            CustomerStage defaultStage = customerStageMapper.queryFirstStage(bizId, corpId);
            if (defaultStage == null) {
                log.warn("找不到该商户下的初始跟进阶段，bizId:{}, corpId:{}", bizId, corpId);
                return;
            }
            WeworkContactStage stage = newContactStage(bizId, corpId, num, contactId, defaultStage);
            weworkContactStageMapper.batchInsert(Collections.singletonList(stage));
            customerCenterService.pushCustomerStage(stage);
        }
    }

    /**
     * Handles an add or edit event for one employee–contact pair. It re-fetches the contact and
     * updates the follow-user count and the distinct statistics. It then diffs the contact,
     * relation, tags and mobiles for this employee only, resolves the source channel, pushes the
     * changes, and starts remark-mobile sync. A fetch failure or a missing contact ends the event
     * without changes.
     */
    @Override
    public void modifyExternalContact(String accessToken, String corpId, String userId,
                                      String externalUserId, Long timestamp, boolean isAdd, String state) {
        log.info("modify external contact, corpId:{}, userId:{}, externalUserId:{}, timestamp:{} state:{},isAdd:{}",
                corpId, userId, externalUserId, timestamp, state, isAdd);
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        ExternalContactResp result;
        try {
            // 重新获取客户详情
            result = fetchContactDetail(corpId, externalUserId);
        } catch (Exception e) {
            log.error("Failed fetch contact detail, externalUserId:{}", externalUserId, e);
            return;
        }
        ExternalContactInfo contact = result.getExternalContact();
        if (contact == null) {
            log.warn("external contact info is null");
            return;
        }
        // Runs before the employee check, so the contact's follow-user count is refreshed even
        // when this event's employee is no longer a follower.
        int weworkUserCount = CollectionUtils.isEmpty(result.getFollowUserList()) ? 0 : result.getFollowUserList().size();
        weworkContactMapper.updateSingleContactWeworkUserCount(corpId, externalUserId, weworkUserCount);
        int newTotal = 0;
        int delTotal = 0;
        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper.queryListByContactId(corpId, externalUserId);
        FollowUser followUser = null;
        if (CollectionUtils.isNotEmpty(result.getFollowUserList())) {
            // Counts as new only when nothing is stored for the contact and exactly one employee
            // follows it. Example: no stored relations and followers [u1] give newTotal 1, while
            // followers [u1, u2] give 0.
            if (CollectionUtils.isEmpty(contactRelations) && NumberUtils.INTEGER_ONE == result.getFollowUserList().size()) {
                newTotal++;
            }
            for (FollowUser it : result.getFollowUserList()) {
                // userId must be non-null here, because equals is called on it.
                if (userId.equals(it.getUserId())) {
                    followUser = it;
                    break;
                }
            }
        }
        // The event's employee no longer follows the contact, so it counts as one removal and no
        // rows are changed.
        if (followUser == null) {
            delTotal++;
            log.warn("follow user is null");
            // 去重客户统计，找不到该员工的跟进关系，视为减少
            addSaveContactDistinctStatisticData(bizId, newTotal, delTotal);
            return;
        }
        if (newTotal > 0) {
            // 去重客户统计，新客的第一个添加成员，视为新增
            addSaveContactDistinctStatisticData(bizId, newTotal, delTotal);
        }
        // 先查出数据库里已有的数据，然后再更新
        WeworkContact existContact = weworkContactMapper.queryWeworkContact(bizId, corpId, externalUserId);
        WeworkContactRelation existRelation = weworkContactRelationMapper.get(corpId, userId, externalUserId);
        List<WeworkContactTag> existsTags = weworkContactTagMapper.queryContactTags(corpId, userId, externalUserId, 0);
        List<WeworkContactMobile> existsMobiles = weworkContactMobileMapper.queryContactMobiles(corpId, userId, externalUserId);

        // Evaluated before the contact row is rewritten, so CheckContactUtil sees the state stored
        // before this event.
        ReplyContextUtil.get().setNewCustomer(CheckContactUtil.isNewCustomer(existContact, timestamp));

        // 客户基本信息
        List<WeworkContact> addContactList = Collections.emptyList();
        // 取第一个备注手机号
        String mobile = null;
        // Only the first remark mobile is compared with and copied to the contact row.
        if (CollectionUtils.isNotEmpty(followUser.getRemarkMobiles())) {
            mobile = followUser.getRemarkMobiles().get(0);
        }
        // This three-argument diff also compares the first remark mobile, so a changed mobile
        // alone rebuilds the contact row. The row takes the event timestamp as its create and
        // update time.
        if (diffContact(existContact, contact, mobile)) {
            addContactList = Collections.singletonList(newContact(bizId, corpId, contact, timestamp));
        }
        if (CollectionUtils.isNotEmpty(addContactList)) {
            log.info("save contact:{}", addContactList.size());
            WeworkContact weworkContact = addContactList.get(0);
            // The mobile is copied onto the row only for add events; an edit event writes the row
            // without it.
            if (isAdd && StringUtils.isNotBlank(mobile)) {
                weworkContact.setMobile(mobile);
            }
            weworkContactMapper.batchInsert(addContactList);
            int followUserSize = CollectionUtils.isEmpty(result.getFollowUserList()) ? 0 : result.getFollowUserList().size();
            // Repeated after the insert because newContact does not set the follow-user count, so
            // the written row gets it afterwards.
            weworkContactMapper.updateSingleContactWeworkUserCount(corpId, externalUserId, followUserSize);
        }
        // 客户跟进信息
        Integer isZombieFans = null;
        // For add events, and for a relation not stored yet, the relation is marked as not a zombie
        // fan, which can trigger a re-insert through diffRelation.
        if (isAdd || existRelation == null) {
            isZombieFans = 0;
        }
        List<WeworkContactRelation> addRelationList = Collections.emptyList();
        // Example: a stored relation with isZombieFans 1 receives an add event with every other
        // field equal. diffRelation returns true, and the relation is rewritten with isZombieFans
        // 0.
        if (diffRelation(existRelation, followUser, isZombieFans)) {
            addRelationList = Collections.singletonList(newRelation(bizId, corpId, externalUserId, followUser, isZombieFans));
        }
        if (CollectionUtils.isNotEmpty(addRelationList)) {
            log.info("save contact relation:{}", addRelationList.size());
            weworkContactRelationMapper.batchInsert(addRelationList);
        }
        Map<String, List<WeworkContactTag>> existsTagMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(existsTags)) {
            existsTagMap = existsTags.stream().collect(Collectors.groupingBy(this::tagKey));
        }
        // Same tag reconciliation as the batch path, limited to this employee. What remains in
        // existsTagMap afterwards is collected for deletion.
        List<WeworkContactTag> addTagList = newTagList(bizId, corpId, externalUserId, followUser, existsTagMap);
        List<WeworkContactTag> delTagList = Collections.emptyList();
        if (!existsTagMap.isEmpty()) {
            delTagList = Lists.newArrayList();
            for (List<WeworkContactTag> it : existsTagMap.values()) {
                delTagList.addAll(it);
            }
        }
        Map<String, List<WeworkContactMobile>> existsMobileMap = Collections.emptyMap();
        if (CollectionUtils.isNotEmpty(existsMobiles)) {
            existsMobileMap = existsMobiles.stream().collect(Collectors.groupingBy(WeworkContactMobile::getRemarkMobile));
        }
        List<WeworkContactMobile> addMobileList = newMobileList(bizId, corpId, externalUserId, followUser, existsMobileMap);
        List<WeworkContactMobile> delMobileList = Collections.emptyList();
        if (!existsMobileMap.isEmpty()) {
            delMobileList = Lists.newArrayList();
            for (List<WeworkContactMobile> it : existsMobileMap.values()) {
                delMobileList.addAll(it);
            }
        }
        // 获取操作者信息
        Long operatorId = -1L;
        if (StringUtils.isNotBlank(userId)) {
            User user = userMapper.selectUserByWeworkUserIdAndCorpId(userId, corpId);
            if (user != null) {
                operatorId = user.getId();
            }
        }
        // Only the tag ids added by this event, used for the mobile customer push and the
        // remark-mobile sync.
        List<String> tagIds = null;
        if (CollectionUtils.isNotEmpty(addTagList)) {
            tagIds = addTagList.stream().map(WeworkContactTag::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }
        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, followUser.getUserId());
        String channelNum = SysChannelEnum.QY_WEIXIN.getCode();
        log.info("add contact isAdd:{}; weworkUserNum:{};mobile:{}", isAdd, weworkUserNum, mobile);
        // Only add events with a known employee num look for an origin channel. Phone-add tasks in
        // SUCCESS or EXPIRE status are excluded, and mobile may be null when no remark mobile
        // exists.
        if (StringUtils.isNotBlank(weworkUserNum) && isAdd) {
            List<TelAddFriendTaskDetail> telAddFriendTaskDetails = telAddFriendTaskDetailMapper.selectByCorpIdWeworkUserNumAndTel(corpId, weworkUserNum, mobile);
            //添加成功和添加流失的状态的不算
            List<Integer> needFilterStatus = Lists.newArrayList(TelAddFriendStatus.SUCCESS.getStatus(), TelAddFriendStatus.EXPIRE.getStatus());
            List<String> realTaskDetail = telAddFriendTaskDetails.stream().filter(item -> !needFilterStatus.contains(item.getStatus())).map(TelAddFriendTaskDetail::getTaskNum).collect(Collectors.toList());
            log.info("realTaskDetail:{}", JSON.toJSONString(realTaskDetail));
            String originChannelNum = getOriginChannel(bizId, corpId, realTaskDetail, state);
            if (StringUtils.isNotBlank(originChannelNum)) {
                log.info("modifyExternalContact get origin channelNum: {}", originChannelNum);
                channelNum = originChannelNum;
            }
        }
        Long channelId = null;
        if (StringUtils.isNotBlank(channelNum)) {
            // An AD_ state resolves the channel num within the merchant; any other state resolves
            // it through the system-channel lookup, even when the num came from a task or a QR
            // code.
            if (StringUtils.isNotBlank(state) && state.startsWith("AD_")) {
                channelId = channelMapper.getIdByNum(bizId, channelNum);
                log.info("通过广告投放加好友的回调，从广告查询的渠道num为:{}，对应的channelId为:{}", channelNum, channelId);
            } else {
                channelId = channelMapper.querySysChannelId(channelNum);
            }
            ReplyContext ctx = ReplyContextUtil.get();
            // A channel already set on the reply context by earlier handling is kept.
            if (ctx.getChannelId() == null) {
                ctx.setChannelId(channelId);
            }
        }
        if (CollectionUtils.isNotEmpty(addContactList)) {
            for (WeworkContact contactCustomer : addContactList) {
                // Set after the row was inserted, so the channel num travels only in the push, not
                // in the stored row.
                contactCustomer.setChannelNum(channelNum);
                // 更新新客信息到客户中心
                customerCenterService.pushContactCustomer(contactCustomer);
                if (StringUtils.isNotEmpty(contactCustomer.getMobile())) {
                    String moduleType = ModuleType.BATCH_ADD_FRIEND.getCode();
                    customerCenterService.pushAddMobileEvent(contactCustomer.getBizId(), contactCustomer.getMobile(), moduleType);
                    customerCenterService.pushMobileCustomer(contactCustomer.getBizId(), contactCustomer.getMobile(),
                            contactCustomer.getName(), tagIds, operatorId, channelId);
                    List<String> existMobiles = ccCustomerNumService.getMobilesByContactId(bizId, contactCustomer.getContactId());
                    // Binds only when the mobile is not yet bound to a customer that has a contact
                    // id, and the contact has no mobiles in the customer center. Otherwise the
                    // binding is skipped and logged.
                    if (!checkMobileBindCustomer(bizId, contactCustomer.getMobile()) && CollectionUtils.isEmpty(existMobiles)) {
                        customerCenterService.bindCustomer(contactCustomer.getBizId(), contactCustomer.getCorpId(), contactCustomer.getContactId(),
                                contactCustomer.getMobile(), moduleType);
                    } else {
                        log.info("save contact bind customer mobile:{} has bind contact", contactCustomer.getMobile());
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(addRelationList)) {
            List<WeworkUserIdContactIdPair> list = addRelationList.stream().map(a -> new WeworkUserIdContactIdPair(a.getWeworkUserId(), a.getContactId())).collect(Collectors.toList());
            //查询关系 推送到crm
            List<WeworkContactRelation> weworkContactRelationList = Lists.newArrayList();
            Lists.partition(list, 200).forEach(subList -> {
                List<WeworkContactRelation> part = weworkContactRelationMapper.queryByWeworkUserIdAndContactId(corpId, subList);
                if (CollectionUtils.isNotEmpty(part)) {
                    weworkContactRelationList.addAll(part);
                }
            });
            for (WeworkContactRelation contactRelation : weworkContactRelationList) {
                // 推送客户关系到crm
                customerCenterService.pushContactRelation(contactRelation);
            }
        }
        if (CollectionUtils.isNotEmpty(addMobileList)) {
            log.info("save contact mobile:{}", addMobileList.size());
            weworkContactMobileMapper.batchInsert(addMobileList);
        }
        // 初始化跟进阶段数据，如果已存在，则直接返回
        initContactStage(bizId, corpId, userId, externalUserId);

        List<String> addTagIds = null;
        if (CollectionUtils.isNotEmpty(addTagList)) {
            addTagIds = addTagList.stream().map(WeworkContactTag::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }

        List<String> delTagIds = null;
        if (CollectionUtils.isNotEmpty(delTagList)) {
            delTagIds = delTagList.stream().map(WeworkContactTag::getTagId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }

        // 是否开通标签同步配置
        String settingValue = settingService.getSettingDetail(bizId, SettingEnum.TAG_SYNC.getName());
        // With the tag-sync setting present and not "0", tag changes go to contactTagSyncService
        // and no tag rows are written here. Otherwise the rows are written locally and the tag
        // count is refreshed. Example: a value of "1" delegates to the sync service.
        if (!StringUtils.isEmpty(settingValue) && !settingValue.equals("0")) {
            // 处理回调事件的标签同步
            if (CollectionUtils.isNotEmpty(addTagIds) || CollectionUtils.isNotEmpty(delTagIds)) {
                contactTagSyncService.handleExternalCallBackTags(bizId, corpId, addTagIds, delTagIds, externalUserId, result);
            }
        } else {
            log.info("handleExternalCallBackTags 企业未开通标签同步， bizId: {}", bizId);

            if (CollectionUtils.isNotEmpty(addTagList)) {
                log.info("save contact tag:{}", addTagList.size());
                weworkContactTagMapper.batchInsert(addTagList);
            }
            if (CollectionUtils.isNotEmpty(delTagList)) {
                Set<Long> ids = delTagList.stream().map(WeworkContactTag::getId).collect(Collectors.toSet());
                log.info("delete contact tag size:{}, ids:{}", ids.size(), ids);
                weworkContactTagMapper.logicDeleteByIds(ids, -1L);
            }
            //更新客户标签总数量
            contactOpService.updateTagCount(corpId, userId, externalUserId);
        }

        // The contact is re-read to get its customer num. When the num is empty, the contact is
        // pushed first and the num is read from the same object afterwards, so it is filled only
        // if the push sets it on that object.
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(bizId, corpId, externalUserId);
        String customerNum = weworkContact.getCustomerNum();
        if (StringUtils.isEmpty(customerNum)) {
            customerCenterService.pushContactCustomer(weworkContact);
            customerNum = weworkContact.getCustomerNum();
        }

        customerCenterService.pushTagRelation(bizId, weworkUserNum, customerNum, addTagIds, delTagIds);

        // Stale mobiles are deleted after the tag push, and both the local and the delegated tag
        // paths reach this step.
        if (CollectionUtils.isNotEmpty(delMobileList)) {
            Set<Long> ids = delMobileList.stream().map(WeworkContactMobile::getId).collect(Collectors.toSet());
            log.info("delete contact mobile size:{}, ids:{}", ids.size(), ids);
            weworkContactMobileMapper.logicDeleteByIds(ids, -1L);
        }

        // 推送客户备注的手机号
        if (CollectionUtils.isNotEmpty(followUser.getRemarkMobiles())) {
            log.info("同步备注手机号, bizId:{}, contactId:{}, remarkMobiles:{}",
                    bizId, externalUserId, followUser.getRemarkMobiles());
            RemarkMobileSyncDto params = new RemarkMobileSyncDto();
            params.setBizId(bizId);
            params.setCorpId(corpId);
            params.setContactId(externalUserId);
            params.setCustomerNum(customerNum);
            params.setRemarkMobile(followUser.getRemarkMobiles());
            params.setWeworkUserId(userId);
            params.setName(contact.getName());
            params.setRemark(followUser.getRemark());
            params.setTagIds(tagIds);
            params.setAllocUserId(operatorId);
            params.setChannelId(channelId);
            try {
                remarkMobileSyncService.doSync(params);
            } catch (Exception e) {
                log.error("modMobile error: ", e);
            }
        }
    }

    /**
     * Resolves the source channel num. The first open phone-add task's channelNums is the default.
     * An AD_ state then overrides it with the leads-pool channel, and any other non-blank state
     * overrides it with the channel of the matching marketing QR code, when that channel is set
     * and not -1. A blank result leaves the caller's system channel in place.
     */
    private String getOriginChannel(Long bizId, String corpId, List<String> realTaskDetail, String state) {
        String channelNum = null;
        if (CollectionUtils.isNotEmpty(realTaskDetail)) {
            TelAddFriendTask telAddFriendTask = telAddFriendTaskMapper.selectByNum(realTaskDetail.get(0));
            if (java.util.Objects.nonNull(telAddFriendTask) && StringUtils.isNotBlank(telAddFriendTask.getChannelNums())) {
                channelNum = telAddFriendTask.getChannelNums();
            }
        }
        if (StringUtils.isNotBlank(state) && state.startsWith("AD_")) {
            try {
                // Example: state "AD_123" gives "123". Any failure, such as nothing after the
                // prefix leaving no element at index 1, is logged and keeps the task channel.
                String adCardPoolDetailNum = state.split("AD_")[1];
                String adChannelNum = intoLeadsPoolService.getLeadsChannelNumByCardPoolDetailNum(bizId, adCardPoolDetailNum);
                if (StringUtils.isNotBlank(adChannelNum)) {
                    channelNum = adChannelNum;
                }
            } catch (Exception e) {
                log.error("ad leads get ad channelNum error", e);
            }
        } else if (StringUtils.isNotBlank(state)) {
            MarketingQrcode mkQrcode = marketingQrcodeMapper.queryMarketingQrcodeByState(bizId, corpId, state);
            if (mkQrcode != null) {
                Long channelId = mkQrcode.getChannelId();
                if (channelId != null && channelId != -1L) {
                    channelNum = channelMapper.getNumById(channelId);
                }
            }
        }
        return channelNum;
    }

    /**
     * True only when the mobile maps to a customer num and that customer already has a contact id.
     * In every other case it returns false.
     */
    private boolean checkMobileBindCustomer(Long bizId, String mobile) {
        log.info("checkMobileBindCustomer bizId: {}, mobile: {}", bizId, mobile);
        boolean ret = false;
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
        if (StringUtils.isBlank(customerNum)) {
            log.info("checkMobileBindCustomer customerNum is empty");
            return false;
        }
        String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
        log.info("checkMobileBindCustomer contactId: {}, customerNum: {}", contactId, customerNum);
        if (StringUtils.isNotBlank(contactId)) {
            ret = true;
        }
        return ret;
    }


    /**
     * Reconciles CRM leads for a newly remarked mobile, then always calls addCrmLeads. When the
     * lead found for the customer differs from the lead already holding the mobile, the first lead
     * keeps its mobile and the new one goes into its empty mobile1. Otherwise the single lead
     * found gets the mobile.
     */
    public void makeCrmLeads(String corpId, Long bizId, String mobile, Long userId, String name, List<String> tagIds,
                             String contactId, CustomerDetailResp detailResp) {
        log.info("make crm leads, corpId:{}, mobile:{}", corpId, mobile);
        CrmLeadsInfoResp existsLeads = contactCenterService.checkAndGetCrmLeads(bizId, corpId, detailResp, mobile);
        CrmLeadsInfoResp newLeads = contactCenterService.getCrmLeadsInfo(bizId, corpId, mobile);
        if (existsLeads != null && newLeads != null) {
            if (!java.util.Objects.equals(existsLeads.getId(), newLeads.getId())) {
                log.warn("手机号线索已存在，不允许修改线索手机号。bizId:{}, mobile:{}", bizId, mobile);
                if (StringUtils.isBlank(existsLeads.getMobile1())) {
                    log.info("把新备注手机号，填充到线索的mobile1字段上。");
                    // Example: the existing lead holds m1 with mobile1 blank and the new mobile m2
                    // belongs to another lead. The call sends mobile m1 and mobile1 m2.
                    modCrmLeadsMobile(corpId, existsLeads.getNum(), existsLeads.getMobile(), mobile);
                } else {
                    log.warn("线索的mobile1字段已存在，忽略新备注的手机号。");
                }
            } else {
                modCrmLeadsMobile(corpId, existsLeads.getNum(), mobile, null);
            }
        } else if (existsLeads != null) {
            modCrmLeadsMobile(corpId, existsLeads.getNum(), mobile, null);
        } else if (newLeads != null) {
            modCrmLeadsMobile(corpId, newLeads.getNum(), mobile, null);
        }
        // 新增线索
        addCrmLeads(bizId, corpId, mobile, name, tagIds, userId, contactId);
    }

    /**
     * 新增线索
     */
    private void addCrmLeads(Long bizId, String corpId, String mobile, String name, List<String> tagIds, Long userId,
                             String contactId) {
        log.info("add crm leads, corpId:{}, mobile:{}, name: {}, tagIds: {}", corpId, mobile, name, tagIds);
        // The customer detail's channel value is resolved as a channel num within the merchant.
        // When it is missing or unresolved, the system channel for this source is used.
        CustomerDetailResp customerDetail = ccCustomerNumService.getCustomerDetailByType(bizId, contactId);
        Long channelId = null;
        if (customerDetail != null && customerDetail.getChannelId() != null) {
            channelId = channelMapper.getIdByNum(bizId, customerDetail.getChannelId());
        }
        if (channelId == null) {
            channelId = channelMapper.querySysChannelId(SysChannelEnum.QY_WEIXIN.getCode());
        }
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        crmLeadsReq.setCorpId(corpId);
        crmLeadsReq.setMobile(mobile);
        crmLeadsReq.setName(name);
        crmLeadsReq.setTagIds(tagIds);
        crmLeadsReq.setCreatorId(-1l);
        crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());
        crmLeadsReq.setChannelId(channelId);
        crmLeadsReq.setAllocUserId(userId);
        try {
            // CRM failures are logged and swallowed, so lead creation never breaks the calling
            // flow.
            crmLeadsService.addLeads(crmLeadsReq);
        } catch (Exception e) {
            log.error("addCrmLeads,crmLeadsReq:{}发生异常", crmLeadsReq, e);
        }
    }

    /**
     * 修改线索手机号
     */
    private void modCrmLeadsMobile(String corpId, String leadsNum, String mobile, String mobile1) {
        log.info("mod crm leads mobile, corpId:{}, leadsNum:{}, mobile:{}, mobile1:{}", corpId, leadsNum, mobile, mobile1);
        CrmModMobileReq req = new CrmModMobileReq();
        req.setCorpId(corpId);
        req.setLeadsNum(leadsNum);
        req.setMobile(mobile);
        req.setMobile1(mobile1);
        try {
            // Failures are logged and not rethrown, the same as in addCrmLeads.
            crmLeadsService.modMobiles(req);
        } catch (Exception e) {
            log.error("modCrmLeadsMobile,req:{}发生异常:", req, e);
        }
    }

    /**
     * Handles the event where an employee deletes a contact. The relation is logically deleted
     * with the event time, the stored state is pushed, the pair's mobiles are removed and the
     * marketing applet is notified. With no bizId or no stored relation, nothing happens.
     */
    @Override
    public void delExternalContact(String corpId, String userId, String externalUserId, Long timestamp) {
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        WeworkContactRelation exist = weworkContactRelationMapper.get(corpId, userId, externalUserId);
        if (exist == null) {
            log.warn("wework contact relation not exist, corpId:{}, weworkUserId:{}, contactId:{}",
                    corpId, userId, externalUserId);
            return;
        }
        // Decrements only when isZombieFans is 0. delFollowUser already decremented when it set
        // the flag to 1, so each relation lowers the count once across both events. A null flag
        // skips the decrement.
        if (NumberUtils.INTEGER_ZERO.equals(exist.getIsZombieFans())) {
            // 非僵尸粉关系被删除时，客户的跟进人数量减1
            WeworkContact weworkContact = weworkContactMapper.queryContactByContactId(corpId, externalUserId);
            if (weworkContact != null) {
                int weworkUserCount = weworkContact.getWeworkUserCount();
                // Floors at 0. Example: 3 becomes 2, while 1 and 0 both become 0 and record one
                // distinct removal.
                weworkUserCount = weworkUserCount > 1 ? weworkUserCount - 1 : 0;
                weworkContact.setWeworkUserCount(weworkUserCount);
                weworkContactMapper.updateByPrimaryKey(weworkContact);
                if (weworkUserCount == 0) {
                    // 去重客户统计，已无跟进人，视为减少
                    addSaveContactDistinctStatisticData(bizId, 0, 1);
                }
            }
        }
        // The event timestamp is in seconds, so it is multiplied by 1000.
        Date deletedTime = new Date(timestamp * 1000);
        // A selective update on a fresh object changes only the columns set here and leaves the
        // rest of the row as stored.
        WeworkContactRelation weworkContactRelation = new WeworkContactRelation();
        weworkContactRelation.setId(exist.getId());
        weworkContactRelation.setIsDeleted(1);
        weworkContactRelation.setUpdateBy(-1L);
        weworkContactRelation.setDeletedTime(deletedTime);
        weworkContactRelation.setUpdateTime(new Date());
        weworkContactRelationMapper.updateByPrimaryKeySelective(weworkContactRelation);
        // The loaded row is updated in memory, so the push carries the deletion without a re-read.
        exist.setIsDeleted(1);
        exist.setDeletedTime(deletedTime);
        //推送到客户中心
        customerCenterService.pushContactRelation(exist);
        // 删除员工客户映射表手机关系
        weworkContactMobileMapper.delAllMobiles(corpId, -1L, exist.getWeworkUserId(), externalUserId);
        // 通知营销素材小程序客户已被删除
        try {
            // Notification failures are logged and swallowed, after the database changes are done.
            delContactCallbackService.callbackEventToMarketingMaterialApplet(bizId, deletedTime, externalUserId, exist.getWeworkUserId());
        } catch (Exception e) {
            log.error("delContactCallbackService callbackEventToMarketingMaterialApplet error", e);
        }
    }

    /**
     * Handles the event where a contact removes an employee. The relation is kept but flagged as a
     * zombie fan; the follow-user count drops only while the relation is not deleted; a contact
     * log row records the removal, and the applet is notified.
     */
    @Override
    public void delFollowUser(String corpId, String userId, String externalUserId, Long timestamp) {
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        WeworkContactRelation exist = weworkContactRelationMapper.get(corpId, userId, externalUserId);
        if (exist == null) {
            log.warn("wework contact relation not exist, corpId:{}, weworkUserId:{}, contactId:{}",
                    corpId, userId, externalUserId);
            return;
        }
        if (NumberUtils.INTEGER_ZERO.equals(exist.getIsDeleted())) {
            // 未删除的关系变为僵尸粉时，客户的跟进人数量减1
            WeworkContact weworkContact = weworkContactMapper.queryContactByContactId(corpId, externalUserId);
            if (weworkContact != null) {
                int weworkUserCount = weworkContact.getWeworkUserCount();
                weworkUserCount = weworkUserCount > 1 ? weworkUserCount - 1 : 0;
                weworkContact.setWeworkUserCount(weworkUserCount);
                weworkContactMapper.updateByPrimaryKey(weworkContact);
                if (weworkUserCount == 0) {
                    // 去重客户统计，已无跟进人，视为减少
                    addSaveContactDistinctStatisticData(bizId, 0, 1);
                }
            }
        }
        // 标记为僵尸粉
        WeworkContactRelation relation = new WeworkContactRelation();
        relation.setId(exist.getId());
        relation.setIsZombieFans(1);  // 设置僵尸粉状态
        relation.setZombieFansTime(new Date());
        relation.setUpdateBy(-1L);
        relation.setUpdateTime(new Date());
        weworkContactRelationMapper.updateByPrimaryKeySelective(relation);
        // When the employee is not found, the log row is written without employee num and name.
        WeworkUser weworkUser = weworkUserMapper.queryByWeworkUserId(corpId, userId);
        WeworkContactLog contactLog = new WeworkContactLog();
        contactLog.setBizId(bizId);
        contactLog.setCorpId(corpId);
        contactLog.setContactId(externalUserId);
        if (weworkUser != null) {
            contactLog.setWeworkUserNum(weworkUser.getNum());
            contactLog.setName(weworkUser.getName());
        }
        contactLog.setIsDeleted(1);
        contactLog.setDeletedTime(new Date());
        contactLog.setCreateTime(new Date());
        weworkContactLogMapper.insertSelective(contactLog);

        // 通知营销素材小程序客户已被删除
        try {
            delContactCallbackService.callbackEventToMarketingMaterialApplet(bizId, new Date(), externalUserId, exist.getWeworkUserId());
        } catch (Exception e) {
            log.error("delContactCallbackService callbackEventToMarketingMaterialApplet error", e);
        }
    }

    /**
     * Builds one counter row for the current day and passes it to insertOrUpdate. Calendar months
     * start at 0, so month gets +1: January, stored as 0, becomes 1. WEEK_OF_YEAR follows the
     * default locale's week rules. total is always 0 here; only the new and removed counts vary.
     */
    private void addSaveContactDistinctStatisticData(Long bizId, Integer newTotal, Integer delTotal) {
        log.info("addSaveContactDistinctStatisticData,newTotal:{}, delTotal:{}", newTotal, delTotal);
        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(curDate);
        ContactDistinctStatisticRecord statisticRecord = new ContactDistinctStatisticRecord();
        statisticRecord.setNum(idGen.getNum());
        statisticRecord.setBizId(bizId);
        statisticRecord.setYear(calendar.get(Calendar.YEAR));
        statisticRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        statisticRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
        statisticRecord.setStatisticDate(DateUtil.beginOfDay(curDate));
        statisticRecord.setTotal(NumberUtils.INTEGER_ZERO);
        statisticRecord.setNewTotal(newTotal);
        statisticRecord.setDelTotal(delTotal);
        statisticRecord.setCreateTime(curDate);
        statisticRecord.setUpdateTime(curDate);
        contactDistinctStatisticRecordMapper.insertOrUpdate(statisticRecord);
    }
}
