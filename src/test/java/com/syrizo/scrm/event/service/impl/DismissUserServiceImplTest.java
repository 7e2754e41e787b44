/*
 * Checks what is recorded when a member is deleted and what a later pull collects for that member.
 * deleted() sends a delete_user event with a chosen timestamp. resigned() posts the member's
 * customers to two stub routes. departed() and room() set up members and the group chats they own.
 * One member left long ago and one just now, and the pull is run once. The test expects only the
 * long-gone member to be filled in, a second delete of them to reset the same record, and an
 * unknown user id to leave no record.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUser;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserRoom;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserCustomerMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.event.handler.UserEventHandler;
import com.syrizo.scrm.event.service.DismissUserService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Members who left: recorded on WeChat Work's delete_user event, their waiting customers and group chats pulled later. */
@SpringBootTest(classes = Main.class)
class DismissUserServiceImplTest extends EventTestSupport {
    @Autowired UserEventHandler userHandler;
    @Autowired DismissUserService dismissUserService;
    @Autowired DimissionWeworkUserMapper dimissionMapper;
    @Autowired DimissionWeworkUserCustomerMapper customerMapper;
    @Autowired DimissionWeworkUserRoomMapper roomMapper;
    @Autowired WeworkChatRoomMapper chatRoomMapper;

    /**
     * Each call first resets the reply context as a change_contact event; time is in seconds.
     */
    void deleted(WeworkUser w, long time) {
        event("change_contact");
        DeleteUser e = new DeleteUser();
        e.setUserId(w.getWeworkUserId());
        e.setCreateTime(time);
        userHandler.onDeleteUser(e);
    }

    /** WeChat Work's side: the member resigned, leaving these customers. */
    void resigned(WeworkUser w, String... contactIds) throws Exception {
        // The same body goes to both stub routes, so the member's customers are known to each of
        // them.
        for (String route : new String[] {"customers", "resign"}) {
            Map<String, Object> body = new HashMap<>();
            body.put("corpid", corpId);
            body.put("userid", w.getWeworkUserId());
            body.put("external_userid", contactIds);
            // external_userid is sent as an array of the given contact ids, which may be empty.
            new RestTemplate().postForObject(apiUrl + "/stub/wework/transfer/" + route, new ObjectMapper().writeValueAsString(body), String.class);
        }
    }

    /** A member the member sync already took as departed. */
    WeworkUser departed(String name) {
        WeworkUser w = member(name);
        w.setIsDeleted(1);
        // These are the values this test gives a member the sync has already taken as departed;
        // they are written to the stored row.
        w.setStatus(5);
        w.setEnableQrcode(0);
        weworkUserMapper.updateByPrimaryKeySelective(w);
        return w;
    }

    void room(String roomId, WeworkUser owner) {
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(biz.getId());
        room.setCorpId(corpId);
        room.setNum("r" + uid());
        room.setWeworkRoomId(roomId);
        // The owner is matched by WeChat Work user id, so rooms of "gone" count as his and the
        // room of "me" does not.
        room.setOwner(owner.getWeworkUserId());
        chatRoomMapper.insertSelective(room);
    }

    @Test
    void whatDepartedMembersLeaveWaitingIsPulledOnceTheyAreTenMinutesGone() throws Exception {
        WeworkUser gone = departed("gone");
        WeworkUser late = departed("late");
        String c1 = "wm" + uid();
        String c2 = "wm" + uid();
        resigned(gone, c1, c2);
        // another resigned member of the corp, not recorded here: the corp-wide list brings her customer, left out
        resigned(other, "wm" + uid());
        resigned(late, "wm" + uid());
        String r1 = "wr" + uid();
        String r2 = "wr" + uid();
        room(r1, gone);
        room(r2, gone);
        room("wr" + uid(), me);
        // A fixed timestamp far in the past for "gone", the current time for "late": only the
        // first is past the ten-minute wait when the pull runs.
        deleted(gone, 1700000000L);
        deleted(late, System.currentTimeMillis() / 1000);
        // The id is kept so the later re-delete can be shown to reuse this record.
        long goneId = dimissionMapper.selectByCorpIdAndWeworkUserNum(corpId, gone.getNum()).getId();

        dismissUserService.pullDimissionCustomerAndRoom();
        DimissionWeworkUser d = dimissionMapper.selectByCorpIdAndWeworkUserNum(corpId, gone.getNum());
        assertEquals(1, d.getIsPulled());
        // Two customers: c1 and c2; the customers posted for "other" and "late" are not counted
        // for "gone".
        assertEquals(2, d.getWaitAllocateCustomerCount());
        // Two rooms: r1 and r2; the room owned by "me" is left out.
        assertEquals(2, d.getWaitAllocateRoomCount());
        DimissionWeworkUserCustomer cp = new DimissionWeworkUserCustomer();
        cp.setCorpId(corpId);
        List<DimissionWeworkUserCustomer> customers = customerMapper.select(cp);
        assertEquals(Arrays.asList(c1, c2).stream().sorted().collect(Collectors.toList()),
                customers.stream().map(DimissionWeworkUserCustomer::getWeworkContactId).sorted().collect(Collectors.toList()));
        // Only "gone" was pulled, so any customer row of this corp must be his.
        assertEquals(gone.getNum(), customers.get(0).getWeworkUserNum());
        DimissionWeworkUserRoom rp = new DimissionWeworkUserRoom();
        rp.setCorpId(corpId);
        assertEquals(Arrays.asList(r1, r2).stream().sorted().collect(Collectors.toList()),
                roomMapper.select(rp).stream().map(DimissionWeworkUserRoom::getWeworkRoomId).sorted().collect(Collectors.toList()));
        // left under ten minutes ago: not yet
        DimissionWeworkUser l = dimissionMapper.selectByCorpIdAndWeworkUserNum(corpId, late.getNum());
        assertEquals(0, l.getIsPulled());
        assertEquals(0, l.getWaitAllocateCustomerCount());

        // another delete event of the same member: the same record, to be pulled again
        deleted(gone, 1700000300L);
        d = dimissionMapper.selectByCorpIdAndWeworkUserNum(corpId, gone.getNum());
        // The same id and isPulled back at 0 show the record was reset, not duplicated.
        assertEquals(goneId, d.getId());
        assertEquals(0, d.getIsPulled());
        // a user id that is no member of the corp: nothing recorded
        WeworkUser stranger = new WeworkUser();
        stranger.setWeworkUserId("nobody-" + uid());
        deleted(stranger, 1700000000L);
        DimissionWeworkUser probe = new DimissionWeworkUser();
        probe.setCorpId(corpId);
        // Two records: "gone" and "late"; "other" and the stranger produced none.
        assertEquals(2, dimissionMapper.selectCount(probe));
    }
}
