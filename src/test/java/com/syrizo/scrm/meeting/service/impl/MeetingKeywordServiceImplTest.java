/*
 * Tests keyword groups and their links to meetings. Helpers add a group and read it back through
 * the service's list, create meetings of a given type and status on a random room, and read the
 * link rows of a meeting. The tests link, edit and delete groups and check the local rows and the
 * live service's keyword API. This class sets up its own business and live account, and login can
 * switch the current user to another business id while keeping corpId.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.impl.PlaceHolderService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordInfo;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeyword;
import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordRel;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingKeywordMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingKeywordRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.meeting.dto.reponse.KeywordResp;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingKeywordService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Keyword groups of a business, linked to its external meetings' live rooms (and the live service's chat keywords). */
@SpringBootTest(classes = Main.class)
class MeetingKeywordServiceImplTest {
    @Autowired MeetingKeywordService keywordService;
    @Autowired BaijiacloudApiService bjy;
    @Autowired PlaceHolderService placeHolderService;
    @Autowired MeetingSettingMapper settingMapper;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingKeywordMapper keywordMapper;
    @Autowired MeetingKeywordRelMapper relMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.meeting.commonDomainSiteUrl}") String bjySite;

    long bizId;
    String corpId;

    @BeforeEach
    void corpWithLiveAccount() {
        // Same range as the shared setup, so bizId + 1 cannot overflow.
        bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
        corpId = "wwkw" + bizId;
        // corpId must be set first, because login copies the corpId field onto the user.
        login(bizId);
        MeetingSetting setting = new MeetingSetting();
        setting.setBizId(bizId);
        setting.setCorpId(corpId);
        setting.setDominSite(bjySite);
        setting.setBjyId("bpkw" + bizId);
        setting.setBjyKey("key");
        setting.setIsDeleted(0);
        settingMapper.insertSelective(setting);
    }

    /**
     * Logs in a user whose id and bizId are both biz, with the corpId of this test. Called with
     * bizId + 1, it makes the test act as another business.
     */
    void login(long biz) {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(biz);
        user.setBizId(biz);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /**
     * In the edits below, a null id adds a keyword, a set id targets an existing one, and isDel
     * true deletes it.
     */
    static MeetingKeywordInfo info(Long id, String name, Boolean del) {
        MeetingKeywordInfo k = new MeetingKeywordInfo();
        k.setId(id);
        k.setName(name);
        k.setIsDel(del);
        return k;
    }

    /** Adds the group and answers it as the list gives it. */
    MeetingKeywordInfo group(String name, String... words) {
        MeetingKeywordInfo g = new MeetingKeywordInfo();
        g.setGroupName(name);
        g.setKeywordInfos(Arrays.stream(words).map(w -> info(null, w, null)).collect(Collectors.toList()));
        keywordService.add(g);
        // Picks the group by name from all groups of the business. get() throws if the add stored
        // no group with that name.
        return keywordService.list(new MeetingKeywordInfo()).stream().filter(x -> name.equals(x.getGroupName())).findFirst().get();
    }

    Meeting meeting(int type, int status) {
        Meeting m = new Meeting();
        m.setBizId(bizId);
        m.setCorpId(corpId);
        m.setTitle("会议");
        m.setType(type);
        m.setStatus(status);
        // The room id is "kr" followed by a random number below 10^9.
        m.setRoomId("kr" + ThreadLocalRandom.current().nextLong(1_000_000_000L));
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        return m;
    }

    List<MeetingKeywordRel> rels(Meeting m) {
        MeetingKeywordRel q = new MeetingKeywordRel();
        q.setMeetingId(m.getId());
        // Only the meeting id is set on the probe, so the rows are matched by meeting.
        return relMapper.select(q);
    }

    static List<String> names(List<MeetingKeywordInfo> keywords) {
        // Sorting makes the comparison independent of order. For example, "优惠" (U+4F18) sorts
        // before "多少钱" (U+591A) by char value.
        return keywords.stream().map(MeetingKeyword::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void groupIsAddedLinkedToAMeetingEditedAndDeleted() {
        // The padded " 多少钱 " is read back as "多少钱", so names are trimmed on add.
        MeetingKeywordInfo g = group("价格", " 多少钱 ", "优惠");
        assertEquals(Arrays.asList("优惠", "多少钱"), names(g.getKeywordInfos()));

        Meeting m = meeting(1, 0);
        MeetingKeywordInfo link = new MeetingKeywordInfo();
        link.setGroupId(g.getGroupId());
        keywordService.associateMeetingWithKeywords(m, Collections.singletonList(link), bizId, 1, 0);
        // linking again adds nothing; each link holds the live service's keyword id
        keywordService.associateMeetingWithKeywords(m, Collections.singletonList(link), bizId, 1, 0);
        List<MeetingKeywordRel> rels = rels(m);
        // Two keywords give two links, even though the group was linked twice.
        assertEquals(2, rels.size());
        assertTrue(rels.stream().allMatch(r -> r.getBjyKeywordId() != null && m.getRoomId().equals(r.getRoomId())));
        // The meeting's only linked group is the one added above.
        assertEquals(Arrays.asList("优惠", "多少钱"), names(keywordService.detailByMeetingId(m.getId()).get(0).getKeywordInfos()));

        // rename one, add one, delete one (at the live service too)
        MeetingKeywordInfo price = g.getKeywordInfos().stream().filter(k -> k.getName().equals("多少钱")).findFirst().get();
        MeetingKeywordInfo off = g.getKeywordInfos().stream().filter(k -> k.getName().equals("优惠")).findFirst().get();
        MeetingKeywordInfo edit = new MeetingKeywordInfo();
        edit.setGroupId(g.getGroupId());
        edit.setGroupName("价钱");
        // One request renames "多少钱" to "价钱", adds "团购", deletes "优惠" and renames the group to
        // "价钱".
        edit.setKeywordInfos(Arrays.asList(info(price.getId(), "价钱", null), info(null, "团购", null), info(off.getId(), null, true)));
        keywordService.edit(edit);
        List<MeetingKeywordInfo> groups = keywordService.list(new MeetingKeywordInfo());
        // The business is fresh, so get(0) is its only group.
        assertEquals("价钱", groups.get(0).getGroupName());
        assertEquals(Arrays.asList("价钱", "团购"), names(groups.get(0).getKeywordInfos()));
        // The live-service id of the deleted keyword comes from the links read before the edit.
        String offAtBjy = rels.stream().filter(r -> r.getKeywordId().equals(off.getId())).findFirst().get().getBjyKeywordId();
        Map<String, String> again = new HashMap<>();
        again.put("room_id", m.getRoomId());
        again.put("ids", offAtBjy);
        // Deleting that id again at the live service fails, which shows the edit already removed
        // it there.
        assertThrows(BusinessException.class, () -> bjy.postBjyApi(new TypeReference<RestfulResult<KeywordResp>>() {
        }, placeHolderService.getBjyKeywordButchDelUrl(), again, corpId, "删除", "关键词操作"));

        keywordService.del(Collections.singletonList(g.getGroupId()));
        assertTrue(keywordService.list(new MeetingKeywordInfo()).isEmpty());
        // After the group is deleted, the kept keyword row still exists, with status 0.
        assertEquals(0, keywordMapper.selectByPrimaryKey(price.getId()).getStatus());
    }

    @Test
    void aDeletedKeywordLeavesTheMeetingsKeywords() {
        MeetingKeywordInfo g = group("课程", "几点", "地址");
        Meeting m = meeting(1, 0);
        MeetingKeywordInfo link = new MeetingKeywordInfo();
        link.setGroupId(g.getGroupId());
        keywordService.associateMeetingWithKeywords(m, Collections.singletonList(link), bizId, 1, 0);
        MeetingKeywordInfo where = g.getKeywordInfos().stream().filter(k -> k.getName().equals("地址")).findFirst().get();
        MeetingKeywordInfo edit = new MeetingKeywordInfo();
        edit.setGroupId(g.getGroupId());
        edit.setGroupName("课程");
        edit.setKeywordInfos(Collections.singletonList(info(where.getId(), null, true)));
        keywordService.edit(edit);
        // Only "几点" is left of the two words once "地址" is deleted from the group.
        assertEquals(Collections.singletonList("几点"), names(keywordService.detailByMeetingId(m.getId()).get(0).getKeywordInfos()));
    }

    @Test
    void namesAreUniqueGroupsOwnedAndLiveMeetingsKeepTheirKeywords() {
        MeetingKeywordInfo g = group("报名", "怎么报名");
        // A second group with an existing name is refused, with the name in the message.
        assertEquals("关键词组名：[报名] 已存在", assertThrows(BusinessException.class, () -> group("报名", "x")).getMessage());
        // A group with no keywords is refused before it is stored.
        assertThrows(IllegalArgumentException.class, () -> group("空组"));
        MeetingKeywordInfo twice = new MeetingKeywordInfo();
        twice.setGroupId(g.getGroupId());
        twice.setGroupName("报名");
        twice.setKeywordInfos(Arrays.asList(info(null, "a", null), info(null, "a", null)));
        // Two keywords with the same name in one edit are refused.
        assertThrows(BusinessException.class, () -> keywordService.edit(twice));
        // The single new keyword makes the request otherwise valid, so the only problem left is
        // that the group belongs to bizId.
        login(bizId + 1);
        twice.setKeywordInfos(Collections.singletonList(info(null, "b", null)));
        assertEquals("关键词组不存在", assertThrows(IllegalArgumentException.class, () -> keywordService.edit(twice)).getMessage());
        login(bizId);

        // only external meetings take keywords
        MeetingKeywordInfo link = new MeetingKeywordInfo();
        link.setGroupId(g.getGroupId());
        Meeting internal = meeting(2, 0);
        // A type-2 meeting gets no keyword links.
        keywordService.associateMeetingWithKeywords(internal, Collections.singletonList(link), bizId, 2, 0);
        assertTrue(rels(internal).isEmpty());

        // a group whose keyword a live meeting uses is not deleted, the group stays
        Meeting live = meeting(1, 1);
        keywordService.associateMeetingWithKeywords(live, Collections.singletonList(link), bizId, 1, 0);
        // The group's keyword is used by a meeting with status 1, so the delete fails.
        assertThrows(BusinessException.class, () -> keywordService.del(Collections.singletonList(g.getGroupId())));
        // The failed delete leaves the group and its keyword as they were.
        assertEquals(Collections.singletonList("怎么报名"), names(keywordService.list(new MeetingKeywordInfo()).get(0).getKeywordInfos()));
        // An empty list of group ids is rejected.
        assertThrows(IllegalArgumentException.class, () -> keywordService.del(Collections.emptyList()));
    }
}
