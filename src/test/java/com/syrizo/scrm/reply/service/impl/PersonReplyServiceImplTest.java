/*
 * Tests PersonReplyService for one member, whose id comes from info and whose corp from corpId,
 * both supplied by ReplyTestSupport. QuickReplyService is used to watch the corp side. Groups are
 * set with addOrModGroup and read with listGroup. Replies are added, modified and listed by title
 * or keyword, and rows are also checked directly through the person-reply and keyword mappers
 * under the member's id and corpId. One reply copies a corp reply: the corp list must mark that
 * corp reply as a favourite until the copy is deleted through the corp reply's num.
 */
package com.syrizo.scrm.reply.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReply;
import com.syrizo.scrm.dal.quickreply.entity.QuickReply;
import com.syrizo.scrm.dal.quickreply.entity.QuickReplyGroup;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyKeywordRelationMapper;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyMapper;
import com.syrizo.scrm.reply.dto.request.PersonAddReqDto;
import com.syrizo.scrm.reply.dto.request.PersonDelReqDto;
import com.syrizo.scrm.reply.dto.request.PersonGroupModReqDto;
import com.syrizo.scrm.reply.dto.request.PersonListReqDto;
import com.syrizo.scrm.reply.dto.request.PersonModReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyListReqDto;
import com.syrizo.scrm.reply.dto.response.PersonGroupListRespDto;
import com.syrizo.scrm.reply.dto.response.PersonListRespDto;
import com.syrizo.scrm.reply.service.PersonReplyService;
import com.syrizo.scrm.reply.service.QuickReplyService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A member's own quick replies: groups, replies with keywords, and the copies of corp replies (favourites). */
@SpringBootTest(classes = Main.class)
class PersonReplyServiceImplTest extends ReplyTestSupport {
    @Autowired PersonReplyService service;
    @Autowired QuickReplyService corpService;
    @Autowired PersonQuickReplyMapper replyMapper;
    @Autowired PersonQuickReplyKeywordRelationMapper keywordMapper;
    @Autowired QuickReplyMapper corpMapper;
    @Autowired QuickReplyGroupMapper groupMapper;

    @Test
    void aCopiedCorpReplyIsListedByTitleOrKeywordChangedAndDeletedWithItsCorpReply() {
        // The groups come back in the order of their order field, 1 before 2.
        service.addOrModGroup(Arrays.asList(group(null, "常用", 1), group(null, "售后", 2)));
        List<PersonGroupListRespDto> groups = service.listGroup();
        assertEquals(Arrays.asList("常用", "售后"), groups.stream().map(PersonGroupListRespDto::getGroupName).collect(Collectors.toList()));
        Long g1 = groups.get(0).getGroupId();

        String corpNum = corpReply();
        // The copy links to corpNum and carries two keywords. Right after this add, the corp list
        // must show isFavorite 1 for that corp reply.
        service.add(add(g1, "报价话术", "本周特价", corpNum, "价格", "优惠"));
        // With no group and no query, the condition selects every reply the member has, and the
        // copy is the only one.
        PersonQuickReply reply = replyMapper.queryListByCondition(new PersonListReqDto().convertToQueryCondition(info.getId(), corpId, null, null)).get(0);
        ReplyListReqDto corpList = new ReplyListReqDto();
        corpList.setPageDto(new PageDto());
        assertEquals(1, (int) corpService.getReplyList(corpList).get(0).getIsFavorite());

        // A query matches the title (报价 is in 报价话术) as well as a keyword (优惠). Listing also writes
        // the total into the request's page count.
        assertEquals(Collections.singletonList(reply.getNum()), nums(list(null, "报价")));
        PersonListReqDto byKeyword = list(null, "优惠");
        List<PersonListRespDto> found = service.list(byKeyword);
        assertEquals(Collections.singletonList(reply.getNum()), nums(found));
        assertEquals(new HashSet<>(Arrays.asList("价格", "优惠")), found.get(0).getKeywords());
        assertEquals(1, (int) byKeyword.getPageDto().getCount());
        // Listing by the second group returns nothing, since the copy was filed under g1.
        assertEquals(Collections.emptyList(), nums(list(groups.get(1).getGroupId(), null)));

        // mod keeps the reply's num and replaces its keywords, dropping 优惠 and adding 新品. The test
        // expects a count of 1 on the row after this mod.
        service.mod(mod(reply.getNum(), g1, "报价话术", "本周特价", "价格", "新品"));
        PersonQuickReply used = replyMapper.queryByNum(reply.getNum(), info.getId(), corpId);
        assertEquals(1, (int) used.getCount());
        assertEquals(new HashSet<>(Arrays.asList("价格", "新品")), service.list(list(null, "报价")).get(0).getKeywords());
        assertEquals(Collections.emptyList(), nums(list(null, "优惠")));

        // Deleting by the corp reply's num is expected to remove the copy, its keyword rows and
        // the favourite mark on the corp reply.
        PersonDelReqDto del = new PersonDelReqDto();
        del.setCorpReplyNum(corpNum);
        service.del(del);
        assertEquals(Collections.emptyList(), nums(list(null, null)));
        assertEquals(Collections.emptyList(), keywordMapper.queryByReplyId(reply.getId(), corpId, info.getId()));
        assertEquals(0, (int) corpService.getReplyList(corpList).get(0).getIsFavorite());
    }

    /**
     * The same content is rejected a second time in g1 but accepted in g2. Moving a into g2 by mod
     * still succeeds, with count 0 afterwards, and a mod on an unknown num throws.
     */
    @Test
    void theSameContentIsKeptOnceAGroupAndAMoveToAnotherGroupIsNoUse() {
        service.addOrModGroup(Arrays.asList(group(null, "一", 1), group(null, "二", 2)));
        Long g1 = service.listGroup().get(0).getGroupId(), g2 = service.listGroup().get(1).getGroupId();
        service.add(add(g1, "a", "同一段话", null));
        assertThrows(IllegalArgumentException.class, () -> service.add(add(g1, "b", "同一段话", null)));
        service.add(add(g2, "b", "同一段话", null));

        String num = nums(list(g1, null)).get(0);
        service.mod(mod(num, g2, "a", "同一段话"));
        PersonQuickReply moved = replyMapper.queryByNum(num, info.getId(), corpId);
        assertEquals(g2, moved.getGroupId());
        assertEquals(0, (int) moved.getCount());
        assertThrows(IllegalArgumentException.class, () -> service.mod(mod("nope" + uid(), g2, "a", "x")));
    }

    /**
     * The list given replaces the member's groups. The third group is renamed and put first with
     * its id kept, the first keeps its id, the second is dropped, and a null id makes a new group.
     * Two new groups with one name are rejected, and once child is logged in, listGroup returns
     * nothing.
     */
    @Test
    void theGroupsAreReplacedByTheListGivenAndBelongToTheMember() {
        service.addOrModGroup(Arrays.asList(group(null, "一", 1), group(null, "二", 2), group(null, "三", 3)));
        List<PersonGroupListRespDto> groups = service.listGroup();
        service.addOrModGroup(Arrays.asList(group(groups.get(2).getGroupId(), "三改", 1), group(groups.get(0).getGroupId(), "一", 2),
                group(null, "四", 3)));
        List<PersonGroupListRespDto> now = service.listGroup();
        assertEquals(Arrays.asList("三改", "一", "四"), now.stream().map(PersonGroupListRespDto::getGroupName).collect(Collectors.toList()));
        assertEquals(groups.get(2).getGroupId(), now.get(0).getGroupId());
        assertThrows(IllegalArgumentException.class, () -> service.addOrModGroup(Arrays.asList(group(null, "五", 1), group(null, "五", 2))));

        login(child.getId(), "other");
        assertEquals(Collections.emptyList(), service.listGroup());
    }

    /** A corp reply in a group every member sees. */
    String corpReply() {
        // visibleType 1 and isDefault 0 are the values under which the test expects the corp reply
        // to be listed for this member.
        QuickReplyGroup group = new QuickReplyGroup();
        group.setNum("g" + uid());
        group.setBizId(bizId);
        group.setCorpId(corpId);
        group.setGroupName("全员");
        group.setVisibleType(1);
        group.setIsDefault(0);
        groupMapper.insertSelective(group);
        QuickReply corp = new QuickReply();
        corp.setNum("c" + uid());
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        // The reply refers to its group by the group's num, not its id.
        corp.setQuickReplyGroupId(group.getNum());
        // The content is a JSON array of messages with the same text as the copy added in the
        // first test.
        corp.setContent("[{\"msgType\":\"text\",\"content\":\"本周特价\"}]");
        corpMapper.insertSelective(corp);
        return corp.getNum();
    }

    static PersonGroupModReqDto group(Long id, String name, int order) {
        PersonGroupModReqDto dto = new PersonGroupModReqDto();
        dto.setGroupId(id);
        dto.setGroupName(name);
        dto.setOrder(order);
        return dto;
    }

    /**
     * With no keywords, the varargs become an empty list, not null. The content is always a single
     * text message built by text().
     */
    static PersonAddReqDto add(Long groupId, String title, String content, String corpReplyNum, String... keywords) {
        PersonAddReqDto dto = new PersonAddReqDto();
        dto.setGroupId(groupId);
        dto.setTitle(title);
        dto.setContentList(Collections.singletonList(text(content)));
        dto.setCorpReplyNum(corpReplyNum);
        dto.setKeywords(Arrays.asList(keywords));
        return dto;
    }

    /**
     * isTop is always 0, so a mod never pins the reply.
     */
    static PersonModReqDto mod(String num, Long groupId, String title, String content, String... keywords) {
        PersonModReqDto dto = new PersonModReqDto();
        dto.setNum(num);
        dto.setGroupId(groupId);
        dto.setTitle(title);
        dto.setContentList(Collections.singletonList(text(content)));
        dto.setKeywords(Arrays.asList(keywords));
        dto.setIsTop(0);
        return dto;
    }

    static PersonListReqDto list(Long groupId, String query) {
        PersonListReqDto dto = new PersonListReqDto();
        dto.setGroupId(groupId);
        dto.setQuery(query);
        dto.setPageDto(new PageDto());
        return dto;
    }

    /**
     * Runs the listing and keeps only the nums, in listed order.
     */
    List<String> nums(PersonListReqDto req) {
        return nums(service.list(req));
    }

    static List<String> nums(List<PersonListRespDto> list) {
        return list.stream().map(PersonListRespDto::getNum).collect(Collectors.toList());
    }
}
