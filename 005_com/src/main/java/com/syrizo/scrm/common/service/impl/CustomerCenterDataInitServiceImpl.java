/*
 * Copies a corp's existing records into the customer-center services: wework contacts with their
 * stages, bindings, tags, details and CRM leads; official account fans and their tags; channel
 * reports, radar logs, form logs and meeting logs as visit or live events; follow records; and
 * remark mobiles. Each public entry point turns a comma list of corp IDs, or every known corp when
 * the list is blank, into one task per corp on a 50-thread pool built in initPool, and returns
 * without waiting. Each corp task counts its rows, pages through them 200 at a time, resolves any
 * missing customer numbers through CcCustomerNumService, and sends requests tagged with the source
 * "scrm". The wework contact pass also queues one task per page on the same pool. Most tasks catch
 * and log their own exceptions; the rest are logged by the pool's uncaught-exception handler.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.customer.center.dto.req.BatchSetBindingReq;
import cn.mirevo.customer.center.dto.req.BatchSetStageReq;
import cn.mirevo.customer.center.dto.req.BatchSetTagReq;
import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.CustomerStageReq;
import cn.mirevo.customer.center.dto.req.CustomerTagReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.SetTagReq;
import cn.mirevo.customer.center.dto.req.event.AccessInfo;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.dto.req.event.EventSharer;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.FormSubmitDto;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.enums.VisitorType;
import cn.mirevo.customer.center.service.CcCustomerBindService;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerStageService;
import cn.mirevo.customer.center.service.CcCustomerTagService;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.service.CustomerCenterDataInitService;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.dto.req.FollowRecordParamReqDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicForm;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormShare;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormSubmit;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormShareMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormSubmitMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFansTag;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansMapper;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansTagMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarShareDetail;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarAccessLogMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarShareDetailMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStageReason;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring keeps one instance, so the executor and the injected mappers and services are shared by
 * every call. The public methods report nothing back to the caller about progress or failure; the
 * log output is the only record of which corps finished.
 */
@Service
public class CustomerCenterDataInitServiceImpl implements CustomerCenterDataInitService {

    private static final Logger log = LoggerFactory.getLogger(CustomerCenterDataInitServiceImpl.class);


    /**
     * Supplies a fresh number through getNum() for each channel-report visit event, because a
     * channel report row has no access number of its own. Radar and form events use their log's
     * own num instead.
     */
    @Autowired
    private IdGen idGen;

    /** 渠道活码url */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${marketing.url.format}")
    private String marketingPlanUrlFormat;

    /** 地区活码url */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${region-plan.url.format}")
    private String regionPlanUrlFormat;

    /** 分组活码url */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${room-plan.url.format}")
    private String roomPlanUrlFormat;

    /** 裂变拉新url */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${friend-fission.url.format}")
    private String friendFissionUrlFormat;

    /** 短链 */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${oauth.shortUrl}")
    private String oauthShortUrl;

    /**
     * Apart from reads, the only writes these mappers make in this class are the
     * batchUpdateCustomer calls. They store resolved customer numbers back on contacts, fans,
     * channel reports and radar logs, so a later run does not resolve those rows again.
     */
    @Resource
    private WeworkContactRelationMapper contactRelationMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private WeworkContactTagMapper weworkContactTagMapper;

    @Resource
    private OfficialAccountFansTagMapper accountFansTagMapper;

    @Resource
    private WeworkContactStageMapper contactStageMapper;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private WeworkContactMapper weworkContactMapper;

    @Resource
    private MarketingPlanMapper marketingPlanMapper;

    @Resource
    private MarketingChannelMapper marketingChannelMapper;

    @Resource
    private OauthShortUrlMapper oauthShortUrlMapper;

    @Resource
    private FollowRecordMapper followRecordMapper;

    @Resource
    private CustomerStageReasonMapper stageReasonMapper;

    @Resource
    private PackageMapper packageMapper;

    @Resource
    private OfficialAccountFansMapper accountFansMapper;

    @Resource
    private MarketingChannelReportMapper channelReportMapper;

    @Resource
    private MarketingRadarAccessLogMapper radarAccessLogMapper;

    @Resource
    private MarketingRadarMapper marketingRadarMapper;

    @Resource
    private MarketingRadarShareDetailMapper marketingRadarShareDetailMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private DynamicFormAccessLogMapper dynamicFormAccessLogMapper;

    @Resource
    private DynamicFormMapper dynamicFormMapper;

    @Resource
    private DynamicFormShareMapper dynamicFormShareMapper;

    @Resource
    private DynamicFormSubmitMapper dynamicFormSubmitMapper;

    @Resource
    private MeetingJoinQuitLogMapper meetingJoinQuitLogMapper;

    @Resource
    private MeetingMapper meetingMapper;

    @Resource
    private WeworkContactMobileMapper contactMobileMapper;


    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;

    /**
     * Maps a wework contact, official account fan, open id, H5 cookie id or mobile to a customer
     * number. Most requests built below are keyed by that number, so it has to be resolved before
     * the requests are built.
     */
    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;

    @Autowired
    private CrmLeadsService crmLeadsService;

    @Autowired
    private CcCustomerBindService ccCustomerBindService;

    @Autowired
    private CcCustomerTagService ccCustomerTagService;

    @Autowired
    private CcCustomerStageService ccCustomerStageService;

    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;

    /**
     * Used for two helpers only: building the JSON content of a follow record, and pushing the
     * extra remark mobiles of a contact as leads.
     */
    @Autowired
    private CustomerCenterService customerCenterService;

    @Autowired
    private CcCustomerEventService ccCustomerEventService;


    /**
     * Set as the source on every request object built here for the Cc* services: bindings, tags,
     * stages, details, events, follow records and mobile changes. CRM leads use
     * SourceType.SCRM_SYNC instead.
     */
    private static final String source = "scrm";

    /**
     * Created once in initPool and shared by every corp-level task and by the per-page tasks of
     * the wework contact pass.
     */
    private ExecutorService executorService;

    /**
     * Runs after injection, so the pool exists before any public method can queue work on it.
     */
    @PostConstruct
    public void initPool() {
        // A fixed pool from Executors.newFixedThreadPool keeps 50 threads and puts extra tasks on
        // an unbounded queue. Callers are never blocked or rejected, however many corps or pages
        // are queued.
        int theadNums = 50;
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("initData-customerCenter-thread-%d")
                .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        log.error("initData customerCenter error", e);
                    }
                })
                .build();
        executorService = Executors.newFixedThreadPool(theadNums, threadFactory);
        ThreadPoolMonitorUtils.addToMonitor(executorService);
    }

    /**
     * Queues one task per corp and returns as soon as the tasks are queued. Each task reads its
     * corp's contacts page by page and queues a further task for each page, so a corp counts as
     * finished here before its pages have been processed.
     */
    @Override
    public void initWeworkContactByCorpId(String corpIds) {
        List<String> corpIdList = null;
        // A non-blank argument is split on commas exactly as given, with no trimming: "c1,c2"
        // yields two corp IDs, and "c1, c2" yields "c1" and " c2". A blank or null argument
        // selects every corp ID that getAllCorpIds returns.
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }

        // Used only by the progress log line below. Nothing returns it or reads it anywhere else.
        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init wework contact data start....");
                    initWeworkContact(corpId);
                    finishList.add(corpId);
                    log.info("wework contact finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("init wework contact data error: ", e);
                }
            });
        }
    }

    /**
     * Unlike the contact pass, each corp's fans are handled entirely inside its own task, page
     * after page on one thread, with no tasks queued per page.
     */
    @Override
    public void initOfficialFansByCorpId(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }
        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init official fans data start....");
                    initOfficialAccountFans(corpId);
                    finishList.add(corpId);
                    log.info("official fans finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("init official fans data error: ", e);
                }
            });
        }
    }

    /**
     * Each corp's channel reports are paged on a single pool thread. A visit event is sent for
     * each report whose plan and channel can be found, and customer numbers are written back page
     * by page.
     */
    @Override
    public void initChannelReportByCorpId(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }

        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init channel report data start....");
                    initChannelReport(corpId);
                    finishList.add(corpId);
                    log.info("channel report finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("init channel report data error: ", e);
                }
            });
        }
    }

    /**
     * Radar access logs become visit-page events for each corp. Any customer number missing on a
     * log is resolved and written back as the pages are read.
     */
    @Override
    public void initRadarByCorpId(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }

        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init radar access log data start....");
                    initRadar(corpId);
                    finishList.add(corpId);
                    log.info("radar access log finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("init radar access log data error: ", e);
                }
            });
        }
    }

    /**
     * Form access logs only produce events. This pass resolves and writes back no customer
     * numbers, so a log that still has none produces no event.
     */
    @Override
    public void initFormByCorpId(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }

        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init form event data start....");
                    initForm(corpId);
                    finishList.add(corpId);
                    log.info("form event finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("init form event data error: ", e);
                }
            });
        }
    }


    /**
     * Meeting join and quit logs become live events. Each event takes its customer number from the
     * stored wework contact row, so a contact whose number is still blank gives an event with no
     * number.
     */
    @Override
    public void initMeetingByCorpId(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }

        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init meeting event data start....");
                    initMeeting(corpId);
                    finishList.add(corpId);
                    log.info("meeting event finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("meeting form event data error: ", e);
                }
            });
        }
    }
    
    /**
     * Follow records for each corp are pushed page by page. Empty pages are skipped before
     * pushFollowRecord is called.
     */
    @Override
    public void initFollowRecordByCorpId(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else{
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }
        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                try{
                    log.info("init follow record data start....");
                    initFollowRecord(corpId);
                    finishList.add(corpId);
                    log.info("follow record finish corp list: {}", finishList);
                }catch (Exception e){
                    log.error("init follow record data error: ", e);
                }
            });
        }
    }

    /**
     * Runs one follow record pass for a single corp, selected by corpId and recordId through the
     * mapper's record-id queries. There is no try/catch, so an exception ends the pass and only
     * the pool's uncaught handler logs it.
     */
    @Override
    public void initFollowRecordByCorpIdAndId(String corpId, Long recordId) {
        executorService.execute(() -> {
            log.info("init follow record data corpiD: {}, start recordId: {}....", corpId, recordId);
            initFollowRecordById(corpId, recordId);
        });
    }

    /**
     * Runs inside a corp task. It reads the business customer, the CRM flag and the stage reasons
     * once for the corp, then queries each page here and hands the page to its own pool task for
     * customer numbers, stages, bindings, tags, details and leads.
     */
    private void initWeworkContact(String corpId){
        WeworkContact contact = new WeworkContact();
        contact.setCorpId(corpId);
        int count = weworkContactMapper.selectCount(contact);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("weworkContact pages: {}", pages);

        BusinessCustomer biz = businessCustomerMapper.getByCorpId(corpId);
        // A business customer row must exist for the corp. Its id keys every batch request for
        // this corp, while customer numbers and detail requests use each contact's own bizId.
        Long bizId = biz.getId();
        boolean isOpenCrm = this.isOpenCrm(biz);

        List<CustomerStageReason> customerStageReasons = stageReasonMapper.queryReasonList(bizId, corpId);

        // Built once for the corp and only read by all its page tasks. Collectors.toMap throws
        // IllegalStateException if two reasons share an id, which ends this corp before any page
        // is read.
        Map<Long, String> stageReasonMap = customerStageReasons
                .stream().collect(Collectors.toMap(CustomerStageReason::getId, CustomerStageReason::getReason));
        //分页查询
        for (int page = 1; page <= pages; page++) {
            // The same PageDto is reused for every page. This works only because the page query
            // runs here, before the task is queued; the task captures contactPage, not pageDto.
            pageDto.setPageNum(page);
            log.info("init weworkContact corpId: {}, pageDto: {}", corpId, pageDto);
            List<WeworkContact> contactPage = weworkContactMapper.contactPage(corpId, pageDto);
            if (CollectionUtils.isEmpty(contactPage)){
                continue;
            }
            // Each page becomes its own task, so the pages of one corp run in parallel and in no
            // fixed order. A failure inside a page is logged by the catch below and loses only
            // that page.
            executorService.execute(() -> {
                try{
                    //更新用户编号信息
                    List<WeworkContact> updateList = Lists.newArrayListWithCapacity(contactPage.size());
                    // Numbers must be filled in before contactNumMap is built below, because every
                    // stage, binding and tag request finds its customer through that map. Contacts
                    // that already have a number are neither resolved again nor rewritten.
                    for (WeworkContact weworkContact : contactPage) {
                        if (StringUtils.isBlank(weworkContact.getCustomerNum())) {
                            String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(weworkContact.getBizId(),
                                    weworkContact.getContactId(), weworkContact.getUnionid());
                            weworkContact.setCustomerNum(customerNum);
                            updateList.add(weworkContact);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(updateList)) {
                        weworkContactMapper.batchUpdateCustomer(updateList);
                    }
                    List<String> contactIds = contactPage.stream().map(it -> it.getContactId()).collect(Collectors.toList());
                    // Maps each contact id on the page to its customer number for the three
                    // helpers below. Collectors.toMap throws IllegalStateException on a repeated
                    // contact id and NullPointerException on a null number, and either one ends
                    // this page task in the catch below.
                    Map<String, String> contactNumMap = contactPage.stream()
                            .collect(Collectors.toMap(WeworkContact::getContactId, WeworkContact::getCustomerNum));
                    //员工和客户关系数据
                    List<WeworkContactRelation> relationList = contactRelationMapper.queryByCorpIdAndContactIds(corpId, contactIds);
                    Set<String> weworkUserIds1 = relationList.stream().map(it -> it.getWeworkUserId()).collect(Collectors.toSet());
                    //员工和客户标签关系数据
                    List<WeworkContactTag> contactTags = weworkContactTagMapper.queryByCorpIdAndContactIds(corpId, contactIds);
                    Set<String> weworkUserIds2 = contactTags.stream().map(it -> it.getWeworkUserId()).collect(Collectors.toSet());
                    //客户阶段数据
                    List<WeworkContactStage> weworkContactStages = contactStageMapper.queryStageByContactIds(corpId, contactIds);
                    // Only relations and tags need the wework user id turned into a user number.
                    // Stage rows already carry a wework user number and are passed on as they are.
                    Set<String> weworkUserIds = Sets.newHashSet();
                    weworkUserIds.addAll(weworkUserIds1);
                    weworkUserIds.addAll(weworkUserIds2);
                    // A single query for the whole page returns the id-to-number map used by both
                    // initContactRelation and initTagRelation. An id missing from it leaves that
                    // request's user number null.
                    Map<String,String> weworkUserIdNumMap = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds);
                    //客户阶段设置
                    initCustomerStage(bizId, weworkContactStages, contactNumMap, stageReasonMap);
                    //员工和客户关系设置
                    initContactRelation(bizId, relationList, contactNumMap, weworkUserIdNumMap);
                    //员工和客户标签设置
                    initTagRelation(bizId, contactTags, contactNumMap, weworkUserIdNumMap);
                    //客户基础信息设置
                    List<CustomerDetailReq> detailList = Lists.newArrayListWithCapacity(contactPage.size());
                    // Builds one detail request for every contact on the page, including contacts
                    // whose number existed before. A contact with a non-blank mobile also goes
                    // through initMobileCustomer, with no tags and user id -1.
                    for (WeworkContact weworkContact : contactPage) {
                        CustomerDetailReq req = initCustomerBasicInfo(weworkContact.getBizId(), weworkContact.getCustomerNum(), weworkContact);
                        detailList.add(req);
                        //创建crm线索
                        if (StringUtils.isNotBlank(weworkContact.getMobile())) {
                            // isOpenCrm was worked out once for the corp before the page loop, so
                            // every page of the corp takes the same lead or number-only branch.
                            initMobileCustomer(bizId, corpId, weworkContact.getMobile(), weworkContact.getName(), null, -1L,  isOpenCrm);
                        }
                    }
                    log.info("init customer detail, params: {}", detailList);
                    // The details for the whole page go in one addBatch call under the corp's
                    // bizId. This happens after the page's stages, bindings and tags have been
                    // sent, and only if none of those calls threw.
                    ccCustomerDetailService.addBatch(bizId, detailList);

                }catch (Exception e){
                    log.error("init wework contact error: ", e);
                }
            });
        }
    }

    /**
     * Without CRM, it only asks the number service to match or assign a customer number for the
     * mobile, and ignores the result. With CRM, it creates a lead unless one already exists for
     * the same corp and mobile. The lead is created by and allocated to userId under the
     * INNER_SYSTEM rule. Any exception is logged and not rethrown, so the contact loop that calls
     * it goes on to the next contact.
     */
    public void initMobileCustomer(Long bizId,
                                   String corpId,
                                   String mobile,
                                   String name,
                                   List<String> tagIds,
                                   Long userId,
                                   Boolean isOpenCrm) {
        try {
            log.info("pushMobileCustomer bizId: {}, mobile: {}, name: {}, userId: {}", bizId, mobile, name, userId);
            if(!isOpenCrm){
                //按手机号匹配客户编号
                ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
                return;
            }
            CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
            crmLeadsInfoReq.setMobile(mobile);
            crmLeadsInfoReq.setCorpId(corpId);
            // Checking first means a repeat run adds no second lead for a corp and mobile that
            // exists already reports.
            boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
            if(exists){
                return;
            }
            CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
            crmLeadsReq.setCorpId(corpId);
            crmLeadsReq.setMobile(mobile);
            crmLeadsReq.setName(name);
            crmLeadsReq.setTagIds(tagIds);
            crmLeadsReq.setCreatorId(userId);
            crmLeadsReq.setAllocRule(RawLeadsAllocRule.INNER_SYSTEM.getValue());
            crmLeadsReq.setAllocUserId(userId);
            crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());
            crmLeadsService.addLeads(crmLeadsReq);
        }catch (Exception e){
            log.info("mobile customer bizId: {}, mobile: {}", bizId, mobile);
            log.error("mobile customer error: ", e);
        }
    }



    /**
     * Resolves missing fan numbers page by page and writes them back in one batch per page. It
     * then sets official account tags for every fan on the page, including fans that already had a
     * number, with one setTags call per fan that has tags.
     */
    private void initOfficialAccountFans(String corpId){
        OfficialAccountFans accountFans = new OfficialAccountFans();
        accountFans.setCorpId(corpId);
        int count = accountFansMapper.selectCount(accountFans);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("official account fans pages: {}", pages);
        //分页查询
        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            log.info("init officialAccount corpId: {}, pageDto: {}", corpId, pageDto);
            List<OfficialAccountFans> fansPage = accountFansMapper.accountFansPage(corpId, pageDto);
            List<OfficialAccountFans> updateList = Lists.newArrayListWithCapacity(fansPage.size());
            for (OfficialAccountFans fans : fansPage) {
                if(StringUtils.isBlank(fans.getCustomerNum())){
                    String customerNum = ccCustomerNumService.getCustomerNumByOfficialFans(fans.getBizId(),
                            fans.getAppId(), fans.getOpenId(), fans.getUnionId());
                    fans.setCustomerNum(customerNum);
                    updateList.add(fans);
                }
            }
            // The new number is also set on each fan object in memory, so the tag loop below uses
            // it directly. An exception from this write-back, however, ends the corp before the
            // page's tags are sent.
            if(CollectionUtils.isNotEmpty(updateList)) {
                accountFansMapper.batchUpdateCustomer(updateList);
            }

            //公众号标签
            for (OfficialAccountFans fans : fansPage) {
                // The fan's uniqueId is what the tag table is queried by, not its open id.
                initFansTagRelation(fans.getBizId(), fans.getUniqueId(), fans.getCustomerNum());
            }
        }
    }

    private void initChannelReport(String corpId){
        MarketingChannelReport channelReport = new MarketingChannelReport();
        channelReport.setCorpId(corpId);
        int count = channelReportMapper.selectCount(channelReport);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("channel report pages: {}", pages);

        List<MarketingPlan> list = marketingPlanMapper.queryPlanByCorpId(corpId);
        // Plans and channels are loaded once for the corp and looked up in memory for each report.
        // Either toMap call throws on a repeated key, which ends the corp before any page is read.
        Map<Long, MarketingPlan> planMap = list.stream().collect(Collectors.toMap(MarketingPlan::getId, Function.identity()));

        List<MarketingChannel> marketingChannelList = marketingChannelMapper.queryMarketingChannelByCorpId(corpId);
        // The key joins plan id and channel id with "$", so plan 12 with channel 7 gives "12$7".
        // The lookup below builds the same string from the report, so both sides must keep this
        // exact format.
        Map<String, MarketingChannel> channelMap = marketingChannelList.stream().collect(Collectors.toMap(f -> f.getPlanId() + "$"
                + f.getChannelId(), Function.identity()));
        //分页查询
        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            log.info("init officialAccount corpId: {}, pageDto: {}", corpId, pageDto);
            List<MarketingChannelReport> reportPage = channelReportMapper.channelReportPage(corpId, pageDto);
            List<MarketingChannelReport> updateList = Lists.newArrayListWithCapacity(reportPage.size());
            for (MarketingChannelReport report : reportPage) {
                //客户编号
                String customerNum = report.getCustomerNum();
                // An app id that differs from the corp id, together with an open id, is treated as
                // an official account visit. Otherwise the contact id, then a bare open id, then
                // the H5 cookie id decides. For example, appId "corpA" equal to corpId "corpA"
                // with contactId "c9" falls through to getCustomerNumByWeworkContactId.
                if (StringUtils.isBlank(report.getCustomerNum())) {
                    if (StringUtils.isNotBlank(report.getAppId()) && !report.getAppId().equals(report.getCorpId()) && StringUtils.isNotBlank(report.getOpenId())) {
                        customerNum = ccCustomerNumService.getCustomerNumByOfficialFans(report.getBizId(),
                                report.getAppId(), report.getOpenId(), report.getUnionId());
                    } else if (StringUtils.isNotBlank(report.getContactId())) {
                        customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(report.getBizId(), report.getContactId(), null);
                    } else if (StringUtils.isNotBlank(report.getOpenId())) {
                        customerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(report.getBizId(), report.getOpenId());
                    } else {
                        customerNum = ccCustomerNumService.getCustomerNumByH5Cookie(report.getBizId(), report.getUniqId());
                    }
                    report.setCustomerNum(customerNum);
                    // The report is queued for the batch write-back that runs after all the page's
                    // events. That happens even if the report goes on to produce no event.
                    updateList.add(report);
                }
                // Reports whose plan is missing from planMap are skipped for the event. They are
                // still queued for the customer number write-back above.
                MarketingPlan plan = planMap.get(report.getPlanId());
                if(Objects.isNull(plan)){
                    continue;
                }
                EventPage eventPage = new EventPage();
                eventPage.setTitle(plan.getName());
                eventPage.setIcon(plan.getBgImg());
                // A report whose plan exists but whose channel does not is also skipped for the
                // event, and the page object built above is dropped.
                MarketingChannel marketingChannel = channelMap.get(report.getPlanId() + "$" + report.getChannelId());
                if(Objects.isNull(marketingChannel)){
                    continue;
                }

                // The origin URL comes from the plan type through getChannelUrl. The short URL
                // record is looked up by that full origin URL, and only when one is found do the
                // page's url and shortUrl get set, so an event can be sent with neither.
                String originUrl = getChannelUrl(marketingChannel.getNum(), plan.getType());
                OauthShortUrl oauthShort = oauthShortUrlMapper.queryShortUrlByOriginUrl(originUrl);
                if (oauthShort != null) {
                    eventPage.setUrl(originUrl);
                    // MessageFormat puts the stored short code into argument 0 of the configured
                    // short-URL pattern.
                    String shortUrl = MessageFormat.format(oauthShortUrl, oauthShort.getShortUrl());
                    eventPage.setShortUrl(shortUrl);
                }

                EventModule module = new EventModule();
                module.setType(ModuleType.MARKETING_PLAN.getCode());
                module.setName(plan.getName());
                module.setNum(plan.getNum());
                // PlanType.get turns the stored type number into its enum, and the enum's
                // description is what the module carries as its plan type.
                module.setPlanType(PlanType.get(plan.getType()).getDesc());
                module.setChannelId(report.getChannelId());
                EventVisitor visitor = new EventVisitor();
                visitor.setName(report.getNickName());
                visitor.setAvatar(report.getHeadUrl());
                visitor.setType(VisitorType.WEWORK.getValue());
                visitor.setAppId(report.getAppId());
                visitor.setOpenId(report.getOpenId());
                visitor.setContactId(report.getContactId());
                visitor.setUnionId(report.getUnionId());
                visitor.setCountry(report.getCountry());
                visitor.setProvince(report.getProvince());
                visitor.setCity(report.getCity());
                visitor.setIp(report.getIp());
                visitor.setUniqId(report.getUniqId());

                //构建浏览页面事件
                String accessNum = idGen.getNum();

                CustomerEventReq eventReq = new CustomerEventReq();
                eventReq.setEventType(EventType.VISIT_PAGE.getCode());
                eventReq.setSource(source);
                // The event takes the report's creation time and the plan's bizId. The customer
                // number is the local value, which is the newly resolved one when the report had
                // none.
                eventReq.setEventTime(report.getCreateTime());
                eventReq.setBizId(plan.getBizId());
                eventReq.setCustomerNum(customerNum);
                EventData eventData = new EventData();
                eventReq.setEventData(eventData);
                eventData.setAccessNum(accessNum);
                eventData.setPage(eventPage);
                eventData.setModule(module);
                eventData.setSharer(null);
                eventData.setVisitor(visitor);
                log.info("save visit page marketing report event: {}", eventReq);
                // A failure for one report is logged and the loop goes on to the next, so the
                // page's write-back below still runs.
                try{
                    ccCustomerEventService.add(eventReq);
                }catch (Exception e){
                    log.error("add visit page event data error: ", e);
                }
            }
            // Runs once per page after all its events. Reports that already had a number are not
            // in the list and are not rewritten.
            if(CollectionUtils.isNotEmpty(updateList)) {
                channelReportMapper.batchUpdateCustomer(updateList);
            }
        }

    }



    /**
     * Each of the four plan types has its own URL pattern from configuration, made of the
     * protocol, the manager domain and a format for that type. The plan's num fills argument 0.
     * Any other type returns null.
     */
    private String getChannelUrl(String num, int planType) {
        if (planType == PlanType.CHANNEL_PLAN.getValue()) {
            return MessageFormat.format(marketingPlanUrlFormat, num);
        } else if (planType == PlanType.REGION_PLAN.getValue()) {
            return MessageFormat.format(regionPlanUrlFormat, num);
        } else if (planType == PlanType.ROOM_PLAN.getValue()) {
            return MessageFormat.format(roomPlanUrlFormat, num);
        } else if (planType == PlanType.FRIEND_FISSION_PLAN.getValue()) {
            return MessageFormat.format(friendFissionUrlFormat, num);
        }
        return null;
    }


    private void initRadar(String corpId){
        MarketingRadarAccessLog accessLog = new MarketingRadarAccessLog();
        accessLog.setCorpId(corpId);
        int count = radarAccessLogMapper.selectCount(accessLog);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("radar access log pages: {}", pages);

        List<MarketingRadar> radarList = marketingRadarMapper.queryRadarList(corpId);
        // Radars are loaded once for the corp and keyed by num, which is what each access log
        // refers to.
        Map<String, MarketingRadar> radarMap = radarList.stream().collect(Collectors.toMap(MarketingRadar::getNum, Function.identity()));

        //分页查询
        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            List<MarketingRadarAccessLog> radarAccessLogPage = radarAccessLogMapper.radarAccessLogPage(corpId, pageDto);

            List<MarketingRadarAccessLog> updateList = Lists.newArrayListWithCapacity(radarAccessLogPage.size());
            for (MarketingRadarAccessLog radarAccessLog : radarAccessLogPage) {
                // The number is resolved from the contact id, then the open id, then the H5 cookie
                // id. There is no official account branch here, unlike channel reports. The number
                // is set on the log itself, and the event below reads it from there.
                if(StringUtils.isBlank(radarAccessLog.getCustomerNum())){
                    String customerNum = null;
                    if(StringUtils.isNotBlank(radarAccessLog.getContactId())){
                        customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(radarAccessLog.getBizId(), radarAccessLog.getContactId(),null);
                    }else if(StringUtils.isNotBlank(radarAccessLog.getOpenId())){
                        customerNum = ccCustomerNumService.getCustomerNumByWeworkOpenId(radarAccessLog.getBizId(), radarAccessLog.getOpenId());
                    }else{
                        customerNum = ccCustomerNumService.getCustomerNumByH5Cookie(radarAccessLog.getBizId(), radarAccessLog.getUniqId());
                    }
                    radarAccessLog.setCustomerNum(customerNum);
                    updateList.add(radarAccessLog);
                }
                MarketingRadar radar = radarMap.get(radarAccessLog.getMarketingRadarNum());
                // The share detail is queried once per log by bizId and share num. Logs whose
                // share or radar cannot be found produce no event but still have their number
                // written back.
                MarketingRadarShareDetail shareDetail = marketingRadarShareDetailMapper.queryShareByNum(radarAccessLog.getBizId(), radarAccessLog.getMarketingRadarShareNum());
                if(Objects.isNull(shareDetail) || Objects.isNull(radar)){
                    continue;
                }
                EventPage eventPage = new EventPage();
                eventPage.setTitle(radar.getTitle());
                String shortNum = radarAccessLog.getMarketingRadarShareNum();
                // The share num also serves as the short-URL code. It is looked up to get the
                // origin URL and is also put into the short-URL pattern.
                OauthShortUrl shortUrlDto = oauthShortUrlMapper.getByShortUrl(shortNum);
                eventPage.setUrl(shortUrlDto.getOriginUrl());
                eventPage.setSourceUrl(radar.getUrl());
                String shortUrl = MessageFormat.format(oauthShortUrl, shortNum);
                eventPage.setShortUrl(shortUrl);

                EventModule module = new EventModule();
                module.setType(ModuleType.RADAR.getCode());
                module.setName(radar.getTitle());
                module.setNum(radar.getNum());

                EventSharer sharer = new EventSharer();
                WeworkUser weworkUser = null;
                // The sharer's name comes from the wework user with the share's wework user
                // number, when that number is present and the user's name is not blank. Otherwise
                // it comes from the platform user with shareUserId. The user id and wework user
                // number are copied from the share in both cases.
                if(StringUtils.isNotBlank(shareDetail.getShareWeworkUserNum())){
                    weworkUser = weworkUserMapper.queryWeworkUserByNum(shareDetail.getShareWeworkUserNum());
                }
                if(weworkUser!=null){
                    sharer.setName(weworkUser.getName());
                    sharer.setWeworkUserId(weworkUser.getWeworkUserId());
                }
                if(StringUtils.isBlank(sharer.getName())){
                    User user = userMapper.selectByPrimaryKey(shareDetail.getShareUserId());
                    sharer.setName(user.getName());
                }
                sharer.setUserId(shareDetail.getShareUserId());
                sharer.setWeworkUserNum(shareDetail.getShareWeworkUserNum());

                EventVisitor visitor = new EventVisitor();
                visitor.setType(VisitorType.WEWORK.getValue());
                visitor.setAppId(radarAccessLog.getOpenId());
                visitor.setContactId(radarAccessLog.getContactId());
                visitor.setName(radarAccessLog.getVisitorNickName());
                visitor.setAvatar(radarAccessLog.getVisitorAvatar());
                visitor.setUniqId(radarAccessLog.getUniqId());

                // The visit window, stay time and finish percent are copied from the log as they
                // are.
                AccessInfo accessInfo = new AccessInfo();
                accessInfo.setVisitBeginTime(radarAccessLog.getVisitBeginTime());
                accessInfo.setVisitEndTime(radarAccessLog.getVisitEndTime());
                accessInfo.setStayTime(radarAccessLog.getStayTime());
                accessInfo.setFinishPercent(radarAccessLog.getFinishPercent());

                CustomerEventReq eventReq = new CustomerEventReq();
                eventReq.setEventType(EventType.VISIT_PAGE.getCode());
                eventReq.setSource(source);
                eventReq.setEventTime(radarAccessLog.getCreateTime());
                eventReq.setBizId(radarAccessLog.getBizId());
                eventReq.setCustomerNum(radarAccessLog.getCustomerNum());
                EventData eventData = new EventData();
                eventReq.setEventData(eventData);
                // The log's own num is the access number, so repeated runs send the same access
                // number for the same log.
                eventData.setAccessNum(radarAccessLog.getNum());
                eventData.setPage(eventPage);
                eventData.setModule(module);
                eventData.setSharer(sharer);
                eventData.setVisitor(visitor);
                eventData.setAccessInfo(accessInfo);
                log.info("visit page radar: {}", eventReq);
                try{
                    ccCustomerEventService.add(eventReq);
                }catch (Exception e){
                    log.error("add visit page event data error: ", e);
                }
            }
            if(CollectionUtils.isNotEmpty(updateList)){
                radarAccessLogMapper.batchUpdateCustomer(updateList);
            }

        }


    }

    /**
     * The forms are loaded once for the corp and keyed by num. For each page, logs with a customer
     * number, a known form and a known share become visit-page events; submitted logs also carry
     * their submitted fields.
     */
    private void initForm(String corpId){
        DynamicFormAccessLog accessLog = new DynamicFormAccessLog();
        accessLog.setCorpId(corpId);
        int count = dynamicFormAccessLogMapper.selectCount(accessLog);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("form access log pages: {}", pages);

        DynamicForm queryForm = new DynamicForm();
        queryForm.setCorpId(corpId);
        List<DynamicForm> dynamicFormList = dynamicFormMapper.select(queryForm);
        Map<String, DynamicForm> dynamicFormMap = dynamicFormList.stream().collect(Collectors.toMap(DynamicForm::getNum, Function.identity()));

        //分页查询
        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            List<DynamicFormAccessLog> formAccessLogPage = dynamicFormAccessLogMapper.formAccessLogPage(corpId, pageDto);
            for (DynamicFormAccessLog formAccessLog : formAccessLogPage) {
                if(StringUtils.isBlank(formAccessLog.getCustomerNum())){
                    continue;
                }
                // The form may be absent from the map, in which case the log is skipped.
                DynamicForm dynamicForm = dynamicFormMap.get(formAccessLog.getDynamicFormNum());
                if(dynamicForm==null){
                    continue;
                }
                DynamicFormShare shareDetail = new DynamicFormShare();
                shareDetail.setNum(formAccessLog.getDynamicFormShareNum());
                // selectOne looks the share up by num alone. A missing share is logged as a
                // warning and the log is skipped.
                shareDetail = dynamicFormShareMapper.selectOne(shareDetail);
                if(shareDetail==null){
                    log.warn("query form share is null shareNum: {}", formAccessLog.getDynamicFormShareNum());
                    continue;
                }

                EventPage eventPage = new EventPage();
                eventPage.setTitle(dynamicForm.getName());

                String shortNum = formAccessLog.getDynamicFormShareNum();
                // As with radar logs, the share num is both the short-URL code that is looked up
                // and the code put into the short-URL pattern.
                OauthShortUrl shortUrlDto = oauthShortUrlMapper.getByShortUrl(shortNum);
                eventPage.setUrl(shortUrlDto.getOriginUrl());
                String shortUrl = MessageFormat.format(oauthShortUrl, shortNum);
                eventPage.setShortUrl(shortUrl);

                EventModule module = new EventModule();
                module.setType(ModuleType.DYNAMIC_FORM.getCode());
                module.setName(dynamicForm.getName());
                module.setNum(dynamicForm.getNum());

                EventSharer sharer = new EventSharer();
                WeworkUser weworkUser = null;
                // The sharer is chosen as for radar logs: the wework user by number when its name
                // is present, otherwise the platform user by the share's userId.
                if(StringUtils.isNotBlank(shareDetail.getWeworkUserNum())){
                    weworkUser = weworkUserMapper.queryWeworkUserByNum(shareDetail.getWeworkUserNum());
                }
                if(weworkUser!=null){
                    sharer.setName(weworkUser.getName());
                    sharer.setWeworkUserId(weworkUser.getWeworkUserId());
                }
                if(StringUtils.isBlank(sharer.getName())){
                    User user = userMapper.selectByPrimaryKey(shareDetail.getUserId());
                    sharer.setName(user.getName());
                }
                sharer.setUserId(shareDetail.getUserId());
                sharer.setWeworkUserNum(shareDetail.getWeworkUserNum());

                EventVisitor visitor = new EventVisitor();
                visitor.setType(VisitorType.WEWORK.getValue());
                visitor.setAppId(formAccessLog.getOpenId());
                visitor.setContactId(formAccessLog.getContactId());
                visitor.setName(formAccessLog.getNickname());
                visitor.setAvatar(formAccessLog.getAvatar());
                visitor.setUniqId(formAccessLog.getUniqId());

                CustomerEventReq eventReq = new CustomerEventReq();
                eventReq.setEventType(EventType.VISIT_PAGE.getCode());
                eventReq.setSource(source);
                // Submitted logs take updateTime as the event time and all others take createTime.
                // For example, a log with submit 1 created at 10:00 and updated at 10:05 gives an
                // event at 10:05.
                if(formAccessLog.getSubmit()==1){
                    eventReq.setEventTime(formAccessLog.getUpdateTime());
                }else{
                    eventReq.setEventTime(formAccessLog.getCreateTime());
                }
                eventReq.setBizId(formAccessLog.getBizId());
                eventReq.setCustomerNum(formAccessLog.getCustomerNum());
                EventData eventData = new EventData();
                eventReq.setEventData(eventData);
                eventData.setAccessNum(formAccessLog.getNum());
                eventData.setPage(eventPage);
                eventData.setModule(module);
                eventData.setSharer(sharer);
                eventData.setVisitor(visitor);
                if(formAccessLog.getSubmit()==1) {
                    // The submitted values are fetched by bizId and the log's num. Each row
                    // becomes one key and value pair, in the order the mapper returns them.
                    List<DynamicFormSubmit> submitList = dynamicFormSubmitMapper.querySubmitByAccessNum(formAccessLog.getBizId(), formAccessLog.getNum());
                    List<FormSubmitDto> submitDtos = Lists.newArrayList();
                    for(DynamicFormSubmit submit : submitList){
                        FormSubmitDto submitDto = new FormSubmitDto();
                        submitDto.setKey(submit.getFormKey());
                        submitDto.setValue(submit.getFormValue());
                        submitDtos.add(submitDto);
                    }
                    eventData.setSubmitList(submitDtos);

                }
                log.info("save visit page form event: {}", eventReq);
                try{
                    ccCustomerEventService.add(eventReq);
                }catch (Exception e){
                    log.error("add visit page event data error: ", e);
                }
            }

        }


    }

    /**
     * The meetings are loaded once for the corp and keyed by id. For each page, logs with a
     * contact id and a known meeting and contact become live events, sent one by one.
     */
    private void initMeeting(String corpId){
        MeetingJoinQuitLog accessLog = new MeetingJoinQuitLog();
        accessLog.setCorpId(corpId);
        int count = meetingJoinQuitLogMapper.selectCount(accessLog);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("meeting access log pages: {}", pages);

        List<Meeting> meetingList = meetingMapper.queryMeetingList(corpId);
        Map<Long, Meeting> meetingMap = meetingList.stream().collect(Collectors.toMap(Meeting::getId, Function.identity()));


        //分页查询
        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            List<MeetingJoinQuitLog> meetingLogPage = meetingJoinQuitLogMapper.meetingLogPage(corpId, pageDto);
            // Contacts and wework users are fetched once per page for all its logs rather than
            // once per row. Both maps come from Collectors.toMap and throw on a repeated contact
            // id or user num.
            Set<String> contactIds = meetingLogPage.stream().map(it -> it.getContactId()).collect(Collectors.toSet());
            List<WeworkContact> contactList = weworkContactMapper.queryWeworkContactList(corpId, contactIds);
            Map<String, WeworkContact> contactMap = contactList.stream().collect(Collectors.toMap(WeworkContact::getContactId,Function.identity()));

            List<String> weworkUserNums = meetingLogPage.stream().map(it->it.getWeworkUserNum()).collect(Collectors.toList());
            List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
            Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getNum, Function.identity()));

            for(MeetingJoinQuitLog meetingJoinQuitLog : meetingLogPage) {
                // Logs with no contact id are skipped, as are logs whose meeting or contact cannot
                // be found.
                if (StringUtils.isBlank(meetingJoinQuitLog.getContactId())) {
                    continue;
                }
                Meeting meeting = meetingMap.get(meetingJoinQuitLog.getMeetingId());
                WeworkContact contact = contactMap.get(meetingJoinQuitLog.getContactId());
                if(meeting==null || contact==null){
                    continue;
                }
                //构建事件
                CustomerEventReq eventReq = new CustomerEventReq();
                eventReq.setEventType(EventType.LIVE.getCode());
                eventReq.setSource(source);
                // The event time is the time of the join.
                eventReq.setEventTime(meetingJoinQuitLog.getJoinTime());
                eventReq.setBizId(meeting.getBizId());
                eventReq.setCustomerNum(contact.getCustomerNum());
                EventData eventData = new EventData();
                eventReq.setEventData(eventData);
                EventModule module = new EventModule();
                eventData.setModule(module);
                module.setType(ModuleType.LIVE.getCode());
                module.setNum(meeting.getNum());
                module.setMeetingId(meeting.getId());
                module.setMeetingType(meeting.getType());
                EventPage eventPage = new EventPage();
                eventData.setPage(eventPage);
                eventPage.setTitle(meeting.getTitle());
                eventPage.setUrl(meeting.getMeetingUrl());
                EventVisitor visitor = new EventVisitor();
                eventData.setVisitor(visitor);
                visitor.setName(meetingJoinQuitLog.getBjyName());
                visitor.setAvatar(meetingJoinQuitLog.getBjyAvatar());
                visitor.setContactId(meetingJoinQuitLog.getContactId());
                EventSharer sharer = new EventSharer();
                eventData.setSharer(sharer);
                // The sharer is the wework user recorded on the log. When that number is not
                // found, the sharer keeps the number, with a null name and id.
                String weworkUserNum = meetingJoinQuitLog.getWeworkUserNum();
                WeworkUser weworkUser = weworkUserMap.get(weworkUserNum);
                sharer.setWeworkUserNum(weworkUserNum);
                sharer.setName(weworkUser==null?null:weworkUser.getName());
                sharer.setWeworkUserId(weworkUser==null?null:weworkUser.getWeworkUserId());
                AccessInfo accessInfo = new AccessInfo();
                eventData.setAccessInfo(accessInfo);
                accessInfo.setVisitBeginTime(meetingJoinQuitLog.getJoinTime());
                accessInfo.setVisitEndTime(meetingJoinQuitLog.getQuitTime());
                // Multiplying by the long 1000L makes this long arithmetic, so a duration of 90
                // becomes 90000 without int overflow.
                accessInfo.setStayTime(meetingJoinQuitLog.getDuration() * 1000L);
                //保存事件
                log.info("save visit page meeting event: {}", eventReq);
                try {
                    ccCustomerEventService.add(eventReq);
                } catch (Exception e) {
                    // A failed event is logged and the loop goes on to the next log.
                    log.error("save fans subscribe event error: ", e);
                }
            }

        }
    }

    /**
     * Makes one binding request per relation, with user id -1 and the deleted flag copied. The
     * delete time is set only when the flag is 1. A contact or user missing from the maps leaves
     * that field null in the request. An empty relation list sends nothing.
     */
    private void initContactRelation(Long bizId, List<WeworkContactRelation> relations, Map<String, String> contactNumMap, Map<String, String> userIdMap){
        List<CustomerBindReq> bindReqList = Lists.newArrayListWithCapacity(relations.size());
        for(WeworkContactRelation contactRelation : relations) {
            String customerNum = contactNumMap.get(contactRelation.getContactId());
            String weworkUserNum = userIdMap.get(contactRelation.getWeworkUserId());
            CustomerBindReq bindingReq = new CustomerBindReq();
            bindingReq.setUserId(-1L);
            bindingReq.setCustomerNum(customerNum);
            bindingReq.setWeworkUserNum(weworkUserNum);
            bindingReq.setIsDeleted(contactRelation.getIsDeleted());
            if (contactRelation.getIsDeleted() == 1) {
                bindingReq.setDeleteTime(contactRelation.getDeletedTime());
            }
            bindReqList.add(bindingReq);
        }
        if(CollectionUtils.isEmpty(bindReqList)){
            return;
        }
        BatchSetBindingReq batchSetBindingReq = new BatchSetBindingReq();
        batchSetBindingReq.setBizId(bizId);
        batchSetBindingReq.setSource(source);
        batchSetBindingReq.setList(bindReqList);
        log.info("init contact relation params: {}", batchSetBindingReq);
        ccCustomerBindService.batchSetBinding(batchSetBindingReq);
    }

    /**
     * Groups the tag rows by contact and then by wework user, and sends one request per pair. For
     * example, contact C with rows (U1,t1), (U1,t2), (U2,t3) and (U2,"") gives two requests: U1
     * with [t1,t2] and U2 with [t3]. Everything goes in one batchSetTags call for the page.
     */
    private void initTagRelation(Long bizId, List<WeworkContactTag> contactTags, Map<String, String> contactNumMap, Map<String, String> userMap){
        if(CollectionUtils.isEmpty(contactTags)){
            return;
        }
        List<CustomerTagReq> tagReqList = Lists.newArrayList();
        Map<String, List<WeworkContactTag>> contactTagMap = contactTags.stream()
                .collect(Collectors.groupingBy(WeworkContactTag::getContactId));
        contactTagMap.forEach((contactId, list) -> {
            String customerNum = contactNumMap.get(contactId);
            Map<String, List<String>> map = Maps.newHashMap();
            for (WeworkContactTag contactTag : list) {
                // Rows with an empty tag id are dropped before grouping, so a user whose rows are
                // all empty gets no request.
                if (StringUtils.isEmpty(contactTag.getTagId())) {
                    continue;
                }
                String weworkUserId = contactTag.getWeworkUserId();
                // The key is the raw wework user id, which can be null in a HashMap. It is turned
                // into a user number only when the request is built.
                if (map.containsKey(weworkUserId)) {
                    map.get(weworkUserId).add(contactTag.getTagId());
                } else {
                    List<String> tagIds = Lists.newArrayList();
                    tagIds.add(contactTag.getTagId());
                    map.put(weworkUserId, tagIds);
                }
            }
            map.forEach((weworkUserId, tagIds) -> {
                if (CollectionUtils.isEmpty(tagIds)) {
                    return;
                }
                String weworkUserNum = userMap.get(weworkUserId);
                CustomerTagReq tagReq = new CustomerTagReq();
                tagReq.setCustomerNum(customerNum);
                tagReq.setWeworkUserNum(weworkUserNum);
                tagReq.setTagIds(tagIds);
                tagReqList.add(tagReq);
            });
        });
        if(CollectionUtils.isEmpty(tagReqList)){
            return;
        }
        BatchSetTagReq batchSetTagReq = new BatchSetTagReq();
        batchSetTagReq.setBizId(bizId);
        batchSetTagReq.setSource(source);
        batchSetTagReq.setList(tagReqList);
        log.info("init tag params: {}", batchSetTagReq);
        ccCustomerTagService.batchSetTags(batchSetTagReq);
    }

    /**
     * Sends every official account tag id the fan has in one setTags call keyed by customer
     * number. A fan with no tag rows sends nothing.
     */
    private void initFansTagRelation(Long bizId, String fansId, String customerNum){
        List<OfficialAccountFansTag> fansTags = accountFansTagMapper.queryTagByTypeAndFansId(fansId);
        if(CollectionUtils.isEmpty(fansTags)){
            return;
        }
        List<String> tagIds = fansTags.stream().map(it -> it.getOfficialAccountTagId()).collect(Collectors.toList());
        SetTagReq tagReq = new SetTagReq();
        tagReq.setBizId(bizId);
        tagReq.setCustomerNum(customerNum);
        tagReq.setSource(source);
        tagReq.setTagIds(tagIds);
        log.info("init fans tag params: {}", tagReq);
        ccCustomerTagService.setTags(tagReq);
    }

    /**
     * Makes one stage request per stage row, with user id -1 and the row's own wework user number.
     * All of them go in a single batchSetStage call, and an empty list sends nothing.
     */
    private void initCustomerStage(Long bizId, List<WeworkContactStage> stageList, Map<String, String> contactNumMap, Map<Long, String> stageReasonMap){
        List<CustomerStageReq> stageReqList = Lists.newArrayList();
        for(WeworkContactStage contactStage : stageList){
            CustomerStageReq stageReq = new CustomerStageReq();
            stageReq.setUserId(-1L);
            stageReq.setWeworkUserNum(contactStage.getWeworkUserNum());
            stageReq.setStageId(contactStage.getStageId());
            // When the current stage id is null, the final stage id is used in its place. A row
            // with stageId null and finalStageId 5 is sent with stage 5 and final stage 5.
            if (Objects.isNull(stageReq.getStageId())) {
                stageReq.setStageId(contactStage.getFinalStageId());
            }
            stageReq.setCustomerNum(contactNumMap.get(contactStage.getContactId()));
            stageReq.setRemark(contactStage.getRemark());
            stageReq.setStatus(contactStage.getStatus());
            stageReq.setFinalStageId(contactStage.getFinalStageId());

            // The reason text comes from the map loaded for the corp. A reason id that is missing
            // from the map leaves the reason null.
            if(Objects.nonNull(contactStage.getStageReasonId())){
                String stageReason = stageReasonMap.get(contactStage.getStageReasonId());
                stageReq.setStageReason(stageReason);
            }
            stageReqList.add(stageReq);
        }
        if(CollectionUtils.isEmpty(stageReqList)){
            return;
        }
        BatchSetStageReq batchSetStageReq = new BatchSetStageReq();
        batchSetStageReq.setBizId(bizId);
        batchSetStageReq.setSource(source);
        batchSetStageReq.setList(stageReqList);
        log.info("init customer tag params: {}", batchSetStageReq);
        ccCustomerStageService.batchSetStage(batchSetStageReq);
    }

    /**
     * Copies the contact's display fields into a detail request. The bizId passed by the caller is
     * the contact's own, not the corp's.
     */
    private CustomerDetailReq initCustomerBasicInfo(Long bizId, String customerNum, WeworkContact contact) {
        CustomerDetailReq detailReq = new CustomerDetailReq();
        detailReq.setBizId(bizId);
        detailReq.setCustomerNum(customerNum);
        detailReq.setName(contact.getName());
        detailReq.setAvatar(contact.getAvatar());
        detailReq.setCorpName(contact.getCorpName());
        detailReq.setCorpFullName(contact.getCorpFullName());
        detailReq.setType(contact.getType());
        detailReq.setGender(contact.getGender());
        detailReq.setSource(source);
        return detailReq;
    }

    /**
     * Pages through every follow record of the corp and pushes each non-empty page as one batch.
     */
    private void initFollowRecord(String corpId){
        FollowRecord followRecord = new FollowRecord();
        followRecord.setCorpId(corpId);
        int count = followRecordMapper.selectCount(followRecord);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("followRecord count: {},  pages: {}", count, pages);

        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            log.info("init followRecord corpId: {}, pageDto: {}", corpId, pageDto);
            List<FollowRecord> recordList = followRecordMapper.queryAllRecord(corpId, pageDto);
            if(CollectionUtils.isNotEmpty(recordList)) {
                pushFollowRecord(recordList);
            }
        }
    }


    /**
     * Unlike initFollowRecord, each page is pushed even if it is empty; pushFollowRecord then
     * makes no call.
     */
    private void initFollowRecordById(String corpId, Long recordId){
        log.info("initFollowRecordById CorpID: {}, begin recordId: {}", corpId, recordId);

        int count = followRecordMapper.queryAllRecordByRecordIdCount(corpId, recordId);
        PageDto pageDto = getFirstPage(count);
        int pages = pageDto.getTotalPageNum();
        log.info("initFollowRecordById count: {},  pages: {}", count, pages);

        for (int page = 1; page <= pages; page++) {
            pageDto.setPageNum(page);
            List<FollowRecord> recordList = followRecordMapper.queryAllRecordByRecordId(corpId, recordId, pageDto);
            pushFollowRecord(recordList);
        }
    }

    /**
     * Builds one follow request per record and sends the whole list in one addBatch call under the
     * bizId of the last record. Both callers read records for a single corp per page. Each record
     * costs one wework user query and one customer number lookup.
     */
    private void pushFollowRecord(List<FollowRecord> recordList){
        List<FollowReq> reqList = Lists.newArrayList();
        Long bizId = null;
        Long recordID = 0L;
        for(FollowRecord record : recordList){
            FollowReq req = new FollowReq();
            req.setBizId(record.getBizId());
            req.setWeworkUserNum(record.getWeworkUserNum());
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(req.getWeworkUserNum());
            if(Objects.nonNull(weworkUser)){
                req.setWeworkUserName(weworkUser.getName());
            }
            bizId = record.getBizId();
            // The number is looked up from the contact id on every run, whether or not the record
            // was pushed before.
            String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(record.getBizId(), record.getWeworkContactId(), null);
            req.setCustomerNum(customerNum);
            req.setSource(source);
            req.setUserId(-1L);
            String remark = getFollowRecordRemark(record);
            req.setFollowContent(remark);
            req.setFollowType(record.getType());
            req.setViewContent(record.getContent());
            req.setFollowTime(record.getCreateTime());
            JsonContentDto contentDto = customerCenterService.buildJsonContentDto(record);
            req.setJsonContent(contentDto);
            reqList.add(req);
            // The id of the last record in the batch is kept only for the progress log below.
            recordID = record.getId();
        }
        if(CollectionUtils.isNotEmpty(reqList) && bizId!=null){
            ccCustomerFollowRecordService.addBatch(bizId, source, reqList);
            log.info("pushFollowRecord init current recordId: {} ----------------------", recordID);
        }
    }


    /**
     * Only type 3 records with non-blank params have a remark, taken from the parsed params'
     * followInfo. Every other record gets an empty string.
     */
    private String getFollowRecordRemark(FollowRecord record) {
        if (record.getType() == 3 && StringUtils.isNotBlank(record.getParams())) {
            FollowRecordParamReqDto paramReqDto = JSONObject.parseObject(record.getParams(), FollowRecordParamReqDto.class);
            if (Objects.nonNull(paramReqDto)) {
                return paramReqDto.getFollowInfo().getRemark();
            }
        }
        return "";
    }


    //初始化分页查询
    private PageDto getFirstPage(int count){
        // Every pass uses a page size of 200 and starts at page 1. Callers set pageNum on each
        // iteration and use getTotalPageNum() as the loop bound.
        PageDto pageDto = new PageDto();
        pageDto.setPageSize(200);
        pageDto.setPageNum(1);
        pageDto.setCount(count);
        return pageDto;
    }

    /**
     * CRM counts as enabled when any package in the comma list maps to the CRM system type. For
     * example, "3,x,5" logs "x" as unknown and queries the system ids of packages 3 and 5. A blank
     * package list gives false.
     */
    private boolean isOpenCrm(BusinessCustomer record){
        log.info("isOpenCrm record: {}", record);
        String pkgIdsStr = record.getPkgIds();
        if(StringUtils.isBlank(pkgIdsStr)){
            return false;
        }
        List<Long> pkgIds = Lists.newArrayList();
        if(StringUtils.isNotBlank(pkgIdsStr)) {
            // StringUtils.split drops empty pieces, so "3,,5" gives two ids. A piece that is not a
            // number is logged and skipped.
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", record.getId(), s);
                }
            }
        }

        if (!CollectionUtils.isEmpty(pkgIds)) {
            List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
            for(Long id : systemIds){
                // The first system id equal to the CRM value returns true. If none match, the
                // method falls through to false.
                if(id.intValue()== SystemTypeEnum.CRM.getValue()){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Queues the remark-mobile pass for each corp in the same way as the other entry points. There
     * is no try/catch, so an error goes to the pool's uncaught handler and that corp never appears
     * in finishList.
     */
    @Override
    public void hotfixWeworkContactMobileData(String corpIds) {
        List<String> corpIdList = null;
        if(StringUtils.isNotBlank(corpIds)){
            corpIdList = Lists.newArrayList(Splitter.on(",").split(corpIds));
        }else {
            corpIdList = businessCustomerMapper.getAllCorpIds();
        }

        List<String> finishList = Lists.newArrayListWithCapacity(corpIdList.size());
        for (String corpId : corpIdList) {
            executorService.execute(() -> {
                log.info("hotfixWeworkContactMobileData:  corpId: {}....", corpId);
                handleWeworkContactMobileData(corpId);
                finishList.add(corpId);
                log.info("hotfixWeworkContactMobileData: finishList: {}....", finishList);
            });
        }
    }

    /**
     * Pages through the contacts that have remark mobiles. The first two mobiles of each contact
     * are set on its customer, and the rest go out as leads with the contact's name and tags.
     */
    private void handleWeworkContactMobileData(String corpId) {
        //获取bizId
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        //查询企微用户备注手机号表数据
        Integer count = contactMobileMapper.selectContactCountByCorpId(corpId);
        // A count of 0 skips all paging, so a corp with no remark mobiles makes no further
        // queries.
        if (count > 0) {
            PageDto pageDto = getFirstPage(count);
            int pages = pageDto.getTotalPageNum();
            for (int page = 1; page <= pages; page++) {
                pageDto.setPageNum(page);
                log.info("handleWeworkContactMobileData count: {},  pages: {}/{}, bizId: {}", count, page, pages, bizId);
                // For each page of contact ids, the mobiles, names and tags of those contacts are
                // read in three queries and grouped in memory.
                List<String> contactIds = contactMobileMapper.selectContactsByCorpId(corpId, pageDto);
                log.info("handleWeworkContactMobileData contactIds: {}", contactIds);
                List<WeworkContactMobile> contactMobiles = contactMobileMapper.queryByCorpIdAndContactIdList(corpId, contactIds);
                // Grouping keeps each contact's mobiles in the order the query returned them. That
                // order decides which two become mobile1 and mobile2.
                Map<String, List<WeworkContactMobile>> contactMobileMap = contactMobiles.stream()
                        .collect(Collectors.groupingBy(WeworkContactMobile::getContactId, Collectors.mapping(mobile -> mobile, Collectors.toList())));
                Map<String, String> contactNameMap = weworkContactMapper.queryContactNameMap(corpId, contactIds);
                List<WeworkContactTag> tagList = weworkContactTagMapper.queryByCorpIdAndContactIds(corpId, contactIds);
                Map<String, List<String>> tagIdMap = tagList.stream()
                        .collect(Collectors.groupingBy(WeworkContactTag::getContactId, Collectors.mapping(WeworkContactTag::getTagId, Collectors.toList())));
                for (String contactId : contactIds) {
                    //获取备注手机号
                    List<WeworkContactMobile> contactMobileList = contactMobileMap.get(contactId);
                    if (CollectionUtils.isEmpty(contactMobileList)) {
                        log.info("handleWeworkContactMobileData contactId: {}", contactId);
                        continue;
                    }
                    //查询客户编号
                    String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, contactId, null);
                    //客户设置手机号
                    String mobile1 = contactMobileList.get(0).getRemarkMobile();
                    // With only one mobile, mobile2 stays empty, and modMobileToCustomer then
                    // leaves it unset.
                    String mobile2 = "";
                    if (contactMobileList.size() > 1) {
                        mobile2 = contactMobileList.get(1).getRemarkMobile();
                    }
                    log.info("handleWeworkContactMobileData mod mobile contactId: {}, customerNum: {}, mobile1: {}, mobile2: {}", contactId, customerNum, mobile1, mobile2);
                    modMobileToCustomer(bizId, customerNum, mobile1, mobile2);
                    //前两个手机号已设置到客户上，其余手机号直接添加crm线索
                    if (contactMobileList.size() > 2) {
                        String name = contactNameMap.get(contactId);
                        List<String> tagIds = tagIdMap.get(contactId);
                        for (int j = 2; j < contactMobileList.size(); j++) {
                            String pushMobile = contactMobileList.get(j).getRemarkMobile();
                            if (StringUtils.isNotBlank(pushMobile)) {
                                log.info("handleWeworkContactMobileData push mobile toCustomer  pushMobile: {}, name: {}", pushMobile, name);
                                // Every extra mobile of a contact carries the same name and the
                                // same tag id list. The user id is -1 and the last argument is
                                // null.
                                customerCenterService.pushMobileCustomer(bizId, pushMobile, name, tagIds, -1L, null);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 客户设置手机号
     */
    private void modMobileToCustomer(Long bizId, String customerNum, String mobile1,String mobile2) {
        // Only non-blank mobiles are put on the request, and the module type marks the change as
        // coming from remark mobiles. A failure is logged with only the exception text, without a
        // stack trace, and is not rethrown, so the contact loop goes on.
        log.info("modMobileToCustomer bizId:{}, customerNum: {}, mobile1: {}, mobile2: {}", bizId, customerNum, mobile1, mobile2);
        ModMobileReq req = new ModMobileReq();
        req.setBizId(bizId);
        if(StringUtils.isNotBlank(mobile1)) {
            req.setMobile1(mobile1);
        }
        if(StringUtils.isNotBlank(mobile2)) {
            req.setMobile2(mobile2);
        }
        req.setCustomerNum(customerNum);
        req.setModuleType(ModuleType.REMARK_MOBILE.getCode());
        req.setSource(source);
        try {
            ccCustomerInfoService.modCustomerMobiles(req);
        }catch (Exception e){
            log.info("modMobileToCustomer  customerNum: {},", customerNum);
            log.error("modMobileToCustomer error: {}", e.toString());
        }
    }


}
