/*
 * Tests the radar client service from the visitor's side. info() opens a share and logs the visit,
 * report() records how long it lasted, sendRadarRemind() sends the sharer an agent message, and
 * saveFollowRecord() writes a follow record. Visits are built with RadarTestSupport's visitor()
 * request and visit() helper. The effects are checked in the access log, in the customer's tags on
 * the remote side, on the Kafka radar topic, in the customer-center store, in the agent-message
 * list and in the follow-record table. The friend gate of file radars is tested as well, including
 * its exemption for customers locked to a member in scope.
 */
package com.syrizo.scrm.radar.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarQrcodeMapper;
import com.syrizo.scrm.dal.system.entity.LockCustomer;
import com.syrizo.scrm.dal.system.entity.LockCustomerScope;
import com.syrizo.scrm.dal.system.mapper.LockCustomerMapper;
import com.syrizo.scrm.dal.system.mapper.LockCustomerScopeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.radar.dto.req.MarketingAddRadarReqDto;
import com.syrizo.scrm.radar.dto.req.RadarClientReportDto;
import com.syrizo.scrm.radar.dto.resp.RadarClientInfoDto;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.client.RestTemplate;

/** RadarClientServiceImpl: a visitor opens a shared radar, reports the visit's length, and the sharer hears of it. */
@SpringBootTest(classes = Main.class)
class RadarClientServiceImplTest extends RadarTestSupport {
    @Autowired MarketingRadarQrcodeMapper qrcodeMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired LockCustomerMapper lockCustomerMapper;
    @Autowired LockCustomerScopeMapper lockCustomerScopeMapper;
    /**
     * Kafka broker and radar topic; the visit test reads the topic until a record carrying its
     * access number shows up.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.scrm_radar}") String topic;

    /** A radar of the logged-in member, shared by them: answers the share number. */
    String shared(MarketingAddRadarReqDto r) {
        // Adds the radar and shares it as the logged-in member; shareNum takes the share number
        // out of the returned link.
        return shareNum(radarService.share(radarService.add(r)));
    }

    @Test
    void aVisitIsLoggedTagsTheCustomerAndIsPublished() throws Exception {
        List<String> t = tags("Radar", "read-pdf");
        MarketingAddRadarReqDto r = req("Manual");
        // A type 1 radar with a file name, a visitor card and click tags that are to be applied to
        // the visiting customer.
        r.setType(1);
        r.setFileName("manual.pdf");
        r.setIsShowCard(1);
        r.setIsClickTag(1);
        r.setClickTagIds(t);
        String num = radarService.add(r);
        String share = shareNum(radarService.share(num));
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        // The access number supplied by the client becomes the page id and the log row's num. The
        // same number is then looked for as the Kafka record's value and in the customer-center
        // event.
        String accessNum = "acc" + uid();
        ClientParamsDto params = new ClientParamsDto();
        params.setId(share);
        params.setAccessNum(accessNum);
        RadarClientInfoDto page = clientService.info(params, visitor(c, "v" + uid()));

        assertEquals(accessNum, page.getId());
        assertEquals(r.getUrl(), page.getUrl());
        // The contact is related to me, so there is no gate. The share QR code resolves to a
        // contact way whose first user is me.
        assertEquals(0, page.getIsNeedAddFriend().intValue());
        assertEquals("me", page.getShareName());
        JsonNode way = new RestTemplate().getForObject(page.getShareQrcode(), JsonNode.class);
        assertEquals(me.getWeworkUserId(), way.path("user").get(0).asText());
        MarketingRadarAccessLog log = logs(num).get(0);
        assertEquals(accessNum, log.getNum());
        assertEquals(c.getContactId(), log.getContactId());
        assertEquals("Li Lei", log.getVisitorNickName());
        assertEquals(c.getCustomerNum(), log.getCustomerNum());
        // The radar's click tags end up on the customer for me on the remote side.
        assertEquals(t, remoteTags(me, c));
        // readUntil consumes the topic until the access number appears, so the last record read is
        // this visit's.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, accessNum);
        assertEquals(accessNum, seen.get(seen.size() - 1).value());
        CustomerEventReq event = (CustomerEventReq) store.existing(biz.getId(), c.getCustomerNum()).getEvents().get(0);
        assertEquals(accessNum, event.getEventData().getAccessNum());
        assertTrue(event.getEventData().getPage().getUrl().endsWith("/radar/pdfRadar?id=" + share), event.getEventData().getPage().getUrl());

        // An unknown share number throws BusinessException.
        assertThrows(BusinessException.class, () -> visit("none" + uid(), c, "v"));
    }

    @Test
    void whoIsNoFriendOfTheSharerOnlyGetsTheCodeToAddThem() throws Exception {
        MarketingAddRadarReqDto r = req("Members only");
        r.setType(1);
        r.setShareType(1);
        // shareType 1 on a file radar gives a contact not related to me isNeedAddFriend 1, no URL,
        // and a QR code of a contact way for me. An anonymous visitor is gated the same way, and
        // neither visit is logged.
        String share = shared(r);
        WeworkContact c = contact("Stranger");
        RadarClientInfoDto page = visit(share, c, "v" + uid());
        assertEquals(1, page.getIsNeedAddFriend().intValue());
        assertNull(page.getUrl());
        JsonNode way = new RestTemplate().getForObject(page.getQrcode(), JsonNode.class);
        assertEquals(me.getWeworkUserId(), way.path("user").get(0).asText());
        assertEquals(1, visit(share, null, "anon" + uid()).getIsNeedAddFriend().intValue());
        String radarNum = radarService.queryByName("Members only").get(0).getId();
        assertTrue(logs(radarNum).isEmpty());

        // Once related, the same contact passes and the visit is logged.
        relate(me, c, new Date());
        assertEquals(0, visit(share, c, "v" + uid()).getIsNeedAddFriend().intValue());
        assertEquals(1, logs(radarNum).size());

        // A link radar has no gate.
        MarketingAddRadarReqDto link = req("Open link");
        link.setShareType(1);
        assertEquals(link.getUrl(), visit(shared(link), contact("Someone"), "v" + uid()).getUrl());

        // Only the radar's members count when it asks for them.
        MarketingAddRadarReqDto byMember = req("Ask other");
        byMember.setType(1);
        // With shareType 2 and other as the member, a contact who is a friend of me only is gated
        // again and shown the radar's own contact-way QR code.
        byMember.setShareType(2);
        byMember.setShareWeworkUserNums(Collections.singletonList(other.getNum()));
        String memberShare = shared(byMember);
        page = visit(memberShare, c, "v" + uid());
        assertEquals(1, page.getIsNeedAddFriend().intValue());
        String memberRadar = radarService.queryByName("Ask other").get(0).getId();
        assertEquals(qrcodeMapper.queryRadarQrcode(corpId, memberRadar).getQrcodeUrl(), page.getQrcode());
        // A customer locked to a member in scope needs no friend.
        lock(other.getNum());
        WeworkContact locked = contact("Locked");
        relate(other, locked, new Date());
        assertEquals(0, visit(share, locked, "v" + uid()).getIsNeedAddFriend().intValue());
    }

    /**
     * Stores a lock-customer row with state 1 and a non-deleted scope row of type 2 holding the
     * member's number; these are the rows that let that member's customers past the gate above.
     */
    void lock(String weworkUserNum) {
        LockCustomer lc = new LockCustomer();
        lc.setBizId(biz.getId());
        lc.setCorpId(corpId);
        lc.setState(1);
        lc.setAddRule(0);
        lc.setOrderRule(0);
        lc.setOrderState(0);
        lockCustomerMapper.insertSelective(lc);
        LockCustomerScope s = new LockCustomerScope();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setLockCustomerId(lc.getId());
        s.setType(2);
        s.setWeworkUserNum(weworkUserNum);
        s.setIsDeleted(0);
        lockCustomerScopeMapper.insertSelective(s);
    }

    @Test
    void aReportSetsTheVisitsLength() throws Exception {
        String radarNum = radarService.add(req("Report"));
        visit(shareNum(radarService.share(radarNum)), null, "v" + uid());
        MarketingRadarAccessLog log = logs(radarNum).get(0);
        RadarClientReportDto report = new RadarClientReportDto();
        report.setId(log.getNum());
        // The span is 1,700,000,030,000 − 1,700,000,000,000 = 30,000 ms, stored as stayTime when
        // none is given; the finish percent and the end time are copied onto the log row.
        report.setVisitBeginTime(new Date(1_700_000_000_000L));
        report.setVisitEndTime(new Date(1_700_000_030_000L));
        report.setFinishPercent(80);
        clientService.report(report);
        MarketingRadarAccessLog after = logs(radarNum).get(0);
        assertEquals(30_000L, after.getStayTime().longValue());
        assertEquals(80, after.getFinishPercent().intValue());
        assertEquals(report.getVisitEndTime(), after.getVisitEndTime());

        // An explicit stayTime of 5,000 ms replaces the computed span.
        report.setStayTime(5_000L);
        clientService.report(report);
        assertEquals(5_000L, logs(radarNum).get(0).getStayTime().longValue());
        // Without an end time, report throws IllegalArgumentException even though stayTime is set.
        report.setVisitEndTime(null);
        assertThrows(IllegalArgumentException.class, () -> clientService.report(report));
    }

    @Test
    void theSharerIsToldOfACustomersVisit() throws Exception {
        CorpCustomizedToken probe = new CorpCustomizedToken();
        probe.setCorpId(corpId);
        CorpCustomizedToken token = tokenMapper.selectOne(probe);
        // Both remind tests set an agent id on the corp's token before any reminder is sent.
        token.setAgentId(1000002);
        tokenMapper.updateByPrimaryKeySelective(token);
        String radarNum = radarService.add(req("Offer"));
        String share = shareNum(radarService.share(radarNum));
        WeworkContact c = contact("Wang Fang");
        relate(me, c, new Date());
        visit(share, c, "v" + uid());
        visit(share, null, "v" + uid());
        // One reminder is sent per log row, both addressed to me. The customer's text contains the
        // contact name and the title in 《》 together with the corp-customer label, and the
        // anonymous visitor's text carries the visitor label. Every row's sendRemind becomes 1.
        for (MarketingRadarAccessLog log : logs(radarNum)) {
            clientService.sendRadarRemind(log);
        }

        List<JsonNode> sent = messages();
        assertEquals(2, sent.size());
        assertEquals(me.getWeworkUserId(), sent.get(0).path("touser").asText());
        String text = sent.get(0).path("text").path("content").asText();
        assertTrue(text.contains("Wang Fang正在浏览您分享的《Offer》") && text.contains("企业客户"), text);
        assertTrue(sent.get(1).path("text").path("content").asText().contains("游客"));
        assertTrue(logs(radarNum).stream().allMatch(l -> l.getSendRemind() == 1));

        // Click messages off: nothing is sent.
        MarketingAddRadarReqDto quiet = req("Quiet");
        // With isSendClickMsg 0, a reminder for a visit to this radar sends nothing, so the count
        // stays at 2.
        quiet.setIsSendClickMsg(0);
        String quietNum = radarService.add(quiet);
        visit(shareNum(radarService.share(quietNum)), c, "v" + uid());
        clientService.sendRadarRemind(logs(quietNum).get(0));
        assertEquals(2, messages().size());
    }

    @Test
    void aVisitWithoutRefererOfAnUnstoredCustomerIsLoggedAndTold() throws Exception {
        CorpCustomizedToken probe = new CorpCustomizedToken();
        probe.setCorpId(corpId);
        CorpCustomizedToken token = tokenMapper.selectOne(probe);
        token.setAgentId(1000002);
        tokenMapper.updateByPrimaryKeySelective(token);
        String radarNum = radarService.add(req("Plain"));
        WeworkContact stranger = new WeworkContact();
        stranger.setContactId("wm" + uid());
        MockHttpServletRequest request = visitor(stranger, "v" + uid());
        // With no Referer header and a contact id that is not stored as a contact, the visit is
        // still logged, without a nickname, and its reminder is still sent.
        request.removeHeader("Referer");
        ClientParamsDto params = new ClientParamsDto();
        params.setId(shareNum(radarService.share(radarNum)));
        clientService.info(params, request);

        MarketingRadarAccessLog log = logs(radarNum).get(0);
        assertNull(log.getVisitorNickName());
        clientService.sendRadarRemind(log);
        assertEquals(1, messages().size());
    }

    /**
     * Reads every agent message recorded for this corp at the endpoint under apiUrl, in the order
     * the endpoint lists them.
     */
    List<JsonNode> messages() {
        JsonNode all = new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", JsonNode.class, corpId);
        List<JsonNode> list = new ArrayList<>();
        all.forEach(list::add);
        return list;
    }

    @Test
    void aCustomersVisitBecomesTheSharersFollowRecord() throws Exception {
        MarketingAddRadarReqDto r = req("Guide");
        r.setType(1);
        String radarNum = radarService.add(r);
        String share = shareNum(radarService.share(radarNum));
        WeworkContact c = contact("Zhao Lei");
        relate(me, c, new Date());
        visit(share, c, "v" + uid());
        // Only the customer's visit becomes a follow record: a customer-follow record by me for
        // the contact. Its content shows the file kind, the title, 0 seconds and 0%, since no
        // report was made. Its params JSON holds the title, and the same content is pushed to the
        // customer-center store as a FollowReq for me.
        visit(share, null, "v" + uid());
        for (MarketingRadarAccessLog log : logs(radarNum)) {
            clientService.saveFollowRecord(log);
        }

        FollowRecord probe = new FollowRecord();
        probe.setCorpId(corpId);
        List<FollowRecord> records = followRecordMapper.select(probe);
        assertEquals(1, records.size());
        FollowRecord f = records.get(0);
        assertEquals(FollowRecordType.CUSTOMER_FOLLOW.getValue(), f.getType().intValue());
        assertEquals(me.getNum(), f.getWeworkUserNum());
        assertEquals(c.getContactId(), f.getWeworkContactId());
        assertEquals("浏览内容：【文件】 《Guide》, 时长0秒, 阅读完成度0%", f.getContent());
        assertEquals("Guide", JSON.parseObject(f.getParams()).getString("title"));
        FollowReq pushed = (FollowReq) store.existing(biz.getId(), c.getCustomerNum()).getFollows().get(0);
        assertEquals(f.getContent(), pushed.getViewContent());
        assertEquals(me.getNum(), pushed.getWeworkUserNum());
    }
}
