/*
 * Gathers daily chat-room, contact, red-packet, contact-change and quality-check statistics for
 * businesses and serves them back as per-member and per-day reports for the logged-in user. The
 * batch entry points load the businesses with status 1 and delete flag 0, queue one task per
 * business on one of two shared thread pools, and return at once. Each task calls the remote
 * statistics client or the message search day by day, turns the answers into rows stamped with
 * year, month and week, and writes them through mapper insert-or-update calls. Several writers
 * each set a different subset of WeworkUserStatisticsRecord fields, and getContactStatisticData
 * reads all of them back together. The report methods first narrow the members to those the
 * current user manages, then page the stored rows and format amounts and percentages.
 */
package com.syrizo.scrm.wework.insight.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.wework.sdk.api.external.ExternalStatisticClient;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.external.statistic.BehaviorData;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupChatStatisticParam;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupStatisticData;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupStatisticItem;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupStatisticResult;
import cn.mirevo.wework.sdk.entity.external.statistic.OwnerFilterParam;
import cn.mirevo.wework.sdk.entity.external.statistic.UserBehaviorParams;

import com.alibaba.dubbo.rpc.RpcException;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.ContactStatisticDataTypeEnum;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.QualityCheckType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactChangeLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactChangeLogMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckLogMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.WeworkUserQuery;
import com.syrizo.scrm.dal.wework.dto.ChatRoomDataStatisticQuery;
import com.syrizo.scrm.dal.wework.dto.ContactStatisticDataQuery;
import com.syrizo.scrm.dal.wework.entity.ChatRoomDataStatisticRecord;
import com.syrizo.scrm.dal.wework.entity.ContactDistinctStatisticRecord;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserStatisticsRecord;
import com.syrizo.scrm.dal.wework.mapper.ChatRoomDataStatisticRecordMapper;
import com.syrizo.scrm.dal.wework.mapper.ContactDistinctStatisticRecordMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserStatisticsRecordMapper;
import com.syrizo.scrm.wework.department.service.DepartmentService;
import com.syrizo.scrm.wework.insight.dto.ChatRoomStatisticData;
import com.syrizo.scrm.wework.insight.service.WeworkInsightService;
import com.syrizo.scrm.wework.insight.service.dto.ContactStatisticData;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticMutilParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalUserStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.StatisticResult;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * As a Spring service bean it normally exists once, so its two executors and every injected mapper
 * are shared by all callers and all scheduled runs.
 */
@Service
public class WeworkInsightServiceImpl implements WeworkInsightService {

    private static final Logger log = LoggerFactory.getLogger(WeworkInsightServiceImpl.class);

    /**
     * Source of the num given to every statistic row built here; each row calls getNum once.
     */
    @Resource
    private IdGen idGen;

    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Resource
    private ChatRoomDataStatisticRecordMapper chatRoomDataStatisticRecordMapper;

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private OrganizationMapper organizationMapper;

    @Resource
    private NodeService nodeService;

    @Resource
    private WeworkUserStatisticsRecordMapper weworkUserStatisticsRecordMapper;

    @Resource
    private ContactDistinctStatisticRecordMapper contactDistinctStatisticRecordMapper;

    @Resource
    private WeworkContactMapper weworkContactMapper;

    /**
     * Remote statistics client. Each call to it is wrapped so that an RpcException or any other
     * exception is logged and treated as no data for that member or day.
     */
    @Resource
    private ExternalStatisticClient externalStatisticClient;

    @Resource
    private UserRoleCommonService userRoleCommonService;

    /**
     * Searches stored chat messages for red packets; only the two history rebuilds use it.
     */
    @Resource
    private MessageCommonService messageCommonService;

    @Resource
    private QualityCheckLogMapper qualityCheckLogMapper;

    @Resource
    private WeworkUserService weworkUserService;

    @Resource
    private DepartmentService departmentService;

    @Resource
    private WeworkContactChangeLogMapper weworkContactChangeLogMapper;

    /**
     * Core size of both pools, read once when the class loads.
     */
    private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

    /**
     * Pool for the chat-room pulls and the chat-room red-packet history. It keeps PROCESSORS core
     * threads, grows to twice that, drops idle extra threads after 30 seconds and queues up to
     * 1000 waiting tasks. Extra threads start only once the queue is full. No rejection handler is
     * given, so a submission that finds the queue full and all threads busy throws
     * RejectedExecutionException back into the submitting loop. On an 8-core host that means 8 to
     * 16 threads.
     */
    private final ExecutorService pullChatRoomDataExecutorService = new ThreadPoolExecutor(PROCESSORS,
            2 * PROCESSORS,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000),
            new NamedThreadFactory("pullChatRoomDataExecutorService"));

    /**
     * Second pool with the same sizing. It runs the contact pulls, the contact red-packet history,
     * the quality-check replay and the contact add/delete recount, so those jobs queue behind one
     * another and not behind the chat-room jobs.
     */
    private final ExecutorService pullContactataExecutorService = new ThreadPoolExecutor(PROCESSORS,
            2 * PROCESSORS,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000),
            new NamedThreadFactory("pullContactDataExecutorService"));

    /**
     * Turns one red packet message into a statistic row as it arrives. Messages with a room id are
     * charged to the room owner, and the rest are charged through the one-to-one path. A null
     * message, or one without red packet data, is logged and dropped. Failures inside either
     * handler are logged with the message id and not rethrown.
     */
    @Override
    public void handleRedPacketMsg(ChatMsg chatMsg) {

        log.info("handleRedPacketMsg,chatMsg:{}", chatMsg);
        if (chatMsg == null) {
            log.warn("chatMsg is null");
            return;
        }

        if (chatMsg.getRedPacket() == null) {
            log.warn("redPacket is null");
            return;
        }

        // The packet total is taken as an int and multiplied by 100 before storage, so a total of
        // 5 is stored as 500. Both history rebuilds apply the same factor.
        long totalAmount = chatMsg.getRedPacket().getTotalAmount().intValue() * 100;

        // A non-blank room id marks a group message; anything else goes to the one-to-one path.
        try {
            if (StringUtils.isNotBlank(chatMsg.getRoomId())) {
                handleChatRoomRedPacketMsg(chatMsg, totalAmount);
            } else {
                handleWeworkContactRedPacketMsg(chatMsg, totalAmount);
            }
        } catch (Exception ex) {
            log.error("处理红包消息失败，消息id:{},异常信息:", chatMsg.getMsgId(), ex);
        }
    }

    /**
     * Queues one chat-room pull per business covering every day from startTime to endTime, and
     * returns before any pull runs. A positive bizId narrows the run to that one business. A null,
     * zero or negative bizId means all active businesses.
     */
    @Override
    public void pullChatRoomStatisticData(Date startTime, Date endTime, Long bizId) {
        log.info("pullChatRoomStatisticData,startTime:{},endTime:{},bizId:{}", startTime, endTime, bizId);
        if (Objects.isNull(startTime) || Objects.isNull(endTime)) {
            log.warn("startTime or endTime is null");
            return;
        }

        // 1、拉取所有正常状态、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(
                NumberUtils.INTEGER_ONE,
                NumberUtils.INTEGER_ZERO);
        // The active-business check runs before the bizId override, so even a run for one business
        // stops here when no business is active.
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }
        // The chosen business is loaded by primary key whatever its status, and a one-element list
        // replaces the active list.
        if (bizId != null && bizId > 0) {
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            businessCustomers = Collections.singletonList(businessCustomer);
        }
        // Day span for the loops in the task. betweenDay with reset false works on the raw
        // millisecond gap and counts whole days. Start and end at midnight two days apart give 2,
        // so the task loops over i = 0, 1, 2 and covers three days. Midnight to 23:00 of the next
        // day is 47 hours and gives 1.
        long betweenDays = DateUtil.betweenDay(startTime, endTime, false);
        // 2、统计每个商户每天的统计数据
        for (final BusinessCustomer businessCustomer : businessCustomers) {
            // Each business runs as its own pool task. The catch keeps one business's failure from
            // reaching the pool thread and logs its id and range instead. Start, end and day count
            // are captured by every task.
            pullChatRoomDataExecutorService.execute(() -> {
                try {
                    pullSingleCorpChatRoomData(businessCustomer, startTime, endTime, betweenDays);
                } catch (Exception ex) {
                    log.error("拉取商户bizId:{},startTime:{},endTime:{}的群统计数据发生异常:",
                            businessCustomer.getId(), startTime, endTime, ex);
                }
            });
        }
    }

    /**
     * Rebuilds chat-room red-packet figures from stored message history for every active business
     * over the range, one task per business on the chat-room pool. Unlike the live pull, it takes
     * no bizId filter.
     */
    @Override
    public void syncChatRoomHistoryRedPacketData(Date startTime, Date endTime) {
        log.info("syncChatRoomHistoryRedPacketData,startTime:{},endTime:{}", startTime, endTime);
        if (startTime == null || endTime == null) {
            log.warn("startTime or endTime is null");
            return;
        }

        // 1、查询所有正常、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(
                NumberUtils.INTEGER_ONE,
                NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }
        long betweenDays = DateUtil.betweenDay(startTime, endTime, false);
        // 2、一个个商户拉取历史的红包数据
        for (final BusinessCustomer businessCustomer : businessCustomers) {
            // Each business's rebuild is isolated in its own task, and an error is logged with the
            // business id and the range.
            pullChatRoomDataExecutorService.execute(() -> {
                try {
                    handleChatRoomHistoryRedPacketData(businessCustomer, startTime, endTime, betweenDays);
                } catch (Exception ex) {
                    log.error("处理商户bizId:{},startTime:{},endTime:{}的群历史红包数据发生异常:",
                            businessCustomer.getId(), startTime, endTime, ex);
                }
            });
        }
    }

    /**
     * Same scaffold for one-to-one red-packet history: one task per active business on the contact
     * pool, each scanning every day in the range through handleContactHistoryRedPacketData.
     */
    @Override
    public void handleContactRedPacketData(Date startTime, Date endTime) {
        log.info("handleContactRedPacketData,startTime:{},endTime:{}", startTime, endTime);
        if (startTime == null || endTime == null) {
            log.warn("startTime or endTime is null");
            return;
        }

        // 1、查询所有正常、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(
                NumberUtils.INTEGER_ONE,
                NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }
        long betweenDays = DateUtil.betweenDay(startTime, endTime, false);
        // 2、统计每个商户每天的统计数据
        for (final BusinessCustomer bs : businessCustomers) {
            pullContactataExecutorService.execute(() -> {
                try {
                    handleContactHistoryRedPacketData(bs, startTime, endTime, betweenDays);
                } catch (Exception ex) {
                    log.error("处理商户bizId:{},startTime:{},endTime:{}的单聊历史红包数据发生异常:",
                            bs.getId(), startTime, endTime, ex);
                }
            });
        }
    }

    /**
     * Builds the distinct-customer series for the logged-in user's business, with one point per
     * day from the start to the end date inclusive. Each point holds the total, added or lost
     * count, depending on the requested type. Past days read stored rows by their statistic date.
     * The total for today is counted live for the corp, and missing days give 0 rather than a gap.
     */
    @Override
    public ExternalUserStatisticDto getContactDistinctStatisticData(ExternalStatisticMutilParams params) {
        log.info("getContactDistinctStatisticData,params:{}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        Preconditions.checkArgument(params.getContactStatisticDataType() != null, "客户去重数据类型不能为空");
        // 1、检查参数
        params.checkParams();
        // An unknown type code gives null from get, and the check below then throws
        // IllegalArgumentException with the message given.
        ContactStatisticDataTypeEnum contactStatisticDataTypeEnum = ContactStatisticDataTypeEnum.get(params.getContactStatisticDataType());
        Preconditions.checkArgument(contactStatisticDataTypeEnum != null, "客户去重数据值不合法");

        // 2、查询去重统计数据
        List<ContactDistinctStatisticRecord> statisticRecords = contactDistinctStatisticRecordMapper.queryByTime(userInfo.getBizId(),
                params.getStartTime(),
                params.getEndTime());
        // key:统计日期
        Map<Date, ContactDistinctStatisticRecord> statisticDate2RecordMap = Maps.newHashMap();
        // Rows are keyed by statistic date for the per-day lookups below. Collectors.toMap throws
        // IllegalStateException if two rows share a date, so at most one row per business and day
        // is expected.
        if (CollectionUtils.isNotEmpty(statisticRecords)) {
            statisticDate2RecordMap = statisticRecords.stream().collect(Collectors.toMap(ContactDistinctStatisticRecord::getStatisticDate, Functions.identity()));
        }

        // One less than the number of points: a range from midnight to midnight three days later
        // gives 3, and the loop below emits four days.
        long betweenDay = DateUtil.betweenDay(params.getStartTime(), params.getEndTime(), false);
        Date todayStartTime = DateUtil.beginOfDay(new Date());
        int todayTotalCount = 0;
        // Today's live total is fetched only when the start of today is before or equal to the end
        // time; otherwise it stays 0.
        if (todayStartTime.before(params.getEndTime())
                || todayStartTime.equals(params.getEndTime())) {
            // 2-2、查询今天的总客户数
            todayTotalCount = weworkContactMapper.queryTotalCountByCorpId(userInfo.getCorpId());
        }

        // 3、构造查询结果
        ExternalUserStatisticDto externalUserStatisticDto = new ExternalUserStatisticDto();
        List<StatisticResult> contactCountList = Lists.newArrayList();
        Date startTime = params.getStartTime();
        // startTime is advanced one day per pass with offsetDay, which keeps its time of day. The
        // lookups use Date.equals, which compares exact milliseconds, so a start at a different
        // time of day from the stored statistic dates finds no rows.
        for (long i = 0; i <= betweenDay; ++i) {
            StatisticResult statisticResult = new StatisticResult();
            contactCountList.add(statisticResult);
            statisticResult.setDay(DateUtil.format(startTime, "yyyy-MM-dd"));

            int count = 0;
            switch (contactStatisticDataTypeEnum) {
                // 3-1、查询总数
                case TOTAL:
                    // For the total series, today's point takes the live count, because
                    // statisticContactDistinctTotalCount stores its rows under yesterday's date.
                    // The added and lost series have no such substitution.
                    if (startTime.equals(todayStartTime)) {
                        count = todayTotalCount;
                    } else {
                        if (statisticDate2RecordMap.containsKey(startTime)) {
                            count = statisticDate2RecordMap.get(startTime).getTotal();
                        }
                    }
                    break;
                // 3-2、查询新增数
                case ADD:
                    if (statisticDate2RecordMap.containsKey(startTime)) {
                        count = statisticDate2RecordMap.get(startTime).getNewTotal();
                    }
                    break;
                // 3-3、查询流失数
                case DEL:
                    if (statisticDate2RecordMap.containsKey(startTime)) {
                        count = statisticDate2RecordMap.get(startTime).getDelTotal();
                    }
                    break;
                default:
                    break;
            }

            statisticResult.setCount(count);
            startTime = DateUtil.offsetDay(startTime, 1);
        }

        // Only the list that matches the requested type is set; the other two lists in the result
        // stay as the DTO creates them.
        switch (contactStatisticDataTypeEnum) {
            case TOTAL:
                externalUserStatisticDto.setTotalContactCountList(contactCountList);
                break;
            case ADD:
                externalUserStatisticDto.setAddContactCountList(contactCountList);
                break;
            case DEL:
                externalUserStatisticDto.setDelContactCountList(contactCountList);
                break;
            default:
                break;
        }
        return externalUserStatisticDto;
    }

    /**
     * Per-member chat-room report for one page. It selects the members in scope and pages the
     * range rows stored for them. It then replaces each member's group and member totals with the
     * snapshot row of the end day, or of the day before when the range ends today. It returns an
     * empty list, without touching the page count, when no member is in scope or no row matches.
     */
    @Override
    public List<ChatRoomStatisticData> getChatRoomStatisticData(ExternalStatisticMutilParams params) {
        // 1、检查参数
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("getChatRoomStatisticData,params:{},operatorId:{}", params, userInfo.getId());
        params.checkParams();

        // The member numbers and department numbers in params arrive as comma-separated strings
        // and are resolved against the members this user manages; getWeworkUserIdsByNum decides
        // which filter wins.
        Collection<String> weworkUserIds = getWeworkUserIdsByNum(userInfo.getCorpId(), params.getWeworkUserIds(),
                params.getDeptIds());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Collections.emptyList();
        }

        // 2、查询统计计录
        ChatRoomDataStatisticQuery statisticQuery = new ChatRoomDataStatisticQuery();
        statisticQuery.setBizId(userInfo.getBizId());
        statisticQuery.setStartTime(params.getStartTime());
        statisticQuery.setEndTime(params.getEndTime());
        statisticQuery.setWeworkUserIds(weworkUserIds);
        statisticQuery.setPageSize(params.getPageDto().getPageSize());
        // The offset comes from a 1-based page number: page 3 with 20 rows per page starts at row
        // 40.
        statisticQuery.setOffset((params.getPageDto().getPageNum() - 1) * params.getPageDto().getPageSize());
        // 每个成员的统计数据

        List<ChatRoomDataStatisticRecord> statisticRecords = chatRoomDataStatisticRecordMapper.queryListByParams(statisticQuery);
        if (CollectionUtils.isEmpty(statisticRecords)) {
            log.info("根据statisticQuery:{}未查询到记录", statisticQuery);
            return Collections.emptyList();
        }

        // Total row count for the pager, queried with the same filters; it is set only when the
        // page itself has rows.
        int count = chatRoomDataStatisticRecordMapper.selectCountByParams(statisticQuery);
        params.getPageDto().setCount(count);

        // 3、获取对应日期的统计计录
        Date endTime = params.getEndTime();
        // When the range ends today, the snapshot is read from the day before. offsetDay keeps the
        // time of day of endTime.
        if (DateUtil.isSameDay(params.getEndTime(), new Date())) {
            endTime = DateUtil.offsetDay(params.getEndTime(), -1);
        }
        List<String> resultWeworkUserIds = statisticRecords.stream().map(
                ChatRoomDataStatisticRecord::getWeworkUserId).collect(Collectors.toList());

        // One snapshot row per member on the chosen date supplies the group and member totals
        // below. The period rows alone supply the new, active and message counts.
        List<ChatRoomDataStatisticRecord> resultStatisticRecords = chatRoomDataStatisticRecordMapper.queryByWeworkUserIdsAndStatisticDate(
                userInfo.getBizId(),
                resultWeworkUserIds,
                endTime);

        // 4、查询员工信息
        Map<String, String> weworkUserId2NameMap = weworkUserMapper.queryWeworkUserNameMap(userInfo.getCorpId(), resultWeworkUserIds);
        // 5、构造返回结果
        return buildChatRoomDataStatisticResult(statisticRecords, resultStatisticRecords, weworkUserId2NameMap);
    }

    /**
     * Queues a behaviour-data pull per business on the contact pool. A positive bizId narrows the
     * run to that business, loaded by primary key; otherwise every active business is queued. The
     * whole range goes to one remote call per member, with no day loop here.
     */
    @Override
    public void pullContactStatisticData(Date startTime, Date endTime, Long bizId) {
        log.info("pullContactStatisticData,startTime:{},endTime:{},bizId: {}", startTime, endTime, bizId);
        if (startTime == null || endTime == null) {
            log.warn("pullContactStatisticData startTime or endTime is null");
            return;
        }

        // 1、拉取所有正常状态、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(
                    NumberUtils.INTEGER_ONE,
                    NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }
        if (bizId != null && bizId > 0) {
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            businessCustomers = Collections.singletonList(businessCustomer);
        }
        // 2、统计每个商户每天的统计数据
        for (final BusinessCustomer businessCustomer : businessCustomers) {
            log.info("pullContactStatisticData get data bizId: {}", businessCustomer.getId());
            pullContactataExecutorService.execute(() -> {
                try {
                    // A null member filter is passed on to queryIsAgentAuthWeworkUserIdsByCorpId
                    // unchanged, and the returned record list is discarded.
                    pullSingleCorpContactData(businessCustomer, startTime, endTime, null);
                } catch (Exception ex) {
                    log.error("拉取商户bizId:{},startTime:{},endTime:{}的联系人统计数据发生异常:",
                            businessCustomer.getId(), startTime, endTime, ex);
                }
            });
        }
    }

    /**
     * Per-member contact report for one page. It reads the stored rows that several writers fill:
     * behaviour counts from pullSingleCorpContactData, added and lost contacts from
     * updateAddOrDelContactDataHandle, red-packet amounts from the message handlers, and trigger
     * and timeout counts from handleContactStatisticQualityCheckLog. It returns an empty list when
     * no member is in scope or no row matches.
     */
    @Override
    public List<ContactStatisticData> getContactStatisticData(ExternalStatisticMutilParams params) {
        // 1、检查参数
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("getContactStatisticData,params:{},operatorId:{}", params, userInfo.getId());
        params.checkParams();

        Collection<String> weworkUserIds = getWeworkUserIdsByNum(userInfo.getCorpId(), params.getWeworkUserIds(), params.getDeptIds());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Collections.emptyList();
        }
        log.info("getContactStatisticData get weworkUserIds: {}", weworkUserIds);

        // 2、查询统计计录
        ContactStatisticDataQuery query = new ContactStatisticDataQuery();
        query.setBizId(userInfo.getBizId());
        query.setStartTime(params.getStartTime());
        query.setEndTime(params.getEndTime());
        query.setWeworkUserIds(weworkUserIds);
        query.setPageSize(params.getPageDto().getPageSize());
        query.setOffset((params.getPageDto().getPageNum() - 1) * params.getPageDto().getPageSize());

        // Rows for the requested page. The count query after it uses the same query object, so the
        // page and the total apply the same filters.
        List<WeworkUserStatisticsRecord> statisticRecords = weworkUserStatisticsRecordMapper.queryListByParams(query);
        if (CollectionUtils.isEmpty(statisticRecords)) {
            log.info("getContactStatisticData 根据statisticQuery:{}未查询到记录", query);
            return Collections.emptyList();
        }

        int count = weworkUserStatisticsRecordMapper.selectCountByParams(query);
        params.getPageDto().setCount(count);

        List<String> resultWeworkUserIds = statisticRecords.stream().map(
                WeworkUserStatisticsRecord::getWeworkUserId).collect(Collectors.toList());

        Map<String, String> weworkUserId2NameMap = weworkUserMapper.queryWeworkUserNameMap(userInfo.getCorpId(), resultWeworkUserIds);
        log.info("getContactStatisticData get weworkUserId2NameMap: {}", weworkUserId2NameMap);
        List<ContactStatisticData> statisticDataList = Lists.newArrayList();
        for (WeworkUserStatisticsRecord statisticsRecord : statisticRecords) {
            ContactStatisticData data = new ContactStatisticData();
            statisticDataList.add(data);
            data.setWeworkUserId(statisticsRecord.getWeworkUserId());

            // A member missing from the name map gets a null name; an empty map leaves every name
            // unset.
            if (MapUtils.isNotEmpty(weworkUserId2NameMap)) {
                data.setWeworkUserName(weworkUserId2NameMap.get(statisticsRecord.getWeworkUserId()));
            }

            data.setAddApplyCount(statisticsRecord.getAddApplyCount());
            data.setAddContactCount(statisticsRecord.getAddContactCount());
            data.setZombieFansCount(statisticsRecord.getZombieFansCount());
            data.setChatCount(statisticsRecord.getChatCount());
            data.setMessageCount(statisticsRecord.getMessageCount());

            // A non-zero reply percentage is formatted with two decimals and a percent sign, so
            // 37.456 becomes "37.46%". Null or exactly zero becomes the bare string "0".
            if (statisticsRecord.getReplyPercentage() != null && statisticsRecord.getReplyPercentage().floatValue() != 0f) {
                String percent = String.format("%.2f", statisticsRecord.getReplyPercentage()) + "%";
                data.setReplyPrecent(percent);
            } else {
                data.setReplyPrecent("0");
            }
            // A null average reply time is reported as 0.
            if (statisticsRecord.getAvgReplyTime() != null) {
                data.setAvgReplyTime(statisticsRecord.getAvgReplyTime());
            } else {
                data.setAvgReplyTime(0);
            }

            data.setTimeOutReplyCount(statisticsRecord.getTimeOutReplyCount());
            data.setRedPacketCount(statisticsRecord.getRedPacketCount());
            // The stored red-packet total is divided by 10000 as a float, with no rounding. A
            // stored 1230000 is reported as 123.0, and 1234567 as about 123.4567; the chat-room
            // report rounds the same division to two decimals.
            data.setRedPacketAmount(statisticsRecord.getRedPacketTotalAmount().longValue() / 10000f);
            data.setTriggerWordCount(statisticsRecord.getTriggerWordCount());
            data.setTriggerBehaviorCount(statisticsRecord.getTriggerBehaviorCount());

        }
        return statisticDataList;
    }

    /**
     * Snapshots each active corp's distinct contact total under yesterday's date, so that
     * getContactDistinctStatisticData can serve that day from a stored row. Corps are queried five
     * at a time, and rows are saved a hundred at a time through insertOrUpdateTotal.
     */
    @Override
    public void statisticContactDistinctTotalCount() {
        // 1、查询昨天的时间
        Date yesterday = DateUtil.beginOfDay(DateUtil.yesterday());
        // 2、查询所有正常状态、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(NumberUtils.INTEGER_ONE,
                NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }
        List<String> corpIds = Lists.newArrayList();
        Map<String, Long> corpId2BizIdMap = Maps.newHashMap();
        // Maps each corp to its business id so the per-corp totals are stored under the business;
        // if two businesses share a corp id, the later one wins.
        for (BusinessCustomer businessCustomer : businessCustomers) {
            corpIds.add(businessCustomer.getCorpId());
            corpId2BizIdMap.put(businessCustomer.getCorpId(), businessCustomer.getId());
        }
        List<ContactDistinctStatisticRecord> statisticRecords = Lists.newArrayList();
        // 3、查询每个企业的去重总数
        List<List<String>> partitionList = Lists.partition(corpIds, 5);
        partitionList.forEach(partitionCorpIds -> {
            Map<String, Integer> corpId2TotalCountMap = weworkContactMapper.queryCorpDistinctTotalContact(partitionCorpIds);
            log.info("corpId2TotalCountMap:{}", corpId2TotalCountMap);
            for (Map.Entry<String, Integer> entry : corpId2TotalCountMap.entrySet()) {
                // Only corps present in the returned map get a row; a corp with no entry gets none
                // for yesterday.
                statisticRecords.add(buildContactDistinctStatisticRecord(corpId2BizIdMap.get(entry.getKey()), entry.getValue(),
                        yesterday));
            }

        });
        // 4、保存数据
        if (CollectionUtils.isNotEmpty(statisticRecords)) {
            log.info("保存数据,size:{}", statisticRecords.size());
            // Rows are saved in chunks of 100, so 250 rows become three calls of 100, 100 and 50.
            Lists.partition(statisticRecords, 100).forEach(partitonStatisticRecords -> {
                contactDistinctStatisticRecordMapper.insertOrUpdateTotal(partitonStatisticRecords);
            });
        }
    }

    /**
     * Synchronous behaviour pull for one business and an optional member subset, returning the
     * rows it built and saved. A null business id, a null start or end, or an unknown business id
     * each give an empty list without any remote call.
     */
    @Override
    public List<WeworkUserStatisticsRecord> pullUserBehaviorData(Long bizId, Date startTime, Date endTime,
                                                                 Collection<String> weworkUserIds) {
        log.info("pullUserBehaviorData,bizId:{},startTime:{},endTime:{},weworkUserIds:{}",
                bizId, startTime, endTime, weworkUserIds);
        if (bizId == null || startTime == null || endTime == null) {
            return Collections.emptyList();
        }

        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        if (businessCustomer == null) {
            return Collections.emptyList();
        }

        return pullSingleCorpContactData(businessCustomer, startTime, endTime, weworkUserIds);
    }

    /**
     * Pulls one remote behaviour report per member over the whole range, converts the daily
     * entries into statistic rows and saves them. It runs in the caller's thread: on a pool task
     * for pullContactStatisticData, and directly for pullUserBehaviorData. Members come from
     * queryIsAgentAuthWeworkUserIdsByCorpId, given the optional weworkUserIds, which may be null.
     */
    private List<WeworkUserStatisticsRecord> pullSingleCorpContactData(BusinessCustomer businessCustomer,
                                                                       Date startTime, Date endTime, Collection<String> weworkUserIds) {
        log.info("开始拉取商户bizId:{},corpId:{},startTime:{},endTime:{}区间的数据,weworkUserIds:{}",
                businessCustomer.getId(), businessCustomer.getCorpId(), startTime, endTime, weworkUserIds);

        // 1、查询企业被授权的成员
        List<String> pullWeworkUserIds = weworkUserMapper.queryIsAgentAuthWeworkUserIdsByCorpId(businessCustomer.getCorpId(),
                weworkUserIds);
        log.info("pullSingleCorpContactData get weworkUserIds: {}, bizId: {}", pullWeworkUserIds,
                businessCustomer.getId());
        // No member in scope means no remote calls and an empty result; this is logged at error
        // level.
        if (CollectionUtils.isEmpty(pullWeworkUserIds)) {
            log.error("当前企业没有找到被授权的成员");
            return Collections.emptyList();
        }

        // 2、逐个成员拉取数据并构造结果集
        List<WeworkUserStatisticsRecord> statisticsRecordList = Lists.newArrayList();
        // One call per member, each with a single-element user list, so a business with 300
        // members makes 300 sequential calls.
        for (String weworkUserId : pullWeworkUserIds) {
            UserBehaviorParams params = new UserBehaviorParams();
            params.setUserIds(Lists.newArrayList(weworkUserId));
            // The remote API takes epoch seconds, so milliseconds are divided by 1000 and any
            // sub-second part is dropped.
            params.setStartTime(startTime.getTime() / 1000);
            params.setEndTime(endTime.getTime() / 1000);
            List<BehaviorData> dataLists = Lists.newArrayList();
            // Any failure of the remote call is logged and leaves dataLists empty, so that member
            // is skipped while the others still run.
            try {
                log.info("pullSingleCorpContactData request params:{}", params);
                dataLists = externalStatisticClient.getUserBehaviorData(businessCustomer.getCorpId(), params);
                log.info("pullSingleCorpContactData result:{}, weworkUserId: {}, bizId: {}",
                        dataLists, weworkUserId, businessCustomer.getId());
            } catch (RpcException rpcException) {
                log.error("调用dubbo接口externalStatisticClient.getUserBehaviorData发生异常：", rpcException);
            } catch (Exception ex) {
                log.error("调用getUserBehaviorData dubbo接口发生异常", ex);
            }
            if (CollectionUtils.isEmpty(dataLists)) {
                log.info("pullSingleCorpContactData is null");
                continue;
            }
            log.info("pullSingleCorpContactData get dataList size: {}", dataLists.size());

            if (dataLists.size() > 0) {
                convert2ContactDataStatisticRecord(dataLists, businessCustomer, weworkUserId, statisticsRecordList);
            }
        }
        // 3、保存数据
        if (CollectionUtils.isNotEmpty(statisticsRecordList)) {
            log.info("保存数据,size:{}", statisticsRecordList.size());
            // All members' rows are saved together after the loop, 100 per insertOrUpdateTotal
            // call.
            Lists.partition(statisticsRecordList, 100).forEach(partitonStatisticRecords -> {
                weworkUserStatisticsRecordMapper.insertOrUpdateTotal(partitonStatisticRecords);
            });
        }
        // Returns the rows just saved, or an empty list when no member produced data.
        return statisticsRecordList;
    }

    /**
     * Charges a group red packet to the room's owner for the day of the message. The room must
     * have a non-blank owner, and queryByBizIdAndWeworkUserId must find that owner for the
     * message's business; otherwise the message is dropped with a warning.
     */
    private void handleChatRoomRedPacketMsg(ChatMsg chatMsg, long totalAmount) {
        // 1、查询群的群主
        String owner = weworkChatRoomMapper.queryOwnerByWeworkRoomId(chatMsg.getBizId(), chatMsg.getRoomId());
        if (StringUtils.isBlank(owner)) {
            log.warn("根据bizId:{},roomId:{}未查询到群信息", chatMsg.getBizId(), chatMsg.getRoomId());
            return;
        }

        // 2、查询成员的信息
        WeworkUser weworkUser = weworkUserMapper.queryByBizIdAndWeworkUserId(chatMsg.getBizId(), owner);
        if (weworkUser == null) {
            log.warn("根据bizId:{},owner:{}未查询成员信息", chatMsg.getBizId(), owner);
            return;
        }
        // 3、获取当前消息的日期
        Date msgTime = DateUtil.parse(DateUtil.format(new Date(chatMsg.getMsgTime()), "yyyy-MM-dd"));
        // 4、插入统计计录
        ChatRoomDataStatisticRecord statisticRecord = buildChatRoomDataStatisticRecord(msgTime, NumberUtils.INTEGER_ONE, totalAmount,
                weworkUser.getBizId(), owner);
        // The message time, in milliseconds, is cut to midnight of its local day by formatting it
        // as yyyy-MM-dd and parsing it back. The row carries a count of 1 and the scaled amount.
        // Its business id comes from the member row, not from the message.
        chatRoomDataStatisticRecordMapper.insertOrUpdateRedPacketData(Collections.singleton(statisticRecord));
    }

    /**
     * Charges a one-to-one red packet to the member id taken from getEncryptFormId. The full
     * message time, not the start of its day, becomes the statistic time. Only the amount is set
     * on the row, as convertRedPacketStatisticData fills it.
     */
    private void handleWeworkContactRedPacketMsg(ChatMsg chatMsg, long totalAmount) {
        // 1、转换成计录
        WeworkUserStatisticsRecord statisticsRecord = convertRedPacketStatisticData(chatMsg.getEncryptFormId(),
                new Date(chatMsg.getMsgTime()), totalAmount, chatMsg.getBizId());
        // 2、保存结果集
        weworkUserStatisticsRecordMapper.insertOrUpdateRedPacketData(statisticsRecord);
    }

    /**
     * Pulls the group statistics of one business day by day, for rooms whose owners are among the
     * members queryAccessWeworkUserIds returns. It asks for 100 owners per remote query and saves
     * each partition's rows with batchInsert once all its days are fetched. If no members are
     * found, or none owns a room, it stops with a warning and writes no rows.
     */
    private void pullSingleCorpChatRoomData(BusinessCustomer businessCustomer, Date startTime, Date endTime,
                                            long betweenDays) {
        log.info("开始拉取商户bizId:{},corpId:{},startTime:{},endTime:{}区间的群聊统计数据",
                businessCustomer.getId(), businessCustomer.getCorpId(), startTime, endTime);

        // 1、查询企业所有被授权的成员
        List<String> weworkUserIds = weworkUserMapper.queryAccessWeworkUserIds(businessCustomer.getCorpId());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("根据corpId:{}未查询到企微成员", businessCustomer.getCorpId());
            return;
        }
        // 2、查询企微成员中的群主
        Set<String> owners = weworkChatRoomMapper.getOwnersByWeworkUserIds(businessCustomer.getCorpId(), weworkUserIds);
        if (CollectionUtils.isEmpty(owners)) {
            log.warn("商户:{}没有群主为成员的群", businessCustomer.getId());
            return;
        }
        // From here on, only members who own at least one room are queried, held in a list so it
        // can be partitioned.
        weworkUserIds = Lists.newArrayList(owners);

        // 3、拉取群数据
        Lists.partition(weworkUserIds, 100).forEach(partitionWeworkUserIds -> {
            // Each partition of up to 100 owners collects its own rows. 250 owners give partitions
            // of 100, 100 and 50, each with one remote call per day.
            List<ChatRoomDataStatisticRecord> statisticRecords = Lists.newArrayList();
            // 4、根据群主信息拉取对应的群统计数据
            OwnerFilterParam ownerFilterParam = new OwnerFilterParam();
            ownerFilterParam.setUserIdList(partitionWeworkUserIds);

            GroupChatStatisticParam groupChatStatisticParam = new GroupChatStatisticParam();
            // The same parameter object is reused for every day of the partition; only the day
            // fields change between the synchronous calls.
            groupChatStatisticParam.setOwnerFilter(ownerFilterParam);

            for (int i = 0; i <= betweenDays; ++i) {
                // Day start in epoch seconds: startTime in seconds plus i whole days of 86400
                // seconds, so i = 2 adds 172800. Begin and end are set to the same value to ask
                // for that single day.
                long dayBeginTime = (startTime.getTime() / 1000) + i * 24L * 60L * 60L;
                groupChatStatisticParam.setDayBeginTime(dayBeginTime);
                // 查询指定时间的数据
                groupChatStatisticParam.setDayEndTime(dayBeginTime);

                GroupStatisticResult groupStatisticResult = null;
                try {
                    log.info("request params:{}", groupChatStatisticParam);
                    groupStatisticResult = externalStatisticClient.getGroupStatisticData(businessCustomer.getCorpId(),
                            groupChatStatisticParam);
                    log.info("getGroupStatisticData result:{}", groupStatisticResult);
                } catch (RpcException rpcException) {
                    log.error("调用dubbo接口externalStatisticClient.getGroupStatisticData发生异常：", rpcException);
                } catch (Exception ex) {
                    log.error("调用getGroupStatisticData dubbo接口发生异常", ex);
                }

                // A failed call or an empty answer skips the day; the remaining days of the
                // partition are still requested.
                if (groupStatisticResult == null || CollectionUtils.isEmpty(groupStatisticResult.getItems())) {
                    log.info("groupStatisticResult is null or groupStatisticResult.getItems() is empty ");
                    continue;
                }

                // Each returned item becomes one row for its owner on that day.
                convert2ChatRoomDataStatisticRecord(statisticRecords, groupStatisticResult.getItems(),
                        businessCustomer, dayBeginTime);
            }
            // 5、保存数据
            if (CollectionUtils.isNotEmpty(statisticRecords)) {
                // Rows are written in chunks of 300; pulling the same days again overwrites that
                // day's figures and keeps its red-packet counts.
                Lists.partition(statisticRecords, 300).forEach(partitionRecords -> {
                    chatRoomDataStatisticRecordMapper.batchInsert(partitionRecords);
                });
            }
        });
    }

    /**
     * Rebuilds group red-packet counts and totals from stored messages, per room owner and day,
     * for rooms owned by the members queryAccessWeworkUserIds returns. Owners are handled 100 at a
     * time. Each partition searches its rooms' red packet messages one day at a time and upserts
     * one row per owner and day with insertOrUpdateRedPacketData.
     */
    private void handleChatRoomHistoryRedPacketData(BusinessCustomer businessCustomer, Date startTime, Date endTime, long betweenDays) {
        log.info("开始处理商户bizId:{},corpId:{},startTime:{},endTime:{}区间的群历史红包数据",
                businessCustomer.getId(), businessCustomer.getCorpId(), startTime, endTime);

        // 1、查询企业所有被授权的成员
        List<String> weworkUserIds = weworkUserMapper.queryAccessWeworkUserIds(businessCustomer.getCorpId());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("根据corpId:{}未查询到企微成员", businessCustomer.getCorpId());
            return;
        }
        // 2、查询企微成员中的群主
        Set<String> owners = weworkChatRoomMapper.getOwnersByWeworkUserIds(businessCustomer.getCorpId(), weworkUserIds);
        if (CollectionUtils.isEmpty(owners)) {
            log.warn("商户:{}没有群主为成员的群", businessCustomer.getId());
            return;
        }
        weworkUserIds = Lists.newArrayList(owners);

        // 3、拉取群数据
        Lists.partition(weworkUserIds, 100).forEach(partitionWeworkUserIds -> {
            List<ChatRoomDataStatisticRecord> statisticRecords = Lists.newArrayList();
            // 4、查询群主对应的群id
            Map<String, List<String>> owner2RoomIdsMap = weworkChatRoomMapper.queryOwnerAndRoomIdsByOwner(
                    businessCustomer.getCorpId(), partitionWeworkUserIds);

            Set<String> roomIds = Sets.newHashSet();
            // The union of all rooms owned by the partition's owners, so there is a single message
            // search per day.
            owner2RoomIdsMap.forEach((k, v) -> roomIds.addAll(v.stream().collect(Collectors.toSet())));

            // 5、查询群每天的红包
            for (int i = 0; i <= betweenDays; ++i) {
                // Day windows here are in milliseconds, unlike the seconds used by the live pull.
                // Day i runs from startTime plus i times 86400000 ms to 86400000 ms later. The
                // window start keeps startTime's time of day, so a start at 10:00 gives windows
                // from 10:00 to 10:00.
                long dayBeginTime = startTime.getTime() + i * 24L * 60L * 60L * 1000L;
                long dayEndTime = dayBeginTime + 24 * 60 * 60 * 1000;

                List<ChatMsg> chatMsgs = messageCommonService.searchChatRoomHistoryRedPacketMsg(
                        new Date(dayBeginTime),
                        new Date(dayEndTime),
                        roomIds);
                log.info("chatMsgs:{}", chatMsgs);
                if (CollectionUtils.isEmpty(chatMsgs)) {
                    log.warn("根据dayBeginTime:{},dayEndTime:{},weworkRoomIds:{}未查询到记录", dayBeginTime, dayEndTime,
                            owner2RoomIdsMap.values());
                    continue;
                }
                // 群roomId对应的红包消息
                Map<String, List<ChatMsg>> roomId2ChatMsgsMap = chatMsgs.stream().collect(Collectors.groupingBy(ChatMsg::getRoomId));

                // Each owner sums the messages of every room they own; a room with no messages
                // that day adds nothing.
                for (Map.Entry<String, List<String>> entry : owner2RoomIdsMap.entrySet()) {
                    int redPacketCount = 0;
                    long redPacketTotalAmount = 0;
                    for (String weworkRoomId : entry.getValue()) {
                        if (!roomId2ChatMsgsMap.containsKey(weworkRoomId)) {
                            continue;
                        }
                        // The count goes up once per red packet message. For example, three
                        // packets in one room add 3 to the count and all three amounts to the total.
                        redPacketCount += roomId2ChatMsgsMap.get(weworkRoomId).size();

                        for (ChatMsg chatMsg : roomId2ChatMsgsMap.get(weworkRoomId)) {
                            redPacketTotalAmount += chatMsg.getRedPacket().getTotalAmount().intValue();
                        }
                    }
                    // The scaling by 100 is applied once, to the summed amounts: packets of 3 and
                    // 4 give 7, stored as 700.
                    redPacketTotalAmount *= 100;
                    // An owner with no packets that day gets no row, so any existing row for that
                    // owner and day is not touched.
                    if (redPacketCount == 0 && redPacketTotalAmount == 0) {
                        continue;
                    }

                    // The row is dated at the window start, which carries startTime's time of day.
                    ChatRoomDataStatisticRecord statisticRecord = buildChatRoomDataStatisticRecord(new Date(dayBeginTime),
                            redPacketCount, redPacketTotalAmount, businessCustomer.getId(), entry.getKey());
                    statisticRecords.add(statisticRecord);
                }
            }

            // 6、保存数据
            if (CollectionUtils.isNotEmpty(statisticRecords)) {
                // One upsert call per partition, made after all days are scanned.
                chatRoomDataStatisticRecordMapper.insertOrUpdateRedPacketData(statisticRecords);
            }
        });
    }

    /**
     * Builds a red-packet-only chat-room row for one owner and day, with a fresh num and calendar
     * fields taken from msgTime; the group counts are left unset.
     */
    private ChatRoomDataStatisticRecord buildChatRoomDataStatisticRecord(Date msgTime, Integer redPacketCount,
                                                                         long totalAmount, Long bizId, String weworkUserId) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(msgTime);

        ChatRoomDataStatisticRecord statisticRecord = new ChatRoomDataStatisticRecord();
        statisticRecord.setBizId(bizId);
        statisticRecord.setNum(idGen.getNum());
        statisticRecord.setYear(calendar.get(Calendar.YEAR));
        // Calendar months are 0-based, hence the +1. WEEK_OF_YEAR follows the default locale's
        // week rules, so the same date can get different week numbers on hosts with different
        // locales.
        statisticRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        statisticRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
        statisticRecord.setStatisticDate(msgTime);

        statisticRecord.setWeworkUserId(weworkUserId);
        statisticRecord.setRedPacketCount(redPacketCount);
        statisticRecord.setRedPacketTotalAmount(totalAmount);
        statisticRecord.setCreateTime(new Date());
        statisticRecord.setUpdateTime(new Date());
        return statisticRecord;
    }

    /**
     * Appends one chat-room row per item returned for a day. dayBeginTime is in epoch seconds and
     * is converted back to milliseconds. All items share one calendar, one creation time and the
     * same statistic date.
     */
    private void convert2ChatRoomDataStatisticRecord(List<ChatRoomDataStatisticRecord> statisticRecords,
                                                     List<GroupStatisticItem> items,
                                                     BusinessCustomer businessCustomer,
                                                     Long dayBeginTime) {

        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(dayBeginTime * 1000));
        for (GroupStatisticItem item : items) {
            GroupStatisticData groupStatisticData = item.getData();

            ChatRoomDataStatisticRecord statisticRecord = new ChatRoomDataStatisticRecord();
            statisticRecord.setBizId(businessCustomer.getId());
            statisticRecord.setNum(idGen.getNum());

            statisticRecord.setYear(calendar.get(Calendar.YEAR));
            statisticRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
            statisticRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
            // beginOfDay sets the stored date to local midnight, so a day start sent as 08:00 is
            // stored under 00:00 of the same day.
            statisticRecord.setStatisticDate(DateUtil.beginOfDay(calendar.getTime()));

            statisticRecord.setWeworkUserId(item.getOwner());
            statisticRecord.setTotal(groupStatisticData.getChatTotal());
            statisticRecord.setNewCount(groupStatisticData.getNewChatCnt());
            statisticRecord.setHasMsgCount(groupStatisticData.getChatHasMsg());
            statisticRecord.setMemberTotal(groupStatisticData.getMemberTotal());
            statisticRecord.setNewMemberCount(groupStatisticData.getNewMemberCnt());
            statisticRecord.setMemberHasMsgCount(groupStatisticData.getMemberHasMsg());
            statisticRecord.setMsgTotal(groupStatisticData.getMsgTotal());
            statisticRecord.setCreateTime(curDate);
            statisticRecord.setUpdateTime(curDate);
            statisticRecords.add(statisticRecord);
        }
    }

    /**
     * Converts the daily entries of one member's behaviour report into rows for that member and
     * appends them to recordList. An entry with no new applications, chats or messages and no
     * reply figures is skipped. A null reply percentage or average reply time becomes 0.
     */
    private void convert2ContactDataStatisticRecord(List<BehaviorData> dataList,
                                                    BusinessCustomer businessCustomer,
                                                    String weworkUserId,
                                                    List<WeworkUserStatisticsRecord> recordList) {

        Date curDate = new Date();
        Calendar calendar = Calendar.getInstance();
        for (BehaviorData data : dataList) {
            // 新增、聊天、消息总数都为0，且回复率、平均回复时长都为空时，就不统计
            if (data.getNewApplyCnt() == 0 && data.getChatCnt() == 0 && data.getMessageCnt() == 0
                    && data.getAvgReplyTime() == null && data.getReplyPercentage() == null) {
                log.info("pullSingleCorpContactData data is null , weworkUserId: {}, bizId: {}", weworkUserId,
                        businessCustomer.getId());
                continue;
            }
            // Each entry carries its own day as epoch seconds, so the single calendar is reset for
            // every entry before the date fields are read. The statistic time is the local start
            // of that day.
            calendar.setTime(new Date(data.getStatTime().longValue() * 1000L));

            WeworkUserStatisticsRecord userStatisticsRecord = new WeworkUserStatisticsRecord();
            userStatisticsRecord.setBizId(businessCustomer.getId());
            userStatisticsRecord.setNum(idGen.getNum());
            userStatisticsRecord.setYear(calendar.get(Calendar.YEAR));
            userStatisticsRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
            userStatisticsRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
            userStatisticsRecord.setStatisticTime(DateUtil.beginOfDay(calendar.getTime()));
            userStatisticsRecord.setWeworkUserId(weworkUserId);

            userStatisticsRecord.setAddApplyCount(data.getNewApplyCnt());
            userStatisticsRecord.setChatCount(data.getChatCnt());
            userStatisticsRecord.setMessageCount(data.getMessageCnt());
            // Only the behaviour fields are set on this row. addContactCount, zombieFansCount and
            // the red-packet and trigger fields are written by the other paths.
            if (data.getReplyPercentage() != null) {
                userStatisticsRecord.setReplyPercentage(data.getReplyPercentage());
            } else {
                userStatisticsRecord.setReplyPercentage(0.0f);
            }
            if (data.getAvgReplyTime() != null) {
                userStatisticsRecord.setAvgReplyTime(data.getAvgReplyTime());
            } else {
                userStatisticsRecord.setAvgReplyTime(0);
            }

            userStatisticsRecord.setCreateTime(curDate);
            userStatisticsRecord.setUpdateTime(curDate);

            log.info("insert data weworkUserId: {}, bizId: {},weworkUserId：{}, data: {}", weworkUserId,
                    businessCustomer.getId(), weworkUserId, data);
            recordList.add(userStatisticsRecord);
        }
    }

    /**
     * Resolves which members a report covers, always within the set queryCurManagerWeworkUser
     * returns for the current user. Member numbers take precedence, so when both strings are given
     * the department numbers are ignored. With neither, every managed member is in scope.
     */
    private Collection<String> getWeworkUserIdsByNum(String corpId, String weworkUserNum, String deptNum) {

        // 查询当前用户管理的员工
        Set<String> manageWeworkUserIds = weworkUserService.queryCurManagerWeworkUser();
        Set<String> weworkUserIds = Sets.newHashSet();
        // 如果员工编号不为null
        if (StringUtils.isNotBlank(weworkUserNum)) {
            // A plain comma split without trimming: "a,b" gives ["a","b"], but "a, b" gives ["a","
            // b"].
            List<String> weworkUserNums = Lists.newArrayList(weworkUserNum.split(","));
            Set<String> selectedWeworkUserIds = weworkUserMapper.getWeworkUserIdsByNums(weworkUserNums);
            log.info("getWeworkUserIdsByNum get selectedWeworkUserIds: {}", selectedWeworkUserIds);
            if (CollectionUtils.isNotEmpty(selectedWeworkUserIds)) {
                // Selected members the user does not manage are dropped silently, so choosing only
                // unmanaged members gives an empty result.
                for (String weworkUserId : selectedWeworkUserIds) {
                    // 只保留用户管理范围内的员工
                    if (manageWeworkUserIds.contains(weworkUserId)) {
                       weworkUserIds.add(weworkUserId);
                    }
                }
            }
        } else if (StringUtils.isNotBlank(deptNum)) {
            List<String> orgNums = Lists.newArrayList(deptNum.split(","));
            // 根据部门编号查询成员信息
            List<Integer> weworkDepartmentIds = organizationMapper.queryWeworkDepartmentIdsByOrgNums(orgNums);
            log.info("getWeworkUserIdsByNum orgNums : {}, weworkDepartmentIds: {}", orgNums, weworkDepartmentIds);
            Set<Integer> departIdSets = new HashSet<>(weworkDepartmentIds);
            // The chosen departments are expanded through getAllFlatDepartment with the flag true.
            // The members of every resulting department are gathered before the intersection.
            Set<Integer> allDepartIds = departmentService.getAllFlatDepartment(corpId, departIdSets, true);
            log.info("getWeworkUserIdsByNum allDepartIds: {}", allDepartIds);
            Set<String> depUsers = new HashSet<>();
            for (Integer dId : allDepartIds) {
                Set<String> departmentUserSet = departmentService.getDepartmentOfUser(corpId, dId);
                depUsers.addAll(departmentUserSet);
            }
            // Sets.intersection returns a live view of both sets rather than a copy; the callers
            // only read it.
            weworkUserIds = Sets.intersection(manageWeworkUserIds, depUsers);
        } else {
            // With no filter, the managed set itself is returned.
            weworkUserIds = manageWeworkUserIds;
        }
        log.info("getWeworkUserIdsByNum weworkUserIds: {}", weworkUserIds);
        return weworkUserIds;
    }

    /**
     * Resolves report members through role-managed user ids: managed users are mapped to members
     * of the corp, optionally intersected with the chosen member numbers, then optionally narrowed
     * to the chosen departments and all their descendants. Unlike getWeworkUserIdsByNum, both
     * filters apply together, and an empty result at any step returns an empty list.
     */
    private Collection<String> getWeworkUserIds(String corpId, String weworkUserNum, String deptNum) {
        Long bizId = LoginUtils.getCurrentUserBizId();
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        if (CollectionUtils.isEmpty(manageUserIds)) {
            log.warn("当前用户没有管辖的用户");
            return Collections.emptyList();
        }

        Set<String> weworkUserIds = userMapper.queryWeworkUserIdByCorpIdAndUserIds(corpId, manageUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("当前用户没有管辖的企微成员");
            return Collections.emptyList();
        }

        Collection<String> retainWeworkUserIds = weworkUserIds;
        // 如果员工编号不为null
        if (StringUtils.isNotBlank(weworkUserNum)) {
            List<String> weworkUserNums = Lists.newArrayList(weworkUserNum.split(","));
            Set<String> selectedWeworkUserIds = weworkUserMapper.getWeworkUserIdsByNums(weworkUserNums);
            if (CollectionUtils.isEmpty(selectedWeworkUserIds)) {
                log.warn("根据weworkUserNums:{}未查询到weworkUserIds", weworkUserNums);
                return Collections.emptyList();
            }
            // CollectionUtils.retainAll builds a new collection of the managed ids that were also
            // selected, leaving both inputs unchanged.
            retainWeworkUserIds = CollectionUtils.retainAll(weworkUserIds, selectedWeworkUserIds);
        }

        if (CollectionUtils.isEmpty(retainWeworkUserIds)) {
            log.warn("管辖的成员和用户选择的成员没有交集");
            return Collections.emptyList();
        }

        // 如果部门编号不为空
        if (StringUtils.isNotEmpty(deptNum)) {
            List<String> orgNums = Lists.newArrayList(deptNum.split(","));
            // Department numbers become node ids for the current business, and getPosterityIds
            // adds the descendants of those nodes before they are mapped to department ids.
            Map<String, Long> idByNums = nodeService.getIdByNums(bizId, orgNums);
            Set<Long> nodeIds = Sets.newHashSet(idByNums.values());
            if (CollectionUtils.isEmpty(nodeIds)) {
                return Lists.newArrayList();
            }
            Set<Long> posterityIds = nodeService.getPosterityIds(nodeIds, bizId);
            if (CollectionUtils.isNotEmpty(posterityIds)) {
                nodeIds.addAll(posterityIds);
            }
            Set<Integer> weworkDepartmentIds = organizationMapper.queryWeworkDepartmentIdsByOrgIds(nodeIds);
            if (CollectionUtils.isEmpty(weworkDepartmentIds)) {
                log.warn("根据orgNums:{}未查询到企微部门id", orgNums);
                return Collections.emptyList();
            }

            // The mapper does the final narrowing, given the corp, the remaining members and the
            // department ids.
            retainWeworkUserIds = weworkUserMapper.queryWeworkUserIdsByParams(corpId, retainWeworkUserIds,
                    weworkDepartmentIds);
            if (CollectionUtils.isEmpty(retainWeworkUserIds)) {
                log.info("根据部门ids和成员ids未查询到记录");
                return Collections.emptyList();
            }
        }
        return retainWeworkUserIds;
    }

    /**
     * Turns the page of range rows into report entries, one per row and in order. The group and
     * member totals are always replaced: with the member's snapshot row when there is one,
     * otherwise with 0, so a range row's own totals never reach the result. The snapshot map is
     * built with toMap, which throws IllegalStateException if one member has two snapshot rows.
     */
    private List<ChatRoomStatisticData> buildChatRoomDataStatisticResult(List<ChatRoomDataStatisticRecord> statisticRecords,
                                                                         List<ChatRoomDataStatisticRecord> resultStatisticRecords,
                                                                         Map<String, String> weworkUserId2NameMap) {
        // key：weworkUserId
        Map<String, ChatRoomDataStatisticRecord> weworkUserId2RecordMap = resultStatisticRecords.stream()
                .collect(Collectors.toMap(ChatRoomDataStatisticRecord::getWeworkUserId, Functions.identity()));

        List<ChatRoomStatisticData> statisticDataList = Lists.newArrayList();
        for (ChatRoomDataStatisticRecord statisticRecord : statisticRecords) {
            ChatRoomStatisticData statisticData = new ChatRoomStatisticData();
            statisticDataList.add(statisticData);

            String weworkUserId = statisticRecord.getWeworkUserId();

            if (MapUtils.isNotEmpty(weworkUserId2NameMap)) {
                statisticData.setWeworkUserName(weworkUserId2NameMap.get(weworkUserId));
            }

            statisticData.setTotal(statisticRecord.getTotal());
            statisticData.setNewCount(statisticRecord.getNewCount());
            statisticData.setHasMsgCount(statisticRecord.getHasMsgCount());
            statisticData.setMemberTotal(statisticRecord.getMemberTotal());
            statisticData.setNewMemberCount(statisticRecord.getNewMemberCount());
            statisticData.setMemberHasMsgCount(statisticRecord.getMemberHasMsgCount());
            statisticData.setMsgTotal(statisticRecord.getMsgTotal());

            statisticData.setRedPacketCount(statisticRecord.getRedPacketCount());
            // The amount is divided by 10000 and rounded half-up to two decimals: a stored 1234567
            // gives 123.4567 and then 123.46.
            statisticData.setRedPacketTotalAmount(BigDecimal.valueOf(statisticRecord.getRedPacketTotalAmount().longValue() / 10000f)
                    .setScale(2, RoundingMode.HALF_UP)
                    .floatValue());

            if (MapUtils.isNotEmpty(weworkUserId2RecordMap) && weworkUserId2RecordMap.containsKey(weworkUserId)) {
                statisticData.setTotal(weworkUserId2RecordMap.get(weworkUserId).getTotal());
                statisticData.setMemberTotal(weworkUserId2RecordMap.get(weworkUserId).getMemberTotal());
            } else {
                statisticData.setTotal(NumberUtils.INTEGER_ZERO);
                statisticData.setMemberTotal(NumberUtils.INTEGER_ZERO);
            }
        }
        return statisticDataList;
    }

    /**
     * Lists members for an option picker, searched by text and paged, as value/label pairs of
     * member number and name. The query carries both the managed department ids and the user's own
     * member id, and the page's total and current-page counts are set on pageDto. A user who is
     * not a member and manages no departments gets an empty list.
     */
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("getBDataOption, userId={}, query={}, pageDto={}", userInfo.getId(), query, pageDto);

        List<BDataValueDto> result = Lists.newArrayList();
        Set<Integer> weworkDepartmentIds = null;
        // Managed nodes are mapped to member department ids; with no managed nodes, the department
        // filter stays null.
        Set<Long> manageNodeIds = userRoleCommonService.getManageNodeIds();
        if (CollectionUtils.isNotEmpty(manageNodeIds)) {
            weworkDepartmentIds = organizationMapper.queryWeworkDepartmentIdsByOrgIds(manageNodeIds);
        }
        String weworkUserId = userMapper.getWeworkUserIdByUserId(userInfo.getId());
        if (StringUtils.isBlank(weworkUserId) && CollectionUtils.isEmpty(weworkDepartmentIds)) {
            log.info("当前用户不是企微成员并且管辖的企微部门为空");
            return result;
        }

        WeworkUserQuery weworkUserQuery = new WeworkUserQuery();
        // 设置搜索内容
        weworkUserQuery.setQuery(query);
        // 设置可管辖的部门 ids
        weworkUserQuery.setWeworkDepartmentIds(weworkDepartmentIds);
        weworkUserQuery.setCorpId(userInfo.getCorpId());
        // Offset and limit come straight from pageDto.
        weworkUserQuery.setOffset(pageDto.getOffset());
        weworkUserQuery.setLimit(pageDto.getPageSize());
        weworkUserQuery.setWeworkUserId(weworkUserId);

        List<WeworkUser> weworkUsers = weworkUserMapper.queryByParams(weworkUserQuery);
        if (CollectionUtils.isEmpty(weworkUsers)) {
            log.info("根据weworkUserQuery:{}未查询到记录", weworkUserQuery);
            return Collections.emptyList();
        }
        // The count query runs only when the page has rows, so an empty page leaves pageDto's
        // counts as they were.
        int count = weworkUserMapper.countByParams(weworkUserQuery);
        pageDto.setCount(count);
        pageDto.setCurPageCount(weworkUsers.size());

        for (WeworkUser weworkUser: weworkUsers) {
            BDataValueDto dto = new BDataValueDto();
            dto.setValue(weworkUser.getNum());
            dto.setLabel(weworkUser.getName());
            result.add(dto);
        }

        return result;
    }

    /**
     * Looks up members by a comma-separated list of numbers within the user's corp. It returns
     * value/label pairs of number and name, in the order the mapper returns them.
     */
    public List<BDataValueDto> getBDataValues(String values) {
        // 根据编号查询名称
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        log.info("get wework user, userId={}, values={}", userInfo.getId(), values);

        List<BDataValueDto> result = Lists.newArrayList();

        // StringUtils.split treats a run of commas as one separator and drops empty pieces. Each
        // piece is then trimmed and de-duplicated, so " a, b,,a" gives the set {a, b}.
        String[] args = StringUtils.split(values, ",");
        Set<String> nums = Sets.newHashSet();
        for (String it : args) {
            if (StringUtils.isNotBlank(it)) {
                nums.add(it.trim());
            }
        }
        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUsersByNums(userInfo.getCorpId(), nums);
        if (CollectionUtils.isNotEmpty(weworkUsers)) {
            for (WeworkUser weworkUser : weworkUsers) {
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(weworkUser.getNum());
                dto.setLabel(weworkUser.getName());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Builds a distinct-total row for one business and statistic date, with a fresh num, calendar
     * fields from the date, and the given total.
     */
    private ContactDistinctStatisticRecord buildContactDistinctStatisticRecord(Long bizId, Integer total, Date statisticDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(statisticDate);
        ContactDistinctStatisticRecord statisticRecord = new ContactDistinctStatisticRecord();
        statisticRecord.setNum(idGen.getNum());
        statisticRecord.setBizId(bizId);
        statisticRecord.setYear(calendar.get(Calendar.YEAR));
        statisticRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        statisticRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));

        statisticRecord.setStatisticDate(statisticDate);
        statisticRecord.setTotal(total);
        statisticRecord.setCreateTime(new Date());
        statisticRecord.setUpdateTime(new Date());
        return statisticRecord;
    }

    /**
     * Replays every quality-check log of each active corp into the per-member statistic rows, one
     * task per business on the contact pool. WORD logs go to the trigger-word counter. BEHAVIOR
     * logs with TIMEOUT_UNREPLY go to the timeout counter, and any other behaviour goes to the
     * trigger-behaviour counter. Logs of other types write nothing.
     */
    @Override
    public void handleContactStatisticQualityCheckLog() {
        // 1、拉取所有正常状态、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(NumberUtils.INTEGER_ONE,
                NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }

        // 2、统计每个商户每天的统计数据
        for (final BusinessCustomer bs : businessCustomers) {
            log.info("handleContactStatisticQualityCheckLog get data bizId: {}", bs.getId());
            pullContactataExecutorService.execute(() -> {
                try {
                    String corpId = bs.getCorpId();
                    log.info("handleContactStatisticQualityCheckLog start corpId: {}", corpId);
                    // All the logs the mapper returns for the corp are handled in one pass; there
                    // is no date range here.
                    List<QualityCheckLog> checkLogs = qualityCheckLogMapper.queryListByCorpId(corpId);
                    if (CollectionUtils.isEmpty(checkLogs)) {
                        log.info("handleContactStatisticQualityCheckLog get checklogs is empty, corpId : {}", corpId);
                        return;
                    }
                    log.info("handleContactStatisticQualityCheckLog logSize: {}", checkLogs.size());
                    // The try wraps the whole loop, so an exception on one log stops the rest of
                    // that corp's logs and is logged with the business id.
                    for (QualityCheckLog cLog : checkLogs) {
                        WeworkUserStatisticsRecord statisticsRecord = new WeworkUserStatisticsRecord();
                        statisticsRecord.setBizId(cLog.getBizId());
                        statisticsRecord.setNum(idGen.getNum());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(cLog.getMsgTime());
                        statisticsRecord.setYear(calendar.get(Calendar.YEAR));
                        statisticsRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
                        statisticsRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
                        // The statistic time is the log's message time as is, not the start of its
                        // day, and the member is the log's sender.
                        statisticsRecord.setStatisticTime(cLog.getMsgTime());
                        statisticsRecord.setCreateTime(new Date());
                        statisticsRecord.setUpdateTime(new Date());
                        statisticsRecord.setWeworkUserId(cLog.getSendWeworkUserId());
                        // The type and the trigger behaviour are compared with equals against the
                        // enum codes. Both type checks run, but a log matches at most one of them.
                        log.info("handleContactStatisticQualityCheckLog insert data type: {}, record: {}", cLog.getType(), statisticsRecord);
                        // 触发敏感词
                        if (cLog.getType().equals(QualityCheckType.WORD.getType())) {
                            weworkUserStatisticsRecordMapper.insertOrUpdateTriggerWordData(statisticsRecord);
                        }
                        // 触发行为
                        if (cLog.getType().equals(QualityCheckType.BEHAVIOR.getType())) {
                            // 超时未回复
                            if (cLog.getTriggerBehavior().equals(QualityBehaviorType.TIMEOUT_UNREPLY.getType())) {
                                weworkUserStatisticsRecordMapper.insertOrUpdateTimeOurReplyData(statisticsRecord);
                            } else {
                                weworkUserStatisticsRecordMapper.insertOrUpdateTriggerBehaviorData(statisticsRecord);
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error("拉取商户bizId:{} 数据发生异常:", bs.getId(), ex);
                }
            });
        }
    }

    /**
     * Rebuilds one-to-one red-packet amounts from stored messages, for all member ids that
     * queryWeworkUserIdsByCorpId returns for the corp, 200 members at a time. It scans each day of
     * the range and upserts one row per message, dated at the day window's start and charged to
     * the sender.
     */
    private void handleContactHistoryRedPacketData(BusinessCustomer bs, Date startTime, Date endTime, long betweenDays) {
        log.info("handleContactHistoryRedPacketData bizId: {}, corpId: {},  startTime: {}, endTime: {}", bs.getId(), bs.getCorpId(),
                startTime, endTime);
        // 1、查询企业所有成员
        List<String> weworkUserIds = weworkUserMapper.queryWeworkUserIdsByCorpId(bs.getCorpId());
        log.info("pullSingleCorpContactData get weworkUserIds: {}", weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return;
        }

        // 2、分批处理成员
        Lists.partition(weworkUserIds, 200).forEach(pWeworkUserIds -> {
            // 3、查询每天的红包
            for (int i = 0; i <= betweenDays; ++i) {
                // Same millisecond windows as the group history: day i starts at startTime plus i
                // days and lasts 86400000 ms.
                long dayBeginTime = startTime.getTime() + i * 24L * 60L * 60L * 1000L;
                long dayEndTime = dayBeginTime + 24 * 60 * 60 * 1000;

                List<ChatMsg> chatMsgs = messageCommonService.searchContactHistoryRedPacketMsh(
                        new Date(dayBeginTime),
                        new Date(dayEndTime),
                        pWeworkUserIds);
                if (CollectionUtils.isEmpty(chatMsgs)) {
                    log.warn("根据dayBeginTime:{},dayEndTime:{},weworkUserIds:{}未查询到记录", dayBeginTime, dayEndTime,
                            weworkUserIds);
                    continue;
                }
                // 发送人对应的红包消息
                Map<String, List<ChatMsg>> contact2ChatMsgsMap = chatMsgs.stream().collect(Collectors.groupingBy(ChatMsg::getFrom));
                // The per-sender grouping is only logged; rows are written per message in the loop
                // below.
                log.info("pullSingleCorpContactData contact2ChatMsgsMap: {}", contact2ChatMsgsMap);

                for (ChatMsg msg : chatMsgs) {
                    // Each message is scaled by 100 and upserted on its own, so three packets from
                    // one sender on one day make three upsert calls.
                    long totalAmount = msg.getRedPacket().getTotalAmount().intValue() * 100;
                    // 转换信息
                    WeworkUserStatisticsRecord statisticsRecord = convertRedPacketStatisticData(msg.getFrom(), new Date(dayBeginTime),
                            totalAmount, bs.getId());
                    // 保存结果集
                    weworkUserStatisticsRecordMapper.insertOrUpdateRedPacketData(statisticsRecord);
                }
            }
        });
    }

    /**
     * Builds a red-packet row for one member at msgTime that holds only the scaled amount. The
     * count and the other metrics are left unset, so their effect on an existing row depends on
     * insertOrUpdateRedPacketData.
     */
    private WeworkUserStatisticsRecord convertRedPacketStatisticData(String from, Date msgTime, long totalAmount, Long bizId) {
        log.info("convertRedPacketStatisticData from: {}, msgTime: {},  totalAmount: {}, bizId: {}", from, msgTime,
                totalAmount, bizId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(msgTime);

        WeworkUserStatisticsRecord statisticsRecord = new WeworkUserStatisticsRecord();
        statisticsRecord.setBizId(bizId);
        statisticsRecord.setNum(idGen.getNum());
        statisticsRecord.setYear(calendar.get(Calendar.YEAR));
        statisticsRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        statisticsRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
        statisticsRecord.setStatisticTime(msgTime);

        statisticsRecord.setRedPacketTotalAmount(totalAmount);
        statisticsRecord.setCreateTime(new Date());
        statisticsRecord.setUpdateTime(new Date());
        statisticsRecord.setWeworkUserId(from);
        return statisticsRecord;
    }

    /**
     * Lists the yyyy-MM-dd strings from endTime back to startTime inclusive, newest first. It
     * steps temp with getDateAddDay(temp, -1) until the formatted day equals the start's, and a
     * start and end on the same day give a single entry. With one-day steps, a three-day range
     * yields [day 3, day 2, day 1].
     */
    private List<String> getDayLists(Date startTime, Date endTime) {
        List<String> result = Lists.newArrayList();

        String startDateStr = com.syrizo.scrm.common.utils.DateUtil.dateToDateString(startTime, "yyyy-MM-dd");
        String endDateStr = com.syrizo.scrm.common.utils.DateUtil.dateToDateString(endTime, "yyyy-MM-dd");
        result.add(endDateStr);
        Date temp = endTime;
        while (!endDateStr.equals(startDateStr)) {
            temp = com.syrizo.scrm.common.utils.DateUtil.getDateAddDay(temp, -1);
            endDateStr = com.syrizo.scrm.common.utils.DateUtil.dateToDateString(temp, "yyyy-MM-dd");
            result.add(endDateStr);
        }
        return result;
    }

    /**
     * Queues one contact add/delete recount per business on the contact pool. Like the other pull
     * entry points, it narrows the run to one business when bizId is positive.
     */
    @Override
    public void updateAddOrDelContactData(Date startTime, Date endTime, Long bizId) {
        log.info("updateAddOrDelContactData, startTime:{},endTime:{},bizId: {}", startTime, endTime, bizId);
        if (startTime == null || endTime == null) {
            log.warn("updateAddOrDelContactData startTime or endTime is null");
            return;
        }

        // 1、拉取所有正常状态、未删除的商户
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.queryBizIdAndCorpIdByStatusAndDelFlag(
                NumberUtils.INTEGER_ONE,
                NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isEmpty(businessCustomers)) {
            log.warn("未查询到状态为正常、未删除的商户");
            return;
        }
        // A positive bizId replaces the active list with that business, loaded by primary key.
        if (bizId != null && bizId > 0) {
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            businessCustomers = Collections.singletonList(businessCustomer);
        }
        // 2、统计每个商户每天的统计数据
        for (final BusinessCustomer businessCustomer : businessCustomers) {
            log.info("updateAddOrDelContactData get data bizId: {}", businessCustomer.getId());
            // Only the business id is passed into the task; start and end are shared by all tasks.
            pullContactataExecutorService.execute(() -> {
                try {
                    updateAddOrDelContactDataHandle(startTime, endTime, businessCustomer.getId());
                } catch (Exception ex) {
                    log.error("更新商户bizId:{},startTime:{},endTime:{}的联系人统计数据发生异常:",
                            businessCustomer.getId(), startTime, endTime, ex);
                }
            });
        }
    }

    /**
     * Recounts added and lost contacts per member and day from the change logs of one business,
     * then saves the sums in chunks of 300 through batchInsertOrUpdateAddOrDelContactCount. A day
     * or member with no change, or a member number that maps to no member id, produces no row.
     */
    private void updateAddOrDelContactDataHandle(Date startTime, Date endTime, Long bizId) {
        List<String> dayList = getDayLists(startTime, endTime);
        // Reversed so that days are processed oldest first.
        Collections.reverse(dayList);
        log.info("updateAddOrDelContactDataHandle dayList: {}", dayList);
        // Change logs for all days are fetched at once. They are grouped below by their statistic
        // date string, which must match the yyyy-MM-dd strings of dayList to be found.
        List<WeworkContactChangeLog> changeLogs = weworkContactChangeLogMapper.queryListByDayStrList(bizId,
                dayList);
        // 查询所有员工
        Set<String> weworkUserNums = changeLogs.stream().map(WeworkContactChangeLog::getWeworkUserNum)
                .collect(Collectors.toSet());
        // No change logs at all means no member numbers, and the method stops before any lookup.
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            log.info("updateAddOrDelContactDataHandle weworkUserNum is null");
            return;
        }
        // 查询员工id
        Map<String, String> weworkUserMap = weworkUserMapper.queryWeworkUserIdMapByNums(weworkUserNums);
        log.info("updateAddOrDelContactDataHandle weworkUserMap: {}", weworkUserMap);
        // 时间分组 map
        Map<String, List<WeworkContactChangeLog>> changeLogMap = changeLogs.stream().collect(Collectors.groupingBy(WeworkContactChangeLog::getStatisticDate));
        // Rows for all days are collected first and saved together at the end.
        List<WeworkUserStatisticsRecord> statisticsRecords = Lists.newArrayList();
        for (String dayStr : dayList) {
            Date date = com.syrizo.common.utils.DateUtil.getDateByStr(dayStr);
            // Days with no logs are skipped.
            List<WeworkContactChangeLog> changeLogList = changeLogMap.get(dayStr);
            if (CollectionUtils.isEmpty(changeLogList)) {
                log.info("updateAddOrDelContactDataHandle changeLogList is empty, dayStr: {}", dayStr);
                continue;
            }
            // 时间下的员工
            Set<String> dayWeworkUserNums = changeLogList.stream().map(WeworkContactChangeLog::getWeworkUserNum).collect(Collectors.toSet());
            // dayWeworkUserNums holds exactly the keys of this grouping, so every member looked up
            // below has at least one log.
            Map<String, List<WeworkContactChangeLog>> dayChangeLogMap = changeLogList.stream().collect(Collectors.groupingBy(WeworkContactChangeLog::getWeworkUserNum));
            for (String weworkUserNum : dayWeworkUserNums) {
                String weworkUserId = weworkUserMap.get(weworkUserNum);
                // A member number with no id in weworkUserMap is logged and skipped.
                if (StringUtils.isEmpty(weworkUserId)) {
                    log.info("weworkUserId is empty, weworkUserNum: {}", weworkUserNum);
                    continue;
                }
                List<WeworkContactChangeLog> sChangeLog = dayChangeLogMap.get(weworkUserNum);
                int addNum = 0;
                int delNum = 0;
                if (CollectionUtils.isNotEmpty(sChangeLog)) {
                    // Sums every log of the member on that day: logs adding 2 and 1 and deleting 0
                    // and 1 give 3 added and 1 lost.
                    for (WeworkContactChangeLog sLog : sChangeLog) {
                        addNum += sLog.getAddNum();
                        delNum += sLog.getDelNum();
                    }
                }
                // A member whose additions and deletions both sum to zero gets no row, so existing
                // counts for that day are left untouched.
                if (addNum == 0 && delNum == 0) {
                    continue;
                }
                WeworkUserStatisticsRecord record = convertAddOrDelContactStatisticData(weworkUserId, date, addNum, delNum,bizId);
                statisticsRecords.add(record);
            }
        }
        if (CollectionUtils.isNotEmpty(statisticsRecords)) {
            log.info("statisticsRecords size: {}", statisticsRecords.size());
            Lists.partition(statisticsRecords, 300).forEach(partitionRecords -> {
                weworkUserStatisticsRecordMapper.batchInsertOrUpdateAddOrDelContactCount(partitionRecords);
            });
        }
    }

    /**
     * Builds a row for one member and day that carries only the add and delete sums, with a fresh
     * num and calendar fields from msgTime.
     */
    private WeworkUserStatisticsRecord convertAddOrDelContactStatisticData(String from, Date msgTime, Integer addNum, Integer delNum, Long bizId) {
        log.info("convertAddOrDelContactStatisticData weworkUserId: {}, msgTime: {}, addNum: {}, delNum: {},  bizId: {}", from, msgTime,
                addNum, delNum, bizId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(msgTime);

        WeworkUserStatisticsRecord statisticsRecord = new WeworkUserStatisticsRecord();
        statisticsRecord.setBizId(bizId);
        statisticsRecord.setNum(idGen.getNum());
        statisticsRecord.setYear(calendar.get(Calendar.YEAR));
        statisticsRecord.setMonth(calendar.get(Calendar.MONTH) + 1);
        statisticsRecord.setWeek(calendar.get(Calendar.WEEK_OF_YEAR));
        statisticsRecord.setStatisticTime(msgTime);

        statisticsRecord.setAddContactCount(addNum);
        // The deletion sum is stored in the zombieFansCount field, which getContactStatisticData
        // reports back as zombieFansCount.
        statisticsRecord.setZombieFansCount(delNum);

        statisticsRecord.setCreateTime(new Date());
        statisticsRecord.setUpdateTime(new Date());
        statisticsRecord.setWeworkUserId(from);
        return statisticsRecord;
    }

}
