/*
 * Handles the callback for a deleted user. It builds a type:corp:user:createTime key and passes it
 * to msgLock.locked with 600 (10*60), where the chat handlers pass 30; when that returns false it
 * logs and stops. After the check it looks up the user's number by corp and user id. It stores the
 * key, user id, number and event time on the shared ReplyContext, then hands the event to
 * DismissUserService.
 */
package com.syrizo.scrm.event.handler;

import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;

import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.DismissUserService;
import com.syrizo.scrm.event.utils.MsgLock;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserEventHandler {

    private static final Logger log = LoggerFactory.getLogger(UserEventHandler.class);

    @Autowired
    private MsgLock msgLock;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private DismissUserService dismissUserService;

    public void onDeleteUser(DeleteUser event) {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String msgType = replyContext.getMsgType();
        String userId = event.getUserId();
        Long timestamp = event.getCreateTime();
        String msgKey = msgType + ":" + corpId + ":" + userId + ":" + timestamp;
        if (!msgLock.locked(msgKey, 10*60L)) {
            log.info("Not locked, msgKey={}", msgKey);
            return;
        }
        // The lookup runs only after the lock check, so an event rejected by locked causes no
        // query. Whatever the mapper returns is stored as is.
        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(corpId, userId);
        replyContext.setMsgKey(msgKey);
        replyContext.setWeworkUserId(userId);
        replyContext.setWeworkUserNum(weworkUserNum);
        replyContext.setTimestamp(new Date(timestamp*1000));
        // 离职回收
        dismissUserService.onDeleteUser(event);
    }
}
