/*
 * Drives QuickTagService against the running context and database, inside the fresh business and
 * logged-in member that ReplyTestSupport sets up before each test. The tag helper inserts real
 * WeworkTag rows so the service can resolve tag names, req builds add and mod requests, and names
 * reads tag names back from a listed group. The first test walks one group through add, listing, a
 * tag change, clearing its tags and delete. The second checks that names are unique per member and
 * that a group cannot be touched from another business.
 */
package com.syrizo.scrm.reply.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.quickreply.entity.QuickTag;
import com.syrizo.scrm.dal.quickreply.mapper.QuickTagMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.reply.dto.request.QuickTagAddOrModReqDto;
import com.syrizo.scrm.reply.dto.request.QuickTagDto;
import com.syrizo.scrm.reply.dto.request.QuickTagListReqDto;
import com.syrizo.scrm.reply.dto.response.QuickTagGroupRespDto;
import com.syrizo.scrm.reply.dto.response.QuickTagRespDto;
import com.syrizo.scrm.reply.service.QuickTagService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A member's quick tag groups: named sets of the corp's WeChat Work tags. */
@SpringBootTest(classes = Main.class)
class QuickTagServiceImplTest extends ReplyTestSupport {
    @Autowired QuickTagService service;
    @Autowired WeworkTagMapper weworkTagMapper;
    @Autowired QuickTagMapper quickTagMapper;

    @Test
    void aGroupIsAddedListedWithItsTagNamesChangedAndDeleted() {
        String t1 = tag("意向高"), t2 = tag("已报价");
        // The third tag id has no WeworkTag row, and the listing shows only 意向高, so tags with no
        // matching row are left out of the listed group.
        service.add(req(null, "跟进", t1, "unknown" + uid()));
        QuickTagListReqDto list = new QuickTagListReqDto();
        // A PageDto is set so list fills in the total count, which the assertion then reads back
        // from the same request object.
        list.setPageDto(new PageDto());
        List<QuickTagRespDto> groups = service.list(list);
        assertEquals(1, (int) list.getPageDto().getCount());
        assertEquals("跟进", groups.get(0).getGroupName());
        assertEquals(Collections.singletonList("意向高"), names(groups.get(0)));
        String num = groups.get(0).getId();
        // getTagGroups finds the same single group, under the id that list returned.
        assertEquals(Collections.singletonList(num), service.getTagGroups(new PageDto()).stream()
                .map(QuickTagGroupRespDto::getId).collect(Collectors.toList()));

        // A mod with an id replaces both the name and the whole tag set, so t1 is gone and only t2
        // is listed.
        service.mod(req(num, "报价", t2));
        QuickTagRespDto changed = service.list(list).get(0);
        assertEquals("报价", changed.getGroupName());
        assertEquals(Collections.singletonList("已报价"), names(changed));

        // A mod with no tag ids leaves the listed group with null tags, not an empty list.
        service.mod(req(num, "报价"));
        assertNull(service.list(list).get(0).getTags());

        service.del(num);
        assertEquals(Collections.emptyList(), service.list(list));
        QuickTag left = new QuickTag();
        left.setBizId(bizId);
        // Only bizId is set on the probe, so the count covers every QuickTag row of this business,
        // and none is left after del.
        assertEquals(0, quickTagMapper.selectCount(left));
    }

    @Test
    void namesAreUniqueForTheMemberAndOnlyTheBusinessChangesItsGroups() {
        service.add(req(null, "A"));
        service.add(req(null, "B"));
        // A second group named A for the same member is refused.
        assertThrows(BusinessException.class, () -> service.add(req(null, "A")));
        List<QuickTagRespDto> groups = service.list(new QuickTagListReqDto());
        // This list has no PageDto. The test needs get(1) to be A: if it were B, renaming it to A
        // would clash and fail. So the list puts the later-added B first.
        String a = groups.get(1).getId();
        // Keeping its own name on mod is allowed, while renaming it to B clashes with the other
        // group.
        service.mod(req(a, "A", tag("x")));
        assertThrows(BusinessException.class, () -> service.mod(req(a, "B")));

        // A colleague in the same sub-department may add its own A, so uniqueness is per member.
        login(child.getId(), "colleague");
        service.add(req(null, "A"));
        // businessAndLogin creates a new business and member, and from there group a can be
        // neither changed nor deleted.
        businessAndLogin();
        assertThrows(BusinessException.class, () -> service.mod(req(a, "C")));
        assertThrows(BusinessException.class, () -> service.del(a));
    }

    /**
     * Inserts a live WeworkTag of the current business and corp with unique group and tag ids, and
     * returns the tag id.
     */
    String tag(String name) {
        WeworkTag tag = new WeworkTag();
        tag.setBizId(bizId);
        tag.setCorpId(corpId);
        tag.setGroupId("tg" + uid());
        tag.setTagId("t" + uid());
        tag.setName(name);
        tag.setIsDeleted(0);
        weworkTagMapper.insertSelective(tag);
        return tag.getTagId();
    }

    /**
     * A null id makes an add request. Every tag gets the fixed wework group id "tg", whatever
     * group its tag row was stored under.
     */
    static QuickTagAddOrModReqDto req(String id, String name, String... tagIds) {
        QuickTagAddOrModReqDto dto = new QuickTagAddOrModReqDto();
        dto.setId(id);
        dto.setGroupName(name);
        dto.setTags(Arrays.stream(tagIds).map(t -> {
            QuickTagDto tag = new QuickTagDto();
            tag.setWeworkTagGroupId("tg");
            tag.setWeworkTagId(t);
            return tag;
        }).collect(Collectors.toList()));
        return dto;
    }

    /**
     * Throws NullPointerException when the group's tags are null, as they are after a mod with no
     * tag ids.
     */
    static List<String> names(QuickTagRespDto group) {
        return group.getTags().stream().map(QuickTagDto::getWeworkTagName).collect(Collectors.toList());
    }
}
