/*
 * Schedules and sends enterprise WeChat notifications for each business: a sales daily report and
 * a closed-deal announcement, plus two leads types for which it only creates default
 * configurations. init seeds one configuration per type with default times, receivers and all
 * weekdays; queryList and edit let the logged-in business read and change those configurations and
 * their weekday rows. startTask is the periodic entry point: it loads the configurations enabled
 * for today's weekday and keeps those whose time fell within the last five minutes. It then
 * resolves receivers, builds message text from order, follow-up, leads and contact statistics,
 * writes a log row and sends one JSON array of events per business to a Kafka topic. Closed-deal
 * log rows are read back later the same day so that a payment record is announced only once per
 * user number.
 */
package com.syrizo.scrm.wework.weworkuser.service.impl;

import cn.mirevo.crm.common.service.CrmConfigService;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.LeadsStatisticsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.OrderAmountConfResp;
import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.QueryPayRecordListReq;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.resp.FollowListResp;
import cn.mirevo.customer.center.dto.resp.OrderTotalResp;
import cn.mirevo.customer.center.dto.resp.PagePayRecordResp;
import cn.mirevo.customer.center.dto.resp.PayRecordListResp;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.WeekDayEnums;
import com.syrizo.scrm.common.enums.WeworkNotifyTypeEnums;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.PriceUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkNotify;
import com.syrizo.scrm.dal.wework.entity.WeworkNotifyLog;
import com.syrizo.scrm.dal.wework.entity.WeworkNotifyWeekDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkNotifyWeekDetailCriteria;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyLogMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyWeekDetailMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.WeworkNotifyEvent;
import com.syrizo.scrm.wework.contact.dto.KeyName;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkNotifyDetailDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkNotifyDto;
import com.syrizo.scrm.wework.weworkuser.service.WeworkNotifyService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Description: 企业微信通知
 * </p>
 *
 */
@Service
public class WeworkNotifyServiceImpl implements WeworkNotifyService {
    private static final Logger log = LoggerFactory.getLogger(WeworkNotifyServiceImpl.class);
    /**
     * Delimiter for every list stored as one string in a configuration (notify times, user ids,
     * department codes); entityToDto, filterByTime and getReceiveWorkOrderNum split on it, and
     * dtoToEntityAndSave joins with the same comma.
     */
    private static final String SPLIT_KEY = ",";
    /**
     * Prepended by addNotifyHeader to the joined per-user lines of a sales daily message; the
     * trailing newline puts the first user line on its own row.
     */
    private static final String SELL_DAILY_HEADER = "【销售日报】：\n";
    private static final String MAKE_DEAL_HEADER = "【成单喜报】：\n";

    /**
     * Per-user line of the sales daily message; getNotifyMessage fills the four brace placeholders
     * by plain text replacement. Example: user A with 2 new customers, 5 follow-ups and 1 order
     * gives 'A: 今日新增客户2人,跟进客户5人，成交订单1单'.
     */
    private static final String SELL_DAILY_CONTENT = "{username}: 今日新增客户{addCustomerNum}人,跟进客户{followRecordCount}人，成交订单{addOrderNum}单";
    /**
     * One line per announced payment record; the amount placeholder receives PriceUtils.priceToStr
     * of the record's pay amount.
     */
    private static final String MAKE_DEAL_CONTENT = " 恭喜！{username}成交客户（{customerName}），成交金额¥{orderAmount}元。";
    /**
     * Default time that addWeworkNotify writes for sales daily and closed-deal configurations;
     * stored as HH:mm text and matched by filterByTime.
     */
    private static final String DEFAULT_NOTIFY_TIME = "17:00";
    /**
     * Default for the two leads types: two comma-separated times, so such a configuration can
     * match twice a day.
     */
    private static final String DEFAULT_CRM_LEADS_NOTIFY_TIME = "08:00,22:30";
    /**
     * Kafka topic that startTask sends each business's event list to; notify also copies it into
     * every event it builds.
     */
    @Value("${kafka.topic.wework.notify}")
    private String notifyTopic;
    @Autowired
    private WeworkNotifyMapper weworkNotifyMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private OrganizationMapper organizationMapper;
    @Autowired
    private WeworkNotifyWeekDetailMapper weworkNotifyWeekDetailMapper;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    private CcCustomerOrderService customerOrderService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private CcCustomerFollowRecordService customerFollowRecordService;
    @Autowired
    private CcCustomerNumService customerNumService;
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private CrmConfigService crmConfigService;
    @Resource
    private WeworkNotifyLogMapper weworkNotifyLogMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Value("${wework.notify.inited:false}")
    private String notifyInited;
    @Resource
    private ScrmBizService scrmBizService;
    @Resource
    private CcCustomerPayRecordService customerPayRecordService;
    @Resource
    private WeworkUserMapper weworkUserMapper;

    /**
     * Seeds default configurations for every corp returned by selectAllAuthed, making one
     * init(bizId, corpId) call for each. A corp that already has all four types configured gets
     * nothing new, because addWeworkNotify skips existing types.
     */
    @Override
    public void init() {
        List<WeworkCorp> weworkCorps = this.weworkCorpMapper.selectAllAuthed();
        for (WeworkCorp wc : weworkCorps) {
            this.init(wc.getBizId(), wc.getCorpId());
        }
    }

    /**
     * Ensures the business has one configuration for each of the four types, plus weekday rows for
     * the ones it just created. addWeworkNotify inserts the configuration row at once and only
     * returns the weekday rows. The new weekday rows of all four types are collected first and
     * then written in one insertBatch call.
     */
    @Override
    public void init(Long bizId, String corpId) {
        // Returns without writing when either key is missing, since both go into every new
        // configuration row.
        if (Objects.isNull(bizId) || StringUtils.isBlank(corpId)) {
            log.info("bizId 或者 corpId为空 ：bizId:{},corpID:{}",bizId,corpId);
            return;
        }
        List<WeworkNotifyWeekDetail> insertList = addWeworkNotify(
                WeworkNotifyTypeEnums.MAKE_DEAL_NOTIFY,
                corpId,
                bizId,
                true
                );

        List<WeworkNotifyWeekDetail> sellDailDetails = addWeworkNotify(
                WeworkNotifyTypeEnums.SELL_DAILY_NOTIFY,
                corpId,
                bizId,
                true
        );

        List<WeworkNotifyWeekDetail> leadsBinds = addWeworkNotify(
                WeworkNotifyTypeEnums.LEADS_BIND_NOTIFY,
                corpId,
                bizId,
                true
        );

        List<WeworkNotifyWeekDetail> leadsUnBinds = addWeworkNotify(
                WeworkNotifyTypeEnums.LEADS_UNBIND_NOTIFY,
                corpId,
                bizId,
                true
        );
        // insertList is the list returned by the first addWeworkNotify call, so the other three
        // lists are appended to it in place.
        insertList.addAll(sellDailDetails);
        insertList.addAll(leadsBinds);
        insertList.addAll(leadsUnBinds);

        // Empty when every type was already configured, so insertBatch is never called with an
        // empty list.
        if (CollectionUtils.isNotEmpty(insertList)) {
            weworkNotifyWeekDetailMapper.insertBatch(insertList);
        }
    }

    /**
     * Lists all configurations with status YES for the logged-in user's business; the argument is
     * not used for filtering. Conversion goes through entitiesToDtos, which resolves user and
     * department names in batch.
     */
    @Override
    public List<WeworkNotifyDto> queryList(WeworkNotifyDto notifyDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        WeworkNotify entity = new WeworkNotify();
        entity.setStatus(YnEnum.YES.getValue());
        entity.setBizId(currentUser.getBizId());
        List<WeworkNotify> select = weworkNotifyMapper.select(entity);
        return entitiesToDtos(select);
    }

    /**
     * Updates one configuration of the current business. The existence check filters by both id
     * and the caller's bizId, so an id from another business is rejected as missing.
     * dtoToEntityAndSave writes the weekday row changes before updateByPrimaryKeySelective updates
     * the main row.
     */
    @Override
    public void edit(WeworkNotifyDto notifyDto) {
        notifyDto.validateEdit();
        WeworkNotify existQuery = new WeworkNotify();
        existQuery.setId(notifyDto.getId());
        existQuery.setBizId(LoginUtils.getCurrentUserBizId());
        if (Objects.isNull(notifyDto.getId()) || CollectionUtils.isEmpty(weworkNotifyMapper.select(existQuery))) {
            throw new IllegalArgumentException("通知配置不存在");
        }
        WeworkNotify weworkNotify = dtoToEntityAndSave(notifyDto);
        weworkNotifyMapper.updateByPrimaryKeySelective(weworkNotify);
    }

    /**
     * Periodic entry point. It loads every configuration whose weekday rows include today, with no
     * bizId or type filter, and keeps those with a time in the last five minutes. Each business is
     * then handled on its own: each notify type resolves its receivers and builds at most one
     * event, and all events of a business go out as a single Kafka message.
     */
    @Override
    public void startTask() {
        int todayOfWeek = DateUtil.getTodayOfWeek();
        // 查询所有当天启用的通知时间参数
        List<WeworkNotify> byWhichWeekday = weworkNotifyMapper.getByWhichWeekday(null, null, Lists.newArrayList(todayOfWeek));
        // 过滤今天需要通知的时间段
        List<WeworkNotify> realNotifyEntitys = filterByTime(byWhichWeekday);
        if (CollectionUtils.isEmpty(realNotifyEntitys)) {
            log.info("【weworkNotify】当前任务无需要通知消息");
            return;
        }
        log.info("【weworkNotify】需要通知的企业信息未：{}", JSON.toJSONString(realNotifyEntitys));
        // Grouping by business keeps each business's senders, receivers and statistics apart; one
        // Kafka message is sent per group.
        Map<Long, List<WeworkNotify>> groupByBiz = realNotifyEntitys.stream().collect(Collectors.groupingBy(WeworkNotify::getBizId));
        for (Map.Entry<Long, List<WeworkNotify>> groupByBizNotify : groupByBiz.entrySet()) {
            // 通知类型分组
            Map<Integer, List<WeworkNotify>> groupByNotifyType = groupByBizNotify.getValue().stream().collect(Collectors.groupingBy(WeworkNotify::getNotifyType));
            if (MapUtils.isEmpty(groupByNotifyType)) {
                log.info("【weworkNotify】没有配置消息通知类型：{}", JSON.toJSONString(groupByBizNotify));
                continue;
            }
            // Loads every user of the business (both flags null). These are the people whose
            // activity is reported, not the receivers, and if there are none the whole business is
            // skipped.
            List<WeworkUserInfo> messageFrom = userMapper.getUserInfo(groupByBizNotify.getKey(), null, null);
            if (CollectionUtils.isEmpty(messageFrom)) {
                log.info("【weworkNotify】消息接受者为空:{}", JSON.toJSONString(messageFrom));
                continue;
            }
            // 所有通知信息
            List<WeworkNotifyEvent> allTargetNotify = Lists.newArrayList();
            // Each type is processed on its own, and a type whose receiver set is empty produces
            // no event.
            for (Map.Entry<Integer, List<WeworkNotify>> notifyType : groupByNotifyType.entrySet()) {
                List<WeworkUserInfo> receiveInfo = getReceiveWorkOrderNum(groupByBizNotify.getKey(), notifyType.getValue());
                if (CollectionUtils.isEmpty(receiveInfo)) {
                    continue;
                }
                // Several configurations of one type can match. Receivers are merged from all of
                // them, but only the first one's id is recorded in the log row.
                Long notifyId = CollectionUtils.isNotEmpty(notifyType.getValue()) ? notifyType.getValue().get(0).getId() : null;
                log.info("【weworkNotify】notify receiveInfo:{}", JSON.toJSONString(receiveInfo));
                // WeworkNotifyTypeEnums.get turns the grouped integer type back into the enum that
                // notify branches on.
                WeworkNotifyEvent notify = notify(groupByBizNotify.getKey(), WeworkNotifyTypeEnums.get(notifyType.getKey()), receiveInfo, messageFrom,
                        notifyId);
                if (Objects.nonNull(notify)) {
                    allTargetNotify.add(notify);
                }
            }
            log.info("【weworkNotify】当前商户下所有通知消息为：:{}", allTargetNotify);
            if (CollectionUtils.isNotEmpty(allTargetNotify)) {
                // One send per business; the payload is the JSON array of WeworkNotifyEvent, and
                // each event carries its own receivers, type, bizId and content.
                kafkaTemplate.send(notifyTopic, JSON.toJSONString(allTargetNotify));
            }
        }
    }

    /**
     * Converts one configuration to its view form, using the name maps prepared by entitiesToDtos.
     * Weekday rows are fetched here, one query per configuration. An id with no entry in the maps
     * is kept with a null name, not dropped.
     */
    private WeworkNotifyDto entityToDto(WeworkNotify entity, Map<String, String> userInfos,
                                        Map<String, String> depInfos) {
        if (Objects.isNull(entity)) {
            return null;
        }
        WeworkNotifyDto dto = new WeworkNotifyDto();
        dto.setNotifyTypeStr(WeworkNotifyTypeEnums.getWeworkNotifyTypeDesc(entity.getNotifyType()));
        dto.setNotifyType(entity.getNotifyType());
        dto.setBizId(entity.getBizId());
        dto.setId(entity.getId());
        dto.setNotifySwitch(entity.getNotifySwitch());
        // 1、处理通知时间
        List<String> notifyTimes = Optional.ofNullable(entity.getNotifyTime()).map(item -> Arrays.asList(item.split(SPLIT_KEY))).orElse(Lists.newArrayList());
        // A null notify time gives an empty list; a stored '08:00,22:30' becomes ['08:00',
        // '22:30'].
        dto.setWhichTimes(notifyTimes);
        // 2、通知星期参数
        List<WeworkNotifyWeekDetail> weworkNotifyWeekDetails = weworkNotifyWeekDetailMapper.queryByNotifyId(LoginUtils.getCurrentUserBizId(), entity.getId());
        List<KeyName<Integer>> weekDays = weworkNotifyWeekDetails.stream().map(item -> {
            KeyName<Integer> week = new KeyName<>();
            Integer weekEnumKey = item.getWeekday();
            week.setKey(weekEnumKey);
            week.setName(WeekDayEnums.getWeekDayDesc(weekEnumKey));
            return week;
        }).collect(Collectors.toList());
        dto.setWhichWeekdays(weekDays);

        List<String> userIds = Lists.newArrayList();
        // Blank strings are skipped because splitting an empty string yields one empty element,
        // which would appear as an entry with key ''.
        if (StringUtils.isNotBlank(entity.getUserIds())) {
             userIds = Optional.ofNullable(entity.getUserIds()).map(item -> Arrays.asList(item.split(SPLIT_KEY))).orElse(Lists.newArrayList());
        }

        List<String> depIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(entity.getDepIds())) {
             depIds = Optional.ofNullable(entity.getDepIds()).map(item -> Arrays.asList(item.split(SPLIT_KEY))).orElse(Lists.newArrayList());
        }

        // Each id keeps its position; a name missing from userInfos leaves the name null.
        List<KeyName<String>> userInfo = userIds.stream().map(item -> {
            String userName = userInfos.get(item);
            KeyName<String> user = new KeyName<>();
            user.setKey(item);
            user.setName(userName);
            return user;
        }).collect(Collectors.toList());

        List<KeyName<String>> depInfo = depIds.stream().map(depId -> {
            String depName = depInfos.get(depId);
            KeyName<String> user = new KeyName<>();
            user.setKey(depId);
            user.setName(depName);
            return user;
        }).collect(Collectors.toList());

        dto.setDepInfo(depInfo);
        dto.setUserInfo(userInfo);
        return dto;
    }

    /**
     * Returns an empty list for null or empty input. Otherwise it gathers the user ids and
     * department codes of all configurations, so names are looked up with one query each, scoped
     * to the current user's corpId and bizId. Each entity is then converted with those shared
     * maps; duplicate ids across configurations are passed to the lookups as they are.
     */
    private List<WeworkNotifyDto> entitiesToDtos(List<WeworkNotify> weworkNotifyList) {
        if (CollectionUtils.isEmpty(weworkNotifyList)) {
            return Lists.newArrayList();
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        List<String> depIds = weworkNotifyList.stream().filter(item -> StringUtils.isNotBlank(item.getDepIds())).map(item -> Arrays.asList(item.getDepIds().split(SPLIT_KEY)))
                .flatMap(Collection::stream).collect(Collectors.toList());
        List<String> userIds = weworkNotifyList.stream().filter(item -> StringUtils.isNotBlank(item.getUserIds())).map(item -> Arrays.asList(item.getUserIds().split(SPLIT_KEY)))
                .flatMap(Collection::stream).collect(Collectors.toList());

        Map<String, String> userInfos =
                weworkUserMapper.queryWeworkUserNameMapByNums(currentUser.getCorpId(), userIds);
        Map<String, String> depInfos = organizationMapper.getOrgNameByIds(currentUser.getBizId(), depIds);
        return weworkNotifyList.stream().map(weworkNotify -> entityToDto(weworkNotify, userInfos, depInfos)).collect(Collectors.toList());
    }

    /**
     * Builds the partial entity for updateByPrimaryKeySelective and, as a side effect, syncs the
     * weekday rows of the configuration. The three list fields are always set: an empty list
     * becomes an empty string, a non-null value, so the update replaces the old list. notifySwitch
     * is set only when given, and notifyType is copied from the request.
     */
    private WeworkNotify dtoToEntityAndSave(WeworkNotifyDto dto) {
        if (Objects.isNull(dto)) {
            return null;
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        WeworkNotify entity = new WeworkNotify();
        // Keys are written in request order with no de-duplication; keys d1 and d2 become 'd1,d2'.
        if (CollectionUtils.isNotEmpty(dto.getDepInfo())) {
            String depIds = dto.getDepInfo().stream().map(item -> String.valueOf(item.getKey())).collect(Collectors.joining(","));
            entity.setDepIds(depIds);
        } else {
            entity.setDepIds("");
        }
        if (CollectionUtils.isNotEmpty(dto.getUserInfo())) {
            String userIds = dto.getUserInfo().stream().map(item -> String.valueOf(item.getKey())).collect(Collectors.joining(","));
            entity.setUserIds(userIds);
        } else {
            entity.setUserIds("");
        }
        if (CollectionUtils.isNotEmpty(dto.getWhichTimes())) {
            String notifyTimes = String.join(SPLIT_KEY, dto.getWhichTimes());
            entity.setNotifyTime(notifyTimes);
        } else {
            entity.setNotifyTime("");
        }


        // 通知星期
        if (CollectionUtils.isNotEmpty(dto.getWhichWeekdays())) {
            // Weekday sync runs only when the request lists weekdays. An empty or missing list
            // leaves the stored rows untouched and deletes nothing.
            List<Integer> frontWeekdays = dto.getWhichWeekdays().stream().map(KeyName::getKey).collect(Collectors.toList());
            // 获取已经存在的通知周期
            WeworkNotifyWeekDetail notifyWeekDetail = new WeworkNotifyWeekDetail();
            notifyWeekDetail.setBizId(currentUser.getBizId());
            notifyWeekDetail.setNotifyId(dto.getId());
            List<WeworkNotifyWeekDetail> existWeekDetails = weworkNotifyWeekDetailMapper.select(notifyWeekDetail);
            List<Integer> existWeekDays = existWeekDetails.stream().map(WeworkNotifyWeekDetail::getWeekday).collect(Collectors.toList());

            // 判断是否有被删除的
            List<Integer> shouldRemove = Lists.newArrayList(existWeekDays);
            // 已经存在删除 （提交的不包含）
            shouldRemove.removeAll(frontWeekdays);
            // 判断是否新增
            List<Integer> shouldAdd = Lists.newArrayList(frontWeekdays);
            // 排除已经存在的
            shouldAdd.removeAll(existWeekDays);
            // Example: stored [1,2,3] and submitted [2,3,4] give shouldRemove [1] and shouldAdd
            // [4]. Days 2 and 3 are left alone, so their rows and create times stay.
            if (CollectionUtils.isNotEmpty(shouldRemove)) {
                WeworkNotifyWeekDetailCriteria delDetailCri = new WeworkNotifyWeekDetailCriteria();
                // Deletion is limited to this business and configuration id and removes only the
                // dropped weekdays.
                delDetailCri.createCriteria().andBizIdEqualTo(currentUser.getBizId()).andNotifyIdEqualTo(dto.getId()).andWeekdayIn(shouldRemove);
                weworkNotifyWeekDetailMapper.deleteByExample(delDetailCri);
            }
            if (CollectionUtils.isNotEmpty(shouldAdd)) {
                // Rows are inserted one at a time. A weekday repeated in the request is inserted
                // once per repetition, because removeAll does not collapse duplicates within
                // shouldAdd.
                for (Integer weekDay : shouldAdd) {
                    WeworkNotifyWeekDetail weekDetail = new WeworkNotifyWeekDetail();
                    weekDetail.setNotifyId(dto.getId());
                    weekDetail.setBizId(currentUser.getBizId());
                    weekDetail.setStatus(YnEnum.YES.getValue());
                    weekDetail.setCreateBy(currentUser.getId());
                    weekDetail.setCreateTime(new Date());
                    weekDetail.setUpdateBy(currentUser.getId());
                    weekDetail.setUpdateTime(new Date());
                    weekDetail.setWeekday(weekDay);
                    weworkNotifyWeekDetailMapper.insert(weekDetail);
                }
            }
        }

        if (Objects.nonNull(dto.getNotifySwitch())) {
            entity.setNotifySwitch(dto.getNotifySwitch());
        }

        // The request id is the update key; edit has already checked that it exists for this
        // business.
        entity.setId(dto.getId());
        entity.setNotifyType(dto.getNotifyType());
        return entity;
    }

    /**
     * Builds one event for one type in one business, or returns null when there is nothing to
     * send. Only the sales daily and closed-deal types produce message lines; for any other type
     * the loop appends nothing and null is returned. Statistics for all senders are fetched in
     * bulk first, then each sender adds zero or more lines. A log row is written before the event
     * is returned, and the caller does the sending.
     */
    private WeworkNotifyEvent notify(Long bizId, WeworkNotifyTypeEnums notifyTypeEnums,
                                     List<WeworkUserInfo> messageReceiver, List<WeworkUserInfo> messageFrom, Long notifyId) {
        if (CollectionUtils.isEmpty(messageReceiver)) {
            return null;
        }
        if (CollectionUtils.isEmpty(messageFrom)) {
            return null;
        }
        log.info("【weworkNotify】消息接受者人数：{}", messageReceiver.size());
        log.info("【weworkNotify】消息来源人数：{}", messageFrom.size());
        // Maps from enterprise WeChat number and from enterprise WeChat user id to the internal
        // user id; on a duplicate key the first user wins.
        Map<String, Long> userIdMapByNum = messageFrom.stream().collect(Collectors.toMap(WeworkUser::getNum, WeworkUserInfo::getUserId, (k1, k2) -> k1));
        Map<String, Long> userIdMapByWeworkUserIds = messageFrom.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, WeworkUserInfo::getUserId, (k1, k2) -> k1));

        // Starts as a pair of nulls and stays that way for closed-deal. The two Optional lines
        // below turn missing maps into empty ones, which also covers a null map inside a
        // successful follow-up response.
        Pair<Map<String, Long>, Map<Long, Long>> userFollowCount = Pair.of(null, null);
        // 订单
        Map<Long, Integer> userOrderCounts = Maps.newHashMap();
        Map<Long, Integer> totalCustomerMap = Maps.newHashMap();
        // All four daily statistics cover today's start to end time and are fetched once for the
        // whole set of senders.
        if (WeworkNotifyTypeEnums.SELL_DAILY_NOTIFY.equals(notifyTypeEnums)) {
            userFollowCount = getUserFollowCount(userIdMapByNum, bizId);
            List<Long> userIds = Lists.newArrayList(userIdMapByNum.values());
            List<CrmLeadsInfoResp> leadsInfo = getLeadsInfo(userIds, DateUtil.getTodayStartTime(),
                    DateUtil.getTodayEndTime(), bizId);
            userOrderCounts = getTodayOrderCount(bizId, userIds);
            totalCustomerMap = getTodayCustomerCount(userIdMapByWeworkUserIds, DateUtil.getTodayStartTime(),
                    DateUtil.getTodayEndTime(), bizId, leadsInfo);
        }
        Map<String, Long> numFollowCount = Optional.ofNullable(userFollowCount.getLeft()).orElse(Maps.newHashMap());
        Map<Long, Long> userIdFollowCount = Optional.ofNullable(userFollowCount.getRight()).orElse(Maps.newHashMap());

        // 成单喜报不用查询统计数据，可以直接返回
        Map<Long, List<PayRecordListResp>> payRecordList = null;
        // An empty result means no payment records were found today, or the lookup failed; either
        // way no event is built.
        if (WeworkNotifyTypeEnums.MAKE_DEAL_NOTIFY.equals(notifyTypeEnums)) {
            payRecordList = queryUserOrderInfo(bizId, Lists.newArrayList(userIdMapByNum.values()),
                    DateUtil.getTodayStartTime(), DateUtil.getTodayEndTime());
            if (MapUtils.isEmpty(payRecordList)) {
                return null;
            }
        }

        List<WeworkNotifyDetailDto> notifyLogDetail = Lists.newArrayList();
        StringBuilder notifyMessage = new StringBuilder();
        for (WeworkUserInfo user : messageFrom) {
            if (WeworkNotifyTypeEnums.SELL_DAILY_NOTIFY.equals(notifyTypeEnums)) {
                // Follow-ups are counted both by number and by user id, and the two counts are
                // added; 2 by number and 3 by user id give 5.
                Long numRecordCount = numFollowCount.getOrDefault(user.getNum(), 0L);
                Long userIdRecordCount = userIdFollowCount.getOrDefault(user.getUserId(), 0L);
                Integer addCustomerCount = totalCustomerMap.getOrDefault(user.getUserId(), 0);
                long recordCount = numRecordCount + userIdRecordCount;
                Integer orderCount = userOrderCounts.getOrDefault(user.getUserId(), 0);
                // 若所有数字为0则不需要通知
                if (orderCount == 0 && recordCount == 0 && addCustomerCount == 0) {
                    continue;
                }
                // Users with zero orders, zero follow-ups and zero new customers were skipped just
                // above, so a day with no activity sends nothing.
                WeworkNotifyDetailDto weworkNotifyDetailDto =
                        buildNotifyDetailDto(notifyTypeEnums.getValue(), user.getNum(), user.getUserName(), null,
                                orderCount, recordCount, addCustomerCount, null, null, null);
                notifyMessage.append(getNotifyMessage(weworkNotifyDetailDto)).append('\n');
                notifyLogDetail.add(weworkNotifyDetailDto);
            }
            if (WeworkNotifyTypeEnums.MAKE_DEAL_NOTIFY.equals(notifyTypeEnums) && MapUtils.isNotEmpty(payRecordList)) {
                // Records not yet in today's logs for this user's number are announced, one line
                // each; a user with no records gets the empty default and adds no lines.
                List<PayRecordListResp> orderListResps = payRecordList.getOrDefault(user.getUserId(), Lists.newArrayList());
                // 过滤都已经通知过的日志
                List<PayRecordListResp> realNotNotifyOrderList = filterOrderList(orderListResps, user.getNum(), bizId, notifyTypeEnums);
                for (PayRecordListResp payRecord : realNotNotifyOrderList) {
                    WeworkNotifyDetailDto notifyDetailDto = buildNotifyDetailDto(notifyTypeEnums.getValue(), user.getNum(),
                            user.getUserName(), payRecord.getCustomerName(), null, null, null, payRecord.getPayAmount(),
                            payRecord.getOrderNo(), payRecord.getNum());
                    notifyMessage.append(getNotifyMessage(notifyDetailDto));
                    notifyMessage.append('\n');
                    notifyLogDetail.add(notifyDetailDto);
                }
            }
        }

        // Receivers are addressed by enterprise WeChat user id, in the order of
        // getReceiveWorkOrderNum's result.
        List<String> weworkUserIds = messageReceiver.stream().map(WeworkUser::getWeworkUserId).collect(Collectors.toList());
        // Empty text means no sender had anything to report, so no log row is written and no event
        // is returned.
        if (StringUtils.isEmpty(notifyMessage.toString())) {
            return null;
        }
        String message = addNotifyHeader(notifyTypeEnums.getValue(), notifyMessage.toString());
        // The log is written before the event is returned. filterOrderList reads these rows on
        // later runs the same day, and the payNum values stored here are what suppress repeated
        // announcements.
        addNotifyLog(weworkUserIds, notifyLogDetail, notifyTypeEnums, bizId, notifyId);
        WeworkNotifyEvent notifyEvent = new WeworkNotifyEvent();
        notifyEvent.setWeworkUserIds(weworkUserIds);
        notifyEvent.setNotifyType(notifyTypeEnums.getValue());
        notifyEvent.setBizId(bizId);
        notifyEvent.setTopic(notifyTopic);
        notifyEvent.setNotifyContent(message);
        log.info("【weworkNotify】当前商户下所有通知消息: {}", JSON.toJSONString(notifyEvent));
        return notifyEvent;
    }

    /**
     * Adds the type's header. Any type other than sales daily and closed-deal gets null, but
     * notify never calls this for such types because their message text stays empty.
     */
    private String addNotifyHeader(Integer notifyTypeEnums, String content) {
        String message = null;
        // 判断头部内容
        if (WeworkNotifyTypeEnums.SELL_DAILY_NOTIFY.getValue() == notifyTypeEnums) {
            message = SELL_DAILY_HEADER + content;
        } else if (WeworkNotifyTypeEnums.MAKE_DEAL_NOTIFY.getValue() == notifyTypeEnums) {
            message = MAKE_DEAL_HEADER + content;
        }
        return message;
    }

    // 排除已经存在通知的
    public List<PayRecordListResp> filterOrderList(List<PayRecordListResp> orderListResps, String weworkNum, Long bizId, WeworkNotifyTypeEnums notifyType) {
        // Null or empty input is returned as it is.
        if (CollectionUtils.isEmpty(orderListResps)) {
            return orderListResps;
        }
        Date todayStartTime = DateUtil.getTodayStartTime();
        Date todayEndTime = DateUtil.getTodayEndTime();
        // Parses every log row of this business and type written today, keeps the detail entries
        // whose weworkNum matches this user, and collects their payNum values. Example: the logs
        // hold pay nums X and Y for this user, and today's records are X, Z and one with a blank
        // num, so Z and the blank one are returned.
        List<WeworkNotifyLog> weworkNotifyLogs = weworkNotifyLogMapper.queryCurrentDateLogList(bizId, todayStartTime, todayEndTime, notifyType.getValue());
        List<String> hadNotifyOrderInfos = weworkNotifyLogs.stream().map(item -> {
            List<WeworkNotifyDetailDto> logDetailDtos = JSON.parseArray(item.getNotifyParam(), WeworkNotifyDetailDto.class);
            return logDetailDtos;
        }).flatMap(Collection::stream).filter(item -> StringUtils.equals(weworkNum, item.getWeworkNum()))
                .map(WeworkNotifyDetailDto::getPayNum).collect(Collectors.toList());
        // With nothing logged for this user, the input list is returned unchanged.
        if (CollectionUtils.isEmpty(hadNotifyOrderInfos)) {
            return orderListResps;
        }
        List<PayRecordListResp> notNotifyOrderInfos = Lists.newArrayList();
        for (PayRecordListResp payRecordListResp : orderListResps) {
            // A blank num cannot be matched against the logs, so such records are never filtered
            // out and are announced on every run of the day.
            if (StringUtils.isBlank(payRecordListResp.getNum()) || !hadNotifyOrderInfos.contains(payRecordListResp.getNum())) {
                notNotifyOrderInfos.add(payRecordListResp);
            }
        }
        return notNotifyOrderInfos;
    }

    public String getNotifyMessage(WeworkNotifyDetailDto detailDto) {
        // Returns null for a null detail or one without a type. The type value picks the template:
        // the sales daily template, or the closed-deal template for every other type.
        if (Objects.isNull(detailDto) || Objects.isNull(detailDto.getNotifyType())) {
            return null;
        }
        String message;
        if (WeworkNotifyTypeEnums.SELL_DAILY_NOTIFY.getValue() == detailDto.getNotifyType()) {
            // String.replace throws on a null replacement, so weworkName must be non-null here and
            // in the closed-deal branch.
            message = SELL_DAILY_CONTENT.replace("{username}", detailDto.getWeworkName());
            // Counts pass through String.valueOf, so a null count would appear as the text 'null'.
            message = message.replace("{followRecordCount}", String.valueOf(detailDto.getFollowRecordCount()));
            message = message.replace("{addOrderNum}", String.valueOf(detailDto.getOrderCount()));
            message = message.replace("{addCustomerNum}", String.valueOf(detailDto.getCustomerCount()));
            message = message.replace("{wechatCustomerNum}", String.valueOf(detailDto.getWechatUserCount()));
            message = message.replace("{phoneCustomerNum}", String.valueOf(detailDto.getPhoneUserCount()));
        } else {
            message = MAKE_DEAL_CONTENT.replace("{username}", detailDto.getWeworkName());
            // A blank customer name is replaced by an empty string, so the parentheses stay empty
            // instead of showing 'null'.
            String customerName =
                    StringUtils.isBlank(detailDto.getOrderCustomerName()) ? "" : detailDto.getOrderCustomerName();
            message = message.replace("{customerName}", customerName);
            message = message.replace("{orderAmount}",
                    PriceUtils.priceToStr(detailDto.getOrderAmount(), 4));
        }
        return message;
    }

    /**
     * Resolves the people to notify for one type from all of its matching configurations. User
     * entries are merged across configurations, and the special values come first: any '-1'
     * selects users loaded with the YES flag (the admin case). Otherwise any 'all' selects users
     * loaded with the NO flag and no id filter; otherwise only the listed ids are loaded.
     * Department codes add the users of those departments.
     */
    public List<WeworkUserInfo> getReceiveWorkOrderNum(Long bizId, List<WeworkNotify> notifyList) {
        if (CollectionUtils.isEmpty(notifyList)) {
            return Lists.newArrayList();
        }
        List<String> userInfo = notifyList.stream().filter(item -> StringUtils.isNotBlank(item.getUserIds()))
                .map(item -> Arrays.asList(item.getUserIds().split(SPLIT_KEY))).flatMap(Collection::stream).collect(Collectors.toList());
        List<String> depInfo = notifyList.stream().filter(item -> StringUtils.isNotBlank(item.getDepIds())).map(item -> Arrays.asList(item.getDepIds().split(SPLIT_KEY)))
                .flatMap(Collection::stream).collect(Collectors.toList());
        List<WeworkUserInfo> notifyUsers = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(userInfo)) {
            // 管理员
            if (userInfo.contains("-1")) {
                // The checks run on the merged list, so one configuration holding '-1' causes
                // users listed by another configuration of the same type to be ignored.
                List<WeworkUserInfo> adminUser = userMapper.getUserInfo(bizId, YnEnum.YES.getValue(), null);
                notifyUsers.addAll(adminUser);
            } else if (userInfo.contains("all")) { // 全部成员
                List<WeworkUserInfo> allUsers = userMapper.getUserInfo(bizId, YnEnum.NO.getValue(), null);
                notifyUsers.addAll(allUsers);
            } else { // 指定成员
                List<WeworkUserInfo> chooseUsers = userMapper.getUserInfo(bizId, YnEnum.NO.getValue(), userInfo);
                notifyUsers.addAll(chooseUsers);
            }
        }
        if (CollectionUtils.isNotEmpty(depInfo)) {
            // 部门编码转为部门id
            Set<Integer> departmentIds = organizationMapper.queryDepartmentIdsByNum(bizId, depInfo);
            // Codes that match no department give an empty set, and then no department users are
            // added.
            if (CollectionUtils.isNotEmpty(departmentIds)) {
                List<WeworkUserInfo> depUsers = weworkDepartmentUserMapper.queryDepartmentUserInfo(bizId, departmentIds);
                notifyUsers.addAll(depUsers);
            }
        }
        // Keeps one entry per userId, first occurrence kept, so a user reached both directly and
        // through a department is notified once. The order follows the map's values, not the order
        // of insertion.
        notifyUsers =
                Lists.newArrayList(notifyUsers.stream().collect(Collectors.toMap(WeworkUserInfo::getUserId, Function.identity(), (oldV, newV) -> oldV)).values());
        return notifyUsers;
    }

    /**
     * Keeps configurations with at least one time t where now minus five minutes < t < now, both
     * comparisons strict. Example: a run at 17:03 with times '08:00,17:00' gives the window 16:58
     * to 17:03, so 17:00 matches. Each time becomes a Date through DateUtil.stringTimeToDate,
     * using the current moment as reference, and a null result is ignored. A time is caught only
     * by a run within five minutes after it.
     */
    private List<WeworkNotify> filterByTime(List<WeworkNotify> targetNotifyEntity) {
        List<WeworkNotify> realNotifyEntity = Lists.newArrayList();
        for (WeworkNotify weworkNotify : targetNotifyEntity) {
            String notifyTimeStr = weworkNotify.getNotifyTime();
            // Configurations saved with no times, stored as an empty string by dtoToEntityAndSave,
            // never match.
            if (StringUtils.isEmpty(notifyTimeStr)) {
                continue;
            }
            List<String> notifyTimes = Arrays.asList(notifyTimeStr.split(SPLIT_KEY));
            Date current = new Date();
            List<Date> shouldNotifyTimes = notifyTimes.stream().map(item -> DateUtil.stringTimeToDate(item, current)).filter(notifyTime -> {
                // 获取当前时间前5分钟
                Date before = DateUtil.getDateAddMin(current, -5);
                return Objects.nonNull(notifyTime) && (before.before(notifyTime) && notifyTime.before(current));
            }).collect(Collectors.toList());
            // 判断是否有值
            if (CollectionUtils.isNotEmpty(shouldNotifyTimes)) {
                realNotifyEntity.add(weworkNotify);
            }
        }
        return realNotifyEntity;
    }

    /**
     * Inserts the default configuration of one type for a business, unless a row of that type
     * already exists, and returns the weekday rows to create for it. The lookup entity carries
     * only bizId and type, so rerunning init adds nothing for a type that is already configured.
     */
    private List<WeworkNotifyWeekDetail> addWeworkNotify(WeworkNotifyTypeEnums weworkNotifyTypeEnums, String corpId,
                                                         Long bizId, Boolean generateDetail) {
        if (Objects.isNull(weworkNotifyTypeEnums)) {
            return Lists.newArrayList();
        }
        WeworkNotify weworkNotify = new WeworkNotify();
        weworkNotify.setBizId(bizId);
        weworkNotify.setNotifyType(weworkNotifyTypeEnums.getValue());
        List<WeworkNotify> list = weworkNotifyMapper.select(weworkNotify);
        if (CollectionUtils.isNotEmpty(list)) {
           return Lists.newArrayList();
        }
        // Types other than sales daily and closed-deal get the leads defaults: '08:00,22:30', sent
        // to 'all'. The two report types get '17:00', sent to '-1', which getReceiveWorkOrderNum
        // resolves with the YES flag.
        if (weworkNotifyTypeEnums.getValue() != WeworkNotifyTypeEnums.SELL_DAILY_NOTIFY.getValue()
                && weworkNotifyTypeEnums.getValue() != WeworkNotifyTypeEnums.MAKE_DEAL_NOTIFY.getValue()) {
            weworkNotify.setNotifyTime(DEFAULT_CRM_LEADS_NOTIFY_TIME);
            weworkNotify.setUserIds("all");
        } else {
            weworkNotify.setNotifyTime(DEFAULT_NOTIFY_TIME);
            weworkNotify.setUserIds("-1");
        }
        weworkNotify.setNotifySwitch(YnEnum.YES.getValue());
        weworkNotify.setCorpId(corpId);
        weworkNotify.setBizId(bizId);
        weworkNotify.setStatus(YnEnum.YES.getValue());
        weworkNotify.setNotifyType(weworkNotifyTypeEnums.getValue());
        // -1 is used as the creator and updater of rows written by this automatic setup, as
        // addNotifyLog also does.
        weworkNotify.setCreateBy(-1L);
        weworkNotify.setUpdateBy(-1L);
        weworkNotify.setCreateTime(new Date());
        weworkNotify.setUpdateTime(new Date());
        weworkNotifyMapper.insert(weworkNotify);
        log.info("【weworkNotify】init notifyInfo: notifyType:{}  makeDealNotifyId: {}; ", weworkNotifyTypeEnums,
                weworkNotify.getId());
        // init always passes true; with false the configuration is still inserted but gets no
        // weekday rows.
        if (!Boolean.TRUE.equals(generateDetail)) {
            return Lists.newArrayList();
        }
        // One row per WeekDayEnums value, all enabled, linked through the id held by the entity
        // after insert.
        return Arrays.stream(WeekDayEnums.values()).map(weekDay -> {
            WeworkNotifyWeekDetail weekDetail = new WeworkNotifyWeekDetail();
            weekDetail.setWeekday(weekDay.getValue());
            weekDetail.setNotifyId(weworkNotify.getId());
            weekDetail.setStatus(YnEnum.YES.getValue());
            weekDetail.setBizId(bizId);
            weekDetail.setUpdateTime(new Date());
            weekDetail.setUpdateBy(-1L);
            weekDetail.setCreateTime(new Date());
            weekDetail.setCreateBy(-1L);
            return weekDetail;
        }).collect(Collectors.toList());
    }

    /**
     * Counts today's follow-up records for the given users, queried both by user id and by
     * enterprise WeChat number. An exception or a null response gives a pair of empty maps, so the
     * report goes on with zero follow-ups. Otherwise the left map holds counts by number and the
     * right map holds counts by user id.
     */
    private Pair<Map<String, Long>, Map<Long, Long>> getUserFollowCount(Map<String, Long> userIdMapByNum, Long bizId) {
        FollowQueryParams followQueryParams = new FollowQueryParams();
        followQueryParams.setBizId(bizId);
        followQueryParams.setEndTime(DateUtil.getTodayEndTime());
        followQueryParams.setStartTime(DateUtil.getTodayStartTime());
        followQueryParams.setUserIds(Lists.newArrayList(userIdMapByNum.values()));
        followQueryParams.setWeworkNums(Lists.newArrayList(userIdMapByNum.keySet()));
        FollowListResp followListResp;
        try {
            log.info("【weworkNotify】getUserFollowCount: request:{}", JSON.toJSONString(followQueryParams));
            followListResp = customerFollowRecordService.countByUserIdOrWeworkNum(followQueryParams);
        } catch (Exception e) {
            log.error("【weworkNotify】getUserFollowCount error:", e);
            followListResp = null;
        }
        if (Objects.isNull(followListResp)) {
            return Pair.of(Maps.newHashMap(), Maps.newHashMap());
        }
        return Pair.of(followListResp.getWeworkNumCount(), followListResp.getUserIdsCount());
    }

    /**
     * Records one sent notification: receivers and detail DTOs are stored as JSON, with the day
     * and the HH:mm time of writing. An insert failure is only logged, so the event is still sent,
     * and filterOrderList then finds no record of it.
     */
    private void addNotifyLog(List<String> weworkUserId, List<WeworkNotifyDetailDto> detailDtos,
                              WeworkNotifyTypeEnums notifyType, Long bizId, Long notifyId) {
        Date notifyfDay = new Date();
        String notifyTime = DateUtil.getCurDate("HH:mm");
        WeworkNotifyLog notifyLog = new WeworkNotifyLog();
        notifyLog.setNotifyId(notifyId);
        notifyLog.setBizId(bizId);
        notifyLog.setNotifyType(notifyType.getValue());
        notifyLog.setNotifyDay(notifyfDay);
        notifyLog.setNotifyTime(notifyTime);
        notifyLog.setNotifyReceiver(JSON.toJSONString(weworkUserId));
        notifyLog.setNotifyParam(JSON.toJSONString(detailDtos));
        notifyLog.setCreateBy(-1L);
        notifyLog.setUpdateBy(-1L);
        notifyLog.setCreateTime(notifyfDay);
        notifyLog.setUpdateTime(notifyfDay);
        try {
            weworkNotifyLogMapper.insert(notifyLog);
        } catch (Exception e) {
            log.error("【weworkNotify】 新增消息通知日志异常：param:{},error", JSON.toJSONString(notifyLog), e);
        }
    }

    /**
     * Assembles one detail entry, used both for the message text and for the log JSON. Callers
     * pass null for the fields of the other type, and the wechat and phone counts are always null.
     * payNum is set only when non-null; otherwise the DTO keeps its own default.
     */
    private WeworkNotifyDetailDto buildNotifyDetailDto(Integer notifyType, String weworkNum, String userName,
                                                       String customerName, Integer orderCount, Long recordCount, Integer customerCount,
                                                       Long orderAmount, String orderNo, String payNum) {
        WeworkNotifyDetailDto dto = new WeworkNotifyDetailDto();
        dto.setNotifyType(notifyType);
        dto.setWeworkName(userName);
        dto.setWeworkNum(weworkNum);
        dto.setOrderCustomerName(customerName);
        dto.setOrderCount(orderCount);
        dto.setFollowRecordCount(recordCount);
        dto.setWechatUserCount(null);
        dto.setPhoneUserCount(null);
        dto.setCustomerCount(customerCount);
        dto.setOrderAmount(orderAmount);
        if (payNum != null) {
            dto.setPayNum(payNum);
        }
        dto.setOrderNo(orderNo);
        return dto;
    }

    /**
     * Collects today's payment records for the given users, grouped by user id. When CRM is
     * enabled and its amount setting is open with a positive value, that value times 10000 becomes
     * the lower bound for the paid amount. Pages are fetched until totalPageNum is reached.
     * Records without a user id are dropped.
     */
    public Map<Long, List<PayRecordListResp>> queryUserOrderInfo(Long bizId, List<Long> userIds, Date startTime, Date endTime) {
        // 查询金额配置（只有crm有金额查询）
        QueryPayRecordListReq queryPayRecordListReq = new QueryPayRecordListReq();
        queryPayRecordListReq.setBizId(bizId);
        queryPayRecordListReq.setPayTimeStart(startTime);
        queryPayRecordListReq.setPayTimeEnd(endTime);
        queryPayRecordListReq.setUserIds(userIds);
        OrderAmountConfResp orderAmountConf = null;
        try {
            // If reading the CRM state or the amount setting fails, the error is logged and the
            // query runs with no amount bound.
            Boolean openCrm = scrmBizService.isOpenCrm(bizId);
            if (openCrm != null && openCrm) {
                orderAmountConf = crmConfigService.getOrderAmountConf(bizId);
                log.info("【weworkNotify】crmConfigService.getOrderAmountConf(  param:{} result:{}", JSON.toJSONString(queryPayRecordListReq),
                        JSON.toJSONString(orderAmountConf));
            }
        } catch (Exception e) {
            log.error("【weworkNotify】 查询金额配置失败 param:{}", JSON.toJSONString(queryPayRecordListReq), e);
        }
        // Example: a configured value of 5 sets paidAmountStart to 50000.
        if (Objects.nonNull(orderAmountConf) && YnEnum.YES.getValue().equals(orderAmountConf.getIsOpen())
                && orderAmountConf.getOrderFlushAmount() > 0L) {
            queryPayRecordListReq.setPaidAmountStart(orderAmountConf.getOrderFlushAmount() * 10000L);
        }

        // 每个用户订单
        PageDto pageDto = new PageDto();
        // The same PageDto object stays attached to the request, so raising its page number below
        // changes the page that the next call asks for.
        queryPayRecordListReq.setPageDto(pageDto);
        PagePayRecordResp pagePayRecordResp = null;
        List<PayRecordListResp> userIdOrderInfos = Lists.newArrayList();
        try {
            log.info("【weworkNotify】调用 customerOrderService.orderList ：param:{}", JSON.toJSONString(queryPayRecordListReq));
            pagePayRecordResp = customerPayRecordService.queryPayRecordList(queryPayRecordListReq);
            PageDto resultPage = null;
            if (Objects.nonNull(pagePayRecordResp)) {
                resultPage = pagePayRecordResp.getPageDto();
                List<PayRecordListResp> list = pagePayRecordResp.getList();
                userIdOrderInfos.addAll(list);
            }
            // Example: if the first page number is 1 and totalPageNum is 3, pages 2 and 3 are
            // fetched after the first call. If a later response is null, resultPage keeps its last
            // value and the loop moves to the next page. Any exception ends paging, and the
            // records already fetched are kept.
            while (Objects.nonNull(resultPage) && resultPage.getTotalPageNum() > pageDto.getPageNum()) {
                pageDto.setPageNum(pageDto.getPageNum() + 1);
                pagePayRecordResp = customerPayRecordService.queryPayRecordList(queryPayRecordListReq);
                if (Objects.nonNull(pagePayRecordResp)) {
                    resultPage = pagePayRecordResp.getPageDto();
                    List<PayRecordListResp> list = pagePayRecordResp.getList();
                    userIdOrderInfos.addAll(list);
                }
            }
        } catch (Exception e) {
            log.error("【weworkNotify】调用 customerOrderService.orderList 异常：error:", e);
        }
        if (CollectionUtils.isEmpty(userIdOrderInfos)) {
            return Maps.newHashMap();
        }
        return userIdOrderInfos.stream().filter(item -> Objects.nonNull(item.getUserId()))
                .collect(Collectors.groupingBy(PayRecordListResp::getUserId));
    }

    /**
     * Asks the order service for today's order count per user. An exception or a null response
     * gives an empty map, so in notify every user's order count falls back to 0.
     */
    public Map<Long, Integer> getTodayOrderCount(Long bizId, List<Long> userIds) {
        // 查询用户订单
        QueryOrderListReq queryOrderListReq = new QueryOrderListReq();
        queryOrderListReq.setOrderTimeStart(DateUtil.getTodayStartTime());
        queryOrderListReq.setOrderTimeEnd(DateUtil.getTodayEndTime());
        queryOrderListReq.setBizId(bizId);
        queryOrderListReq.setUserIds(userIds);
        OrderTotalResp orderTotalResp = null;
        try {
            orderTotalResp = customerOrderService.orderCountGroupByUser(queryOrderListReq);
        } catch (Exception e) {
            log.error("【weworkNotify】 调用 customerOrderService.orderCountGroupByUser 异常：error:", e);
        }
        log.info("【weworkNotify】调用 customerOrderService.orderCountGroupByUser param:{},response:{}",
                JSON.toJSONString(queryOrderListReq), JSON.toJSONString(orderTotalResp));
        return Optional.ofNullable(orderTotalResp).map(OrderTotalResp::getUserOrderCount).orElse(Maps.newHashMap());
    }

    /**
     * Counts today's customers per enterprise WeChat customer number through the contact relation
     * mapper. An empty set of numbers, or a null bound or bizId, gives an empty map without a
     * query.
     */
    public Map<String, Integer> getTodayWeworkCustomerNum(Set<String> weworkCustomerNums, Date startTime, Date endTime,
                                                          Long bizId) {
        if (CollectionUtils.isEmpty(weworkCustomerNums)) {
            return Maps.newHashMap();
        }
        if (Objects.isNull(startTime) || Objects.isNull(endTime) || Objects.isNull(bizId)) {
            return Maps.newHashMap();
        }
        return weworkContactRelationMapper.getTodayWeworkCustomerCount(bizId, weworkCustomerNums, startTime, endTime);

    }

    /**
     * Returns today's leads bound to the given users, but only when the business has CRM enabled;
     * otherwise it returns an empty immutable list. Errors from the leads service are logged and
     * give an empty list, but an error from isOpenCrm itself is not caught here and propagates to
     * the caller.
     */
    public List<CrmLeadsInfoResp> getLeadsInfo(List<Long> userIds, Date startTime, Date endTime, Long bizId) {
        // 查询用户手机号客户
        Boolean openCrm = scrmBizService.isOpenCrm(bizId);
        if (openCrm != null && openCrm) {
            LeadsStatisticsReq req = new LeadsStatisticsReq();
            req.setUserIds(userIds);
            req.setBindStartTime(startTime);
            req.setBindEndTime(endTime);
            req.setBizId(bizId);
            List<CrmLeadsInfoResp> crmLeadsResps = Lists.newArrayList();
            try {
                crmLeadsResps = crmLeadsService.countLeadsByBindUserId(req);
                log.info("【weworkNotify】 getTodayPhoneLeadsNum param:{} resp:{}", JSON.toJSONString(req), JSON.toJSONString(crmLeadsResps));
            } catch (Exception e) {
                log.error("【weworkNotify】getTodayPhoneLeadsNum error ", e);
            }
            if (CollectionUtils.isEmpty(crmLeadsResps)) {
                crmLeadsResps = Lists.newArrayList();
            }
            return crmLeadsResps;
        }
        log.info("【weworkNotify】getTodayPhoneLeadsNum biz not open crm,bizId:{}", bizId);
        return Collections.emptyList();
    }

    /**
     * Counts leads per binding user id; three leads bound to user 7 and one bound to user 9 give
     * {7=3, 9=1}.
     */
    public Map<Long, Long> getTodayPhoneLeadsNum(List<CrmLeadsInfoResp> crmLeadsResps) {
        if (CollectionUtils.isEmpty(crmLeadsResps)) {
            return Maps.newHashMap();
        }
        return crmLeadsResps.stream()
                .collect(Collectors.groupingBy(CrmLeadsInfoResp::getBindingUserId, Collectors.counting()));
    }

    /**
     * Computes each user's new customers for today as the size of a set of customer numbers. The
     * set holds the numbers of the user's leads from crmLeadsInfoResps plus the numbers mapped
     * from enterprise WeChat contacts the user added in the time range, so a customer reached both
     * ways counts once. The map argument goes from enterprise WeChat user id to user id, and every
     * entry gets a count, 0 when nothing matched.
     */
    public Map<Long, Integer> getTodayCustomerCount(Map<String, Long> weworkUserIds, Date startTime, Date endTime,
                                                 Long bizId, List<CrmLeadsInfoResp> crmLeadsInfoResps) {
        Map<Long, Integer> addUserCount = Maps.newHashMap();
        if (MapUtils.isEmpty(weworkUserIds)) {
            return addUserCount;
        }
        ContactRelationParams params = new ContactRelationParams();
        params.setBizId(bizId);
        params.setAddTimeEnd(endTime);
        params.setAddTimeStart(startTime);
        params.setManagerWeworkUserIds(weworkUserIds.keySet());
        // One query fetches the contacts of all managers in the range; contact ids are then mapped
        // to customer numbers in one batch call.
        List<ContactRelationDto> contactRelationDtos = weworkContactRelationMapper.queryContactRelationList(params);
        // 查询联系人对应的客户编号
        List<String> contactIds = contactRelationDtos.stream().map(ContactRelationDto::getContactId).collect(Collectors.toList());
        Map<String, String> contactIdMapCustomerNum = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(contactIds)) {
            contactIdMapCustomerNum.putAll(customerNumService.butchGetCustomerNumByContactId(bizId, contactIds));
        }
        // 微信员工分组
        Map<String, List<ContactRelationDto>> contactGrouyWorkUserIds = contactRelationDtos.stream().filter(item -> Objects.nonNull(item.getWeworkUserId()))
                .collect(Collectors.groupingBy(ContactRelationDto::getWeworkUserId));
        // 线索按绑定用户分组
        Map<Long, List<CrmLeadsInfoResp>> groupByBindUserId = crmLeadsInfoResps.stream().collect(Collectors.groupingBy(CrmLeadsInfoResp::getBindingUserId));
        // 企业微信下今日所有新增客户
        for (Map.Entry<String, Long> entity : weworkUserIds.entrySet()) {
            List<CrmLeadsInfoResp> currentUserLeads = groupByBindUserId.get(entity.getValue());
            Set<String> currentUserCustomerNum = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(currentUserLeads)) {
                currentUserCustomerNum =
                        currentUserLeads.stream().map(CrmLeadsInfoResp::getCustomerNum).collect(Collectors.toSet());
            }
            // Contacts are grouped by the weworkUserId on each relation row; rows without one are
            // left out and count for no user.
            List<ContactRelationDto> currentUserContacts = contactGrouyWorkUserIds.get(entity.getKey());
            if (CollectionUtils.isNotEmpty(currentUserContacts)) {
                List<String> currentUserContactIds =
                        currentUserContacts.stream().map(ContactRelationDto::getContactId).collect(Collectors.toList());
                Set<String> weworkCustomerNums = currentUserContactIds.stream().map(contactIdMapCustomerNum::get).collect(Collectors.toSet());
                // Example: the leads give {C1, C2} and the contacts map to {C2, C3}, so this
                // user's count is 3.
                currentUserCustomerNum.addAll(weworkCustomerNums);
            }
            addUserCount.put(entity.getValue(), currentUserCustomerNum.size());
        }
        return addUserCount;
    }


}
