/*
 * Gates and dispatches agent ID conversion work for a corporation. The no-argument sync validates
 * the logged-in user's corporation and starts an AGENT_ID_CONVERT task through SyncTaskService,
 * returning what start returns. sync(corpId) starts the same task without a login or authorization
 * check. syncUserId and syncExternalUserId instead publish one AgentIdConvertDto as JSON to the
 * configured Kafka topic. Every path looks up the corporation's AgentToken by bizId and goes no
 * further when it is absent.
 */
package com.syrizo.scrm.synctask.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.AgentIdConvertDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.synctask.service.AgentIdConvertSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * 客户ID拉取，agent_id
 */
@Service
public class AgentIdConvertSyncServiceImpl implements AgentIdConvertSyncService {
    private static final Logger log = LoggerFactory.getLogger(AgentIdConvertSyncServiceImpl.class);
    /**
     * The topic name comes from the kafka.topic.agent_id_convert property, and both
     * message-sending methods publish to it.
     */
    @Value("${kafka.topic.agent_id_convert}")
    private String topic;

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private AgentTokenMapper agentTokenMapper;

    /**
     * Checks run in order: authorization status missing, status other than DONE, then no
     * AgentToken. Each throws a BusinessException with its own message, so a task starts only when
     * all three pass.
     */
    @Override
    public Long sync(){
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();

        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if(devStatus == null){
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        if(devStatus.intValue() != CustomizedAppDevStatus.DONE.getValue()){
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }
        AgentToken agentToken = agentTokenMapper.queryByBizId(bizId);
        if(agentToken == null){
            log.warn("企业未配置自建应用");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未配置自建应用");
        }

        return syncTaskService.start(bizId, corpId, SyncTaskType.AGENT_ID_CONVERT, operatorId);
    }

    /**
     * Unlike the no-argument sync, this skips the authorization status check and returns quietly
     * on a missing token instead of throwing. It passes -1 as the operator id in place of a
     * logged-in user's id.
     */
    @Override
    public void sync(String corpId){
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        AgentToken token = agentTokenMapper.queryByBizId(bizId);
        if(token == null){
            log.info("未配置自建应用");
            return;
        }
        syncTaskService.start(bizId, corpId, SyncTaskType.AGENT_ID_CONVERT, -1l);
    }

    @Override
    public void syncUserId(String corpId, String userId){
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        AgentToken token = agentTokenMapper.queryByBizId(bizId);
        if(token == null){
            log.info("未配置自建应用");
            return;
        }
        log.info("send agent_id_convert, taskId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        AgentIdConvertDto dto = new AgentIdConvertDto();
        dto.setBizId(bizId);
        dto.setCorpId(corpId);
        dto.setUserId(userId);
        // The message is keyed by corpId, so with Kafka's default partitioning all messages for
        // one corporation land in the same partition and keep their order.
        String json = JacksonUtil.obj2Str(dto);
        // Only exceptions thrown while calling send are caught here; they are logged and
        // swallowed, so the caller never sees a failure.
        try{
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        }catch(Exception e){
            log.error("send kafka failed: {}\n", json, e);
        }
    }

    /**
     * Same flow as syncUserId, but fills externalUserId instead of userId and returns without
     * logging when the token is missing.
     */
    @Override
    public void syncExternalUserId(String corpId, String externalUserId){
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        AgentToken token = agentTokenMapper.queryByBizId(bizId);
        if(token == null){
            return;
        }
        log.info("send agent_id_convert, bizId:{}, corpId:{}, externalUserId:{}", bizId, corpId, externalUserId);
        AgentIdConvertDto dto = new AgentIdConvertDto();
        dto.setBizId(bizId);
        dto.setCorpId(corpId);
        dto.setExternalUserId(externalUserId);
        String json = JacksonUtil.obj2Str(dto);
        try{
            kafkaTemplate.send(topic, corpId, json);
            log.info("send kafka: {}", json);
        }catch(Exception e){
            log.error("send kafka failed: {}\n", json, e);
        }
    }
}
