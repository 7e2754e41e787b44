/*
 * Integration tests for export type 10, the pay-record list, and type 11, the per-product report.
 * setUp logs in a member of a new business and builds departments: root, with two children, team
 * and empty. It adds a seller in team and creates two orders for one shared product. The member's
 * order sits under root, worth 100_000, with a 30_000 pay record marked paid. The seller's order
 * sits under team, worth 50_000, with an unpaid 50_000 pay record. The tests check the list, its
 * nodeId filter, the report rows and the merged product cell.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.centreOrder;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.download;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;
import cn.mirevo.customer.center.service.OrderCenterService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The pay-record list and the product/department pay report exports; amounts come in ten-thousandths of a yuan. */
@SpringBootTest(classes = Main.class)
class PayRecordExportServiceImplTest {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper taskMapper;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired RedisTemplate<String, Object> redis;
    @Autowired CcCustomerOrderService orders;
    @Autowired OrderCenterService center;
    @Autowired CcCustomerPayRecordService payRecords;
    @Value("${spring.redis.key.prefix}") String prefix;

    CurrentUserInfo u;
    Organization root;
    Organization team;
    Organization empty;
    User seller;
    OrderReq mine;
    OrderReq sellers;

    /**
     * Inserts a department of the current business under pid, which is 0 for the root. u must be
     * set first because the bizId comes from it, and insertSelective supplies the id that child
     * departments use as their pid.
     */
    Organization org(Long pid) {
        Organization o = new Organization();
        o.setBizId(u.getBizId());
        o.setNum("n" + uid());
        o.setName("dept-" + uid());
        o.setPid(pid);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    @BeforeEach
    void setUp() {
        u = login(bizMapper, userMapper, redis, prefix, null);
        root = org(0L);
        team = org(root.getId());
        empty = org(root.getId());
        seller = new User();
        seller.setBizId(u.getBizId());
        // The seller sits in team, while the logged-in member was created without a node. So only
        // the seller lies inside root's subtree.
        seller.setNodeId(team.getId());
        seller.setIsDeleted(0);
        userMapper.insertSelective(seller);
        // A fresh product name per test keeps the report down to this test's two orders.
        String sku = "course-" + uid();
        mine = centreOrder(orders, center, u.getBizId(), u.getId(), root.getId(), sku, 100_000L, 30_000L);
        sellers = centreOrder(orders, center, u.getBizId(), seller.getId(), team.getId(), sku, 50_000L, 50_000L);
        // Only the member's order is marked paid; the seller's pay record stays unpaid.
        payRecords.markOrderPaid(u.getBizId(), mine.getOrderNo());
    }

    @Test
    void payRecordsWithAmountsInYuanNarrowedToTheNodesMembers() throws Exception {
        List<List<String>> rows = rows(export(exportSupport, taskMapper, 10, "{}"));
        assertEquals(Arrays.asList("订单号", "订单来源", "商品名称", "总金额", "订单付款金额", "优惠金额", "尾款", "支付金额", "支付方式"),
                rows.get(0).subList(0, 9));
        // The head row plus the two pay records.
        assertEquals(3, rows.size());
        List<String> paid = rows.stream().filter(r -> mine.getOrderNo().equals(r.get(0))).findFirst().get();
        // 100_000 becomes "10.0" total and 30_000 becomes "3.0" paid. The balance is 10.0 − 3.0 =
        // "7.0", and the discount cell is blank.
        assertEquals(Arrays.asList("10.0", "3.0", null, "7.0", "3.0", "微信支付"), paid.subList(3, 9));
        List<String> unpaid = rows.stream().filter(r -> sellers.getOrderNo().equals(r.get(0))).findFirst().get();
        // The unpaid record shows "0.0" paid by the order and a balance of "5.0", while its pay
        // amount still reads "5.0". The pay method is not compared for this row.
        assertEquals(Arrays.asList("5.0", "0.0", null, "5.0", "5.0"), unpaid.subList(3, 8));

        // the root node's members are its whole subtree: the seller, not the logged-in member outside it
        rows = rows(export(exportSupport, taskMapper, 10, "{\"nodeId\":" + root.getId() + "}"));
        // The head row plus the seller's record only.
        assertEquals(2, rows.size());
        assertEquals(sellers.getOrderNo(), rows.get(1).get(0));
        // a node without members matches nothing
        assertEquals(1, rows(export(exportSupport, taskMapper, 10, "{\"nodeId\":" + empty.getId() + "}")).size());
        // a node outside the business's tree (no nodes, so no members) makes a file of the head row only
        assertEquals(1, rows(export(exportSupport, taskMapper, 10, "{\"nodeId\":-1}")).size());
    }

    @Test
    void reportRowsPerProductAndDepartmentWithTheProductCellMerged() throws Exception {
        ExportTask task = export(exportSupport, taskMapper, 11, "{}");
        List<List<String>> rows = rows(task);
        assertEquals(Arrays.asList("商品名称", "合计/部门", "订单数", "总订单金额", "已收金额", "待收金额"), rows.get(0));
        String sku = mine.getOrderSkuListReqs().get(0).getSkuName();
        // The product's sum row covers 2 orders: 10.0 + 5.0 = "15.0" total, "3.0" received and
        // 15.0 − 3.0 = "12.0" pending. The department column holds the ids as text.
        assertEquals(Arrays.asList(sku, "合计", "2", "15.0", "3.0", "12.0"), rows.get(1));
        // the newest order's department first
        assertEquals(Arrays.asList(null, String.valueOf(team.getId()), "1", "5.0", "0.0", "5.0"), rows.get(2));
        // Root's row holds only the member's order: 10.0 total, 3.0 received and 7.0 pending.
        assertEquals(Arrays.asList(null, String.valueOf(root.getId()), "1", "10.0", "3.0", "7.0"), rows.get(3));
        // With a single product, the grand total repeats that product's sum row.
        assertEquals(Arrays.asList(null, "总合计", "2", "15.0", "3.0", "12.0"), rows.get(4));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(download(task.getFilePath())))) {
            // The workbook is opened again with POI because the EasyExcel read returns only
            // values. The merged product cell is also why rows 2 and 3 read null in column A.
            List<CellRangeAddress> merged = book.getSheetAt(0).getMergedRegions();
            assertEquals(1, merged.size());
            // Column A, rows 2 to 4: the product cell spans its sum row and both department rows,
            // but not the grand total.
            assertEquals("A2:A4", merged.get(0).formatAsString());
        }
    }
}
