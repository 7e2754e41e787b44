/*
 * Checks adds of a customer from a phone add-friend task. roomPlan() stores a plan with its page
 * channel and room codes. task() stores a task, with remark, tag ids and a welcome that links that
 * plan, plus one detail for member "me" and a mobile. The first test sends a real add without a
 * state and expects the detail, remark, tags and welcome to follow from the task. The second calls
 * the service on a hand-set context to show when a task applies, that the detail's own remark
 * wins, and that a disabled plan is left out.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeMapper;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelTaskDetailRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.handler.FriendEventHandler;
import com.syrizo.scrm.event.service.HandleTelAddFriendEventService;
import com.syrizo.scrm.event.service.WelcomeService;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** A customer added by a member from a phone add-friend task: the task's remark, tags and welcome (with plan rooms). */
@SpringBootTest(classes = Main.class)
class HandleTelAddFriendEventServiceImplTest extends EventTestSupport {
    @Autowired FriendEventHandler friendHandler;
    @Autowired WelcomeService welcomeService;
    @Autowired HandleTelAddFriendEventService service;
    @Autowired TelAddFriendTaskMapper taskMapper;
    @Autowired TelAddFriendTaskDetailMapper detailMapper;
    @Autowired TelTaskDetailRoomMapper detailRoomMapper;
    @Autowired MarketingPlanMapper planMapper;
    @Autowired MarketingChannelMapper channelMapper;
    @Autowired MarketingPlanRoomCodeMapper roomCodeMapper;
    @Autowired WeworkTagMapper weworkTagMapper;

    /** A room plan (enabled or not) with these rooms; answers its link (channel). */
    MarketingChannel roomPlan(int enabled, String... roomIds) {
        MarketingPlan p = new MarketingPlan();
        p.setNum("mp" + uid());
        p.setBizId(biz.getId());
        p.setCorpId(corpId);
        p.setName("rooms");
        p.setIsEnabled(enabled);
        p.setIsDraft(0);
        p.setIsDeleted(0);
        planMapper.insertSelective(p);
        MarketingChannel ch = new MarketingChannel();
        ch.setNum("mc" + uid());
        ch.setBizId(biz.getId());
        ch.setCorpId(corpId);
        ch.setPlanId(p.getId());
        // Channel id -1 marks the plan's own page, whose url the welcome link is expected to
        // carry.
        ch.setChannelId(-1L);
        ch.setUrl("http://plan/" + uid());
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        for (String roomId : roomIds) {
            MarketingPlanRoomCode code = new MarketingPlanRoomCode();
            code.setCorpId(corpId);
            code.setPlanId(p.getId());
            code.setRoomId(roomId);
            code.setIsDeleted(0);
            roomCodeMapper.insertSelective(code);
        }
        return ch;
    }

    /** A task (add type 1) of the member for the mobile, with its remark, tags and a welcome linking the room plan. */
    TelAddFriendTaskDetail task(String mobile, String tagIds, MarketingChannel rooms, String detailRemark) {
        TelAddFriendTask task = new TelAddFriendTask();
        task.setNum("tt" + uid());
        task.setBizId(biz.getId());
        task.setCorpId(corpId);
        task.setTaskName("phones");
        task.setAddType(1);
        task.setTagIds(tagIds);
        task.setFriendRemark("From tel");
        // The planRoom attachment names the plan by channel num; ${senderName} is expected to
        // become the member's name in the sent link.
        task.setWelcomeJson("{\"text\":\"Hi\",\"attachments\":[{\"msgType\":\"planRoom\",\"title\":\"Join ${senderName}'s rooms\","
                + "\"planChannelId\":\"" + rooms.getNum() + "\",\"picUrl\":\"http://pic\"}]}");
        task.setIsDeleted(0);
        taskMapper.insertSelective(task);
        TelAddFriendTaskDetail d = new TelAddFriendTaskDetail();
        d.setNum("td" + uid());
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setTaskNum(task.getNum());
        d.setWeworkUserNum(me.getNum());
        d.setTel(mobile);
        // The detail starts at 1; the first test expects 2 once the add is handled.
        d.setStatus(1);
        // Null in the first test, so the task's remark "From tel" is used.
        d.setFriendRemark(detailRemark);
        detailMapper.insertSelective(d);
        return d;
    }

    @Test
    void theAddedPhoneGetsTheTasksRemarkLiveTagsAndWelcomeWithThePlanRooms() {
        List<String> t = tags("Tel" + uid(), "keep", "gone");
        // The second tag is deleted from the tag table but stays in the task's tag ids.
        weworkTagMapper.delWeworkTagByTagId(biz.getId(), corpId, Collections.singletonList(t.get(1)), null);
        WeworkContact c = contact("Li Lei");
        // Gives an 11-digit mobile such as 13912345678; the event carries no state, and the
        // contact's mobile is the value shared with the task's tel.
        c.setMobile("139" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000));
        weworkContactMapper.updateByPrimaryKeySelective(c);
        MarketingChannel rooms = roomPlan(1, "wr-a" + uid(), "wr-b" + uid());
        // Tag ids are joined with commas, e.g. "id1,id2".
        TelAddFriendTaskDetail d = task(c.getMobile(), t.get(0) + "," + t.get(1), rooms, null);

        event("change_external_contact");
        AddExternalContact e = new AddExternalContact();
        e.setUserId(me.getWeworkUserId());
        e.setExternalUserId(c.getContactId());
        e.setWelcomeCode("wc" + uid());
        e.setCreateTime(System.currentTimeMillis() / 1000);
        friendHandler.onAddExternalInit(e);
        friendHandler.onAddExternalContact(e);
        assertTrue(welcomeService.onAddExternalContact());

        TelAddFriendTaskDetail done = detailMapper.selectByPrimaryKey(d.getId());
        // The detail now records the contact, the remark used, only the live tag and the plan's
        // channel num.
        assertEquals(2, done.getStatus());
        assertEquals(c.getContactId(), done.getContactId());
        assertEquals("From tel", done.getFriendRemark());
        assertEquals(t.get(0), done.getTagIds());
        assertEquals(rooms.getNum(), done.getPlanChannelNum());
        assertEquals("From tel", remoteRemark(me, c).path("remark").asText());
        assertEquals(t.subList(0, 1), remoteTags(me, c));
        JsonNode sent = new RestTemplate().getForObject(apiUrl + "/stub/wework/welcome_msgs?corpid={c}", JsonNode.class, corpId);
        assertEquals(1, sent.size());
        assertEquals("Hi", sent.get(0).path("text").path("content").asText());
        JsonNode link = sent.get(0).path("attachments").get(0).path("link");
        // ${senderName} became "me", the member's name.
        assertEquals("Join me's rooms", link.path("title").asText());
        assertEquals(rooms.getUrl(), link.path("url").asText());
        List<String> roomIds = roomCodeMapper.queryRoomByPlanId(corpId, rooms.getPlanId());
        assertEquals(2, roomIds.size());
        // The plan's two rooms are copied onto the detail, in the same order.
        assertEquals(roomIds, detailRoomMapper.queryTaskRoomIds(d.getId()));
    }

    @Test
    void theDetailsOwnRemarkWinsAndADisabledRoomPlanIsLeftOutOfTheWelcome() {
        // Empty tag ids, a disabled plan and the detail's own remark.
        TelAddFriendTaskDetail d = task("139" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000), "",
                roomPlan(0, "wr" + uid()), "Own remark");
        ReplyContext ctx = event("change_external_contact");
        ctx.setWeworkUserNum(me.getNum());
        // The context is filled by hand; the detail is named by id, so no lookup by mobile is
        // involved.
        ctx.setTaskDetailId(d.getId());
        // not a phone add: no remark, tags or welcome of a task
        assertNull(service.getRemark());
        assertNull(service.getWelcome());
        ctx.setTelAddFriend(true);
        assertEquals("Own remark", service.getRemark());
        // With empty tag ids, no tags are given.
        assertNull(service.getTagIds());
        assertEquals("Hi", service.getWelcome().getText());
        // The disabled plan's attachment is dropped, and no channel or rooms are stored on the
        // detail.
        assertEquals(Collections.emptyList(), service.getWelcome().getAttachments());
        assertNull(detailMapper.selectByPrimaryKey(d.getId()).getPlanChannelNum());
        assertEquals(Collections.emptyList(), detailRoomMapper.queryTaskRoomIds(d.getId()));
    }
}
