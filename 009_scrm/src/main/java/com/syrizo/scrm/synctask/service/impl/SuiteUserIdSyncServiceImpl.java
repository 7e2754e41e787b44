/*
 * Matches each member of an enterprise's contact directory to the user ID that the authorized
 * third-party app sees for that member, and stores the pairing in the wework user tables. fetch
 * first collects the app's visible departments and members with the suite token. tryMatchUserIds
 * then builds a dummy department under the highest visible department ID, with a set of matching
 * departments beneath it. matching works through the members in pages: it puts each member of a
 * page into its own matching department with the contact token, lists that department with the
 * suite token to read the app-side ID, merges the records, and restores the member's departments.
 * A per-corp Redis key acts as the busy flag: lock writes and renews it, unlock replaces it with a
 * short-lived value, and isMatching checks it. The shared executor runs the per-member calls of
 * each phase in parallel.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.AgentApi;
import cn.mirevo.wework.sdk.api.DepartmentApi;
import cn.mirevo.wework.sdk.api.UserApi;
import cn.mirevo.wework.sdk.entity.agent.Agent;
import cn.mirevo.wework.sdk.entity.agent.AllowPartys;
import cn.mirevo.wework.sdk.entity.agent.AllowUser;
import cn.mirevo.wework.sdk.entity.agent.AllowUserInfos;
import cn.mirevo.wework.sdk.entity.contact.department.Department;
import cn.mirevo.wework.sdk.entity.contact.user.UserInfo;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.SuiteUserIdSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.token.service.CorpTokenService;
import com.syrizo.scrm.token.service.SuiteTokenService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 同步三方应用可见权限内的成员账号到业务系统，自动匹配通讯录的成员。
 */
@Service
@Deprecated
public class SuiteUserIdSyncServiceImpl implements SuiteUserIdSyncService {

    private static final Logger log = LoggerFactory.getLogger(SuiteUserIdSyncServiceImpl.class);

    @Autowired
    private IdGen idGen;

    @Autowired
    private SyncTaskService syncTaskService;

    @Autowired
    private UserApi userApi;

    @Autowired
    private AgentApi agentApi;

    @Autowired
    private DepartmentApi departmentApi;

    @Autowired
    private SuiteTokenService suiteTokenService;

    @Autowired
    private CorpTokenService corpTokenService;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;

    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Prepended to every per-corp lock key built by key().
     */
    @Value("${spring.redis.key.prefix}")
    private String prefix;

    /**
     * The queue is unbounded, so the pool stays at its 5 core threads and further tasks wait in
     * the queue. Tasks run through invokeAll keep their exceptions in the returned Futures, so
     * this handler sees only errors that escape a worker thread itself.
     */
    ExecutorService executor = new ThreadPoolExecutor(5, 100,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactoryBuilder().setNameFormat("match-userid-%d")
                    .setUncaughtExceptionHandler((thread, ex) -> log.error("同步账号失败", ex)).build());

    /**
     * 手动同步成员列表
     * @return 发起的任务ID
     */
    @Override
    public Long sync() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // Fails with IllegalArgumentException when no user is logged in, before any task is
        // started.
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();
        // Starts a task of type USER_ID for the caller's business and corp, and records the caller
        // as the operator.
        return syncTaskService.start(bizId, corpId, SyncTaskType.USER_ID, operatorId);
    }

    /**
     * 同步指定企业的成员账号，正在同步时跳过
     * @param corpId 企业ID
     */
    @Override
    public void fetch(String corpId) {
        log.info("sync userIds, corpId={}", corpId);
        // Any value under the corp's key counts as busy, including the "false" that unlock leaves
        // behind for 10 seconds.
        if (isMatching(corpId)) {
            log.info("skip sync, now is synchronizing, corpId={}", corpId);
            return ;
        }
        // Both lists are empty here and are filled in place by fetchSuiteDepartIds.
        List<Integer> departIds = Lists.newArrayList();
        List<String> userIds = Lists.newArrayList();
        // 取应用可见范围的成员与部门
        fetchSuiteDepartIds(corpId, departIds, userIds);
        // 开始匹配userId
        tryMatchUserIds(corpId, departIds, userIds);
    }

    /**
     * 根据可见范围尝试匹配userId：把通讯录成员临时加入匹配用的部门，再用应用secret拉取部门成员得到对应关系，最后还原成员的部门。
     * 匹配期间加锁，同一企业同一时间仅允许执行一个匹配任务。
     * @param corpId 企业ID
     * @param deptIds 可见范围部门列表
     * @param userIds 可见范围成员列表
     */
    @Override
    public void tryMatchUserIds(String corpId, List<Integer> deptIds, List<String> userIds) {
        log.info("try match userids, corpId={}, deptIds={}, userIds={}", corpId, deptIds, userIds);
        // 第三方应用至少要选择一个部门，用作临时部门的父部门
        if (CollectionUtils.isEmpty(deptIds)) {
            log.warn("第三方应用至少要选择一个部门, corpId={}", corpId);
            return ;
        }

        // A null timestamp always writes the key, with a 5-minute TTL. If createDummyDepartment
        // throws because the contact token is missing, the try block below has not been entered
        // yet, so the key simply expires.
        Long timestamp = lock(corpId, null);
        // 临时创建一个dummy部门，作为匹配用部门的父部门
        Integer dummyDepartId = createDummyDepartment(corpId, deptIds);
        // createDummyDepartment returns null only when the platform rejected the create with a
        // WeworkException; other errors propagate instead.
        if (dummyDepartId == null) {
            log.warn("创建部门失败，可能是通讯录助手没有API编辑权限. corpId={}", corpId);
            unlock(corpId);
            return ;
        }
        // With no visible user IDs the set stays empty, so merge never sets isSuiteAuth during
        // this run.
        Set<String> uids = Collections.emptySet();
        if (CollectionUtils.isNotEmpty(userIds)) {
            uids = Sets.newHashSet(userIds);
        }
        try {
            // Starts empty so that deleteSyncDepartments does nothing if a failure happens before
            // any matching department exists.
            Integer[] departIds = new Integer[0];
            try {
                // 获取该企业成员
                List<UserInfo> userList = fetchUserList(corpId);
                // Renews the key after the member listing, which can be slow; the renewal only
                // writes if more than a minute has passed.
                timestamp = lock(corpId, timestamp);
                if (CollectionUtils.isNotEmpty(userList)) {
                    // 根据成员数量决定匹配用部门的数量
                    int departCount = calculateDepartmentCount(userList.size());
                    // Slots stay null until createSyncDepartments fills them; if creation fails
                    // partway, the null slots are skipped on delete.
                    departIds = new Integer[departCount];
                    // 创建匹配用的部门，每个部门每轮匹配一个成员
                    createSyncDepartments(corpId, dummyDepartId, departIds);
                    timestamp = lock(corpId, timestamp);
                    // 开始匹配
                    matching(corpId, userList, departIds, uids, timestamp);
                    // 标记同步状态
                    Long bizId = businessCustomerMapper.getExistBizId(corpId);
                    businessCustomerMapper.updateSyncStatus(bizId, WeworkCorpSyncStatus.MATCH_USER_ID.getValue());
                } else {
                    log.info("没有需要进行账号同步的企业成员, corpId:{}", corpId);
                }
            } catch (Exception e) {
                log.error("匹配userId失败", e);
                // The exception is logged here and logged again by the outer catch before it
                // reaches the caller.
                throw e;
            } finally {
                // The matching departments are removed first, in this inner finally, before the
                // outer finally deletes their dummy parent.
                deleteSyncDepartments(corpId, departIds);
            }
        } catch(Exception e) {
            log.error("匹配userId失败", e);
            throw e;
        } finally {
            // 删除dummy部门
            try {
                log.info("删除dummy部门, corpId={}, dummy={}", corpId, dummyDepartId);
                String accessToken = corpTokenService.getContactAccessToken(corpId);
                // A failed delete is only logged, so unlock below still runs.
                departmentApi.delete(accessToken, dummyDepartId);
            } catch (Exception e) {
                log.error("删除dummy部门失败. corpId={}, dummy={}", corpId, dummyDepartId, e);
            }
            // Runs on every path that got past dummy creation, whether matching succeeded or
            // threw.
            unlock(corpId);
        }
    }

    /**
     * 拉取该企业成员
     * @param corpId 企业ID
     * @return 成员信息列表
     */
    private List<UserInfo> fetchUserList(String corpId) {
        String accessToken = corpTokenService.getContactAccessToken(corpId);
        // Lists the members of department ID 1 with the contact token; this result is the
        // candidate set for matching.
        List<UserInfo> list = userApi.list(accessToken, 1, 1);
        log.info("list:{}", list);
        // Members already marked synchronized are dropped so they are not matched again. When none
        // are synchronized, the raw list is returned unfiltered and may be null; the caller's
        // isNotEmpty check handles that.
        List<String> weworkUserIds = weworkUserMapper.getSynchronizedWeworkUserIds(corpId);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return list;
        }
        // 排除已同步过的成员
        Set<String> ids = Sets.newHashSet();
        ids.addAll(weworkUserIds);
        return list.stream().filter(u -> !ids.contains(u.getUserId())).collect(Collectors.toList());
    }

    /**
     * 取应用可见范围内的成员ID列表与部门ID列表
     * @param corpId 企业ID
     * @param saveDepartIds 保存部门ID列表
     * @param saveUserIds 保存成员ID列表
     */
    @Override
    public void fetchSuiteDepartIds(String corpId, List<Integer> saveDepartIds, List<String> saveUserIds) {
        log.info("get suite depart ids, corpId:{}", corpId);
        // Both a blank token and a missing agent ID are treated as "app not authorized" and raise
        // a BusinessException.
        String accessToken = suiteTokenService.getSuiteAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("未授权第三方应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权第三方应用");
        }
        Integer agentId = suiteTokenService.getSuiteAgentId(corpId);
        if (agentId == null) {
            log.warn("未授权第三方应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权第三方应用");
        }
        Agent agent;
        try {
            // A WeworkException is logged with only its message, other exceptions with a stack
            // trace; both are rethrown.
            agent = agentApi.getAgent(accessToken, agentId);
            log.info("Fetch suite:{}", agent);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        } catch (Exception e) {
            log.error("Fetch suite failed.", e);
            throw e;
        }
        // Stays an empty list when the agent has no allowed-user section or its user list is
        // empty.
        List<String> userIds = Collections.emptyList();
        AllowUserInfos allowUserInfos = agent.getAllowUserInfos();
        if (allowUserInfos != null) {
            List<AllowUser> userList = allowUserInfos.getUserList();
            if (CollectionUtils.isNotEmpty(userList)) {
                userIds = userList.stream().map(AllowUser::getUserId).collect(Collectors.toList());
            }
        }
        List<Integer> deptIds = Collections.emptyList();
        AllowPartys allowPartys = agent.getAllowPartys();
        if (allowPartys != null && CollectionUtils.isNotEmpty(allowPartys.getPartyIdList())) {
            deptIds = allowPartys.getPartyIdList();
        }
        // The visible department IDs are appended to the caller's list exactly as the agent
        // reported them.
        saveDepartIds.addAll(deptIds);
        // 取应用可见范围内的成员ID列表
        List<String> fetchUserList = Lists.newArrayList();
        // Tracks the IDs already added, so an ID that is visible both directly and through a
        // department appears once, at its first occurrence.
        Set<String> fetchUserIds = Sets.newHashSet();
        for (String userId : userIds) {
            if (fetchUserIds.contains(userId)) {
                continue;
            }
            fetchUserIds.add(userId);
            fetchUserList.add(userId);
        }
        // Each visible department is listed with the suite token, so the IDs collected here are
        // app-side IDs. Any failure aborts the whole fetch.
        for (Integer deptId : deptIds) {
            List<UserInfo> list;
            try {
                list = userApi.list(accessToken, deptId, 1);
                if (list == null) {
                    list = Collections.emptyList();
                }
                log.info("fetch user list, deptId:{}, count:{}", deptId, list.size());
            } catch (WeworkException e) {
                log.error("{}, deptId:{}", e.getMessage(), deptId);
                throw e;
            } catch (Exception e) {
                log.error("fetch user list failed, deptId:{}", deptId, e);
                throw e;
            }
            for (UserInfo u : list) {
                if (fetchUserIds.contains(u.getUserId())) {
                    continue;
                }
                fetchUserIds.add(u.getUserId());
                fetchUserList.add(u.getUserId());
            }
        }
        // The merged IDs are sorted lexicographically before being appended, so ["u2","u10"]
        // becomes ["u10","u2"].
        fetchUserList.sort(String::compareTo);
        saveUserIds.addAll(fetchUserList);
    }

    /**
     * 开始匹配
     * @param corpId 企业ID
     * @param list 该企业成员列表
     * @param departIds 用来匹配成员的部门ID列表
     * @param userIds 应用可见范围内的所有账号
     * @param timestamp 上次加锁时间
     */
    private void matching(String corpId, List<UserInfo> list,
                          Integer[] departIds, Set<String> userIds, Long timestamp) {
        // Consecutive pages of at most departIds.length members; 45 members with 20 departments
        // give pages of 20, 20 and 5. departIds.length is at least 1 here, because the caller only
        // reaches this with a non-empty list.
        List<List<UserInfo>> pages = Lists.partition(list, departIds.length);
        // One list is reused for all three phases of a page and is cleared after each invokeAll.
        List<Callable<Void>> tasks = Lists.newArrayListWithCapacity(departIds.length);
        // 记录全部用来匹配的部门
        Set<Integer> excludeDepartIds = Sets.newHashSet();
        excludeDepartIds.addAll(Arrays.asList(departIds));
        // Each page goes through three phases: add members to matching departments, read them back
        // with the suite token, and restore their departments. The lock is renewed after every
        // phase.
        for (List<UserInfo> page : pages) {
            int size = page.size();
            String accessToken = corpTokenService.getContactAccessToken(corpId);
            // 将每个成员各自加入一个匹配用的部门
            for (int i = 0; i < size; i++) {
                UserInfo u = page.get(i);
                // Member i of the page goes into matching department i. Each matching department
                // therefore holds exactly one page member at a time, which is what lets the
                // read-back phase attribute its single result to that member.
                Integer departId = departIds[i];
                tasks.add(() -> {
                    // 保留成员原有的部门，并追加匹配用的部门
                    List<Integer> newDepartIds = Lists.newArrayList(u.getDepartment());
                    newDepartIds.add(departId);
                    userApi.updateDepartment(accessToken, u.getUserId(), newDepartIds);
                    return null;
                });
            }
            try {
                // invokeAll waits until every task has finished; the Futures are not inspected. An
                // interrupt restores the flag and the loop continues.
                executor.invokeAll(tasks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tasks.clear();
            // 续锁
            timestamp = lock(corpId, timestamp);
            // 加入部门与拉取部门成员之间稍作间隔
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The suite token is used on purpose: listing with it returns the app-side ID of the
            // member who was just placed in the department.
            String suiteAccessToken = suiteTokenService.getSuiteAccessToken(corpId);
            // 用应用secret拉取每个匹配部门的成员，得到对应的授权成员ID
            for (int i = 0; i < size; i++) {
                UserInfo u = page.get(i);
                Integer departId = departIds[i];
                tasks.add(() -> {
                    // The first entry is taken as the match, on the rule that each matching
                    // department holds one page member.
                    List<UserInfo> suiteUserList = userApi.list(suiteAccessToken, departId, 0);
                    if (CollectionUtils.isNotEmpty(suiteUserList)) {
                        UserInfo su = suiteUserList.get(0);
                        merge(corpId, u.getUserId(), su.getUserId(), userIds, excludeDepartIds);
                    } else {
                        log.warn("NOT MATCHED: corpId={}, weworkUserId={}", corpId, u.getUserId());
                        // When the suite side sees nobody in the department, the member is
                        // recorded as existing only in the contact directory.
                        create(corpId, u.getUserId());
                    }
                    return null;
                });
            }
            try {
                executor.invokeAll(tasks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tasks.clear();
            // 续锁
            timestamp = lock(corpId, timestamp);
            String contactAccessToken = corpTokenService.getContactAccessToken(corpId);
            // 还原成员原有的部门
            for (UserInfo u : page) {
                tasks.add(() -> {
                    // Restores the department list captured when the member list was fetched,
                    // which removes the matching department again.
                    userApi.updateDepartment(contactAccessToken, u.getUserId(), u.getDepartment());
                    return null;
                });
            }
            try {
                executor.invokeAll(tasks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tasks.clear();
            timestamp = lock(corpId, timestamp);
            // 每页之间稍作间隔
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void merge(String corpId, String weworkUserId, String authUserId, Set<String> userIds, Set<Integer> excludeDepartIds) {
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        WeworkUser authUser = weworkUserMapper.queryWeworkUserInfo(corpId, authUserId);
        // When the two IDs are equal, both lookups return the same row, which must not be deleted.
        boolean isSame = weworkUserId.equals(authUserId);
        log.info("MATCHED corpId={}, weworkUserId:{}, authUserId:{}, weworkUser:{}, authUser:{}", corpId, weworkUserId, authUserId, weworkUser, authUser);
        if (weworkUser != null) {
            // 以通讯录成员记录为准，删除重复的应用成员记录
            if (authUser != null) {
                if (!isSame) {
                    log.info("delete suite user, corpId={}, authUserId={}", corpId, authUserId);
                    weworkUserMapper.deleteByPrimaryKey(authUser.getId());
                }
            }
            // 用通讯录中的最新信息更新成员
            updateUserInfo(corpId, weworkUserId, weworkUser, excludeDepartIds);
            // 更新关联的authUserId
            weworkUser.setAuthUserId(authUserId);
            // 标记已同步
            weworkUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
            // 更新为已授权
            if (userIds.contains(authUserId) && weworkUser.getIsSuiteAuth() == 0) {
                weworkUser.setIsSuiteAuth(1);
                weworkUser.setSuiteAuthTime(new Date());
            }
            // Clears a soft delete, so a previously deleted member comes back on a successful
            // match.
            weworkUser.setIsDeleted(0);
            weworkUser.setUpdateTime(new Date());
            log.info("update corp user, corpId={}, weworkUserId={}", corpId, weworkUserId);
            weworkUserMapper.updateByPrimaryKey(weworkUser);
        } else {
            if (authUser != null) {
                // 修改关联的weworkUserId
                updateUserInfo(corpId, weworkUserId, authUser, excludeDepartIds);
                authUser.setWeworkUserId(weworkUserId);
                // 标记已匹配
                authUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
                authUser.setIsDeleted(0);
                authUser.setUpdateTime(new Date());
                log.info("update suite user, corpId={}, weworkUserId={}, authUserId={}", corpId, weworkUserId, authUserId);
                weworkUserMapper.updateByPrimaryKey(authUser);
                weworkUser = authUser;
            } else {
                // 取成员信息入库
                weworkUser = createSuiteUser(corpId, weworkUserId, authUserId, excludeDepartIds);
            }
        }
        if (weworkUser != null) {
            // user入库
            User user = userMapper.getByWeworkUserIdAndCorpId(weworkUserId, corpId);
            if (user == null) {
                log.info("create user, corpId={}, weworkUser={}", corpId, weworkUser);
                userService.insertUser(weworkUser, false);
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void create(String corpId, String weworkUserId) {
        log.info("NOT MATCHED corpId={}, weworkUserId:{}", corpId, weworkUserId);
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        if (weworkUser == null) {
            createCorpUser(corpId, weworkUserId);
        }
    }

    /**
     * 创建临时部门
     * @param corpId 企业ID
     * @return 新部门ID
     */
    private Integer createDummyDepartment(String corpId, List<Integer> deptIds) {
        log.info("create dummy department, corpId={}, deptIds={}", corpId, deptIds);
        String contactAccessToken = corpTokenService.getContactAccessToken(corpId);
        // Only a null token is rejected here; the resulting BusinessException propagates to
        // tryMatchUserIds.
        if (contactAccessToken == null) {
            log.warn("缺少通讯录secret，无法同步成员账号。");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "缺少通讯录secret，无法同步成员账号");
        }
        // 最大部门ID作为新建部门的父部门ID
        deptIds.sort(Integer::compareTo);
        int size = deptIds.size();
        Integer parentId = deptIds.get(size - 1);
        log.info("use parent departId={}", parentId);
        Department dept = new Department();
        dept.setParentId(parentId);
        // The idGen number gives each run's dummy department a distinct name.
        dept.setName("DUMMY_" + idGen.getNum());
        Integer departId = null;
        try {
            // Only a WeworkException is turned into a null return; any other exception propagates
            // to the caller.
            departId = departmentApi.create(contactAccessToken, dept);
        } catch (WeworkException e) {
            log.warn("创建部门失败，可能是通讯录助手没有API编辑权限. corpId={}", corpId, e);
        }
        return departId;
    }

    /**
     * 计算需要创建的部门数量，不超过20个成员时与成员数相同，最多不超过100个
     * @param userCunt 用户数量
     * @return 部门数量
     */
    private int calculateDepartmentCount(int userCunt) {
        // Examples: 15 members give 15 departments, 80 give 20, 300 give 50, and 1000 give 100,
        // which means 10 pages.
        if (userCunt <= 20) {
            return userCunt;
        }
        if (userCunt <= 100) {
            return 20;
        }
        if (userCunt <= 500) {
            return 50;
        }
        return 100;
    }

    /**
     * 创建部门
     * @param corpId 企业ID
     * @param dummyDepartId 父部门（dummy部门）ID
     * @param departIds 用于保存新建部门ID的数组
     */
    private void createSyncDepartments(String corpId, Integer dummyDepartId, Integer ... departIds) {
        log.info("create dummy departments, corpId={}, dummyDepartId={}, count={}", corpId, dummyDepartId, departIds.length);
        String accessToken = corpTokenService.getContactAccessToken(corpId);
        for (int i = 0; i < departIds.length; i++) {
            Department dept = new Department();
            dept.setParentId(dummyDepartId);
            dept.setName("dummy_" + i);
            // Fills the caller's array in place, since the array is passed directly as the
            // varargs. An exception stops the loop and leaves the later slots null for
            // deleteSyncDepartments to skip.
            departIds[i] = departmentApi.create(accessToken, dept);
        }
    }

    /**
     * 删除部门
     * @param corpId 企业ID
     * @param departIds 要删除的部门列表
     */
    private void deleteSyncDepartments(String corpId, Integer ... departIds) {
        log.info("delete sync department ids. corpId={}, departIds={}", corpId, departIds);
        if (departIds == null || departIds.length == 0) {
            return;
        }
        String contactAccessToken = corpTokenService.getContactAccessToken(corpId);
        // Each delete is tried on its own, so one failure is logged and the remaining departments
        // are still removed.
        for (Integer deptId : departIds) {
            if (deptId != null) {
                try {
                    departmentApi.delete(contactAccessToken, deptId);
                } catch (Exception e) {
                    log.error("删除部门失败, deptId={}", deptId, e);
                }
            }
        }
    }

    /**
     * 拉取通讯录成员信息并保存为已匹配的成员
     * @param corpId 企业ID
     * @param weworkUserId 通讯录成员ID
     * @param authUserId 授权成员ID
     */
    public WeworkUser createSuiteUser(String corpId, String weworkUserId, String authUserId, Set<Integer> departIds) {
        UserInfo userInfo;
        try {
            String accessToken = corpTokenService.getContactAccessToken(corpId);
            // Fetch failures are logged and return null rather than throwing, so a single member
            // does not abort the whole page.
            userInfo = userApi.get(accessToken, weworkUserId);
            log.info("fetch user info:{}", userInfo);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}, weworkUserId:{}", e.getMessage(), corpId, weworkUserId);
            return null;
        } catch (Exception e) {
            log.error("fetch user info failed, corpId:{}, weworkUserId:{}", corpId, weworkUserId, e);
            return null;
        }
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        // Memberships are saved before the user row, excluding the matching departments the member
        // is still in at this point.
        saveDepartmentUser(bizId, corpId, userInfo, departIds);
        WeworkUser weworkUser = newUser(bizId, corpId, userInfo);
        // Replaces the default set by newUser, where the auth ID equals the contact ID.
        weworkUser.setAuthUserId(authUserId);
        // 标记已匹配
        weworkUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
        log.info("create suite user, corpId={}, weworkUserId={}, authUserId={}", corpId, weworkUserId, authUserId);
        weworkUserMapper.insertSelective(weworkUser);
        return weworkUser;
    }

    /**
     * 保存仅存在于通讯录中的成员
     * @param corpId 企业ID
     * @param weworkUserId 通讯录成员ID
     */
    public void createCorpUser(String corpId, String weworkUserId) {
        UserInfo userInfo;
        try {
            String accessToken = corpTokenService.getContactAccessToken(corpId);
            userInfo = userApi.get(accessToken, weworkUserId);
            log.info("fetch user info:{}", userInfo);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}, weworkUserId:{}", e.getMessage(), corpId, weworkUserId);
            return;
        } catch (Exception e) {
            log.error("fetch user info failed, corpId:{}, weworkUserId:{}", corpId, weworkUserId, e);
            return;
        }
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        WeworkUser weworkUser = newUser(bizId, corpId, userInfo);
        // 标记仅存在于通讯录
        weworkUser.setSyncStatus(WeworkUserSyncStatus.ONLY_CORP.getValue());
        log.info("create corp user, corpId={}, weworkUserId={}", corpId, weworkUserId);
        weworkUserMapper.insertSelective(weworkUser);
    }

    /**
     * Builds an unsaved record from directory data, with default values for the auth ID (the
     * contact user ID), the sync status (contact-only) and the soft-delete flag (0), which callers
     * override as needed.
     */
    private WeworkUser newUser(Long bizId, String corpId, UserInfo userInfo) {
        WeworkUser weworkUser = new WeworkUser();
        weworkUser.setBizId(bizId);
        weworkUser.setCorpId(corpId);
        weworkUser.setWeworkUserId(userInfo.getUserId());
        weworkUser.setAuthUserId(userInfo.getUserId());
        weworkUser.setGender(userInfo.getGender());
        weworkUser.setStatus(userInfo.getStatus());
        weworkUser.setSyncStatus(WeworkUserSyncStatus.ONLY_CORP.getValue());
        weworkUser.setMainDepartment(userInfo.getMainDepartment());
        weworkUser.setOpenUserId(userInfo.getOpenUserId());
        weworkUser.setName(userInfo.getName());
        weworkUser.setAlias(userInfo.getAlias());
        weworkUser.setPosition(userInfo.getPosition());
        weworkUser.setMobile(userInfo.getMobile());
        weworkUser.setEmail(userInfo.getEmail());
        weworkUser.setAvatar(userInfo.getAvatar());
        weworkUser.setThumbAvatar(userInfo.getThumbAvatar());
        weworkUser.setTelephone(userInfo.getTelephone());
        weworkUser.setAddress(userInfo.getAddress());
        weworkUser.setQrCode(userInfo.getQrCode());
        weworkUser.setExternalPosition(userInfo.getExternalPosition());
        String exAttr = null;
        if (userInfo.getExtattr() != null) {
            // Extension attributes and the external profile are stored as JSON strings, or as null
            // when the directory gives none.
            exAttr = JacksonUtil.obj2Str(userInfo.getExtattr().getAttrs());
        }
        weworkUser.setExtAttr(exAttr);
        String externalProfile = null;
        if (userInfo.getExternalProfile() != null) {
            externalProfile = JacksonUtil.obj2Str(userInfo.getExternalProfile());
        }
        weworkUser.setExternalProfile(externalProfile);
        weworkUser.setNum(idGen.getNum());
        weworkUser.setCreateTime(new Date());
        weworkUser.setUpdateTime(new Date());
        weworkUser.setIsDeleted(0);
        return weworkUser;
    }

    /**
     * Refreshes the record's profile fields and its department memberships from the directory.
     * Errors are only logged, so the caller goes on with whatever fields the record held before.
     */
    public void updateUserInfo(String corpId, String weworkUserId, WeworkUser weworkUser, Set<Integer> excludeDepartIds) {
        try {
            String accessToken = corpTokenService.getContactAccessToken(corpId);
            UserInfo userInfo = userApi.get(accessToken, weworkUserId);
            log.info("update user info:{}", userInfo);
            updateUser(weworkUser, userInfo);
            Long bizId = businessCustomerMapper.getExistBizId(corpId);
            saveDepartmentUser(bizId, corpId, userInfo, excludeDepartIds);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}, weworkUserId:{}", e.getMessage(), corpId, weworkUserId);
        } catch (Exception e) {
            log.error("fetch user info failed, corpId:{}, weworkUserId:{}", corpId, weworkUserId, e);
        }
    }

    /**
     * Copies only profile fields; IDs, sync status and flags stay as the caller set them.
     */
    private void updateUser(WeworkUser weworkUser, UserInfo userInfo) {
        weworkUser.setGender(userInfo.getGender());
        weworkUser.setStatus(userInfo.getStatus());
        weworkUser.setMainDepartment(userInfo.getMainDepartment());
        weworkUser.setOpenUserId(userInfo.getOpenUserId());
        weworkUser.setName(userInfo.getName());
        weworkUser.setAlias(userInfo.getAlias());
        weworkUser.setPosition(userInfo.getPosition());
        weworkUser.setMobile(userInfo.getMobile());
        weworkUser.setEmail(userInfo.getEmail());
        weworkUser.setAvatar(userInfo.getAvatar());
        weworkUser.setThumbAvatar(userInfo.getThumbAvatar());
        weworkUser.setTelephone(userInfo.getTelephone());
        weworkUser.setAddress(userInfo.getAddress());
        weworkUser.setQrCode(userInfo.getQrCode());
        weworkUser.setExternalPosition(userInfo.getExternalPosition());
        String exAttr = null;
        if (userInfo.getExtattr() != null) {
            exAttr = JacksonUtil.obj2Str(userInfo.getExtattr().getAttrs());
        }
        weworkUser.setExtAttr(exAttr);
        String externalProfile = null;
        if (userInfo.getExternalProfile() != null) {
            externalProfile = JacksonUtil.obj2Str(userInfo.getExternalProfile());
        }
        weworkUser.setExternalProfile(externalProfile);
    }

    private void saveDepartmentUser(Long bizId, String corpId, UserInfo userInfo, Set<Integer> excludeDepartIds) {
        String weworkUserId = userInfo.getUserId();
        List<Integer> departmentIds = userInfo.getDepartment();
        // Leader flags and order values are read at the same index as the department, so the three
        // lists are taken as parallel.
        List<Integer> isLeaders = userInfo.getIsLeaderInDept();
        List<Integer> orders = userInfo.getOrder();
        Date now = new Date();
        List<WeworkDepartmentUser> insertList = Lists.newArrayList();

        List<WeworkDepartmentUser> exists = weworkDepartmentUserMapper.selectExistDepartmentUser(corpId, weworkUserId);
        // A member with no departments loses every stored membership, and nothing is inserted.
        if (CollectionUtils.isEmpty(departmentIds)) {
            log.info("department is empty, corpId:{}, userId:{}", corpId, weworkUserId);
            if (CollectionUtils.isNotEmpty(exists)) {
                List<Long> ids = exists.stream().map(WeworkDepartmentUser::getId).collect(Collectors.toList());
                weworkDepartmentUserMapper.delDepartmentUser(ids);
                log.info("delete wework_department_user, ids:{}", ids);
            }
            return;
        }
        Map<Integer, WeworkDepartmentUser> existMap;
        if (CollectionUtils.isNotEmpty(exists)) {
            // Collectors.toMap throws IllegalStateException if two stored rows share a department
            // ID.
            existMap = exists.stream().collect(Collectors.toMap(WeworkDepartmentUser::getDepartmentId, it -> it));
        } else {
            existMap = Maps.newHashMap();
        }
        // 使用userId当前属于的部门列表
        for (int i = 0; i < departmentIds.size(); i++) {
            Integer departmentId = departmentIds.get(i);
            Integer isLeader = isLeaders.get(i);
            Integer order = orders.get(i);
            // 跳过用来匹配的部门
            if (!excludeDepartIds.contains(departmentId)) {
                // Removing the entry means the map ends up holding only memberships the member no
                // longer has. For example, stored {2, 5} and current [2, 9] reuse 2, create 9 and
                // delete 5.
                WeworkDepartmentUser weworkDepartmentUser = existMap.remove(departmentId);
                // 已存在的记录沿用，不存在时新建
                if (weworkDepartmentUser == null) {
                    weworkDepartmentUser = new WeworkDepartmentUser();
                    weworkDepartmentUser.setBizId(bizId);
                    weworkDepartmentUser.setCorpId(corpId);
                    weworkDepartmentUser.setWeworkUserId(weworkUserId);
                    weworkDepartmentUser.setDepartmentId(departmentId);
                    weworkDepartmentUser.setCreateTime(now);
                }
                weworkDepartmentUser.setIsLeaderInDept(isLeader);
                weworkDepartmentUser.setOrder(order);
                weworkDepartmentUser.setUpdateTime(now);
                weworkDepartmentUser.setIsDeleted(0);
                insertList.add(weworkDepartmentUser);
            }
        }
        // Reused rows keep their IDs and go to batchInsert together with the new ones.
        weworkDepartmentUserMapper.batchInsert(insertList);
        if (!existMap.isEmpty()) {
            List<Long> ids = existMap.values().stream().map(WeworkDepartmentUser::getId).collect(Collectors.toList());
            weworkDepartmentUserMapper.delDepartmentUser(ids);
        }
    }

    private String key(String authCorpId) {
        // One key per corp, shared by lock, unlock and isMatching.
        return prefix + "SYNC_AUTH_CORP:" + authCorpId;
    }

    private Long lock(String corpId, Long timestamp) {
        String key = key(corpId);
        // Returns the time of the last refresh, so the next call measures the gap from then.
        Long current = System.currentTimeMillis();
        // 距上次加锁超过1分钟才续锁，避免锁过期
        if (timestamp == null || current - timestamp > 60 * 1000) {
            // set overwrites unconditionally. The skip-if-busy check lives in isMatching, which
            // only fetch calls. Example: a timestamp of 0 at 30 s returns 0 without writing; at 70
            // s it writes and returns 70 000.
            redisTemplate.opsForValue().set(key, "true", 5 * 60, TimeUnit.SECONDS);
            return current;
        }
        return timestamp;
    }

    private void unlock(String corpId) {
        String key = key(corpId);
        // Replaces the key with a short-lived value instead of deleting it, so isMatching keeps
        // reporting busy for up to 10 seconds.
        redisTemplate.opsForValue().set(key, "false", 10, TimeUnit.SECONDS);
    }

    @Override
    public boolean isMatching(String corpId) {
        String key = key(corpId);
        String value = redisTemplate.opsForValue().get(key);
        return value != null;
    }

}
