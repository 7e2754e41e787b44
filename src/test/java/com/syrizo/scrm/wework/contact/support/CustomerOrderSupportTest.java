/*
 * Exercises CustomerOrderSupport against the full context and the customer centre it writes to.
 * Each test logs in, then inserts a shop spu and an organization that share net school id 7, and
 * order() builds a valid hand-entered order for that spu, credited to that organization. The tests
 * carry one order through entry, listing, detail, reassignment and deletion, then push invalid
 * entries through the entry rules and check their messages. The last test checks the edit and
 * delete flags and the product details that the support fills into list rows it is given. The
 * list() and payRecord() helpers read this business's orders and insert pay records.
 */
package com.syrizo.scrm.wework.contact.support;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.login;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.order.LogisticsReq;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.dto.resp.EntryOrderConfigresp;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.dto.resp.OrderSkuResp;
import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerOrderSettingService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.payorder.entity.PayOrder;
import com.syrizo.scrm.dal.payorder.entity.PayRecord;
import com.syrizo.scrm.dal.payorder.mapper.PayOrderMapper;
import com.syrizo.scrm.dal.payorder.mapper.PayRecordMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.wework.contact.dto.CustomerOrderDto;
import com.syrizo.scrm.wework.contact.dto.OrderAssignUpdateReq;
import com.syrizo.scrm.wework.contact.remote.ScrmOrderQueryReq;
import com.syrizo.scrm.wework.contact.remote.ScrmOrderResp;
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

/** Orders entered by hand through CustomerOrderSupport into the customer centre: entry rules, list, detail, reassignment, deletion. */
@SpringBootTest(classes = Main.class)
class CustomerOrderSupportTest {
    @Autowired CustomerOrderSupport support;
    @Autowired BusinessCustomerMapper bizMapper;
    @Autowired UserMapper userMapper;
    @Autowired ShopSpuMapper spuMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired PayOrderMapper payOrderMapper;
    @Autowired PayRecordMapper payRecordMapper;
    /**
     * Customer-centre services used to mark an order paid, save the business's entry settings and
     * add a synced shop order directly.
     */
    @Autowired CcCustomerPayRecordService payRecords;
    @Autowired CcCustomerOrderSettingService orderSettings;
    @Autowired CcCustomerOrderService centreOrders;
    @Autowired RedisTemplate<String, Object> redis;
    @Value("${spring.redis.key.prefix}") String prefix;

    CurrentUserInfo u;
    /**
     * Recreated in each test with net school id 7, the same id the school organization carries.
     */
    ShopSpu spu;
    /**
     * The organization has a pay group key and net school id 7; a spu with net school id 8, which
     * no organization here has, is refused with the merchant error naming bizId:8.
     */
    Organization school;

    @BeforeEach
    void setUp() {
        u = login(bizMapper, userMapper, redis, prefix, null);
        spu = spu(u.getBizId(), 7L);
        school = new Organization();
        school.setBizId(u.getBizId());
        school.setNum("o" + uid());
        school.setName("Sales");
        school.setNetSchoolId(7L);
        school.setPayGroupKey("pgk-" + uid());
        school.setIsDeleted(0);
        organizationMapper.insertSelective(school);
    }

    /**
     * Fields read back later: goods type 3, needAddress 1 in the spu body, "live,record" split
     * into two course formats, and "zoom" as the only live platform.
     */
    ShopSpu spu(Long bizId, Long netSchoolId) {
        ShopSpu s = new ShopSpu();
        s.setBizId(bizId);
        s.setProductId("p" + uid());
        s.setTitle("Course");
        // The product id serves as both product id and sku number in order() and listed(), which
        // is how sku rows find this spu.
        s.setSource(2);
        s.setNetSchoolId(netSchoolId);
        s.setNetSchoolGoodsType(3);
        s.setSpuBody("{\"needAddress\":1}");
        s.setCourseFormat("live,record");
        s.setLivePlatform("zoom");
        s.setIsDeleted(0);
        spuMapper.insertSelective(s);
        return s;
    }

    /**
     * Dates span exactly one day (86,400,000 ms), so the end is after the begin; the 150,000
     * payment is below the 200,000 amount.
     */
    CustomerOrderDto order(ShopSpu product) {
        CustomerOrderDto o = new CustomerOrderDto();
        // The order number comes from the support itself; the first test checks it is "dd"
        // followed by 24 hex digits.
        o.setOrderNo(support.getOrderNo());
        o.setSource("manual");
        o.setRealServicePeriod(12);
        o.setFreeServicePeriod(1);
        o.setValidateDateBegin(new Date());
        o.setValidateDateEnd(new Date(System.currentTimeMillis() + 86_400_000L));
        o.setOrderAmount(200_000L);
        o.setCustomerName("Li Lei");
        o.setCustomerMobile("13712345678");
        o.setAchieveDepartId(school.getId());
        OrderSkuListReq sku = new OrderSkuListReq();
        sku.setProductId(product.getProductId());
        sku.setSkuNo(product.getProductId());
        sku.setSkuName("Course");
        sku.setGoodsNum(1L);
        o.setOrderSkuListReqs(Collections.singletonList(sku));
        OrderRecordReq pay = new OrderRecordReq();
        // Channel type 2 is listed as 支付宝.
        pay.setChannelType(2);
        pay.setPayAmount(150_000L);
        o.setOrderRecordReqs(Collections.singletonList(pay));
        return o;
    }

    List<ScrmOrderResp> list() {
        ScrmOrderQueryReq q = new ScrmOrderQueryReq();
        q.setBizId(u.getBizId());
        q.setPageDto(new PageDto());
        return support.queryOrderList(q);
    }

    /**
     * A status 0 record blocks deletion and repricing; a status 1 record makes a list row use
     * inner pay and lose its edit and delete flags.
     */
    void payRecord(String orderNo, int status) {
        PayRecord r = new PayRecord();
        r.setBizId(u.getBizId());
        r.setOrderNum(orderNo);
        r.setStatus(status);
        payRecordMapper.insertSelective(r);
    }

    @Test
    void orderIsEnteredListedShownReassignedAndDeleted() {
        CustomerOrderDto o = order(spu);
        // The order number is the failure message, so a bad format is shown.
        assertTrue(o.getOrderNo().matches("dd[0-9a-f]{24}"), o.getOrderNo());
        SetOrderRefundInfoReq refund = new SetOrderRefundInfoReq();
        refund.setRefundWay("cash-" + uid());
        // 10,000 is listed as "1.00", so list amounts are these units divided by 10,000.
        refund.setRefundAmount(10_000L);
        o.setOrderRefundInfoReqs(Collections.singletonList(refund));
        LogisticsReq ship = new LogisticsReq();
        ship.setCompanyName("SF");
        ship.setTrackingNo("SF001");
        o.setLogisticsReq(ship);
        support.customerOrderAdd(o);
        // The refund way entered with the order comes back as the only refund reason.
        assertEquals(Collections.singletonList(refund.getRefundWay()), support.listRefundReason(null, null));

        List<ScrmOrderResp> list = list();
        assertEquals(1, list.size());
        ScrmOrderResp listed = list.get(0);
        assertEquals(o.getOrderNo(), listed.getOrderNo());
        // Paid amount is 0 until the pay record is marked paid.
        assertEquals(0L, listed.getPaidAmount());
        assertEquals("支付宝", listed.getPaidTypeDesc());
        assertEquals("1.00", listed.getTotalRefundPriceStr());
        assertEquals("SF001", listed.getTrackingNo());
        payRecords.markOrderPaid(u.getBizId(), o.getOrderNo());
        // After marking paid the listed paid amount is the record's 150,000.
        assertEquals(150_000L, list().get(0).getPaidAmount());

        CustomerOrderDto byId = new CustomerOrderDto();
        byId.setId(listed.getId());
        OrderListResp detail = support.orderDetail(byId);
        // The crediting department's name comes from the organization set up in setUp.
        assertEquals("Sales", detail.getAchieveDepartDesc());
        OrderSkuResp sku = detail.getSkuList().get(0);
        // needAddress 1 comes from the spu body JSON, and course formats from splitting
        // "live,record".
        assertEquals(1, sku.getNeedAddress());
        assertEquals(Arrays.asList("live", "record"), sku.getCourseFormats());

        OrderAssignUpdateReq assign = new OrderAssignUpdateReq();
        // Assigning by the logged-in user's num makes that user's name the consultant; an unknown
        // num such as "nobody" is refused.
        assign.setAssignUserId(u.getNum());
        assign.setOrderNos(Collections.singletonList(o.getOrderNo()));
        support.orderAssignUpdate(assign);
        assertEquals(u.getName(), support.orderDetail(byId).getConsultantName());
        assign.setAssignUserId("nobody");
        assertThrows(IllegalArgumentException.class, () -> support.orderAssignUpdate(assign));

        // an order with a pay record of the program's own payment stays
        payRecord(o.getOrderNo(), 0);
        CustomerOrderDto del = new CustomerOrderDto();
        del.setBizId(u.getBizId());
        del.setOrderNo(o.getOrderNo());
        assertEquals("订单存在支付信息不能删除", assertThrows(BusinessException.class, () -> support.orderDel(del)).getMessage());
        // A second order with no pay record can be deleted, leaving the first as the only listed
        // order.
        CustomerOrderDto other = order(spu);
        support.customerOrderAdd(other);
        del.setOrderNo(other.getOrderNo());
        support.orderDel(del);
        assertEquals(1, list().size());
    }

    /** A shop order synced to the customer centre (a sku number, no sku list) shows its detail without products. */
    @Test
    void detailOfSyncedShopOrderWithoutSkuList() {
        // Synced shop order: a single sku number and no sku list, added straight to the customer
        // centre.
        OrderReq synced = new OrderReq();
        synced.setBizId(u.getBizId());
        synced.setOrderNo("shop" + uid());
        synced.setSource(OrderSource.SHOP_ORDER.getValue());
        synced.setSkuNo(spu.getProductId());
        centreOrders.addOrder(synced);
        CustomerOrderDto byId = new CustomerOrderDto();
        // The synced order is this business's only order, so it is the first listed.
        byId.setId(list().get(0).getId());

        OrderListResp detail = support.orderDetail(byId);

        assertEquals(synced.getOrderNo(), detail.getOrderNo());
        // The detail comes back with an empty sku list instead of failing.
        assertTrue(detail.getSkuList().isEmpty());
    }

    @Test
    void entryRulesRefuseIncompleteDuplicateUnpayableOrRepricedOrders() {
        CustomerOrderDto first = order(spu);
        support.customerOrderAdd(first);
        CustomerOrderDto dup = order(spu);
        // Reusing the first order's number is refused.
        dup.setOrderNo(first.getOrderNo());
        assertThrows(IllegalArgumentException.class, () -> support.customerOrderAdd(dup));

        CustomerOrderDto late = order(spu);
        // An end one second before the begin is refused.
        late.setValidateDateEnd(new Date(late.getValidateDateBegin().getTime() - 1000));
        assertThrows(IllegalArgumentException.class, () -> support.customerOrderAdd(late));

        CustomerOrderDto paidWithoutRecords = order(spu);
        // Status 2 without pay records is refused with its message.
        paidWithoutRecords.setOrderStatus(2);
        paidWithoutRecords.setOrderRecordReqs(null);
        assertEquals("订单支付信息不能为空", assertThrows(IllegalArgumentException.class,
                () -> support.customerOrderAdd(paidWithoutRecords)).getMessage());

        // an order waiting for the program's own payment keeps its amount
        CustomerOrderDto repriced = order(spu);
        // Setting an id makes this an edit; with a pay order of 100,000 and a status 0 pay record
        // stored, the 200,000 amount in the request is refused.
        repriced.setId("edit-" + uid());
        PayOrder payOrder = new PayOrder();
        payOrder.setOrderNum(repriced.getOrderNo());
        payOrder.setTotalAmount(100_000L);
        payOrderMapper.insertSelective(payOrder);
        payRecord(repriced.getOrderNo(), 0);
        assertEquals("待支付订单暂不支持金额修改，您可以重新下单", assertThrows(IllegalArgumentException.class,
                () -> support.customerOrderAdd(repriced)).getMessage());

        ShopSpu unpayable = spu(u.getBizId(), 8L);
        assertEquals("校区未配置支付商户，请先配置后，再录入订单:" + u.getBizId() + ":8",
                assertThrows(BusinessException.class, () -> support.customerOrderAdd(order(unpayable))).getMessage());

        // Once the business requires mobile and order time, orders built by order() fail because
        // they set no creation time.
        EntryOrderConfigresp setting = new EntryOrderConfigresp();
        setting.setBizId(u.getBizId());
        setting.setMobileRequire(1);
        setting.setOrderTimeRequire(1);
        orderSettings.saveOrderSetting(setting);
        CustomerOrderDto noMobile = order(spu);
        noMobile.setCustomerMobile(null);
        // Mobile and order time are both missing here, yet the mobile message comes first, so the
        // mobile rule is checked first.
        assertEquals("手机号不能为空", assertThrows(IllegalArgumentException.class, () -> support.customerOrderAdd(noMobile)).getMessage());
        assertEquals("订单创建时间不能为空", assertThrows(IllegalArgumentException.class, () -> support.customerOrderAdd(order(spu))).getMessage());
        // Only the first order of this test was stored; every refused entry left nothing.
        assertEquals(1, list().size());
    }

    @Test
    void listOperationsFollowCreatorManagementAndInnerPayAndSpuDetails() {
        // A second user of the same business, so its order is someone else's.
        User other = new User();
        other.setBizId(u.getBizId());
        other.setIsDeleted(0);
        userMapper.insertSelective(other);
        // Four list rows: the user's entered order, the user's with a status 1 pay record, another
        // user's entered order, and the user's synced order (isEntry 0).
        OrderListResp editable = listed(u.getId(), 1);
        OrderListResp innerPaid = listed(u.getId(), 1);
        payRecord(innerPaid.getOrderNo(), 1);
        OrderListResp othersOrder = listed(other.getId(), 1);
        OrderListResp synced = listed(u.getId(), 0);
        List<OrderListResp> orders = Arrays.asList(editable, innerPaid, othersOrder, synced);
        support.setOrderOpParams(orders);
        // Only the creator's own entered order with no inner payment can be edited and deleted.
        assertTrue(editable.isEnableEdit() && editable.isEnableDel() && !editable.isUseInnerPay());
        assertTrue(innerPaid.isUseInnerPay() && !innerPaid.isEnableEdit() && !innerPaid.isEnableDel());
        assertFalse(othersOrder.isEnableEdit() || othersOrder.isEnableDel());
        assertFalse(synced.isEnableEdit() || synced.isEnableDel());

        // Each sku row is matched to the spu by sku number and gets goods type 3, two course
        // formats and one live platform.
        support.setSpuInfo(orders);
        OrderSkuResp sku = editable.getSkuList().get(0);
        assertEquals(3, sku.getGoodsType());
        assertEquals(Arrays.asList("live", "record"), sku.getCourseFormats());
        assertEquals(Collections.singletonList("zoom"), sku.getLivePlatforms());
    }

    /**
     * Builds a list row with one sku whose number is the setUp spu's product id.
     */
    OrderListResp listed(Long createBy, int isEntry) {
        OrderListResp o = new OrderListResp();
        o.setOrderNo("dd" + uid());
        o.setCreateBy(createBy);
        o.setIsEntry(isEntry);
        OrderSkuResp sku = new OrderSkuResp();
        sku.setSkuNo(spu.getProductId());
        o.setSkuList(Collections.singletonList(sku));
        return o;
    }
}
