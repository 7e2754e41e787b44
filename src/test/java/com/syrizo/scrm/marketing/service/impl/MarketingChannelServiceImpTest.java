/*
 * Checks how a plan's links follow its channels. The plan's own link, with channel id -1, exists
 * after the add, maps back to the business id, and keeps its id across edits. A channel added
 * while counting by visitor gets a short link that resolves to a URL ending in the link number. A
 * channel dropped by a later edit loses its live link but still appears in the channel list,
 * marked deleted. A draft plan's channel list is refused.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.marketing.dto.MarketingChannelDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A plan's links, one a channel: made, wrapped for visitor details, dropped with their channel, listed. */
@SpringBootTest(classes = Main.class)
class MarketingChannelServiceImpTest extends MarketingTestSupport {
    @Autowired MarketingChannelService channelService;
    @Autowired ShortUrlService shortUrlService;

    @Test
    void linksFollowThePlansChannels() {
        MarketingPlanDto dto = planDto("links-" + uid());
        MarketingPlan plan = add(dto);
        MarketingChannel own = link(plan, -1L);
        assertNotNull(own);
        assertEquals(biz.getId(), channelService.getBizIdByNum(own.getNum()));
        // A blank link number yields null rather than an exception.
        assertNull(channelService.getBizIdByNum(" "));

        // counted by visitor: the links become short links of the page
        Channel c = channel("mall");
        dto.setChannelIds(new ArrayList<>(Arrays.asList(c.getNum())));
        dto.setStatisticType(2);
        // The member list is filled again before each edit because a save takes the members out of
        // the request's lists.
        dto.getGroups().get(0).setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum(), other.getNum())));
        planService.editMarketingPlan(dto);
        MarketingChannel mall = link(plan, c.getId());
        // The own link is not recreated by the edit; its id stays the same.
        assertEquals(own.getId(), link(plan, -1L).getId());
        assertTrue(shortUrlService.getOriginUrl(mall.getNum()).endsWith(mall.getNum()));
        // The stored URL equals the short link the service issues for the same link number.
        assertEquals(shortUrlService.getShortUlr(mall.getNum()), mall.getUrl());

        Channel d = channel("fair");
        dto.setChannelIds(new ArrayList<>(Arrays.asList(d.getNum())));
        dto.getGroups().get(0).setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum(), other.getNum())));
        planService.editMarketingPlan(dto);
        // After the channel is swapped for "fair", no live link remains for "mall".
        assertNull(link(plan, c.getId()));
        BaseDto id = new BaseDto();
        id.setId(plan.getNum());
        List<String> listed = channelService.getChannelList(id).stream()
                .map(l -> l.getChannelId() + ":" + l.getChannelName() + ":" + l.getIsDeleted()).sorted().collect(Collectors.toList());
        // Each entry reads channel number, name and deleted flag: the own link shows -1 with a
        // null name, the dropped mall link is flagged 1, and fair is live with 0.
        assertEquals(Arrays.asList("-1:null:0", c.getNum() + ":mall:1", d.getNum() + ":fair:0").stream().sorted().collect(Collectors.toList()), listed);
        MarketingChannelDetailDto fair = channelService.getChannelList(id).stream().filter(l -> "fair".equals(l.getChannelName())).findFirst().get();
        // A listed entry's id is its link's number, not the channel's.
        assertEquals(link(plan, d.getId()).getNum(), fair.getId());
        // the codes follow the links: one a member a live link
        assertEquals(4, qrcodes(plan).size());

        String draft = planService.draftMarketing("{\"name\":\"d-" + uid() + "\"}");
        id.setId(draft);
        // The channel list of a draft is refused with BusinessException.
        assertThrows(BusinessException.class, () -> channelService.getChannelList(id));
    }
}
