/*
 * Checks the external-tag sync against a live corp: tags are created remotely through the corp-tag
 * API, then the sync service is driven either by a full fetch or by single create and delete
 * events, and the stored rows are read back through the mappers. Each test builds its own business
 * with SyncTestSupport.corp, so corp ids never collide between runs. The delete paths are checked
 * through soft-delete flags and the relation's tag count, not through row removal. The sync() test
 * needs a logged-in user, set in Redis before the call and cleared in a finally block.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.synctask.mapper.SyncTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.synctask.service.ExternalTagSyncService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import java.util.Date;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The tag sync makes the corp's stored tags those WeChat Work holds, in full or one tag event at a time. */
@SpringBootTest(classes = Main.class)
class ExternalTagSyncServiceImplTest {
    @Autowired ExternalTagSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired CustomizedTokenService tokenService;
    @Autowired CorpCustomizedTokenMapper customizedTokenMapper;
    @Autowired SyncTaskMapper syncTaskMapper;
    @Autowired WeworkTagMapper tagMapper;
    @Autowired WeworkTagGroupMapper groupMapper;
    @Autowired WeworkContactTagMapper contactTagMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Key prefix under which TestLogin stores the session that sync() reads.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Suite id of the customized app; setDevStatusByBizId uses it to pick the token row to flip.
     */
    @Value("${qyapi.customized.id}") String customizedId;

    /** A full fetch stores the groups and tags once, however often it runs, and deletes the tags WeChat Work no longer holds. */
    @Test
    void fetchMirrorsCorpTags() {
        // Dev status 2 is the status that sync() accepts in the third test, so tokens can be
        // fetched for this corp.
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        // Creates group G with tags T1 and T2 on the remote side, so the fetch has real tags to
        // mirror.
        support.post("/cgi-bin/externalcontact/add_corp_tag?access_token=" + tokenService.getAgentAccessToken(corp),
                "{\"group_name\":\"G\",\"tag\":[{\"name\":\"T1\"},{\"name\":\"T2\"}]}");
        // A tag that exists only in the local table under a group that was never created remotely;
        // the fetch must remove it because the remote side does not report it.
        WeworkTag gone = new WeworkTag();
        gone.setBizId(b.getId());
        gone.setCorpId(corp);
        gone.setGroupId("etOld");
        // The business id suffix keeps this tag id unique across test runs that share the
        // database.
        gone.setTagId("etGone" + b.getId());
        gone.setName("gone");
        gone.setAddTime(new Date());
        gone.setIsDeleted(0);
        tagMapper.insertSelective(gone);

        service.fetch(corp);
        // A second fetch must not duplicate anything; the assertions below would show "[T1, T1,
        // T2, T2]" and "[G, G]" if it did.
        service.fetch(corp);

        // Names are sorted before joining so the check does not depend on query order, and "gone"
        // must be absent.
        assertEquals("[T1, T2]", tagMapper.queryByCorpId(corp).stream().map(WeworkTag::getName).sorted()
                .collect(Collectors.toList()).toString());
        assertEquals("[G]", groupMapper.queryTagGroupList(corp).stream().map(WeworkTagGroup::getGroupName)
                .collect(Collectors.toList()).toString());
    }

    /** Tag events: a created group and tag are stored (the tag under its group); a deleted tag goes with the customers' links to it;
     *  a deleted group goes with its tags and their links, and the customers' tag counts are recounted. */
    @Test
    void tagEventsStoreAndDelete() {
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        String token = tokenService.getAgentAccessToken(corp);
        // The create response carries the new group under tag_group, with the remote ids of the
        // group and of its tags in order.
        JSONObject group = JSON.parseObject(support.post("/cgi-bin/externalcontact/add_corp_tag?access_token=" + token,
                "{\"group_name\":\"G\",\"tag\":[{\"name\":\"T1\"},{\"name\":\"T2\"}]}")).getJSONObject("tag_group");
        String groupId = group.getString("group_id");
        String tagId = group.getJSONArray("tag").getJSONObject(0).getString("id");
        // Event times are passed in epoch seconds, as the millisecond clock divided by 1000.
        long now = System.currentTimeMillis() / 1000;

        // The group event comes first so the tag created next can be stored under an existing
        // group.
        service.modify(token, corp, "create", "tag_group", groupId, now);
        service.modify(token, corp, "create", "tag", tagId, now);
        assertEquals("[G]", groupMapper.queryTagGroupList(corp).stream().map(WeworkTagGroup::getGroupName)
                .collect(Collectors.toList()).toString());
        // Only T1 has had a create event, so the stored list holds exactly one tag.
        WeworkTag stored = tagMapper.queryByCorpId(corp).get(0);
        assertEquals("T1", stored.getName());
        assertEquals(groupId, stored.getGroupId());

        WeworkContactTag link = new WeworkContactTag();
        link.setBizId(b.getId());
        link.setCorpId(corp);
        link.setWeworkUserId("u1");
        link.setContactId("wm" + b.getId());
        link.setTagId(tagId);
        link.setIsDeleted(0);
        // The customer's link to T1, which deleting the tag must flag as deleted.
        contactTagMapper.insertSelective(link);
        service.delete(corp, "tag", tagId, now);
        assertEquals(0, tagMapper.queryByCorpId(corp).size());
        // The link row stays but its isDeleted turns from 0 to 1.
        assertEquals(1, contactTagMapper.selectByPrimaryKey(link.getId()).getIsDeleted());

        String tag2 = group.getJSONArray("tag").getJSONObject(1).getString("id");
        // T2 is stored so that the group delete below has a tag and a link to cascade to.
        service.modify(token, corp, "create", "tag", tag2, now);
        // Clearing the id makes insertSelective write a second link row instead of reusing the
        // first id.
        link.setId(null);
        link.setTagId(tag2);
        link.setIsDeleted(0);
        contactTagMapper.insertSelective(link);
        WeworkContactRelation r = new WeworkContactRelation();
        r.setCorpId(corp);
        r.setWeworkUserId("u1");
        r.setContactId(link.getContactId());
        // The customer starts with one tag, so after the group delete the recount must give 0.
        r.setTagCount(1);
        relationMapper.insertSelective(r);
        service.delete(corp, "tag_group", groupId, now);
        // Group and tag lists must both be empty; their sizes are summed so one check covers both.
        assertEquals(0, groupMapper.queryTagGroupList(corp).size() + tagMapper.queryByCorpId(corp).size());
        assertEquals(1, contactTagMapper.selectByPrimaryKey(link.getId()).getIsDeleted());
        assertEquals(0, relationMapper.selectByPrimaryKey(r.getId()).getTagCount());
    }

    /** sync() starts a tag-sync task only for a corp whose customized app is authorized and done. */
    @Test
    void syncNeedsFinishedCustomizedApp() {
        // Dev status 1 is not the accepted status, so the first sync() call must be refused.
        BusinessCustomer b = support.corp(1);
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(b.getId());
        info.setBizId(b.getId());
        info.setCorpId(b.getCorpId());
        // sync() takes the corp from the logged-in user, so the session must exist before the
        // call.
        TestLogin.login(redisTemplate, prefix, info);
        try {
            assertThrows(BusinessException.class, () -> service.sync());
            // Moving the token row to status 2 is the only change between the refused call and the
            // accepted one.
            customizedTokenMapper.setDevStatusByBizId(b.getId(), customizedId, 2);
            // sync() returns the id of the task row it creates, and that row must carry the
            // external-tag type.
            assertEquals(SyncTaskType.EXTERNAL_TAG.getValue(), syncTaskMapper.selectByPrimaryKey(service.sync()).getTaskType());
        } finally {
            // Clearing in finally keeps this user from leaking into other tests on the same
            // thread, even when an assertion fails.
            LoginUtils.clear();
        }
    }
}
