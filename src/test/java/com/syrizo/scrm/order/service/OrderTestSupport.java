/*
 * Base class for the order service tests. login creates a business and a user through
 * ExportTestSupport and stores the result in me, which every other helper reads, so login must run
 * first. member, meeting and customerStr insert the rows that tie an order to a meeting and an
 * inviting member, and order inserts an unpaid shop_order row. sku and ext build inputs without
 * saving them; index passes them with the order to GoodsOrderEsService.insertByShopOrder. refresh
 * makes Elasticsearch refresh the order index, so searches see new writes at once.
 */
package com.syrizo.scrm.order.service;

import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.enums.PayChannelType;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.order.dto.AddressInfo;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.ShopSkuDto;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.model.OrderEsModel;
import com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport;
import java.util.Collections;
import java.util.Date;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/** A logged-in member of a new business, and its live-commerce shop orders: rows in shop_order, documents in the order index. */
public abstract class OrderTestSupport {
    @Autowired protected GoodsOrderEsService esService;
    @Autowired protected ShopOrderMapper shopOrderMapper;
    @Autowired protected MeetingMapper meetingMapper;
    @Autowired protected ParamEncryMapper paramEncryMapper;
    @Autowired protected BusinessCustomerMapper bizMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected WeworkUserMapper weworkUserMapper;
    @Autowired protected RedisTemplate<String, Object> redis;
    @Autowired protected RestHighLevelClient es;
    @Value("${spring.redis.key.prefix}") protected String prefix;
    @Value("${scrm.elasticsearch.shopOrderIndex}") protected String index;

    /**
     * There is one uid per test instance. member puts it in num as "n" + uid, and subclasses build
     * the matching inviter num the same way.
     */
    protected final String uid = ExportTestSupport.uid();
    /**
     * me is null until login runs, and the helpers below dereference it.
     */
    protected CurrentUserInfo me;

    protected CurrentUserInfo login() {
        // The login name carries uid, so each test instance logs in as a new user.
        me = ExportTestSupport.login(bizMapper, userMapper, redis, prefix, "wu" + uid);
        return me;
    }

    /** The corp's member behind the logged-in user: num "n{uid}", named Lucy. */
    protected WeworkUser member() {
        WeworkUser w = new WeworkUser();
        w.setBizId(me.getBizId());
        w.setCorpId(me.getCorpId());
        w.setNum("n" + uid);
        w.setWeworkUserId(me.getWeworkUserId());
        w.setName("Lucy");
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        return w;
    }

    protected Meeting meeting(String title) {
        Meeting m = new Meeting();
        // An id past any earlier run's: the order index outlives the database.
        m.setId(System.currentTimeMillis());
        m.setNum("m" + ExportTestSupport.uid());
        m.setBizId(me.getBizId());
        m.setCorpId(me.getCorpId());
        m.setTitle(title);
        meetingMapper.insertSelective(m);
        return m;
    }

    /** A stored meeting link parameter (type 1) naming the inviting member. */
    protected String customerStr(Long meetingId, String weworkUserNum) {
        ParamEncry p = new ParamEncry();
        p.setNum("cs" + ExportTestSupport.uid());
        p.setType(1);
        // The params are JSON with meetingId as a number and weworkUserNum as a string, e.g.
        // {"meetingId":42,"weworkUserNum":"n7"}. The values are concatenated without escaping, so
        // the num must contain no quote.
        p.setParams("{\"meetingId\":" + meetingId + ",\"weworkUserNum\":\"" + weworkUserNum + "\"}");
        p.setCreateTime(new Date());
        paramEncryMapper.insertSelective(p);
        // Callers put the row's num, not its params, into ExtInfo.customerStr.
        return p.getNum();
    }

    /** An unpaid order row of the business: price 19990 (after 10 off), bought by mobile. */
    protected ShopOrder order(String mobile) {
        ShopOrder o = new ShopOrder();
        o.setNum("so" + ExportTestSupport.uid());
        o.setBizId(me.getBizId());
        o.setCorpId(me.getCorpId());
        // orderId comes from the nanosecond clock as a string. outOrderId is the number the
        // pay-callback tests look the order up by.
        o.setOrderId(String.valueOf(System.nanoTime()));
        o.setOutOrderId("out" + ExportTestSupport.uid());
        o.setStatus(OrderStatus.WAIT_PAY.getStatus());
        o.setPayMethod("wx");
        // productPrice 20000 minus discountedPrice 10 gives orderPrice 19990. The three values are
        // set separately, so changing one doesn't adjust the others.
        o.setProductPrice(20000L);
        o.setOrderPrice(19990L);
        o.setDiscountedPrice(10L);
        AddressInfo a = new AddressInfo();
        a.setUserName("Han Meimei");
        a.setTelNumber(mobile);
        a.setDetailInfo("1/2 Road");
        // The address is stored as a fastjson string. Its telNumber is the mobile that tests later
        // read back from the index and the centre.
        o.setAddressinfo(JSON.toJSONString(a));
        o.setIsDeleted(0);
        o.setCreateTime(new Date());
        o.setUpdateTime(new Date());
        shopOrderMapper.insertSelective(o);
        return o;
    }

    protected ShopSkuDto sku(String productId, String title, String... couponIds) {
        ShopSkuDto s = new ShopSkuDto();
        s.setProductId(productId);
        s.setSkuId(productId + "1");
        s.setTitle(title);
        s.setAmount(1);
        s.setSalePrice(20000L);
        s.setSkuBody("{\"thumbImg\":\"t.png\"}");
        // With no coupon ids, the SKU gets null rather than an empty list.
        s.setCouponIds(couponIds.length == 0 ? null : java.util.Arrays.asList(couponIds));
        return s;
    }

    protected ExtInfo ext(Long meetingId, String customerStr) {
        ExtInfo e = new ExtInfo();
        e.setMeetingId(meetingId);
        e.setCustomerStr(customerStr);
        // The customer name matches the address user name, which the search tests rely on.
        e.setCustomerName("Han Meimei");
        return e;
    }

    /** Indexes the order through the program (and adds it to the customer centre), then refreshes the index. */
    protected OrderEsModel index(ShopOrder o, ShopSkuDto sku, ExtInfo ext) throws Exception {
        MeetingCustomerInfo viewer = new MeetingCustomerInfo();
        viewer.setBizId(me.getBizId());
        viewer.setMeetingId(ext.getMeetingId());
        // The viewer info carries only the business and the meeting. The order source, the pay
        // channel and the pay amount (the order price) are the same for every order indexed here.
        OrderEsModel m = esService.insertByShopOrder(o, Collections.singletonList(sku), ext, OrderSource.MEETING_ORDER, viewer,
                PayChannelType.WEIXIN_JSAPI, o.getOrderPrice());
        refresh();
        return m;
    }

    protected void refresh() throws Exception {
        // Refreshes only the order index, which makes the new document searchable at once.
        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
    }
}
