/*
 * Integration tests that run the notice service inside the full Spring context against real
 * mappers, Redis and Kafka. Before each test, setUp inserts a business customer under a random
 * corp id, stores a login session in Redis and lets init create the default notice configs. The
 * tests read the configs back keyed by notice type, change them through edit, and check the stored
 * week rows and the validation errors. The task test then adds a follow record and a paid order,
 * runs startTask, reads the Kafka topic until its own member name shows up, and counts notice log
 * rows to see which notices are sent again.
 */
package com.syrizo.scrm.wework.weworkuser.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSubmitReq;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;
import cn.mirevo.customer.center.service.OrderCenterService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkNotifyLog;
import com.syrizo.scrm.dal.wework.entity.WeworkNotifyWeekDetail;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyLogMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkNotifyWeekDetailMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.contact.dto.KeyName;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkNotifyDto;
import com.syrizo.scrm.wework.weworkuser.service.WeworkNotifyService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The corp's notice settings (deal and daily sales notices, lead notices) and the task that sends them to Kafka. */
@SpringBootTest(classes = Main.class)
class WeworkNotifyServiceImplTest {
    @Autowired WeworkNotifyService weworkNotifyService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired UserMapper userMapper;
    @Autowired RoleMapper roleMapper;
    @Autowired UserRoleMapper userRoleMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired WeworkNotifyWeekDetailMapper weekDetailMapper;
    @Autowired WeworkNotifyLogMapper notifyLogMapper;
    @Autowired CcCustomerFollowRecordService followRecordService;
    @Autowired CcCustomerOrderService orderService;
    @Autowired OrderCenterService orderCenterService;
    @Autowired CcCustomerPayRecordService payRecordService;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Key prefix that TestLogin uses to store the session; bootstrap and topic are what readUntil
     * consumes.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.wework.notify}") String topic;

    /**
     * Twelve random hex characters; JUnit makes a new instance for each test method, so every test
     * gets its own corp id and names and never matches rows from earlier runs.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwnt" + uid;
    /**
     * Filled in setUp from the inserted row, so insertSelective must write the generated key back
     * into the entity.
     */
    Long bizId;
    /**
     * Set only by admin, and later used as the owner of the manual order.
     */
    Long userId;

    @BeforeEach
    void setUp() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId(corpId);
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        bizId = b.getId();
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(-1L);
        info.setBizId(bizId);
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
        // Creates the default configs once per test; the first test calls init again to show a
        // second call adds nothing.
        weworkNotifyService.init(bizId, corpId);
    }

    /**
     * Collectors.toMap throws on a duplicate key, so two configs of the same type make this helper
     * fail the test.
     */
    Map<Integer, WeworkNotifyDto> byType() {
        return weworkNotifyService.queryList(new WeworkNotifyDto()).stream().collect(Collectors.toMap(WeworkNotifyDto::getNotifyType, x -> x));
    }

    /**
     * Only the key is set; name stays null, and the service fills it in when it reads the config
     * back.
     */
    static <T extends java.io.Serializable> KeyName<T> key(T key) {
        KeyName<T> k = new KeyName<>();
        k.setKey(key);
        return k;
    }

    /**
     * Changes the given dto in place and returns it, with each weekday number wrapped as a KeyName
     * key.
     */
    WeworkNotifyDto edit(WeworkNotifyDto dto, List<String> times, Integer... weekdays) {
        dto.setWhichTimes(times);
        dto.setWhichWeekdays(Arrays.stream(weekdays).map(WeworkNotifyServiceImplTest::key).collect(Collectors.toList()));
        return dto;
    }

    @Test
    void initMakesFourDailyConfigsThatEditChanges() {
        weworkNotifyService.init(bizId, corpId);
        Map<Integer, WeworkNotifyDto> list = byType();
        assertEquals(4, list.size(), "init twice makes them once");
        // Defaults as the assertions fix them: type 1 at 17:00, type 2 sent to "-1", type 3 over
        // the window 08:00 to 22:30, type 4 sent to "all".
        assertEquals(Collections.singletonList("17:00"), list.get(1).getWhichTimes());
        assertEquals("-1", list.get(2).getUserInfo().get(0).getKey());
        assertEquals(Arrays.asList("08:00", "22:30"), list.get(3).getWhichTimes());
        assertEquals("all", list.get(4).getUserInfo().get(0).getKey());
        assertEquals(7, list.get(1).getWhichWeekdays().size());
        assertEquals("周一", list.get(1).getWhichWeekdays().get(0).getName());

        // The department must exist before the edit, because its name is read back from this row.
        Organization org = new Organization();
        org.setBizId(bizId);
        org.setCorpId(corpId);
        org.setNum("org" + uid);
        org.setName("销售部");
        org.setIsDeleted(0);
        organizationMapper.insertSelective(org);
        // every config goes to the department only: no member is named anywhere
        for (WeworkNotifyDto dto : list.values()) {
            dto.setBizId(bizId);
            dto.setUserInfo(Collections.emptyList());
            dto.setDepInfo(Collections.singletonList(key(org.getNum())));
            // Only the type 2 config gets new times and weekdays (18:30 on keys 1 and 3); the
            // others are saved unchanged apart from their recipients.
            weworkNotifyService.edit(dto.getNotifyType() == 2 ? edit(dto, Collections.singletonList("18:30"), 1, 3) : dto);
        }
        list = byType();
        assertEquals(Collections.singletonList("18:30"), list.get(2).getWhichTimes());
        // Sorted so that the check does not depend on the order in which the weekdays come back.
        assertEquals(Arrays.asList(1, 3), list.get(2).getWhichWeekdays().stream().map(KeyName::getKey).sorted().collect(Collectors.toList()));
        WeworkNotifyWeekDetail detail = new WeworkNotifyWeekDetail();
        detail.setNotifyId(list.get(2).getId());
        // Exactly two week rows are linked to the config after the edit, one for each chosen
        // weekday.
        assertEquals(2, weekDetailMapper.select(detail).size());
        assertTrue(list.get(2).getUserInfo().isEmpty());
        assertEquals("销售部", list.get(2).getDepInfo().get(0).getName());

        // Type 3 keeps its times as a start and an end, which is what the three rejected edits
        // below test.
        WeworkNotifyDto leads = list.get(3);
        leads.setBizId(bizId);
        // A single time is not a period, so edit throws.
        assertThrows(IllegalArgumentException.class, () -> weworkNotifyService.edit(edit(leads, Collections.singletonList("08:00"), 1)),
                "a lead notice needs a period");
        // An end time earlier than the start time is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> weworkNotifyService.edit(edit(leads, Arrays.asList("22:30", "08:00"), 1)));
        // With a valid period, an id that matches no config of this biz is still rejected.
        leads.setId(-1L);
        assertThrows(IllegalArgumentException.class, () -> weworkNotifyService.edit(edit(leads, Arrays.asList("08:00", "22:30"), 1)),
                "no such config of the biz");
    }

    /** A member of the biz whose account has the admin role (type 1). */
    WeworkUser admin(String name) {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        // Both the num and the wework user id carry uid, so they differ from those of every other
        // run.
        w.setNum("n" + uid);
        w.setWeworkUserId("w" + uid);
        w.setName(name);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName(name);
        // The account is tied to the member only through the wework user id.
        u.setWeworkUserId(w.getWeworkUserId());
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        userId = u.getId();
        Role r = new Role();
        r.setBizId(bizId);
        r.setType(1);
        r.setIsDeleted(0);
        roleMapper.insertSelective(r);
        // The role counts for the account only through this link row.
        UserRole ur = new UserRole();
        ur.setBizId(bizId);
        ur.setUserId(u.getId());
        ur.setRoleId(r.getId());
        ur.setIsDeleted(0);
        userRoleMapper.insertSelective(ur);
        return w;
    }

    /**
     * Counts log rows for this biz and type; each send of a notice is expected to add one.
     */
    long logs(int type) {
        WeworkNotifyLog l = new WeworkNotifyLog();
        l.setBizId(bizId);
        l.setNotifyType(type);
        return notifyLogMapper.select(l).size();
    }

    @Test
    void taskSendsTheDueNoticesOnceADeal() {
        // A unique name lets readUntil pick this run's message out of everything else on the
        // shared topic.
        String name = "销售" + uid;
        WeworkUser w = admin(name);
        // both notices are due: a minute a little before now, today's weekday
        String due = DateUtil.dateToDateString(DateUtil.getDateAddMin(new Date(), -2), "HH:mm");
        for (WeworkNotifyDto dto : byType().values()) {
            // Only the deal notice (1) and the daily notice (2) are made due; types 3 and 4 keep
            // their defaults.
            if (dto.getNotifyType() <= 2) {
                dto.setBizId(bizId);
                weworkNotifyService.edit(edit(dto, Collections.singletonList(due), DateUtil.getTodayOfWeek()));
            }
        }
        // One follow record by the admin member; the daily report expects one followed customer,
        // one order and zero new customers.
        FollowReq follow = new FollowReq();
        follow.setBizId(bizId);
        follow.setCustomerNum("C" + uid);
        follow.setWeworkUserNum(w.getNum());
        follow.setFollowTime(new Date());
        followRecordService.add(follow);
        OrderReq order = new OrderReq();
        order.setBizId(bizId);
        order.setOrderNo("NO" + uid);
        order.setUserId(userId);
        order.setCustomerName("王五");
        // The order and payment amounts are 1,280,000, which the deal notice shows as ¥128.00, so
        // the amount is divided by 10,000 for display.
        order.setOrderAmount(1_280_000L);
        orderService.addOrderManuel(order);
        OrderRecordReq pay = new OrderRecordReq();
        pay.setOrderNo(order.getOrderNo());
        pay.setPayAmount(1_280_000L);
        OrderSubmitReq submit = new OrderSubmitReq();
        submit.setBizId(bizId);
        submit.setOrderRecordReqs(Collections.singletonList(pay));
        // The payment is submitted and the order marked paid before the task runs.
        orderCenterService.submit(submit);
        payRecordService.markOrderPaid(bizId, order.getOrderNo());

        weworkNotifyService.startTask();
        // Reads until a record holds the name; the last record read is parsed as a JSON array with
        // one event for each notice type.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, name);
        JSONArray events = JSON.parseArray(seen.get(seen.size() - 1).value());
        Map<Integer, String> content = events.stream().map(e -> (Map<?, ?>) e)
                .collect(Collectors.toMap(e -> (Integer) e.get("notifyType"), e -> (String) e.get("notifyContent")));
        assertEquals("【销售日报】：\n" + name + ": 今日新增客户0人,跟进客户1人，成交订单1单\n", content.get(2));
        assertEquals("【成单喜报】：\n 恭喜！" + name + "成交客户（王五），成交金额¥128.00元。\n", content.get(1));
        // The recipients are only the admin member, addressed by wework user id.
        assertEquals(Collections.singletonList(w.getWeworkUserId()), ((Map<?, ?>) events.get(0)).get("weworkUserIds"));
        assertEquals(1, logs(1));
        assertEquals(1, logs(2));

        // the next run announces the deal no more; the daily figures go out again
        weworkNotifyService.startTask();
        assertEquals(1, logs(1));
        assertEquals(2, logs(2));
    }
}
