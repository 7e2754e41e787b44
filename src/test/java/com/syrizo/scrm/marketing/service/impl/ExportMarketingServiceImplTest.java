/*
 * Runs the two channel-plan export types through the shared export helpers and reads the produced
 * rows. Type 8 writes one row per plan link with the plan name, channel name, QR code and URL, and
 * fails with no file when the ids list is empty. Type 9 writes one row per friend added through a
 * plan, with contact, mobile, tag, member, channel and relation status. Both take a JSON parameter
 * whose "ids" are plan numbers.
 */
package com.syrizo.scrm.marketing.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The channel plan exports (types 8 and 9): the plans' links with their QR codes, and the friends they added. */
@SpringBootTest(classes = Main.class)
class ExportMarketingServiceImplTest extends MarketingTestSupport {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;

    @Test
    void planExportHasARowALinkWithItsQrCode() throws Exception {
        Channel c = channel("shop");
        MarketingPlanDto dto = planDto("exp-" + uid());
        dto.setChannelIds(new ArrayList<>(Arrays.asList(c.getNum())));
        MarketingPlan plan = add(dto);
        MarketingPlan second = add(planDto("exp2-" + uid()));
        // Type 8 with both plans' numbers; rows(task) reads the file the task produced.
        ExportTask task = export(exportSupport, taskMapper, 8, "{\"ids\":[\"" + plan.getNum() + "\",\"" + second.getNum() + "\"]}");
        List<List<String>> rows = rows(task);
        // The first row is the header, four columns.
        assertEquals(Arrays.asList("渠道活码名称", "渠道名称", "二维码", "渠道链接"), rows.get(0));
        // Columns 0, 1 and 3 are joined, skipping the QR code in column 2, and sorted so row order
        // does not matter.
        List<String> lines = rows.subList(1, rows.size()).stream().map(r -> r.get(0) + "|" + r.get(1) + "|" + r.get(3))
                .sorted().collect(Collectors.toList());
        // The plan without a channel shows "null" as its channel and uses its link for channel -1.
        assertEquals(Arrays.asList(plan.getName() + "|shop|" + link(plan, c.getId()).getUrl(),
                second.getName() + "|null|" + link(second, -1L).getUrl()), lines);
        // no plans given: the task fails
        assertTrue(export(exportSupport, taskMapper, 8, "{\"ids\":[]}").getFilePath() == null);
    }

    @Test
    void addFriendExportHasARowAFriend() throws Exception {
        Channel c = channel("fair");
        MarketingPlanDto dto = planDto("expf-" + uid());
        dto.setChannelIds(new ArrayList<>(Arrays.asList(c.getNum())));
        MarketingPlan plan = add(dto);
        WeworkContact lily = contact("Lily");
        relate(me, lily, new Date());
        remarkMobile(me, lily, "13800001111", 0);
        dbTag(me, lily, tags("grp-" + uid(), "hot").get(0));
        // Lily is recorded as added through the plan's channel by me.
        added(plan, c.getId(), me, lily.getContactId());
        WeworkContact tom = contact("Tom");
        // Tom's relation is soft-deleted, so his row must show a different status text.
        WeworkContactRelation gone = relate(other, tom, new Date());
        gone.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(gone);
        added(plan, -1L, other, tom.getContactId());
        ExportTask task = export(exportSupport, taskMapper, 9, "{\"ids\":[\"" + plan.getNum() + "\"]}");
        List<List<String>> rows = rows(task);
        // A header row plus one row per added friend.
        assertEquals(3, rows.size());
        assertEquals("渠道活码名称", rows.get(0).get(0));
        List<String> row = rows.stream().filter(r -> "Lily".equals(r.get(1))).findFirst().get();
        // Columns 0 to 6: plan name, contact name, mobile from the remark, contact id, tag name,
        // member name, channel name.
        assertEquals(Arrays.asList(plan.getName(), "Lily", "13800001111", lily.getContactId(), "hot", "me", "fair"), row.subList(0, 7));
        assertEquals("正常", row.get(8));
        row = rows.stream().filter(r -> "Tom".equals(r.get(1))).findFirst().get();
        // Tom was added with channel -1, so his channel cell is null, and column 8 shows the other
        // status text.
        assertEquals(Arrays.asList("other", null, "已删除"), Arrays.asList(row.get(5), row.get(6), row.get(8)));
    }
}
