/*
 * Checks that saving a plan group's alternative members a second time diffs against the stored
 * rows. A member in both lists keeps its row id, a dropped one is marked deleted, and a new one is
 * added. The list reads back in save order, with nickname and avatar taken from the member's
 * WeworkUser, and saving null empties it.
 */
package com.syrizo.scrm.regionplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.region.entity.RegionPlanAlternativeUser;
import com.syrizo.scrm.dal.region.mapper.RegionPlanAlternativeUserMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.regionplan.service.AlternativeUserService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** AlternativeUserServiceImpl: a plan group's spare members, saved as a diff of the stored ones. */
@SpringBootTest(classes = Main.class)
class AlternativeUserServiceImplTest extends RegionPlanTestSupport {
    @Autowired AlternativeUserService alternativeUserService;
    @Autowired RegionPlanAlternativeUserMapper alternativeUserMapper;

    @Test
    void saveKeepsStoredMembersAddsNewOnesAndDeletesTheRest() {
        // nanoTime gives a plan id unlikely to clash with earlier runs on the shared database; no
        // plan row is made for it.
        long planId = System.nanoTime();
        String a = member(null);
        String b = member(null);
        String c = member(null);
        alternativeUserService.saveAlternativeUser(planId, 1L, Arrays.asList(a, b));
        // b's row is captured before the second save so the test can prove it was kept, not
        // deleted and inserted again.
        RegionPlanAlternativeUser kept = alternativeUserMapper.select(row(b)).get(0);
        alternativeUserService.saveAlternativeUser(planId, 1L, Arrays.asList(b, c));

        List<WeworkUserDto> got = alternativeUserService.getAlternativeUserList(corpId, planId, 1L);
        assertEquals(Arrays.asList(b, c), got.stream().map(WeworkUserDto::getId).collect(Collectors.toList()));
        assertEquals(Arrays.asList("member " + b, "http://avatar/" + b), Arrays.asList(got.get(0).getNickname(), got.get(0).getAvatar()));
        assertEquals(Arrays.asList(kept.getId()), alternativeUserMapper.select(row(b)).stream().map(RegionPlanAlternativeUser::getId).collect(Collectors.toList()));
        // a is left out of the second list, so its row stays but now has isDeleted 1.
        assertEquals(1, alternativeUserMapper.select(row(a)).get(0).getIsDeleted());

        alternativeUserService.saveAlternativeUser(planId, 1L, null);
        assertTrue(alternativeUserService.getAlternativeUserList(corpId, planId, 1L).isEmpty());
    }

    RegionPlanAlternativeUser row(String num) {
        // Matches rows by corp and member num only; plan and group stay unset, which is enough
        // because each member here is made fresh.
        RegionPlanAlternativeUser q = new RegionPlanAlternativeUser();
        q.setCorpId(corpId);
        q.setWeworkUserNum(num);
        return q;
    }
}
