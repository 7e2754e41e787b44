/*
 * Exercises the two scheduled steps of group sending against a stubbed WeChat Work API and a Kafka
 * broker. Each test seeds task, detail, material or result rows through mappers and JdbcTemplate,
 * calls one service method, then reloads the rows and asserts their new state.
 * `systemTaskSendStart` turns due details into mass messages, and the test reads those messages
 * back from the stub with `remoteMsg`. `freshSendTime` reads rows of `wework_group_msg_result`
 * keyed by message id and settles the details that carry that id. Failed sends of SOP details are
 * also checked on the SOP callback topic.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.material.entity.MaterialManage;
import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;
import com.syrizo.scrm.dal.material.mapper.MaterialManageMapper;
import com.syrizo.scrm.dal.material.mapper.WeworkUploadMaterialMapper;
import com.syrizo.scrm.dal.marketing.entity.SopTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.SopTaskDetailMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.groupsend.service.GroupSendExecuteService;
import java.util.Date;
import java.util.List;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;
import static com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest.readUntil;

/** Enterprise mass messages (WeChat Work add_msg_template) of due group send tasks, and their results read back. */
@SpringBootTest(classes = Main.class)
class GroupSendExecuteServiceImplTest extends SendBTestSupport {
    @Autowired GroupSendExecuteService service;
    @Autowired MaterialManageMapper materialManageMapper;
    @Autowired WeworkUploadMaterialMapper uploadMaterialMapper;
    @Autowired SopTaskDetailMapper sopTaskDetailMapper;
    @Autowired QyRemindMapper remindMapper;
    @Autowired JdbcTemplate jdbc;
    /**
     * Broker address and topic that `readUntil` polls to find the SOP callback of a failed detail.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.sop_task_callback}") String sopTopic;

    /**
     * Asks the stub for what it recorded under the given message id, as JSON with fields such as
     * `corpid`, `chat_type`, `sender`, `external_userid`, `text` and `attachments`.
     */
    JsonNode remoteMsg(String msgId) {
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/groupmsg?msgid={m}", JsonNode.class, msgId);
    }

    /**
     * Registers an uploaded image under `url` with a known media id and links it to task `t`, so
     * the send can put that media id in place of the image item whose `fileUrl` matches.
     */
    void image(MessageGroupSendTask t, String url, String mediaId) {
        WeworkUploadMaterial m = new WeworkUploadMaterial();
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setFileUrl(url);
        m.setType("image");
        m.setMediaId(mediaId);
        m.setIsDeleted(0);
        // Must run before the link is built, because `m.getId()` is read from the inserted row in
        // the next lines.
        uploadMaterialMapper.insertSelective(m);
        MaterialManage link = new MaterialManage();
        link.setBizId(biz.getId());
        link.setCorpId(corpId);
        link.setMaterialId(m.getId());
        link.setFkId(t.getId());
        // Link type 1 paired with the task id is how the material is tied to a group send task
        // here.
        link.setFkType(1);
        link.setFileUrl(url);
        link.setIsDeleted(0);
        materialManageMapper.insertSelective(link);
    }

    @Test
    void dueTaskIsSentAsOneMassMessageOfItsMemberAndItsDetailsWaitForTheResult() {
        String url = "http://127.0.0.1/img/" + uid() + ".png";
        // The text item holds a brace placeholder that is rendered empty, which is why the stub
        // later shows `Hi !`.
        MessageGroupSendTask t = task(1, 1, SendStatus.TO_BE_SEND.getValue(), "[{\"msgType\":\"text\",\"content\":\"Hi {成员昵称}!\"},"
                + "{\"msgType\":\"image\",\"file\":{\"fileUrl\":\"" + url + "\"}},"
                + "{\"msgType\":\"news\",\"news\":{\"title\":\"T\",\"desc\":\"D\",\"imgUrl\":\"http://p\",\"link\":\"http://l\"}}]");
        image(t, url, "media-" + t.getId());
        // Both details share task and sender, so the send groups them into a single mass message.
        MessageGroupSendDetail a = detail(t, me, "wmA" + uid(), 1, SendStatus.TO_BE_SEND);
        MessageGroupSendDetail b = detail(t, me, "wmB" + uid(), 1, SendStatus.TO_BE_SEND);

        service.systemTaskSendStart();

        MessageGroupSendDetail a1 = reload(a);
        assertEquals(SendStatus.SENDING.getValue(), a1.getStatus());
        assertNotNull(a1.getMsgId());
        // One message id on both details proves they went out as one message and not one message
        // per customer.
        assertEquals(a1.getMsgId(), reload(b).getMsgId());
        assertEquals(SendStatus.SENDING.getValue(), reload(t).getSendStatus());
        JsonNode msg = remoteMsg(a1.getMsgId());
        assertEquals(corpId, msg.path("corpid").asText());
        assertEquals("single", msg.path("chat_type").asText());
        assertEquals(me.getWeworkUserId(), msg.path("sender").asText());
        // The receivers appear in the order the details were created: a first, then b.
        assertEquals("[\"" + a.getReceiveId() + "\",\"" + b.getReceiveId() + "\"]", msg.path("external_userid").toString());
        // The text item goes into the `text` field, so the attachments hold only the image and the
        // news item, at index 0 and 1.
        assertEquals("Hi !", msg.path("text").path("content").asText());
        assertEquals("media-" + t.getId(), msg.path("attachments").path(0).path("image").path("media_id").asText());
        // A news item becomes a link attachment whose `url` comes from the item's `link`.
        assertEquals("http://l", msg.path("attachments").path(1).path("link").path("url").asText());
    }

    /** The detail belongs to an SOP: its group send results are called back on Kafka. */
    void sopTask(MessageGroupSendDetail d) {
        SopTaskDetail s = new SopTaskDetail();
        s.setBizId(biz.getId());
        // The SOP row matches the detail by task id and receive id, and the failure callback is
        // found later by that receive id.
        s.setFkId(d.getTaskId());
        s.setTaskType(1);
        s.setCustomerId(d.getReceiveId());
        s.setIsDeleted(0);
        sopTaskDetailMapper.insertSelective(s);
    }

    @Test
    void roomTasksGoAsGroupMessagesUnknownSendersWaitAndRefusedSendsFail() {
        // Second argument 2 with receive type 2 makes a room task, which the stub records with
        // chat type `group` and no external user ids.
        MessageGroupSendTask room = task(1, 2, SendStatus.TO_BE_SEND.getValue(), "[{\"msgType\":\"text\",\"content\":\"all\"}]");
        MessageGroupSendDetail toRooms = detail(room, me, "emptyReceiverId", 2, SendStatus.TO_BE_SEND);
        // The ghost member is never inserted, so its sender cannot be resolved and its detail is
        // left untouched.
        WeworkUser ghost = new WeworkUser();
        ghost.setNum("wughost" + uid());
        MessageGroupSendTask lost = task(1, 1, SendStatus.TO_BE_SEND.getValue(), "[{\"msgType\":\"text\",\"content\":\"x\"}]");
        MessageGroupSendDetail unsent = detail(lost, ghost, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        MessageGroupSendTask refused = task(1, 1, SendStatus.TO_BE_SEND.getValue(), "[{\"msgType\":\"text\",\"content\":\"y\"}]");
        // A corp id with no access token makes the API call fail for this task only, and the other
        // tasks still send.
        refused.setCorpId("wwnotoken" + uid());
        taskMapper.updateByPrimaryKeySelective(refused);
        MessageGroupSendDetail failed = detail(refused, me, "wm" + uid(), 1, SendStatus.TO_BE_SEND);
        sopTask(failed);

        service.systemTaskSendStart();

        JsonNode msg = remoteMsg(reload(toRooms).getMsgId());
        assertEquals("group", msg.path("chat_type").asText());
        assertEquals(me.getWeworkUserId(), msg.path("sender").asText());
        assertEquals(0, msg.path("external_userid").size());
        MessageGroupSendDetail waiting = reload(unsent);
        assertEquals(SendStatus.TO_BE_SEND.getValue(), waiting.getStatus());
        assertNull(waiting.getMsgId());
        // The detail is removed here because it stays due in TO_BE_SEND and would remain so for
        // later runs.
        detailMapper.deleteByPrimaryKey(unsent.getId());
        MessageGroupSendDetail f = reload(failed);
        assertEquals(SendStatus.SEND_FAIL.getValue(), f.getStatus());
        // The failure text is kept as the detail's remark; passing it as the assert message shows
        // the actual text when the check fails.
        assertTrue(f.getRemark().startsWith("access_token missing"), f.getRemark());
        List<ConsumerRecord<String, String>> seen = readUntil(bootstrap, sopTopic, f.getReceiveId());
        // The last record read for the receive id is taken as the callback; status 3 in its JSON
        // marks the failure.
        String callback = seen.get(seen.size() - 1).value();
        assertTrue(callback.contains("\"status\":3") && callback.contains("access_token missing"), callback);
    }

    void result(String msgId, String contactId, String roomId, int status) {
        // Result status as used below: 1 sent, 2 not a friend, 3 limited, 0 for a room not yet
        // sent. `past` becomes the send time that settled details take over.
        jdbc.update("insert into wework_group_msg_result (corp_id, wework_user_id, msg_id, contact_id, wework_room_id, status, send_time)"
                + " values (?, ?, ?, ?, ?, ?, ?)", corpId, me.getWeworkUserId(), msgId, contactId, roomId, status, past);
    }

    /**
     * A detail already handed to WeChat Work: state SENDING with the message id that result rows
     * are matched by.
     */
    MessageGroupSendDetail sending(MessageGroupSendTask t, String receiveId, int receiveType, String msgId) {
        MessageGroupSendDetail d = detail(t, me, receiveId, receiveType, SendStatus.SENDING);
        d.setMsgId(msgId);
        detailMapper.updateByPrimaryKeySelective(d);
        return d;
    }

    @Test
    void resultsOfWeChatSettleDetailsAndLimitedContactsMoveToManualSendingWhereTheTaskSaysSo() {
        String m1 = "m1" + uid();
        String m2 = "m2" + uid();
        String m3 = "m3" + uid();
        // Auto-change type 1 with timeout gap 2 lets limited contacts of this task fall back to
        // manual sending. Task `keep` below lacks both and shows the other branch.
        MessageGroupSendTask change = task(1, 1, SendStatus.SENDING.getValue(), "[]");
        change.setAutoChangeTaskType(1);
        change.setTimeoutGap(2);
        taskMapper.updateByPrimaryKeySelective(change);
        MessageGroupSendDetail sent = sending(change, "wm" + uid(), 1, m1);
        // All three details share `m1`, so a single message carries all three results, told apart
        // by contact id.
        MessageGroupSendDetail limited = sending(change, "wm" + uid(), 1, m1);
        MessageGroupSendDetail notFriend = sending(change, "wm" + uid(), 1, m1);
        MessageGroupSendTask rooms = task(1, 2, SendStatus.SENDING.getValue(), "[]");
        MessageGroupSendDetail toRooms = sending(rooms, "emptyReceiverId", 2, m2);
        MessageGroupSendTask keep = task(1, 1, SendStatus.SENDING.getValue(), "[]");
        MessageGroupSendDetail limitedToo = sending(keep, "wm" + uid(), 1, m3);
        result(m1, sent.getReceiveId(), null, 1);
        result(m1, limited.getReceiveId(), null, 3);
        result(m1, notFriend.getReceiveId(), null, 2);
        result(m2, null, "wrA", 1);
        // Two room results for `m2`: one sent and one not; the detail still counts as sent and
        // records both rooms.
        result(m2, null, "wrB", 0);
        result(m3, limitedToo.getReceiveId(), null, 3);

        // Result rows are applied to the details holding the same message id.
        service.freshSendTime();

        MessageGroupSendDetail s = reload(sent);
        assertEquals(SendStatus.ALREADY_SEND.getValue(), s.getStatus());
        // The completion time is taken from the result's send time and compared to the second,
        // since storage may drop milliseconds.
        assertEquals(past.getTime() / 1000, s.getSendCompleteTime().getTime() / 1000);
        MessageGroupSendDetail l = reload(limited);
        assertEquals(SendStatus.TO_BE_SEND.getValue(), l.getStatus());
        assertEquals(0, l.getTaskType());
        // The limited contact is reset to pending manual sending (task type 0), with a new
        // deadline more than 3,500,000 ms (about 58 minutes) away.
        assertTrue(l.getDeadline().after(new Date(System.currentTimeMillis() + 3_500_000)));
        QyRemind probe = new QyRemind();
        probe.setFkId(change.getId());
        probe.setCorpId(corpId);
        // Exactly one reminder is written for the task that moved its contacts to manual sending.
        assertEquals(1, remindMapper.select(probe).size());
        MessageGroupSendDetail n = reload(notFriend);
        assertEquals(SendStatus.SEND_FAIL.getValue(), n.getStatus());
        assertEquals("客户不是好友", n.getRemark());
        assertEquals(2, n.getContactStatus());
        MessageGroupSendDetail r = reload(toRooms);
        assertEquals(SendStatus.ALREADY_SEND.getValue(), r.getStatus());
        // Room ids are joined with commas in the order the result rows were inserted.
        assertEquals("wrA,wrB", r.getSendTarget());
        assertEquals(SendStatus.ALREADY_SEND.getValue(), reload(rooms).getSendStatus());
        // The task stays SENDING because one of its details went back to TO_BE_SEND, while the
        // room task with all details settled turns ALREADY_SEND.
        assertEquals(SendStatus.SENDING.getValue(), reload(change).getSendStatus());
        MessageGroupSendDetail k = reload(limitedToo);
        assertEquals(SendStatus.SEND_FAIL.getValue(), k.getStatus());
        // Without auto change, the limited contact fails and keeps task type 1, and the remark is
        // set from the result.
        assertEquals(1, k.getTaskType());
        assertEquals("客户已收到其他群发消息", k.getRemark());
    }
}
