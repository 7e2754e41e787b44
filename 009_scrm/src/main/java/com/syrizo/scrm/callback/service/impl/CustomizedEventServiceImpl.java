/*
 * Handles the agent and corporation callback events from the platform SDK. Events that change data
 * are passed to the sync services and mappers, and the rest are only logged. Handlers that act
 * read the corporation id from the event's ToUserName and the event time from CreateTime, which is
 * in seconds. Handlers that pull data from the platform first get an agent access token from the
 * token service, and most of them stop early when that token is blank. Member subscribe and member
 * create share one sequence: sync the contact, mark the wework_user row as agent-authorized and
 * not deleted, create a system User if none is linked, then run the agentId-to-userId conversion.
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

import com.syrizo.scrm.callback.service.CustomizedEventService;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionJoinRecordMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.AgentIdConvertSyncService;
import com.syrizo.scrm.synctask.service.ContactSyncService;
import com.syrizo.scrm.synctask.service.ExternalChatSyncService;
import com.syrizo.scrm.synctask.service.ExternalContactSyncService;
import com.syrizo.scrm.synctask.service.ExternalTagSyncService;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.wework.license.WeworkLicenseActiveInfoService;

import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @desc 获取事件回调信息
 */
@Service
public class CustomizedEventServiceImpl implements CustomizedEventService {

    private static final Logger log = LoggerFactory.getLogger(CustomizedEventServiceImpl.class);
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private ContactSyncService contactSyncService;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    /**
     * Used only by onCustomerAcquisitionCustomerStartChat, to set the chat status on a
     * customer-acquisition join record.
     */
    @Autowired
    private WeworkCustomerAcquisitionJoinRecordMapper weworkCustomerAcquisitionJoinRecordMapper;

    @Autowired
    private ExternalContactSyncService externalContactSyncService;

    @Autowired
    private ExternalChatSyncService externalChatSyncService;

    @Autowired
    private ExternalTagSyncService externalTagSyncService;

    @Autowired
    private UserService userService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private AgentIdConvertSyncService agentIdConvertSyncService;

    @Resource
    private WeworkLicenseActiveInfoService weworkLicenseActiveInfoService;

    /**
     * The writes in this method run in one Spring transaction, which by default is rolled back
     * when an unchecked exception escapes. Order matters: contact sync creates or refreshes the
     * member row before it is reloaded and flagged, and the User is created from that reloaded
     * row.
     */
    @Override
    @Transactional
    public void onSubscribe(BaseAgentEvent event) {
        log.info("subscribe:{}", event);
        String corpId = event.getToUserName();
        String weworkUserId = event.getFromUserName();
        Long createTime = event.getCreateTime();
        // CreateTime is in seconds, so it is multiplied by 1000 to give the milliseconds that Date
        // expects. For example, 1700000000 becomes 1700000000000 ms.
        Date authTime = new Date(createTime * 1000);
        Date now = new Date();

        // A null bizId means no business customer is mapped to this corporation id. The event is
        // then dropped before any table is touched.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("商户不存在或已删除. corpId:{}, userId:{}", corpId, weworkUserId);
            return;
        }
        BusinessCustomer biz = businessCustomerMapper.getByCorpId(corpId);
        // Corporations whose sync status still equals INIT_SUITE are skipped, so a subscribe that
        // arrives before the corporation's initial sync has no effect here.
        if (biz.getSyncStatus() == WeworkCorpSyncStatus.INIT_SUITE.getValue()) {
            log.warn("biz corpId is not synchronized, skip this step. bizId={}, corpId={}, weworkUserId={}",
                    bizId, corpId, weworkUserId);
            return;
        }

        // The token is fetched before the contact sync and passed into it. Unlike the
        // external-contact handlers, a blank token does not stop this method.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);

        // 写入wework_user
        contactSyncService.subscribe(bizId, corpId, weworkUserId, accessToken);
        // Reloads the member row after contact sync, then sets it agent-authorized at the event
        // time and clears its deleted flag. A member who unsubscribed and comes back is therefore
        // restored.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        weworkUser.setIsAgentAuth(1);
        weworkUser.setAgentAuthTime(authTime);
        weworkUser.setIsDeleted(0);
        weworkUser.setUpdateTime(now);
        weworkUserMapper.updateByPrimaryKeySelective(weworkUser);

        // A User is inserted only when none is linked to this member id in this corporation, so
        // repeated subscribe or create events do not insert a second User.
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
        if (user == null) {
            log.info("createWeworkUser: 成员转化为用户，corpId:{}, weworkUser:{}", corpId, weworkUser);
            userService.insertUser(weworkUser,false);
        }

        // agentId->userId转化
        agentIdConvertSyncService.syncUserId(corpId,weworkUserId);
    }

    /**
     * Not transactional, and it calls no sync service. It only sets the agent-auth flag to 0 and
     * records the deauth time. The deleted flag and any linked User are left unchanged.
     */
    @Override
    public void onUnsubscribe(BaseAgentEvent event) {
        log.info("unsubscribe:{}", event);
        String corpId = event.getToUserName();
        String weworkUserId = event.getFromUserName();
        Long createTime = event.getCreateTime();
        Date deauthTime = new Date(createTime * 1000);
        Date now = new Date();

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        // An unknown member is logged and ignored; no row is created for it.
        if (weworkUser == null) {
            log.info("wework_user not found, corpId:{}, userId:{}", corpId, weworkUserId);
            return;
        }
        weworkUser.setIsAgentAuth(0);
        weworkUser.setAgentDeauthTime(deauthTime);
        weworkUser.setUpdateTime(now);
        weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
    }

    /**
     * This handler and the agent event and message handlers after it, through recvLink, only log
     * the payload and change no state.
     */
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
        log.info("recv text:{}", msg);
    }

    @Override
    public void recvImage(ImageMsg msg) {
        log.info("recv image:{}", msg);
    }

    @Override
    public void recvVoice(VoiceMsg msg) {
        log.info("recv voice:{}", msg);
    }

    @Override
    public void recvVideo(VideoMsg msg) {
        log.info("recv video:{}", msg);
    }

    @Override
    public void recvLocation(LocationMsg msg) {
        log.info("recv location:{}", msg);
    }

    @Override
    public void recvLink(LinkMsg msg) {
        log.info("recv link:{}", msg);
    }

    /**
     * Runs the same steps as onSubscribe after its sync, but with no bizId lookup, no sync-status
     * check and no access token. updateUser receives the raw timestamp in seconds, while the auth
     * time stored on the member is that timestamp converted to milliseconds.
     */
    @Override
    public void onCreateUser(CreateUser event) {
        log.info("create_user:{}", event);
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        Date authTime = new Date(timestamp * 1000);
        String weworkUserId = event.getUserId();

        contactSyncService.updateUser(corpId, weworkUserId, timestamp);

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        weworkUser.setIsAgentAuth(1);
        weworkUser.setAgentAuthTime(authTime);
        weworkUser.setIsDeleted(0);
        weworkUser.setUpdateTime(new Date());
        weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        User user = userMapper.getByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), corpId);
        if (user == null) {
            log.info("createWeworkUser: 成员转化为用户，corpId:{}, weworkUser:{}", corpId, weworkUser);
            userService.insertUser(weworkUser,false);
        }

        // agentId->userId转化
        agentIdConvertSyncService.syncUserId(corpId,weworkUserId);
    }

    /**
     * A renamed member arrives as UserID plus NewUserID. The rename is applied first so that the
     * detail update works on the current id.
     */
    @Override
    public void onUpdateUser(UpdateUser event) {
        log.info("update_user:{}", event);
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();
        String newWeworkUserId = event.getNewUserID();

        // 先更新weworkUserId，再更新其他信息
        if (StringUtils.isNotBlank(newWeworkUserId)) {
            contactSyncService.updateUserId(corpId, weworkUserId, newWeworkUserId, timestamp);
            // From here on the new id is used. For example, UserID "a" with NewUserID "b" calls
            // updateUserId(corp, "a", "b", t) and then updateUser(corp, "b", t). A blank NewUserID
            // skips the rename and updates "a".
            weworkUserId = newWeworkUserId;
        }
        contactSyncService.updateUser(corpId, weworkUserId, timestamp);
    }

    /**
     * Only delegates to the contact sync service. This method does not change the agent-auth flags
     * or any User created at subscribe or create.
     */
    @Override
    public void onDeleteUser(DeleteUser event) {
        log.info("delete_user:{}", event);
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();

        contactSyncService.deleteUser(corpId, weworkUserId, timestamp);
    }

    /**
     * Passes the department's id, name, parent id and order, plus the event time, to the contact
     * sync service.
     */
    @Override
    public void onCreateParty(CreateParty event) {
        log.info("create_party:{}", event);
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        Integer id = event.getId();
        String name = event.getName();
        Integer parentId = event.getParentId();
        Integer order = event.getOrder();

        contactSyncService.createParty(corpId, id, name, parentId, order, timestamp);
    }

    /**
     * Unlike onCreateParty, no order value is read from the event, so only the name and parent id
     * are passed on.
     */
    @Override
    public void onUpdateParty(UpdateParty event) {
        log.info("update_party:{}", event);
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        Integer id = event.getId();
        String name = event.getName();
        Integer parentId = event.getParentId();

        contactSyncService.updateParty(corpId, id, name, parentId, timestamp);
    }

    /**
     * Removes a department by id alone; no other department fields are read from the event.
     */
    @Override
    public void onDeleteParty(DeleteParty event) {
        log.info("delete_party:{}", event);
        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        Integer id = event.getId();

        contactSyncService.deleteParty(corpId, id, timestamp);
    }

    /**
     * Tag changes on contacts are only logged here.
     */
    @Override
    public void onUpdateTag(UpdateTag event) {
        log.info("update_tag:{}", event);
    }

    @Override
    public void onBatchJobResult(BatchJobResult event) {
        // 异步任务结果
        log.info("batch_job_result:{}", event);
    }

    /**
     * Pulls the contact through the sync service using the agent token. The true flag marks an
     * add, while onEditExternalContact passes false. The event's State is forwarded. A blank token
     * ends the handler before any sync or conversion.
     */
    @Override
    public void onAddExternalContact(AddExternalContact event) {
        log.info("add_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId, externalUserId, timestamp,
                true, event.getState());
        // Runs only after the contact sync, so the conversion sees the contact just written.
        agentIdConvertSyncService.syncExternalUserId(corpId,externalUserId);
    }

    /**
     * Handled exactly like onAddExternalContact, including the true flag and the forwarded State.
     */
    @Override
    public void onAddHalfExternalContact(AddHalfExternalContact event) {
        log.info("add_half_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }
        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId, externalUserId, timestamp,
                true, event.getState());
        agentIdConvertSyncService.syncExternalUserId(corpId,externalUserId);
    }

    /**
     * Differs from the add handlers in two ways: the member must have a true license status, and
     * the flag passed is false.
     */
    @Override
    public void onEditExternalContact(EditExternalContact event) {
        log.info("edit_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }

        // Checked after the token, so a blank token ends the handler before any license lookup. A
        // false status stops the sync and the id conversion.
        final boolean licenseStatus = weworkLicenseActiveInfoService.getWeworkUserLicenseStatus(corpId, userId);
        if (!licenseStatus) {
            log.warn("当前用户未开通企微接口互通，无法拉取数据：corpId：{};licenseStatus:{}", corpId, licenseStatus);
            return;
        }

        externalContactSyncService.modifyExternalContact(accessToken, corpId, userId, externalUserId, timestamp,
                false, event.getState());
        agentIdConvertSyncService.syncExternalUserId(corpId,externalUserId);
    }

    /**
     * Gets no token. The deletion is passed on with the event's corporation, member, contact id
     * and time only.
     */
    @Override
    public void onDelExternalContact(DelExternalContact event) {
        log.info("del_external_contact:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        externalContactSyncService.delExternalContact(corpId, userId, externalUserId, timestamp);
    }

    /**
     * Like onDelExternalContact, it gets no token and passes only the event's ids and time to the
     * sync service.
     */
    @Override
    public void onDelFollowUser(DelFollowUser event) {
        log.info("del_follow_user:{}", event);
        String corpId = event.getToUserName();
        String userId = event.getUserId();
        String externalUserId = event.getExternalUserId();
        Long timestamp = event.getCreateTime();

        externalContactSyncService.delFollowUser(corpId, userId, externalUserId, timestamp);
    }

    /**
     * Failed customer transfers are only logged.
     */
    @Override
    public void onTransferFail(TransferFail event) {
        log.info("transfer_fail:{}", event);
    }

    /**
     * Fetches the group chat through the sync service with the agent token, and stops on a blank
     * token before the call.
     */
    @Override
    public void onCreateExternalChat(CreateExternalChat event) {
        log.info("create_external_chat:{}", event);
        String corpId = event.getToUserName();
        String chatId = event.getChatId();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }

        externalChatSyncService.create(accessToken, corpId, chatId);
    }

    /**
     * The event's QuitScene is forwarded to modify along with the chat id. A blank token stops the
     * handler first.
     */
    @Override
    public void onUpdateExternalChat(UpdateExternalChat event) {
        log.info("update_external_chat:{}", event);
        String corpId = event.getToUserName();
        String chatId = event.getChatId();
        Integer quitScene = event.getQuitScene();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }

        externalChatSyncService.modify(accessToken, corpId, chatId, quitScene);
    }

    /**
     * Gets no token. Dismissal is applied by corporation and chat id only.
     */
    @Override
    public void onDismissExternalChat(DismissExternalChat event) {
        log.info("dismiss_external_chat:{}", event);
        String corpId = event.getToUserName();
        String chatId = event.getChatId();

        externalChatSyncService.dismiss(corpId, chatId);
    }

    /**
     * Uses the same modify call as onUpdateExternalTag, passing the event's change type, tag type,
     * id and create time along with the token as returned.
     */
    @Override
    public void onCreateExternalTag(CreateExternalTag event) {
        log.info("create_external_tag:{}", event);
        String corpId = event.getToUserName();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        externalTagSyncService.modify(accessToken, corpId, event.getChangeType(), event.getTagType(),
                event.getId(), event.getCreateTime());
    }

    /**
     * Stops on a blank token before calling modify. Otherwise it makes the same call as
     * onCreateExternalTag.
     */
    @Override
    public void onUpdateExternalTag(UpdateExternalTag event) {
        log.info("update_external_tag:{}", event);
        String corpId = event.getToUserName();

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("corp_agent_token is blank");
            return;
        }

        externalTagSyncService.modify(accessToken, corpId, event.getChangeType(), event.getTagType(),
                event.getId(), event.getCreateTime());
    }

    /**
     * Gets no token. The tag is deleted using the corporation id, tag type, id and event time.
     */
    @Override
    public void onDeleteExternalTag(DeleteExternalTag event) {
        log.info("delete_external_tag:{}", event);

        externalTagSyncService.delete(event.getToUserName(), event.getTagType(),
                event.getId(), event.getCreateTime());
    }

    /**
     * Balance-low and balance-exhausted notices, and link-unavailable notices, are only logged.
     */
    @Override
    public void onCustomerAcquisitionBalanceLow(BaseCorpEvent event) {
        log.info("customer_acquisition balance_low:{}", event);
    }

    @Override
    public void onCustomerAcquisitionBalanceExhausted(BaseCorpEvent event) {
        log.info("customer_acquisition balance_exhausted:{}", event);
    }

    @Override
    public void onCustomerAcquisitionLinkUnavailable(LinkUnavailable event) {
        log.info("customer_acquisition link_unavailable:{}", event);
    }

    /**
     * Unlike onSubscribe, the corporation is looked up through weworkCorpMapper, and its bizId
     * scopes the record update. A missing corporation ends the handler.
     */
    @Override
    public void onCustomerAcquisitionCustomerStartChat(CustomerStartChat event) {
        log.info("customer_acquisition customer_start_chat:{}", event);
        String corpId = event.getToUserName();
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
        if (weworkCorp == null) {
            log.warn("weworkCorp is null");
            return;
        }
        // The join record is matched by bizId, member id and external contact id, with null passed
        // in the second position, and its chat status is set to 1.
        Long bizId = weworkCorp.getBizId();
        String weworkUserId = event.getUserId();
        String contactId = event.getExternalContactId();
        //更新开通会话状态
        weworkCustomerAcquisitionJoinRecordMapper.updateChatStatus(bizId, null, weworkUserId, contactId, 1);
    }

    /**
     * Approval of message auditing is only logged.
     */
    @Override
    public void onMsgAuditApproved(MsgAuditApproved event) {
        log.info("msg_audit_approved:{}", event);
    }
}
