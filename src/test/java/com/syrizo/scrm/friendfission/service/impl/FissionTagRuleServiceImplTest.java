/*
 * Checks FissionTagRuleService against a plan made through the shared add(). The plan's two tag
 * rules are read back with getTagRules in the order they were given. save is then called twice
 * with one edited rule. The first save shows that a rule sent with its id keeps that id and takes
 * the new invite count and tags, while a rule left out is dropped. The second save shows, through
 * the mapper's item rows, that a tag put back on the rule revives its old row.
 */
package com.syrizo.scrm.friendfission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingTagRuleItem;
import com.syrizo.scrm.dal.marketing.mapper.MarketingTagRuleItemMapper;
import com.syrizo.scrm.friendfission.dto.FissionAttachTagRuleDto;
import com.syrizo.scrm.friendfission.dto.FissionPlanDto;
import com.syrizo.scrm.friendfission.service.FissionTagRuleService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The tags a plan puts on its inviters, by invite count or by stage reached. */
@SpringBootTest(classes = Main.class)
class FissionTagRuleServiceImplTest extends FissionTestSupport {
    @Autowired FissionTagRuleService tagRuleService;
    @Autowired MarketingTagRuleItemMapper itemMapper;

    /**
     * Renders each tag as group/name in the order getTags gives, so a list assert also checks tag
     * order; group g with tag one gives g/one.
     */
    static List<String> tagNames(FissionAttachTagRuleDto rule) {
        return rule.getTags().stream().map(t -> t.getGroupName() + "/" + t.getTagName()).collect(Collectors.toList());
    }

    @Test
    void saveKeepsRulesByIdMovesTheirTagsAndDropsTheOthers() throws Exception {
        // A fresh group name per run keeps these tags apart from tags made by earlier runs in the
        // same corp.
        String group = "fission-" + uid();
        List<String> t = tags(group, "one", "two", "three");
        FissionPlanDto dto = planDto("tags-" + uid());
        dto.setEnableAttachTag(1);
        // The type-2 rule carries an invite count of 1 and no stage; the type-3 rule carries stage
        // 2 and no invite count. Tag ids are passed in t's order, which is the order the asserts
        // below expect back.
        dto.setAttachTagRules(Arrays.asList(rule(2, 1, null, t.get(0), t.get(1)), rule(3, null, 2, t.get(2))));
        MarketingPlan plan = add(dto);

        List<FissionAttachTagRuleDto> rules = tagRuleService.getTagRules(corpId, plan.getId());
        // Rules come back in the order they were saved, so index 0 is the invite-count rule and
        // index 1 the stage rule.
        assertEquals(Arrays.asList(2, 3), rules.stream().map(FissionAttachTagRuleDto::getType).collect(Collectors.toList()));
        assertEquals(1, rules.get(0).getInviteCount());
        assertNull(rules.get(0).getStage());
        assertEquals(2, rules.get(1).getStage());
        assertEquals(Arrays.asList(group + "/one", group + "/two"), tagNames(rules.get(0)));
        assertEquals(Arrays.asList(group + "/three"), tagNames(rules.get(1)));

        // Reusing the first rule's id makes save update that rule rather than add one: its invite
        // count goes from 1 to 3 and its tags from one,two to two,three.
        FissionAttachTagRuleDto kept = rule(2, 3, null, t.get(1), t.get(2));
        kept.setId(rules.get(0).getId());
        tagRuleService.save(plan.getId(), Arrays.asList(kept), false);
        rules = tagRuleService.getTagRules(corpId, plan.getId());
        // The type-3 rule, left out of the saved list, is gone.
        assertEquals(1, rules.size());
        assertEquals(kept.getId(), rules.get(0).getId());
        assertEquals(3, rules.get(0).getInviteCount());
        assertEquals(Arrays.asList(group + "/two", group + "/three"), tagNames(rules.get(0)));

        // a tag taken off and put back again gets its old row back
        kept.setTagIds(Arrays.asList(t.get(0)));
        tagRuleService.save(plan.getId(), Arrays.asList(kept), false);
        assertEquals(Arrays.asList(group + "/one"), tagNames(tagRuleService.getTagRules(corpId, plan.getId()).get(0)));
        // Reads every item row of the rule, deleted ones included, as the isDeleted values
        // asserted below show.
        List<MarketingTagRuleItem> items = itemMapper.queryTagRuleItems(corpId, plan.getId(), kept.getId(), null);
        // Three rows for the three tags the rule ever had. Tag one's row is revived with isDeleted
        // 0, and two and three are marked 1. The count of three shows that no fourth row was made
        // when one was put back.
        assertEquals(Arrays.asList(t.get(0), t.get(1), t.get(2)), items.stream().map(MarketingTagRuleItem::getTagId)
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList(0, 1, 1), items.stream().map(MarketingTagRuleItem::getIsDeleted).collect(Collectors.toList()));
    }
}
