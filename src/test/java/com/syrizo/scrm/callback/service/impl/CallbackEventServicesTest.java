/*
 * Calls the WeChat Work event handlers directly with events built on the corp, the members "me"
 * and "other" and the mappers that ContactTestSupport provides, then reads the rows back to check
 * flags, times and follower counts. event fills the common header of every event, and followed
 * prepares a customer with one live, non-zombie relation from "me", so each test can see the
 * handler lower a count or change a flag.
 */
package com.syrizo.scrm.callback.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.callback.service.AgentEventService;
import com.syrizo.scrm.callback.service.CorpContactEventService;
import com.syrizo.scrm.callback.service.CorpExternalEventService;
import com.syrizo.scrm.callback.service.CustomizedEventService;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The WeChat Work event handlers, called as the program joins them, on a corp of the test's own. */
@SpringBootTest(classes = Main.class)
class CallbackEventServicesTest extends ContactTestSupport {
    @Autowired AgentEventService agentEventService;
    @Autowired CorpContactEventService corpContactEventService;
    @Autowired CorpExternalEventService corpExternalEventService;
    @Autowired CustomizedEventService customizedEventService;

    private <T extends BaseAgentEvent> T event(T e, String from) {
        e.setToUserName(corpId);
        e.setFromUserName(from);
        // Seconds; the handlers store this as 1700000000000 ms, which the checks below expect.
        e.setCreateTime(1700000000L);
        e.setAgentId(1000002);
        return e;
    }

    /** A customer followed by "me" (one follower, not a zombie fan). */
    private WeworkContact followed() {
        WeworkContact c = contact("customer");
        // The count starts at 1 so that a decrement to 0 can be seen.
        c.setWeworkUserCount(1);
        weworkContactMapper.updateByPrimaryKeySelective(c);
        WeworkContactRelation r = relate(me, c, new Date());
        // Starts as not a zombie fan, so that the del-follow-user test can see the flag turn on.
        r.setIsZombieFans(0);
        relationMapper.updateByPrimaryKeySelective(r);
        return c;
    }

    @Test
    void agentUnsubscribeClearsTheMembersAgentAuth() {
        me.setIsAgentAuth(1);
        weworkUserMapper.updateByPrimaryKeySelective(me);
        // The sender is the member's WeChat Work user id, which is how the handler finds the
        // member.
        agentEventService.onUnsubscribe(event(new BaseAgentEvent(), me.getWeworkUserId()));
        WeworkUser u = weworkUserMapper.selectByPrimaryKey(me.getId());
        assertEquals(0, u.getIsAgentAuth());
        assertEquals(1700000000000L, u.getAgentDeauthTime().getTime());
        // Unsubscribing only clears agent auth and stamps the time; the member is not deleted.
        assertEquals(0, u.getIsDeleted());
    }

    @Test
    void corpDeleteUserDeletesTheMember() {
        DeleteUser e = event(new DeleteUser(), "sys");
        e.setUserId(me.getWeworkUserId());
        corpContactEventService.onDeleteUser(e);
        assertEquals(1, weworkUserMapper.selectByPrimaryKey(me.getId()).getIsDeleted());
        // "other" stays undeleted, so only the named user is removed.
        assertEquals(0, weworkUserMapper.selectByPrimaryKey(other.getId()).getIsDeleted());
    }

    @Test
    void corpDelExternalContactDeletesTheRelationAndLowersTheFollowCount() {
        WeworkContact c = followed();
        DelExternalContact e = event(new DelExternalContact(), "sys");
        e.setUserId(me.getWeworkUserId());
        e.setExternalUserId(c.getContactId());
        corpExternalEventService.onDelExternalContact(e);
        WeworkContactRelation r = relationMapper.get(corpId, me.getWeworkUserId(), c.getContactId());
        // The relation is soft-deleted with the event's time, and the customer's follower count
        // drops from 1 to 0.
        assertEquals(1, r.getIsDeleted());
        assertEquals(1700000000000L, r.getDeletedTime().getTime());
        assertEquals(0, weworkContactMapper.selectByPrimaryKey(c.getId()).getWeworkUserCount());
    }

    @Test
    void customizedDelFollowUserMarksAZombieFan() {
        WeworkContact c = followed();
        DelFollowUser e = event(new DelFollowUser(), "sys");
        e.setUserId(me.getWeworkUserId());
        e.setExternalUserId(c.getContactId());
        customizedEventService.onDelFollowUser(e);
        WeworkContactRelation r = relationMapper.get(corpId, me.getWeworkUserId(), c.getContactId());
        // On the customized path the relation is kept but marked as a zombie fan, while the
        // follower count still falls from 1 to 0.
        assertEquals(1, r.getIsZombieFans());
        assertEquals(0, r.getIsDeleted());
        assertEquals(0, weworkContactMapper.selectByPrimaryKey(c.getId()).getWeworkUserCount());
    }
}
