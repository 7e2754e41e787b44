/*
 * Integration tests of the contact service: listing the customers of the managed members, lookups
 * by member, name and id, and editing a member's remark on a customer. Remark edits are checked at
 * every place the tests can observe: the remark read back from WeChat Work, the region stored on
 * the relation, the customer record's mobiles, and a message on the common Kafka topic. The `list`
 * helper runs the paged contact list with a name query and also checks that the page count written
 * back equals the number of rows returned.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.wework.contact.dto.ContactListRespDto;
import com.syrizo.scrm.wework.contact.dto.ContactReqDto;
import com.syrizo.scrm.wework.contact.dto.RemarkMobileUseReq;
import com.syrizo.scrm.wework.contact.dto.UpdateContactRemarkReq;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactServiceImpl lists the managed members' customers and edits a member's remark on a customer through WeChat Work. */
@SpringBootTest(classes = Main.class)
class ContactServiceImplTest extends ContactTestSupport {
    @Autowired ContactService contactService;
    @Autowired WeworkContactMobileMapper contactMobileMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired AgentTokenMapper agentTokenMapper;
    /**
     * Kafka settings from the application properties, used to read back the message the remark
     * edit publishes.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.scrm_common_msg}") String commonTopic;

    List<String> list(String query) {
        ContactReqDto req = new ContactReqDto();
        req.setQuery(query);
        req.setPageDto(new PageDto());
        List<ContactListRespDto> list = contactService.contactList(req);
        // Count and size agree only when all matches fit in the returned page, so the test data
        // must stay small.
        assertEquals(list.size(), req.getPageDto().getCount().intValue());
        return list.stream().map(ContactListRespDto::getContactName).collect(Collectors.toList());
    }

    @Test
    void listShowsOnlyLiveCustomersOfManagedMembers() {
        WeworkContact mine = contact("Li Lei");
        WeworkContact alsoMine = contact("Wang Tao");
        WeworkContact others = contact("Li Ming");
        WeworkContact ended = contact("Li Hua");
        relate(me, mine, new Date());
        relate(me, alsoMine, new Date());
        relate(other, others, new Date());
        // A fourth relation of `me` is marked deleted; it must disappear from the list while Li
        // Lei and Wang Tao remain.
        WeworkContactRelation r = relate(me, ended, new Date());
        r.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(r);

        // With no query, `me`'s two live customers come back in the reverse of the order they were
        // related; `other`'s customer and the deleted relation are absent.
        assertEquals(Arrays.asList("Wang Tao", "Li Lei"), list(null));
        // "Li" matches Li Lei only, since Li Ming belongs to `other` and Li Hua's relation has
        // ended.
        assertEquals(Collections.singletonList("Li Lei"), list("Li"));
        assertEquals(Collections.emptyList(), list("nobody"));
    }

    @Test
    void agentCorpsAlsoListCustomersKeptUnderTheDecryptedCorpId() {
        relate(me, contact("Li Lei"), new Date());
        // A second corp id under which a contact and a live relation of `me` are stored directly;
        // this corp has no corp record of its own in the test.
        String decrypted = "wwdec" + uid();
        WeworkContact there = new WeworkContact();
        there.setBizId(biz.getId());
        there.setCorpId(decrypted);
        there.setContactId("wm" + uid());
        there.setName("Wang Tao");
        there.setIsDeleted(0);
        weworkContactMapper.insertSelective(there);
        WeworkContactRelation r = new WeworkContactRelation();
        r.setCorpId(decrypted);
        r.setWeworkUserId(me.getWeworkUserId());
        r.setContactId(there.getContactId());
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        // Before the corp is flagged and the agent token exists, the contact under the second corp
        // id is not listed.
        assertEquals(Collections.singletonList("Li Lei"), list(null));

        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        // Setting `isNewDkf` on the corp and adding an agent token that carries the second corp id
        // for the same business makes the list also include contacts kept under that id.
        corp.setIsNewDkf(1);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        AgentToken token = new AgentToken();
        token.setBizId(biz.getId());
        token.setCorpId(decrypted);
        agentTokenMapper.insertSelective(token);
        assertEquals(Arrays.asList("Wang Tao", "Li Lei"), list(null));
    }

    @Test
    void lookupsByMemberAndName() {
        WeworkContact c = contact("Li Lei");
        WeworkContact d = contact("Han Meimei");
        WeworkContact e = contact("Li Ming");
        relate(me, c, new Date());
        relate(other, e, new Date());
        WeworkContactRelation rd = relate(me, d, new Date());
        rd.setRemark("Lily");
        relationMapper.updateByPrimaryKeySelective(rd);
        List<String> ids = Arrays.asList(c.getContactId(), d.getContactId(), e.getContactId());
        // With a member id, only that member's contacts among the given ids are returned, here in
        // the same order as the ids.
        assertEquals(Arrays.asList("Li Lei", "Han Meimei"), contactService.selectContactList(0, biz.getId(), me.getWeworkUserId(), ids)
                .stream().map(WeworkContact::getName).collect(Collectors.toList()));
        // With a null member id, every contact among the ids is returned, whichever member holds
        // it.
        assertEquals(3, contactService.selectContactList(0, biz.getId(), null, ids).size());
        assertTrue(contactService.selectContactList(0, biz.getId(), me.getWeworkUserId(), Collections.emptyList()).isEmpty());
        // Han Meimei matches "Li" through her remark "Lily", so the name query also searches the
        // member's remark on the contact.
        assertEquals(Arrays.asList("Li Lei", "Han Meimei"), contactService.queryByWeworkUserIdNameQuery(corpId, biz.getId(),
                me.getWeworkUserId(), "Li").stream().map(WeworkContact::getName).collect(Collectors.toList()));
        // A blank query returns nothing instead of matching every contact.
        assertTrue(contactService.queryByWeworkUserIdNameQuery(corpId, biz.getId(), me.getWeworkUserId(), " ").isEmpty());
        assertEquals(2, contactService.queryContactByContactIds(corpId, Arrays.asList(c.getContactId(), e.getContactId())).size());
    }

    @Test
    void remarkIsSetInWeworkAndFillsTheCustomersMobiles() throws Exception {
        WeworkContact c = contact("Wei Hua");
        WeworkContactRelation r = relate(me, c, new Date());
        UpdateContactRemarkReq req = new UpdateContactRemarkReq();
        req.setId(r.getNum());
        req.setRemark("Mr Wei");
        req.setDescription("met at the fair");
        req.setRegion("Beijing");
        req.setRemarkMobiles(Arrays.asList("13900000001", "13900000002"));
        contactService.updateContactRemark(req);

        // The remark, description and remark mobiles are read back from WeChat Work; the region is
        // not checked there but is stored on the local relation row.
        JsonNode remark = remoteRemark(me, c);
        assertEquals("Mr Wei", remark.path("remark").asText());
        assertEquals("met at the fair", remark.path("description").asText());
        assertEquals("[\"13900000001\",\"13900000002\"]", remark.path("remark_mobiles").toString());
        assertEquals("Beijing", relationMapper.selectByPrimaryKey(r.getId()).getRegion());
        // The two remark mobiles fill the customer record's first and second mobiles in their
        // given order.
        assertEquals("13900000001", store.existing(biz.getId(), c.getCustomerNum()).getMobile1());
        assertEquals("13900000002", store.existing(biz.getId(), c.getCustomerNum()).getMobile2());
        // Reads the common topic until the relation number appears, then takes the last message
        // read as the one for this edit.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, commonTopic, r.getNum());
        JSONObject msg = JSON.parseObject(seen.get(seen.size() - 1).value());
        assertEquals("base_info_edit_callback", msg.getString("type"));
        assertEquals("Mr Wei", JSON.parseObject(msg.getString("data")).getString("remarkName"));

        // A customer with one mobile gets the first remark mobile it lacks as second; one with two keeps them.
        WeworkContact d = contact("Zhou Jie");
        WeworkContactRelation rd = relate(me, d, new Date());
        // The second customer already has mobile1 set, so of the remark mobiles 13900000003 and
        // 13900000004 only the second is new and becomes mobile2.
        store.linkMobile(biz.getId(), "13900000003", d.getCustomerNum());
        req.setId(rd.getNum());
        req.setRemarkMobiles(Arrays.asList("13900000003", "13900000004"));
        contactService.updateContactRemark(req);
        assertEquals("13900000004", store.existing(biz.getId(), d.getCustomerNum()).getMobile2());
        // The customer now has two mobiles, so a new remark mobile leaves them as they are, while
        // WeChat Work gets the single remark mobile in place of the earlier list.
        req.setRemarkMobiles(Collections.singletonList("13900000005"));
        contactService.updateContactRemark(req);
        assertEquals("13900000003", store.existing(biz.getId(), d.getCustomerNum()).getMobile1());
        assertEquals("13900000004", store.existing(biz.getId(), d.getCustomerNum()).getMobile2());
        assertEquals("[\"13900000005\"]", remoteRemark(me, d).path("remark_mobiles").toString());
    }

    @Test
    void remarkOfUnknownOrEndedRelationsOrTooManyMobilesIsRefused() {
        WeworkContact c = contact("Gao Fei");
        WeworkContactRelation r = relate(me, c, new Date());
        UpdateContactRemarkReq req = new UpdateContactRemarkReq();
        req.setRemark("x");
        req.setId("r-unknown-" + uid());
        // An unknown relation number is refused with a business error whose message contains
        // "id参数错误".
        assertTrue(assertThrows(BusinessException.class, () -> contactService.updateContactRemark(req)).getMessage().contains("id参数错误"));
        req.setId(r.getNum());
        // Six remark mobiles are refused.
        req.setRemarkMobiles(Arrays.asList("1", "2", "3", "4", "5", "6"));
        assertThrows(BusinessException.class, () -> contactService.updateContactRemark(req));
        req.setRemarkMobiles(null);
        // A relation marked deleted is refused even with no remark mobiles in the request.
        r.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(r);
        assertThrows(BusinessException.class, () -> contactService.updateContactRemark(req));
        // The remark in WeChat Work is still an empty object after all three refusals, so none of
        // the refused requests reached it.
        assertEquals("{}", remoteRemark(me, c).toString());
    }

    @Test
    void mobileUseFindsAnotherCustomerWithThatRemarkMobile() {
        WeworkContact c = contact("Sun Li");
        WeworkContact holder = contact("Qian Yu");
        // The same remark mobile is stored under `me` for two contacts, so each contact sees the
        // other one as another holder of that number.
        for (WeworkContact x : new WeworkContact[] {c, holder}) {
            WeworkContactMobile m = new WeworkContactMobile();
            m.setCorpId(corpId);
            m.setWeworkUserId(me.getWeworkUserId());
            m.setContactId(x.getContactId());
            m.setRemarkMobile("13700000009");
            m.setIsDeleted(0);
            contactMobileMapper.insertSelective(m);
        }
        RemarkMobileUseReq req = new RemarkMobileUseReq();
        req.setContactId(c.getContactId());
        req.setMobile("13700000009");
        // Asked for Sun Li, the lookup returns the other contact with that mobile and skips the
        // asking contact.
        assertEquals("Qian Yu", contactService.queryMobileUse(req).getName());
        req.setMobile("13700000008");
        assertNull(contactService.queryMobileUse(req));
        // A blank mobile is rejected with a business error; a number nobody has returns null.
        req.setMobile(" ");
        assertThrows(BusinessException.class, () -> contactService.queryMobileUse(req));
    }

    @Test
    void ownersShowTheirChannelAndHideOthersEndedRelations() {
        WeworkContact c = contact("Zhao Lei");
        relate(me, c, new Date());
        WeworkContactRelation ended = relate(other, c, new Date());
        ended.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(ended);
        Channel ch = new Channel();
        ch.setNum("ch" + uid());
        ch.setBizId(biz.getId());
        ch.setName("Spring fair");
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        // The log links `me`'s relation to the channel, which is where the owner entry gets its
        // channel name.
        WeworkContactLog log = new WeworkContactLog();
        log.setCorpId(corpId);
        log.setWeworkUserNum(me.getNum());
        log.setContactId(c.getContactId());
        log.setChannelId(ch.getId());
        contactLogMapper.insertSelective(log);

        // With no asking member, `other`'s ended relation is hidden and only `me` is listed as an
        // owner.
        List<WeworkUserDto> owners = contactService.queryContactOwnerWeworkUser(corpId, c.getContactId(), null);
        assertEquals(1, owners.size());
        assertEquals(me.getNum(), owners.get(0).getWeworkUserId());
        assertEquals("Spring fair", owners.get(0).getChannelName());
        // The member whose relation ended still sees it.
        assertEquals(Arrays.asList(me.getNum(), other.getNum()), contactService.queryContactOwnerWeworkUser(corpId, c.getContactId(),
                other.getWeworkUserId()).stream().map(WeworkUserDto::getWeworkUserId).collect(Collectors.toList()));
    }
}
