/*
 * Drives the config service's overloaded save calls for one plan: a list of poster JSON strings
 * under type 8, a reply under type 3, and a list of per-channel remark and welcome entries, each
 * read back through its getter. In each shown case a later save replaces what the same kind held
 * rather than appending to it. The plan-level remark and welcome set when the plan was added
 * remain readable alongside.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.marketing.dto.ChannelWelcomeConfigDto;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A plan's settings: posters kept by position, replies, and the remark and welcome of each channel. */
@SpringBootTest(classes = Main.class)
class MarketingConfigServiceImpTest extends MarketingTestSupport {
    @Autowired MarketingConfigService configService;

    @Test
    void postersRepliesAndChannelWelcomesAreKeptInStep() {
        MarketingPlan plan = add(planDto("cfg-" + uid()));
        Long p = plan.getId();
        Long u = user.getId();
        configService.save(biz.getId(), corpId, u, p, 8, new ArrayList<>(Arrays.asList("{\"bgUrl\":\"http://a\"}", "{\"bgUrl\":\"http://b\"}")));
        assertEquals(2, configService.getBillboardConfig(corpId, p).size());
        configService.save(biz.getId(), corpId, u, p, 8, new ArrayList<>(Collections.singletonList("{\"bgUrl\":\"http://c\"}")));
        assertEquals("http://c", configService.getBillboardConfig(corpId, p).get(0).getBgUrl());
        assertEquals(1, configService.getBillboardConfig(corpId, p).size());
        Map<Long, List<MarketingConfig>> byPlan = configService.getBillboardConfigByCorpIdAndPlanIds(corpId, Collections.singleton(p));
        assertEquals(1, byPlan.get(p).size());
        // A blank corp id yields an empty map instead of the plan's posters.
        assertTrue(configService.getBillboardConfigByCorpIdAndPlanIds(" ", Collections.singleton(p)).isEmpty());

        // The cast to Object steers the call to the single-value overload rather than the list
        // one.
        configService.save(biz.getId(), corpId, u, p, 3, (Object) text("spread"));
        assertEquals("spread", configService.getSpreadReply(corpId, p).getText());
        configService.save(biz.getId(), corpId, u, p, 3, "not json");
        // The plain string overwrites the reply, and reading it back gives null rather than
        // throwing.
        assertNull(configService.getSpreadReply(corpId, p));
        assertEquals("from-plan", configService.getRemarkConfig(corpId, p));
        assertEquals("welcome", configService.getFriendWelcomeConfig(corpId, p).getText());

        Channel a = channel("a");
        Channel b = channel("b");
        configService.save(biz.getId(), corpId, u, p, new ArrayList<>(Arrays.asList(welcome(a, "ra", "wa"), welcome(b, "rb", null))));
        // The second save drops channel b entirely and replaces a's welcome; its blank remark " "
        // is read back as null.
        configService.save(biz.getId(), corpId, u, p, new ArrayList<>(Arrays.asList(welcome(a, " ", "wa2"))));
        List<ChannelWelcomeConfigDto> read = configService.getChannelConfigs(biz.getId(), corpId, p);
        assertEquals(1, read.size());
        assertEquals(a.getNum(), read.get(0).getChannelId());
        assertNull(read.get(0).getAddFriendRemark());
        assertEquals("wa2", read.get(0).getAddFriendWelcome().getText());
        // The dropped channel b has no config left under type 2.
        assertNull(configService.getMarketingPlanConfig(biz.getId(), corpId, p, b.getNum(), 2));
    }
}
