/*
 * Tests that reminding an invitation sends app messages only to members who still have an unsent
 * group send, by reading the messages back from the stub WeWork endpoint. Each test builds
 * customers, rooms and an invitation with the GroupInviteTestSupport helpers. It reloads the task
 * by the num that add returns, calls remind, then polls the stub with messages. Before each test
 * the corp's customized token gets an agent id.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteRemindReq;
import com.syrizo.scrm.groupinvite.service.GroupInviteRemindService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Reminders, as app messages, to the members who have not yet sent an invitation's group send. */
@SpringBootTest(classes = Main.class)
class GroupInviteRemindServiceImplTest extends GroupInviteTestSupport {
    @Autowired GroupInviteRemindService service;
    @Autowired GroupInviteTaskMapper taskMapper;

    @BeforeEach
    void appAgent() {
        jdbc.update("update corp_customized_token set agent_id = 1000002 where corp_id = ?", corpId);
    }

    GroupInviteRemindReq remindOf(GroupInviteTask task) {
        GroupInviteRemindReq req = new GroupInviteRemindReq();
        // The reminder names the invitation by the task's num, not by its database id.
        req.setId(task.getNum());
        return req;
    }

    /** The texts of the app messages the corp sent, waiting (3 s at most) until there are count of them. */
    List<String> messages(int count) throws Exception {
        // Polls for at most 3000 ms and returns whatever it has at the deadline, even if that is
        // fewer than count, so callers must assert the size themselves.
        long deadline = System.currentTimeMillis() + 3000;
        List<String> texts = new ArrayList<>();
        do {
            // Each pass fetches the stub's full message list again, so the previous pass's texts
            // are dropped before refilling.
            texts.clear();
            String json = new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", String.class, corpId);
            for (JsonNode m : new ObjectMapper().readTree(json)) {
                // Each message becomes "touser:content", so an assertion checks the recipient and
                // the text together.
                texts.add(m.path("touser").asText() + ":" + m.path("text").path("content").asText());
            }
            // The sleep comes before the loop test, so even a pass that finds enough messages
            // waits 100 ms.
            Thread.sleep(100);
        } while (texts.size() < count && System.currentTimeMillis() < deadline);
        return texts;
    }

    @Test
    void remindsTheMemberOfTheCustomersItHasNotSentTo() throws Exception {
        List<WeworkContact> cs = customers(7);
        // Giving the first customer the remark VIP shows up in the message as "VIP" in place of
        // that customer's name.
        jdbc.update("update wework_contact_relation set remark = 'VIP' where corp_id = ? and contact_id = ?", corpId, cs.get(0).getContactId());
        // Seven customers and one room holding one staff member; the text names only cs0 (as VIP)
        // and cs1 to cs4, then gives the total "等7个客户".
        GroupInviteTask task = taskMapper.getByNum(add(req(0, room(1))));
        service.remind(remindOf(task));
        // The creation time appears in the text to the minute, so it is formatted the same way
        // from the reloaded task.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(task.getCreateTime());
        assertEquals(me.getWeworkUserId() + ":【示例云助手】\n管理员提醒您发送群发任务：\n“" + task.getName() + "”任务创建于" + created
                + "，将群发给“VIP、" + cs.get(1).getName() + "、" + cs.get(2).getName() + "、" + cs.get(3).getName() + "、"
                + cs.get(4).getName() + "”等7个客户，可前往“群发助手”消息中确认发送。", messages(1).get(0));
    }

    @Test
    void remindsOnlyTheChosenMembersInTheAppsRangeWhoHaveNotSent() throws Exception {
        customers(2);
        String a = room(199);
        // Two rooms of 199 members each; this invitation produces one group_invite_user_detail row
        // per msg_id, read below in id order.
        GroupInviteTask task = taskMapper.getByNum(add(req(0, a, room(199))));
        List<Long> msgIds = jdbc.queryForList("select msg_id from group_invite_user_detail where task_id = ? order by id", Long.class, task.getId());
        // Marks the group send of the first msg_id as send_status 3, the value another test reads
        // as 已发送.
        jdbc.update("update message_group_send_wework set send_status = 3 where task_id = ?", msgIds.get(0));
        jdbc.update("update message_group_send_detail set task_type = 0 where task_id = ?", msgIds.get(1));
        // With app authorization turned off for "me", the first reminder runs while the member is
        // outside the app's range.
        jdbc.update("update wework_user set is_agent_auth = 0 where id = ?", me.getId());
        service.remind(remindOf(task));
        jdbc.update("update wework_user set is_agent_auth = 1 where id = ?", me.getId());
        GroupInviteRemindReq sentOne = remindOf(task);
        // remindId narrows the reminder to the user detail row whose msg_id was marked sent above.
        sentOne.setRemindId(jdbc.queryForObject("select id from group_invite_user_detail where msg_id = ?", Long.class, msgIds.get(0)));
        service.remind(sentOne);
        service.remind(remindOf(task));
        // Asking for two messages makes the poll wait the full 3 s, so the single message asserted
        // next cannot be followed by a late second one.
        List<String> sent = messages(2);
        assertEquals(1, sent.size());
        // Across all three reminders exactly one message arrives, and it uses the short to-do
        // wording, not the detailed text of the first test.
        assertEquals(me.getWeworkUserId() + ":您有一项「客户群发」待办，请前往侧边栏【示例云SCRM】—【待办事项】尽快完成哦~", sent.get(0));

        // Adding 1_000_000_000 to the user's id makes the creator someone else, so the next
        // reminder is refused as access denied.
        jdbc.update("update group_invite_task set create_by = ? where id = ?", user.getId() + 1_000_000_000L, task.getId());
        assertEquals("无权访问该资源", assertThrows(IllegalArgumentException.class, () -> service.remind(remindOf(task))).getMessage());
    }
}
