/*
 * Spring Boot integration test of how remark mobiles are saved and read for one member and
 * contact. It saves two overlapping sets one after another, then reads by status: 0 gives the
 * current numbers, 1 gives the replaced number, and null gives every row. It then saves the same
 * set again and does a batch lookup over two members, which returns a map keyed by member id
 * joined to contact id.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.wework.contact.service.ContactMobileService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactMobileServiceImpl keeps the remark mobiles a member set on a customer: new ones added, dropped ones logically deleted. */
@SpringBootTest(classes = Main.class)
class ContactMobileServiceImplTest extends ContactTestSupport {
    @Autowired ContactMobileService contactMobileService;

    @Test
    void savedMobilesReplaceThePreviousOnes() {
        WeworkContact c = contact("Han Meimei");
        String w = me.getWeworkUserId();
        // The first save stores …01 and …02.
        contactMobileService.saveRemarkMobiles(biz.getId(), corpId, user.getId(), w, c.getContactId(), Sets.newHashSet("13800000001", "13800000002"));
        // Against the first save, …02 is kept, …03 is added and …01 is dropped.
        contactMobileService.saveRemarkMobiles(biz.getId(), corpId, user.getId(), w, c.getContactId(), Sets.newHashSet("13800000002", "13800000003"));

        // The result is compared as a set because this test does not check the order of the list.
        assertEquals(Sets.newHashSet("13800000002", "13800000003"), new HashSet<>(contactMobileService.getRemarkMobile(corpId, w, c.getContactId(), 0)));
        assertEquals(Collections.singletonList("13800000001"), contactMobileService.getRemarkMobile(corpId, w, c.getContactId(), 1));
        // One dropped row plus two current rows gives 3, which shows the kept …02 was not stored
        // twice.
        assertEquals(3, contactMobileService.getRemarkMobile(corpId, w, c.getContactId(), null).size());
        // Saving the same set again changes nothing; keys of the batch lookup are member id + contact id.
        contactMobileService.saveRemarkMobiles(biz.getId(), corpId, user.getId(), w, c.getContactId(), Sets.newHashSet("13800000002", "13800000003"));
        Map<String, List<String>> map = contactMobileService.getRemarkMobile(biz.getId(), corpId,
                Arrays.asList(w, other.getWeworkUserId()), Collections.singletonList(c.getContactId()));
        // The other member has no mobiles, so only one key comes back; the key is the plain
        // concatenation with no separator.
        assertEquals(Collections.singleton(w + c.getContactId()), map.keySet());
        assertEquals(Sets.newHashSet("13800000002", "13800000003"), new HashSet<>(map.get(w + c.getContactId())));
    }
}
