/*
 * Tests tag creation and tag sync for one customer across a business's members, the remote API and
 * the customer centre store. corp() must run first in each test. It seeds the business, an
 * authorized customized-app token and a tagSync setting of 1. It also seeds one customer numbered
 * by the centre, and two members u1 and u2, each related to that customer. remoteTags reads each
 * member's tags from the API's contact_tags endpoint, while getTagIdsByContact and the centre
 * store give the local and centre views. The three tests cover make-once and attach, refusals and
 * argument checks, and replacing tags through a sync message and from the centre.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.WeworkTagMsg;
import com.syrizo.scrm.common.service.ScrmTagService;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** ScrmTagServiceImpl makes corp tags through WeChat Work's API and keeps customers' tags in step with it and the customer centre. */
@SpringBootTest(classes = Main.class)
class ScrmTagServiceImplTest {
    @Autowired ScrmTagService scrmTagService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired SettingMapper settingMapper;
    @Autowired WeworkTagMapper weworkTagMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkContactMapper weworkContactMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactTagMapper contactTagMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CustomerCenterStore store;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    /** A business whose customized app is authorized, with tag sync on, two members and one customer of both. */
    BusinessCustomer b;
    WeworkContact contact;

    void corp() {
        // Seeds the business through the helper shared with CustomerCenterServiceImplTest and
        // keeps it in b for the other helpers.
        b = CustomerCenterServiceImplTest.biz(businessCustomerMapper, packageMapper, false);
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(b.getId());
        t.setCorpId(b.getCorpId());
        t.setSuiteId(customizedId);
        // The permanent code includes the business id, so each seeded corp has its own.
        t.setPermanentCode("permanent-" + b.getId());
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        Setting s = new Setting();
        s.setBizId(b.getId());
        s.setParamName("tagSync");
        s.setParamValue("1");
        settingMapper.insertSelective(s);
        contact = new WeworkContact();
        contact.setBizId(b.getId());
        contact.setCorpId(b.getCorpId());
        contact.setContactId("wm" + CustomerCenterServiceImplTest.uid());
        // The customer number comes from the centre service for this contact id, so the later
        // store lookup by contact.getCustomerNum() finds the same customer.
        contact.setCustomerNum(ccCustomerNumService.getCustomerNumByWeworkContactId(b.getId(), contact.getContactId(), null));
        weworkContactMapper.insertSelective(contact);
        for (String userId : new String[] {"u1", "u2"}) {
            WeworkUser u = new WeworkUser();
            u.setCorpId(b.getCorpId());
            u.setWeworkUserId(userId);
            // Member nums take the form userId-bizId, the same form used as keys of the centre's
            // tag map below.
            u.setNum(userId + "-" + b.getId());
            u.setIsDeleted(0);
            weworkUserMapper.insertSelective(u);
            WeworkContactRelation r = new WeworkContactRelation();
            r.setCorpId(b.getCorpId());
            r.setContactId(contact.getContactId());
            r.setWeworkUserId(userId);
            r.setIsDeleted(0);
            relationMapper.insertSelective(r);
        }
    }

    /**
     * Writes a live local tag row for a member and the customer directly, without the remote API,
     * to set what the local side holds before a sync.
     */
    void dbTag(String userId, String tagId) {
        WeworkContactTag t = new WeworkContactTag();
        t.setCorpId(b.getCorpId());
        t.setContactId(contact.getContactId());
        t.setWeworkUserId(userId);
        t.setTagId(tagId);
        t.setIsDeleted(0);
        contactTagMapper.insertSelective(t);
    }

    /** The tags WeChat Work holds for what a member put on the customer. */
    List<?> remoteTags(String userId) {
        // Uses a plain RestTemplate; the raw List is compared with lists of tag id strings.
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/contact_tags?corpid={c}&userid={u}&external_userid={e}",
                List.class, b.getCorpId(), userId, contact.getContactId());
    }

    /**
     * A sync message from member u1. The ids go into a set, so duplicates collapse and their order
     * is not kept.
     */
    WeworkTagMsg msg(String... tagIds) {
        WeworkTagMsg m = new WeworkTagMsg();
        m.setBizId(b.getId());
        m.setContactId(contact.getContactId());
        m.setWeworkUserId("u1");
        m.setTagIds(new HashSet<>(Arrays.asList(tagIds)));
        return m;
    }

    @Test
    void tagIsMadeOnceAndPutOnCustomers() {
        corp();
        String tagId = scrmTagService.getTagIdByNames(b.getId(), "Level", "gold");
        // A second call with the same group and name returns the same id, so the tag is reused,
        // not made twice.
        assertEquals(tagId, scrmTagService.getTagIdByNames(b.getId(), "Level", "gold"));
        // Unknown ids are dropped: only the real tag appears in the name map and in the filtered
        // list.
        assertEquals(Collections.singletonMap(tagId, "gold"), scrmTagService.getNameByIds(b.getCorpId(), Arrays.asList(tagId, "none")));
        assertEquals(Collections.singletonList(tagId), scrmTagService.filterTagIds(b.getId(), Arrays.asList(tagId, "none")));

        // Attaching by contact id puts the tag on for every member related to the customer, here
        // u1 and u2.
        scrmTagService.attachTagByContactId(b.getId(), contact.getContactId(), Collections.singletonList(tagId), null);
        assertEquals(Collections.singletonList(tagId), remoteTags("u1"));
        assertEquals(Collections.singletonList(tagId), remoteTags("u2"));
    }

    @Test
    void refusedTagsAndBadArguments() {
        corp();
        String tagId = scrmTagService.getTagIdByNames(b.getId(), "Level", "silver");
        // The tag is gone here but still in WeChat Work, which refuses to make it again.
        WeworkTag gone = new WeworkTag();
        gone.setTagId(tagId);
        // selectOne fills in the row matching the tag id; its primary key is then used for the
        // update.
        gone = weworkTagMapper.selectOne(gone);
        gone.setIsDeleted(1);
        weworkTagMapper.updateByPrimaryKeySelective(gone);
        // The refusal reaches the caller as a BusinessException carrying the remote error text.
        BusinessException e = assertThrows(BusinessException.class, () -> scrmTagService.getTagIdByNames(b.getId(), "Level", "silver"));
        assertTrue(e.getMessage().contains("存在相同标签组名或者标签名"), e.getMessage());
        // A blank group name and a negative business id are both rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> scrmTagService.getTagIdByNames(b.getId(), " ", "x"));
        assertThrows(IllegalArgumentException.class, () -> scrmTagService.getTagIdByNames(-1L, "Level", "x"));
        // An unknown tag id is refused for each member, and nothing changes.
        scrmTagService.attachTagByContactId(b.getId(), contact.getContactId(), Collections.singletonList("et-unknown"), null);
        // Nothing was attached, so u1's remote list stays empty.
        assertTrue(remoteTags("u1").isEmpty());
    }

    @Test
    void syncReplacesTagsEverywhere() throws Exception {
        corp();
        String a = scrmTagService.getTagIdByNames(b.getId(), "Source", "ad");
        String c = scrmTagService.getTagIdByNames(b.getId(), "Source", "fair");
        // Remotely both members now hold a; locally only u1 holds a, from dbTag next.
        scrmTagService.attachTagByContactId(b.getId(), contact.getContactId(), Collections.singletonList(a), null);
        dbTag("u1", a);
        // u1 had a here, so it loses a; u2 had none here, so it only gains c.
        scrmTagService.contactTagSync(msg(c, " "));
        // The sync completes in the background, so the test polls until u1's remote list is just c
        // and u2 holds two tags, a and c.
        CustomerCenterDataInitServiceImplTest.await(() -> remoteTags("u1").equals(Collections.singletonList(c))
                && remoteTags("u2").size() == 2);
        // The centre keeps tags in a map keyed by member num; u1's entry holds exactly the
        // message's set, blank id included.
        Map<String, ?> centreTags = store.existing(b.getId(), contact.getCustomerNum()).getTags();
        assertEquals(new HashSet<>(Arrays.asList(c, " ")), centreTags.get("u1-" + b.getId()));

        // From the customer centre: only the list given stays, for every member.
        WeworkTagMsg fromCentre = msg(c);
        // The centre path needs the corp id, which msg does not set.
        fromCentre.setCorpId(b.getCorpId());
        scrmTagService.syncCrmTagDataToScrm(fromCentre);
        // There is one tag row per member, so u1 and u2 each hold only c.
        Map<String, List<String>> local = scrmTagService.getTagIdsByContact(b.getId(), Collections.singletonList(contact.getContactId()));
        assertEquals(Arrays.asList(c, c), local.get(contact.getContactId()));
        // The map read earlier now holds c alone for u2 as well.
        assertEquals(Collections.singleton(c), centreTags.get("u2-" + b.getId()));
    }
}
