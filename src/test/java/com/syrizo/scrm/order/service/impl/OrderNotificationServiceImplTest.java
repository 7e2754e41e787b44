/*
 * Tests the overdue unpaid-order reminder. Orders go into a per-business Redis sorted set with
 * their order time, and the reminder setting is turned on with a two-minute delay. One run of
 * startTask then settles every queued order. An order past the delay whose order carries a
 * customer string gets a QyRemind row of biz type 3 and leaves the set. An order with no customer
 * string, or whose meeting does not exist, leaves the set with no reminder. An order not yet due
 * stays queued.
 */
package com.syrizo.scrm.order.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.NotificationSettingService;
import com.syrizo.scrm.common.service.dto.NotificationConfigDto;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.order.service.OrderNotificationService;
import com.syrizo.scrm.order.service.OrderTestSupport;
import java.util.Collections;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** OrderNotificationServiceImpl: unpaid orders wait per business; once past the delay their inviter gets a reminder. */
@SpringBootTest(classes = Main.class)
class OrderNotificationServiceImplTest extends OrderTestSupport {
    /**
     * Read directly so the tests can see which order ids are still members of the service's sorted
     * set; a null score means the id is gone.
     */
    @Autowired RedisTemplate<String, String> orderSets;
    @Autowired OrderNotificationService service;
    @Autowired NotificationSettingService settings;
    @Autowired QyRemindMapper remindMapper;

    /** The overdue-order reminder is on, two minutes after ordering. */
    void remindAfterTwoMinutes() {
        NotificationConfigDto config = new NotificationConfigDto();
        config.setOpen(1);
        config.setType(1);
        config.setDelay(2);
        // Only one setting is written: type 1 is the overdue-order reminder, and the delay of 2
        // matches the "2分钟" in the expected reminder text.
        settings.setConfig(Collections.singletonList(config));
    }

    /**
     * Looks up the reminder for one order by business and order id; returns null when the run
     * wrote none for it.
     */
    QyRemind remindOf(String orderId) {
        QyRemind probe = new QyRemind();
        probe.setBizId(me.getBizId());
        probe.setFkIdStr(orderId);
        return remindMapper.selectOne(probe);
    }

    @Test
    void overdueUnpaidOrderRemindsItsInviter() throws Exception {
        login();
        member();
        Meeting meeting = meeting("Winter live");
        ShopOrder due = order("13800003333");
        // This order gets a customer string built from the meeting and invite number "n"+uid, so
        // the run can trace it back to an inviter.
        index(due, sku("p" + uid, "Chess course"), ext(meeting.getId(), customerStr(meeting.getId(), "n" + uid)));
        ShopOrder noInviter = order("13800003334");
        index(noInviter, sku("q" + uid, "Go course"), ext(meeting.getId(), null));
        ShopOrder fresh = order("13800003335");
        index(fresh, sku("r" + uid, "Go course"), ext(meeting.getId(), customerStr(meeting.getId(), "n" + uid)));
        // 180_000 ms is three minutes, one minute past the two-minute delay; the fresh order is
        // stamped now, so it is zero minutes old and not yet due.
        Date threeMinutesAgo = new Date(System.currentTimeMillis() - 180_000);
        service.addOrder(me.getBizId(), threeMinutesAgo, due.getOrderId());
        service.addOrder(me.getBizId(), threeMinutesAgo, noInviter.getOrderId());
        service.addOrder(me.getBizId(), new Date(), fresh.getOrderId());
        remindAfterTwoMinutes();

        // The assertions follow at once, so they rely on startTask having finished its pass over
        // the set before it returns.
        service.startTask();

        QyRemind remind = remindOf(due.getOrderId());
        assertEquals(3, remind.getBizType());
        // The text is built from the customer name and phone, the order id, the product name and
        // the configured delay in minutes.
        assertEquals("客户Han Meimei(13800003333)的订单" + due.getOrderId() + "：Chess course已超过2分钟未支付", remind.getContent());
        assertNull(remindOf(noInviter.getOrderId()));
        assertNull(remindOf(fresh.getOrderId()));
        // The set's key is this fixed prefix followed by the business id, so each business has its
        // own queue.
        String key = "OVERTIME_LIMIT_PREFIX_OVERTIME_ORDER_" + me.getBizId();
        assertNull(orderSets.opsForZSet().score(key, due.getOrderId()));
        // Without a customer string no inviter can ever be found, so the order is dropped; one not yet due stays.
        assertNull(orderSets.opsForZSet().score(key, noInviter.getOrderId()));
        assertNotNull(orderSets.opsForZSet().score(key, fresh.getOrderId()));
        // Cleanup; removing noInviter, which the run already dropped, must not fail.
        service.removeByOrderId(me.getBizId(), fresh.getOrderId());
        service.removeByOrderId(me.getBizId(), noInviter.getOrderId());
        assertNull(orderSets.opsForZSet().score(key, fresh.getOrderId()));
    }

    @Test
    void anOrderOfAMeetingThatIsGoneIsDropped() throws Exception {
        login();
        member();
        // The current time in milliseconds is used as an id that no meeting row is expected to
        // carry.
        long goneMeetingId = System.currentTimeMillis();
        ShopOrder lost = order("13800003336");
        index(lost, sku("s" + uid, "Go course"), ext(goneMeetingId, customerStr(goneMeetingId, "n" + uid)));
        // Three minutes old and so past the delay; only the missing meeting can keep a reminder
        // from being written.
        service.addOrder(me.getBizId(), new Date(System.currentTimeMillis() - 180_000), lost.getOrderId());
        remindAfterTwoMinutes();

        service.startTask();

        assertNull(remindOf(lost.getOrderId()));
        assertNull(orderSets.opsForZSet().score("OVERTIME_LIMIT_PREFIX_OVERTIME_ORDER_" + me.getBizId(), lost.getOrderId()));
    }
}
