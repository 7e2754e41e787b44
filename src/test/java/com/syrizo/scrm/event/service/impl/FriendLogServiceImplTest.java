/*
 * Checks the friend log service on one add and one delete. It checks that the add is logged only
 * once, with the customer's name and tags. It then checks that the customer centre store got an
 * add event and a delete event, in that order.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.service.FriendLogService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class FriendLogServiceImplTest extends EventTestSupport {
    @Autowired FriendLogService friendLogService;
    @Autowired WeworkContactLogMapper logMapper;

    @Test
    void addAndDeleteAreLoggedOnceAndSentToTheCustomerCentre() {
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        // Two tags are stored for the relation so the log row and the add event carry them.
        dbTag(me, c, "tagA");
        dbTag(me, c, "tagB");
        ReplyContext ctx = addedMe(c.getContactId());
        // Drops the milliseconds, e.g. 1700000000123 ms becomes 1700000000000.
        ctx.setTimestamp(new Date(System.currentTimeMillis() / 1000 * 1000));
        // isExist() is false before the add and true after it, so a second add on the same context
        // would be detected.
        assertFalse(friendLogService.isExist());
        friendLogService.onAddExternalContact();
        assertTrue(friendLogService.isExist());
        friendLogService.onDelExternalContact();

        WeworkContactLog probe = new WeworkContactLog();
        probe.setCorpId(corpId);
        probe.setContactId(c.getContactId());
        List<WeworkContactLog> logs = logMapper.select(probe);
        assertEquals(2, logs.size());
        // The add row is picked by isDeleted 0, because the order of the select is not fixed.
        WeworkContactLog added = logs.get(0).getIsDeleted() == 0 ? logs.get(0) : logs.get(1);
        assertEquals("Li Lei", added.getName());
        // The log keeps tag ids joined with ";".
        assertEquals("tagA;tagB", added.getWeworkTagIds());
        List<CustomerEventReq> events = new ArrayList<>();
        // Only CustomerEventReq entries of the customer's events are kept, in the order the store
        // holds them.
        store.existing(biz.getId(), c.getCustomerNum()).getEvents().stream()
                .filter(e -> e instanceof CustomerEventReq).forEach(e -> events.add((CustomerEventReq) e));
        assertEquals(Arrays.asList("add_contact", "del_contact"), events.stream().map(CustomerEventReq::getEventType).collect(Collectors.toList()));
        assertEquals(Arrays.asList("tagA", "tagB"), events.get(0).getEventData().getWeworkTagIds());
    }
}
