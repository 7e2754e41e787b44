/*
 * Spring Boot integration test for a fission plan's stage service. It saves a new stage list over
 * a plan's existing stages, then reads the stages back with the number of prizes each has left.
 * The list mixes link stages with an exchange-code stage backed by a MarketingBounsCode row, and
 * received prizes are recorded through the shared helper.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingRewardStage;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingRewardStageMapper;
import com.syrizo.scrm.friendfission.dto.FissionPlanStageDto;
import com.syrizo.scrm.friendfission.service.FissionStageService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A plan's prize stages: a link or a set of exchange codes, and how many prizes each has left. */
@SpringBootTest(classes = Main.class)
class FissionStageServiceImplTest extends FissionTestSupport {
    @Autowired FissionStageService stageService;
    @Autowired MarketingBounsCodeMapper codeMapper;
    @Autowired MarketingRewardStageMapper stageMapper;

    @Test
    void saveStoresCodeStagesAndGetListCountsThePrizesLeft() throws Exception {
        MarketingPlan plan = add(planDto("stage-" + uid()));
        MarketingBounsCode code = new MarketingBounsCode();
        code.setNum("bc" + uid());
        code.setBizId(biz.getId());
        code.setCorpId(corpId);
        code.setName("coupons");
        // The exchange-code row is inserted directly; the stage DTO refers to it by its num, but
        // the stored stage refers to it by row id.
        codeMapper.insertSelective(code);
        FissionPlanStageDto third = stage(3, 4, 5, null);
        // Type 2 is set along with the exchange-code fields; this stage carries no link.
        third.setType(2);
        third.setExchangeCodeId(code.getNum());
        third.setExchangeCodeRule("show it at the desk");
        List<Long> old = stageService.getList(corpId, plan.getId()).stream().map(FissionPlanStageDto::getId)
                .collect(Collectors.toList());
        // a new plan's list replaces whatever the plan had
        stageService.save(plan.getId(), Arrays.asList(stage(1, 1, 2, "http://prize/1"), stage(2, 2, 1, "http://prize/2"), third), true);
        List<MarketingRewardStage> live = stageMapper.queryFissionStages(corpId, plan.getId(), 0);
        assertEquals(3, live.size());
        // None of the returned stages carries an old id, so with true the old rows were replaced
        // rather than updated.
        assertTrue(live.stream().noneMatch(s -> old.contains(s.getId())));
        MarketingRewardStage stored = live.get(2);
        // The DTO's code num is stored as the code's row id, and the exchange rule is stored in
        // the content column.
        assertEquals(code.getId(), stored.getExchangeCodeId());
        assertEquals("show it at the desk", stored.getContent());

        // stage 1 has 2 prizes: 3 received (more than it has) and 1 reached only
        for (int i = 0; i < 3; i++) {
            received(plan, 1, 1);
        }
        // A 0 records a stage reached without its prize received; as stage 2 shows, it does not
        // lower the remaining count.
        received(plan, 1, 0);
        received(plan, 2, 0);
        List<FissionPlanStageDto> list = stageService.getList(corpId, plan.getId());
        assertEquals(Arrays.asList(1, 2, 3), list.stream().map(FissionPlanStageDto::getStage).collect(Collectors.toList()));
        // Remaining is the prizes minus those received, never below zero. Stage 1 has 2 prizes
        // with 3 received, giving 0; stage 2 has 1 prize with none received, giving 1; stage 3
        // keeps all 5.
        assertEquals(Arrays.asList(0, 1, 5), list.stream().map(FissionPlanStageDto::getRemainRewardCount).collect(Collectors.toList()));
        // Reading back turns the row id into the code's num again, adds the code's name, and takes
        // the rule from the content column.
        assertEquals(code.getNum(), list.get(2).getExchangeCodeId());
        assertEquals("coupons", list.get(2).getExchangeCodeName());
        assertEquals("show it at the desk", list.get(2).getExchangeCodeRule());
        assertEquals("http://prize/2", list.get(1).getRedirectUrl());
    }
}
