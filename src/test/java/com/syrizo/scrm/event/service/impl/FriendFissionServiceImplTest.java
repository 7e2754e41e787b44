/*
 * Checks adds through another customer's fission poster. adds() sends a real add event with the
 * inviter's qrcode state and a welcome code; the welcome service is called afterwards on the
 * context it leaves. Plans, posters, joins and prize records come from the fission support class.
 * The tests read the add-friend log, the inviter's join, remote tags and remark, stub reminder
 * messages and the last sent welcome. The first test also deletes the friend and checks that the
 * help is undone.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingAddFriendLog;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingAddFriendLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.handler.FriendEventHandler;
import com.syrizo.scrm.event.service.WelcomeService;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.service.impl.FissionTestSupport;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** A customer who adds the member through another customer's fission poster: the help, its tags, remark and welcome. */
@SpringBootTest(classes = Main.class)
class FriendFissionServiceImplTest extends FissionTestSupport {
    @Autowired FriendEventHandler friendHandler;
    @Autowired WelcomeService welcomeService;
    @Autowired MarketingAddFriendLogMapper addFriendLogMapper;

    /**
     * Clears the thread's reply context and sets it up as an external-contact event, so earlier
     * callbacks leave nothing in it.
     */
    static void callback(Long bizId, String corpId) {
        ReplyContext ctx = ReplyContextUtil.get();
        BeanUtils.copyProperties(new ReplyContext(), ctx);
        ctx.setBizId(bizId);
        ctx.setCorpId(corpId);
        ctx.setMsgType("change_external_contact");
    }

    /** The customer adds "me" through the code (state), as WeChat Work tells it; the reply context is left for the welcome. */
    void adds(WeworkContact c, String state) {
        callback(biz.getId(), corpId);
        AddExternalContact e = new AddExternalContact();
        e.setUserId(me.getWeworkUserId());
        e.setExternalUserId(c.getContactId());
        e.setState(state);
        // A welcome code is set so the welcome service, run later on the same context, has one to
        // send with.
        e.setWelcomeCode("wc" + uid());
        e.setCreateTime(System.currentTimeMillis() / 1000);
        friendHandler.onAddExternalInit(e);
        friendHandler.onAddExternalContact(e);
    }

    MarketingAddFriendLog log(MarketingPlan plan, WeworkContact c) {
        MarketingAddFriendLog probe = new MarketingAddFriendLog();
        probe.setPlanId(plan.getId());
        probe.setContactId(c.getContactId());
        // selectOne expects at most one log row per plan and contact.
        return addFriendLogMapper.selectOne(probe);
    }

    JsonNode lastWelcome() {
        JsonNode sent = new RestTemplate().getForObject(apiUrl + "/stub/wework/welcome_msgs?corpid={c}", JsonNode.class, corpId);
        // The stub lists welcomes in send order, so the last element is the latest one.
        return sent.get(sent.size() - 1);
    }

    @Test
    void anAddThroughAPosterHelpsTheInviterUntilTheHelperLeaves() throws Exception {
        List<String> t = tags("fission-" + uid(), "newcomer", "helper");
        FissionPlanDto dto = planDto("event-" + uid());
        dto.setEnableAttachTag(1);
        dto.setInvalidOnDisfollow(1);
        dto.setInviteQrcodeType(2);
        dto.setAddFriendRemark("fission friend");
        // The first rule is expected to tag the newcomer (Bob) with t.get(0); the second, with
        // stage 1, tags the inviter (Ann) with t.get(1), as the assertions below check.
        dto.setAttachTagRules(Arrays.asList(rule(1, null, null, t.get(0)), rule(2, 1, null, t.get(1))));
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        // Ann's join carries the qrcode state that Bob adds through.
        MarketingJoin annJoin = poster(plan, ann);
        WeworkContact bob = contact("Bob");

        adds(bob, annJoin.getQrcodeState());
        assertTrue(log(plan, bob).getIsSuccess());
        assertEquals(ann.getContactId(), log(plan, bob).getPContactId());
        // One help brings Ann to stage 1.
        assertEquals(1, join(plan, ann.getContactId()).getAddCount());
        assertEquals(1, join(plan, ann.getContactId()).getReachStage());
        assertEquals(t.subList(1, 2), remoteTags(me, ann));
        assertEquals(t.subList(0, 1), remoteTags(me, bob));
        assertEquals("fission friend", remoteRemark(me, bob).path("remark").asText());
        JsonNode reminders = new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", JsonNode.class, corpId);
        assertEquals(1, reminders.size());
        // One reminder is sent, and its text names Ann as the customer.
        assertTrue(reminders.get(0).path("text").path("content").asText().contains("客户昵称：Ann"));
        // Bob is welcomed with the success reply, the plan's page and a poster of his own
        assertTrue(welcomeService.onAddExternalContact());
        JsonNode welcome = lastWelcome();
        assertEquals("thanks", welcome.path("text").path("content").asText());
        // The first attachment links to the plan's page, the channel with id -1.
        assertEquals(channelMapper.selectByPlanIdAndChannelId(plan.getId(), -1L).getUrl(),
                welcome.path("attachments").get(0).path("link").path("url").asText());
        // The second attachment is an image of Bob's own poster, taken from his join row.
        assertEquals("image", welcome.path("attachments").get(1).path("msgtype").asText());
        assertEquals(join(plan, bob.getContactId()).getBgResultUrl(), welcome.path("attachments").get(1).path("image").path("pic_url").asText());

        // Bob deletes the member: his help fails and Ann's count is taken again from the helps that stand
        callback(biz.getId(), corpId);
        DelFollowUser del = new DelFollowUser();
        del.setUserId(me.getWeworkUserId());
        del.setExternalUserId(bob.getContactId());
        del.setCreateTime(System.currentTimeMillis() / 1000);
        friendHandler.onDelFollowUser(del);
        assertFalse(log(plan, bob).getIsSuccess());
        assertEquals(0, join(plan, ann.getContactId()).getAddCount());
        // Bob's own join is marked deleted as well.
        assertEquals(1, join(plan, bob.getContactId()).getIsDeleted());
    }

    @Test
    void aPlanWithNoPrizeLeftEndsAtTheNextAddWhichHelpsNobodyAndGetsTheFinishReply() throws Exception {
        FissionPlanDto dto = planDto("gone-" + uid());
        // ${nickname} is filled with the new customer's name, giving "Bob, it is over".
        dto.setFinishReply(text("${nickname}, it is over"));
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        MarketingJoin annJoin = poster(plan, ann);
        // stage 1 has 2 prizes, stage 2 one: all given
        received(plan, 1, 1);
        received(plan, 1, 1);
        received(plan, 2, 1);
        WeworkContact bob = contact("Bob");

        adds(bob, annJoin.getQrcodeState());
        // Status 2 is what this test expects once no prize is left.
        assertEquals(2, planMapper.selectByPrimaryKey(plan.getId()).getStatus());
        assertFalse(log(plan, bob).getIsSuccess());
        assertEquals(0, join(plan, ann.getContactId()).getAddCount());
        assertTrue(welcomeService.onAddExternalContact());
        JsonNode welcome = lastWelcome();
        assertEquals("Bob, it is over", welcome.path("text").path("content").asText());
        // The finish reply comes alone, with no page link or poster.
        assertEquals(0, welcome.path("attachments").size());
    }
}
