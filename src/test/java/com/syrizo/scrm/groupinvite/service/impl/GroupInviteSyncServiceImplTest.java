/*
 * Tests the sync that sets join_status to 1 on an invitation's customer rows when the customer is
 * found in one of its rooms. Each test builds an invitation and then inserts membership rows with
 * inRoom, optionally closing them with quit. It then runs startAll and reads the join statuses
 * back in contact-id order.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.groupinvite.service.GroupInviteSyncService;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The sync that marks invited customers found in their room as joined, for the invitations not past their deadline. */
@SpringBootTest(classes = Main.class)
class GroupInviteSyncServiceImplTest extends GroupInviteTestSupport {
    @Autowired GroupInviteSyncService service;
    @Autowired GroupInviteTaskMapper taskMapper;

    /**
     * Ordered by contact_id, so the result lines up with the list that customers() returns.
     */
    List<Integer> joined(GroupInviteTask task) {
        return jdbc.queryForList("select join_status from group_invite_contact_detail where task_id = ? order by contact_id", Integer.class,
                task.getId());
    }

    /**
     * A deleted relation row records the customer as having quit at its update_time.
     */
    void quit(WeworkChatRoomRelation rel, long at) {
        jdbc.update("update wework_chat_room_relation set is_deleted = 1, update_time = ? where id = ?", new Date(at), rel.getId());
    }

    @Test
    void marksTheCustomersWhoJoinedAfterTheInvitation() {
        List<WeworkContact> cs = customers(4);
        String room = room(1);
        GroupInviteTask task = taskMapper.getByNum(add(req(0, room)));
        long now = System.currentTimeMillis();
        // cs0 is still in the room, so it reads 1. cs1 joined now and quits a minute in the
        // future, so it also reads 1. cs2 joined a day ago and quit a minute ago, so it reads 0,
        // and cs3 never joined, so it reads 0 too.
        inRoom(room, cs.get(0).getContactId(), new Date(), 0);
        quit(inRoom(room, cs.get(1).getContactId(), new Date(), 0), now + 60_000);
        quit(inRoom(room, cs.get(2).getContactId(), new Date(now - 86_400_000), 0), now - 60_000);
        service.startAll();
        assertEquals(Arrays.asList(1, 1, 0, 0), joined(task));
    }

    @Test
    void leavesInvitationsPastTheirDeadline() {
        List<WeworkContact> cs = customers(1);
        String room = room(1);
        GroupInviteTask task = taskMapper.getByNum(add(req(0, room)));
        // A deadline one second in the past makes the sync skip this invitation, so the customer
        // in the room stays at 0.
        jdbc.update("update group_invite_task set deadline = ? where id = ?", new Date(System.currentTimeMillis() - 1000), task.getId());
        inRoom(room, cs.get(0).getContactId(), new Date(), 0);
        service.startAll();
        assertEquals(Arrays.asList(0), joined(task));
    }
}
