/*
 * Drives three WeChat Work callback handlers with hand-built events, then reads back the rows they
 * wrote. Each test inserts its own member under a business id and corp id made for that test
 * instance, so rows from other runs don't match its queries. Every handler call goes through
 * callback(), which fills the thread's ReplyContext with that business id, corp id and message
 * type before the handler runs. Events carry createTime in seconds, which the expected rows
 * compare as milliseconds: 1700000000 becomes new Date(1700000000000L).
 */
package com.syrizo.scrm.event.handler;

import static org.junit.jupiter.api.Assertions.*;

import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = Main.class)
class EventHandlersTest {
    @Autowired FriendEventHandler friendHandler;
    @Autowired RoomEventHandler roomHandler;
    @Autowired UserEventHandler userHandler;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    @Autowired DimissionWeworkUserMapper dimissionMapper;
    @Autowired JdbcTemplate jdbc;

    /**
     * JUnit creates a new instance for each test, so each test draws its own bizId below
     * 1,000,000,000 and its own corpId.
     */
    final long bizId = System.nanoTime() % 1_000_000_000L;
    final String corpId = "corp" + uid();

    /**
     * Gives the first 12 hex characters of a random UUID with its dashes removed.
     */
    static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Runs a callback on a fresh thread, so it gets a fresh ReplyContext (as one callback delivery does). */
    void callback(String msgType, Runnable r) {
        // The executor starts a new Thread for every task, so no pooled thread carries an older
        // context. join() waits for the handler and rethrows its failure, wrapped in a
        // CompletionException.
        CompletableFuture.runAsync(() -> {
            ReplyContext ctx = ReplyContextUtil.get();
            ctx.setBizId(bizId);
            ctx.setCorpId(corpId);
            ctx.setMsgType(msgType);
            r.run();
        }, cmd -> new Thread(cmd).start()).join();
    }

    /**
     * The member is stored with this test's business and corp ids, which lets the handlers resolve
     * the event's userId to its num.
     */
    WeworkUser member() {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        w.setNum("w" + uid());
        w.setWeworkUserId("wu" + uid());
        w.setName("m");
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        return w;
    }

    @Test
    void addExternalContactLogsTheAddOnce() {
        WeworkUser w = member();
        AddExternalContact e = new AddExternalContact();
        e.setUserId(w.getWeworkUserId());
        e.setExternalUserId("wm" + uid());
        e.setCreateTime(1700000000L);
        Runnable add = () -> {
            // The init handler runs before the contact handler, within the same callback.
            friendHandler.onAddExternalInit(e);
            friendHandler.onAddExternalContact(e);
        };
        callback("add_external_contact", add);
        String sql = "select count(*) from wework_contact_log where corp_id = ? and contact_id = ? and wework_user_num = ? and add_time = ?";
        // The row is matched on the member's num, even though the event names the member by
        // weworkUserId.
        Object[] args = {corpId, e.getExternalUserId(), w.getNum(), new Date(1700000000000L)};
        assertEquals(1, jdbc.queryForObject(sql, Integer.class, args));
        // a redelivery of the same callback is dropped
        callback("add_external_contact", add);
        // After the second delivery, the count is still 1.
        assertEquals(1, jdbc.queryForObject(sql, Integer.class, args));
    }

    @Test
    void createExternalChatWritesJoinLog() {
        WeworkUser w = member();
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(bizId);
        room.setCorpId(corpId);
        room.setNum("r" + uid());
        room.setWeworkRoomId("wr" + uid());
        // The owner is stored as the member's weworkUserId; the join log is expected to hold the
        // member's num as owner_id.
        room.setOwner(w.getWeworkUserId());
        chatRoomMapper.insertSelective(room);
        CreateExternalChat e = new CreateExternalChat();
        e.setChatId(room.getWeworkRoomId());
        e.setCreateTime(1700000000L);
        callback("change_external_chat", () -> roomHandler.onCreateExternalChat(e));
        assertEquals(w.getNum(), jdbc.queryForObject(
                "select owner_id from wework_room_join_quit_log where corp_id = ? and wework_room_id = ?",
                String.class, corpId, room.getWeworkRoomId()));
    }

    @Test
    void deleteUserRecordsDimission() {
        WeworkUser w = member();
        DeleteUser e = new DeleteUser();
        e.setUserId(w.getWeworkUserId());
        e.setCreateTime(1700000000L);
        callback("change_contact", () -> userHandler.onDeleteUser(e));
        // Both sides are compared as epoch milliseconds, so the check does not depend on which
        // Date class the mapper returns.
        assertEquals(new Date(1700000000000L).getTime(),
                dimissionMapper.selectByCorpIdAndWeworkUserNum(corpId, w.getNum()).getDimissionTime().getTime());
    }
}
