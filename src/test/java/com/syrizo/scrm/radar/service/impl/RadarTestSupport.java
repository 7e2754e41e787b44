/*
 * Helpers for radar tests: req builds a link-radar request for MarketingRadarService, and visit
 * turns a share number and an optional customer into a mock page request, carrying a URL-encoded
 * woauth-user JSON header and a Referer, which it hands to RadarClientService.info. stored and
 * logs read back the radar and its access logs by num, scoped to the inherited business id and
 * corpId.
 */
package com.syrizo.scrm.radar.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarAccessLogMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.lockcustomer.service.MemberTestSupport;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.radar.dto.req.MarketingAddRadarReqDto;
import com.syrizo.scrm.radar.dto.resp.RadarClientInfoDto;
import com.syrizo.scrm.radar.service.MarketingRadarService;
import com.syrizo.scrm.radar.service.RadarClientService;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/** Radars are made through MarketingRadarService and visited through RadarClientService. */
abstract class RadarTestSupport extends MemberTestSupport {
    @Autowired MarketingRadarService radarService;
    @Autowired RadarClientService clientService;
    @Autowired MarketingRadarMapper radarMapper;
    @Autowired MarketingRadarAccessLogMapper accessLogMapper;

    /** A link radar (type 3) with no visitor limit, no card, no tags and click messages on. */
    static MarketingAddRadarReqDto req(String title) {
        MarketingAddRadarReqDto r = new MarketingAddRadarReqDto();
        r.setTitle(title);
        r.setType(3);
        r.setUrl("http://example.test/" + title);
        r.setLinkTitle(title);
        r.setLinkDesc("desc " + title);
        r.setShareType(0);
        r.setIsShowCard(0);
        r.setIsClickTag(0);
        r.setIsSendClickMsg(1);
        r.setClickTagIds(Collections.emptyList());
        r.setShareWeworkUserNums(Collections.emptyList());
        return r;
    }

    MarketingRadar stored(String num) {
        // Looks the radar up by its num within the inherited business's id, so radars of other
        // businesses with the same num are not returned.
        return radarMapper.queryByNum(num, biz.getId());
    }

    /** The share number of a shared link (its last path segment). */
    static String shareNum(String link) {
        return link.substring(link.lastIndexOf('/') + 1);
    }

    /** A page request of a visitor: the customer (null: anonymous) with that visitor id, and a Referer. */
    MockHttpServletRequest visitor(WeworkContact c, String uniqId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        JSONObject user = new JSONObject();
        user.put("corpId", corpId);
        user.put("uniqId", uniqId);
        // With a null customer only corpId and uniqId go into the header.
        if (c != null) {
            user.put("externalUserId", c.getContactId());
            user.put("name", c.getName());
        }
        // The JSON is URL-encoded as UTF-8 so that names with non-ASCII characters can travel as a
        // header value.
        request.addHeader("woauth-user", URLEncoder.encode(user.toJSONString(), "UTF-8"));
        request.addHeader("Referer", "http://example.test/from");
        return request;
    }

    RadarClientInfoDto visit(String shareNum, WeworkContact c, String uniqId) throws Exception {
        ClientParamsDto params = new ClientParamsDto();
        params.setId(shareNum);
        return clientService.info(params, visitor(c, uniqId));
    }

    List<MarketingRadarAccessLog> logs(String radarNum) {
        MarketingRadarAccessLog probe = new MarketingRadarAccessLog();
        // Only corpId and the radar num are set on the probe, so the match is on these two alone.
        probe.setCorpId(corpId);
        probe.setMarketingRadarNum(radarNum);
        return accessLogMapper.select(probe);
    }
}
