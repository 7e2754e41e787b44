/*
 * Handles app callback events for a corp. Subscribe and unsubscribe events update the stored
 * member row's app-authorization fields. External contact, group chat and tag events are passed to
 * the matching sync service, together with the corp id taken from the event's ToUserName and the
 * event's create time. Most of these handlers first fetch a corp-level agent access token. Delete
 * and dismiss events call their sync service without a token. The remaining message and event
 * handlers only log the payload.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import cn.mirevo.wework.sdk.callback.agent.event.Location;
import cn.mirevo.wework.sdk.callback.agent.event.TaskCardClick;
import cn.mirevo.wework.sdk.callback.agent.msg.ImageMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.LinkMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.LocationMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.TextMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.VideoMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.VoiceMsg;
import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.AddHalfExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalTag;
import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.callback.corp.external.DeleteExternalTag;
import cn.mirevo.wework.sdk.callback.corp.external.DismissExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.EditExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.MsgAuditApproved;
import cn.mirevo.wework.sdk.callback.corp.external.TransferFail;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalTag;

import com.syrizo.scrm.callback.service.AgentEventService;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.ContactSyncService;
import com.syrizo.scrm.synctask.service.ExternalChatSyncService;
import com.syrizo.scrm.synctask.service.ExternalContactSyncService;
import com.syrizo.scrm.synctask.service.ExternalTagSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.AgentTokenService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 应用相关事件服务实现
 */
@Service
@Deprecated
public class AgentEventServiceImpl implements AgentEventService {

    private static final Logger log = LoggerFactory.getLogger(AgentEventServiceImpl.class);

    @Autowired
    private AgentTokenService agentTokenService;
    @Autowired
    private ContactSyncService contactSyncService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private ExternalContactSyncService externalContactSyncService;
    @Autowired
    private ExternalChatSyncService externalChatSyncService;
    @Autowired
    private ExternalTagSyncService externalTagSyncService;

    @Override
    @Transactional
    public void onSubscribe(BaseAgentEvent event) {
        log.info("subscribe:{}", event);
        Integer agentId = event.getAgentId();
        String corpId = event.getToUserName();
        String weworkUserId = event.getFromUserName();
        Long createTime = event.getCreateTime();
        // The event time is in seconds and Date takes milliseconds, so 1,000 s becomes 1,000,000
        // ms.
        Date authTime = new Date(createTime * 1000);
        Date now = new Date();

        // A null biz id means no active merchant for this corp, so the handler logs a warning and
        // returns before any write.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if(bizId == null) {
            log.warn("商户不存在或已删除. corpId:{}, userId:{}", corpId, weworkUserId);
            return;
        }

        BusinessCustomer biz = businessCustomerMapper.getByCorpId(corpId);
        // While the corp is still in INIT_SUITE status, the handler stops here and leaves member
        // rows untouched.
        if (biz.getSyncStatus() == WeworkCorpSyncStatus.INIT_SUITE.getValue()) {
            log.warn("biz corpId is not synchronized, skip this step. bizId={}, corpId={}", bizId, corpId);
            return;
        }

        // Unlike the other handlers, this one asks for the token by corp id and this app's agent
        // id.
        String accessToken = agentTokenService.getAgentAccessToken(corpId, agentId);

        // Set when the member row was created just now or its stored sync status is not
        // SYNCHRONIZED; it decides whether a member-account sync task starts after the update.
        boolean needSyncUserId = false;
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        if(weworkUser == null) {
            // With no local row, creation is delegated to contactSyncService.subscribe. A null
            // result ends handling with nothing written.
            weworkUser = contactSyncService.subscribe(bizId, corpId, weworkUserId, accessToken);
            if(weworkUser == null) {
                log.info("wework_user not found, corpId:{}, weworkUserId:{}", corpId, weworkUserId);
                return;
            }

            needSyncUserId = true;
        } else if (weworkUser.getSyncStatus() == null || weworkUser.getSyncStatus() != WeworkUserSyncStatus.SYNCHRONIZED.getValue()) {
            needSyncUserId = true;
        }

        // Sets the authorized flag and auth time, and clears the deleted flag, so a member marked
        // deleted is restored on subscribe.
        weworkUser.setIsAgentAuth(1);
        weworkUser.setAgentAuthTime(authTime);
        weworkUser.setIsDeleted(0);
        weworkUser.setUpdateTime(now);

        // The selective update writes only the fields that are set on the entity.
        weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        if(needSyncUserId) {
            // Any exception from starting the sync task is caught and logged. It therefore never
            // leaves the method, and the member update above still commits.
            try {
                syncTaskService.start(bizId, corpId, SyncTaskType.SUITE, -1L); //同步企业成员账号
            } catch (Exception e) {
                log.error("同步企业成员账号失败", e);
            }
        }

    }

    @Override
    public void onUnsubscribe(BaseAgentEvent event) {
        log.info("unsubscribe:{}", event);

        String corpId = event.getToUserName();
        String weworkUserId = event.getFromUserName();
        Long createTime = event.getCreateTime();
        Date deauthTime = new Date(createTime * 1000);
        Date now = new Date();

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        if(weworkUser == null) {
            log.info("wework_user not found, corpId:{}, userId:{}", corpId, weworkUserId);
            return;
        }

        weworkUser.setIsAgentAuth(0);
        weworkUser.setAgentDeauthTime(deauthTime);
        weworkUser.setUpdateTime(now);

        weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
    }

    @Override
    public void onEnterAgent(BaseAgentEvent event) {
        log.info("enter_agent:{}", event);
    }

    @Override
    public void onLocation(Location event) {
        log.info("location:{}", event);
    }

    @Override
    public void onClick(BaseAgentEvent event) {
        log.info("click:{}", event);
    }

    @Override
    public void onView(BaseAgentEvent event) {
        log.info("view:{}", event);
    }

    @Override
    public void onTaskCardClick(TaskCardClick event) {
        log.info("taskcard_click:{}", event);
    }

    @Override
    public void recvText(TextMsg msg) {
        log.info("text:{}", msg);
    }

    @Override
    public void recvImage(ImageMsg msg) {
        log.info("image:{}", msg);
    }

    @Override
    public void recvVoice(VoiceMsg msg) {
        log.info("voice:{}", msg);
    }

    @Override
    public void recvVideo(VideoMsg msg) {
        log.info("video:{}", msg);
    }

    @Override
    public void recvLocation(LocationMsg msg) {
        log.info("location:{}", msg);
    }

    @Override
    public void recvLink(LinkMsg msg) {
        log.info("link:{}", msg);
    }

    @Override
    public void onAddExternalContact(AddExternalContact event) {
        log.info("add_external_contact:{}", event);

        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();
        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId, externalUserId, timestamp, true, event.getState());

    }

    @Override
    public void onAddHalfExternalContact(AddHalfExternalContact event) {
        log.info("add_half_external_contact:{}", event);

        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }

        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId, externalUserId, timestamp, true, event.getState());
    }

    @Override
    public void onEditExternalContact(EditExternalContact event) {
        log.info("edit_external_contact:{}", event);

        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId, externalUserId, timestamp, false, event.getState());

    }

    @Override
    public void onDelExternalContact(DelExternalContact event) {
        log.info("del_external_contact:{}", event);

        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        externalContactSyncService.delExternalContact(corpId, userId, externalUserId, timestamp);
    }

    @Override
    public void onDelFollowUser(DelFollowUser event) {
        log.info("del_follow_user:{}", event);

        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        externalContactSyncService.delFollowUser(corpId, userId, externalUserId, timestamp);
    }

    @Override
    public void onTransferFail(TransferFail event) {
        log.info("transfer_fail:{}", event);
    }

    @Override
    public void onCreateExternalChat(CreateExternalChat event) {
        log.info("create_external_chat:{}", event);

        String corpId = event.getToUserName();
        String chatId = event.getChatId();
        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalChatSyncService.create(accessToken, corpId, chatId);
    }

    @Override
    public void onUpdateExternalChat(UpdateExternalChat event) {
        log.info("update_external_chat:{}", event);

        String corpId = event.getToUserName();
        String chatId = event.getChatId();
        Integer quitScene = event.getQuitScene();
        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalChatSyncService.modify(accessToken, corpId, chatId, quitScene);

    }

    @Override
    public void onDismissExternalChat(DismissExternalChat event) {
        log.info("dismiss_external_chat:{}", event);

        String corpId = event.getToUserName();
        String chatId = event.getChatId();

        externalChatSyncService.dismiss(corpId, chatId);
    }

    @Override
    public void onCreateExternalTag(CreateExternalTag event) {
        log.info("create_external_tag:{}", event);
        String corpId = event.getToUserName();
        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        externalTagSyncService.modify(accessToken, corpId, event.getChangeType(),
                event.getTagType(), event.getId(), event.getCreateTime());
    }

    @Override
    public void onUpdateExternalTag(UpdateExternalTag event) {
        log.info("update_external_tag:{}", event);
        String corpId = event.getToUserName();
        String accessToken = agentTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalTagSyncService.modify(accessToken, corpId, event.getChangeType(),
                event.getTagType(), event.getId(), event.getCreateTime());
    }

    @Override
    public void onDeleteExternalTag(DeleteExternalTag event) {
        log.info("delete_external_tag:{}", event);
        externalTagSyncService.delete(event.getToUserName(), event.getTagType(), event.getId(), event.getCreateTime());
    }

    @Override
    public void onMsgAuditApproved(MsgAuditApproved event) {
        log.info("msg_audit_approved:{}", event);
    }
}
