/*
 * Stores and reads quality-check notification settings for the logged-in user's corp: one main
 * notification row plus child rows for its scope (organizations and wework users) and its triggers
 * (word groups and behaviors). add and mod first write the main row, then reconcile the child rows
 * with the request, keyed on the notification number: requested items not yet stored are inserted
 * and stored items no longer requested are deleted. list reads one page of main rows within the
 * user's managed-user scope, loads every child reference for the page in batches, turns them into
 * display DTOs through the get…DtoMap helpers, and builds one response per row. Each public method
 * reads corp, biz or user ids from LoginUtils, so it needs a logged-in request context.
 */
package com.syrizo.scrm.chat.check.service.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.chat.check.dto.req.NotificationDto;
import com.syrizo.scrm.chat.check.dto.req.NotificationEnableDto;
import com.syrizo.scrm.chat.check.dto.req.NotificationListReqDto;
import com.syrizo.scrm.chat.check.dto.resp.NotificationItemResp;
import com.syrizo.scrm.chat.check.dto.resp.QualityCheckWordRespDto;
import com.syrizo.scrm.chat.check.service.NotificationService;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotification;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotificationBehavior;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotificationScope;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationBehaviorMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckNotificationScopeMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordsMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NotificationServiceImpl implements NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /**
     * Supplies the number that identifies a new notification; scope and trigger rows are linked to
     * the notification through this number.
     */
    @Autowired
    private IdGen idGen;
    @Resource
    private OrganizationMapper organizationMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private QualityCheckNotificationMapper notificationMapper;
    @Resource
    private QualityCheckNotificationScopeMapper notificationScopeMapper;
    @Resource
    private QualityCheckNotificationBehaviorMapper notificationBehaviorMapper;
    @Resource
    private QualityCheckWordGroupMapper qualityCheckWordGroupMapper;
    @Resource
    private QualityCheckWordsMapper qualityCheckWordsMapper;
    @Resource
    private QualityCheckBehaviorSettingMapper qualityCheckBehaviorSettingMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    /**
     * Validates the request, inserts the main row, saves scope rows only when scope is 1, and
     * always saves trigger rows, all in one transaction, so a failure in any step rolls back the
     * others. Returns the generated notification number.
     */
    @Override
    @Transactional
    public String add(NotificationDto params) {
        log.info("notification service add: {}", params);
        params.validate();
        // 保存主表信息
        QualityCheckNotification notification = insertNotification(params);
        // The child savers key their rows, and their lookup of existing rows, on params.getId(),
        // so the new number must be set before they run; for a fresh number that lookup finds
        // nothing and every requested item is inserted.
        params.setId(notification.getNum());

        // 保存通知范围信息
        if (params.getScope() == 1) {
            saveNotificationScope(params);
        }
        // 保存通知活动信息
        saveNotificationActivity(params);

        return notification.getNum();
    }

    /**
     * Builds the main row from the request and the current user: a new number, the user's corp and
     * biz, the user as creator and updater with one shared timestamp, not deleted (0) and enabled
     * (1). Returns the same object that was passed to the insert.
     */
    private QualityCheckNotification insertNotification(NotificationDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Date curDate = new Date();
        QualityCheckNotification notification = new QualityCheckNotification();
        notification.setNum(idGen.getNum());
        notification.setBizId(userInfo.getBizId());
        notification.setCorpId(userInfo.getCorpId());
        notification.setTitle(params.getTitle());
        notification.setSenderType(params.getSenderType());
        notification.setScope(params.getScope());
        // Charge numbers are stored as one comma-joined string, e.g. [u1, u2] becomes "u1,u2"; an
        // empty or null list leaves the field unset.
        if (CollectionUtils.isNotEmpty(params.getChargeNum())) {
            String chargeNumStr = Joiner.on(",").join(params.getChargeNum());
            notification.setChargeNum(chargeNumStr);
        }
        if (CollectionUtils.isNotEmpty(params.getDepartMasterNum())) {
            String departMasterNumStr = Joiner.on(",").join(params.getDepartMasterNum());
            notification.setDepartMasterNum(departMasterNumStr);
        } else {
            notification.setDepartMasterNum("");
        }
        notification.setIsNotify(params.getNotifyWeworkUser());
        notification.setIsNotifyTimeout(params.getUnreplyNotify());
        notification.setCreateTime(curDate);
        notification.setCreateBy(userInfo.getId());
        notification.setUpdateTime(curDate);
        notification.setUpdateBy(userInfo.getId());
        notification.setIsDeleted(0);
        notification.setIsEnabled(1);
        notification.setNotifyType(params.getNotifyType());
        notification.setWaitTime(params.getWaitTime());
        notificationMapper.insertSelective(notification);
        return notification;
    }

    /**
     * Brings the scope rows of notification params.getId() in line with the request's org and
     * wework-user lists: stored rows are indexed by number, requested numbers not yet stored are
     * queued for insert, matched numbers are dropped from the index, and whatever is left in the
     * index is deleted.
     */
    private void saveNotificationScope(NotificationDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // 查询历史数据
        List<QualityCheckNotificationScope> exists = notificationScopeMapper.queryNotificationScope(userInfo.getCorpId(), params.getId());
        Map<String, QualityCheckNotificationScope> existOrg = Maps.newHashMap();
        Map<String, QualityCheckNotificationScope> existWeworkUser = Maps.newHashMap();

        // A stored row that has both an org number and a user number is indexed in both maps.
        for (QualityCheckNotificationScope notificationScope : exists) {
            if (notificationScope.getOrgNum() != null) {
                existOrg.put(notificationScope.getOrgNum(), notificationScope);
            }
            if (notificationScope.getWeworkUserNum() != null) {
                existWeworkUser.put(notificationScope.getWeworkUserNum(), notificationScope);
            }
        }

        // 转化为db结构
        List<QualityCheckNotificationScope> addList = Lists.newArrayList();
        for (String orgId : params.getOrgIds()) {
            // Blank entries are skipped, so they neither add a row nor keep a stored one from
            // being deleted.
            if (StringUtils.isBlank(orgId)) {
                continue;
            }
            // 新增的数据
            if (!existOrg.containsKey(orgId)) {
                addList.add(buildScope(params.getId(), orgId, null));
                continue;
            }
            // 已存在的数据, 无需做处理
            existOrg.keySet().remove(orgId);
        }

        // Same pass for wework users; an empty request list leaves every stored user row in the
        // index, so all of them are deleted.
        for (String weworkUserNum : params.getWeworkUserIds()) {
            if (StringUtils.isBlank(weworkUserNum)) {
                continue;
            }
            // 新增的数据
            if (!existWeworkUser.containsKey(weworkUserNum)) {
                addList.add(buildScope(params.getId(), null, weworkUserNum));
                continue;
            }
            // 已存在的数据, 无需做处理
            existWeworkUser.keySet().remove(weworkUserNum);
        }

        // 数据新增
        if (CollectionUtils.isNotEmpty(addList)) {
            notificationScopeMapper.batchInsert(addList);
        }

        // 数据删除
        if (CollectionUtils.isNotEmpty(existOrg.keySet())) {
            // Deletion goes by row id and passes the current user's id along; the inserted and
            // deleted numbers never overlap, because a queued number was absent from the index.
            Set<Long> delList = existOrg.values().stream().map(QualityCheckNotificationScope::getId).collect(Collectors.toSet());
            notificationScopeMapper.batchDel(delList, userInfo.getId());
        }
        if (CollectionUtils.isNotEmpty(existWeworkUser.keySet())) {
            Set<Long> delList = existWeworkUser.values().stream().map(QualityCheckNotificationScope::getId).collect(Collectors.toSet());
            notificationScopeMapper.batchDel(delList, userInfo.getId());
        }
    }

    /**
     * Creates an unsaved scope row for one org or one wework user; the shown callers always pass
     * one of orgNum and weworkUserNum and null for the other. Audit fields come from the current
     * user with a single timestamp.
     */
    private QualityCheckNotificationScope buildScope(String notificationNum, String orgNum, String weworkUserNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Date curTime = new Date();
        QualityCheckNotificationScope notificationScope = new QualityCheckNotificationScope();
        notificationScope.setBizId(userInfo.getBizId());
        notificationScope.setCorpId(userInfo.getCorpId());
        notificationScope.setNotificationNum(notificationNum);
        notificationScope.setOrgNum(orgNum);
        notificationScope.setWeworkUserNum(weworkUserNum);
        notificationScope.setCreateBy(userInfo.getId());
        notificationScope.setUpdateBy(userInfo.getId());
        notificationScope.setCreateTime(curTime);
        notificationScope.setUpdateTime(curTime);
        notificationScope.setIsDeleted(0);
        return notificationScope;
    }

    /**
     * Applies the same reconcile as saveNotificationScope to trigger rows: word-group numbers from
     * checkWords and behavior numbers from checkBehaviors. Example: stored words {W1}, requested
     * [W2]: W2 is inserted and W1's row is deleted; an empty list deletes every stored row of that
     * kind.
     */
    private void saveNotificationActivity(NotificationDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // 查询历史数据
        List<QualityCheckNotificationBehavior> exists = notificationBehaviorMapper.queryNotificationBehavior(userInfo.getCorpId(), params.getId());
        Map<String, QualityCheckNotificationBehavior> existWord = Maps.newHashMap();
        Map<String, QualityCheckNotificationBehavior> existBehavior = Maps.newHashMap();

        for (QualityCheckNotificationBehavior notificationBehavior : exists) {
            if (notificationBehavior.getWordNum() != null) {
                existWord.put(notificationBehavior.getWordNum(), notificationBehavior);
            }
            if (notificationBehavior.getBehaviorNum() != null) {
                existBehavior.put(notificationBehavior.getBehaviorNum(), notificationBehavior);
            }
        }

        // 转化为db结构
        List<QualityCheckNotificationBehavior> addList = Lists.newArrayList();
        for (String wordNum : params.getCheckWords()) {
            if (StringUtils.isBlank(wordNum)) {
                continue;
            }
            // 新增的数据
            if (!existWord.containsKey(wordNum)) {
                addList.add(buildBehavior(params.getId(), wordNum, null));
                continue;
            }
            // 已存在的数据, 无需做处理
            existWord.keySet().remove(wordNum);

        }

        for (String behaviorNum : params.getCheckBehaviors()) {
            if (StringUtils.isBlank(behaviorNum)) {
                continue;
            }
            // 新增的数据
            if (!existBehavior.containsKey(behaviorNum)) {
                addList.add(buildBehavior(params.getId(), null, behaviorNum));
                continue;
            }
            // 已存在的数据, 无需做处理
            existBehavior.keySet().remove(behaviorNum);
        }

        // 数据新增
        if (CollectionUtils.isNotEmpty(addList)) {
            notificationBehaviorMapper.batchInsert(addList);
        }

        // 数据删除
        if (CollectionUtils.isNotEmpty(existWord.keySet())) {
            // Leftover words and leftover behaviors are deleted in two separate calls, each by row
            // id.
            Set<Long> delList = existWord.values().stream().map(QualityCheckNotificationBehavior::getId).collect(Collectors.toSet());
            notificationBehaviorMapper.batchDel(delList, userInfo.getId());
        }
        if (CollectionUtils.isNotEmpty(existBehavior.keySet())) {
            Set<Long> delList = existBehavior.values().stream().map(QualityCheckNotificationBehavior::getId).collect(Collectors.toSet());
            notificationBehaviorMapper.batchDel(delList, userInfo.getId());
        }
    }

    /**
     * Creates an unsaved trigger row for one word group or one behavior; the shown callers always
     * leave the other number null. Audit fields come from the current user with a single
     * timestamp.
     */
    private QualityCheckNotificationBehavior buildBehavior(String notificationNum, String wordNum, String behaviorNum) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Date curTime = new Date();
        QualityCheckNotificationBehavior notificationBehavior = new QualityCheckNotificationBehavior();
        notificationBehavior.setBizId(userInfo.getBizId());
        notificationBehavior.setCorpId(userInfo.getCorpId());
        notificationBehavior.setNotificationNum(notificationNum);
        notificationBehavior.setWordNum(wordNum);
        notificationBehavior.setBehaviorNum(behaviorNum);
        notificationBehavior.setCreateBy(userInfo.getId());
        notificationBehavior.setUpdateBy(userInfo.getId());
        notificationBehavior.setCreateTime(curTime);
        notificationBehavior.setUpdateTime(curTime);
        notificationBehavior.setIsDeleted(0);
        return notificationBehavior;
    }

    /**
     * Updates an existing notification in the current user's corp and then re-syncs its child
     * rows, all in one transaction. Throws IllegalArgumentException when the id is empty or no row
     * matches the corp and number.
     */
    @Override
    @Transactional
    public void mod(NotificationDto params) {
        log.info("notification service mod: {}", params);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        params.validate();
        // Runs after validate(): mod needs the number of an existing notification, while add
        // generates one.
        Preconditions.checkArgument(StringUtils.isNotEmpty(params.getId()), "通知id为空");

        String corpId = LoginUtils.getCurrentUserCorpId();
        QualityCheckNotification notification = new QualityCheckNotification();
        notification.setCorpId(corpId);
        notification.setNum(params.getId());
        // The lookup uses both corp and number, so a number that belongs to another corp finds
        // nothing and fails the check below.
        notification = notificationMapper.selectOne(notification);
        Preconditions.checkArgument(notification != null, "找不到通知设置");

        // Only the fields set here change. senderType, the creation audit and the enabled and
        // deleted flags keep the values just loaded and are written back as they are.
        notification.setTitle(params.getTitle());
        notification.setScope(params.getScope());
        // An empty charge list leaves the loaded charge string as it was, while an empty
        // department-master list below resets it to an empty string.
        if (CollectionUtils.isNotEmpty(params.getChargeNum())) {
            String chargeNumStr = Joiner.on(",").join(params.getChargeNum());
            notification.setChargeNum(chargeNumStr);
        }
        if (CollectionUtils.isNotEmpty(params.getDepartMasterNum())) {
            String departMasterNumStr = Joiner.on(",").join(params.getDepartMasterNum());
            notification.setDepartMasterNum(departMasterNumStr);
        } else {
            notification.setDepartMasterNum("");
        }
        notification.setIsNotify(params.getNotifyWeworkUser());
        notification.setIsNotifyTimeout(params.getUnreplyNotify());
        notification.setUpdateBy(userInfo.getId());
        notification.setUpdateTime(new Date());
        notification.setNotifyType(params.getNotifyType());
        notification.setWaitTime(params.getWaitTime());
        notificationMapper.updateByPrimaryKey(notification);

        // 保存通知范围信息
        if (params.getScope() == 1) {
            saveNotificationScope(params);
        }
        // 保存通知活动信息
        saveNotificationActivity(params);

    }

    /**
     * Removes one notification by number within the current user's corp in a single mapper call
     * that also records the user's id; this method makes no calls for scope or trigger rows.
     */
    @Override
    @Transactional
    public void del(BaseDto params) {
        log.info("notification del params: {}", params);
        Preconditions.checkArgument(StringUtils.isNotEmpty(params.getId()), "id不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        notificationMapper.delNotification(userInfo.getCorpId(), params.getId(), userInfo.getId());
    }

    /**
     * Sets the enabled flag of one notification in the current corp to params.getIsEnabled() and
     * records the current user as the one who made the change.
     */
    @Override
    @Transactional
    public void enabled(NotificationEnableDto params) {
        log.info("notification enabled params: {}", params);
        Preconditions.checkArgument(StringUtils.isNotEmpty(params.getId()), "id不能为空");
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        notificationMapper.openOrCloseNotification(userInfo.getCorpId(), params.getId(), params.getIsEnabled(), userInfo.getId());
    }

    /**
     * Returns one page of notifications of the given sender type that the current user may see,
     * each with its scope, triggers, charge users and department masters turned into DTOs. Child
     * data is loaded in batches for the whole page rather than once per row.
     */
    @Override
    public List<NotificationItemResp> list(NotificationListReqDto params) {

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(params.getSenderType() != null, "senderType is null");
        // The managed user ids limit both the count and the page query to notifications that the
        // current user's role covers.
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        log.info("qualityList qualityList userIds: {}", userIds);

        // 处理分页
        if (params.getPageDto() != null) {
            int total = notificationMapper.queryNotificationCount(userInfo.getBizId(), userInfo.getCorpId(),
                params.getSenderType(), userIds);
            params.getPageDto().setCount(total);
        }

        // 现根据权限, 分页查询主表数据
        List<QualityCheckNotification> notifications = notificationMapper.queryNotificationList(userInfo.getBizId(), userInfo.getCorpId(),
            params.getSenderType(), userIds, params.getPageDto());
        // An empty page returns early, so the batch lookups below always receive a non-empty list
        // of numbers.
        if (CollectionUtils.isEmpty(notifications)) {
            return Lists.newArrayList();
        }

        // 查询从表数据
        List<String> notificationNums = notifications.stream().map(QualityCheckNotification::getNum).collect(Collectors.toList());
        Map<String, List<String>> orgMap = notificationScopeMapper.queryNotificationOrgMap(userInfo.getCorpId(), notificationNums);
        Map<String, List<String>> weworkUserMap = notificationScopeMapper.queryNotificationWeworkUserMap(userInfo.getCorpId(), notificationNums);
        Map<String, List<String>> wordMap = notificationBehaviorMapper.queryNotificationWordMap(userInfo.getCorpId(), notificationNums);
        Map<String, List<String>> behaviorMap = notificationBehaviorMapper.queryNotificationBehaviorMap(userInfo.getCorpId(), notificationNums);
        // Gathers each notification's charge and department-master user numbers so they can be
        // resolved in one batch, the same way as the scope users.
        Map<String, List<String>> queryWeworkUserMap = Maps.newHashMap();
        for (QualityCheckNotification notification : notifications) {
            List<String> chargeNums = StringUtils.isEmpty(notification.getChargeNum()) ? Lists.<String>newArrayList()
                : Splitter.on(",").splitToList(notification.getChargeNum());
            if (CollectionUtils.isNotEmpty(queryWeworkUserMap.get(notification.getNum()))) {
                queryWeworkUserMap.get(notification.getNum()).addAll(chargeNums);
            } else {
                // The copy into a new ArrayList is needed because Splitter.splitToList returns an
                // unmodifiable list and department-master numbers are appended to this entry
                // below. Every notification gets an entry here, so the get used for that append
                // never returns null.
                queryWeworkUserMap.put(notification.getNum(), Lists.newArrayList(chargeNums));
            }
            if (StringUtils.isNotEmpty(notification.getDepartMasterNum())) {
                List<String> depMasterNums = Splitter.on(",").splitToList(notification.getDepartMasterNum());
                if (CollectionUtils.isNotEmpty(depMasterNums)) {
                    queryWeworkUserMap.get(notification.getNum()).addAll(depMasterNums);
                }
            }
        }

        // 查询响应的dto信息
        Map<String, StrIdAndNameDto> orgDtoMap = getOrgDtoMap(orgMap);
        // The second lookup is merged in with putAll, so a user found by both lookups keeps the
        // later DTO; the charge and department-master lists below read from this merged map.
        Map<String, WeworkUserDto> weworkUserDtoMap = getWeworkUserDtoMap(weworkUserMap, userInfo.getCorpId());
        weworkUserDtoMap.putAll(getWeworkUserDtoMap(queryWeworkUserMap, userInfo.getCorpId()));
        Map<String, QualityCheckWordRespDto> wordDtoMap = getWordDtoMap(wordMap, userInfo.getCorpId());
        Map<String, StrIdAndNameDto> behaviorDtoMap = getBehaviorDtoMap(behaviorMap, userInfo.getCorpId());

        // 组装返回体
        List<NotificationItemResp> result = Lists.newArrayList();
        for (QualityCheckNotification notification : notifications) {
            NotificationItemResp resp = new NotificationItemResp();
            resp.setId(notification.getNum());
            resp.setIsEnabled(notification.getIsEnabled());
            resp.setTitle(notification.getTitle());
            resp.setSenderType(notification.getSenderType());
            resp.setScope(notification.getScope());
            // Org and user lists are filled only for scope 1 and stay unset otherwise. A number
            // with no resolved DTO is left out of the list.
            if (resp.getScope() == 1) {
                List<String> orgNums = orgMap.get(notification.getNum());
                List<StrIdAndNameDto> orgDtoList = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(orgNums)) {
                    for (String orgNum : orgNums) {
                        if (orgDtoMap.get(orgNum) != null) {
                            orgDtoList.add(orgDtoMap.get(orgNum));
                        }
                    }
                }
                resp.setOrgs(orgDtoList);
                List<String> weworkUserNums = weworkUserMap.get(notification.getNum());
                List<WeworkUserDto> weworkUserDtos = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(weworkUserNums)) {
                    for (String weworkUserNum : weworkUserNums) {
                        if (weworkUserDtoMap.get(weworkUserNum) != null) {
                            weworkUserDtos.add(weworkUserDtoMap.get(weworkUserNum));
                        }
                    }
                }
                resp.setWeworkUsers(weworkUserDtos);
            }
            // Word groups dropped by getWordDtoMap, either outside the user's managed scope or not
            // found, are left out of checkWords without notice.
            List<String> wordNums = wordMap.get(notification.getNum());
            List<QualityCheckWordRespDto> wordRespDtos = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(wordNums)) {
                for (String wordNum : wordNums) {
                    if (wordDtoMap.get(wordNum) != null) {
                        wordRespDtos.add(wordDtoMap.get(wordNum));
                    }
                }
            }
            resp.setCheckWords(wordRespDtos);

            List<String> behaviorNums = behaviorMap.get(notification.getNum());
            List<StrIdAndNameDto> behaviorDtoList = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(behaviorNums)) {
                for (String behaviorNum : behaviorNums) {
                    if (behaviorDtoMap.get(behaviorNum) != null) {
                        behaviorDtoList.add(behaviorDtoMap.get(behaviorNum));
                    }
                }
            }
            resp.setCheckBehaviors(behaviorDtoList);
            resp.setUnreplyNotify(notification.getIsNotifyTimeout());
            // Charge numbers are split again from the stored string. Each number gives one
            // element, which is null when no wework user with that id was found.
            List<String> chargeNums = StringUtils.isEmpty(notification.getChargeNum()) ? Lists.<String>newArrayList()
                : Splitter.on(",").splitToList(notification.getChargeNum());
            List<WeworkUserDto> chargeDtoList = Lists.newArrayList();
                for (String chargeNum : chargeNums) {
                    chargeDtoList.add(weworkUserDtoMap.get(chargeNum));
                }
            resp.setCharge(chargeDtoList);
            // departMaster is set only when the stored string is non-empty; an empty string leaves
            // it unset on the response.
            if (StringUtils.isNotEmpty(notification.getDepartMasterNum())) {
                List<String> departMasterNums = Splitter.on(",").splitToList(notification.getDepartMasterNum());
                List<WeworkUserDto> departMasterDtos = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(departMasterNums)) {
                    for (String departMasterNum : departMasterNums) {
                        departMasterDtos.add(weworkUserDtoMap.get(departMasterNum));
                    }
                }
                resp.setDepartMaster(departMasterDtos);
            }
            resp.setNotifyWeworkUser(notification.getIsNotify());
            resp.setNotifyType(notification.getNotifyType());
            resp.setWaitTime(notification.getWaitTime());

            result.add(resp);
        }

        return result;

    }

    /**
     * Turns every org number referenced on the page into an id/name DTO with one query, and
     * returns an empty map when no numbers are referenced. If the query returns several orgs with
     * the same number, the first one is kept.
     */
    private Map<String, StrIdAndNameDto> getOrgDtoMap(Map<String, List<String>> orgMap) {
        Set<String> orgSet = Sets.newHashSet();
        if (orgMap.isEmpty()) {
            return Maps.newHashMap();
        }
        for (List<String> list : orgMap.values()) {
            orgSet.addAll(list);
        }
        if (CollectionUtils.isEmpty(orgSet)) {
            return Maps.newHashMap();
        }
        List<Organization> orgList = organizationMapper.selectOrgByNums(orgSet);
        Map<String, StrIdAndNameDto> orgNameMap = Maps.newHashMap();
        for (Organization org : orgList) {
            if (!orgNameMap.containsKey(org.getNum())) {
                StrIdAndNameDto dto = new StrIdAndNameDto();
                dto.setId(org.getNum());
                dto.setName(org.getName());
                orgNameMap.put(org.getNum(), dto);
            }
        }
        return orgNameMap;
    }

    /**
     * Resolves all referenced wework user numbers for the corp in one query and indexes the DTOs
     * by getId, the key that list() uses for lookups. A repeated id in the result makes
     * Collectors.toMap throw IllegalStateException.
     */
    private Map<String, WeworkUserDto> getWeworkUserDtoMap(Map<String, List<String>> weworkUserMap, String corpId) {
        Set<String> weworkUserSet = Sets.newHashSet();
        if (weworkUserMap.isEmpty()) {
            return Maps.newHashMap();
        }
        for (List<String> list : weworkUserMap.values()) {
            weworkUserSet.addAll(list);
        }
        if (CollectionUtils.isEmpty(weworkUserSet)) {
            return Maps.newHashMap();
        }
        List<WeworkUserDto> weworkUsers = weworkUserMapper.getWeworkUserByNums(corpId, weworkUserSet);
        return weworkUsers.stream().collect(Collectors.toMap(WeworkUserDto::getId, Function.identity()));
    }

    /**
     * Resolves word-group numbers in two stages. queryGroupIdByNums keeps only groups visible to
     * the user's managed ids and maps each number to its group id; names are then read by number
     * and keyword lists by group id.
     */
    private Map<String, QualityCheckWordRespDto> getWordDtoMap(Map<String, List<String>> wordMap, String corpId) {
        Set<String> wordSet = Sets.newHashSet();
        if (wordMap.isEmpty()) {
            return Maps.newHashMap();
        }
        for (List<String> list : wordMap.values()) {
            wordSet.addAll(list);
        }
        if (CollectionUtils.isEmpty(wordSet)) {
            return Maps.newHashMap();
        }
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        Map<String, Long> wordNumIdMap = qualityCheckWordGroupMapper.queryGroupIdByNums(corpId, wordSet, userIds);
        if (wordNumIdMap.isEmpty()) {
            return Maps.newHashMap();
        }
        // Narrowing wordSet to the returned keys drops the filtered groups. Example: requested
        // {W1, W2}, query returns {W1→10}; the result holds only W1, with its name from
        // wordNameMap and its keywords from wordListMap.get(10).
        wordSet = wordNumIdMap.keySet();
        Map<String, String> wordNameMap = qualityCheckWordGroupMapper.queryGroupMapByNums(corpId, wordSet);
        // wordNumIdMap.values() holds group ids, so the keyword lists come back keyed by group id,
        // not by number.
        Map<Long, List<String>> wordListMap = qualityCheckWordsMapper.queryWordList(wordNumIdMap.values(), corpId);
        Map<String, QualityCheckWordRespDto> result = Maps.newHashMap();
        for (String wordNum : wordSet) {
            QualityCheckWordRespDto dto = new QualityCheckWordRespDto();
            result.put(wordNum, dto);
            dto.setId(wordNum);
            dto.setSensitiveWord(wordNameMap.get(wordNum));
            dto.setKeyWords(wordListMap.get(wordNumIdMap.get(wordNum)));
        }
        return result;
    }

    /**
     * Loads every behavior setting of the corp, maps each number to its checkDesc, then builds one
     * DTO per referenced number. A number missing from the settings still gets a DTO, with a null
     * name. A number repeated among the settings makes toMap throw IllegalStateException.
     */
    private Map<String, StrIdAndNameDto> getBehaviorDtoMap(Map<String, List<String>> behaviorMap, String corpId) {
        Set<String> behaviorSet = Sets.newHashSet();
        if (behaviorMap.isEmpty()) {
            return Maps.newHashMap();
        }
        for (List<String> list : behaviorMap.values()) {
            behaviorSet.addAll(list);
        }
        if (CollectionUtils.isEmpty(behaviorSet)) {
            return Maps.newHashMap();
        }
        List<QualityCheckBehaviorSetting> behaviors = qualityCheckBehaviorSettingMapper.queryBehaviorlist(corpId);
        Map<String, String> behavoirNameMap  = behaviors.stream()
            .collect(Collectors.toMap(QualityCheckBehaviorSetting::getNum, QualityCheckBehaviorSetting::getCheckDesc));
        Map<String, StrIdAndNameDto> result = Maps.newHashMap();
        for (String behaviorNum : behaviorSet) {
            StrIdAndNameDto dto = new StrIdAndNameDto();
            dto.setId(behaviorNum);
            dto.setName(behavoirNameMap.get(behaviorNum));
            result.put(behaviorNum, dto);
        }
        return result;
    }
}
