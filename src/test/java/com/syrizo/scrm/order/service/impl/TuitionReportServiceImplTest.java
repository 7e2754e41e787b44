/*
 * Tests the tuition report and its export (type 12). A paid shop order is built together with its
 * shop product, and its payment is written to the customer-centre order data through
 * esService.syncToCustomerOrderPay. The order is then given an achievement department. The report
 * must return that payment as one line carrying product, course format, data source and
 * department. A name filter matching nothing must give an empty list. The export must write the
 * payment as one data row under a header row.
 */
package com.syrizo.scrm.order.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.TuitionReportReq;
import cn.mirevo.customer.center.dto.resp.TuitionReportDto;
import cn.mirevo.customer.center.enums.PayChannelType;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.order.service.OrderTestSupport;
import com.syrizo.scrm.order.service.TuitionReportService;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** TuitionReportServiceImpl and its export ("tuitionReportExport", type 12): the payments of the business's orders. */
@SpringBootTest(classes = Main.class)
class TuitionReportServiceImplTest extends OrderTestSupport {
    @Autowired TuitionReportService service;
    @Autowired ShopSpuMapper spuMapper;
    @Autowired OrganizationMapper orgMapper;
    /**
     * Used only to set the order's achievement department, which the report then shows as a
     * department name.
     */
    @Autowired CcCustomerOrderService centreOrders;
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper exportTaskMapper;

    /** A paid order of a shop product named "Chess course". */
    ShopOrder paidOrder() throws Exception {
        ShopOrder o = order("13800005555");
        // No meeting and no customer string; the report only needs the order and its sku.
        index(o, sku("p" + uid, "Chess course"), ext(null, null));
        ShopSpu spu = new ShopSpu();
        spu.setBizId(me.getBizId());
        // The report is expected to find this product row, and the "live" course format asserted
        // below comes from it.
        spu.setProductId("p" + uid + "1");
        spu.setSource(1);
        spu.setSpuBody("{\"title\":\"Chess course\"}");
        spu.setCourseFormat("live");
        spu.setIsDeleted(0);
        spuMapper.insertSelective(spu);
        // The pay time has to be set before the sync, which records the payment with the WeChat
        // JSAPI channel.
        o.setPayTime(new Date());
        esService.syncToCustomerOrderPay(o, 1, PayChannelType.WEIXIN_JSAPI);
        return o;
    }

    @Test
    void reportListsEachPaymentWithItsProduct() throws Exception {
        login();
        ShopOrder o = paidOrder();
        Organization dept = new Organization();
        dept.setBizId(me.getBizId());
        dept.setName("Sales " + uid);
        dept.setIsDeleted(0);
        orgMapper.insertSelective(dept);
        // Assigns the order to the new department by id; the third argument is left null.
        centreOrders.batchUpdate(me.getBizId(), Collections.singletonList(o.getOrderId()), null, dept.getId());
        TuitionReportReq req = new TuitionReportReq();
        // An empty PageDto leaves paging at its defaults, which must cover the single line.
        req.setPageDto(new PageDto());
        List<TuitionReportDto> lines = service.tuitionReport(req);
        assertEquals(1, lines.size());
        TuitionReportDto line = lines.get(0);
        assertEquals(o.getOrderId(), line.getOrderNo());
        // Each line is typed; a payment is shown as "收款".
        assertEquals("收款", line.getBusinessDataType());
        // The same payment amount shows up as the text "19990" in the export row.
        assertEquals(19990L, line.getAmount());
        assertEquals("Chess course", line.getSkuName());
        assertEquals("SCRM", line.getDataSource());
        assertEquals("live", line.getCourseFormat());
        assertEquals("Sales " + uid, line.getAchieveDepartDesc());
        // A product name that no product of the business bears: nothing.
        req.setProductNameQuery("【Sale】Nothing" + uid);
        assertTrue(service.tuitionReport(req).isEmpty());
    }

    @Test
    void exportWritesEachPaymentAsARow() throws Exception {
        login();
        ShopOrder o = paidOrder();
        // Export type 12 with an empty JSON filter; row 0 is the header, so two rows mean exactly
        // one payment.
        List<List<String>> rows = rows(export(exportSupport, exportTaskMapper, 12, "{}"));
        assertEquals(2, rows.size());
        assertTrue(rows.get(1).contains(o.getOrderId()));
        assertTrue(rows.get(1).contains("Chess course"));
        assertTrue(rows.get(1).contains("19990"));
    }
}
