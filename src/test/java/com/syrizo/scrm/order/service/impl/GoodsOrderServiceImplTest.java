/*
 * Drives GoodsOrderServiceImpl in the full context, using orders set up by OrderTestSupport. The
 * pay-callback test builds an order with a coupon, an inviter link, an overtime entry, a CRM lead
 * and a CRM package. It then checks what one paid callback changes and that a repeated callback
 * does not use the coupon again. The other tests read the meeting order list, its Excel export,
 * the detail fetched by a stored link number and the notice model. The last test checks net school
 * pay channels and course pushes against a stub HTTP service under qyapi.api.url, seeding and
 * reading the stub over REST.
 */
package com.syrizo.scrm.order.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmOrderService;
import cn.mirevo.crm.common.service.dto.req.CrmOrderReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupDto;
import cn.mirevo.pay.business.dto.response.PayConfigGroupItem;
import cn.mirevo.pay.business.service.ScrmPayConfigService;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.order.dto.PayChannelReq;
import com.syrizo.scrm.order.dto.PaymentEntityRespDto;
import com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport;
import com.alibaba.excel.EasyExcel;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCommercePerformanceRecord;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCommercePerformanceRecordMapper;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.order.dto.MeetingOrderListRep;
import com.syrizo.scrm.order.dto.MeetingOrderListReq;
import com.syrizo.scrm.order.dto.OrderDetail;
import com.syrizo.scrm.order.dto.OrderNotifyDto;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.req.DetailWithoutLoginReq;
import com.syrizo.scrm.order.service.GoodsOrderService;
import com.syrizo.scrm.order.service.OrderNotificationService;
import com.syrizo.scrm.order.service.OrderTestSupport;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** GoodsOrderServiceImpl: the pay callback of a live-commerce order, its list, detail and notice model. */
@SpringBootTest(classes = Main.class)
class GoodsOrderServiceImplTest extends OrderTestSupport {
    @Autowired GoodsOrderService service;
    /**
     * A String-typed template, used to read the overtime sorted set directly.
     */
    @Autowired RedisTemplate<String, String> orderSets;
    @Autowired OrderNotificationService notifications;
    @Autowired ShopCouponMapper couponMapper;
    @Autowired MeetingCommercePerformanceRecordMapper performanceMapper;
    @Autowired CrmLeadsService leads;
    @Autowired CrmOrderService crmOrders;
    @Autowired PackageMapper packageMapper;
    @Autowired AppBindingsMapper bindings;
    @Autowired OrganizationMapper orgMapper;
    @Autowired ScrmPayConfigService payConfig;
    @Autowired ShopSpuMapper spuMapper;
    /**
     * The net school app binding is stored under this configured business, not under the test's
     * own business.
     */
    @Value("${main.biz.id}") Long mainBizId;
    /**
     * The base URL of the stub. The binding's net school domain points under it, and the
     * /stub/netschool paths seed and read the stub's data.
     */
    @Value("${qyapi.api.url}") String stubUrl;
    final RestTemplate rest = new RestTemplate();

    /**
     * Inserts an organization of the test business bound to a net school id. In the channel test,
     * only the school's organization gets a pay group key.
     */
    void org(long netSchoolId, String payGroupKey) {
        Organization g = new Organization();
        g.setNum("org" + ExportTestSupport.uid());
        g.setBizId(me.getBizId());
        g.setName("School org");
        g.setNetSchoolId(netSchoolId);
        g.setPayGroupKey(payGroupKey);
        g.setIsDeleted(0);
        orgMapper.insertSelective(g);
    }

    /**
     * Pairs up alternating name and value arguments, so ("id", 5, "orgName", "East") gives {id=5,
     * orgName=East}, and posts them as JSON to /stub/netschool/{kind}. An odd argument count
     * throws an ArrayIndexOutOfBoundsException, and a name that isn't a String throws a
     * ClassCastException.
     */
    void netSchool(String kind, Object... fieldsAndValues) {
        Map<String, Object> o = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            o.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        rest.postForObject(stubUrl + "/stub/netschool/" + kind, new HttpEntity<>(o, headers), JsonNode.class);
    }

    ShopCoupon coupon(String couponId) {
        ShopCoupon c = new ShopCoupon();
        // The coupon num reuses uid, so a second coupon in the same test would share the same num.
        c.setNum("cp" + uid);
        c.setBizId(me.getBizId());
        c.setCouponId(couponId);
        c.setUsedNum(0);
        c.setIsDeleted(0);
        couponMapper.insertSelective(c);
        return c;
    }

    /**
     * The tests use type 1 as the message that pays the order and pass the order's outOrderId as
     * the number.
     */
    PayMessageDto message(int type, String orderNum) {
        PayMessageDto m = new PayMessageDto();
        m.setMsgType(type);
        m.setOrderNum(orderNum);
        return m;
    }

    @Test
    void payCallbackPaysTheOrderUsesItsCouponAndCreditsTheInviter() throws Exception {
        login();
        member();
        Meeting meeting = meeting("Spring live");
        // The inviter string names the member inserted just above, "n" + uid.
        String cs = customerStr(meeting.getId(), "n" + uid);
        ShopOrder o = order("13800002222");
        ShopCoupon coupon = coupon("c" + uid);
        // The SKU lists the coupon, which the paid callback should count as used.
        index(o, sku("p" + uid, "Math course", coupon.getCouponId()), ext(meeting.getId(), cs));
        // Adds the order to the overtime sorted set, from which payment is expected to remove it.
        notifications.addOrder(me.getBizId(), o.getCreateTime(), o.getOrderId());
        // A CRM lead for the buyer's mobile, under which the CRM order should be filed.
        CrmLeadsReq lead = new CrmLeadsReq();
        lead.setCorpId(me.getCorpId());
        lead.setMobile("13800002222");
        String leadNum = leads.addLeads(lead).getNum();
        // The business has the CRM package.
        Package crm = new Package();
        crm.setSystemId(2L);
        crm.setName("CRM " + uid);
        packageMapper.insertSelective(crm);
        BusinessCustomer biz = bizMapper.selectByPrimaryKey(me.getBizId());
        // pkgIds is a comma-separated list; "x," puts the package id second instead of alone.
        biz.setPkgIds("x," + crm.getId());
        bizMapper.updateByPrimaryKeySelective(biz);

        // Other message types and unknown orders change nothing.
        service.handlePayCallBack(message(2, o.getOutOrderId()));
        service.handlePayCallBack(message(1, "none" + uid));
        assertEquals(OrderStatus.WAIT_PAY.getStatus(), shopOrderMapper.selectByPrimaryKey(o.getId()).getStatus());

        service.handlePayCallBack(message(1, o.getOutOrderId()));
        ShopOrder paid = shopOrderMapper.selectByPrimaryKey(o.getId());
        assertEquals(OrderStatus.PAID.getStatus(), paid.getStatus());
        assertNotNull(paid.getPayTime());
        refresh();
        OrderEsModel doc = esService.getOneById(o.getOrderId());
        assertEquals(OrderStatus.PAID.getStatus(), doc.getStatus());
        assertFalse(doc.getOrderDetail().getPayInfo().getPayTime().isEmpty());
        // belongUserId resolves to me, the user behind the inviting member named in the customer
        // string.
        assertEquals(me.getId(), doc.getExtInfo().getBelongUserId());
        assertEquals(1, couponMapper.selectByPrimaryKey(coupon.getId()).getUsedNum());
        // The business's overtime sorted set no longer scores the order id.
        assertNull(orderSets.opsForZSet().score("OVERTIME_LIMIT_PREFIX_OVERTIME_ORDER_" + me.getBizId(), o.getOrderId()));
        MeetingCommercePerformanceRecord probe = new MeetingCommercePerformanceRecord();
        probe.setOrderId(o.getOrderId());
        MeetingCommercePerformanceRecord record = performanceMapper.selectOne(probe);
        assertEquals(me.getId(), record.getUserId());
        // The performance record credits me with the order price 19990 for this meeting.
        assertEquals(19990L, record.getPaidAmount());
        assertEquals(meeting.getId(), record.getMeetingId());
        // The CRM files the order under the buyer's lead, for the inviter.
        CrmOrderReq crmOrder = crmOrders.getOrdersByLeadsNum(leadNum).get(0);
        assertEquals(o.getOrderId(), crmOrder.getOrderNo());
        assertEquals(o.getOutOrderId(), crmOrder.getTradeNo());
        assertEquals(me.getId(), crmOrder.getUserId());
        assertEquals(19990L, crmOrder.getTradeAmount());
        // The expected reason names the user twice and embeds the buyer name and the meeting
        // title.
        assertEquals(me.getName() + "邀请Han Meimei参加直播「Spring live」，客户下单，该客户归属" + me.getName(), crmOrder.getReleaseReason());

        // A repeated callback: the coupon is not used twice.
        service.handlePayCallBack(message(1, o.getOutOrderId()));
        assertEquals(1, couponMapper.selectByPrimaryKey(coupon.getId()).getUsedNum());
    }

    @Test
    void listDetailAndNoticeModelOfAMeetingOrder() throws Exception {
        login();
        member();
        Meeting meeting = meeting("Autumn live");
        String cs = customerStr(meeting.getId(), "n" + uid);
        // Replaces every non-digit of uid with 0 and keeps the first eight characters, e.g.
        // "a1b2c3d4e5" gives "01020304" and the mobile 13901020304. uid must have at least eight
        // characters, or substring throws.
        String mobile = "139" + uid.replaceAll("[^0-9]", "0").substring(0, 8);
        ShopOrder o = order(mobile);
        OrderEsModel m = index(o, sku("p" + uid, "Art course"), ext(meeting.getId(), cs));

        MeetingOrderListReq req = new MeetingOrderListReq();
        req.setMeetingId(meeting.getId());
        req.setPageDto(new PageDto());
        List<MeetingOrderListRep> list = service.orderList(req);
        assertEquals(1, list.size());
        MeetingOrderListRep rep = list.get(0);
        assertEquals(o.getOrderId(), rep.getOrderNo());
        assertEquals("Art course", rep.getSkuName());
        // The list reports the SKU sale price 20000 as the order amount, and 0 as paid while the
        // order is unpaid.
        assertEquals(20000L, rep.getOrderAmount());
        assertEquals(0L, rep.getPaidAmount());
        assertEquals(OrderStatus.WAIT_PAY.getDesc(), rep.getStatusDesc());
        assertEquals(mobile, rep.getCustomerMobile());
        // The export: amounts in yuan (ten-thousandths divided out).
        MockHttpServletResponse response = new MockHttpServletResponse();
        MeetingOrderListReq all = new MeetingOrderListReq();
        all.setMeetingId(meeting.getId());
        // This request has no page DTO. The export writes an Excel workbook into the mock
        // response.
        service.orderExport(response, all);
        // headRowNumber 0 returns the header as row 0 and the order as row 1, each as a map from
        // column index to cell text.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray()))
                .sheet().headRowNumber(0).doReadSync();
        assertEquals(2, rows.size());
        // The fourth column is empty. The amounts read 20000 / 10000 = "2" and 10 / 10000 =
        // "0.001", paid is "0", and the last column is the pay method.
        assertEquals(Arrays.asList(o.getOrderId(), "Han Meimei", mobile, null, "Art course", "2", "0.001", "0", "wx"),
                IntStream.range(0, 9).mapToObj(rows.get(1)::get).collect(Collectors.toList()));
        // Found by the buyer's mobile, not by another one.
        req.setName(mobile);
        assertEquals(1, service.orderList(req).size());
        // A different mobile must match no order.
        req.setName("13900000000");
        assertTrue(service.orderList(req).isEmpty());

        // A type-2 link parameter holding the order id. Its num is the key that
        // queryOrderDetailUnLogin reads, without a session.
        ParamEncry p = new ParamEncry();
        p.setNum("od" + uid);
        p.setType(2);
        p.setParams("{\"orderId\":\"" + o.getOrderId() + "\"}");
        p.setCreateTime(new Date());
        paramEncryMapper.insertSelective(p);
        DetailWithoutLoginReq d = new DetailWithoutLoginReq();
        d.setNum(p.getNum());
        OrderDetail detail = service.queryOrderDetailUnLogin(d);
        // The total is the product price 20000, and the real pay is the order price 19990.
        assertEquals(20000L, detail.getTotalPrice());
        assertEquals(19990L, detail.getRealPay());
        assertEquals("wx", detail.getPayType());

        // The notice draws on the meeting title, the inviter num from the customer string and the
        // name of the member inserted above.
        OrderNotifyDto notice = service.buildOrderNotifyModel(m, me.getBizId());
        assertEquals("直 播 间：Autumn live", notice.getOrderTitle());
        assertEquals("n" + uid, notice.getInviteNum());
        assertEquals("Lucy", notice.getWeworkUserName());
        assertEquals("Art course", notice.getProduct());
        assertEquals(mobile, notice.getPhone());
        // Resolving ownership from the mobile and the customer string also leads to me, while an
        // unknown customer string gives no inviter id.
        assertEquals(me.getId(), service.judgeOrderBelongUserId(me.getBizId(), me.getCorpId(), mobile, cs).getBelongUserId());
        assertNull(service.selectInviteUserId(me.getBizId(), "none" + uid));
    }

    /** A live room whose orders are all H5 or scan orders (no viewer string) lists them with no viewer. */
    @Test
    void orderListOfAMeetingWithoutViewerOrders() throws Exception {
        login();
        member();
        Meeting meeting = meeting("Scan live");
        // The same digit conversion as above, with a 137 prefix.
        ShopOrder o = order("137" + uid.replaceAll("[^0-9]", "0").substring(0, 8));
        // A null customer string means the order has no viewer link.
        index(o, sku("p" + uid, "Scan course"), ext(meeting.getId(), null));
        MeetingOrderListReq req = new MeetingOrderListReq();
        req.setMeetingId(meeting.getId());
        req.setPageDto(new PageDto());
        List<MeetingOrderListRep> list = service.orderList(req);
        // Order number and SKU name are compared as one string, so a failure shows both.
        assertEquals(o.getOrderId() + " Scan course", list.get(0).getOrderNo() + " " + list.get(0).getSkuName());
        assertEquals(1, list.size());
    }

    @Test
    void netSchoolPayChannelsAndCoursePush() throws Exception {
        login();
        // Soft-deletes every existing binding of this app code for the main business, repeating
        // until the lookup returns null. The loop ends only because the lookup skips rows with
        // isDeleted 1.
        for (AppBindings old; (old = bindings.selectByBizIdAndAppCode(mainBizId, "baijiayunwangxiao")) != null; ) {
            old.setIsDeleted(1);
            bindings.updateByPrimaryKeySelective(old);
        }
        AppBindings binding = new AppBindings();
        binding.setBizId(mainBizId);
        binding.setAppCode("baijiayunwangxiao");
        binding.setIsOpen(1);
        binding.setIsDeleted(0);
        // Points the net school domain at the stub under /netschool, with partner id p1.
        binding.setConfigJson("{\"netSchoolDomain\":\"" + stubUrl + "/netschool\",\"netSchoolPartnerId\":\"p1\"}");
        bindings.insertSelective(binding);
        try {
            // The region id is a nanosecond remainder below 100000000 and the school id is one
            // more, e.g. 12345678 and 12345679.
            long region = System.nanoTime() % 100_000_000L;
            long school = region + 1;
            // Seeds the stub with a region and a school that belongs to it.
            netSchool("regions", "id", region, "orgName", "East");
            netSchool("schools", "id", school, "regionId", region, "orgName", "School A");
            // Only the school's organization carries the key under which the pay group below is
            // created.
            org(region, null);
            org(school, "g" + uid);
            PayConfigGroupItem item = new PayConfigGroupItem();
            item.setPayChannelType(1);
            item.setMchId("mch" + uid);
            PayConfigGroupDto group = new PayConfigGroupDto();
            group.setCorpId(me.getCorpId());
            group.setGroupKey("g" + uid);
            group.setGroupName("Main account");
            group.setDetail(Collections.singletonList(item));
            // Creates the corp's pay group with a single channel of type 1. The test expects that
            // channel under the name asserted below.
            payConfig.addConfigGroup(group);
            PayChannelReq req = new PayChannelReq();
            req.setSchoolId(school);
            // Asked by school id, getPayChannels should return the group's single channel,
            // carrying the group name, the merchant id and the test business id.
            List<PaymentEntityRespDto> channels = service.getPayChannels(req);
            assertEquals(1, channels.size());
            assertEquals("Main account", channels.get(0).getPayGroupName());
            assertEquals("mch" + uid, channels.get(0).getMchId());
            assertEquals("微信公众号支付", channels.get(0).getPayChannelTypeName());
            assertEquals(me.getBizId(), channels.get(0).getBizId());

            // A paid net school course (goods 456 of type course, school 7) goes to the net school; other products don't.
            // the id's business field is six digits wide (other tests leave ten-digit business ids behind)
            String netSchoolId = String.format("%06d%02d%08d%04d", me.getBizId() % 1_000_000, 1, 456, 7);
            ShopSpu spu = new ShopSpu();
            spu.setBizId(me.getBizId());
            spu.setProductId(netSchoolId);
            spu.setSource(3);
            spu.setOutProductId(netSchoolId);
            spu.setIsDeleted(0);
            spuMapper.insertSelective(spu);
            ShopOrder o = order("13800006666");
            o.setPayTime(new Date());
            // The course order is pushed with a meeting-less ext, and the plain product "p" + uid
            // is pushed with no ext. Only the course order should reach the stub.
            service.pushOrderToNetSchool(me.getBizId(), me.getCorpId(), netSchoolId, o, ext(null, null));
            ShopOrder other = order("13800006667");
            other.setPayTime(new Date());
            service.pushOrderToNetSchool(me.getBizId(), me.getCorpId(), "p" + uid, other, null);
            JsonNode pushed = null;
            // Walks every order the stub holds. The plain product's order must never appear, and
            // the last entry carrying the course order number is kept.
            for (JsonNode n : rest.getForObject(stubUrl + "/stub/netschool/orders", JsonNode.class)) {
                String no = n.path("scrm_order_number").asText();
                assertNotEquals(other.getOrderId(), no);
                pushed = no.equals(o.getOrderId()) ? n : pushed;
            }
            assertEquals("13800006666", pushed.path("mobile").asText());
            // shop_id 456, shop_type 1 and school_id "7" are the goods, type and school fields
            // packed into the product id.
            assertEquals(456, pushed.path("shop_id").asLong());
            assertEquals(1, pushed.path("shop_type").asInt());
            assertEquals("7", pushed.path("school_id").asText());
            // 199 is expected against the order price of 19990; asLong drops any fraction of the
            // stored value.
            assertEquals(199, pushed.path("paid_price").asLong());
        } finally {
            // Hard-deletes the binding even if an assertion failed, so the main business is left
            // without it.
            bindings.deleteByPrimaryKey(binding.getId());
        }
    }
}
