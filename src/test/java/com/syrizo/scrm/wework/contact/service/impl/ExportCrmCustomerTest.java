/*
 * Tests the CRM customer exports in the application. setUp logs in a user with no member id and,
 * through CrmGlobalCustomerService, stores one detailed customer for that user under product line
 * pl1 and sixty bare customers for another user id under pl2. Export type 2 is the business-wide
 * list, optionally narrowed by productLineId, and type 4 is the logged-in user's own list; both
 * write the same ten columns.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.service.CrmGlobalCustomerService;
import cn.mirevo.crm.common.service.dto.req.global.CrmFollowRecordDto;
import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResultDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The CRM customer exports: the business's global list and the member's department list, with the CRM's columns. */
@SpringBootTest(classes = Main.class)
class ExportCrmCustomerTest {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Autowired CrmGlobalCustomerService crm;
    @Value("${spring.redis.key.prefix}") String prefix;

    CurrentUserInfo u;
    CrmGlobalSearchResultDto mine;
    /**
     * Expected header row of both exports, in column order.
     */
    static final List<String> HEAD = Arrays.asList("客户编号", "客户名称", "手机号", "是否关联企微", "UnionId", "跟进成员", "最近跟进", "标签", "订单金额", "创建时间");

    @BeforeEach
    void setUp() {
        u = login(bizMapper, userMapper, redis, prefix, null);
        mine = new CrmGlobalSearchResultDto();
        mine.setNum("C" + uid());
        mine.setName("Li Lei");
        mine.setIsAssociateWework(1);
        mine.setUnionIds(Arrays.asList("union1", "union2"));
        StrIdAndNameDto amy = new StrIdAndNameDto();
        amy.setName("Amy");
        // The second follow member has no name, and the expected row shows only "Amy", so nameless
        // members are left out.
        mine.setWeworkUserList(Arrays.asList(amy, new StrIdAndNameDto()));
        CrmFollowRecordDto follow = new CrmFollowRecordDto();
        follow.setFollowTime(DateUtil.getDate("2024-03-07 10:00:00", DateUtil.DATE_TIME_FORMAT));
        follow.setContent("called");
        mine.setLatestFollowContent(Collections.singletonList(follow));
        mine.setTags(Arrays.asList("a", "b"));
        // An order amount of 25,000 is expected to be written as "2.5".
        mine.setOrderAmount(25_000L);
        mine.setCreateTime(new Date());
        crm.addCustomer(u.getBizId(), "pl1", u.getId(), mine);
        for (int i = 0; i < 60; i++) {
            CrmGlobalSearchResultDto other = new CrmGlobalSearchResultDto();
            other.setName("other" + i);
            other.setIsAssociateWework(2);
            // These are owned by u.getId() + 1, a different user, so all sixty stay out of the
            // type 4 export.
            crm.addCustomer(u.getBizId(), "pl2", u.getId() + 1, other);
        }
    }

    @Test
    void globalListHasEveryPageOfTheBusinessInCrmColumns() throws Exception {
        List<List<String>> rows = rows(export(exportSupport, taskMapper, 2, "{}"));
        assertEquals(HEAD, rows.get(0));
        // 62 rows: the header, the user's customer and all sixty others, so every page is written.
        assertEquals(62, rows.size());
        // Only the first union id is shown, each follow record becomes "MM-dd;content,", tags are
        // comma-joined and the creation time goes through DateUtil.dateToDateString.
        assertEquals(Arrays.asList(mine.getNum(), "Li Lei", null, "是", "union1", "Amy", "03-07;called,", "a,b", "2.5",
                DateUtil.dateToDateString(mine.getCreateTime())), rows.get(1));
        // The others follow in insertion order, so other59 is last; its mobile is null and its
        // flag 2 prints as "否".
        assertEquals(Arrays.asList("other59", null, "否"), rows.get(61).subList(1, 4));
        // one product line only
        assertEquals(61, rows(export(exportSupport, taskMapper, 2, "{\"productLineId\":\"pl2\"}")).size());
    }

    @Test
    void departmentListHasTheMembersOwnCustomers() throws Exception {
        List<List<String>> rows = rows(export(exportSupport, taskMapper, 4, "{}"));
        assertEquals(HEAD, rows.get(0));
        // Only the user's own customer remains: the header plus one row.
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList(mine.getNum(), "Li Lei"), rows.get(1).subList(0, 2));
    }
}
