/*
 * Handles the external group chat callbacks for create, update and dismiss. Each handler reads the
 * corp id and message type from the shared ReplyContext and builds a key from them, the chat id
 * and the event time. It goes on only when msgLock.locked accepts that key; otherwise it logs the
 * key and drops the event. It then stores the key, chat id and event time on the context. For
 * create and update it next calls the room log service and then the vip id service.
 */
package com.syrizo.scrm.event.handler;

import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.DismissExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;

import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.RoomLogService;
import com.syrizo.scrm.event.service.VipIdTranslateService;
import com.syrizo.scrm.event.utils.MsgLock;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoomEventHandler {

    private static final Logger log = LoggerFactory.getLogger(RoomEventHandler.class);

    @Autowired
    private MsgLock msgLock;
    @Autowired
    private RoomLogService roomLogService;
    @Autowired
    private VipIdTranslateService vipIdTranslateService;

    public void onCreateExternalChat(CreateExternalChat event) {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String msgType = replyContext.getMsgType();
        String chatId = event.getChatId();
        Long timestamp = event.getCreateTime();
        // The key has the form type:corp:chat:createTime, so a repeat of the same chat event with
        // the same createTime builds an identical key.
        String msgKey = msgType + ":" + corpId + ":" + chatId + ":" + timestamp;
        // The value 30 is passed to locked unchanged. A false result ends the call before any
        // context field is set or any service runs.
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        replyContext.setMsgKey(msgKey);
        replyContext.setChatId(chatId);
        // createTime is in seconds, so it is multiplied by 1000 for Date; for example, 100 becomes
        // 100000 ms.
        replyContext.setTimestamp(new Date(timestamp*1000));
        // 记录日志
        roomLogService.onCreateExternalChat(event);

        // 翻译vipId
        vipIdTranslateService.onCreateExternalChat(event);
    }

    public void onUpdateExternalChat(UpdateExternalChat event) {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String msgType = replyContext.getMsgType();
        String chatId = event.getChatId();
        Long timestamp = event.getCreateTime();
        // The update detail is part of this key. Two different kinds of update on one chat in the
        // same second therefore get separate keys, and both are processed.
        String msgKey = msgType + ":" + corpId + ":" + chatId + ":" + event.getUpdateDetail() + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        replyContext.setMsgKey(msgKey);
        replyContext.setChatId(chatId);
        replyContext.setTimestamp(new Date(timestamp*1000));
        // 记录日志
        roomLogService.onUpdateExternalChat(event);

        // 翻译vipId
        vipIdTranslateService.onUpdateExternalChat(event);
    }

    public void onDismissExternalChat(DismissExternalChat event) {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String msgType = replyContext.getMsgType();
        String chatId = event.getChatId();
        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + chatId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 30L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        // Dismiss only fills the context. No service is called after it.
        replyContext.setMsgKey(msgKey);
        replyContext.setChatId(chatId);
        replyContext.setTimestamp(new Date(timestamp*1000));
        // 不需要记录日志

        // 无vipid
    }
}
