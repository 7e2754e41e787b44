/*
 * Exercises meeting checkout through MeetingPayService in a Spring context. A viewer orders goods
 * shown in a live room and pays by official-account JSAPI, scan, H5 or mini program. Helpers write
 * the rows a purchase needs straight through the mappers: goods() lists a spu and sku in a room,
 * viewer() stores the parameters whose num becomes the customerStr, coupon() and hold() give the
 * buyer coupons, and order() builds the request. Tests then read back the shop order, pay order,
 * pay record, buyer and search document, and use await for parts written after pay returns.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.service.PayOrderService;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerCoupon;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerOrderRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsRel;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerCouponMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerOrderRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsRelMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.payorder.entity.PayOrder;
import com.syrizo.scrm.dal.payorder.entity.PayRecord;
import com.syrizo.scrm.dal.payorder.mapper.PayOrderMapper;
import com.syrizo.scrm.dal.payorder.mapper.PayRecordMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.entity.ShopSpu;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopCouponMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopSpuMapper;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPayResp;
import com.syrizo.scrm.meeting.dto.request.MeetingJSAPIConfigDto;
import com.syrizo.scrm.meeting.dto.request.MeetingOrderStatusReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPayInitReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPayReqDto;
import com.syrizo.scrm.meeting.service.MeetingPayService;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.service.impl.MeetingTestSupport;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;

/** MeetingPayServiceImpl: a viewer buys a meeting's goods; the pay centre (a stand-in) opens the payment, only the test marks it paid. */
@SpringBootTest(classes = Main.class)
class MeetingPayServiceImplTest extends MeetingTestSupport {
    /**
     * Values passed to setType on the pay and pay-init requests, named for the pay modes the tests
     * use.
     */
    private static final int JSAPI = 1;
    private static final int NATIVE = 2;
    private static final int APPLET = 3;
    private static final int H5 = 4;
    @Autowired MeetingPayService service;
    /**
     * Called only to mark an order paid, which orderStatus then reports.
     */
    @Autowired PayOrderService payCentre;
    @Autowired ComponentTokenService componentTokenService;
    @Autowired ShopSpuMapper spuMapper;
    @Autowired ShopSkuMapper skuMapper;
    @Autowired MeetingGoodsRelMapper goodsRelMapper;
    @Autowired ParamEncryMapper paramEncryMapper;
    @Autowired MeetingCustomerInfoMapper customerInfoMapper;
    @Autowired MeetingCustomerOrderRelationMapper orderRelationMapper;
    @Autowired MeetingCustomerCouponMapper customerCouponMapper;
    @Autowired ShopCouponMapper couponMapper;
    @Autowired ShopOrderMapper shopOrderMapper;
    @Autowired PayOrderMapper payOrderMapper;
    @Autowired PayRecordMapper payRecordMapper;
    @Autowired AppletInfoMapper appletInfoMapper;
    @Autowired GoodsOrderEsService orderEs;

    @Test
    void aViewerPaysThroughTheOfficialAccountAndTheOrderWaitsForThePayCentre() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        // Binds an official account to the business and returns its app id, which the JSAPI config
        // and pay data must carry.
        String appId = official(b, new Date());
        MeetingPayInitReq init = new MeetingPayInitReq();
        init.setRoomId(m.getRoomId());
        init.setType(JSAPI);
        // The '#goods' fragment is dropped from the signed url, as the check below shows.
        init.setUrl("http://127.0.0.1:8080/live?a=1#goods");
        MeetingJSAPIConfigDto config = service.payInit(init).getConfigData();
        assertEquals(appId, config.getAppId());
        // JS-SDK signature: sha1 over ticket, nonce, timestamp and the url without its fragment,
        // joined in that key order.
        assertEquals(DigestUtils.sha1Hex("jsapi_ticket=" + componentTokenService.getComponentJsapiTicket() + "&noncestr=" + config.getNonceStr()
                + "&timestamp=" + config.getTimeStamp() + "&url=http://127.0.0.1:8080/live?a=1"), config.getSignature());

        // Price 5017, and order() asks for 2 units.
        ShopSku sku = goods(b, m, 5017L, 0);
        String cs = viewer(m, "o" + uid());
        MeetingPayReqDto dto = order(m, sku, JSAPI, cs);
        MeetingPayResp resp = service.pay(new MockHttpServletRequest(), dto);
        // Not paid yet: the pay centre has only opened a payment, whose prepay id is returned in
        // the package.
        assertFalse(resp.isPaySuccess());
        assertEquals(appId, resp.getPayData().getAppId());
        assertTrue(resp.getPayData().getPayPackage().startsWith("prepay_id="), resp.getPayData().getPayPackage());
        ShopOrder o = shopOrder(b);
        assertEquals(OrderStatus.WAIT_PAY.getStatus(), o.getStatus());
        // 2 × 5017 = 10034, the same total found on the pay order and the pay record.
        assertEquals(10034L, o.getOrderPrice());
        assertEquals(resp.getPayData().getPrepayId(), o.getPrepayId());
        PayOrder po = new PayOrder();
        po.setOrderNum(o.getOrderId());
        assertEquals(10034L, payOrderMapper.selectOne(po).getTotalAmount());
        PayRecord pr = new PayRecord();
        pr.setOrderNum(o.getOrderId());
        // The pay record's trade number is the shop order's out order id, which is also the id
        // orderStatus takes.
        assertEquals(o.getOutOrderId(), payRecordMapper.selectOne(pr).getPayTradeNum());
        assertEquals(10034L, payRecordMapper.selectOne(pr).getTotalAmount());
        // The meeting is new, so its only customer info is this buyer's.
        MeetingCustomerInfo buyer = customers(m).get(0);
        assertEquals(dto.getUserNumber(), buyer.getBjyNumber());
        assertEquals(cs, buyer.getCustomerStr());
        // The order relation and the search document appear after pay returns, so both are awaited
        // before checking.
        await(() -> orderRelation(o) != null);
        assertEquals(buyer.getNum(), orderRelation(o).getMeetingCustomerNum());
        await(() -> orderEs.getOneById(o.getOrderId()) != null);
        OrderEsModel doc = orderEs.getOneById(o.getOrderId());
        assertEquals(OrderStatus.WAIT_PAY.getStatus(), doc.getStatus());
        assertEquals(m.getId(), doc.getExtInfo().getMeetingId());

        MeetingOrderStatusReq status = new MeetingOrderStatusReq();
        status.setOrderId(o.getOutOrderId());
        // Status 0 while unpaid, 1 once the pay centre has the order marked paid.
        assertEquals(0, service.orderStatus(status).getStatus());
        payCentre.markPaid(o.getOutOrderId());
        assertEquals(1, service.orderStatus(status).getStatus());
        // An unknown out order id throws IllegalArgumentException with this message.
        status.setOrderId("none" + uid());
        assertEquals("订单不存在", assertThrows(IllegalArgumentException.class, () -> service.orderStatus(status)).getMessage());
    }

    @Test
    void h5AndScanPaymentsNeedNoIdentityAndCouponsLowerThePriceDownToAFreeOrder() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        ShopSku sku = goods(b, m, 5000L, 0);
        // No customerStr: the H5 order still goes through, and a buyer is stored with the
        // request's mobile.
        MeetingPayReqDto h5 = order(m, sku, H5, null);
        h5.setWapUrl("http://127.0.0.1:8080/live?room=1");
        MeetingPayResp resp = service.pay(new MockHttpServletRequest(), h5);
        assertTrue(resp.getPayData().getMwebUrl().startsWith("weixin://wap/pay"), resp.getPayData().getMwebUrl());
        // For H5 the pay data's order num is the shop order's out order id.
        assertEquals(shopOrder(b).getOutOrderId(), resp.getPayData().getOrderNum());
        MeetingCustomerInfo buyer = customers(m).get(0);
        assertEquals(h5.getMobile(), buyer.getBjyMobile());

        // The buyer holds a full-discount coupon: 1 000 off from 8 000 on.
        ShopCoupon full = coupon(b, 2, 8000L, 1000L);
        hold(m, buyer, full);
        MeetingPayReqDto scan = order(m, sku, NATIVE, null);
        // Reuses the H5 order's user number so that the scan orders come from the buyer who holds
        // the coupons.
        scan.setUserNumber(h5.getUserNumber());
        scan.setCouponId(full.getNum());
        // 1 × 5000 is below the 8000 threshold, so the coupon does not apply and the second order
        // costs 5000.
        scan.setAmount(1);
        assertTrue(service.pay(new MockHttpServletRequest(), scan).getPayData().getCodeUrl().startsWith("weixin://wxpay/"));
        // 2 × 5000 = 10000 reaches 8000, so 1000 comes off: the third order costs 9000 and is
        // marked discounted.
        scan.setAmount(2);
        service.pay(new MockHttpServletRequest(), scan);
        List<ShopOrder> orders = shopOrders(b);
        assertEquals(5000L, orders.get(1).getOrderPrice());
        assertEquals(9000L, orders.get(2).getOrderPrice());
        assertTrue(orders.get(2).getIsDiscounted());

        // A direct-discount coupon worth more than the goods: free, paid at once, the pay centre not asked.
        ShopCoupon direct = coupon(b, 4, null, 20000L);
        MeetingCustomerCoupon held = hold(m, buyer, direct);
        scan.setCouponId(direct.getNum());
        // 2 × 5000 = 10000 less a 20000 discount leaves nothing to pay, so the fourth order is
        // priced 0.
        resp = service.pay(new MockHttpServletRequest(), scan);
        assertTrue(resp.isPaySuccess());
        assertNull(resp.getPayData());
        ShopOrder free = shopOrders(b).get(3);
        assertEquals(0L, free.getOrderPrice());
        // Out order id '0' and no pay order, because the free order never reaches the pay centre.
        assertEquals("0", free.getOutOrderId());
        assertEquals(OrderStatus.PAID.getStatus(), free.getStatus());
        assertNotNull(free.getPayTime());
        PayOrder po = new PayOrder();
        po.setOrderNum(free.getOrderId());
        assertNull(payOrderMapper.selectOne(po));
        // The held coupon is marked used after pay returns, hence the await. The coupon's used
        // count goes from 0 to 1.
        await(() -> customerCouponMapper.selectByPrimaryKey(held.getId()).getIsUse() == 1);
        assertEquals(1, couponMapper.selectByPrimaryKey(direct.getId()).getUsedNum());
    }

    @Test
    void ordersNeedListedGoodsOfTheRoomAKnownViewerAndAnAccountToPayWith() {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        // needAddress is 1, so an order without an address is refused.
        ShopSku sku = goods(b, m, 5000L, 1);
        String cs = viewer(m, "o" + uid());
        MeetingPayReqDto dto = order(m, sku, JSAPI, cs);
        dto.setAddress(null);
        // Each step mends the previous fault, so every message names the first check that this
        // input fails.
        assertEquals("请填写地址", payError(dto));
        dto.setAddress("1 Road");
        dto.setAmount(0);
        assertEquals("购买数量不正确", payError(dto));
        dto.setAmount(1);
        dto.setCustomerStr("none" + uid());
        // A customerStr with no stored parameters fails the identity check.
        assertEquals("您的身份信息校验失败，请重新授权进入直播间", payError(dto));
        dto.setCustomerStr(cs);
        // This business has no official account, so JSAPI has nothing to pay with.
        assertEquals("当前直播间暂未开通微信公众号支付", payError(dto));
        // Switches to mini-program pay with an app id the business has not registered.
        dto.setType(APPLET);
        dto.setAppId("wxap" + uid());
        assertEquals("未授权该小程序", payError(dto));

        // Goods from another meeting of the same business: the sku exists but is not shown in this
        // room.
        dto.setSkuId(goods(b, meeting(b), 5000L, 0).getSkuId());
        // This check and the ones below fail on goods or room while the app id is still
        // unregistered, so they run before the mini-program check.
        assertEquals("商品不存在", payError(dto));
        ShopSpu spu = new ShopSpu();
        spu.setBizId(b.getId());
        spu.setProductId(sku.getProductId());
        spu = spuMapper.selectOne(spu);
        // Status 11 on the spu, instead of the 5 that goods() lists it with, makes the goods count
        // as off-shelf.
        spu.setStatus(11);
        spuMapper.updateByPrimaryKeySelective(spu);
        dto.setSkuId(sku.getSkuId());
        assertEquals("该商品已经下架了", payError(dto));
        dto.setRoomId("none" + uid());
        assertEquals("直播间不存在", payError(dto));
        // None of the refused requests left an order behind.
        assertTrue(shopOrders(b).isEmpty());

        // The business's own mini program pays.
        AppletInfo applet = new AppletInfo();
        applet.setBizId(b.getId());
        applet.setAppId(dto.getAppId());
        applet.setIsDeleted(0);
        // Registering the app id for the business is what lets the mini-program payment go
        // through.
        appletInfoMapper.insertSelective(applet);
        dto.setRoomId(m.getRoomId());
        // Fresh goods in the right room, because the first sku's spu was taken off-shelf above.
        dto.setSkuId(goods(b, m, 5000L, 0).getSkuId());
        assertEquals(dto.getAppId(), service.pay(new MockHttpServletRequest(), dto).getPayData().getAppId());
        assertEquals(1, shopOrders(b).size());
    }

    private String payError(MeetingPayReqDto dto) {
        // Runs pay and returns the message of the IllegalArgumentException it must throw. A
        // success or any other exception fails the test.
        return assertThrows(IllegalArgumentException.class, () -> service.pay(new MockHttpServletRequest(), dto)).getMessage();
    }

    /** Listed goods (a spu and its sku at that price) shown in the meeting's room. */
    private ShopSku goods(BusinessCustomer b, Meeting m, long price, int needAddress) {
        String productId = "p" + uid();
        ShopSpu spu = new ShopSpu();
        spu.setBizId(b.getId());
        spu.setProductId(productId);
        // Status 5 on both spu and sku marks the goods listed. needAddress in the spu body decides
        // whether an order must carry an address.
        spu.setStatus(5);
        spu.setSpuBody("{\"title\":\"Math course\",\"needAddress\":" + needAddress + ",\"headImg\":[\"h.png\"]}");
        spu.setIsDeleted(0);
        spuMapper.insertSelective(spu);
        ShopSku sku = new ShopSku();
        sku.setBizId(b.getId());
        sku.setProductId(productId);
        sku.setSkuId("s" + uid());
        sku.setSalePrice(price);
        sku.setSkuBody("{}");
        sku.setStatus(5);
        sku.setSource(1);
        sku.setIsDeleted(0);
        skuMapper.insertSelective(sku);
        MeetingGoodsRel rel = new MeetingGoodsRel();
        rel.setBizId(b.getId());
        rel.setMeetingId(m.getId());
        rel.setRoomId(m.getRoomId());
        rel.setGoodsProductId(productId);
        rel.setStatus(1);
        // Relation status 1 with the room id is what shows the product in the meeting's room.
        goodsRelMapper.insertSelective(rel);
        return sku;
    }

    /** A viewer who came in live through the official account; answers the viewer's customerStr. */
    private String viewer(Meeting m, String openId) {
        ParamEncry p = new ParamEncry();
        p.setNum("cs" + uid());
        // Type-1 parameters hold the meeting id and open id as JSON. Their num is what the viewer
        // passes as customerStr.
        p.setType(1);
        p.setParams("{\"meetingId\":" + m.getId() + ",\"openId\":\"" + openId + "\"}");
        p.setCreateTime(new Date());
        paramEncryMapper.insertSelective(p);
        // Ties that num to the meeting, the open id and the viewer's name through the inherited
        // relation mapper.
        MeetingCustomerParamEncryRelation r = new MeetingCustomerParamEncryRelation();
        r.setNum("r" + uid());
        r.setBizId(m.getBizId());
        r.setMeetingId(m.getId());
        r.setEncryNum(p.getNum());
        r.setOpenId(openId);
        r.setBjyName("Han Meimei");
        r.setWatchType(1);
        relationMapper.insertSelective(r);
        return p.getNum();
    }

    private MeetingPayReqDto order(Meeting m, ShopSku sku, int type, String customerStr) {
        MeetingPayReqDto dto = new MeetingPayReqDto();
        dto.setRoomId(m.getRoomId());
        dto.setSkuId(sku.getSkuId());
        dto.setAmount(2);
        dto.setType(type);
        dto.setCustomerStr(customerStr);
        // nanoTime keeps user numbers apart, so each order() call is a new buyer unless the test
        // copies the number.
        dto.setUserNumber(String.valueOf(System.nanoTime()));
        dto.setName("Han Meimei");
        // 10 000 000 plus an int below 90 000 000 always has 8 digits, so the mobile has 11: an
        // int of 5 gives 13910000005.
        dto.setMobile("139" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000)));
        dto.setAddress("1 Road");
        return dto;
    }

    /**
     * fullPrice is the threshold from which the discount applies, null for the direct-discount
     * coupon. discount is the amount taken off.
     */
    private ShopCoupon coupon(BusinessCustomer b, int type, Long fullPrice, long discount) {
        ShopCoupon c = new ShopCoupon();
        c.setNum("cp" + uid());
        c.setBizId(b.getId());
        c.setCouponId("c" + uid());
        c.setType(type);
        c.setUsageScenario(2);
        c.setProductPrice(fullPrice);
        c.setDiscountFee(discount);
        c.setValidType(2);
        c.setValidDayNum(7);
        // Starts at 0 uses, so the free order's use shows as a count of 1.
        c.setUsedNum(0);
        c.setIsDeleted(0);
        couponMapper.insertSelective(c);
        return c;
    }

    private MeetingCustomerCoupon hold(Meeting m, MeetingCustomerInfo buyer, ShopCoupon c) {
        MeetingCustomerCoupon held = new MeetingCustomerCoupon();
        held.setNum("mc" + uid());
        held.setBizId(m.getBizId());
        held.setMeetingId(m.getId());
        held.setMeetingCustomerNum(buyer.getNum());
        held.setCouponNum(c.getNum());
        // Given unused, so a later value of 1 shows that an order consumed it.
        held.setIsUse(0);
        held.setCreateTime(new Date());
        customerCouponMapper.insertSelective(held);
        return held;
    }

    private List<MeetingCustomerInfo> customers(Meeting m) {
        MeetingCustomerInfo c = new MeetingCustomerInfo();
        c.setMeetingId(m.getId());
        return customerInfoMapper.select(c);
    }

    private List<ShopOrder> shopOrders(BusinessCustomer b) {
        ShopOrder o = new ShopOrder();
        o.setBizId(b.getId());
        List<ShopOrder> list = shopOrderMapper.select(o);
        // Sorted by ascending id, and the tests index this list in the order the orders were
        // placed.
        list.sort((x, y) -> x.getId().compareTo(y.getId()));
        return list;
    }

    private ShopOrder shopOrder(BusinessCustomer b) {
        // The business's first order, used in tests that have placed only one so far.
        return shopOrders(b).get(0);
    }

    private MeetingCustomerOrderRelation orderRelation(ShopOrder o) {
        MeetingCustomerOrderRelation r = new MeetingCustomerOrderRelation();
        r.setOrderId(o.getOrderId());
        // selectOne expects at most one relation per order id.
        return orderRelationMapper.selectOne(r);
    }
}
