/*
 * Drives FriendFissionClientService the way the customer pages call it. Between calls, page()
 * switches the acting user, and each test checks both the returned DTOs and the rows the service
 * wrote. Each test builds its own plan from planDto, so tests share only the corp fixture. The
 * tests cover the landing page's flags, the help path (join, add-friend log, stage rewards, the
 * reminder message and tag rules), link and code prizes, and helps that must not count.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingAddFriendLog;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCodeSub;
import com.syrizo.scrm.dal.marketing.entity.MarketingJoin;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingReward;
import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleLog;
import com.syrizo.scrm.dal.marketing.mapper.MarketingAddFriendLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeSubMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;
import com.syrizo.scrm.friendfission.dto.FissionStageReqDto;
import com.syrizo.scrm.friendfission.dto.resp.FessionInviteStage;
import com.syrizo.scrm.friendfission.dto.resp.FissionBoostRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionInviteInfoRespDto;
import com.syrizo.scrm.friendfission.dto.resp.FissionStageRewardRespDto;
import com.syrizo.scrm.friendfission.dto.resp.InfoRespDto;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/**
 * The plan's pages as the customers see them: the landing page, one's poster, the invites one brought in, the
 * prizes, and the help a visitor gives by coming in through an inviter's poster.
 */
@SpringBootTest(classes = Main.class)
class FriendFissionClientServiceImplTest extends FissionTestSupport {
    @Autowired MarketingQrcodeMapper qrcodeMapper;
    @Autowired MarketingQrcodeService qrcodeService;
    @Autowired MarketingAddFriendLogMapper addFriendLogMapper;
    @Autowired MarketingTagRuleLogMapper tagRuleLogMapper;
    @Autowired MarketingBounsCodeMapper codeMapper;
    @Autowired MarketingBounsCodeSubMapper codeSubMapper;
    @Autowired WeworkTagMapper weworkTagMapper;

    /**
     * The stage prize request: the page num in id, plus the stage asked for.
     */
    static FissionStageReqDto stageReq(String id, int stage) {
        FissionStageReqDto d = new FissionStageReqDto();
        d.setId(id);
        d.setStage(stage);
        return d;
    }

    /** A new set of exchange codes, with no code in it yet. */
    MarketingBounsCode codeSet(String name) {
        // The set gets a unique num, the value a code stage points at through setExchangeCodeId.
        // Codes are added later as sub rows with status 0.
        MarketingBounsCode code = new MarketingBounsCode();
        code.setNum("bc" + uid());
        code.setBizId(biz.getId());
        code.setCorpId(corpId);
        code.setName(name);
        codeMapper.insertSelective(code);
        return code;
    }

    List<JsonNode> messages() throws Exception {
        // Reads, as JSON from the running program at apiUrl, the agent messages sent for this
        // corp; RestTemplate fills {c} with corpId.
        String json = new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", String.class, corpId);
        List<JsonNode> list = new ArrayList<>();
        // Each element of the top-level JSON array becomes one message node.
        new ObjectMapper().readTree(json).forEach(list::add);
        return list;
    }

    @Test
    void infoShowsTheCodeToStrangersAndTheRankToFriends() throws Exception {
        MarketingPlan plan = add(planDto("info-" + uid()));
        // Configures the default channel's QR code first, so the page has a QR URL to show.
        qrcodeService.configQrcode(qrcodeMapper.queryFriendFissionQrcode(plan.getId(), -1L));
        String num = pageNum(plan);

        // With no customer id and no member id, the visitor is a stranger: not a friend, and shown
        // the plan's QR code.
        page(null, null);
        InfoRespDto stranger = fissionClient.info(param(num));
        assertEquals(plan.getName(), stranger.getTitle());
        assertEquals(0, stranger.getIsFriend());
        assertEquals(1, stranger.getIsActive());
        assertEquals(qrcodeMapper.queryFriendFissionQrcode(plan.getId(), -1L).getQrCodeUrl(), stranger.getQrcode());
        assertTrue(stranger.getQrcode().startsWith(apiUrl + "/stub/wework/qrcode/"), stranger.getQrcode());

        // Seen as member "me", the page marks the visitor a member, and the invite info call
        // refuses with the service's fixed BusinessException message.
        page(null, me.getWeworkUserId());
        assertEquals(1, fissionClient.info(param(num)).getIsMember());
        BusinessException e = assertThrows(BusinessException.class, () -> fissionClient.getInviteInfo(param(num)));
        assertEquals("企业成员不可参与活动", e.getMessage());

        WeworkContact ann = contact("Ann");
        page(ann.getContactId(), null);
        // Ann has no join before her poster, so no rank.
        assertNull(fissionClient.info(param(num)).getRank());
        MarketingJoin annJoin = poster(plan, ann);
        WeworkContact bob = contact("Bob");
        // Bob coming in through Ann's poster makes him a friend with a join. The ranks that follow
        // put Ann, with one invite, at 1 and Bob, with none, at 2.
        help(annJoin, bob.getContactId());
        page(bob.getContactId(), null);
        InfoRespDto friend = fissionClient.info(param(num));
        assertEquals(1, friend.getIsFriend());
        assertEquals(2, friend.getRank());
        page(ann.getContactId(), null);
        assertEquals(1, fissionClient.info(param(num)).getRank());

        // past its end: the page tells the plan is over and stores it so
        plan.setEndTime(new Date(System.currentTimeMillis() - 1000));
        planMapper.updateByPrimaryKeySelective(plan);
        assertEquals(0, fissionClient.info(param(num)).getIsActive());
        // Status 2 is written by the info call itself; only endTime was changed here.
        assertEquals(2, planMapper.selectByPrimaryKey(plan.getId()).getStatus());
    }

    @Test
    void aHelpCountsForTheInviterWithItsStagePrizeReminderAndTags() throws Exception {
        // Three tags under a fresh group; the third is deleted on the next line.
        List<String> t = tags("fission-" + uid(), "helper", "star", "gone");
        // a tag deleted since: the rules' other tags are put on, not it
        weworkTagMapper.delWeworkTagByTagId(null, corpId, Arrays.asList(t.get(2)), user.getId());
        FissionPlanDto dto = planDto("help-" + uid());
        dto.setEnableAttachTag(1);
        // The type-2 rule fires at 1 invite with helper and gone; the type-3 rule fires at stage 2
        // with star.
        dto.setAttachTagRules(Arrays.asList(rule(2, 1, null, t.get(0), t.get(2)), rule(3, null, 2, t.get(1))));
        // each poster's code adds one member, drawn from the plan's (here only "me"), who is the inviter's member
        dto.setInviteQrcodeType(2);
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        MarketingJoin annJoin = poster(plan, ann);
        // Ann came from the plan page, not a poster, so she is level 1. Her poster already gave
        // her one reward row per stage of the plan's two.
        assertEquals(1, annJoin.getLevel());
        assertEquals(me.getNum(), annJoin.getWeworkUserNum());
        assertEquals(2, rewards(plan, ann.getContactId()).size());
        page(ann.getContactId(), null);
        // Asking again answers the stored poster URL rather than making a new one.
        assertEquals(annJoin.getBgResultUrl(), fissionClient.getBillBoard(param(pageNum(plan))));
        assertEquals(annJoin.getQrcodeUrl(), fissionClient.qrInfo(param(annJoin.getNum())).getQrcodeUrl());
        // An unknown poster num answers null rather than throwing.
        assertNull(fissionClient.qrInfo(param("no" + uid())));

        WeworkContact bob = contact("Bob");
        help(annJoin, bob.getContactId());
        MarketingJoin bobJoin = join(plan, bob.getContactId());
        // Bob is one level below his inviter, with Ann as parent.
        assertEquals(2, bobJoin.getLevel());
        assertEquals(ann.getContactId(), bobJoin.getPContactId());
        assertFalse(bobJoin.getIsNewCustomer());
        MarketingAddFriendLog probe = new MarketingAddFriendLog();
        probe.setPlanId(plan.getId());
        List<MarketingAddFriendLog> logs = addFriendLogMapper.select(probe);
        // Exactly one add-friend log for the plan, Bob's successful help for Ann.
        assertEquals(1, logs.size());
        assertEquals(bob.getContactId(), logs.get(0).getContactId());
        assertEquals(ann.getContactId(), logs.get(0).getPContactId());
        assertTrue(logs.get(0).getIsSuccess());
        annJoin = join(plan, ann.getContactId());
        assertEquals(1, annJoin.getAddCount());
        // One invite meets stage 1's count of 1, so the reach flags read 1 for stage 1 and 0 for
        // stage 2.
        assertEquals(1, annJoin.getReachStage());
        assertEquals(Arrays.asList(1, 0), rewards(plan, ann.getContactId()).stream().map(MarketingReward::getIsReach)
                .collect(Collectors.toList()));

        List<JsonNode> sent = messages();
        // One reminder goes to "me", Ann's member. Its text carries Ann's nickname, the plan name
        // and the stage finished under the labels checked.
        assertEquals(1, sent.size());
        assertEquals(me.getWeworkUserId(), sent.get(0).path("touser").asText());
        String text = sent.get(0).path("text").path("content").asText();
        assertTrue(text.contains("客户昵称：Ann") && text.contains("活动名称：" + plan.getName()) && text.contains("完成阶梯：1"), text);
        // Only helper is on Ann: gone was deleted, and star's rule needs stage 2.
        assertEquals(Arrays.asList(t.get(0)), remoteTags(me, ann));
        // One tag-rule log, for Ann.
        MarketingTagRuleLog ruleLog = new MarketingTagRuleLog();
        ruleLog.setPlanId(plan.getId());
        assertEquals(Arrays.asList(ann.getContactId()), tagRuleLogMapper.select(ruleLog).stream()
                .map(MarketingTagRuleLog::getContactId).collect(Collectors.toList()));

        // a second help from the same visitor, or one from the inviter herself, counts for nothing
        help(annJoin, bob.getContactId());
        help(annJoin, ann.getContactId());
        // Both helps leave the add count at 1 and add no log.
        assertEquals(1, join(plan, ann.getContactId()).getAddCount());
        assertEquals(1, addFriendLogMapper.select(probe).size());

        // the second help reaches stage 2: its tag is added, the first rule's is not sent again
        help(annJoin, contact("Cy").getContactId());
        assertEquals(2, join(plan, ann.getContactId()).getReachStage());
        // helper and star now, sorted because remoteTags' order is compared sorted.
        assertEquals(t.subList(0, 2).stream().sorted().collect(Collectors.toList()), remoteTags(me, ann));
        // A second tag-rule log and a second reminder, for reaching stage 2.
        assertEquals(2, tagRuleLogMapper.select(ruleLog).size());
        assertEquals(2, messages().size());
    }

    @Test
    void theInviterSeesHerProgressHelpersAndClaimsHerPrizes() throws Exception {
        FissionPlanDto dto = planDto("prize-" + uid());
        MarketingBounsCode code = codeSet("coupons");
        // One unissued code (status 0) in the set; stage 2's single prize will draw it.
        MarketingBounsCodeSub sub = new MarketingBounsCodeSub();
        sub.setCorpId(corpId);
        sub.setCodeId(code.getId());
        sub.setContent("CODE-" + uid());
        sub.setStatus(0);
        codeSubMapper.insertSelective(sub);
        FissionPlanStageDto second = dto.getStages().get(1);
        // Stage 2 becomes a code prize drawn from the set by its num, with the rule text shown
        // beside the code.
        second.setType(2);
        second.setExchangeCodeId(code.getNum());
        second.setExchangeCodeRule("show it at the desk");
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        MarketingJoin annJoin = poster(plan, ann);
        String num = pageNum(plan);

        page(ann.getContactId(), null);
        // Before any help, the count is 0, ${count} is 1 (stage 1 needs 1), and there are no
        // helpers.
        FissionInviteInfoRespDto before = fissionClient.getInviteInfo(param(num));
        assertEquals(0, before.getInviteCount());
        assertEquals("还差1人", before.getCustomerReply());
        assertTrue(fissionClient.getFissionContactList(param(num)).isEmpty());

        WeworkContact bob = contact("Bob");
        help(annJoin, bob.getContactId());
        page(ann.getContactId(), null);
        // After Bob: 1 invite, stage 1 reached, and 1 more needed for stage 2's count of 2, so the
        // reply's count is again 1.
        FissionInviteInfoRespDto info = fissionClient.getInviteInfo(param(num));
        assertEquals(1, info.getInviteCount());
        assertEquals(1, info.getReachStage());
        assertEquals(1, info.getNeedInviteCount());
        assertEquals("还差1人", info.getCustomerReply());
        assertEquals(Arrays.asList(1, 0), info.getStageInfo().stream().map(FessionInviteStage::getIsDone).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Bob"), fissionClient.getFissionContactList(param(num)).stream().map(c -> c.getContactName())
                .collect(Collectors.toList()));
        // The boost list holds one entry, Ann with one join.
        List<FissionBoostRespDto> boost = fissionClient.getFissionBoostList(param(num));
        assertEquals(1, boost.size());
        assertEquals("Ann", boost.get(0).getContactName());
        assertEquals(1, boost.get(0).getJoinCount());

        // Claiming stage 1 answers its link and marks Ann's stage-1 reward received. Stage 1 had 2
        // prizes, so 1 remains.
        FissionStageRewardRespDto link = fissionClient.getStageReward(stageReq(num, 1));
        assertEquals("http://prize/1", link.getUrl());
        MarketingReward stage1 = rewards(plan, ann.getContactId()).get(0);
        assertEquals(1, stage1.getIsReceive());
        assertEquals(1, fissionClient.getInviteInfo(param(num)).getStageInfo().get(0).getRemainCount());
        // the stage's last prize goes to someone else: none left for Bob
        received(plan, 1, 1);
        page(bob.getContactId(), null);
        // Bob asks for stage 1 with no prize left. He gets no URL, and his reward stays
        // unreceived.
        assertNull(fissionClient.getStageReward(stageReq(num, 1)).getUrl());
        assertEquals(0, rewards(plan, bob.getContactId()).get(0).getIsReceive());

        // Cy's help brings Ann to 2 invites and stage 2.
        help(annJoin, contact("Cy").getContactId());
        page(ann.getContactId(), null);
        // The code prize answers the one code and the rule text, stores the code on Ann's reward,
        // and marks the code given (status 1) to Ann.
        FissionStageRewardRespDto coupon = fissionClient.getStageReward(stageReq(num, 2));
        assertEquals(sub.getContent(), coupon.getCode());
        assertEquals("show it at the desk", coupon.getContent());
        assertEquals(sub.getContent(), rewards(plan, ann.getContactId()).get(1).getRewardCode());
        MarketingBounsCodeSub given = codeSubMapper.selectByPrimaryKey(sub.getId());
        assertEquals(1, given.getStatus());
        assertEquals(ann.getContactId(), given.getContactId());
        // asked again: the same code, no other drawn
        assertEquals(sub.getContent(), fissionClient.getStageReward(stageReq(num, 2)).getCode());
        // Stage 2 had one prize, now taken, so none remains.
        assertEquals(0, fissionClient.getInviteInfo(param(num)).getStageInfo().get(1).getRemainCount());
    }

    @Test
    void aCodePrizeWithNoCodeLeftStaysToBeClaimedOnceACodeComes() throws Exception {
        FissionPlanDto dto = planDto("nocode-" + uid());
        MarketingBounsCode code = codeSet("empty");
        // Stage 1 becomes a code prize drawing from a set with no codes.
        FissionPlanStageDto first = dto.getStages().get(0);
        first.setType(2);
        first.setExchangeCodeId(code.getNum());
        first.setExchangeCodeRule("show it at the desk");
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        MarketingJoin annJoin = poster(plan, ann);
        String num = pageNum(plan);
        // Bob's help brings Ann to stage 1.
        help(annJoin, contact("Bob").getContactId());

        page(ann.getContactId(), null);
        // With no code to draw, none is answered, and the reward stays unreceived so it can be
        // claimed again.
        assertNull(fissionClient.getStageReward(stageReq(num, 1)).getCode());
        assertEquals(0, rewards(plan, ann.getContactId()).get(0).getIsReceive());

        MarketingBounsCodeSub sub = new MarketingBounsCodeSub();
        sub.setCorpId(corpId);
        sub.setCodeId(code.getId());
        sub.setContent("CODE-" + uid());
        sub.setStatus(0);
        codeSubMapper.insertSelective(sub);
        // Once a code exists, the same claim draws it and stores it on the reward.
        assertEquals(sub.getContent(), fissionClient.getStageReward(stageReq(num, 1)).getCode());
        assertEquals(sub.getContent(), rewards(plan, ann.getContactId()).get(0).getRewardCode());
    }

    @Test
    void aVisitorWhoIsNoCustomerGivesNoHelp() throws Exception {
        MarketingPlan plan = add(planDto("nohelp-" + uid()));
        MarketingJoin annJoin = poster(plan, contact("Ann"));
        // A visitor with no customer id adds nothing to Ann's count.
        help(annJoin, null);
        assertEquals(0, join(plan, annJoin.getContactId()).getAddCount());
    }

    @Test
    void aPlanForNewCustomersOnlyIgnoresHelpFromKnownOnesAndAnEndedPlanAllHelp() throws Exception {
        FissionPlanDto dto = planDto("new-" + uid());
        // Only new customers count here; Bob shows in the help test as not a new customer, so his
        // help adds nothing.
        dto.setIsLimitNewCustomer(1);
        MarketingPlan plan = add(dto);
        WeworkContact ann = contact("Ann");
        MarketingJoin annJoin = poster(plan, ann);
        help(annJoin, contact("Bob").getContactId());
        assertEquals(0, join(plan, ann.getContactId()).getAddCount());

        // A second plan in which Ann also has a join; it is ended after her poster is made.
        MarketingPlan open = add(planDto("ended-" + uid()));
        MarketingJoin join = poster(open, ann);
        open.setEndTime(new Date(System.currentTimeMillis() - 1000));
        planMapper.updateByPrimaryKeySelective(open);
        // Help into the ended plan adds nothing, and the plan's status is stored as 2.
        help(join, contact("Cy").getContactId());
        assertEquals(0, join(open, ann.getContactId()).getAddCount());
        assertEquals(2, planMapper.selectByPrimaryKey(open.getId()).getStatus());
    }
}
