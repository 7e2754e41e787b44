/*
 * Spring Boot integration tests for the service that relates sales channels to a friend fission
 * plan. Each test builds a plan and channels through the inherited FissionTestSupport helpers and
 * calls the service as the logged-in member. It then checks both the service's answers and the
 * stored rows through the mappers. The first test follows one channel through its whole life:
 * offered as remaining, related, given a page URL and a contact-way code, then deleted along with
 * its code. The second logs in as another corp and checks that relating then changes nothing.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.dto.ChannelListItemDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.friendfission.dto.RelateChannelRes;
import com.syrizo.scrm.friendfission.dto.SpreadUrlDto;
import com.syrizo.scrm.friendfission.service.FissionChannelService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The channels a fission plan is spread through: each gets its page link and its own contact-way code. */
@SpringBootTest(classes = Main.class)
class FissionChannelServiceImplTest extends FissionTestSupport {
    @Autowired FissionChannelService channelService;
    @Autowired MarketingQrcodeMapper qrcodeMapper;
    @Autowired MarketingQrcodeService qrcodeService;

    /**
     * Wraps a public num, not a row id, in the BaseDto that the service methods take as their
     * request.
     */
    static BaseDto id(String id) {
        BaseDto b = new BaseDto();
        b.setId(id);
        return b;
    }

    /**
     * Keeps only the display names, in the order the service listed them, so the order is part of
     * every assertion that uses this.
     */
    List<String> names(List<ChannelListItemDto> list) {
        return list.stream().map(ChannelListItemDto::getName).collect(Collectors.toList());
    }

    @Test
    void addRelateGivesTheChannelItsLinkAndCodeAndDelTakesThemBack() throws Exception {
        MarketingPlan plan = add(planDto("ch-" + uid()));
        Channel ads = channel("ads" + uid(), "Ads");
        Channel mail = channel("mail" + uid(), "Mail");
        // Created under the key qy_weixin; the assertion below shows remainChannelList leaves it
        // out and offers only ads and mail, in creation order.
        channel("qy_weixin", "企业微信");
        assertEquals(Arrays.asList(ads.getNum(), mail.getNum()), channelService.remainChannelList(id(plan.getNum())).stream()
                .map(ChannelDto::getId).collect(Collectors.toList()));

        RelateChannelRes relate = new RelateChannelRes();
        relate.setId(plan.getNum());
        relate.setChannelIds(Arrays.asList(ads.getNum()));
        // Relating the same channel twice must not make a second row: the list below still holds a
        // single Ads entry.
        channelService.addRelate(relate);
        channelService.addRelate(relate);
        List<ChannelListItemDto> list = channelService.list(id(plan.getNum()));
        // The 企业微信 entry is there before anything is related and comes first; the related Ads
        // channel follows it.
        assertEquals(Arrays.asList("企业微信", "Ads"), names(list));
        assertEquals(Arrays.asList(mail.getNum()), channelService.remainChannelList(id(plan.getNum())).stream()
                .map(ChannelDto::getId).collect(Collectors.toList()));

        // list returns marketing-channel nums as ids, so index 1 is the Ads row, and its channelId
        // points back to the Channel's row id.
        MarketingChannel mc = channelMapper.getByNum(list.get(1).getId());
        assertEquals(ads.getId(), mc.getChannelId());
        MarketingQrcode code = qrcodeMapper.queryFriendFissionQrcode(plan.getId(), ads.getId());
        // configQrcode must run before getSpreadUrl: it gives the stored code the config id and
        // URL that the spread result is compared with.
        qrcodeService.configQrcode(code);
        SpreadUrlDto spread = channelService.getSpreadUrl(id(mc.getNum()));
        assertEquals(mc.getUrl(), spread.getPlanPageUrl());
        assertEquals(qrcodeMapper.selectByPrimaryKey(code.getId()).getQrCodeUrl(), spread.getQrcodeUrl());
        // The code URL comes from the stubbed WeWork endpoint, so it is apiUrl, then
        // /stub/wework/qrcode/, then the code's config id.
        assertEquals(apiUrl + "/stub/wework/qrcode/" + qrcodeMapper.selectByPrimaryKey(code.getId()).getQrConfigId(),
                spread.getQrcodeUrl());

        // del marks rows rather than removing them: the marketing channel and its code both get
        // isDeleted 1, and Ads is offered again, so with Mail the remaining list has size 2.
        channelService.del(id(mc.getNum()));
        assertEquals(1, channelMapper.getByNum(mc.getNum()).getIsDeleted());
        assertEquals(1, qrcodeMapper.selectByPrimaryKey(code.getId()).getIsDeleted());
        assertEquals(Arrays.asList("企业微信"), names(channelService.list(id(plan.getNum()))));
        page(null, null);
        // Once deleted, the channel's num no longer resolves for the client, which fails with the
        // service's not-found message.
        BusinessException gone = assertThrows(BusinessException.class, () -> fissionClient.info(param(mc.getNum())));
        assertEquals("活动不存在或者删除", gone.getMessage());
        assertEquals(2, channelService.remainChannelList(id(plan.getNum())).size());
        // An unknown channel num fails with a BusinessException rather than returning null.
        BusinessException e = assertThrows(BusinessException.class, () -> channelService.getSpreadUrl(id("no" + uid())));
        assertEquals("活动渠道不存在", e.getMessage());
    }

    @Test
    void anotherCorpCannotRelateChannelsToThePlan() throws Exception {
        MarketingPlan plan = add(planDto("ch-" + uid()));
        Channel ads = channel("ads" + uid(), "Ads");
        // Changing corpId and logging in again makes every later call run as a member of a corp
        // that does not own the plan.
        info.setCorpId("other" + uid());
        TestLogin.login(redisTemplate, prefix, info);
        RelateChannelRes relate = new RelateChannelRes();
        relate.setId(plan.getNum());
        relate.setChannelIds(Arrays.asList(ads.getNum()));
        // addRelate does not throw for a plan outside the caller's corp; it relates nothing, as
        // the zero count under the new corp id confirms.
        channelService.addRelate(relate);
        assertEquals(0, channelMapper.queryPlanChannelCount(info.getCorpId(), plan.getId(), null));
    }
}
