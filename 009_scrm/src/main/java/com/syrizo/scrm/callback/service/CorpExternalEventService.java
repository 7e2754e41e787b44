/*
 * Declares handlers for the corp's external-contact callbacks: customer added, half-added, edited
 * and deleted, follow user deleted, transfer failure, group chat created, updated and dismissed,
 * external tag created, updated and deleted, and message-audit approval. Each takes its own SDK
 * event type and returns void. AgentEventService and CustomizedEventService declare these same
 * thirteen signatures, so changing one here leaves matching declarations to keep in step.
 */
package com.syrizo.scrm.callback.service;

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

public interface CorpExternalEventService {

    /**
     * Customer lifecycle events come first, from add through transfer failure.
     */
    void onAddExternalContact(AddExternalContact event);

    void onAddHalfExternalContact(AddHalfExternalContact event);

    void onEditExternalContact(EditExternalContact event);

    void onDelExternalContact(DelExternalContact event);

    void onDelFollowUser(DelFollowUser event);

    void onTransferFail(TransferFail event);

    /**
     * Group chat events follow, then external tag events.
     */
    void onCreateExternalChat(CreateExternalChat event);

    void onUpdateExternalChat(UpdateExternalChat event);

    void onDismissExternalChat(DismissExternalChat event);

    void onCreateExternalTag(CreateExternalTag event);

    void onUpdateExternalTag(UpdateExternalTag event);

    void onDeleteExternalTag(DeleteExternalTag event);

    /**
     * Message-audit approval is the one handler here outside the contact, chat and tag groups.
     */
    void onMsgAuditApproved(MsgAuditApproved event);
}
