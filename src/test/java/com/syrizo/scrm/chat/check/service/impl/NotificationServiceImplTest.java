/*
 * Tests NotificationService add, list, enable, modify, delete and its refusals of invalid
 * requests. Before each test a new random user is logged in, whose id also serves as business id,
 * so each test starts with an empty notification list. dto() builds a request the service accepts,
 * and each refusal test changes one field of it; list() reads back the notifications for sender
 * type 1.
 */
package com.syrizo.scrm.chat.check.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.check.dto.req.NotificationDto;
import com.syrizo.scrm.chat.check.dto.req.NotificationEnableDto;
import com.syrizo.scrm.chat.check.dto.req.NotificationListReqDto;
import com.syrizo.scrm.chat.check.dto.resp.NotificationItemResp;
import com.syrizo.scrm.chat.check.service.NotificationService;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

@SpringBootTest(classes = Main.class)
class NotificationServiceImplTest {

    @Autowired
    private NotificationService notificationService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}")
    private String prefix;

    @BeforeEach
    void login() {
        // A fresh random id per test gives each test its own business.
        long id = ThreadLocalRandom.current().nextLong(1, 1_000_000_000L);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(id);
        user.setBizId(id);
        user.setCorpId("corp-" + id);
        // The service calls that follow run as this user, scoped to its business and corp.
        TestLogin.login(redisTemplate, prefix, user);
    }

    private NotificationDto dto() {
        NotificationDto dto = new NotificationDto();
        dto.setTitle("n1");
        dto.setSenderType(1);
        dto.setCheckBehaviors(Collections.singletonList("b1"));
        dto.setChargeNum(Arrays.asList("c1", "c2"));
        return dto;
    }

    private List<NotificationItemResp> list() {
        NotificationListReqDto req = new NotificationListReqDto();
        req.setSenderType(1);
        return notificationService.list(req);
    }

    @Test
    void addEnableModAndDelete() {
        NotificationDto dto = dto();
        // The number returned by add is the id the list reports for the item.
        String num = notificationService.add(dto);

        List<NotificationItemResp> items = list();
        assertEquals(1, items.size());
        NotificationItemResp item = items.get(0);
        assertEquals(num, item.getId());
        // A newly added notification comes back enabled.
        assertEquals(1, item.getIsEnabled());
        assertEquals("b1", item.getCheckBehaviors().get(0).getId());
        assertEquals(2, item.getCharge().size());

        NotificationEnableDto enable = new NotificationEnableDto();
        enable.setId(num);
        enable.setIsEnabled(0);
        notificationService.enabled(enable);
        // Only the enabled flag changed; the item stays in the list.
        assertEquals(0, list().get(0).getIsEnabled());

        dto.setId(num);
        dto.setTitle("n2");
        dto.setCheckBehaviors(Collections.singletonList("b2"));
        // mod replaces the behavior list: afterwards only "b2" remains, not "b1" and "b2".
        notificationService.mod(dto);
        item = list().get(0);
        assertEquals("n2", item.getTitle());
        assertEquals(1, item.getCheckBehaviors().size());
        assertEquals("b2", item.getCheckBehaviors().get(0).getId());

        BaseDto del = new BaseDto();
        del.setId(num);
        notificationService.del(del);
        // After deletion the list for sender type 1 is empty.
        assertTrue(list().isEmpty());
    }

    @Test
    void invalidRequestsAreRefused() {
        NotificationDto noCharge = dto();
        noCharge.setChargeNum(null);
        // A notification with no person in charge is refused.
        assertThrows(IllegalArgumentException.class, () -> notificationService.add(noCharge));
        NotificationDto emptyScope = dto();
        emptyScope.setScope(1);
        // Scope 1 with no scope members set is refused.
        assertThrows(IllegalArgumentException.class, () -> notificationService.add(emptyScope));
        NotificationDto shortWait = dto();
        shortWait.setNotifyType(2);
        shortWait.setWaitTime(4);
        // Notify type 2 with a wait time of 4 is refused; the test accepts any RuntimeException
        // here.
        assertThrows(RuntimeException.class, () -> notificationService.add(shortWait));
        NotificationDto missing = dto();
        missing.setId("no-such");
        // Modifying an id that does not exist is refused.
        assertThrows(IllegalArgumentException.class, () -> notificationService.mod(missing));
        // None of the refused calls left a notification behind.
        assertTrue(list().isEmpty());
    }
}
