/*
 * Turns member, department and tag callbacks into ContactSyncService calls, passing the corp id
 * from ToUserName and the event's create time. Member create and update both end in updateUser.
 * Tag updates and batch job results are only logged, and no handler runs in a transaction.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.wework.sdk.callback.corp.contact.BatchJobResult;
import cn.mirevo.wework.sdk.callback.corp.contact.CreateParty;
import cn.mirevo.wework.sdk.callback.corp.contact.CreateUser;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteParty;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateParty;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateTag;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateUser;

import com.syrizo.scrm.callback.service.CorpContactEventService;
import com.syrizo.scrm.synctask.service.ContactSyncService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业通讯录相关事件服务实现
 */
@Service
@Deprecated
public class CorpContactEventServiceImpl implements CorpContactEventService {

    private static final Logger log = LoggerFactory.getLogger(CorpContactEventServiceImpl.class);

    @Autowired
    private ContactSyncService contactSyncService;

    @Override
    public void onCreateUser(CreateUser event) {
        log.info("create_user:{}", event);

        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();

        contactSyncService.updateUser(corpId, weworkUserId, timestamp);
    }

    @Override
    public void onUpdateUser(UpdateUser event) {
        log.info("update_user:{}", event);

        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();
        String newWeworkUserId = event.getNewUserID();

        if(StringUtils.isNotBlank(newWeworkUserId)) {
            contactSyncService.updateUserId(corpId, weworkUserId, newWeworkUserId, timestamp);
            weworkUserId = newWeworkUserId;
        }

        contactSyncService.updateUser(corpId, weworkUserId, timestamp);
    }

    @Override
    public void onDeleteUser(DeleteUser event) {
        log.info("delete_user:{}", event);

        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        String weworkUserId = event.getUserId();

        contactSyncService.deleteUser(corpId, weworkUserId, timestamp);
    }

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

    @Override
    public void onDeleteParty(DeleteParty event) {
        log.info("delete_party:{}", event);

        String corpId = event.getToUserName();
        Long timestamp = event.getCreateTime();
        Integer id = event.getId();

        contactSyncService.deleteParty(corpId, id, timestamp);
    }

    @Override
    public void onUpdateTag(UpdateTag event) {
        log.info("update_tag:{}", event);
    }

    @Override
    public void onBatchJobResult(BatchJobResult event) {
        log.info("batch_job_result:{}", event);
    }
}
