/*
 * Forwards WeWork contact and group-chat callbacks to IdTranslateService, with every id read from
 * the per-request ReplyContext. For a new external contact, it requests a description only when
 * the authorize-account check returns nonzero and no digit-id row exists yet for that contact.
 * Chat creation and chat update both trigger the same room digit-id matching, and neither uses its
 * event argument.
 */
package com.syrizo.scrm.event.service.impl;

import cn.mirevo.scrm.vip.service.IdTranslateService;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;

import com.syrizo.scrm.dal.vip.entity.VipWeworkContactDigitId;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkContactDigitIdMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.VipIdTranslateService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VipIdTranslateServiceImpl implements VipIdTranslateService {
    private static final Logger log = LoggerFactory.getLogger(VipIdTranslateServiceImpl.class);
    @Autowired
    private VipWeworkContactDigitIdMapper vipWeworkContactDigitIdMapper;
    @Autowired
    private VipWeworkAuthorizeAccountMapper vipWeworkAuthorizeAccountMapper;
    @Autowired
    private IdTranslateService idTranslateService;

    @Override
    public void onAddExternalContact() {
        ReplyContext context = ReplyContextUtil.get();
        String corpId = context.getCorpId();
        String weworkUserId = context.getWeworkUserId();
        String weworkUserNum = context.getWeworkUserNum();
        String contactId = context.getContactId();

        // A zero result means the account is not authorized, and the method stops before any
        // lookup or remote call.
        int reset = vipWeworkAuthorizeAccountMapper.isAvailable(corpId, weworkUserNum);
        if (reset == 0) {
            log.info("not vip user, corpId:{}, weworkUserNum:{}", corpId, weworkUserNum);
            return;
        }

        // An existing digit-id row skips the call, so repeated add callbacks for the same contact
        // do not request the description again.
        VipWeworkContactDigitId digitId = vipWeworkContactDigitIdMapper.selectByContactId(corpId, contactId);
        if (digitId == null) {
            idTranslateService.addDescription(corpId, weworkUserId, contactId);
        }

    }

    @Override
    public void onCreateExternalChat(CreateExternalChat event) {
        ReplyContext context = ReplyContextUtil.get();
        Long bizId = context.getBizId();
        String corpId = context.getCorpId();
        // The chat id comes from the context rather than from the event.
        String chatId = context.getChatId();
        idTranslateService.matchChatRoomDigitId(bizId, corpId, chatId);
    }

    @Override
    public void onUpdateExternalChat(UpdateExternalChat event) {
        ReplyContext context = ReplyContextUtil.get();
        Long bizId = context.getBizId();
        String corpId = context.getCorpId();
        String chatId = context.getChatId();
        idTranslateService.matchChatRoomDigitId(bizId, corpId, chatId);
    }
}
