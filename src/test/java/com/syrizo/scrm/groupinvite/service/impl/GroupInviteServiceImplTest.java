/*
 * Tests the invitation list, its detail, its per-customer rows and its per-member rows, plus who
 * may see them. Before each test the fixture builds two customers of "me", a room with two staff
 * members and one invitation of those customers to the room. Tests then rewrite the send and join
 * rows with JDBC to stand for sending and joining, and read the results back through the service.
 * An invitation whose creator is outside the viewer's reach is denied, and one marked deleted
 * reads as missing.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteInviteDetailReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteListReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteSendDetailReq;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteDetailResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteInviteDetailResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteListResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteRoomResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteSendDetailResp;
import com.syrizo.scrm.groupinvite.service.GroupInviteService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The pages of an invitation: the list, its detail, its customers and its members, for the users the viewer manages. */
@SpringBootTest(classes = Main.class)
class GroupInviteServiceImplTest extends GroupInviteTestSupport {
    @Autowired GroupInviteService service;
    @Autowired GroupInviteTaskMapper taskMapper;

    /**
     * These three fields are rebuilt before each test by invitation(), so each test sees exactly
     * one invitation.
     */
    List<WeworkContact> cs;
    String room;
    GroupInviteTask task;

    @BeforeEach
    void invitation() {
        cs = customers(2);
        room = room(2);
        task = taskMapper.getByNum(add(req(0, room)));
    }

    /**
     * detail takes the invitation's num wrapped in a StrIdDto.
     */
    static StrIdDto id(String id) {
        StrIdDto dto = new StrIdDto();
        dto.setId(id);
        return dto;
    }

    /**
     * A null sendStatus applies no status filter, as the call with null returning both customers
     * shows.
     */
    GroupInviteInviteDetailReq customersReq(Integer sendStatus) {
        GroupInviteInviteDetailReq req = new GroupInviteInviteDetailReq();
        req.setId(task.getNum());
        req.setSendStatus(sendStatus);
        req.setPageDto(new PageDto());
        return req;
    }

    /**
     * Returns the contact ids of the customer rows that pass the send-status filter; invalid
     * statuses throw instead.
     */
    List<String> sentTo(Integer sendStatus) {
        return service.inviteDetail(customersReq(sendStatus)).stream().map(GroupInviteInviteDetailResp::getContactId).collect(Collectors.toList());
    }

    /**
     * Projects one column of a result list so a single assertEquals can compare it.
     */
    static <T> List<Object> all(List<T> list, Function<T, Object> field) {
        return list.stream().map(field).collect(Collectors.toList());
    }

    @Test
    void listsAndDetailsTheInvitation() {
        GroupInviteListReq listReq = new GroupInviteListReq();
        listReq.setPageDto(new PageDto());
        List<GroupInviteListResp> list = service.list(listReq);
        // The list writes its total row count back into the request's PageDto.
        assertEquals(1, listReq.getPageDto().getCount());
        GroupInviteListResp row = list.get(0);
        // One member has not sent yet (noSendCount 1) and two customers are planned (planCount 2).
        // Nothing is sent or joined, and the creator is shown as "operator".
        assertEquals(Arrays.asList(task.getNum(), task.getName(), Collections.singletonList("room-" + room), Collections.singletonList("me"),
                1, 2, 0, 0, "operator"), Arrays.asList(row.getId(), row.getName(), row.getWeworkRoomList(), row.getWeworkUserList(),
                row.getNoSendCount(), row.getPlanCount(), row.getSendCount(), row.getJoinCount(), row.getCreatorName()));

        GroupInviteDetailResp detail = service.detail(id(task.getNum()));
        assertEquals(Arrays.asList(2, 0, 0, 0, "join us", me.getNum(), "me"), Arrays.asList(detail.getPlanCount(), detail.getSendCount(),
                detail.getJoinCount(), detail.getWeworkUserSendCount(), detail.getContext().getText(),
                detail.getWeworkUserList().get(0).getId(), detail.getWeworkUserList().get(0).getName()));
        GroupInviteRoomResp r = detail.getWeworkRoomList().get(0);
        // The name and owner come from the stored room, the QR code from the request, and the
        // member count 2 from the two staff relation rows that room(2) inserted.
        assertEquals(Arrays.asList(room, "room-" + room, "me", "qr-" + room, 2), Arrays.asList(r.getId(), r.getName(), r.getOwner(),
                r.getQrcode(), r.getMemberCount()));
    }

    /** The detail of an invitation whose group chat is not stored shows the room by its id and code, without name or owner. */
    @Test
    void detailsAnInvitationWhoseRoomIsNotStored() {
        // Only the room row is removed; its relation rows stay, and the member count below still
        // reads 2 from them.
        jdbc.update("delete from wework_chat_room where corp_id = ? and wework_room_id = ?", corpId, room);
        GroupInviteRoomResp r = service.detail(id(task.getNum())).getWeworkRoomList().get(0);
        assertEquals(Arrays.asList(room, "qr-" + room, null, null, 2), Arrays.asList(r.getId(), r.getQrcode(), r.getName(), r.getOwner(),
                r.getMemberCount()));
    }

    @Test
    void countsSentAndJoinedCustomersAndFoldsSendStatusesIntoThreeBuckets() {
        // One member means one user detail row; its msg_id is the group send task id that the
        // detail and send rows are keyed by.
        Long msgId = jdbc.queryForObject("select msg_id from group_invite_user_detail where task_id = ?", Long.class, task.getId());
        // Status 3 for the first customer and 5 for the second; the assertions below show them
        // folded to 已发送 and 发送失败.
        jdbc.update("update message_group_send_detail set status = 3 where task_id = ? and receive_id = ?", msgId, cs.get(0).getContactId());
        jdbc.update("update message_group_send_detail set status = 5 where task_id = ? and receive_id = ?", msgId, cs.get(1).getContactId());
        // Marks the member's own send row sent, which sets noSendCount to 0 and the member's
        // status in sendDetail to 已发送.
        jdbc.update("update message_group_send_wework set send_status = 3 where task_id = ?", msgId);
        jdbc.update("update group_invite_contact_detail set join_status = 1 where task_id = ? and contact_id = ?", task.getId(), cs.get(0).getContactId());

        GroupInviteListResp row = service.list(new GroupInviteListReq()).get(0);
        // Only status 3 counts as sent, so the customer with status 5 leaves sendCount at 1.
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(row.getNoSendCount(), row.getSendCount(), row.getJoinCount()));
        GroupInviteDetailResp detail = service.detail(id(task.getNum()));
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(detail.getSendCount(), detail.getJoinCount(), detail.getWeworkUserSendCount()));

        List<GroupInviteInviteDetailResp> rows = service.inviteDetail(customersReq(null));
        // Raw status 3 maps to (3, 已发送) and 5 maps to (4, 发送失败); rows come in contact-id order,
        // the same order as cs.
        assertEquals(Arrays.asList(new EnumDto(3, "已发送"), new EnumDto(4, "发送失败")), all(rows, GroupInviteInviteDetailResp::getSendStatusEnum));
        assertEquals(Arrays.asList(1, 0), all(rows, it -> it.getJoinStatusEnum().getId()));
        GroupInviteInviteDetailResp first = rows.get(0);
        assertEquals(Arrays.asList(cs.get(0).getContactId(), cs.get(0).getCustomerNum(), cs.get(0).getName(), "me", "room-" + room, new EnumDto(1, "企业群发")),
                Arrays.asList(first.getContactId(), first.getCustomerNum(), first.getContactName(), first.getWeworkUserName(),
                        first.getWeworkRoomName(), first.getSendTypeEnum()));
        // Filter 1 finds no one because neither customer is left unsent; 3 and 4 each find one
        // customer, and 2 or 9 are rejected as invalid.
        assertTrue(sentTo(1).isEmpty());
        assertEquals(Collections.singletonList(cs.get(0).getContactId()), sentTo(3));
        assertEquals(Collections.singletonList(cs.get(1).getContactId()), sentTo(4));
        assertEquals("不合法的发送状态", assertThrows(IllegalArgumentException.class, () -> sentTo(2)).getMessage());
        assertEquals("不合法的发送状态", assertThrows(IllegalArgumentException.class, () -> sentTo(9)).getMessage());

        GroupInviteSendDetailReq sendReq = new GroupInviteSendDetailReq();
        sendReq.setId(task.getNum());
        GroupInviteSendDetailResp member = service.sendDetail(sendReq).get(0);
        // isAgentAuth is 1 from the support class's @BeforeEach. The member has one joined
        // customer and one sent task, and expireTaskNum is also 1.
        assertEquals(Arrays.asList(me.getNum(), "me", 1, room, "room-" + room, 1, new EnumDto(3, "已发送"), 1, 1),
                Arrays.asList(member.getWeworkUserId(), member.getWeworkUserName(), member.getIsAgentAuth(), member.getWeworkRoomId(),
                        member.getWeworkRoomName(), member.getJoinCount(), member.getSendStatusEnum(),
                        member.getProcessDto().getAlreadySendTaskNum(), member.getProcessDto().getExpireTaskNum()));
    }

    @Test
    void showsOnlyLiveInvitationsOfManagedUsers() {
        GroupInviteListReq byName = new GroupInviteListReq();
        // The query filters on the invitation name, so a name that matches nothing gives an empty
        // list.
        byName.setQuery("no such name");
        assertTrue(service.list(byName).isEmpty());

        // With the creator outside the managed users, the list silently hides the invitation while
        // the three single-invitation calls throw.
        jdbc.update("update group_invite_task set create_by = ? where id = ?", user.getId() + 1_000_000_000L, task.getId());
        assertTrue(service.list(new GroupInviteListReq()).isEmpty());
        GroupInviteSendDetailReq sendReq = new GroupInviteSendDetailReq();
        sendReq.setId(task.getNum());
        // Each of the three calls is expected to fail with the same access-denied message.
        for (Runnable call : Arrays.<Runnable>asList(() -> service.detail(id(task.getNum())), () -> service.inviteDetail(customersReq(null)),
                () -> service.sendDetail(sendReq))) {
            assertEquals("无权访问该资源", assertThrows(IllegalArgumentException.class, call::run).getMessage());
        }
        // Restores the creator but soft-deletes the task; a deleted invitation then fails exactly
        // like the unknown num "none".
        jdbc.update("update group_invite_task set create_by = ?, is_deleted = 1 where id = ?", user.getId(), task.getId());
        assertEquals("该任务不存在或已删除", assertThrows(IllegalArgumentException.class, () -> service.detail(id(task.getNum()))).getMessage());
        assertEquals("该任务不存在或已删除", assertThrows(IllegalArgumentException.class, () -> service.detail(id("none"))).getMessage());
    }
}
