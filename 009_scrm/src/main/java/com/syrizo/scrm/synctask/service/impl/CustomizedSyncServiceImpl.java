/*
 * Starts a customized-app sync for the logged-in user's business, and for a given corp recomputes
 * which WeWork members the customized agent can reach. sync checks the business's authorization
 * status and hands off to the sync task service. fetch resolves the business, gets the agent
 * access token and agent id, reads the agent's allowed members and departments, expands each
 * department into its members, and passes a sorted, de-duplicated id list to updateAgentAuth. That
 * method marks those members authorized, marks the corp's other stored members deauthorized, and
 * turns synchronized members into users, all within fetch's transaction.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.AgentApi;
import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.api.UserApi;
import cn.mirevo.wework.sdk.entity.agent.Agent;
import cn.mirevo.wework.sdk.entity.agent.AllowPartys;
import cn.mirevo.wework.sdk.entity.agent.AllowUser;
import cn.mirevo.wework.sdk.entity.agent.AllowUserInfos;
import cn.mirevo.wework.sdk.entity.contact.user.UserInfo;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.CustomizedSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomizedSyncServiceImpl implements CustomizedSyncService {
    private static final Logger log = LoggerFactory.getLogger(CustomizedSyncServiceImpl.class);
    @Autowired
    @Qualifier("synctaskThreadPool")
    private ExecutorService executorService;
    @Autowired
    private UserApi userApi;
    @Autowired
    private AgentApi agentApi;
    @Autowired
    private CustomizedApi customizedApi;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private UserService userService;
    @Override
    public Long sync() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // With no logged-in user this throws IllegalArgumentException before any token or task
        // work is done.
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();

        // A null status means the business has no authorization for the customized app at all,
        // which gets its own error message.
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }

        // Any status other than DONE, including partial setup, is rejected, so a task only starts
        // once configuration is complete.
        if (devStatus != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }

        // The Long returned by start is passed straight back to the caller.
        return syncTaskService.start(bizId, corpId, SyncTaskType.CUSTOMIZED_APP, operatorId);
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public void fetch(String corpId) {
        log.info("fetch customized agent, corpId:{}", corpId);
        // An unknown corp ends the fetch quietly with no exception. The token and agent id checks
        // below throw instead, which rolls back the transaction.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        log.info("get customized agent user list, corpId:{}", corpId);
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }

        Integer agentId = customizedTokenService.getAgentId(corpId);
        if (agentId == null) {
            log.warn("未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }

        Agent agent;
        // Both catch branches log and rethrow. A WeworkException is logged by its message with the
        // corp id, and other exceptions with a stack trace, so the failure still reaches the
        // transaction boundary.
        try {
            agent = agentApi.getAgent(accessToken, agentId);
            log.info("Fetch customized agent:{}", agent);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        } catch (Exception e) {
            log.error("Fetch customized agent failed.", e);
            throw e;
        }

        // Empty defaults let an agent with no allowed-user or allowed-department lists fall
        // through to an empty id list instead of a null.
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

        // 待更新权限的成员列表（去重）
        List<String> fetchUserList = Lists.newArrayList();
        // The set gives fast duplicate checks while the list keeps first-seen order. For example,
        // direct members [a, b] plus a department holding [b, c] yield [a, b, c].
        Set<String> fetchUserIds = Sets.newHashSet();
        for (String userId : userIds) {
            if (fetchUserIds.contains(userId)) {
                continue;
            }
            fetchUserIds.add(userId);
            fetchUserList.add(userId);
        }

        for (Integer deptId : deptIds) {
            List<UserInfo> list;
            try {
                // A null member list for a department is treated as empty. Any failure aborts the
                // whole fetch, so no partial permission update is written.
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
        // Sorting in natural string order makes the list passed on the same no matter which order
        // the agent and departments returned ids.
        fetchUserList.sort(String::compareTo);
        updateAgentAuth(corpId, fetchUserList);
    }

    private void updateAgentAuth(String corpId, List<String> userIds) {
        // This list is changed in place by the removals below, so the mapper has to return a
        // modifiable list.
        List<String> existUserIds = weworkUserMapper.getWeworkUserIds(corpId);
        // 更新的成员列表为不在应用空间的成员
        if (CollectionUtils.isNotEmpty(userIds) && CollectionUtils.isNotEmpty(existUserIds)) {
            // Each remove deletes one matching occurrence, and ids absent from the stored list are
            // ignored. For example, stored [a, b, d] and current [a, b, c] leave [d] to be
            // deauthorized.
            for (String userId : userIds) {
                existUserIds.remove(userId);
            }
        }

        log.info("update agent auth, corpId:{}, userIds:{}, existIds:{}", corpId, userIds, existUserIds);

        // 更新为使用下的员工
        if (CollectionUtils.isNotEmpty(userIds)) {
            // Every current id goes to the mapper, including ids such as c above that are not in
            // the stored list.
            weworkUserMapper.updateAgentAuth(corpId, userIds);
        }

        // 更新为取消授权的成员
        if (CollectionUtils.isNotEmpty(existUserIds)) {
            // When the agent reports no members at all, the removals are skipped and every stored
            // member of the corp is deauthorized.
            weworkUserMapper.updateAgentDeauth(corpId, existUserIds);
        }

        // 更新用户表
        if (CollectionUtils.isNotEmpty(userIds)) {
            // 需操作的员工
            List<WeworkUser> weworkUsers = weworkUserMapper.queryAuthListByWeworkUserId(corpId, userIds);
            if (CollectionUtils.isNotEmpty(weworkUsers)) {
                // These ids are gathered only for the log line below.
                List<String> weworkUserIds = weworkUsers.stream().map(WeworkUser::getWeworkUserId).collect(Collectors.toList());
                log.info("updateAgentAuth: 成员转化为用户, corpId:{}, weworkUserIds：{}", corpId, weworkUserIds);
                // Only rows whose sync status equals SYNCHRONIZED are passed to insertUser with
                // false. Other rows are skipped in this run.
                for (WeworkUser weworkUser : weworkUsers) {
                    // 判断是否已同步成员信息
                    if (weworkUser.getSyncStatus() == WeworkUserSyncStatus.SYNCHRONIZED.getValue()) {
                        // 把成员转化为用户
                        userService.insertUser(weworkUser, false);
                    }
                }
            }
        }
    }


}
