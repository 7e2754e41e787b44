/*
 * Test helpers shared by the export tests. login inserts a new business and one member with random
 * codes, then registers that member as the current login through TestLogin, so later service calls
 * run as that member. export builds an ExportReqDto and starts it on ExportService, then finished
 * polls the export task table until the task reaches status 2. rows downloads the file at the
 * task's file path and reads its first sheet with EasyExcel into plain string lists. centreOrder
 * seeds the customer centre with one order and its pay record, giving the exports something to
 * write.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.req.order.OrderSubmitReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.OrderCenterService;
import com.alibaba.excel.EasyExcel;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.io.IOUtils;
import org.springframework.data.redis.core.RedisTemplate;

/** Logs a member of a new business in, runs an export through the dispatcher and reads the file it uploaded. */
public final class ExportTestSupport {

    /**
     * Private constructor: the class holds only static helpers.
     */
    private ExportTestSupport() {
    }

    public static String uid() {
        // Sixteen hex characters of a random UUID with its hyphens removed. They serve as a suffix
        // so that corp ids, names and order numbers from separate tests do not collide.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** A new business and one member of it (bound to weworkUserId when given), logged in on this thread. */
    public static CurrentUserInfo login(BusinessCustomerMapper bizMapper, UserMapper userMapper, RedisTemplate<String, Object> redis,
                                 String prefix, String weworkUserId) {
        BusinessCustomer biz = new BusinessCustomer();
        biz.setCorpId("wwex" + uid());
        biz.setName("biz");
        biz.setStatus(1);
        biz.setIsDeleted(0);
        // The code relies on insertSelective filling biz.getId(), which the user row and the login
        // info read next.
        bizMapper.insertSelective(biz);
        User user = new User();
        user.setNum("u" + uid());
        user.setName("member-" + uid());
        user.setBizId(biz.getId());
        user.setCorpId(biz.getCorpId());
        user.setWeworkUserId(weworkUserId);
        user.setEnabled(1);
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setNum(user.getNum());
        info.setName(user.getName());
        info.setBizId(biz.getId());
        info.setCorpId(biz.getCorpId());
        info.setWeworkUserId(weworkUserId);
        // A later call to login replaces this member as the current login.
        // OrderExportServiceImplTest relies on this when it creates two businesses and exports as
        // the second.
        TestLogin.login(redis, prefix, info);
        return info;
    }

    /** Starts the export and waits (a few seconds at most) for its task to finish. */
    public static ExportTask export(ExportService exportSupport, ExportTaskMapper taskMapper, int type, String json) throws InterruptedException {
        ExportReqDto req = new ExportReqDto();
        req.setType(type);
        req.setJson(json);
        // The export call returns only a task number while the file is produced separately, so the
        // task row is polled until it is done.
        return finished(taskMapper, exportSupport.export(req).getTaskNum());
    }

    public static ExportTask finished(ExportTaskMapper taskMapper, String num) throws InterruptedException {
        // Fifteen seconds from now; polling every 100 ms gives roughly 150 probes at most.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            ExportTask probe = new ExportTask();
            probe.setNum(num);
            // A probe entity with only num set selects the task by its number. assertNotNull fails
            // at once if no task row was recorded.
            ExportTask task = taskMapper.selectOne(probe);
            assertNotNull(task);
            // The loop leaves on status 2 or once the deadline has passed. In the second case the
            // assertEquals fails with the stuck status, so a returned task has always reached
            // status 2.
            if (task.getStatus() == 2 || System.currentTimeMillis() > deadline) {
                assertEquals(2, task.getStatus());
                return task;
            }
            Thread.sleep(100);
        }
    }

    public static byte[] download(String url) throws Exception {
        URL u = new URL(url);
        // Rebuilds the address through the multi-argument URI constructor, which percent-encodes
        // spaces and non-ASCII characters in the path, so "/a b.xlsx" becomes "/a%20b.xlsx". The
        // query and fragment are dropped.
        URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), null, null);
        try (InputStream in = new URL(uri.toASCIIString()).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The rows of the first sheet of the uploaded workbook, the head row first, blank cells as null. */
    public static List<List<String>> rows(ExportTask task) throws Exception {
        // When no file path was recorded, the task's error message becomes the failure text.
        assertNotNull(task.getFilePath(), task.getErrorMsg());
        // headRowNumber(0) makes EasyExcel treat no row as a header. The head row therefore comes
        // back as the first map, keyed by column index like every other row.
        List<Map<Integer, String>> read = EasyExcel.read(new ByteArrayInputStream(download(task.getFilePath())))
                .sheet().headRowNumber(0).doReadSync();
        List<List<String>> rows = new ArrayList<>();
        for (Map<Integer, String> m : read) {
            List<String> row = new ArrayList<>();
            // The highest column index present in this row, or -1 for a row with no cells, which
            // then yields an empty list.
            int last = m.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
            for (int i = 0; i <= last; i++) {
                // Missing keys become null so list positions match columns: cells at 0 and 2 give
                // [a, null, c]. Blank cells after the last filled one are not padded.
                row.add(m.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** An order of the business in the customer centre, with one product and one (unpaid) pay record. */
    public static OrderReq centreOrder(CcCustomerOrderService orders, OrderCenterService center, Long bizId, Long userId, Long departId,
                                String skuName, long amount, long payAmount) {
        OrderReq o = new OrderReq();
        o.setBizId(bizId);
        o.setOrderNo("dd" + uid());
        o.setSource("manual");
        o.setUserId(userId);
        o.setAchieveDepartId(departId);
        o.setCustomerName("Li Lei");
        o.setCustomerMobile("13712345678");
        o.setOrderAmount(amount);
        OrderSkuListReq sku = new OrderSkuListReq();
        sku.setSkuNo("sku-" + skuName);
        sku.setSkuName(skuName);
        sku.setGoodsNum(1L);
        o.setOrderSkuListReqs(Collections.singletonList(sku));
        // The order goes in first, and the pay record below refers to it by the same order number.
        orders.addOrderManuel(o);
        OrderRecordReq pay = new OrderRecordReq();
        pay.setBizId(bizId);
        pay.setOrderNo(o.getOrderNo());
        // Channel type 1 is the pay method the export tests expect printed in the pay-method
        // column.
        pay.setChannelType(1);
        pay.setPayAmount(payAmount);
        OrderSubmitReq submit = new OrderSubmitReq();
        submit.setBizId(bizId);
        submit.setOrderRecordReqs(Collections.singletonList(pay));
        // Amounts are in ten-thousandths of a yuan as the exports read them, so 10_000 prints as
        // "1.0".
        center.submit(submit);
        return o;
    }
}
