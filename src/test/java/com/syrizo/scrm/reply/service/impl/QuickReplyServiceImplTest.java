/*
 * Tests QuickReplyService for corp replies. They are stored as MySQL rows and also as documents in
 * the Elasticsearch reply index, which getReplyList searches when a query is given. After every
 * add the test waits with awaitIndexed, and after every mod or delete it calls refresh, because a
 * search only sees changes once the index is refreshed. The helpers create groups through
 * ReplyGroupService and replies through the service, then find their nums by group name or by
 * group and title, so those must be unique within the merchant.
 */
package com.syrizo.scrm.reply.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.quickreply.entity.QuickReply;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyGroupMapper;
import com.syrizo.scrm.dal.quickreply.mapper.QuickReplyMapper;
import com.syrizo.scrm.reply.dto.request.GroupAddReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyAddReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyDelReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyListReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyModReqDto;
import com.syrizo.scrm.reply.dto.request.ReplyMvListReqDto;
import com.syrizo.scrm.reply.dto.response.ReplyListRespDto;
import com.syrizo.scrm.reply.service.QuickReplyService;
import com.syrizo.scrm.reply.service.ReplyGroupService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** The corp quick replies: rows in MySQL, documents in the Elasticsearch index that the search by text reads. */
@SpringBootTest(classes = Main.class)
class QuickReplyServiceImplTest extends ReplyTestSupport {
    @Autowired QuickReplyService service;
    @Autowired ReplyGroupService groupService;
    @Autowired QuickReplyMapper mapper;
    @Autowired QuickReplyGroupMapper groupMapper;
    @Autowired RestHighLevelClient es;
    @Value("${scrm.elasticsearch.replyIndex}") String index;

    @Test
    void aReplyIsAddedFoundByItsTextChangedMovedAndDeleted() throws Exception {
        // Both groups are visible to all members (visibleType 1, no nodes).
        String g1 = group("报价", 1), g2 = group("售后", 1);
        String num = add(g1, "报价单" + uid(), "本周满减活动", "价格", "优惠");
        // The row id doubles as the document id, which is what awaitIndexed polls for.
        QuickReply row = mapper.getIdByNum(num, bizId);
        awaitIndexed(row.getId());

        ReplyListReqDto all = list(null, null);
        ReplyListRespDto item = service.getReplyList(all).get(0);
        // Listing writes the total into the request's page count.
        assertEquals(1, (int) all.getPageDto().getCount());
        assertEquals(num, item.getId());
        assertEquals(Arrays.asList("价格", "优惠"), item.getKeywords());
        assertEquals("本周满减活动", item.getContentList().get(0).getContent());
        assertEquals("operator", item.getCreatorName());
        assertEquals(0, (int) item.getIsFavorite());
        // A text search hits the content (满减), the title (报价单) and a keyword (优惠), while 满赠
        // matches nothing before the mod.
        assertEquals(Collections.singletonList(num), search("满减"));
        assertEquals(Collections.singletonList(num), search("报价单"));
        assertEquals(Collections.singletonList(num), search("优惠"));
        assertEquals(Collections.emptyList(), search("满赠"));

        ReplyModReqDto mod = new ReplyModReqDto();
        mod.setId(num);
        mod.setGroupId(g1);
        mod.setTitle("赠品单");
        mod.setKeywords(Collections.singletonList("赠品"));
        mod.setContentList(Collections.singletonList(text("下周满赠活动")));
        service.mod(mod);
        // Without this refresh, the search could still find the old content.
        refresh();
        assertEquals(Collections.emptyList(), search("满减"));
        assertEquals(Collections.singletonList(num), search("满赠"));
        assertEquals(Collections.singletonList(num), search("赠品单"));
        // With a single keyword, the keyword column holds just that word.
        assertEquals("赠品", mapper.getIdByNum(num, bizId).getKeyword());

        ReplyMvListReqDto mv = new ReplyMvListReqDto();
        mv.setNums(Collections.singletonList(num));
        mv.setGroupId(g2);
        service.mvList(mv);
        // After mvList, listing by group with no query shows the reply only under g2.
        assertEquals(Collections.singletonList(num), nums(service.getReplyList(list(g2, null))));
        assertEquals(Collections.emptyList(), nums(service.getReplyList(list(g1, null))));

        ReplyDelReqDto del = new ReplyDelReqDto();
        del.setNums(Collections.singletonList(num));
        service.del(del);
        refresh();
        // Deleting keeps the document but sets isDelete to 1. Both the search and the unfiltered
        // list must then leave the reply out.
        assertEquals(1, es.get(new GetRequest(index, "doc", row.getId().toString()), RequestOptions.DEFAULT).getSourceAsMap().get("isDelete"));
        assertEquals(Collections.emptyList(), search("满赠"));
        assertEquals(Collections.emptyList(), nums(service.getReplyList(list(null, null))));
    }

    @Test
    void aLongTextIsFoundByItsEnd() throws Exception {
        // 150 repetitions of 您好 put 300 characters before the unique tail, and the search must
        // still find the reply by that tail.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            text.append("您好");
        }
        String tail = "回复" + uid();
        String num = add(group("长话术", 1), "长文本", text + tail);
        awaitIndexed(mapper.getIdByNum(num, bizId).getId());
        assertEquals(Collections.singletonList(num), search(tail));
    }

    @Test
    void theSearchKeepsToTheBusinessAndTheGroupsTheMemberSees() throws Exception {
        String word = "同文" + uid();
        String ours = add(group("全员", 1), "t", word);
        // A group of visibleType 2 bound to the department of org(0L). The test expects its reply
        // to be missing both from the text search and from a list of that group.
        String hiddenGroup = group("他部门", 2, org(0L).getWeworkDepartmentId().longValue());
        String hidden = add(hiddenGroup, "t", word);
        awaitIndexed(mapper.getIdByNum(ours, bizId).getId());
        awaitIndexed(mapper.getIdByNum(hidden, bizId).getId());
        assertEquals(Collections.singletonList(ours), search(word));
        assertEquals(Collections.emptyList(), nums(service.getReplyList(list(hiddenGroup, word))));

        // After businessAndLogin, only the new merchant's reply is found, though all three replies
        // share the word.
        businessAndLogin();
        String theirs = add(group("全员", 1), "t", word);
        awaitIndexed(mapper.getIdByNum(theirs, bizId).getId());
        assertEquals(Collections.singletonList(theirs), search(word));
    }

    String group(String name, int visibleType, Long... nodeIds) {
        // Without node ids, nodeIds is an empty list. The num is read back by name with get(0), so
        // names must not repeat within bizId.
        GroupAddReqDto dto = new GroupAddReqDto();
        dto.setGroupName(name);
        dto.setVisibleType(visibleType);
        dto.setNodeIds(Arrays.asList(nodeIds));
        groupService.add(dto);
        return groupMapper.groupListByGroupName(name, bizId).get(0).getNum();
    }

    String add(String group, String title, String content, String... keywords) {
        ReplyAddReqDto dto = new ReplyAddReqDto();
        dto.setGroupId(group);
        dto.setTitle(title);
        dto.setKeywords(Arrays.asList(keywords));
        dto.setContentList(Collections.singletonList(text(content)));
        service.add(dto);
        // The new row is found by merchant, group num and title, so a title must not repeat within
        // a group.
        QuickReply row = new QuickReply();
        row.setBizId(bizId);
        row.setQuickReplyGroupId(group);
        row.setTitle(title);
        return mapper.select(row).get(0).getNum();
    }

    ReplyListReqDto list(String groupId, String query) {
        ReplyListReqDto dto = new ReplyListReqDto();
        dto.setGroupId(groupId);
        dto.setQuery(query);
        dto.setPageDto(new PageDto());
        return dto;
    }

    List<String> search(String query) {
        return nums(service.getReplyList(list(null, query)));
    }

    static List<String> nums(List<ReplyListRespDto> list) {
        // A null result counts as an empty list.
        return list == null ? Collections.emptyList() : list.stream().map(ReplyListRespDto::getId).collect(Collectors.toList());
    }

    /** Waits (a few seconds at most) until the asynchronous add has reached the index, then makes it searchable. */
    void awaitIndexed(Long id) throws Exception {
        // Polls for the document by id every 50 ms and fails the test once 5,000 ms have passed
        // without it.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!es.exists(new GetRequest(index, "doc", id.toString()), RequestOptions.DEFAULT)) {
            assertTrue(System.currentTimeMillis() < deadline, "reply " + id + " not indexed");
            Thread.sleep(50);
        }
        refresh();
    }

    void refresh() throws Exception {
        // Refreshes only the reply index, which makes its pending writes visible to searches.
        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
    }
}
