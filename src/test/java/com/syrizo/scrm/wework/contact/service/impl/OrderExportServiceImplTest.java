/*
 * Integration tests for export type 3, the order export, run in a Spring Boot context. Each test
 * logs in a new member, seeds customer-centre orders with ExportTestSupport.centreOrder, exports,
 * and checks the parsed workbook. The first test turns mobile masking on, creates enough orders to
 * cross a page boundary, and checks the head row, amounts, refund and masked mobile. The second
 * test checks that a system-admin request spans businesses while leaving out the excluded business
 * ids.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.centreOrder;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.finished;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSubmitReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;
import cn.mirevo.customer.center.service.OrderCenterService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The order export: the business's customer-centre orders, a page at a time, through CustomerOrderSupport.queryOrderList. */
@SpringBootTest(classes = Main.class)
class OrderExportServiceImplTest {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Autowired CcCustomerOrderService orders;
    @Autowired OrderCenterService center;
    @Autowired CcCustomerPayRecordService payRecords;
    @Autowired SettingService settingService;
    @Value("${spring.redis.key.prefix}") String prefix;

    @Test
    void ordersWithPaidAndRefundedAmountsAndMaskedMobiles() throws Exception {
        CurrentUserInfo u = login(bizMapper, userMapper, redis, prefix, null);
        SettingReqDto encrypt = new SettingReqDto();
        encrypt.setParamName(SettingEnum.MOBILE_ENCRYPT.getName());
        encrypt.setParamValue("1");
        // Turning MOBILE_ENCRYPT on makes the export hide the middle four digits of each mobile,
        // so 13712345678 becomes 137****5678.
        settingService.modSetting(encrypt);
        // These 100 orders plus the one below make 101, more than one page of 100, so the export
        // must neither drop nor repeat rows at the boundary.
        for (int i = 0; i < 100; i++) {
            centreOrder(orders, center, u.getBizId(), u.getId(), null, "old", 10_000L, 10_000L);
        }
        OrderReq o = centreOrder(orders, center, u.getBizId(), u.getId(), null, "course", 200_000L, 150_000L);
        // Only this order is marked paid, so its paid amount is its 150_000 pay record, "15.0".
        // The older orders show "0.0" in column 6.
        payRecords.markOrderPaid(u.getBizId(), o.getOrderNo());
        SetOrderRefundInfoReq refund = new SetOrderRefundInfoReq();
        refund.setOrderNo(o.getOrderNo());
        // 12_345 ten-thousandths of a yuan, expected as "1.23" in column 16.
        refund.setRefundAmount(12_345L);
        OrderSubmitReq submit = new OrderSubmitReq();
        submit.setBizId(u.getBizId());
        submit.setOrderRefundInfoReqs(Collections.singletonList(refund));
        center.submit(submit);

        List<List<String>> rows = rows(export(exportSupport, taskMapper, 3, "{}"));
        assertEquals(Arrays.asList("*订单编号", "下单时间", "订单来源", "*商品名", "订单金额", "优惠金额", "实付金额", "应付金额", "支付方式",
                "客户名称", "客户手机号"), rows.get(0).subList(0, 11));
        // two pages: 100 older orders, then the newest one first
        assertEquals(102, rows.size());
        List<String> row = rows.get(1);
        assertEquals(o.getOrderNo(), row.get(0));
        // Amounts are divided by 10_000, so 200_000 becomes "20.0" and 150_000 becomes "15.0".
        // Columns 5 and 7 are blank for this order.
        assertEquals(Arrays.asList("manual", "course", "20.0", null, "15.0", null, "微信支付", "Li Lei", "137****5678"), row.subList(2, 11));
        assertEquals("1.23", row.get(16));
        // Row 101 holds one of the old orders, which were never marked paid.
        assertEquals("0.0", rows.get(101).get(6));
    }

    @Test
    void systemAdminExportsEveryBusinessButTheExcludedOnes() throws Exception {
        CurrentUserInfo other = login(bizMapper, userMapper, redis, prefix, null);
        // A 0 pay amount is enough here, since only the order numbers are compared.
        OrderReq excluded = centreOrder(orders, center, other.getBizId(), other.getId(), null, "x", 10_000L, 0L);
        // This second login replaces the first, so the export below runs as a member of a
        // different business from the one that owns excluded.
        CurrentUserInfo u = login(bizMapper, userMapper, redis, prefix, null);
        OrderReq own = centreOrder(orders, center, u.getBizId(), u.getId(), null, "own", 10_000L, 0L);
        ExportReqDto req = new ExportReqDto();
        req.setType(3);
        req.setJson("{}");
        req.setIsSystemAdmin(true);
        // The admin flag widens the export to every business, so without this exclusion the other
        // business's order would appear.
        req.setExcludeBizIds(Collections.singletonList(other.getBizId()));
        List<String> orderNos = rows(finished(taskMapper, exportSupport.export(req).getTaskNum())).stream()
                .map(r -> r.get(0)).collect(Collectors.toList());
        assertTrue(orderNos.contains(own.getOrderNo()));
        assertFalse(orderNos.contains(excluded.getOrderNo()));
        // without the flag only the member's business
        assertEquals(2, rows(export(exportSupport, taskMapper, 3, "{}")).size());
    }
}
