/*
 * Tests that a plan group's tags follow edits of the plan. Adding a plan tagged a and b stores
 * those two ids, and editing the group to b and c leaves exactly b and c. stored reads the ids
 * through queryMarketingPlanGroupTag and sorts them, so the store's order doesn't matter.
 * getPlanGroupTag is checked to resolve the kept ids to the names b and c.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupTag;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.service.MarketingTagService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The tags a plan group puts on the friends it adds: kept in step with the edited plan. */
@SpringBootTest(classes = Main.class)
class MarketingTagServiceImpTest extends MarketingTestSupport {
    @Autowired MarketingTagService tagService;

    List<String> stored(MarketingPlan plan, Long groupId) {
        return tagService.queryMarketingPlanGroupTag(biz.getId(), corpId, plan.getId(), groupId).stream()
                .map(MarketingPlanGroupTag::getTagId).sorted().collect(Collectors.toList());
    }

    @Test
    void editingTheGroupAddsAndDropsItsTags() {
        List<String> t = tags("grp-" + uid(), "a", "b", "c");
        MarketingPlanDto dto = planDto("tags-" + uid(), t.get(0), t.get(1));
        MarketingPlan plan = add(dto);
        // The group id is read from the plan's first member row.
        Long groupId = groupUsers(plan).get(0).getPlanGroupId();
        assertEquals(Arrays.asList(t.get(0), t.get(1)).stream().sorted().collect(Collectors.toList()), stored(plan, groupId));
        dto.getGroups().get(0).setWeworkTagIds(new ArrayList<>(Arrays.asList(t.get(1), t.get(2))));
        dto.getGroups().get(0).setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum(), other.getNum())));
        // Tag a should be dropped, b kept and c added.
        planService.editMarketingPlan(dto);
        assertEquals(Arrays.asList(t.get(1), t.get(2)).stream().sorted().collect(Collectors.toList()), stored(plan, groupId));
        assertEquals(Arrays.asList("b", "c"), tagService.getPlanGroupTag(plan.getId(), groupId).stream().map(x -> x.getName()).sorted()
                .collect(Collectors.toList()));
    }
}
