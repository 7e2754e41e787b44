/*
 * Tests the marketing radar service against the database and the HTTP services under apiUrl. It
 * covers radar groups; adding, editing, listing and deleting radars; member contact ways;
 * per-member short share links; and the statistics and lists built from access-log rows. Fixtures
 * such as biz, corpId, the members me and other, req, tags, contact, relate, visit, shareNum,
 * stored and logs come from RadarTestSupport, and loginAs switches the current member. Visits are
 * made through visit() or inserted straight into the access log, and the totals are then read back
 * through the sidebar, list, customer and share queries.
 */
package com.syrizo.scrm.radar.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarDetailMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarQrcodeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.radar.dto.req.MarketingAddRadarReqDto;
import com.syrizo.scrm.radar.dto.req.MarketingEditRadarReqDto;
import com.syrizo.scrm.radar.dto.req.MarketingRadarListReqDto;
import com.syrizo.scrm.radar.dto.req.RadarBaseReqDto;
import com.syrizo.scrm.radar.dto.req.RadarDetailReqDto;
import com.syrizo.scrm.radar.dto.req.RadarGroupBaseDto;
import com.syrizo.scrm.radar.dto.req.RadarGroupListReqDto;
import com.syrizo.scrm.radar.dto.req.SidebarRadarListReq;
import com.syrizo.scrm.radar.dto.req.SidebarRadarShareListReq;
import com.syrizo.scrm.radar.dto.resp.MarketingRadarDetailRespDto;
import com.syrizo.scrm.radar.dto.resp.MarketingRadarListRespDto;
import com.syrizo.scrm.radar.dto.resp.RadarCustomerDetailResp;
import com.syrizo.scrm.radar.dto.resp.RadarShareRespDto;
import com.syrizo.scrm.radar.dto.resp.RadarStatisticDto;
import com.syrizo.scrm.radar.dto.resp.SidebarRadarListDto;
import com.syrizo.scrm.radar.dto.resp.SidebarRadarShareListDto;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** MarketingRadarServiceImpl: the radars, their groups and shared links, and what their visits add up to. */
@SpringBootTest(classes = Main.class)
class MarketingRadarServiceImplTest extends RadarTestSupport {
    @Autowired MarketingRadarQrcodeMapper qrcodeMapper;
    @Autowired MarketingRadarDetailMapper detailMapper;
    @Autowired OauthShortUrlMapper shortUrlMapper;
    /**
     * Protocol plus manager domain; share links and the targets of their short URLs are built on
     * this prefix.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}") String manager;

    /**
     * Builds a group request; a null id is used when adding a new group.
     */
    static RadarGroupBaseDto group(String id, String name) {
        RadarGroupBaseDto g = new RadarGroupBaseDto();
        g.setId(id);
        g.setName(name);
        return g;
    }

    /**
     * Lists the groups with an empty filter; after initGroupNames, the first two entries are the
     * two built-in groups.
     */
    List<RadarGroupBaseDto> groups() {
        return radarService.groupList(new RadarGroupListReqDto());
    }

    static PageDto page() {
        return new PageDto();
    }

    @Test
    void groupsAreListedAndOnlyOwnEmptyGroupsChangeOrGo() {
        // initGroupNames creates the two built-in groups for this business and corp, so the list
        // holds their fixed names ahead of the group added here.
        radarService.initGroupNames(biz.getId(), corpId);
        radarService.groupAdd(group(null, "Products"));
        List<RadarGroupBaseDto> list = groups();
        assertEquals(Arrays.asList("全部分组", "默认分组", "Products"), list.stream().map(RadarGroupBaseDto::getName).collect(Collectors.toList()));
        // enableDel is 0 for both built-in groups and 1 for an own group that holds no radar.
        assertEquals(Arrays.asList(0, 0, 1), list.stream().map(RadarGroupBaseDto::getEnableDel).collect(Collectors.toList()));
        RadarGroupBaseDto own = list.get(2);
        // A duplicate name, renaming the default group and deleting it each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> radarService.groupAdd(group(null, "Products")));
        assertThrows(IllegalArgumentException.class, () -> radarService.groupMod(group(list.get(1).getId(), "Renamed")));
        assertThrows(IllegalArgumentException.class, () -> radarService.groupDel(list.get(1)));

        // A group holding a radar is kept.
        MarketingAddRadarReqDto r = req("Catalogue");
        // Putting a radar in the group turns its enableDel to 0 and makes groupDel throw; the
        // radar's detail reports the group's name.
        r.setGroupNum(own.getId());
        String num = radarService.add(r);
        assertEquals(0, groups().get(2).getEnableDel().intValue());
        assertThrows(IllegalArgumentException.class, () -> radarService.groupDel(own));
        assertEquals("Products", radarService.getDetail(num).getGroupName());

        // Once its radar is deleted, the group can be renamed and then deleted, leaving only the
        // two built-in groups.
        radarService.del(num);
        radarService.groupMod(group(own.getId(), "Services"));
        assertEquals("Services", groups().get(2).getName());
        radarService.groupDel(own);
        assertEquals(2, groups().size());
    }

    @Test
    void addedRadarIsListedWithItsTags() {
        // The detail and the list row carry the click tag as one (id, name) pair, and the list
        // row's tags equal the detail's.
        List<String> t = tags("Interest", "reads-offers");
        MarketingAddRadarReqDto r = req("Brochure");
        r.setIsClickTag(1);
        r.setClickTagIds(t);
        String num = radarService.add(r);

        MarketingRadarDetailRespDto d = radarService.getDetail(num);
        assertEquals("Brochure", d.getTitle());
        assertEquals(Collections.singletonList(new StrIdAndNameDto(t.get(0), "reads-offers")), d.getTags());
        MarketingRadarListReqDto q = new MarketingRadarListReqDto();
        // An empty group number lists radars of every group. queryList also writes the total count
        // into the request's PageDto, which is read back below.
        q.setGroupNum("");
        q.setPageDto(page());
        List<MarketingRadarListRespDto> list = radarService.queryList(q);
        assertEquals(1, list.size());
        assertEquals(1, q.getPageDto().getCount().intValue());
        assertEquals(num, list.get(0).getId());
        assertEquals(me.getNum(), list.get(0).getCreateByNum());
        assertEquals(d.getTags(), list.get(0).getTags());
        // A part of the title is enough for queryByName to find the radar; radarCreateList names
        // each creator once.
        assertEquals(num, radarService.queryByName("Broch").get(0).getId());
        assertEquals(Collections.singletonList(new StrIdAndNameDto(me.getNum(), "me")), radarService.radarCreateList());
    }

    @Test
    void articleRadarKeepsThePageAndAMemberRadarHasOneContactWay() {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        // The article is posted to the article endpoint under apiUrl, which answers with the URL
        // of a page holding that title and content.
        String url = new RestTemplate().postForObject(apiUrl + "/stub/wechat/article",
                new HttpEntity<>("{\"title\":\"Spring sale\",\"content\":\"<p>half price</p>\"}", h), JsonNode.class).path("url").asText();
        MarketingAddRadarReqDto r = req("Article");
        // For a type 2 radar with this URL, the page's content is stored on the radar, so the
        // stored content includes the posted paragraph.
        r.setType(2);
        r.setUrl(url);
        r.setSource("Our account");
        // shareType 2 with member numbers ties the radar to those members. A contact way is stored
        // whose state starts with "RD_" and whose qrcodeUrl, when fetched, lists exactly those
        // members' user ids.
        r.setShareType(2);
        r.setShareWeworkUserNums(Collections.singletonList(other.getNum()));
        String num = radarService.add(r);

        assertTrue(stored(num).getContent().contains("<p>half price</p>"), stored(num).getContent());
        assertEquals(Collections.singletonList(new StrIdAndNameDto(other.getNum(), "other")), radarService.getDetail(num).getShareUser());
        MarketingRadarQrcode code = qrcodeMapper.queryRadarQrcode(corpId, num);
        assertEquals(other.getNum(), code.getWeworkUserNums());
        assertTrue(code.getState().startsWith("RD_"));
        assertEquals(Collections.singleton(other.getWeworkUserId()), users(code));

        // Editing the members changes the same contact way.
        MarketingEditRadarReqDto e = new MarketingEditRadarReqDto();
        // Editing with the same fields plus the id keeps the contact way's row id; its user list
        // becomes both members, and the detail lists two sharing users.
        BeanUtils.copyProperties(r, e);
        e.setId(num);
        e.setShareWeworkUserNums(Arrays.asList(me.getNum(), other.getNum()));
        radarService.edit(e);
        MarketingRadarQrcode after = qrcodeMapper.queryRadarQrcode(corpId, num);
        assertEquals(code.getId(), after.getId());
        assertEquals(new HashSet<>(Arrays.asList(me.getWeworkUserId(), other.getWeworkUserId())), users(after));
        assertEquals(2, radarService.getDetail(num).getShareUser().size());
    }

    /**
     * Fetches the contact way's JSON from its qrcodeUrl and collects the "user" array as a set, so
     * the order of members does not matter.
     */
    Set<String> users(MarketingRadarQrcode code) {
        JsonNode way = new RestTemplate().getForObject(code.getQrcodeUrl(), JsonNode.class);
        Set<String> users = new HashSet<>();
        way.path("user").forEach(u -> users.add(u.asText()));
        return users;
    }

    @Test
    void eachMemberSharesARadarThroughOneShortLink() {
        String num = radarService.add(req("Price list"));
        // A share link is manager + "/s/" + share number. Its short URL points to the PDF radar
        // page with the share number as id. Sharing again as the same member returns the same
        // link.
        String link = radarService.share(num);
        String share = shareNum(link);
        assertEquals(manager + "/s/" + share, link);
        assertEquals(manager + "/radar/pdfRadar?id=" + share, shortUrlMapper.getByShortUrl(share).getOriginUrl());
        assertEquals(link, radarService.share(num));
        assertEquals("desc Price list", radarService.sidebarShareRadar(num).getDesc());

        // Another member gets a different link. radarShareUserList then lists both sharers, me
        // first and then other.
        loginAs(other);
        assertNotEquals(link, radarService.share(num));
        assertEquals(Arrays.asList(me.getNum(), other.getNum()), radarService.radarShareUserList(radarId(num))
                .stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
    }

    @Test
    void onlyItsCreatorDeletesARadarAndThenItCannotBeShared() {
        String num = radarService.add(req("Old offer"));
        // A delete by a member other than the creator throws and leaves isDeleted at 0. The
        // creator's delete sets it to 1; after that, share throws BusinessException and queryList
        // answers null rather than an empty list.
        loginAs(other);
        assertThrows(IllegalArgumentException.class, () -> radarService.del(num));
        assertEquals(0, stored(num).getIsDeleted().intValue());

        loginAsMember();
        radarService.del(num);
        assertEquals(1, stored(num).getIsDeleted().intValue());
        assertThrows(BusinessException.class, () -> radarService.share(num));
        MarketingRadarListReqDto q = new MarketingRadarListReqDto();
        q.setPageDto(page());
        assertNull(radarService.queryList(q));
    }

    /**
     * Wraps a radar number in the request type that radarShareUserList takes.
     */
    static RadarBaseReqDto radarId(String num) {
        RadarBaseReqDto r = new RadarBaseReqDto();
        r.setRadarId(num);
        return r;
    }

    @Test
    void visitsAreCountedAndListedPerRadarAndSharer() throws Exception {
        String num = radarService.add(req("Catalogue"));
        String share = shareNum(radarService.share(num));
        WeworkContact c = contact("Han Meimei");
        relate(me, c, new Date());
        // Today brings one visit by the related contact and two by the same anonymous visitor id
        // v2; a fourth row is inserted below with an older time.
        visit(share, c, "v1" + uid());
        String v2 = "v2" + uid();
        visit(share, null, v2);
        visit(share, null, v2);
        // A visit of yesterday.
        MarketingRadarAccessLog old = new MarketingRadarAccessLog();
        old.setNum("old" + uid());
        old.setBizId(biz.getId());
        old.setCorpId(corpId);
        old.setMarketingRadarNum(num);
        old.setMarketingRadarShareNum(share);
        old.setUniqId("v3" + uid());
        // The row is dated 2 × 86,400,000 ms before now, which keeps it out of today's counts but
        // in the totals.
        old.setCreateTime(new Date(System.currentTimeMillis() - 86_400_000L * 2));
        accessLogMapper.insertSelective(old);

        // Persons are counted by distinct uniqId. Today has 3 clicks from 2 ids (v1, and v2
        // twice); in total there are 4 clicks from 3 ids once v3 is added.
        RadarStatisticDto stat = radarService.sidebarRadarStatistic(num);
        assertEquals(Arrays.asList(3, 2, 4, 3), Arrays.asList(stat.getTodayClicks(), stat.getTodayClickPersons(),
                stat.getTotalClicks(), stat.getTotalClickPersons()));
        SidebarRadarListReq sq = new SidebarRadarListReq();
        sq.setPageDto(page());
        SidebarRadarListDto item = radarService.sidebarRadarList(sq).get(0);
        // The sidebar list and queryList give the same figures: 2 persons today, 3 persons and 4
        // views in total.
        assertEquals(Arrays.asList(num, 2, 3), Arrays.asList(item.getId(), item.getTodayClickPersons(), item.getTotalClickPersons()));
        MarketingRadarListReqDto q = new MarketingRadarListReqDto();
        q.setPageDto(page());
        MarketingRadarListRespDto row = radarService.queryList(q).get(0);
        assertEquals(Arrays.asList(4, 3), Arrays.asList(row.getViewCount(), row.getPersonCount()));

        SidebarRadarShareListReq lq = new SidebarRadarShareListReq();
        lq.setId(num);
        lq.setType(1);
        lq.setPageDto(page());
        // Type 1 lists every visit row, 4 here, and sets the page count. Only the related
        // contact's row has isSelfCustomer 1 and carries the contact's name and the sharer's name;
        // the other 3 rows have 0.
        List<SidebarRadarShareListDto> visits = radarService.sidebarShareList(lq);
        assertEquals(4, visits.size());
        assertEquals(4, lq.getPageDto().getCount().intValue());
        SidebarRadarShareListDto mine = visits.stream().filter(v -> c.getContactId().equals(v.getContactId())).findFirst().get();
        assertEquals(Arrays.asList("Han Meimei", "me", 1), Arrays.asList(mine.getName(), mine.getShareName(), mine.getIsSelfCustomer()));
        assertEquals(3, visits.stream().filter(v -> v.getIsSelfCustomer() == 0).count());

        // updateCommunication marks the log row whose num it is given; an unknown num throws
        // BusinessException.
        radarService.updateCommunication(mine.getId());
        assertEquals(1, logs(num).stream().filter(l -> l.getNum().equals(mine.getId())).findFirst().get().getIsCommunication().intValue());
        assertThrows(BusinessException.class, () -> radarService.updateCommunication("none" + uid()));

        RadarDetailReqDto dq = new RadarDetailReqDto();
        dq.setRadarId(num);
        dq.setPageDto(page());
        // All 4 rows name me as the sharer. Filtering by the nickname prefix "Han" leaves only the
        // contact's row and sets the page count to 1.
        List<RadarCustomerDetailResp> customers = radarService.queryCustomerList(dq);
        assertEquals(4, customers.size());
        assertTrue(customers.stream().allMatch(v -> "me".equals(v.getShareWeworkName())));
        dq.setCustomerNickName("Han");
        assertEquals(c.getCustomerNum(), radarService.queryCustomerList(dq).get(0).getCustomerNum());
        assertEquals(1, dq.getPageDto().getCount().intValue());

        // dq still holds the nickname filter, yet the share totals count all 4 views: one sharer,
        // with 0 friends added.
        RadarShareRespDto shares = radarService.queryShareList(dq);
        assertEquals(1, shares.getShareDetailResps().size());
        assertEquals("me", shares.getShareDetailResps().get(0).getShareWeworkName());
        assertEquals(Arrays.asList(4, 0), Arrays.asList(shares.getTotalShareViewCount(), shares.getTotalAddCount()));
        // Shares of another member, or made before the filter's start, leave nothing.
        dq.setCustomerNickName(null);
        // Filtering by another member as sharer leaves an empty list; a share start one minute in
        // the future makes queryShareList answer null.
        dq.setShareUserNum(other.getNum());
        assertTrue(radarService.queryCustomerList(dq).isEmpty());
        dq.setShareUserNum(null);
        dq.setShareStartTime(new Date(System.currentTimeMillis() + 60_000));
        assertNull(radarService.queryShareList(dq));
    }
}
