/*
 * Gathers into one interface every handler of AgentEventService, CorpContactEventService and
 * CorpExternalEventService, with identical signatures and the same SDK types. It adds four
 * customer acquisition handlers. The agent events and inbound messages come first, then the
 * address-book events, then the external contact, chat and tag events, the acquisition events and
 * message-audit approval. Each method takes the SDK object for its callback and returns void. A
 * change to a shared signature has matching declarations in the narrower interfaces.
 */
package com.syrizo.scrm.callback.service;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import cn.mirevo.wework.sdk.callback.agent.event.Location;
import cn.mirevo.wework.sdk.callback.agent.event.TaskCardClick;
import cn.mirevo.wework.sdk.callback.agent.msg.ImageMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.LinkMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.LocationMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.TextMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.VideoMsg;
import cn.mirevo.wework.sdk.callback.agent.msg.VoiceMsg;
import cn.mirevo.wework.sdk.callback.corp.BaseCorpEvent;
import cn.mirevo.wework.sdk.callback.corp.contact.BatchJobResult;
import cn.mirevo.wework.sdk.callback.corp.contact.CreateParty;
import cn.mirevo.wework.sdk.callback.corp.contact.CreateUser;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteParty;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateParty;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateTag;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateUser;
import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.AddHalfExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalTag;
import cn.mirevo.wework.sdk.callback.corp.external.CustomerStartChat;
import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.callback.corp.external.DeleteExternalTag;
import cn.mirevo.wework.sdk.callback.corp.external.DismissExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.EditExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.LinkUnavailable;
import cn.mirevo.wework.sdk.callback.corp.external.MsgAuditApproved;
import cn.mirevo.wework.sdk.callback.corp.external.TransferFail;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalTag;

public interface CustomizedEventService {

    /**
     * Agent events and inbound messages, matching AgentEventService.
     */
    void onSubscribe(BaseAgentEvent event);

    void onUnsubscribe(BaseAgentEvent event);

    void onEnterAgent(BaseAgentEvent event);

    void onLocation(Location event);

    void onClick(BaseAgentEvent event);

    void onView(BaseAgentEvent event);

    void onTaskCardClick(TaskCardClick event);

    void recvText(TextMsg msg);

    void recvImage(ImageMsg msg);

    void recvVoice(VoiceMsg msg);

    void recvVideo(VideoMsg msg);

    void recvLocation(LocationMsg msg);

    void recvLink(LinkMsg msg);

    /**
     * Address-book events, matching CorpContactEventService; BatchJobResult is the corp contact
     * type.
     */
    void onCreateUser(CreateUser event);

    void onUpdateUser(UpdateUser event);

    void onDeleteUser(DeleteUser event);

    void onCreateParty(CreateParty event);

    void onUpdateParty(UpdateParty event);

    void onDeleteParty(DeleteParty event);

    void onUpdateTag(UpdateTag event);

    void onBatchJobResult(BatchJobResult event);

    /**
     * External contact, group chat and tag events, matching CorpExternalEventService.
     */
    void onAddExternalContact(AddExternalContact event);

    void onAddHalfExternalContact(AddHalfExternalContact event);

    void onEditExternalContact(EditExternalContact event);

    void onDelExternalContact(DelExternalContact event);

    void onDelFollowUser(DelFollowUser event);

    void onTransferFail(TransferFail event);

    void onCreateExternalChat(CreateExternalChat event);

    void onUpdateExternalChat(UpdateExternalChat event);

    void onDismissExternalChat(DismissExternalChat event);

    void onCreateExternalTag(CreateExternalTag event);

    void onUpdateExternalTag(UpdateExternalTag event);

    void onDeleteExternalTag(DeleteExternalTag event);

    /**
     * Low balance and exhausted balance take only the base corp event type. The other two
     * acquisition handlers get dedicated SDK types.
     */
    void onCustomerAcquisitionBalanceLow(BaseCorpEvent event);

    void onCustomerAcquisitionBalanceExhausted(BaseCorpEvent event);

    /**
     * Link-unavailable and customer-start-chat events carry their own SDK types, LinkUnavailable
     * and CustomerStartChat.
     */
    void onCustomerAcquisitionLinkUnavailable(LinkUnavailable event);

    void onCustomerAcquisitionCustomerStartChat(CustomerStartChat event);

    /**
     * Message-audit approval closes the list, as it does in the external-event interfaces.
     */
    void onMsgAuditApproved(MsgAuditApproved event);
}
