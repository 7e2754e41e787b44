/*
 * Integration tests that feed official-account callbacks through the running Spring context and
 * check what lands in the database and what replies go out over HTTP. Each test creates a fresh
 * OfficialAccount with account(), builds incoming events and texts with subscribe() and text(),
 * and passes them to ReceiveEventService or ReceiveMessageService. It then reads back the fan
 * table, the message store or, through repliesTo(), the customer messages sent to a given openId.
 * Random pieces from uid() keep one run's accounts and fans apart from rows left by another, so
 * every lookup hits only this test's data.
 */
package com.syrizo.scrm.callback.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import cn.mirevo.scrm.weixin.autoreply.service.ActivityAutoReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.AutoReplySender;
import cn.mirevo.scrm.weixin.autoreply.service.ClickEventReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.KeywordAutoReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.RecvMsgAutoReplyService;
import cn.mirevo.scrm.weixin.message.service.MessageService;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.menu.ClickEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.SubscribeEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.TextReqMsg;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.callback.service.ReceiveEventService;
import com.syrizo.scrm.callback.service.ReceiveMessageService;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = Main.class)
class ReceiveOfficialServiceImplTest {
    @Autowired ReceiveEventService eventService;
    @Autowired ReceiveMessageService messageService;
    @Autowired MessageService messages;
    @Autowired OfficialAccountMapper accountMapper;
    @Autowired OfficialAccountFansMapper fansMapper;
    @Autowired AutoReplySender replySender;
    @Autowired ActivityAutoReplyService activityReplies;
    @Autowired KeywordAutoReplyService keywordReplies;
    @Autowired RecvMsgAutoReplyService anyMsgReplies;
    @Autowired ClickEventReplyService clickReplies;
    /**
     * Base URL of the WeChat API the services call; repliesTo reads the recorded outgoing messages
     * from the same host.
     */
    @Value("${wx.api.url}") String wxUrl;

    /**
     * Removing the four dashes leaves 32 hex digits, so taking the first 12 is always in range.
     */
    static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    OfficialAccount account(String appId) {
        OfficialAccount a = new OfficialAccount();
        // The remainder keeps the business id below one billion while still differing between
        // accounts made moments apart.
        a.setBizId(System.nanoTime() % 1_000_000_000L);
        a.setCorpId("corp" + uid());
        a.setAppId(appId);
        // Events address the account by this name as their ToUserName, which is how each test
        // steers its events to its own account.
        a.setUserName("gh_" + uid());
        a.setServiceType(2);
        a.setVerifyType(0);
        a.setIsDeleted(0);
        // The test reads bizId, appId and userName back from this same object to build its events
        // and asserts.
        accountMapper.insertSelective(a);
        return a;
    }

    SubscribeEvent subscribe(String userName, String openId) {
        SubscribeEvent e = new SubscribeEvent();
        e.setToUserName(userName);
        e.setFromUserName(openId);
        e.setCreateTime(1700000000L);
        // The part after "qrscene_" is random per event; the last test strips the prefix and
        // registers an activity rule under that code.
        e.setEventKey("qrscene_" + uid());
        return e;
    }

    @Test
    void subscribeSavesTheFan() {
        OfficialAccount a = account("wx" + uid());
        String openId = "o" + uid();
        eventService.onSubscribe(subscribe(a.getUserName(), openId));
        // The fan found by appId and openId carries this account's bizId, so the subscription was
        // tied to the account named by ToUserName.
        assertEquals(a.getBizId(), fansMapper.queryByAppIdOpenId(a.getAppId(), openId).getBizId());
        // unknown account: nothing saved; account without appid: refused
        eventService.onSubscribe(subscribe("gh_" + uid(), openId));
        // An event for a userName no account has must not throw here, or the test fails before
        // reaching the blank-appId case.
        OfficialAccount blank = account("");
        assertThrows(IllegalArgumentException.class, () -> eventService.onSubscribe(subscribe(blank.getUserName(), openId)));
        // The refused subscription leaves no fan stored under the empty appId.
        assertNull(fansMapper.queryByAppIdOpenId("", openId));
    }

    TextReqMsg text(String userName, String content) {
        TextReqMsg m = new TextReqMsg();
        m.setToUserName(userName);
        m.setFromUserName("o" + uid());
        m.setMsgType("text");
        m.setCreateTime(1700000000L);
        // A nanosecond-based id gives each message its own MsgId, so msgExist below can only
        // succeed for this message.
        m.setMsgId(System.nanoTime());
        m.setContent(content);
        return m;
    }

    /** The customer messages WeChat's stand-in took for this fan, their texts in order. */
    List<String> repliesTo(String openId) throws Exception {
        List<String> texts = new ArrayList<>();
        // All recorded messages come back as one JSON array; path() yields a missing node rather
        // than null, so a message without text.content contributes an empty string instead of
        // failing.
        for (JsonNode m : new ObjectMapper().readTree(new RestTemplate().getForObject(wxUrl + "/stub/wechat/messages", String.class))) {
            if (openId.equals(m.path("touser").asText())) {
                texts.add(m.path("text").path("content").asText());
            }
        }
        return texts;
    }

    @Test
    void textFromUnknownFanPullsFanAndStoresMessageOnce() {
        OfficialAccount a = account("wx" + uid());
        TextReqMsg m = text(a.getUserName(), "hi");
        messageService.receiveText(m);
        assertNotNull(fansMapper.queryByAppIdOpenId(a.getAppId(), m.getFromUserName()));
        assertTrue(messages.msgExist(m.getMsgId()));
    }

    /** A text goes down the reply chain: an activity's key, else a keyword, else the any-message reply; a menu key and a follow by an activity's code reply too. */
    @Test
    void autoRepliesAnswerThroughCustomerMessages() throws Exception {
        // The appId returned by authorize is given to the account, so replies for it can be sent
        // through the authorized sender.
        OfficialAccount a = account(replySender.authorize("auth" + uid()));
        TextReqMsg plain = text(a.getUserName(), "hello");
        messageService.receiveText(plain);
        // With no rules yet, the fan receives nothing; an empty list prints as "[]".
        assertEquals("[]", repliesTo(plain.getFromUserName()).toString());

        activityReplies.addRule(a.getAppId(), "sign-in", "welcome to the event");
        keywordReplies.addRule(a.getAppId(), "price", "the price list");
        anyMsgReplies.addRule(a.getAppId(), "any", "we will answer soon");
        // Each text() call makes a new fan, so each fan's reply list shows the single reply its
        // own message drew.
        TextReqMsg activity = text(a.getUserName(), "sign-in");
        // "what price?" contains the keyword "price" but is not an activity key, so it skips the
        // first link and matches the second.
        TextReqMsg keyword = text(a.getUserName(), "what price?");
        // "hello" matches neither the activity key nor the keyword and so falls to the any-message
        // reply; exactly one reply per fan shows the chain stops at the first match.
        TextReqMsg other = text(a.getUserName(), "hello");
        for (TextReqMsg m : new TextReqMsg[]{activity, keyword, other}) {
            messageService.receiveText(m);
        }
        assertEquals("[welcome to the event]", repliesTo(activity.getFromUserName()).toString());
        assertEquals("[the price list]", repliesTo(keyword.getFromUserName()).toString());
        assertEquals("[we will answer soon]", repliesTo(other.getFromUserName()).toString());

        clickReplies.addRule(a.getAppId(), "MENU_HELP", "how can we help");
        ClickEvent click = new ClickEvent();
        click.setToUserName(a.getUserName());
        click.setFromUserName("o" + uid());
        click.setEventKey("MENU_HELP");
        eventService.onClick(click);
        assertEquals("[how can we help]", repliesTo(click.getFromUserName()).toString());

        SubscribeEvent follow = subscribe(a.getUserName(), "o" + uid());
        // For an event key "qrscene_ab12cd34ef56" the rule is registered under "ab12cd34ef56".
        activityReplies.addRule(a.getAppId(), follow.getEventKey().substring("qrscene_".length()), "thanks for following");
        eventService.onSubscribe(follow);
        assertEquals("[thanks for following]", repliesTo(follow.getFromUserName()).toString());
    }
}
