/*
 * Drives the welcome message sent when a customer adds a member, using a Spring context and a stub
 * WeChat Work endpoint that records each welcome it receives. Each test creates a contact, relates
 * it to the member me, opens a reply context through addedMe and calls onAddExternalContact. The
 * boolean result tells whether a welcome went out. sentWelcomes then lists what the stub received
 * for this corp, which the tests compare with the config written by welcomeHi.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.service.WelcomeService;
import java.time.Duration;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = Main.class)
class WelcomeServiceImplTest extends EventTestSupport {
    @Autowired WelcomeService welcomeService;
    @Autowired AddFriendConfigMapper addFriendConfigMapper;
    @Autowired WeworkCustomerAcquisitionShareRecordMapper shareRecordMapper;

    @Test
    void newCustomerGetsTheMembersWelcomeOnceAndUnknownSourcesGetNone() {
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        welcomeHi();

        ReplyContext ctx = addedMe(c.getContactId());
        ctx.setWelcomeCode("wc" + uid());
        // Came through some qrcode state while the config is not specified: no welcome.
        ctx.setState("somecode");
        assertFalse(welcomeService.onAddExternalContact());
        ctx.setState(null);
        // With no state the member's config applies, and ${nickname} in the text becomes the
        // contact's name.
        assertTrue(welcomeService.onAddExternalContact());
        // The same welcome code is refused by WeChat Work the second time.
        assertFalse(welcomeService.onAddExternalContact());

        // One send in three calls, because the state-only call and the repeated welcome code sent
        // nothing.
        JsonNode sent = sentWelcomes();
        assertEquals(1, sent.size());
        assertEquals(ctx.getWelcomeCode(), sent.get(0).path("welcome_code").asText());
        assertEquals("Hi Li Lei", sent.get(0).path("text").path("content").asText());
        assertEquals("http://a.b/c", sent.get(0).path("attachments").get(0).path("link").path("url").asText());
    }

    @Test
    void aNicknameHoldingThePlaceholderIsWelcomedAsItIs() {
        WeworkContact c = contact("Li ${nickname}");
        relate(me, c, new Date());
        welcomeHi();

        // The lambda runs on another thread and is cut off after 30 seconds, so a call that never
        // returns fails the test instead of hanging it. addedMe is called inside the lambda so
        // that its setup happens on the thread that makes the service call.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            addedMe(c.getContactId()).setWelcomeCode("wc" + uid());
            assertTrue(welcomeService.onAddExternalContact());
        });
        // The placeholder inside the nickname stays literal, because the filled-in text is not
        // expanded a second time.
        assertEquals("Hi Li ${nickname}", sentWelcomes().get(0).path("text").path("content").asText());
    }

    @Test
    void anAcquisitionShareWhoseLinkIsGoneGivesNoWelcomeInsteadOfFailing() {
        WeworkContact c = contact("Han Meimei");
        relate(me, c, new Date());
        WeworkCustomerAcquisitionShareRecord share = new WeworkCustomerAcquisitionShareRecord();
        share.setNum("s" + uid());
        share.setBizId(biz.getId());
        share.setFkId("fk" + uid());
        // Points the share record at a link id that no link has, which is the gone link this test
        // is about.
        share.setCustomerAcquisitionLinkId(-1L);
        shareRecordMapper.insertSelective(share);

        ReplyContext ctx = addedMe(c.getContactId());
        ctx.setWelcomeCode("wc" + uid());
        ctx.setWeworkCustomerAcquisition(true);
        // The CS_ prefix followed by the share record's num ties this add to that record.
        ctx.setState("CS_" + share.getNum());
        assertFalse(welcomeService.onAddExternalContact());
        assertEquals(0, sentWelcomes().size());
    }

    private void welcomeHi() {
        AddFriendConfig cfg = new AddFriendConfig();
        cfg.setBizId(biz.getId());
        cfg.setCorpId(corpId);
        cfg.setWeworkUserNum(me.getNum());
        cfg.setWelcomeIsEnabled(1);
        // With the welcome not specified, an add through an unknown state such as 'somecode' gets
        // nothing, while an add with no state gets this text. The text holds the ${nickname}
        // placeholder and one link attachment.
        cfg.setWelcomeIsSpecified(0);
        cfg.setWelcomeUseOther(1);
        cfg.setWelcomeJson("{\"text\":\"Hi ${nickname}\",\"attachments\":[{\"msgType\":\"link\",\"title\":\"T\",\"url\":\"http://a.b/c\"}]}");
        addFriendConfigMapper.insertSelective(cfg);
    }

    private JsonNode sentWelcomes() {
        // Fetches the stub's record of welcome requests for this corp as a JSON array, oldest
        // first as the tests read it.
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/welcome_msgs?corpid={c}", JsonNode.class, corpId);
    }
}
