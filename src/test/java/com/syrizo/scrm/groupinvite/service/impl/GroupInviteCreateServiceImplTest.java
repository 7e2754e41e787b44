/*
 * Exercises the group-invite create service: the check that counts who would be invited, the
 * refusals, the task and its group sends, and the cache of customers filtered out. The inherited
 * helpers set up customers and rooms, build requests and add tasks. Each result is then read back
 * through the task, room, user-detail, contact-detail and group-send mappers. As the tests use it,
 * a request's first argument 1 drops customers already in the room, 0 keeps them, and 2 is
 * refused.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteContactDetail;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteRoom;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteUserDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteContactDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteRoomMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteUserDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteAddReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteFilterListReq;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteCheckResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteContactDto;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Invitations to group chats: the check, the cache of customers filtered out, and the making of the task and its group sends. */
@SpringBootTest(classes = Main.class)
class GroupInviteCreateServiceImplTest extends GroupInviteTestSupport {
    @Autowired GroupInviteTaskMapper taskMapper;
    @Autowired GroupInviteRoomMapper inviteRoomMapper;
    @Autowired GroupInviteUserDetailMapper userDetailMapper;
    @Autowired GroupInviteContactDetailMapper contactDetailMapper;
    @Autowired MessageGroupSendTaskMapper sendTaskMapper;
    @Autowired MessageGroupSendDetailMapper sendDetailMapper;

    /**
     * Keeps the contacts' order, so lists can be compared position by position.
     */
    static List<String> ids(List<WeworkContact> list) {
        return list.stream().map(WeworkContact::getContactId).collect(Collectors.toList());
    }

    /**
     * Selects every user detail of the task by example and sorts it by id, so assertions see a
     * fixed order.
     */
    List<GroupInviteUserDetail> users(Long taskId) {
        GroupInviteUserDetail probe = new GroupInviteUserDetail();
        probe.setTaskId(taskId);
        return userDetailMapper.select(probe).stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    List<GroupInviteContactDetail> contacts(Long taskId) {
        GroupInviteContactDetail probe = new GroupInviteContactDetail();
        probe.setTaskId(taskId);
        return contactDetailMapper.select(probe).stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    /**
     * Parses the send task's stored JSON content into messages. Each becomes "type:content", or
     * "type:fileUrl" when it has no text, for example "text:join us" and "image:qr-" plus the
     * room.
     */
    List<String> sendContent(Long sendTaskId) {
        return JSON.parseArray(sendTaskMapper.selectByPrimaryKey(sendTaskId).getContent(), UniformMsgDto.class).stream()
                .map(m -> m.getContent() != null ? m.getMsgType() + ":" + m.getContent() : m.getMsgType() + ":" + m.getFile().getFileUrl())
                .collect(Collectors.toList());
    }

    @Test
    void invitesTheCustomersNotYetInTheRoomThroughAHiddenEnterpriseGroupSend() {
        // The room holds 3 members, one of them the first customer, so with the 200-member limit
        // it has 197 free places. Checking with filtering on plans 2 customers and filters out 1.
        List<WeworkContact> cs = customers(3);
        String room = room(3, cs.get(0));
        GroupInviteAddReq req = req(1, room);

        GroupInviteCheckResp check = createService.check(req);
        assertEquals(Arrays.asList(2, 1, 197), Arrays.asList(check.getPlanCount(), check.getFilterCount(), check.getRoomCount()));

        // add returns the task number, by which the task is fetched.
        GroupInviteTask task = taskMapper.getByNum(add(req));
        assertEquals(2, task.getPlanCount());
        List<GroupInviteContactDetail> contacts = contacts(task.getId());
        assertEquals(ids(cs.subList(1, 3)), contacts.stream().map(GroupInviteContactDetail::getContactId).collect(Collectors.toList()));
        List<GroupInviteUserDetail> users = users(task.getId());
        assertEquals(1, users.size());
        // One user detail for the logged-in staff member, holding the room and the 2 planned
        // customers.
        assertEquals(Arrays.asList(me.getNum(), room, 2), Arrays.asList(users.get(0).getWeworkUserNum(), users.get(0).getWeworkRoomId(),
                users.get(0).getPlanCount()));

        Long msgId = users.get(0).getMsgId();
        // Every contact detail points at the user detail's group send and starts with join status
        // 0.
        assertTrue(contacts.stream().allMatch(c -> c.getMsgId().equals(msgId) && c.getJoinStatus() == 0));
        MessageGroupSendTask send = sendTaskMapper.selectByPrimaryKey(msgId);
        // The group send is tied to the invite task through its foreign-key fields and has visible
        // 0, the hidden send the test name speaks of.
        assertEquals(Arrays.asList(2, task.getId(), 1, 0), Arrays.asList(send.getFkType(), send.getFkTaskId(), send.getTaskType(), send.getVisible()));
        assertEquals(Arrays.asList("text:join us", "image:qr-" + room), sendContent(msgId));
        MessageGroupSendDetail probe = new MessageGroupSendDetail();
        probe.setTaskId(msgId);
        // The receivers are sorted so the comparison does not depend on the order the details were
        // inserted.
        assertEquals(ids(cs.subList(1, 3)), sendDetailMapper.select(probe).stream().map(MessageGroupSendDetail::getReceiveId).sorted()
                .collect(Collectors.toList()));
    }
    /**
     * Accepts any RuntimeException subclass but requires the exact message.
     */
    static void refused(String message, Runnable call) {
        assertEquals(message, assertThrows(RuntimeException.class, call::run).getMessage());
    }

    @Test
    void refusesRoomsItCannotInviteToAndRequestsLackingAChoice() {
        customers(1);
        String room = room(1);
        // A room already holding 200 members, the limit the refusal message names.
        String full = room(200);
        refused("没有选择群", () -> createService.check(req(0)));
        refused("所选群不可重复", () -> createService.check(req(0, room, room)));
        refused("过滤客户参数不合法", () -> createService.check(req(2, room)));
        // An unknown room id is refused, and its id is echoed in brackets.
        refused("群不存在或已删除. [nope]", () -> createService.check(req(0, room, "nope")));
        refused("群成员数量达到200人上限, 无法邀请入群.[room-" + full + "]", () -> createService.check(req(0, full)));
        GroupInviteAddReq noChoice = req(0, room);
        // With isAdvanced unset, add is refused before any task is made.
        noChoice.setIsAdvanced(null);
        refused("是否自动转为手动群发不能为空", () -> add(noChoice));
        GroupInviteTask probe = new GroupInviteTask();
        probe.setCorpId(corpId);
        // None of the refused calls above leaves a task behind for this corp.
        assertEquals(0, taskMapper.selectCount(probe));
    }

    @Test
    void makesNoTaskWhenNoCustomerIsLeftToInvite() {
        // A room with no customers to invite: the check plans 0 and add refuses.
        String empty = room(1);
        assertEquals(0, createService.check(req(0, empty)).getPlanCount());
        assertThrows(BusinessException.class, () -> add(req(0, empty)));
        List<WeworkContact> cs = customers(2);
        String room = room(2, cs.get(0), cs.get(1));
        // Both customers are already members, so filtering removes everyone and add refuses with
        // the all-filtered message.
        assertEquals(0, createService.check(req(1, room)).getPlanCount());
        assertEquals("所有客户都被过滤，没有要邀请的客户", assertThrows(BusinessException.class, () -> add(req(1, room))).getMessage());
        GroupInviteTask probe = new GroupInviteTask();
        probe.setCorpId(corpId);
        assertEquals(0, taskMapper.selectCount(probe));
    }

    @Test
    void sharesTheCustomersOutByTheRoomsFreePlacesScaledUpWhenTooFew() {
        // Rooms of 199 and 198 members have 1 and 2 free places, 3 in all, for 6 customers. The
        // limits come out as 2 and 4: each room's free places doubled, since 3 places are too few
        // for 6 customers.
        List<WeworkContact> cs = customers(6);
        String a = room(199);
        String b = room(198);
        GroupInviteAddReq req = req(0, a, b);
        // Setting isAdvanced to 1 shows up as autoChangeTaskType 1 on each group send below.
        req.setIsAdvanced(1);
        assertEquals(3, createService.check(req).getRoomCount());

        GroupInviteTask task = taskMapper.getByNum(add(req));
        assertEquals(Arrays.asList(2, 4), inviteRoomMapper.queryByTaskId(task.getId()).stream().map(GroupInviteRoom::getLimit)
                .collect(Collectors.toList()));
        List<GroupInviteUserDetail> users = users(task.getId());
        assertEquals(Arrays.asList(a + ":2", b + ":4"), users.stream().map(u -> u.getWeworkRoomId() + ":" + u.getPlanCount())
                .collect(Collectors.toList()));
        List<GroupInviteContactDetail> contacts = contacts(task.getId());
        assertEquals(ids(cs), contacts.stream().map(GroupInviteContactDetail::getContactId).collect(Collectors.toList()));
        // The first 2 customers go to room a and the next 4 to room b, in customer order.
        for (int i = 0; i < 6; i++) {
            GroupInviteUserDetail u = users.get(i < 2 ? 0 : 1);
            // Joining room id and send id compares both fields in one assertion.
            assertEquals(u.getWeworkRoomId() + u.getMsgId(), contacts.get(i).getWeworkRoomId() + contacts.get(i).getMsgId());
        }
        for (GroupInviteUserDetail u : users) {
            assertEquals(Arrays.asList("text:join us", "image:qr-" + u.getWeworkRoomId()), sendContent(u.getMsgId()));
            assertEquals(1, sendTaskMapper.selectByPrimaryKey(u.getMsgId()).getAutoChangeTaskType());
        }
    }

    @Test
    void keepsTheCustomersFilteredOutForPagingUntilCleared() {
        List<WeworkContact> cs = customers(3);
        String room = room(3, cs.get(0), cs.get(1));
        // Nothing is filtered out without filtering, so no cache key is returned.
        assertNull(createService.check(req(0, room)).getFilterCacheKey());
        GroupInviteFilterListReq f = new GroupInviteFilterListReq();
        // With filtering on, the two members are filtered out, and the key returned by the check
        // lists them for paging.
        f.setFilterCacheKey(createService.check(req(1, room)).getFilterCacheKey());
        List<GroupInviteContactDto> all = createService.filterList(f);
        assertEquals(ids(cs.subList(0, 2)), all.stream().map(GroupInviteContactDto::getId).collect(Collectors.toList()));
        assertEquals(cs.get(0).getName(), all.get(0).getName());

        PageDto page = new PageDto();
        // Page 2 of size 1 yields the second filtered customer. The counts are written back into
        // the same PageDto: 2 in total, 1 on this page.
        page.setPageNum(2);
        page.setPageSize(1);
        f.setPageDto(page);
        assertEquals(cs.get(1).getContactId(), createService.filterList(f).get(0).getId());
        assertEquals(Arrays.asList(2, 1), Arrays.asList(page.getCount(), page.getCurPageCount()));

        // After clearing, the same key lists nothing and the total count drops to 0.
        createService.clearFilterCache(f);
        assertTrue(createService.filterList(f).isEmpty());
        assertEquals(0, page.getCount());
    }
}
