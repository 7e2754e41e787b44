/*
 * Takes callback events about members' external contacts, external group chats and external
 * contact tags, and hands their ids to the matching sync service. The corp id always comes from
 * the event's getToUserName field. Add, edit, chat create/update and tag create/update handlers
 * first get the corp's external-contact access token and drop the event with a warning if it is
 * blank. Delete, del-follow-user, dismiss and tag-delete handlers call their sync service without
 * a token. Transfer-fail and message-audit-approved events are only logged. The class keeps no
 * state of its own, so handlers can run in any order.
 */
package com.syrizo.scrm.callback.service.impl;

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

import com.syrizo.scrm.callback.service.CorpExternalEventService;
import com.syrizo.scrm.synctask.service.ExternalChatSyncService;
import com.syrizo.scrm.synctask.service.ExternalContactSyncService;
import com.syrizo.scrm.synctask.service.ExternalTagSyncService;
import com.syrizo.scrm.token.service.CorpTokenService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 成员对外联系人事件相关,同步任务处理.
 *
 */
@Deprecated
@Service
public class CorpExternalEventServiceImpl implements CorpExternalEventService {
    /**
     * Every handler logs the whole event at info level before doing anything else, so an event
     * dropped for a blank token still leaves a trace.
     */
    private static final Logger log = LoggerFactory.getLogger(CorpExternalEventServiceImpl.class);

    @Autowired
    private CorpTokenService corpTokenService;
    @Autowired
    private ExternalContactSyncService externalContactSyncService;
    @Autowired
    private ExternalChatSyncService externalChatSyncService;
    @Autowired
    private ExternalTagSyncService externalTagSyncService;

    @Override
    public void onAddExternalContact(AddExternalContact event) {
        log.info("add_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        // The token is fetched on every event and not cached here. A blank result ends the handler
        // with no retry, so the event is lost except for the log lines.
        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
            return;
        }

        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId,
                externalUserId, timestamp, true, event.getState());
    }

    @Override
    public void onAddHalfExternalContact(AddHalfExternalContact event) {
        log.info("add_half_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();
        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
            return;
        }

        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId,
                externalUserId, timestamp, true, event.getState());
    }

    @Override
    public void onEditExternalContact(EditExternalContact event) {
        log.info("edit_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
            return;
        }

        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId,
                externalUserId, timestamp, false, event.getState());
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

        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
            return;
        }

        externalChatSyncService.create(accessToken, corpId, chatId);
    }

    @Override
    public void onUpdateExternalChat(UpdateExternalChat event) {
        log.info("update_external_chat:{}", event);
        String corpId = event.getToUserName();
        String chatId = event.getChatId();
        // Kept as an Integer and passed on unchanged, so a null quit scene reaches modify as null;
        // it is not unboxed here.
        Integer quitScene = event.getQuitScene();

        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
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

        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
            return;
        }

        externalTagSyncService.modify(accessToken, corpId, event.getChangeType(), event.getTagType(),
                event.getId(), event.getCreateTime());
    }

    @Override
    public void onUpdateExternalTag(UpdateExternalTag event) {
        log.info("update_external_tag:{}", event);
        String corpId = event.getToUserName();

        String accessToken = corpTokenService.getExternalContactAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_external_contact_token is blank");
            return;
        }

        externalTagSyncService.modify(accessToken, corpId, event.getChangeType(), event.getTagType(),
                event.getId(), event.getCreateTime());
    }

    @Override
    public void onDeleteExternalTag(DeleteExternalTag event) {
        log.info("delete_external_tag:{}", event);
        externalTagSyncService.delete(event.getToUserName(), event.getTagType(), event.getId(),
                event.getCreateTime());
    }

    @Override
    public void onMsgAuditApproved(MsgAuditApproved event) {
        log.info("msg_audit_approved:{}", event);
    }
}
