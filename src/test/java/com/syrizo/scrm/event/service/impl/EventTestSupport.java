package com.syrizo.scrm.event.service.impl;

import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import org.springframework.beans.BeanUtils;

/** Tests of the services that WeChat Work's events of the test's corp run. */
abstract class EventTestSupport extends ContactTestSupport {

    /** The reply context of an event of this type, cleared of anything an earlier event left in it. */
    ReplyContext event(String msgType) {
        ReplyContext ctx = ReplyContextUtil.get();
        // The context is bound to the thread, and the test thread is reused across tests, so every
        // property is first reset to a new context's value.
        BeanUtils.copyProperties(new ReplyContext(), ctx);
        ctx.setBizId(biz.getId());
        ctx.setCorpId(corpId);
        ctx.setMsgType(msgType);
        return ctx;
    }

    /** The reply context of the customer's add of the member "me". */
    ReplyContext addedMe(String contactId) {
        // The add runs with a null message type.
        ReplyContext ctx = event(null);
        ctx.setWeworkUserId(me.getWeworkUserId());
        ctx.setWeworkUserNum(me.getNum());
        ctx.setContactId(contactId);
        return ctx;
    }
}
