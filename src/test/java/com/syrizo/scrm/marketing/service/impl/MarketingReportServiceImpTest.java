/*
 * Tests the recording of visits to a plan's channel links and the figures built from them. The
 * visit helpers build a request that carries the visitor as URL-encoded JSON in an auth header and
 * pass it to report with the link's number. Each visit of a known link writes one channel report
 * row. The main test checks that the plan list, the channel list, the visitor details and the
 * added-friend list agree on the same counts, and that a customer's visit also sends a customer
 * centre event. The other tests cover a missing Referer, plans that don't count visitors, and
 * unknown links.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.marketing.dto.AddFriendDto;
import com.syrizo.scrm.marketing.dto.AddFriendQueryParams;
import com.syrizo.scrm.marketing.dto.MarketingChannelDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.UvDetailDto;
import com.syrizo.scrm.marketing.dto.UvQueryParams;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingPlanStatisticService;
import com.syrizo.scrm.marketing.service.MarketingReportService;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

/** Visits of a plan's links (reports), its per-channel figures, visitor details and added friends. */
@SpringBootTest(classes = Main.class)
class MarketingReportServiceImpTest extends MarketingTestSupport {
    @Autowired MarketingReportService reportService;
    @Autowired MarketingPlanStatisticService statisticService;
    @Autowired MarketingChannelService channelService;
    @Autowired MarketingChannelReportMapper reportMapper;

    /**
     * A visit with no customer behind it and the default Referer.
     */
    void visit(String linkNum, String uniqId) throws Exception {
        visit(linkNum, uniqId, null);
    }

    void visit(String linkNum, String uniqId, String contactId) throws Exception {
        visit(linkNum, uniqId, contactId, "http://ref/");
    }

    /**
     * The visitor is identified by uniqId, and its open id and name are derived from it, so calls
     * with the same uniqId count as one visitor. A contactId, when given, ties the visit to a
     * WeChat Work customer.
     */
    void visit(String linkNum, String uniqId, String contactId, String referer) throws Exception {
        WoauthUserDto u = new WoauthUserDto();
        u.setBizId(biz.getId());
        u.setCorpId(corpId);
        u.setUniqId(uniqId);
        u.setOpenId("o" + uniqId);
        u.setName("visitor-" + uniqId);
        u.setExternalUserId(contactId);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The visitor's JSON is URL-encoded in UTF-8 before it goes into the WoauthParseUtil
        // header.
        request.addHeader(WoauthParseUtil.HEADER, URLEncoder.encode(JSON.toJSONString(u), "UTF-8"));
        // A null referer leaves the header out, which is the case aVisitWithoutRefererIsRecorded
        // relies on.
        if (referer != null) {
            request.addHeader("Referer", referer);
        }
        ClientParamsDto p = new ClientParamsDto();
        p.setId(linkNum);
        p.setAccessNum("a" + uid());
        reportService.report(request, p);
    }

    @Test
    void visitsAndFriendsAreCountedByChannel() throws Exception {
        Channel c = channel("street");
        MarketingPlanDto dto = planDto("rep-" + uid());
        // Plans refer to the channel by its num, while links and report rows use its row id.
        dto.setChannelIds(new ArrayList<>(Arrays.asList(c.getNum())));
        // Statistic type 2 is set here, while planDto uses 1; visitorDetailsNeedAPlanCountingThem
        // shows that queryPlanUvDetail refuses a type-1 plan.
        dto.setStatisticType(2);
        MarketingPlan plan = add(dto);
        String page = link(plan, c.getId()).getNum();
        String a = "u" + uid();
        // Visitor a comes twice and Lily's visitor once, which gives 3 page views from 2 distinct
        // visitors.
        visit(page, a);
        visit(page, a);
        WeworkContact lily = contact("Lily");
        visit(page, "u" + uid(), lily.getContactId());
        MarketingChannelReport probe = new MarketingChannelReport();
        probe.setPlanId(plan.getId());
        List<MarketingChannelReport> reports = reportMapper.select(probe);
        // One row per visit, all three on the street channel and in this corp.
        assertEquals(3, reports.size());
        assertTrue(reports.stream().allMatch(r -> r.getChannelId().equals(c.getId()) && r.getCorpId().equals(corpId)));
        // the customer's visit is an event of the customer centre, of the plan and through the link
        assertTrue(reports.stream().anyMatch(r -> lily.getCustomerNum().equals(r.getCustomerNum())));
        // store holds what was sent to the customer centre, keyed by business and customer number.
        // Its first event for Lily is this visit, carrying the plan num, the channel row id and a
        // page URL that ends in =linkNum.
        CustomerEventReq event = (CustomerEventReq) store.existing(biz.getId(), lily.getCustomerNum()).getEvents().get(0);
        assertEquals(plan.getNum(), event.getEventData().getModule().getNum());
        assertEquals(c.getId(), event.getEventData().getModule().getChannelId());
        assertTrue(event.getEventData().getPage().getUrl().endsWith("=" + page), event.getEventData().getPage().getUrl());
        // Lily becomes other's friend with a remark name, a remark mobile and a tag, and added
        // logs the add through this plan and channel. The add-friend list below reads all of
        // these.
        WeworkContactRelation r = relate(other, lily, new Date());
        r.setRemark("Lily Wang");
        relationMapper.updateByPrimaryKeySelective(r);
        remarkMobile(other, lily, "13900002222", 0);
        dbTag(other, lily, tags("grp-" + uid(), "warm").get(0));
        added(plan, c.getId(), other, lily.getContactId());

        MarketingListParams byName = new MarketingListParams();
        byName.setName(plan.getName());
        MarketingListItemDto item = planService.list(byName).get(0);
        // pv 3, uv 2 (visitor a counted once) and one added friend.
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(item.getPv(), item.getUv(), item.getAddFriendsCount()));
        BaseDto id = new BaseDto();
        id.setId(plan.getNum());
        // getChannelList reports the channel's num as its channelId, not the row id.
        MarketingChannelDetailDto street = channelService.getChannelList(id).get(0);
        assertEquals(c.getNum(), street.getChannelId());
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(street.getPv(), street.getUv(), street.getAddFriendsCount()));

        UvQueryParams uv = new UvQueryParams();
        uv.setId(plan.getNum());
        uv.setChannelId(c.getNum());
        uv.setPageDto(new PageDto());
        // The details are keyed by uniqId. The page count is the 2 distinct visitors, and a's
        // entry counts its 2 visits and shows the name sent in the header.
        Map<String, UvDetailDto> details = statisticService.queryPlanUvDetail(uv).stream()
                .collect(Collectors.toMap(UvDetailDto::getUniqId, Function.identity()));
        assertEquals(2, uv.getPageDto().getCount());
        assertEquals(2, details.get(a).getCount());
        assertEquals("visitor-" + a, details.get(a).getNickName());

        AddFriendQueryParams q = new AddFriendQueryParams();
        q.setId(plan.getNum());
        q.setChannelId(c.getNum());
        q.setPageDto(new PageDto());
        List<AddFriendDto> friends = statisticService.addFriendList(q);
        assertEquals(1, friends.size());
        assertEquals(lily.getContactId(), friends.get(0).getWeworkContact().getId());
        assertEquals(other.getNum(), friends.get(0).getWeworkUser().getId());
        assertEquals("street", friends.get(0).getChannel().getName());
        assertEquals("Lily Wang", friends.get(0).getRemarkName());
        assertEquals(Arrays.asList("13900002222"), friends.get(0).getRemarkMobiles());
        assertEquals("warm", friends.get(0).getWeworkTagList().get(0).getName());
        // Lily was added through the street channel, so filtering by channel id -1 lists no
        // friend.
        q.setChannelId("-1");
        assertTrue(statisticService.addFriendList(q).isEmpty());
    }

    @Test
    void aVisitWithoutRefererIsRecorded() throws Exception {
        Channel c = channel("direct");
        MarketingPlanDto dto = planDto("rep2-" + uid());
        dto.setChannelIds(new ArrayList<>(Arrays.asList(c.getNum())));
        MarketingPlan plan = add(dto);
        // Both contactId and referer are null, and the visit still makes one report row.
        visit(link(plan, c.getId()).getNum(), "u" + uid(), null, null);
        MarketingChannelReport probe = new MarketingChannelReport();
        probe.setPlanId(plan.getId());
        assertEquals(1, reportMapper.selectCount(probe));
    }

    @Test
    void visitorDetailsNeedAPlanCountingThem() throws Exception {
        // planDto leaves statistic type 1, so queryPlanUvDetail throws for this plan, and also for
        // a plan number that doesn't exist.
        MarketingPlan plan = add(planDto("rep1-" + uid()));
        UvQueryParams uv = new UvQueryParams();
        uv.setId(plan.getNum());
        uv.setPageDto(new PageDto());
        assertThrows(BusinessException.class, () -> statisticService.queryPlanUvDetail(uv));
        uv.setId("no-" + uid());
        assertThrows(BusinessException.class, () -> statisticService.queryPlanUvDetail(uv));
        // a visit of an unknown link is not recorded
        visit("no-" + uid(), "u" + uid());
        MarketingChannelReport probe = new MarketingChannelReport();
        // The probe filters by corp alone, since an unknown link names no plan to filter by.
        probe.setCorpId(corpId);
        assertEquals(0, reportMapper.selectCount(probe));
    }
}
