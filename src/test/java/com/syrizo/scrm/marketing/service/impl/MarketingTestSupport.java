/*
 * Extends ContactTestSupport's business, corp and members me and other with helpers to make and
 * inspect channel plans. planDto builds a one-group plan request, and add saves it through
 * MarketingPlanService and reloads the plan by the number the service returns. The query helpers
 * then find the rows made for the plan (QR codes, channel links and group members), filtered to
 * rows with isDeleted 0. channel and added write rows directly: a business channel and an
 * add-friend log. allocList polls Redis, since the allocation list may appear only after the save
 * returns.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import java.util.Date;
import java.util.stream.Collectors;
import org.springframework.data.redis.core.StringRedisTemplate;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupUserMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.marketing.dto.ChannelWelcomeConfigDto;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDto;
import com.syrizo.scrm.marketing.service.MarketingPlanService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/** ContactTestSupport's corp with channel plans (type 1) made through MarketingPlanService. */
abstract class MarketingTestSupport extends ContactTestSupport {
    @Autowired protected MarketingPlanService planService;
    @Autowired protected MarketingPlanMapper planMapper;
    @Autowired protected MarketingPlanGroupUserMapper groupUserMapper;
    @Autowired protected ChannelMapper sysChannelMapper;
    @Autowired protected MarketingChannelMapper channelMapper;
    @Autowired protected MarketingQrcodeMapper qrcodeMapper;
    @Autowired protected WeworkContactLogMapper contactLogMapper;
    /**
     * Only allocList uses this, to read a group's allocation list.
     */
    @Autowired protected StringRedisTemplate stringRedis;

    /** The plan's live QR code rows, by id. */
    protected List<MarketingQrcode> qrcodes(MarketingPlan plan) {
        MarketingQrcode probe = new MarketingQrcode();
        probe.setPlanId(plan.getId());
        probe.setIsDeleted(0);
        // Sorted by id so that get(0) is the earliest row made, whatever order the mapper returns.
        return qrcodeMapper.select(probe).stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    /** The plan's live link for the channel (-1: its default one). */
    protected MarketingChannel link(MarketingPlan plan, Long channelId) {
        MarketingChannel probe = new MarketingChannel();
        probe.setPlanId(plan.getId());
        probe.setChannelId(channelId);
        probe.setIsDeleted(0);
        // selectOne needs the live link for this plan and channel to be unique.
        return channelMapper.selectOne(probe);
    }

    /** The weight allocation list of the plan's group in Redis, once it is built (a few seconds at most). */
    protected List<String> allocList(MarketingPlan plan, Long groupId) throws InterruptedException {
        // The key joins the plan id and group id; for example, plan 7 and group 12 give
        // marketing:alloc:7:12.
        String key = "marketing:alloc:" + plan.getId() + ":" + groupId;
        // Polls up to 50 times at 100 ms, about five seconds. If the key is still missing, the
        // range read returns an empty list rather than failing here.
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(stringRedis.hasKey(key)); i++) {
            Thread.sleep(100);
        }
        return stringRedis.opsForList().range(key, 0, -1);
    }

    /** The member added the customer through the plan's channel (the callback's add-friend log). */
    protected WeworkContactLog added(MarketingPlan plan, Long channelId, WeworkUser u, String contactId) {
        WeworkContactLog l = new WeworkContactLog();
        l.setBizId(biz.getId());
        l.setCorpId(corpId);
        l.setPlanId(plan.getId());
        l.setChannelId(channelId);
        l.setWeworkUserNum(u.getNum());
        l.setContactId(contactId);
        // A type-1 log with plan and channel set is what the report test counts as one added
        // friend.
        l.setType(1);
        l.setAddTime(new Date());
        l.setIsDeleted(0);
        contactLogMapper.insertSelective(l);
        return l;
    }

    /** A channel of the business. */
    protected Channel channel(String name) {
        Channel c = new Channel();
        // The num is unique per call. Plans and channel welcome configs refer to the channel by
        // num, while links and reports use its row id.
        c.setNum("ch" + uid());
        c.setBizId(biz.getId());
        c.setCorpId(corpId);
        c.setName(name);
        c.setIsEnabled(1);
        c.setIsDeleted(0);
        sysChannelMapper.insertSelective(c);
        return c;
    }

    protected static FriendWelcomeDto text(String text) {
        FriendWelcomeDto w = new FriendWelcomeDto();
        w.setText(text);
        return w;
    }

    /** The channel's own remark and welcome. */
    protected static ChannelWelcomeConfigDto welcome(Channel c, String remark, String text) {
        ChannelWelcomeConfigDto d = new ChannelWelcomeConfigDto();
        d.setChannelId(c.getNum());
        d.setAddFriendRemark(remark);
        // A null text leaves the channel without a welcome of its own.
        d.setAddFriendWelcome(text == null ? null : text(text));
        return d;
    }

    /** One group of the members me (weight 3) and other (weight 6), allocated by weight, tagged with the tag ids. */
    protected MarketingPlanDto planDto(String name, String... tagIds) {
        MarketingPlanGroupDto g = new MarketingPlanGroupDto();
        g.setName("g1");
        g.setAllocType(1);
        // A fresh mutable list, because tests replace or edit the group's member list.
        g.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum(), other.getNum())));
        g.setWeworkUserWeights(new HashMap<>());
        // me gets weight 3 and other weight 6. Tests that need no weighting set the allocation
        // type to -1.
        g.getWeworkUserWeights().put(me.getNum(), 3);
        g.getWeworkUserWeights().put(other.getNum(), 6);
        g.setWeworkTagIds(new ArrayList<>(Arrays.asList(tagIds)));
        MarketingPlanDto p = new MarketingPlanDto();
        p.setName(name);
        // Statistic type 1. The report test sets 2 where it needs visitor details.
        p.setStatisticType(1);
        p.setAddFriendRemark("from-plan");
        p.setAddFriendWelcome(text("welcome"));
        // An empty list means no channel overrides the plan's remark and welcome.
        p.setChannelRemarkWelcome(new ArrayList<>());
        p.setGroups(new ArrayList<>(Arrays.asList(g)));
        return p;
    }

    protected MarketingPlan add(MarketingPlanDto p) {
        // addMarketingPlan returns the plan's num, which selectByNum turns back into the stored
        // entity with its id.
        return planMapper.selectByNum(planService.addMarketingPlan(p));
    }

    /**
     * The plan's live member rows across its groups. The tests take the group id from the first
     * row.
     */
    protected List<MarketingPlanGroupUser> groupUsers(MarketingPlan plan) {
        MarketingPlanGroupUser probe = new MarketingPlanGroupUser();
        probe.setPlanId(plan.getId());
        probe.setIsDeleted(0);
        return groupUserMapper.select(probe);
    }
}
