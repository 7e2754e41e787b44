/*
 * Tests the customer sync for a freshly created corp. Members with isAgentAuth 1 have their
 * customers read from the stub, and each customer and follow relation is stored. Stored relations
 * that the stub no longer lists are flagged deleted. The second test shows that a customer whose
 * detail fails is skipped without touching its existing relations, while the other customers are
 * still stored.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.ExternalContactSyncService;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The contact sync stores the customers of authorized members and their follow relations as WeChat Work lists them. */
@SpringBootTest(classes = Main.class)
class ExternalContactSyncServiceImplTest {
    @Autowired ExternalContactSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired WeworkUserMapper userMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkContactRelationMapper relationMapper;

    @Test
    void fetchStoresCustomersAndDropsGoneRelations() {
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        WeworkUser u1 = support.user(b, "u1");
        // Customers are fetched for authorized members, so u1 needs isAgentAuth 1 before the
        // fetch.
        u1.setIsAgentAuth(1);
        userMapper.updateByPrimaryKeySelective(u1);
        String contactId = "wm" + SyncTestSupport.uid();
        // stale links the same customer to u2, whom the stub's follow list does not name, so the
        // sync must flag it deleted.
        WeworkContactRelation stale = new WeworkContactRelation();
        stale.setCorpId(corp);
        stale.setContactId(contactId);
        stale.setWeworkUserId("u2");
        stale.setIsDeleted(0);
        relationMapper.insertSelective(stale);
        // createtime is sent in seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        support.post("/stub/wework/put_customer?corpid=" + corp, "{\"external_contact\":{\"external_userid\":\"" + contactId
                + "\",\"name\":\"Zhang\",\"type\":1},\"follow_user\":[{\"userid\":\"u1\",\"remark\":\"friend\",\"createtime\":"
                + now + ",\"tags\":[]}]}");

        // A single fetch both stores what the stub lists and flags the stored relations missing
        // from that list.
        service.fetch(corp);

        List<WeworkContact> contacts = contactMapper.queryWeworkContactList(corp, Collections.singletonList(contactId));
        assertEquals(1, contacts.size());
        assertEquals("Zhang", contacts.get(0).getName());
        // toMap throws on a repeated key, so a second u1 relation would fail the test before any
        // assertion runs.
        Map<String, WeworkContactRelation> relations = relationMapper.queryByCorpIdAndContactIds(corp, Collections.singletonList(contactId))
                .stream().collect(Collectors.toMap(WeworkContactRelation::getWeworkUserId, r -> r));
        assertEquals(0, relations.get("u1").getIsDeleted());
        assertEquals(1, relations.get("u2").getIsDeleted());
        // a relation the sync stores is no zombie fan
        assertEquals(0, relations.get("u1").getIsZombieFans());
    }

    @Test
    void aCustomerWhoseDetailFailsKeepsItsRelations() {
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        WeworkUser u1 = support.user(b, "u1");
        u1.setIsAgentAuth(1);
        userMapper.updateByPrimaryKeySelective(u1);
        String good = "wm" + SyncTestSupport.uid();
        String failing = "wm" + SyncTestSupport.uid();
        // kept is a live u1 relation for the failing customer. It must stay live, because an
        // unreadable detail does not show that the relation ended.
        WeworkContactRelation kept = new WeworkContactRelation();
        kept.setCorpId(corp);
        kept.setContactId(failing);
        kept.setWeworkUserId("u1");
        kept.setIsDeleted(0);
        relationMapper.insertSelective(kept);
        long now = System.currentTimeMillis() / 1000;
        support.post("/stub/wework/put_customer?corpid=" + corp, "{\"external_contact\":{\"external_userid\":\"" + good
                + "\",\"name\":\"Zhang\",\"type\":1},\"follow_user\":[{\"userid\":\"u1\",\"createtime\":" + now + ",\"tags\":[]}]}");
        // this customer's detail cannot be read
        support.post("/stub/wework/put_customer?corpid=" + corp, "{\"external_contact\":{\"external_userid\":\"" + failing
                + "\",\"name\":\"Li\",\"type\":1},\"follow_user\":[{\"userid\":\"u1\",\"createtime\":\"later\",\"tags\":[]}]}");

        service.fetch(corp);

        // The good customer is still stored, so one failing detail does not abort the whole fetch.
        assertEquals(1, contactMapper.queryWeworkContactList(corp, Collections.singletonList(good)).size());
        assertEquals(0, relationMapper.selectByPrimaryKey(kept.getId()).getIsDeleted());
    }
}
