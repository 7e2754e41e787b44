/*
 * Checks SidebarChatService from the logged-in member's side. The test relates me to a customer
 * with a remark and logs in as me. It archives two messages between me and the customer and one
 * from other to the same customer. getTransferList must return only me's chat. getMessageList,
 * given that chat's id, must return its messages with sender names, filling in the corp and the
 * default count itself. The archive and msg helpers come from ConversationServiceImplTest.
 */
package com.syrizo.scrm.chat.service.impl;

import static com.syrizo.scrm.chat.service.impl.ConversationServiceImplTest.archive;
import static com.syrizo.scrm.chat.service.impl.ConversationServiceImplTest.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.dto.TransferUserDto;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.SidebarChatService;
import com.syrizo.scrm.common.dto.ContactIdDto;
import com.syrizo.scrm.common.dto.TalkerMessageRespDto;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SidebarChatServiceImpl: in a customer's sidebar, the logged-in member's own chat with the customer and its archived messages. */
@SpringBootTest(classes = Main.class)
class SidebarChatServiceImplTest extends ContactTestSupport {
    @Autowired SidebarChatService service;
    @Autowired RestHighLevelClient es;
    @Autowired AutoCreateIndexUtil indexUtil;

    @Test
    void theMembersOwnChatOpensOnItsArchivedMessages() throws Exception {
        WeworkContact c = contact("Zhang San");
        WeworkContactRelation r = relate(me, c, new Date());
        r.setRemark("Zhang VIP");
        relationMapper.updateByPrimaryKeySelective(r);
        // The login carries me's id and num, so the service acts as me.
        info.setWeworkUserId(me.getWeworkUserId());
        info.setWeworkUserNum(me.getNum());
        TestLogin.login(redisTemplate, prefix, info);
        // One minute ago; the image is one second later, so a comes before b.
        long t = System.currentTimeMillis() - 60_000;
        String m = me.getWeworkUserId(), wm = c.getContactId();
        ChatMsg a = msg(corpId, biz.getId(), "external-" + uid(), t, "text", "hello", m, null, wm);
        ChatMsg b = msg(corpId, biz.getId(), "external-" + uid(), t + 1000, "image", null, wm, null, m);
        // other's message to the same customer must not add a second chat.
        archive(es, indexUtil, a, b, msg(corpId, biz.getId(), "external-" + uid(), t, "text", "hi", other.getWeworkUserId(), null, wm));

        ContactIdDto p = new ContactIdDto();
        p.setContactId(wm);
        List<TransferUserDto> chats = service.getTransferList(p);
        assertEquals(1, chats.size());
        TransferUserDto mine = chats.get(0);
        // The weworkUserId field of the result carries the member's num; isDimission 0 shows an
        // active member.
        assertEquals(Arrays.asList(me.getNum(), "me", 0), Arrays.asList(mine.getWeworkUserId(), mine.getName(), mine.getIsDimission()));

        // The chat's id opens its messages, oldest first; the corp and business are the logged-in member's.
        MessageReqDto req = new MessageReqDto();
        req.setConversationId(mine.getConversationId());
        req.setWeworkUserId(me.getNum());
        // A wrong corp and a bogus biz id: the assertion below shows the corp is replaced by the
        // logged-in member's.
        req.setCorpId("wwother");
        req.setBizId(-1L);
        List<TalkerMessageRespDto> msgs = service.getMessageList(req).getTalkerMsgList();
        assertEquals(Arrays.asList(a.getMsgId(), b.getMsgId()), msgs.stream().map(TalkerMessageRespDto::getMsgId).collect(Collectors.toList()));
        // A member is named by name and a customer by remark.
        assertEquals(Arrays.asList("me", "Zhang VIP"), msgs.stream().map(TalkerMessageRespDto::getSenderName).collect(Collectors.toList()));
        // The service fills the request in place: count defaults to 20 and corpId becomes the
        // login's corp.
        assertEquals(Arrays.asList(20, corpId), Arrays.asList(req.getCount(), req.getCorpId()));
        // A count keeps the newest messages.
        req.setCount(1);
        assertEquals(Collections.singletonList(b.getMsgId()),
                service.getMessageList(req).getTalkerMsgList().stream().map(TalkerMessageRespDto::getMsgId).collect(Collectors.toList()));
    }
}
