/*
 * Integration tests of the service that copies a customer's tags to every member who has the
 * customer, gated by the business's tag-sync setting. Each test makes one contact held by both
 * `me` and `other` through `customerOfBoth`, whose fields `c` and `others` the test methods then
 * read. Results are checked in the local tag rows, in the tags read back from WeChat Work, in the
 * customer record's per-member tags, and on the sync Kafka topic, where `message` returns the
 * latest message keyed to a member's WeChat Work user id.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp;
import cn.mirevo.wework.sdk.entity.external.contact.FollowUser;
import cn.mirevo.wework.sdk.entity.external.contact.Tag;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.WeworkTagMsg;
import com.syrizo.scrm.common.dto.WeworkTagParam;
import com.syrizo.scrm.common.service.impl.CustomerCenterDataInitServiceImplTest;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.wework.contact.service.ContactTagSyncService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactTagSyncServiceImpl spreads a customer's tags to every member who has it, when the business syncs tags. */
@SpringBootTest(classes = Main.class)
class ContactTagSyncServiceImplTest extends ContactTestSupport {
    @Autowired ContactTagSyncService contactTagSyncService;
    @Autowired WeworkTagMapper weworkTagMapper;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.wework_tag_sync}") String topic;

    WeworkContact c;
    WeworkContactRelation others;

    /**
     * Must run before the test body uses `c` or `others`; it relates the same new contact to both
     * members and keeps `other`'s relation so its tag count can be read later.
     */
    void customerOfBoth() {
        c = contact("Li Lei");
        relate(me, c, new Date());
        others = relate(other, c, new Date());
    }

    /** The last message on the sync topic for the member. */
    String message(WeworkUser u) {
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, u.getWeworkUserId());
        return seen.get(seen.size() - 1).value();
    }

    @Test
    void syncTag2CrmGivesEveryMemberTheLiveTags() throws Exception {
        // Turns the tag-sync setting on; without it the service writes nothing, as the second test
        // shows.
        tagSync("1");
        List<String> t = tags("Source", "ad", "fair");
        customerOfBoth();
        WeworkTag gone = new WeworkTag();
        gone.setTagId(t.get(1));
        // Loads the tag row for the second tag and marks it deleted, so it no longer counts as a
        // live tag.
        gone = weworkTagMapper.selectOne(gone);
        gone.setIsDeleted(1);
        weworkTagMapper.updateByPrimaryKeySelective(gone);
        Set<String> asked = new HashSet<>(t);
        contactTagSyncService.syncTag2Crm(biz.getId(), c.getContactId(), asked, me.getWeworkUserId());

        // `syncTag2Crm` edits the passed set in place, removing the deleted tag, so the caller's
        // set ends holding only the live tag.
        assertEquals(Collections.singleton(t.get(0)), asked);
        // WeChat Work is updated asynchronously, so the test polls until both members show only
        // the live tag.
        CustomerCenterDataInitServiceImplTest.await(() -> remoteTags(me, c).equals(Collections.singletonList(t.get(0)))
                && remoteTags(other, c).equals(Collections.singletonList(t.get(0))));
        assertEquals(Collections.singleton(t.get(0)), store.existing(biz.getId(), c.getCustomerNum()).getTags().get(me.getNum()));
    }

    @Test
    void nothingIsSyncedWithoutTheSetting() {
        List<String> t = tags("Source", "ad");
        customerOfBoth();
        contactTagSyncService.syncTag2Crm(biz.getId(), c.getContactId(), new HashSet<>(t), me.getWeworkUserId());
        contactTagSyncService.handleExternalCallBackTags(biz.getId(), corpId, t, null, c.getContactId(), new ExternalContactResp());
        // The first two calls run before the setting is ever turned on, and the last runs with it
        // at "0"; none of the three leaves a trace.
        tagSync("0");
        contactTagSyncService.contactTagToKafka(biz.getId(), c.getContactId(), t);
        assertTrue(remoteTags(me, c).isEmpty() && remoteTags(other, c).isEmpty());
        assertTrue(dbTags(me, c).isEmpty());
        assertNull(store.existing(biz.getId(), c.getCustomerNum()).getTags().get(me.getNum()));
    }

    @Test
    void contactTagToKafkaSendsOneMessageAMember() {
        tagSync("1");
        customerOfBoth();
        // A null among the tag ids is dropped, so each member's message carries just the two real
        // ids.
        contactTagSyncService.contactTagToKafka(biz.getId(), c.getContactId(), Arrays.asList("t1", null, "t2"));
        WeworkTagMsg forMe = JSON.parseObject(message(me), WeworkTagMsg.class);
        WeworkTagMsg forOther = JSON.parseObject(message(other), WeworkTagMsg.class);
        assertEquals(new HashSet<>(Arrays.asList("t1", "t2")), forMe.getTagIds());
        // Only `me`'s message carries the user id of `user`; `other`'s has none, while both carry
        // the same tag ids.
        assertEquals(user.getId(), forMe.getUserId());
        assertEquals(corpId, forMe.getCorpId());
        assertEquals(forMe.getTagIds(), forOther.getTagIds());
        assertNull(forOther.getUserId());
    }

    /**
     * Builds a follower entry as a WeChat Work contact response would list it: a user id and tag
     * objects that each have only a tag id set.
     */
    FollowUser follower(WeworkUser u, String... tagIds) {
        FollowUser f = new FollowUser();
        f.setUserId(u.getWeworkUserId());
        f.setTags(Arrays.stream(tagIds).map(id -> {
            Tag tag = new Tag();
            tag.setTagId(id);
            return tag;
        }).collect(Collectors.toList()));
        return f;
    }

    @Test
    void callbackTagsBecomeEveryMembersTagsHereAndInWework() throws Exception {
        tagSync("1");
        List<String> t = tags("Level", "gold", "silver", "bronze");
        customerOfBoth();
        dbTag(me, c, t.get(0));
        dbTag(other, c, t.get(0));
        dbTag(other, c, t.get(1));
        ExternalContactResp resp = new ExternalContactResp();
        // `me` is listed with gold, a space-padded bronze and silver; `other` is listed with no
        // tags. The padded id still ends up matching bronze, so surrounding spaces do not stop it
        // from being recognized.
        resp.setFollowUserList(Arrays.asList(follower(me, t.get(0), " " + t.get(2) + " ", t.get(1)), follower(other)));
        // Callback: bronze added, silver removed; every member ends with gold and bronze.
        contactTagSyncService.handleExternalCallBackTags(biz.getId(), corpId, Collections.singletonList(t.get(2)),
                Collections.singletonList(t.get(1)), c.getContactId(), resp);

        Set<String> target = new HashSet<>(Arrays.asList(t.get(0), t.get(2)));
        assertEquals(target, new HashSet<>(dbTags(me, c)));
        assertEquals(target, new HashSet<>(dbTags(other, c)));
        // The tag count stored on `other`'s relation follows the final tags: gold and bronze give
        // 2.
        assertEquals(2, relationMapper.selectByPrimaryKey(others.getId()).getTagCount().intValue());
        assertEquals(target, store.existing(biz.getId(), c.getCustomerNum()).getTags().get(other.getNum()));
        WeworkTagParam forOther = JSON.parseObject(message(other), WeworkTagParam.class);
        assertEquals(target, new HashSet<>(forOther.getAddTagIds()));
        assertEquals(Collections.singletonList(t.get(1)), forOther.getRemoveTagIds());
        // `me`'s message has no remove list, while `other`'s names silver for removal, because
        // only `other` held silver locally before the callback.
        assertNull(JSON.parseObject(message(me), WeworkTagParam.class).getRemoveTagIds());

        // The message, consumed, marks the tags in WeChat Work.
        contactTagSyncService.consumerExternalCallBackTags(forOther);
        CustomerCenterDataInitServiceImplTest.await(() -> new HashSet<>(remoteTags(other, c)).equals(target));
    }
}
