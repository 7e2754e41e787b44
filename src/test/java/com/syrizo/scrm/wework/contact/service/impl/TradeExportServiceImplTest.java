/*
 * Checks the trade system's exports end to end inside the Spring Boot context. Each test seeds
 * rows through the order, dorm or pay services, runs one export by its numeric type with a JSON
 * parameter string, and parses the produced file into rows whose first row is the head. The
 * trade-order and online-bank tests also check that only the logged-in user's business or corp
 * appears. A fresh login before each test supplies the business id and corp id that scope the
 * seeded data.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.dto.request.WsTransRecordListResp;
import cn.mirevo.pay.business.dto.response.PayAppResp;
import cn.mirevo.pay.business.service.PayTransService;
import cn.mirevo.scrm.payConfig.service.PayConfigService;
import cn.mirevo.trade.dto.DormBedResp;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
import cn.mirevo.trade.dto.DormResideStudentResp;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.dto.OrderExportRespDto;
import cn.mirevo.trade.service.RpcOrderService;
import cn.mirevo.trade.service.TradeDormExportService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The trade system's exports: trade orders, the six dorm lists, and the online-bank transactions. */
@SpringBootTest(classes = Main.class)
class TradeExportServiceImplTest {
    /**
     * Passed with taskMapper to the shared export helper, which runs the export and yields the
     * file that rows() parses.
     */
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Autowired RpcOrderService rpcOrderService;
    @Autowired TradeDormExportService dormService;
    @Autowired PayTransService payTransService;
    @Autowired PayConfigService payConfigService;
    /**
     * Redis key prefix handed to the login helper together with the Redis template.
     */
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Parameters for the paged exports (types 13 to 19): an empty pageDto object; the bank export
     * sends "{}" instead.
     */
    static final String PAGED = "{\"pageDto\":{}}";
    /**
     * Replaced before every test; its business id and corp id decide which seeded records belong
     * to the export.
     */
    CurrentUserInfo u;

    @BeforeEach
    void setUp() {
        u = login(bizMapper, userMapper, redis, prefix, null);
    }

    /** The export's rows: its head row, then the row whose first cell is the given key. */
    List<List<String>> headAndRow(int type, String key) throws Exception {
        // Row 0 is the head; data rows follow in the file's order.
        List<List<String>> rows = rows(export(exportSupport, taskMapper, type, PAGED));
        // Empty rows are skipped so get(0) cannot fail; a missing key fails with the whole file in
        // the message, which shows what was exported instead.
        List<String> row = rows.stream().filter(r -> !r.isEmpty() && key.equals(r.get(0))).findFirst()
                .orElseThrow(() -> new AssertionError(key + " not in " + rows));
        // Always two rows: index 0 the head, index 1 the matched data row.
        return Arrays.asList(rows.get(0), row);
    }

    @Test
    void tradeOrdersOfTheBusinessArePagedIntoTheFile() throws Exception {
        // 101 orders, one more than a page of 100, so a second page is needed: head plus 101 data
        // rows gives the 102 rows checked below.
        for (int i = 0; i < 101; i++) {
            OrderExportRespDto o = new OrderExportRespDto();
            // The uid suffix keeps order numbers distinct from orders left by earlier runs.
            o.setOrderNo("T" + i + "-" + uid());
            o.setSkuName("sku" + i);
            o.setOrderAmount("12.50");
            rpcOrderService.addOrder(u.getBizId(), o);
        }
        OrderExportRespDto other = new OrderExportRespDto();
        other.setOrderNo("other");
        // Added under another business id; the exact count of 102 proves it is not exported.
        rpcOrderService.addOrder(u.getBizId() + 100_000, other);
        List<List<String>> rows = rows(export(exportSupport, taskMapper, 13, PAGED));
        assertEquals(Arrays.asList("订单号", "商品名称", "订单金额"), rows.get(0).subList(0, 3));
        // two pages of 100, other businesses' orders left out
        assertEquals(102, rows.size());
        // Row 101 is the last data row, the order from i = 100; columns 1 and 2 hold its sku name
        // and the amount, kept as the string "12.50".
        assertEquals(Arrays.asList("sku100", "12.50"), rows.get(101).subList(1, 3));
    }

    @Test
    void dormBeds() throws Exception {
        DormBedResp r = new DormBedResp();
        // A unique building name lets headAndRow find this exact row even when other rows exist.
        r.setBuildingName("B-" + uid());
        r.setRoomNo("101");
        r.setBedNo("2");
        r.setStudentName("Han Mei");
        dormService.addRow(r);
        List<List<String>> rows = headAndRow(14, r.getBuildingName());
        assertEquals(Arrays.asList("楼栋", "房间号", "床位号", "状态", "学员"), rows.get(0));
        // Status was never set, so its cell comes out null.
        assertEquals(Arrays.asList(r.getBuildingName(), "101", "2", null, "Han Mei"), rows.get(1));
    }

    @Test
    void dormRooms() throws Exception {
        DormRoomResp r = new DormRoomResp();
        r.setBuildingName("B-" + uid());
        r.setRoomNo("202");
        r.setBedCount(4);
        r.setResidentCount(3);
        dormService.addRow(r);
        // Integer bed and resident counts come out as the strings "4" and "3".
        assertEquals(Arrays.asList(r.getBuildingName(), "202", "4", "3"), headAndRow(15, r.getBuildingName()).get(1));
    }

    @Test
    void dormStudents() throws Exception {
        DormResideStudentResp r = new DormResideStudentResp();
        r.setStudentName("S-" + uid());
        r.setMobile("13700000000");
        r.setRoomNo("303");
        dormService.addRow(r);
        List<List<String>> rows = headAndRow(16, r.getStudentName());
        assertEquals("手机号", rows.get(0).get(1));
        // The unset column between mobile and room number comes out null.
        assertEquals(Arrays.asList(r.getStudentName(), "13700000000", null, "303"), rows.get(1).subList(0, 4));
    }

    @Test
    void dormCheckoutTasks() throws Exception {
        DormCheckoutTaskResp r = new DormCheckoutTaskResp();
        r.setStudentName("S-" + uid());
        r.setRoomNo("404");
        r.setHandlerName("Wang");
        dormService.addRow(r);
        // Only the first three columns are compared: student, room and handler.
        assertEquals(Arrays.asList(r.getStudentName(), "404", "Wang"), headAndRow(17, r.getStudentName()).get(1).subList(0, 3));
    }

    @Test
    void dormCleanTasks() throws Exception {
        DormCleanTaskResp r = new DormCleanTaskResp();
        r.setRoomNo("R-" + uid());
        r.setHandlerName("Zhao");
        r.setStatusDesc("done");
        dormService.addRow(r);
        assertEquals(Arrays.asList(r.getRoomNo(), "Zhao", "done"), headAndRow(18, r.getRoomNo()).get(1).subList(0, 3));
    }

    @Test
    void dormMaintainTasks() throws Exception {
        DormMaintainTaskResp r = new DormMaintainTaskResp();
        r.setRoomNo("R-" + uid());
        r.setContent("tap leaks");
        dormService.addRow(r);
        List<List<String>> rows = headAndRow(19, r.getRoomNo());
        assertEquals("报修内容", rows.get(0).get(1));
        assertEquals("tap leaks", rows.get(1).get(1));
    }

    @Test
    void onlineBankTransactionsNameTheirPayCompanyAndDirection() throws Exception {
        // A unique app id ties the pay company name to this test's app only.
        String appId = "app" + uid();
        PayAppResp app = new PayAppResp();
        app.setAppId(appId);
        app.setBusinessName("Pay Co");
        payConfigService.addPayApp(app);
        // A known app with flag "1"; the next record has an unknown app with flag "2", and the
        // third belongs to another corp.
        payTransService.addTransRecord(u.getCorpId(), trans(appId, "out", "1"));
        payTransService.addTransRecord(u.getCorpId(), trans("unknown-" + uid(), "in", "2"));
        payTransService.addTransRecord("other" + uid(), trans(appId, "elsewhere", "1"));
        List<List<String>> rows = rows(export(exportSupport, taskMapper, 20, "{}"));
        assertEquals(Arrays.asList("审批单号", "交易单号", "账户流水号", "支付公司", "费用金额", "余额", "交易类型"), rows.get(0).subList(0, 7));
        // Head plus the two records of the user's corp; the other corp's record is left out.
        assertEquals(3, rows.size());
        // Flag "1" becomes 支出, the pay company is the app's business name, and the amount is the
        // fixed 9.90; unset columns are null.
        assertEquals(Arrays.asList("out", null, null, "Pay Co", "9.90", null, "支出"), rows.get(1).subList(0, 7));
        // An unknown app id gives a null pay company, and flag "2" becomes 收入.
        assertEquals(Arrays.asList("in", null, "收入"), Arrays.asList(rows.get(2).get(0), rows.get(2).get(3), rows.get(2).get(6)));
        assertTrue(rows.stream().noneMatch(r -> r.contains("elsewhere")));
    }

    /**
     * Every record built here carries the same amount, 9.90; only the app, business transaction
     * number and direction flag vary.
     */
    static WsTransRecordListResp trans(String appId, String bizTransNum, String flag) {
        WsTransRecordListResp r = new WsTransRecordListResp();
        r.setAppId(appId);
        r.setBizTransNum(bizTransNum);
        r.setTradeAmt("9.90");
        r.setTradeInOutFlag(flag);
        return r;
    }
}
