/*
 * Spring Boot integration tests for the friend fission plan service, covering the admin's actions
 * on plans and the member's sidebar. Each test creates its plan through the shared planDto and add
 * helpers and drives the service as the logged-in member. It checks the stored rows through the
 * mappers. The received helper records prizes against a stage, which is how tests move a plan
 * towards the ended status 2. Poster tests fetch the generated image from its URL, then either
 * check pixels or decode its QR code with ZXing.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.marketing.dto.FissionListDto;
import com.syrizo.scrm.dal.marketing.dto.FissionListRes;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.mapper.MarketingConfigMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupUserMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.system.entity.LockCustomer;
import com.syrizo.scrm.dal.system.mapper.LockCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.friendfission.dto.BillboardAvatarDto;
import com.syrizo.scrm.friendfission.dto.EnableRes;
import com.syrizo.scrm.friendfission.dto.EnableSendFissionDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;
import com.syrizo.scrm.friendfission.dto.FriendFissionSidebarListReqDto;
import com.syrizo.scrm.friendfission.dto.SidebarBillboardReqDto;
import com.syrizo.scrm.friendfission.dto.SidebarMsgReqDto;
import com.syrizo.scrm.friendfission.dto.resp.FriendFissionSidebarListRespDto;
import com.syrizo.scrm.friendfission.dto.resp.SidebarBillboardRespDto;
import com.syrizo.scrm.friendfission.dto.resp.SidebarMsgRespDto;
import com.syrizo.scrm.friendfission.service.FissionStageService;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Friend fission plans: made, read, changed, listed and switched off by the admin; the member's sidebar. */
@SpringBootTest(classes = Main.class)
class FissionPlanServiceImplTest extends FissionTestSupport {
    @Autowired FissionStageService stageService;
    @Autowired MarketingQrcodeMapper qrcodeMapper;
    @Autowired MarketingConfigMapper configMapper;
    @Autowired MarketingPlanGroupUserMapper groupUserMapper;
    @Autowired LockCustomerMapper lockCustomerMapper;
    @Autowired ShortUrlService shortUrlService;

    /**
     * Wraps a plan num, or null for no filter, in the BaseDto request the service methods take.
     */
    static BaseDto id(String id) {
        BaseDto b = new BaseDto();
        b.setId(id);
        return b;
    }

    @Test
    void addStoresThePlanAndDetailReadsItBack() throws Exception {
        FissionPlanDto dto = planDto("plan-" + uid());
        // Set so the detail read below can be checked to return isLimitNewCustomer as 1.
        dto.setIsLimitNewCustomer(1);
        MarketingPlan plan = add(dto);
        // A freshly added plan is stored as type 3, not a draft, with status 1 and enabled.
        assertEquals(3, plan.getType());
        assertEquals(0, plan.getIsDraft());
        assertEquals(1, plan.getStatus());
        assertEquals(1, plan.getIsEnabled());

        MarketingPlanGroupUser gu = new MarketingPlanGroupUser();
        gu.setPlanId(plan.getId());
        List<MarketingPlanGroupUser> users = groupUserMapper.select(gu);
        // The plan gets exactly one group-user row: the logged-in member, under planGroupId -1.
        assertEquals(1, users.size());
        assertEquals(me.getNum(), users.get(0).getWeworkUserNum());
        assertEquals(-1L, users.get(0).getPlanGroupId());

        // Each added plan gets a default channel stored with channelId -1; its page URL ends with
        // that channel's own num.
        MarketingChannel channel = channelMapper.selectByPlanIdAndChannelId(plan.getId(), -1L);
        assertTrue(channel.getUrl().endsWith(channel.getNum()), channel.getUrl());
        MarketingQrcode qrcode = qrcodeMapper.queryFriendFissionQrcode(plan.getId(), -1L);
        // The default channel's contact-way code is stored with isSync 0.
        assertEquals(0, qrcode.getIsSync());
        MarketingConfig config = new MarketingConfig();
        config.setPlanId(plan.getId());
        // Config rows of type 1 and of types 3 to 9 are written, but none of type 2; sorting keeps
        // the check independent of insert order.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 8, 9), configMapper.select(config).stream()
                .map(MarketingConfig::getConfigType).sorted().collect(Collectors.toList()));

        // detail finds the plan by its num and rebuilds the DTO from its stored stages, members,
        // replies and configs.
        FissionPlanDto read = planService.detail(id(plan.getNum()));
        assertEquals(dto.getName(), read.getName());
        assertEquals(Arrays.asList(me.getNum()), read.getWeworkUsers().stream().map(u -> u.getId()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2), read.getStages().stream().map(FissionPlanStageDto::getStage).collect(Collectors.toList()));
        assertEquals("http://prize/1", read.getStages().get(0).getRedirectUrl());
        assertEquals(dto.getSpreadReply().getText(), read.getSpreadReply().getText());
        // The customize reply comes back as its template with the ${count} placeholder still
        // unfilled.
        assertEquals("还差${count}人", read.getCustomizeReply());
        assertEquals(dto.getBillboard(), read.getBillboard());
        assertEquals(1, read.getIsLimitNewCustomer());
        assertEquals(1, read.getInviteQrcodeType());
        // An unknown num gives null, not an exception.
        assertNull(planService.detail(id("no-" + uid())));
    }

    @Test
    void addRejectsAPlanWithoutStagesOrPastItsEnd() throws Exception {
        FissionPlanDto dto = planDto("bad-" + uid());
        dto.setStages(new ArrayList<>());
        // An empty stage list is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> planService.add(dto));
        FissionPlanDto ended = planDto("bad-" + uid());
        // An end time one second in the past is refused the same way.
        ended.setEndTime(new java.util.Date(System.currentTimeMillis() - 1000));
        assertThrows(IllegalArgumentException.class, () -> planService.add(ended));
        FissionListRes query = new FissionListRes();
        query.setName("bad-");
        // Only the first rejected plan's name is checked here: no plan with that name was stored.
        assertTrue(planService.list(query).stream().noneMatch(p -> p.getName().equals(dto.getName())));
    }

    @Test
    void modKeepsStagesByIdDropsTheOthersAndEndsAPlanWhosePrizesAreGone() throws Exception {
        MarketingPlan plan = add(planDto("mod-" + uid()));
        FissionPlanDto dto = planService.detail(id(plan.getNum()));
        // Stage 1 keeps its id, so mod updates that row instead of inserting a new one.
        FissionPlanStageDto first = dto.getStages().get(0);
        first.setInviteCount(3);
        // Stage 2 is left out and a new stage 3 is added; mod drops every stage missing from the
        // list it is given.
        dto.setStages(new ArrayList<>(Arrays.asList(first, stage(3, 5, 1, "http://prize/3"))));
        dto.setName("renamed-" + uid());
        dto.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum(), other.getNum())));
        planService.mod(dto);

        List<FissionPlanStageDto> stages = stageService.getList(corpId, plan.getId());
        assertEquals(Arrays.asList(1, 3), stages.stream().map(FissionPlanStageDto::getStage).collect(Collectors.toList()));
        // The unchanged id and the new invite count of 3 show the row was updated in place.
        assertEquals(first.getId(), stages.get(0).getId());
        assertEquals(3, stages.get(0).getInviteCount());
        assertEquals(dto.getName(), planMapper.selectByPrimaryKey(plan.getId()).getName());
        // With prizes still left, the renamed plan stays at status 1.
        assertEquals(1, planMapper.selectByPrimaryKey(plan.getId()).getStatus());
        // Both members passed as weworkUserIds now belong to the plan.
        assertEquals(2, planService.detail(id(plan.getNum())).getWeworkUsers().size());

        // every prize of every stage handed out: the changed plan is over
        for (FissionPlanStageDto s : stages) {
            // Records one received prize for each prize the stage holds, so no stage has any left.
            for (int i = 0; i < s.getRewardCount(); i++) {
                received(plan, s.getStage(), 1);
            }
        }
        dto.setStages(stages);
        // mod checks the prizes again; with none left it sets status 2, the ended state.
        planService.mod(dto);
        assertEquals(2, planMapper.selectByPrimaryKey(plan.getId()).getStatus());
    }

    @Test
    void listPagesTheCorpsPlansAndEnableSwitchesOne() throws Exception {
        String tag = "ls" + uid();
        MarketingPlan a = add(planDto(tag + "-a"));
        MarketingPlan b = add(planDto(tag + "-b"));
        FissionListRes query = new FissionListRes();
        query.setName(tag);
        // A page size of 1 with two matches shows that count holds every match while the page
        // holds only one.
        query.setPageDto(new PageDto());
        query.getPageDto().setPageSize(1);
        List<FissionListDto> page = planService.list(query);
        assertEquals(2, query.getPageDto().getCount());
        // The single page holds b, the plan created last, so plans are listed newest first.
        assertEquals(Arrays.asList(b.getNum()), page.stream().map(FissionListDto::getId).collect(Collectors.toList()));
        assertEquals(0, page.get(0).getJoinCount());

        BaseDto send = id(null);
        send.setName(tag);
        send.setPageDto(new PageDto());
        List<EnableSendFissionDto> sendable = planService.enableSendList(send);
        assertEquals(2, send.getPageDto().getCount());
        // enableSendList uses the same newest-first order, so a sits at index 1.
        EnableSendFissionDto first = sendable.get(1);
        assertEquals(a.getNum(), first.getId());
        assertEquals(channelMapper.selectByPlanIdAndChannelId(a.getId(), -1L).getUrl(), first.getPlanPageUrl());
        // The reply is returned as its raw template; the placeholders are filled only by
        // sidebarMsgs.
        assertEquals("${nickname}, join us: ${remainReward-1} left", first.getReply());

        EnableRes off = new EnableRes();
        off.setId(a.getNum());
        off.setIsEnabled(0);
        // Switching a off sets isEnabled 0 on the row and drops it from enableSendList.
        planService.enable(off);
        assertEquals(0, planMapper.selectByPrimaryKey(a.getId()).getIsEnabled());
        assertEquals(Arrays.asList(b.getNum()), planService.enableSendList(send).stream().map(EnableSendFissionDto::getId)
                .collect(Collectors.toList()));
        // A disabled plan can't be sent from the sidebar: sidebarMsgs fails with a message
        // containing 已禁用.
        BusinessException e = assertThrows(BusinessException.class, () -> planService.sidebarMsgs(msgReq(a.getNum(), null)));
        assertTrue(e.getMessage().contains("已禁用"), e.getMessage());
    }

    /**
     * Builds a sidebar message request from a plan num and a customer contact id, which may be
     * null.
     */
    static SidebarMsgReqDto msgReq(String id, String contactId) {
        SidebarMsgReqDto r = new SidebarMsgReqDto();
        r.setId(id);
        r.setContactId(contactId);
        return r;
    }

    @Test
    void sidebarListsTheMembersPlansAndFillsTheSpreadReply() throws Exception {
        MarketingPlan plan = add(planDto("side-" + uid()));
        WeworkContact ann = contact("Ann");
        // One prize of stage 1 is recorded as received before the sidebar is read.
        received(plan, 1, 1);

        FriendFissionSidebarListReqDto req = new FriendFissionSidebarListReqDto();
        req.setName(plan.getName());
        req.setPageDto(new PageDto());
        List<FriendFissionSidebarListRespDto> list = planService.sidebarList(req);
        assertEquals(1, list.size());
        assertEquals(plan.getNum(), list.get(0).getId());
        // The list item carries the background URL and the id of the config row holding it, whose
        // type is 8.
        assertEquals(background(), list.get(0).getBgUrl());
        assertEquals(8, configMapper.selectByPrimaryKey(list.get(0).getBgPicId()).getConfigType());

        SidebarMsgRespDto msg = planService.sidebarMsgs(msgReq(plan.getNum(), ann.getContactId()));
        // sidebarMsgs fills the template: ${nickname} becomes the contact's name, and
        // ${remainReward-1} becomes the prizes left in stage 1. Stage 1 holds two prizes, as the
        // status test shows, and one is received, so 1 is left.
        assertEquals("Ann, join us: 1 left", msg.getContent());
        // The message card links to the plan's default-channel page.
        assertEquals(channelMapper.selectByPlanIdAndChannelId(plan.getId(), -1L).getUrl(), msg.getNews().getLink());

        // not a member of the plan: nothing to show
        info.setWeworkUserNum(other.getNum());
        // After logging in as the other member, who is not one of the plan's users, the same query
        // finds nothing.
        com.syrizo.scrm.common.utils.TestLogin.login(redisTemplate, prefix, info);
        assertTrue(planService.sidebarList(req).isEmpty());
    }

    @Test
    void sidebarBillboardMakesTheCustomersPosterOnceWithItsPrizes() throws Exception {
        FissionPlanDto dto = planDto("poster-" + uid());
        BillboardAvatarDto avatar = dto.getBillboard().get(0).getAvatar();
        // The avatar box is enabled at x 100, y 200, 50 by 50, so on the poster it spans x 100 to
        // 150 and y 200 to 250.
        avatar.setEnable(1);
        avatar.setX(100);
        avatar.setY(200);
        avatar.setW(50);
        avatar.setH(50);
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        // The customer's avatar is an 80 by 80 solid red image, so any pixel drawn from it is red.
        ann.setAvatar(image(Color.RED, 80, 80));
        weworkContactMapper.updateByPrimaryKeySelective(ann);
        FriendFissionSidebarListReqDto list = new FriendFissionSidebarListReqDto();
        list.setName(plan.getName());
        list.setPageDto(new PageDto());
        SidebarBillboardReqDto req = new SidebarBillboardReqDto();
        req.setId(plan.getNum());
        req.setContactId(ann.getContactId());
        // The background id comes from sidebarList, so the poster is drawn on the plan's
        // configured background.
        req.setBgPicId(planService.sidebarList(list).get(0).getBgPicId());

        SidebarBillboardRespDto poster = planService.sidebarBillboard(req);
        assertNotNull(poster.getMediaId());
        BufferedImage img = ImageIO.read(new URL(poster.getBillboardUrl()));
        // The poster is fetched back from its URL and read as an image, which is 200 pixels wide.
        assertEquals(200, img.getWidth());
        // the customer's avatar is drawn where the poster puts it, over the orange background
        Color inAvatar = new Color(img.getRGB(125, 225));
        Color outside = new Color(img.getRGB(125, 150));
        assertTrue(inAvatar.getRed() > 200 && inAvatar.getGreen() < 60, inAvatar.toString());
        assertTrue(outside.getGreen() > 150, outside.toString());
        // Making the poster also creates the customer's join record: level 1, under the logged-in
        // member and default channel -1, holding the poster URL.
        MarketingJoin join = join(plan, ann.getContactId());
        assertEquals(poster.getBillboardUrl(), join.getBgResultUrl());
        assertEquals(1, join.getLevel());
        assertEquals(me.getNum(), join.getWeworkUserNum());
        assertEquals(-1L, join.getChannelId());
        // The contact-way code's state is the join's own num, and its URL ends with the code's
        // config id.
        assertEquals(join.getNum(), join.getQrcodeState());
        assertTrue(join.getQrcodeUrl().endsWith(join.getQrConfigId()), join.getQrcodeUrl());
        List<MarketingReward> prizes = rewards(plan, ann.getContactId());
        // One reward row is created per stage, copying the stage number, its invite count and, for
        // stage 1, its link as the content.
        assertEquals(Arrays.asList(1, 2), prizes.stream().map(MarketingReward::getStage).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2), prizes.stream().map(MarketingReward::getInviteCount).collect(Collectors.toList()));
        assertEquals("http://prize/1", prizes.get(0).getContent());

        // A second call returns the same poster and creates no new rewards, so the count stays at
        // 2.
        SidebarBillboardRespDto again = planService.sidebarBillboard(req);
        assertEquals(poster.getBillboardUrl(), again.getBillboardUrl());
        assertEquals(2, rewards(plan, ann.getContactId()).size());
    }

    @Test
    void checkUpdatePlanStatusEndsThePlanOnceEveryPrizeIsReceived() throws Exception {
        MarketingPlan plan = add(planDto("status-" + uid()));
        // Stage 1 holds two prizes and stage 2 holds one; two received on stage 1 leave the plan
        // running at status 1.
        received(plan, 1, 1);
        received(plan, 1, 1);
        planService.checkUpdatePlanStatus(plan.getId());
        assertEquals(1, planMapper.selectByPrimaryKey(plan.getId()).getStatus());
        received(plan, 2, 1);
        // The last prize, in stage 2, is now received, so the check sets status 2.
        planService.checkUpdatePlanStatus(plan.getId());
        assertEquals(2, planMapper.selectByPrimaryKey(plan.getId()).getStatus());
        // An ended plan is no longer offered for sending, even with no name filter.
        assertFalse(planService.enableSendList(id(null)).stream().anyMatch(p -> p.getId().equals(plan.getNum())));
    }

    @Test
    void aLockedCorpsPosterCarriesACodeOfTheJoinsOwnLink() throws Exception {
        LockCustomer lock = new LockCustomer();
        lock.setBizId(biz.getId());
        lock.setCorpId(corpId);
        lock.setState(1);
        // With a lock row of state 1 stored for this biz and corp, the test expects the poster's
        // QR code to hold the join's short link.
        lockCustomerMapper.insertSelective(lock);
        MarketingPlan plan = add(planDto("locked-" + uid()));
        SidebarBillboardReqDto req = new SidebarBillboardReqDto();
        req.setId(plan.getNum());
        req.setContactId(contact("Ann").getContactId());
        // Passes -1 as the background id instead of an id from sidebarList.
        req.setBgPicId(-1L);
        SidebarBillboardRespDto poster = planService.sidebarBillboard(req);

        BufferedImage img = ImageIO.read(new URL(poster.getBillboardUrl()));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing search more thoroughly; only the top-left 100 by 100 corner is
        // decoded, where the code is expected.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(img.getSubimage(0, 0, 100, 100)))), hints).getText();
        MarketingJoin join = join(plan, req.getContactId());
        // The decoded text is the join num's short URL, which expands to the fissionQrcode page
        // with that num as its id.
        assertEquals(shortUrlService.getShortUlr(join.getNum()), link);
        assertTrue(shortUrlService.getOriginUrl(join.getNum()).endsWith("/fissionQrcode?id=" + join.getNum()));
    }
}
