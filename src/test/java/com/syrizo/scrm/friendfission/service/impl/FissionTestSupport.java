/*
 * Shared fixture for the friend-fission service tests, built on the corp, members and contacts of
 * ContactTestSupport. Before each test it logs in as member "me" and gives the corp's token row an
 * agent id. It also builds plan DTOs, stages, tag rules, channels, prize rows and images for the
 * tests. A test usually calls planDto then add to make a plan, poster to have a customer open the
 * plan page and get a poster and a join, and help to have a visitor come in through that poster.
 * page() binds a mock request carrying the page user to the current thread, so every
 * client-service call after it acts as that user until the next page() call. leavePage clears that
 * binding after each test.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingJoinMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.friendfission.dto.BillboardAvatarDto;
import com.syrizo.scrm.friendfission.dto.BillboardNameDto;
import com.syrizo.scrm.friendfission.dto.BillboardQrcodeDto;
import com.syrizo.scrm.friendfission.dto.FissionAttachTagRuleDto;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;
import com.syrizo.scrm.friendfission.service.FissionPlanService;
import com.syrizo.scrm.friendfission.service.FriendFissionClientService;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * ContactTestSupport's corp, with the logged-in user acting as its member "me" (the sidebar's member) and an app
 * agent for reminders; friend fission plans made through FissionPlanService, with a poster background on the OSS
 * stand-in; the page user of the client calls (the woauth-user header of a bound request).
 */
public abstract class FissionTestSupport extends ContactTestSupport {
    @Autowired protected FissionPlanService planService;
    @Autowired protected MarketingPlanMapper planMapper;
    @Autowired protected MarketingJoinMapper joinMapper;
    @Autowired protected MarketingRewardMapper rewardMapper;
    @Autowired protected AliyunOss aliyunOss;
    @Autowired protected ChannelMapper sysChannelMapper;
    @Autowired protected MarketingChannelMapper channelMapper;
    @Autowired protected FriendFissionClientService fissionClient;

    /**
     * Static, so the background is uploaded once per JVM and every test class extending this one
     * reuses the same URL.
     */
    private static String background;

    @BeforeEach
    void memberAndAgent() {
        // Points the login info at member "me" before logging in, so the session that TestLogin
        // stores under prefix is the one the services read as the acting member.
        info.setWeworkUserNum(me.getNum());
        info.setWeworkUserId(me.getWeworkUserId());
        TestLogin.login(redisTemplate, prefix, info);
        // Looks the corp's token row up by corpId alone. The row must already exist, since a null
        // t would throw on setAgentId.
        CorpCustomizedToken probe = new CorpCustomizedToken();
        probe.setCorpId(corpId);
        CorpCustomizedToken t = tokenMapper.selectOne(probe);
        t.setAgentId(1000002);
        tokenMapper.updateByPrimaryKeySelective(t);
    }

    @AfterEach
    void leavePage() {
        // Drops the request bound by page(), so the next test does not start as the last page
        // user.
        RequestContextHolder.resetRequestAttributes();
    }

    /** A 200x300 orange JPEG on the OSS stand-in (uploaded once a run). */
    protected String background() throws Exception {
        // Lazy, so tests that never make a plan upload nothing.
        if (background == null) {
            background = image(Color.ORANGE, 200, 300);
        }
        return background;
    }

    /** A JPEG of one colour on the OSS stand-in; answers its URL. */
    protected String image(Color color, int w, int h) throws Exception {
        // RGB with no alpha channel, which the JPEG writer can encode.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        // Releases the graphics context before the image is written.
        g.dispose();
        // uploadFile takes a File, so the image goes through a temp file first.
        File f = File.createTempFile("fission-img", ".jpg");
        try {
            ImageIO.write(img, "jpg", f);
            // uid() gives each upload its own name so uploads don't overwrite each other. The
            // returned value is the URL that uploadFile answers.
            return aliyunOss.uploadFile("fission", f, uid() + ".jpg");
        } finally {
            // Runs whether the upload returns or throws; the delete's result is not checked.
            f.delete();
        }
    }

    /** A channel of the business. */
    protected Channel channel(String num, String name) {
        // The channel is inserted enabled and not deleted. The statistics test reads its id after
        // this call, so insertSelective fills the id in.
        Channel c = new Channel();
        c.setNum(num);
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

    /**
     * Every stage made here is type 1, the link prize whose redirect URL getStageReward hands out
     * in the client tests. Tests switch a stage to type 2 for a code prize.
     */
    protected static FissionPlanStageDto stage(int stage, int inviteCount, int rewardCount, String url) {
        FissionPlanStageDto s = new FissionPlanStageDto();
        s.setStage(stage);
        s.setInviteCount(inviteCount);
        s.setRewardCount(rewardCount);
        s.setType(1);
        s.setRedirectUrl(url);
        return s;
    }

    /**
     * Copies the ids into an ArrayList because Arrays.asList is fixed-size and tests later replace
     * tag lists. No ids gives an empty list.
     */
    protected static FissionAttachTagRuleDto rule(int type, Integer inviteCount, Integer stage, String... tagIds) {
        FissionAttachTagRuleDto r = new FissionAttachTagRuleDto();
        r.setType(type);
        r.setInviteCount(inviteCount);
        r.setStage(stage);
        r.setTagIds(new ArrayList<>(Arrays.asList(tagIds)));
        return r;
    }

    /**
     * A plan of the member "me" ending tomorrow: stage 1 (1 invite, 2 prizes, a link), stage 2 (2 invites, 1 prize),
     * one poster (no avatar or name, the QR code at 0,0 100x100), no tag rules.
     */
    protected FissionPlanDto planDto(String name) throws Exception {
        FissionPlanDto p = new FissionPlanDto();
        p.setName(name);
        // 86_400_000 ms is 24 hours, so the plan is active when the test runs. Tests that need an
        // ended plan move endTime into the past.
        p.setEndTime(new Date(System.currentTimeMillis() + 86_400_000L));
        // Plan members are given by their num, not by their member user id.
        p.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        p.setStages(new ArrayList<>(Arrays.asList(stage(1, 1, 2, "http://prize/1"), stage(2, 2, 1, "http://prize/2"))));
        p.setSpreadReply(text("${nickname}, join us: ${remainReward-1} left"));
        p.setSuccessInviteReply(text("thanks"));
        p.setRepeatInviteReply(text("already"));
        // The client test shows ${count} filled with the invites still needed for the next stage.
        // With none yet, stage 1 needs 1. After one invite, stage 2 needs 2 minus 1. Both cases
        // give a count of 1.
        p.setCustomizeReply("还差${count}人");
        FissionBillboardDto b = new FissionBillboardDto();
        b.setBgUrl(background());
        BillboardAvatarDto avatar = new BillboardAvatarDto();
        // Avatar and name are switched off, so the QR code is the only thing drawn on the poster.
        avatar.setEnable(0);
        avatar.setIsRound(0);
        b.setAvatar(avatar);
        BillboardNameDto nameDto = new BillboardNameDto();
        nameDto.setEnable(0);
        b.setName(nameDto);
        BillboardQrcodeDto qr = new BillboardQrcodeDto();
        // The QR code sits in the top-left 100x100 of the 200x300 background.
        qr.setX(0);
        qr.setY(0);
        qr.setW(100);
        qr.setH(100);
        b.setQrcode(qr);
        p.setBillboard(new ArrayList<>(Arrays.asList(b)));
        return p;
    }

    /** Adds the plan; answers its row. */
    protected MarketingPlan add(FissionPlanDto p) {
        // planService.add answers the plan's num, and the row is then read back by that num.
        return planMapper.selectByNum(planService.add(p));
    }

    /** The client pages' user: a customer (externalUserId) or, with a userid, a member of the corp. */
    protected void page(String externalUserId, String userId) throws Exception {
        // Both ids null gives a visitor who is neither a customer nor a member. A userId with no
        // external id gives a member of the corp.
        WoauthUserDto u = new WoauthUserDto();
        u.setBizId(biz.getId());
        u.setCorpId(corpId);
        u.setExternalUserId(externalUserId);
        u.setUserId(userId);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The user goes into the header as JSON, URL-encoded as UTF-8, so names and JSON
        // characters survive as a header value.
        request.addHeader(WoauthParseUtil.HEADER, URLEncoder.encode(JSON.toJSONString(u), "UTF-8"));
        // Binds the request to the current thread; client-service calls made after this on the
        // same thread read it as their page user.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    protected MarketingJoin join(MarketingPlan plan, String contactId) {
        // Answers null when the contact has no join in the plan, as in the info test before Ann's
        // poster.
        return joinMapper.selectByCorpIdPlanIdAndContactId(corpId, plan.getId(), contactId);
    }

    /** A prize of the stage, reached by some customer of the plan (isReceive 1: and received). */
    protected void received(MarketingPlan plan, int stage, int isReceive) {
        MarketingReward r = new MarketingReward();
        r.setCorpId(corpId);
        r.setPlanId(plan.getId());
        r.setPlanNum(plan.getNum());
        // A random contact id, so the prize takes one of the stage's prizes without belonging to
        // any contact a test made.
        r.setContactId("wm" + uid());
        r.setStage(stage);
        r.setInviteCount(1);
        r.setRewardCount(1);
        r.setRewardType(1);
        r.setIsReach(1);
        r.setIsReceive(isReceive);
        r.setIsDeleted(0);
        rewardMapper.insertSelective(r);
    }

    /** The contact's prizes in the plan, by stage. */
    protected List<MarketingReward> rewards(MarketingPlan plan, String contactId) {
        MarketingReward probe = new MarketingReward();
        probe.setPlanId(plan.getId());
        probe.setContactId(contactId);
        // Sorted by stage so index 0 is stage 1. A row with a null stage would make the comparator
        // throw.
        return rewardMapper.select(probe).stream().sorted(Comparator.comparing(MarketingReward::getStage))
                .collect(Collectors.toList());
    }

    /** A client call's parameters: the page's id. */
    protected static ClientParamsDto param(String id) {
        ClientParamsDto d = new ClientParamsDto();
        d.setId(id);
        return d;
    }

    /** The plan's page link (its default channel). */
    protected String pageNum(MarketingPlan plan) {
        // Channel id -1 picks the plan's default channel; a plan with no such row makes c null and
        // this line throw.
        MarketingChannel c = channelMapper.selectByPlanIdAndChannelId(plan.getId(), -1L);
        return c.getNum();
    }

    /** The customer's poster, made from the plan's page; answers the customer's join. */
    protected MarketingJoin poster(MarketingPlan plan, WeworkContact c) throws Exception {
        // The page user must be the customer first, because getBillBoard makes the join and poster
        // for whoever is bound.
        page(c.getContactId(), null);
        String url = fissionClient.getBillBoard(param(pageNum(plan)));
        MarketingJoin join = join(plan, c.getContactId());
        // The URL the page answers must be the one stored on the join; tests rely on bgResultUrl
        // afterwards.
        assertEquals(url, join.getBgResultUrl());
        return join;
    }

    /** The visitor opens the inviter's poster link. */
    protected void help(MarketingJoin inviter, String visitor) throws Exception {
        // A null visitor binds a page user with no customer id, which the no-help test uses.
        page(visitor, null);
        // success takes the inviter's join num, the id carried on her poster, not the plan's page
        // num.
        fissionClient.success(param(inviter.getNum()));
    }
}
