/*
 * Spring Boot integration tests that call the contact operation service on customers built with
 * ContactTestSupport helpers. After each call they check the remote tag or remark state, the local
 * tag, relation, mobile and follow-record tables, and the customer store. Local helpers build a
 * tag-change request for the member `me`, re-read a relation's stored tag count, and insert
 * current mobile rows straight through the mapper. The tests cover tag edits with and without a
 * follow record, tag sync across members, remark sync into the customer, tag saving and counting,
 * tag-count repair, and replacing a mobile for every member except zombie fans.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.service.impl.CustomerCenterDataInitServiceImplTest;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.wework.contact.dto.ModifyMobileReq;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactOpServiceImpl changes a member's tags and remark mobiles on a customer in WeChat Work and keeps the local rows in step. */
@SpringBootTest(classes = Main.class)
class ContactOpServiceImplTest extends ContactTestSupport {
    @Autowired ContactOpService contactOpService;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired WeworkContactMobileMapper contactMobileMapper;

    /**
     * Either list may be null; callers pass null when a change only adds or only removes tags.
     */
    ModifyTagDto tagChange(WeworkContact c, List<String> add, List<String> remove) {
        ModifyTagDto d = new ModifyTagDto();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setWeworkUserId(me.getWeworkUserId());
        d.setContactId(c.getContactId());
        d.setAddTagIds(add);
        d.setRemoveTagIds(remove);
        return d;
    }

    int tagCount(WeworkContactRelation r) {
        // Re-reads the row so the assertion sees the count the service wrote, not the copy held by
        // the test.
        return relationMapper.selectByPrimaryKey(r.getId()).getTagCount();
    }

    @Test
    void modifyTagMarksInWeworkRecordsTheChangeAndTellsTheCustomerCentre() {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        // Silver starts stored locally, so the change (add gold, remove silver) should leave only
        // gold remotely and in the customer store.
        dbTag(me, c, t.get(1));
        contactOpService.modifyTag(tagChange(c, Collections.singletonList(t.get(0)), Collections.singletonList(t.get(1))));

        assertEquals(Collections.singletonList(t.get(0)), remoteTags(me, c));
        // The customer store holds tags per member num for the customer found by business id and
        // customer number.
        assertEquals(Collections.singleton(t.get(0)), store.existing(biz.getId(), c.getCustomerNum()).getTags().get(me.getNum()));
        FollowRecord probe = new FollowRecord();
        probe.setCorpId(corpId);
        probe.setWeworkContactId(c.getContactId());
        // The probe sets only corp and contact, so every follow record for this contact is
        // counted.
        List<FollowRecord> records = followRecordMapper.select(probe);
        assertEquals(1, records.size());
        assertEquals(FollowRecordType.EDIT_CONTACT_TAG.getValue(), records.get(0).getType().intValue());
        assertEquals(me.getNum(), records.get(0).getWeworkUserNum());
        // The content must name both the removed and the added tag; the content is passed as the
        // failure message.
        assertTrue(records.get(0).getContent().contains("silver") && records.get(0).getContent().contains("gold"), records.get(0).getContent());

        // Asked not to log, no record is written.
        ModifyTagDto quiet = tagChange(c, null, Collections.singletonList(t.get(0)));
        // With this flag set, removing gold must not add a second follow record.
        quiet.setTagNotLog(1);
        contactOpService.modifyTag(quiet);
        assertEquals(Collections.emptyList(), remoteTags(me, c));
        assertEquals(1, followRecordMapper.select(probe).size());
    }

    @Test
    void withTagSyncTheChangeReachesEveryMember() throws Exception {
        // Turns on tag sync for this test through the inherited helper.
        tagSync("1");
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = contact("Han Meimei");
        relate(me, c, new Date());
        relate(other, c, new Date());
        dbTag(other, c, t.get(1));
        contactOpService.modifyTag(tagChange(c, Collections.singletonList(t.get(0)), null));
        // Every member ends with what any member had, plus the change.
        CustomerCenterDataInitServiceImplTest.await(() -> new HashSet<>(remoteTags(other, c)).equals(new HashSet<>(t)));
        // `me` gains silver, which it only had through `other`.
        assertEquals(new HashSet<>(t), new HashSet<>(remoteTags(me, c)));
    }

    @Test
    void remarkSyncedToTheCustomerRenamesItAndSetsItsMobile() {
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        ModifyRemarkDto d = new ModifyRemarkDto();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setWeworkUserId(me.getWeworkUserId());
        d.setContactId(c.getContactId());
        d.setRemark("Boss Li");
        d.setRemarkMobiles(Collections.singletonList("13600000011"));
        // With sync on, the remark becomes the customer's name and the first remark mobile becomes
        // mobile1.
        d.setSyncToCustomer(true);
        contactOpService.modifyRemark(d);
        // The remote remark is read as JSON, and its remark field must carry the new text.
        assertEquals("Boss Li", remoteRemark(me, c).path("remark").asText());
        assertEquals("Boss Li", store.existing(biz.getId(), c.getCustomerNum()).getDetail().getName());
        assertEquals("13600000011", store.existing(biz.getId(), c.getCustomerNum()).getMobile1());
    }

    @Test
    void savedTagsAreStoredOnceAndCounted() {
        WeworkContact c = contact("Han Meimei");
        WeworkContactRelation r = relate(me, c, new Date());
        // The second argument is the id of the user making the change.
        contactOpService.saveContactTag(tagChange(c, Arrays.asList("ta", "tb"), null), user.getId());
        assertEquals(Arrays.asList("ta", "tb"), dbTags(me, c));
        assertEquals(2, tagCount(r));
        // tb is added again although it is already stored, tc is new and ta is removed, so the
        // result is tb and tc with no duplicate and the count stays 2.
        contactOpService.saveContactTag(tagChange(c, Arrays.asList("tb", "tc"), Collections.singletonList("ta")), user.getId());
        assertEquals(Arrays.asList("tb", "tc"), dbTags(me, c));
        assertEquals(2, tagCount(r));
    }

    @Test
    void repairSetsEveryRelationsTagCount() {
        WeworkContact c = contact("Wei Hua");
        WeworkContact d = contact("Zhou Jie");
        WeworkContactRelation rc = relate(me, c, new Date());
        WeworkContactRelation rd = relate(other, d, new Date());
        for (WeworkContactRelation r : new WeworkContactRelation[] {rc, rd}) {
            // Both counts are set to a wrong value first, so the assertions pass only if the
            // repair overwrites them.
            r.setTagCount(9);
            relationMapper.updateByPrimaryKeySelective(r);
        }
        dbTag(me, c, "t1");
        dbTag(me, c, "t2");
        dbTag(other, d, "t1");
        // Counts come from the stored tag rows: c has t1 and t2, giving 2, and d has t1, giving 1.
        contactOpService.repairTagCount();
        assertEquals(2, tagCount(rc));
        assertEquals(1, tagCount(rd));
    }

    /**
     * Writes current rows (isDeleted 0) straight to the table without going through the service,
     * so nothing is sent to the remote side.
     */
    void mobiles(WeworkUser u, WeworkContact c, String... mobiles) {
        for (String mobile : mobiles) {
            WeworkContactMobile m = new WeworkContactMobile();
            m.setCorpId(corpId);
            m.setWeworkUserId(u.getWeworkUserId());
            m.setContactId(c.getContactId());
            m.setRemarkMobile(mobile);
            m.setIsDeleted(0);
            contactMobileMapper.insertSelective(m);
        }
    }

    @Test
    void changedMobilesReachEveryLiveMembersRemark() {
        WeworkContact c = contact("Gao Fei");
        WeworkUser zombie = member("zombie");
        relate(me, c, new Date());
        relate(other, c, new Date());
        WeworkContactRelation z = relate(zombie, c, new Date());
        // Marks this member as a zombie fan, so the mobile change must skip them.
        z.setIsZombieFans(1);
        relationMapper.updateByPrimaryKeySelective(z);
        // `me` starts with …01 and …02, while `other` has only …01.
        mobiles(me, c, "13600000001", "13600000002");
        mobiles(other, c, "13600000001");
        ModifyMobileReq req = new ModifyMobileReq();
        req.setCorpId(corpId);
        req.setContactId(c.getContactId());
        // The request replaces …01 with …03 on every member of the contact.
        req.setExistMobiles(Collections.singletonList("13600000001"));
        req.setNewMobiles(Collections.singletonList("13600000003"));
        contactOpService.modMobileByAllWeworkUserIds(req);

        Set<String> mine = new HashSet<>();
        remoteRemark(me, c).path("remark_mobiles").forEach(m -> mine.add(m.asText()));
        // For `me`, …02 is kept and …01 becomes …03.
        assertEquals(new HashSet<>(Arrays.asList("13600000002", "13600000003")), mine);
        assertEquals("[\"13600000003\"]", remoteRemark(other, c).path("remark_mobiles").toString());
        // The zombie fan's remote remark stays an empty object because it was never written.
        assertEquals("{}", remoteRemark(zombie, c).toString());
    }
}
