/*
 * Integration tests for ScrmContactService, built on ContactTestSupport, which supplies the
 * business, corpId, the members me and other, and helpers that seed contacts, relations, remark
 * mobiles and tags. Each test writes rows, calls the service and checks the answers. Covered are
 * lookups by mobile, union id, customer number and digit id; associates with their rooms and
 * members; official-account and mini-program lookups; tag marking followed by asynchronous sync;
 * remark-mobile updates; and relation history over time ranges.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.AddWeworkStatusEnum;
import com.syrizo.scrm.common.service.ScrmContactService;
import com.syrizo.scrm.common.service.dto.req.ModMobileSyncReq;
import com.syrizo.scrm.common.service.dto.req.ScrmMarkWeworkTagReqDto;
import com.syrizo.scrm.common.service.dto.resp.ContactAssociateResp;
import com.syrizo.scrm.common.service.dto.resp.DeletedWeworkContactResp;
import com.syrizo.scrm.common.service.dto.resp.WeworkContactResp;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserAssociateDto;
import com.syrizo.scrm.common.service.impl.CustomerCenterDataInitServiceImplTest;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ScrmContactServiceImpl answers other programs about WeChat Work customers: by mobile, id and time, and marks or re-mobiles them. */
@SpringBootTest(classes = Main.class)
class ScrmContactServiceImplTest extends ContactTestSupport {
    @Autowired ScrmContactService scrmContactService;
    @Autowired OfficialAccountMapper officialAccountMapper;
    @Autowired AppletInfoMapper appletInfoMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;

    /**
     * One day in milliseconds, 86_400_000. The 1000L makes the product a long.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * A selective update writes only the fields set on c and then returns c, so a caller can
     * update and keep using the same object.
     */
    WeworkContact update(WeworkContact c) {
        weworkContactMapper.updateByPrimaryKeySelective(c);
        return c;
    }

    WeworkContactRelation update(WeworkContactRelation r) {
        relationMapper.updateByPrimaryKeySelective(r);
        return r;
    }

    /**
     * Keeps the service's order, so assertions on ids also check the order in which results come
     * back.
     */
    static List<String> ids(List<WeworkContactResp> list) {
        return list.stream().map(WeworkContactResp::getContactId).collect(Collectors.toList());
    }

    @Test
    void searchFindsCustomersByTheirOwnOrARemarkMobile() {
        WeworkContact c = contact("Li Lei");
        c.setMobile("13800000001");
        c.setUnionid("un" + uid());
        update(c);
        WeworkContact d = contact("Han Meimei");
        // A remark mobile stored with a final 0, which search finds.
        remarkMobile(me, d, "13800000002", 0);
        // Stored with 1 instead of 0, this remark mobile is not found by search below.
        remarkMobile(me, contact("Li Ming"), "13800000003", 1);

        assertEquals("Li Lei", scrmContactService.search(corpId, "13800000001").getName());
        assertEquals(d.getContactId(), scrmContactService.search(corpId, "13800000002").getContactId());
        assertNull(scrmContactService.search(corpId, "13800000003"));
        // An empty corpId gives null, not a match from some other corp.
        assertNull(scrmContactService.search("", "13800000001"));
        // The expected order is c then d even though 002 is asked first. The blank mobile and the
        // repeated 001 add no entries.
        assertEquals(Arrays.asList(c.getContactId(), d.getContactId()),
                ids(scrmContactService.search(corpId, Arrays.asList("13800000002", "", "13800000001", "13800000001"))));
        // A whitespace-only mobile matches nothing, giving an empty list rather than null.
        assertTrue(scrmContactService.search(corpId, Collections.singletonList(" ")).isEmpty());
        assertEquals(c.getContactId(), scrmContactService.getContactIdByUnionId(corpId, c.getUnionid()));
        assertNull(scrmContactService.getContactIdByUnionId(corpId, "un-unknown"));
    }

    @Test
    void associateAndAppsForOtherPrograms() {
        WeworkContact c = contact("Sun Li");
        // This relation gives the associate result its member entry.
        relate(me, c, new Date());
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(biz.getId());
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + uid());
        room.setName("Class 1");
        roomMapper.insertSelective(room);
        WeworkChatRoomRelation inRoom = new WeworkChatRoomRelation();
        inRoom.setCorpId(corpId);
        inRoom.setWeworkRoomId(room.getWeworkRoomId());
        inRoom.setMemberId(c.getContactId());
        inRoom.setIsDeleted(0);
        // Room membership is keyed by corpId, room id and the contact id as member id. isDeleted 0
        // keeps it counted.
        roomRelationMapper.insertSelective(inRoom);

        // Looked up by customer number with a null third argument; the one entry bundles the
        // contact, its rooms and its members.
        List<ContactAssociateResp> list = scrmContactService.queryContactAssociate(corpId, c.getCustomerNum(), null);
        assertEquals(1, list.size());
        assertEquals("Sun Li", list.get(0).getContactResp().getName());
        assertEquals("Class 1", list.get(0).getWeworkRooms().get(0).getName());
        assertEquals(room.getWeworkRoomId(), list.get(0).getWeworkRooms().get(0).getWeworkRoomId());
        assertEquals("me", list.get(0).getWeworkUsers().get(0).getNickname());
        // An unknown corp gives an empty list.
        assertTrue(scrmContactService.queryContactAssociate("ww-unknown-" + uid(), c.getCustomerNum(), null).isEmpty());
        // A customer number obtained for an unseen H5 cookie gives null instead, so callers must
        // tell the two misses apart.
        assertNull(scrmContactService.queryContactAssociate(corpId, ccCustomerNumService.getCustomerNumByH5Cookie(biz.getId(), "ck" + uid()), null));

        OfficialAccount oa = new OfficialAccount();
        oa.setBizId(biz.getId());
        oa.setAppId("wxo" + uid());
        oa.setNickName("News");
        oa.setIsDeleted(0);
        officialAccountMapper.insertSelective(oa);
        AppletInfo mini = new AppletInfo();
        mini.setBizId(biz.getId());
        mini.setAppId("wxm" + uid());
        mini.setStoreName("Shop");
        mini.setIsDeleted(0);
        appletInfoMapper.insertSelective(mini);
        assertEquals("News", scrmContactService.official(oa.getAppId()).getNickName());
        assertEquals(biz.getId(), scrmContactService.miniProgram(mini.getAppId()).getBizId());
        assertEquals("Shop", scrmContactService.miniProgram(mini.getAppId()).getStoreName());
        // An unknown app id returns an object whose appId is null, not null itself, so callers
        // must check the field.
        assertNull(scrmContactService.official("wx-unknown").getAppId());
        assertNull(scrmContactService.miniProgram("wx-unknown").getAppId());
    }

    @Test
    void markWeworkTagMarksTheMembersAndSyncsEveryTagTheCustomerHas() throws Exception {
        // Sync is switched on with "1" before tagging, since the test expects the tags to spread
        // to every member.
        tagSync("1");
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = contact("Zhou Jie");
        relate(me, c, new Date());
        relate(other, c, new Date());
        // Before the mark, other holds silver only in the database and me holds no tag.
        dbTag(other, c, t.get(1));
        ScrmMarkWeworkTagReqDto req = new ScrmMarkWeworkTagReqDto();
        req.setCorpId(corpId);
        req.setContactId(c.getContactId());
        req.setWeworkUserIds(Collections.singletonList(me.getWeworkUserId()));
        req.setAddTagIds(Collections.singletonList(t.get(0)));
        // Only me is named in weworkUserIds, so only me is marked at once.
        scrmContactService.markWeworkTag(req);

        // Marked at once; then the sync gives every member what any has.
        assertTrue(remoteTags(me, c).contains(t.get(0)));
        // Waits until both members' remote tags equal the full set {gold, silver}. The comparison
        // uses sets, so order and repeats do not matter.
        CustomerCenterDataInitServiceImplTest.await(() -> new HashSet<>(remoteTags(me, c)).equals(new HashSet<>(t))
                && new HashSet<>(remoteTags(other, c)).equals(new HashSet<>(t)));
        // The same request with a whitespace-only corpId must fail with BusinessException.
        req.setCorpId(" ");
        assertThrows(BusinessException.class, () -> scrmContactService.markWeworkTag(req));
    }

    @Test
    void mobilesReachTheLiveMembersRemarksUpToFive() {
        WeworkContact c = contact("Gao Fei");
        WeworkUser full = member("full");
        WeworkUser zombie = member("zombie");
        relate(me, c, new Date());
        relate(full, c, new Date());
        WeworkContactRelation z = relate(zombie, c, new Date());
        // The zombie relation is flagged but not deleted, and the update below must leave it
        // alone.
        z.setIsZombieFans(1);
        update(z);
        remarkMobile(me, c, "13800000011", 0);
        // me also gets an empty remark mobile, which does not survive in the result.
        remarkMobile(me, c, "", 0);
        for (int i = 1; i <= 5; i++) {
            // full already holds five remark mobiles, 13800000021 to 13800000025.
            remarkMobile(full, c, "1380000002" + i, 0);
        }
        ModMobileSyncReq req = new ModMobileSyncReq();
        req.setCorpId(corpId);
        req.setContactId(c.getContactId());
        // Five new mobiles plus me's existing 011 make six, one over the cap of five.
        req.setMobiles(Arrays.asList("13800000012", "13800000013", "13800000014", "13800000015", "13800000016"));
        scrmContactService.modMobileByAllWeworkUserIds(req);

        // me keeps 011 first and gains 012 to 015; 016 is cut to stay at five, and the empty entry
        // is gone.
        assertEquals("[\"13800000011\",\"13800000012\",\"13800000013\",\"13800000014\",\"13800000015\"]",
                remoteRemark(me, c).path("remark_mobiles").toString());
        // full and zombie both read back "{}", the same as for a member whose remark was never
        // written.
        assertEquals("{}", remoteRemark(full, c).toString());
        assertEquals("{}", remoteRemark(zombie, c).toString());

        // Which of the asked customers the member still has.
        WeworkContact left = contact("Left");
        WeworkContactRelation gone = relate(me, left, new Date());
        gone.setIsDeleted(1);
        // With its relation deleted, left no longer counts as me's customer.
        update(gone);
        assertEquals(Collections.singletonList(c.getContactId()),
                scrmContactService.filterContactIdByWeworkUserNum(me.getNum(), Arrays.asList(c.getContactId(), left.getContactId())));
        assertTrue(scrmContactService.filterContactIdByWeworkUserNum("wu-unknown", Collections.singletonList(c.getContactId())).isEmpty());
        // A blank member number throws IllegalArgumentException even when the list is null.
        assertThrows(IllegalArgumentException.class, () -> scrmContactService.filterContactIdByWeworkUserNum("", null));
    }

    @Test
    void idsMapsAndRelationHistory() {
        WeworkContact c = contact("Lin Tao");
        c.setWeworkDigitId("d" + uid());
        update(c);
        WeworkContact d = contact("Ma Rui");
        Map<String, String> byDigit = new HashMap<>();
        byDigit.put(c.getWeworkDigitId(), c.getCustomerNum());
        // An unknown digit id is simply absent from the map.
        assertEquals(byDigit, scrmContactService.getCustomerNumByWeworkDigitIds(biz.getId(), Arrays.asList(c.getWeworkDigitId(), "d-unknown")));
        Map<String, String> toDigit = new HashMap<>();
        toDigit.put(c.getCustomerNum(), c.getWeworkDigitId());
        toDigit.put(d.getCustomerNum(), null);
        // The reverse direction keeps every customer asked for, mapping d, which has no digit id,
        // to null.
        assertEquals(toDigit, scrmContactService.getWeworkDigitIdsByCustomerNum(biz.getId(), Arrays.asList(c.getCustomerNum(), d.getCustomerNum())));

        Date now = new Date();
        // me added c three days ago. other adds c now and then deletes the relation.
        relate(me, c, new Date(now.getTime() - 3 * DAY));
        WeworkContactRelation lost = relate(other, c, now);
        lost.setIsDeleted(1);
        lost.setDeletedTime(now);
        update(lost);
        // d's only relation is a zombie one added now.
        WeworkContactRelation zombie = relate(member("zombie"), d, now);
        zombie.setIsZombieFans(1);
        update(zombie);
        List<ContactAssociateResp> infos = scrmContactService.queryContactInfoByContactIds(biz.getId(), Arrays.asList(c.getContactId(), d.getContactId()));
        // Names come back in the order the contact ids were asked.
        assertEquals(Arrays.asList("Lin Tao", "Ma Rui"), infos.stream().map(i -> i.getContactResp().getName()).collect(Collectors.toList()));
        Map<String, Integer> status = infos.get(0).getWeworkUsers().stream()
                .collect(Collectors.toMap(WeworkUserAssociateDto::getWeworkUserNum, WeworkUserAssociateDto::getAddWeworkStatus));
        assertEquals(AddWeworkStatusEnum.ADD.getValue(), status.get(me.getNum()).intValue());
        // The deleted relation is reported as DEL.
        assertEquals(AddWeworkStatusEnum.DEL.getValue(), status.get(other.getNum()).intValue());
        // The zombie relation is reported as DEL as well, although it is not deleted.
        assertEquals(AddWeworkStatusEnum.DEL.getValue(), infos.get(1).getWeworkUsers().get(0).getAddWeworkStatus().intValue());

        // other's deleted relation is left out, so only me remains.
        assertEquals(Collections.singletonList(me.getWeworkUserId()), scrmContactService.queryWeworkUserIdsByContactId(biz.getId(), c.getContactId()));
        // The zombie relation is included here despite its DEL status above.
        assertEquals(Collections.singletonList(zombie.getWeworkUserId()), scrmContactService.queryWeworkUserIdsByContactId(biz.getId(), d.getContactId()));
        Map<String, Set<String>> added = scrmContactService.queryIsAddedFriendByContactIdsAndAddTime(biz.getId(),
                Arrays.asList(c.getContactId(), d.getContactId()), new Date(now.getTime() - DAY), null);
        // me added c three days ago, before the start, so only other counts, even though its
        // relation is deleted.
        assertEquals(new HashSet<>(Arrays.asList(other.getWeworkUserId())), added.get(c.getContactId()));
        assertEquals(Collections.singleton(zombie.getWeworkUserId()), added.get(d.getContactId()));
        // A null start gives an empty map rather than every relation.
        assertTrue(scrmContactService.queryIsAddedFriendByContactIdsAndAddTime(biz.getId(), Collections.singleton(c.getContactId()), null, null).isEmpty());

        // One log per member at the same time: me's not deleted, other's deleted.
        for (WeworkUser u : Arrays.asList(me, other)) {
            WeworkContactLog l = new WeworkContactLog();
            l.setBizId(biz.getId());
            l.setCorpId(corpId);
            l.setWeworkUserNum(u.getNum());
            l.setContactId(c.getContactId());
            l.setIsDeleted(u == other ? 1 : 0);
            l.setDeletedTime(now);
            contactLogMapper.insertSelective(l);
        }
        List<DeletedWeworkContactResp> deleted = scrmContactService.queryDeletedByTimeRange(biz.getId(),
                new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), null);
        // Only the deleted log inside the two-day window is returned.
        assertEquals(1, deleted.size());
        assertEquals(other.getWeworkUserId(), deleted.get(0).getWeworkUserId());
        assertEquals(c.getContactId(), deleted.get(0).getContactId());
        // Limiting the query to me's number leaves nothing, since me's log is not deleted.
        assertTrue(scrmContactService.queryDeletedByTimeRange(biz.getId(), new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
                Collections.singleton(me.getNum())).isEmpty());
    }
}
