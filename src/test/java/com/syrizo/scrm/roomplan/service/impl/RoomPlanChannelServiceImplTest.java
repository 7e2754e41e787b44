/*
 * Checks the room plan channel service in a Spring context, reusing the region plan support base
 * for channels and unique ids. The roomPlan helper creates a room plan with one room code that
 * expires a day later and the given channels, and returns the plan number. Each test then relates
 * further channels and reads them back through list and remainChannelList. Every channel link is
 * expected to start with the host built from the two domain properties.
 */
package com.syrizo.scrm.roomplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.regionplan.service.impl.RegionPlanTestSupport;
import com.syrizo.scrm.roomplan.dto.RoomPlanChannelDto;
import com.syrizo.scrm.roomplan.dto.req.RoomCodeDesc;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanReqDto;
import com.syrizo.scrm.roomplan.service.RoomPlanChannelService;
import com.syrizo.scrm.roomplan.service.RoomPlanService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** RoomPlanChannelServiceImpl: the channels of a room plan, each with its own link, and the channels it can still take. */
@SpringBootTest(classes = Main.class)
class RoomPlanChannelServiceImplTest extends RegionPlanTestSupport {
    @Autowired RoomPlanChannelService channelService;
    @Autowired RoomPlanService roomPlanService;
    @Autowired OauthShortUrlMapper shortUrlMapper;
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}") String host;

    /**
     * statisticType is passed straight through; the short-link test uses 2 and the other test uses
     * 1.
     */
    String roomPlan(int statisticType, Channel... channels) {
        RoomCodeDesc code = new RoomCodeDesc();
        code.setRoomId("wr" + uid());
        code.setRoomCode("http://room");
        code.setExpireTime(DateUtils.addDays(new Date(), 1));
        code.setMaxScanCount(5L);
        RoomPlanReqDto req = new RoomPlanReqDto();
        req.setName("room " + uid().substring(0, 8));
        req.setStatisticType(statisticType);
        req.setLiveCodeType(1);
        req.setGroupType(0);
        req.setBgImg("http://bg");
        req.setRoomCodeSettings(Collections.singletonList(code));
        req.setChannelIds(Arrays.stream(channels).map(Channel::getNum).collect(Collectors.toList()));
        roomPlanService.addRoomPlan(req);
        // addRoomPlan fills the request's id with the new plan's number, which becomes the key for
        // every later call.
        return req.getId();
    }

    static RelateChannelRes relate(String planNum, Channel... channels) {
        RelateChannelRes r = new RelateChannelRes();
        r.setId(planNum);
        r.setChannelIds(Arrays.stream(channels).map(Channel::getNum).collect(Collectors.toList()));
        return r;
    }

    static BaseDto byNum(String num) {
        BaseDto b = new BaseDto();
        b.setId(num);
        return b;
    }

    @Test
    void addRelateAddsOnlyNewChannelsAndListsShowWhatThePlanHasAndLacks() {
        Channel c1 = channel("c1");
        Channel c2 = channel("c2");
        Channel c3 = channel("c3");
        String num = roomPlan(1, c1);

        // c1 is already related, so it is not added again. The list shows c1, then the default
        // WeCom channel, then c2.
        channelService.addRelate(relate(num, c1, c2));
        List<RoomPlanChannelDto> list = channelService.list(byNum(num));
        assertEquals(Arrays.asList("c1", "企业微信", "c2"), list.stream().map(RoomPlanChannelDto::getChannelName).collect(Collectors.toList()));
        // A channel's link is the host plus "/room/plan?num=" plus that channel row's id.
        assertEquals(host + "/room/plan?num=" + list.get(2).getId(), list.get(2).getUrl());
        BaseDto named = byNum(num);
        named.setName("c2");
        // Given a PageDto, the name filter also records the match count in it, which is 1 here.
        named.setPageDto(new PageDto());
        assertEquals(Collections.singletonList("c2"), channelService.list(named).stream()
                .map(RoomPlanChannelDto::getChannelName).collect(Collectors.toList()));
        assertEquals(1, named.getPageDto().getCount());
        // Of the test's channels, only c3 is left to relate.
        assertEquals(Collections.singletonList(c3.getNum()), channelService.remainChannelList(byNum(num)).stream()
                .map(ChannelDto::getId).collect(Collectors.toList()));

        BaseDto notRoom = byNum("nope" + uid());
        // An unknown plan number yields null, not an empty list.
        assertNull(channelService.list(notRoom));
    }

    @Test
    void uvDetailPlanWrapsEachNewChannelLinkAsAShortLink() {
        Channel c1 = channel("c1");
        String num = roomPlan(2);
        channelService.addRelate(relate(num, c1));
        // The plan starts with no chosen channels, so after the default channel c1 is at index 1.
        RoomPlanChannelDto added = channelService.list(byNum(num)).get(1);
        // The short code is looked up by the full link, and the channel's URL must end with it.
        String shortCode = shortUrlMapper.queryShortUrlByOriginUrl(host + "/room/plan?num=" + added.getId()).getShortUrl();
        assertEquals(Arrays.asList("c1", true), Arrays.asList(added.getChannelName(), added.getUrl().endsWith(shortCode)));
    }
}
