/*
 * Rebuilds which corporation members may use the self-built agent. sync starts an AGENT task for
 * the logged-in user through SyncTaskService. fetch reads the agent from the WeWork API and
 * collects its directly allowed users and the members of its allowed departments. It then
 * deduplicates and sorts them and hands them to updateAgentAuth. That step marks the collected
 * users as authorized and every other stored user of the corporation as deauthorized, inside
 * fetch's transaction.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.AgentApi;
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
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.AgentSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.AgentTokenService;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 自建应用，拉取成员，修改应用权限
 */
@Service
@Deprecated
public class AgentSyncServiceImpl implements AgentSyncService {
    private static final Logger log = LoggerFactory.getLogger(AgentSyncServiceImpl.class);

    @Autowired
    @Qualifier("synctaskThreadPool")
    private ExecutorService executorService;
    @Autowired
    private UserApi userApi;
    @Autowired
    private AgentApi agentApi;
    @Autowired
    private AgentTokenService agentTokenService;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Override
    public Long sync(){
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // Fails with IllegalArgumentException when nobody is logged in, before any user field is
        // read.
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();

        return syncTaskService.start(bizId, corpId, SyncTaskType.AGENT, operatorId);
    }

    /**
     * Rolling back on any Exception means a failing deauth update undoes the auth update written
     * just before it; API failures all happen before any write.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void fetch(String corpId){
        log.info("fetch agent, corpId:{}", corpId);
        // Uses getBizId; an unknown corporation just logs and returns with no writes, while a
        // missing secret or agentId below throws.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if(bizId == null){
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        log.info("get agent user list, corpId:{}", corpId);
        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)){
            log.warn("未配置自建应用secret, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置自建应用secret");
        }
        Integer agentId= agentTokenService.getAgentId(corpId);
        if(agentId == null){
            log.warn("未配置自建应用agentId, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置自建应用agentId");
        }
        Agent agent;
        // Both catch branches only log and rethrow, so the error reaches the transaction and the
        // caller.
        try{
            agent = agentApi.getAgent(accessToken, agentId);
            log.info("Fetch agent:{}", agent);
        }catch(WeworkException e){
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        }catch(Exception e){
            log.error("Fetch agent failed.", e);
            throw e;
        }
        // Both sources default to empty lists, so an agent without allowed users or departments
        // contributes nothing from that side.
        List<String> userIds = Collections.emptyList();
        AllowUserInfos allowUserInfos = agent.getAllowUserInfos();
        if(allowUserInfos != null){
            List<AllowUser> userList = allowUserInfos.getUserList();
            if(CollectionUtils.isNotEmpty(userList)){
                userIds = userList.stream().map(AllowUser::getUserId).collect(Collectors.toList());
            }
        }
        List<Integer> deptIds = Collections.emptyList();
        AllowPartys allowPartys = agent.getAllowPartys();
        if(allowPartys != null && CollectionUtils.isNotEmpty(allowPartys.getPartyIdList())){
            deptIds = allowPartys.getPartyIdList();
        }

        // The set filters duplicates while the list keeps first-seen order: direct users [a, b]
        // and a department with [b, c] give [a, b, c].
        List<String> fetchUserList = Lists.newArrayList();
        Set<String> fetchUserIds = Sets.newHashSet();
        for(String userId : userIds){
            if(fetchUserIds.contains(userId)){
                continue;
            }
            fetchUserIds.add(userId);
            fetchUserList.add(userId);
        }
        for(Integer deptId : deptIds){
            List<UserInfo> list;
            try{
                // One API call per department. A null result counts as empty, and a failure aborts
                // the whole fetch before any write.
                list = userApi.list(accessToken, deptId, 1);
                if(list == null){
                    list = Collections.emptyList();
                }
                log.info("fetch user list, deptId:{}, count:{}", deptId, list.size());
            }catch(WeworkException e){
                log.error("{}, deptId:{}", e.getMessage(), deptId);
                throw e;
            }catch(Exception e){
                log.error("fetch user list failed, deptId:{}", deptId, e);
                throw e;
            }
            for(UserInfo u : list){
                if(fetchUserIds.contains(u.getUserId())){
                    continue;
                }
                fetchUserIds.add(u.getUserId());
                fetchUserList.add(u.getUserId());
            }
        }
        // Natural String order, so [u2, u10, u1] becomes [u1, u10, u2].
        fetchUserList.sort(String::compareTo);
        updateAgentAuth(corpId, fetchUserList);
    }

    /**
     * Authorizes userIds and deauthorizes stored ids not among them. With stored [a, b, d] and
     * fetched [a, b, c], auth gets [a, b, c] and deauth gets [d]. When fetched is empty the
     * removal loop is skipped and every stored user is deauthorized.
     */
    private void updateAgentAuth(String corpId, List<String> userIds){
        List<String> existUserIds = weworkUserMapper.getWeworkUserIds(corpId);
        if(CollectionUtils.isNotEmpty(userIds) && CollectionUtils.isNotEmpty(existUserIds)){
            for(String userId : userIds){
                // List.remove drops only the first match, so an id stored twice would keep one
                // copy in the deauth list.
                existUserIds.remove(userId);
            }
        }
        log.info("update agent auth, corpId:{}, userIds:{}, existIds:{}", corpId, userIds, existUserIds);
        // Empty lists skip their mapper call entirely.
        if(CollectionUtils.isNotEmpty(userIds)){
            weworkUserMapper.updateAgentAuth(corpId, userIds);
        }
        if(CollectionUtils.isNotEmpty(existUserIds)){
            weworkUserMapper.updateAgentDeauth(corpId, existUserIds);
        }
    }
}
