/*
 * Checks ContactCenterService, which shows one customer as the customer centre, the CRM leads
 * service and SCRM's own tables know it, and changes its mobiles in all of them. The tests use
 * what ContactTestSupport provides: the business biz, corpId, the members me and other, the
 * logged-in user with its info, the customer store and helpers such as contact, relate,
 * remarkMobile and tags. Each test first writes its data through the centre's services, the CRM
 * service or the mappers, then reads it back through ContactCenterService. Many reads take a
 * PageDto and write the total count back into it, so the tests check that count after the call.
 * The mobile-change test also reads the Kafka topic for the message the change sends.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerInfoPageReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.QueryBindStatusReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.follow.FollowInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSubmitReq;
import cn.mirevo.customer.center.dto.resp.CustomerBasicInfoLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderResp;
import cn.mirevo.customer.center.dto.resp.EventResp;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.OrderCenterService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.region.entity.Area;
import com.syrizo.scrm.dal.region.mapper.AreaMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskDetailMapper;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.follow.dto.FollowInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import com.syrizo.scrm.wework.contact.dto.ContactAssocaiteReqDto;
import com.syrizo.scrm.wework.contact.dto.ContactAssociateRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerBindInfoDto;
import com.syrizo.scrm.wework.contact.dto.CustomerDetailRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerRouteInfoReqDto;
import com.syrizo.scrm.wework.contact.dto.FollowListReqDto;
import com.syrizo.scrm.wework.contact.dto.FollowListRespDto;
import com.syrizo.scrm.wework.contact.dto.ModMobileReqDto;
import com.syrizo.scrm.wework.contact.dto.RemarkContactInfoResp;
import com.syrizo.scrm.wework.contact.dto.RemarkContactReq;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import com.syrizo.scrm.wework.contact.service.ContactCenterService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactCenterServiceImpl shows a customer as the customer centre, the CRM and SCRM's own rows know it, and changes its mobiles everywhere. */
@SpringBootTest(classes = Main.class)
class ContactCenterServiceImplTest extends ContactTestSupport {
    @Autowired ContactCenterService contactCenterService;
    @Autowired CustomerCenterService customerCenterService;
    @Autowired CcCustomerInfoService ccCustomerInfoService;
    @Autowired CcCustomerFollowRecordService ccFollowService;
    @Autowired CcCustomerOrderService ccOrderService;
    @Autowired OrderCenterService orderCenterService;
    @Autowired CrmLeadsService crmLeadsService;
    @Autowired FollowService followService;
    @Autowired ChannelMapper channelMapper;
    @Autowired AreaMapper areaMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired SmsTaskDetailMapper smsTaskDetailMapper;
    @Autowired OfficialAccountMapper officialAccountMapper;
    @Autowired AppletInfoMapper appletInfoMapper;
    /**
     * Both are used only to read back the Kafka message sent when a customer's mobile changes.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.scrm_common_msg}") String commonTopic;

    /**
     * Takes mobiles from the customer-centre test's generator, so both test classes build their
     * numbers one way.
     */
    static String mobile() {
        return com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest.mobile();
    }

    /**
     * A new PageDto each time, because the services write their total into it and a reused one
     * would carry an earlier count.
     */
    CustomerInfoPageReq page(String customerNum) {
        CustomerInfoPageReq p = new CustomerInfoPageReq();
        p.setCustomerNum(customerNum);
        p.setPageDto(new PageDto());
        return p;
    }

    /** The logged-in user acts as its own member. */
    void loginAsMe() {
        // The stored login is written again after the change, since the services read the current
        // user from Redis, not from this object.
        info.setWeworkUserId(me.getWeworkUserId());
        TestLogin.login(redisTemplate, prefix, info);
    }

    /** The business gets the CRM system. */
    void crm() {
        Package p = new Package();
        // The package id is stored in the business's pkgIds as text; tests that never call this
        // method run without a lead (getCrmLeadsInfo gives null).
        p.setSystemId(2L);
        packageMapper.insertSelective(p);
        biz.setPkgIds(p.getId().toString());
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
    }

    /**
     * Returned with its generated id and num: the contact's channelNum refers to the num and the
     * contact log to the id.
     */
    Channel channel(String name) {
        Channel ch = new Channel();
        ch.setNum("ch" + uid());
        ch.setBizId(biz.getId());
        ch.setCorpId(corpId);
        ch.setName(name);
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        return ch;
    }

    Area area(String name, String parent) {
        Area a = new Area();
        a.setCode("a" + uid());
        a.setName(name);
        // A null parent makes a top-level area; the customer detail joins the names down the
        // chain, as in "GuangdongShenzhen".
        a.setParentCode(parent);
        areaMapper.insertSelective(a);
        return a;
    }

    WeworkContactRelation remark(WeworkContactRelation r, String remark) {
        r.setRemark(remark);
        // Selective update writes only the non-null fields, here the new remark; the same row
        // comes back so a call can wrap relate.
        relationMapper.updateByPrimaryKeySelective(r);
        return r;
    }

    @Test
    void customerDetailJoinsTheCentreWithChannelAreaAndTheRemarkSeen() {
        WeworkContact c = contact("Li Lei");
        Channel ch = channel("Spring fair");
        c.setChannelNum(ch.getNum());
        c.setGender(1);
        weworkContactMapper.updateByPrimaryKeySelective(c);
        // The contact is pushed to the customer centre first, so the area and mobile written next
        // attach to an existing customer.
        contactCenterService.pushCustomerDetail(c.getCustomerNum());
        Area province = area("Guangdong", null);
        Area city = area("Shenzhen", province.getCode());
        ModMobileReq place = new ModMobileReq();
        place.setBizId(biz.getId());
        place.setCustomerNum(c.getCustomerNum());
        place.setArea(city.getCode());
        // A change request holding only the area is used here to set the city, with no mobile in
        // it.
        ccCustomerInfoService.modCustomerMobiles(place);
        String m = mobile();
        store.linkMobile(biz.getId(), m, c.getCustomerNum());
        remark(relate(me, c, new Date()), "Mr Li");
        WeworkContactRelation others = remark(relate(other, c, new Date()), "Boss Li");

        // A null business id still finds the customer, by its number.
        CustomerDetailRespDto d = contactCenterService.queryCustomerDetail(c.getCustomerNum(), null);
        assertEquals("Li Lei", d.getName());
        assertEquals(1, d.getGender().intValue());
        assertEquals(m, d.getMobile1());
        assertEquals("Spring fair", d.getChannelName());
        assertEquals(city.getCode(), d.getAreaDto().getId());
        assertEquals("GuangdongShenzhen", d.getAreaDto().getName());
        // Two members' remarks: neither is chosen, the customer's own name stands.
        assertEquals("Li Lei", d.getRemark());
        // The one remark that differs from the name.
        remark(others, "Li Lei");
        // With other's remark now equal to the name, me's "Mr Li" is the only remark that differs
        // and is shown, here looked up by contact id.
        assertEquals("Mr Li", contactCenterService.queryCustomerDetailByContactId(c.getContactId()).getRemark());
        // A user who is a member sees its own remark.
        remark(others, "Boss Li");
        loginAsMe();
        assertEquals("Mr Li", contactCenterService.queryCustomerDetail(c.getCustomerNum(), biz.getId()).getRemark());
        // An unknown customer number gives a detail object with a null name, not null.
        assertNull(contactCenterService.queryCustomerDetail("C-unknown-" + uid(), null).getName());

        // The mobile is bound to this customer, not to another one.
        QueryBindStatusReq bind = new QueryBindStatusReq();
        bind.setMobile(m);
        bind.setCustomerNum(c.getCustomerNum());
        // bindStatus is false while the mobile belongs to the customer asked about, and true once
        // it is asked for a different customer.
        assertFalse(contactCenterService.bindStatus(bind));
        bind.setCustomerNum(contact("Han Meimei").getCustomerNum());
        assertTrue(contactCenterService.bindStatus(bind));
    }

    /** An order of the customer (found by its mobile) entered by creator for user. */
    OrderReq order(Long bizId, String mobile, Long createBy, Long userId, long amount) {
        // The order is registered first, then submitted with one payment record for the full
        // amount.
        OrderReq o = new OrderReq();
        o.setBizId(bizId);
        o.setOrderNo("dd" + uid());
        o.setCreateBy(createBy);
        o.setUserId(userId);
        o.setOrderAmount(amount);
        ccOrderService.addOrderManuel(o);
        OrderRecordReq pay = new OrderRecordReq();
        pay.setOrderNo(o.getOrderNo());
        pay.setPayAmount(amount);
        OrderSubmitReq submit = new OrderSubmitReq();
        submit.setBizId(bizId);
        submit.setOrderRecordReqs(Collections.singletonList(pay));
        CustomerDetailReq lead = new CustomerDetailReq();
        lead.setMobile(mobile);
        // The lead carries only the mobile, through which the order reaches the customer linked to
        // that mobile.
        submit.setLeadsReq(lead);
        orderCenterService.submit(submit);
        return o;
    }

    @Test
    void stageOrdersRouteAndChangeLogsOfTheCustomer() {
        WeworkContact c = contact("Wei Hua");
        String num = c.getCustomerNum();
        SetStageReq stage = new SetStageReq();
        stage.setBizId(biz.getId());
        stage.setCustomerNum(num);
        stage.setStageId(77L);
        customerCenterService.pushCustomerStage(stage);
        // The stage pushed to the centre is read back as given.
        assertEquals(77L, contactCenterService.queryCustomerStage(num, null).getStageId().longValue());

        // Orders, with creator and user names.
        String m = mobile();
        store.linkMobile(biz.getId(), m, num);
        User seller = new User();
        seller.setBizId(biz.getId());
        seller.setCorpId(corpId);
        seller.setName("seller");
        seller.setIsDeleted(0);
        userMapper.insertSelective(seller);
        // user creates the order and seller is set as its user, so the list can show two different
        // names.
        OrderReq o = order(biz.getId(), m, user.getId(), seller.getId(), 5000L);
        CustomerInfoPageReq byContact = page(null);
        // The page carries no customer number; the order is found through the contact id.
        CustomerOrderResp orders = contactCenterService.queryOrderInfo(byContact, c.getContactId());
        assertEquals(1, orders.getPageDto().getCount().intValue());
        CustomerOrderInfoResp listed = orders.getOrderInfoResps().get(0);
        assertEquals(o.getOrderNo(), listed.getOrderNo());
        // The creator's name is "operator", the name of the logged-in user.
        assertEquals("operator", listed.getCreateName());
        assertEquals("seller", listed.getUserName());
        // An unknown contact id gives null rather than an empty result.
        assertNull(contactCenterService.queryOrderInfo(page(null), "wm-unknown-" + uid()));

        // Route: the kinds asked for, or all.
        EventModule radar = new EventModule();
        radar.setType(ModuleType.RADAR.getCode());
        // Three events are saved: a radar page visit and two mobile additions, one from the API
        // module and one from the contact module.
        customerCenterService.saveVisitPage(biz.getId(), num, "acc" + uid(), null, radar, null, null);
        customerCenterService.saveAddMobile(biz.getId(), num, m, ModuleType.API.getCode(), null, null);
        customerCenterService.saveAddMobile(biz.getId(), num, m, ModuleType.WEWORK_CONTACT.getCode(), null, null);
        CustomerRouteInfoReqDto route = new CustomerRouteInfoReqDto();
        route.setPageDto(new PageDto());
        // Asking for route type 4 returns the API mobile addition alone.
        route.setRouteTypes(Collections.singletonList(4));
        List<EventResp> leads = contactCenterService.queryCustomerRouteInfoByContactId(route, c.getContactId());
        assertEquals(Collections.singletonList(ModuleType.API.getCode()),
                leads.stream().map(e -> e.getEventData().getModule().getType()).collect(Collectors.toList()));
        route.setRouteTypes(null);
        route.setPageDto(new PageDto());
        // With no types given the query returns two entries, and their total is written into the
        // page.
        assertEquals(2, contactCenterService.queryCustomerRouteInfo(route).size());
        assertEquals(2, route.getPageDto().getCount().intValue());
        route.setRouteTypes(Arrays.asList(1, 99));
        // A list holding a type the service does not take is refused as a whole, though 1 is among
        // them.
        assertThrows(IllegalArgumentException.class, () -> contactCenterService.queryCustomerRouteInfo(route));

        // Logs: tags, and a member's binding ended and inherited.
        customerCenterService.pushTagRelation(biz.getId(), me.getNum(), num, Collections.singletonList("t1"), null);
        // The tag pushed for me shows up as the added tag ids of the first tag log entry.
        assertEquals(Collections.singletonList("t1"), contactCenterService.queryTagLog(page(num)).get(0).getAddTagIds());
        // other's relation is pushed as ended (deleted, with a deleted time) before me's live one
        // is pushed.
        WeworkContactRelation ended = relate(other, c, new Date());
        ended.setIsDeleted(1);
        ended.setDeletedTime(new Date());
        customerCenterService.pushContactRelation(ended);
        customerCenterService.pushContactRelation(relate(me, c, new Date()));
        CustomerInfoPageReq releases = page(num);
        // The release log names other, whose binding ended, and holds one entry; the inherit log
        // names me as the member taking over.
        assertEquals(other.getNum(), contactCenterService.queryReleaseLog(releases).get(0).getWeworkUserNum());
        assertEquals(1, releases.getPageDto().getCount().intValue());
        assertEquals(me.getNum(), contactCenterService.queryInheritLog(page(num)).get(0).getToWeworkUserNum());
    }

    @Test
    void smsAndCallListsReadTheRecordsOfTheCustomersMobiles() {
        WeworkContact c = contact("Zhao Lei");
        String m1 = mobile();
        String m2 = mobile();
        store.linkMobile(biz.getId(), m1, c.getCustomerNum());
        store.linkMobile(biz.getId(), m2, c.getCustomerNum());
        // A third mobile not linked to the customer gets the same records, which must stay out of
        // both lists.
        for (String phone : new String[] {m1, m2, mobile()}) {
            SmsTaskDetail s = new SmsTaskDetail();
            s.setNum("sd" + uid());
            s.setBizId(biz.getId());
            s.setCorpId(corpId);
            s.setPhone(phone);
            s.setStatus(1);
            s.setCreateBy(user.getId());
            s.setCreateTime(new Date());
            smsTaskDetailMapper.insertSelective(s);
            CallRecord r = new CallRecord();
            r.setNum("cr" + uid());
            r.setBizId(biz.getId());
            r.setCustomerPhone(phone);
            r.setVoiceUrl("https://voice/" + r.getNum());
            r.setCallDuration(30);
            r.setCreateTime(new Date());
            callRecordMapper.insertSelective(r);
        }
        CustomerInfoPageReq p = page(c.getCustomerNum());
        List<SmsRecordDto> sms = contactCenterService.smsList(p);
        // Only the two mobiles linked to the customer appear; the sender is the user that created
        // the SMS record.
        assertEquals(new HashSet<>(Arrays.asList(m1, m2)), sms.stream().map(SmsRecordDto::getPhone).collect(Collectors.toSet()));
        assertEquals(user.getId(), sms.get(0).getUserId());
        assertEquals(2, p.getPageDto().getCount().intValue());
        p = page(c.getCustomerNum());
        p.getPageDto().setPageSize(1);
        List<CallRecordDto> calls = contactCenterService.callList(p);
        // One per page returns one call while the count still gives both linked mobiles' calls.
        assertEquals(1, calls.size());
        assertEquals(2, p.getPageDto().getCount().intValue());
        assertEquals(30, calls.get(0).getCallDuration().intValue());
        // The voice URL was built from the record num, so it ends with that num.
        assertTrue(calls.get(0).getVoiceUrl().endsWith(calls.get(0).getNum()));

        // No mobile, no records; no customer number, a refusal.
        assertTrue(contactCenterService.smsList(page(contact("No Phone").getCustomerNum())).isEmpty());
        // A customer with no linked mobile gets an empty list, while an empty customer number is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> contactCenterService.callList(page("")));
    }

    @Test
    void associateShowsAppsMembersTheirMobilesAndChannel() {
        WeworkContact c = contact("Sun Li");
        String appId = "wxo" + uid();
        String miniId = "wxm" + uid();
        OfficialAccount oa = new OfficialAccount();
        oa.setAppId(appId);
        oa.setNickName("News");
        oa.setIsDeleted(0);
        officialAccountMapper.insertSelective(oa);
        AppletInfo mini = new AppletInfo();
        mini.setAppId(miniId);
        mini.setStoreName("Shop");
        mini.setIsDeleted(0);
        appletInfoMapper.insertSelective(mini);
        String unionId = "un" + uid();
        // One unionId joins the contact, the official account fan and the mini program user into
        // one customer number, as the next assertion checks for the fan.
        ccCustomerNumService.getCustomerNumByWeworkContactId(biz.getId(), c.getContactId(), unionId);
        assertEquals(c.getCustomerNum(), ccCustomerNumService.getCustomerNumByOfficialFans(biz.getId(), appId, "o1", unionId));
        ccCustomerNumService.getCustomerNumByMiniProgram(biz.getId(), miniId, "o2", unionId);
        WeworkContactRelation r = relate(me, c, new Date());
        WeworkContactRelation gone = relate(other, c, new Date());
        gone.setIsDeleted(1);
        // other's relation is marked deleted, so only me is expected among the customer's members.
        relationMapper.updateByPrimaryKeySelective(gone);
        remarkMobile(me, c, "13500000041", 0);
        Channel ch = channel("Booth");
        WeworkContactLog l = new WeworkContactLog();
        l.setBizId(biz.getId());
        l.setCorpId(corpId);
        l.setWeworkUserNum(me.getNum());
        l.setContactId(c.getContactId());
        // The log joins me's binding to the channel, which the member entry shows as its channel
        // name.
        l.setChannelId(ch.getId());
        contactLogMapper.insertSelective(l);

        ContactAssocaiteReqDto q = new ContactAssocaiteReqDto();
        q.setCustomerNum(c.getCustomerNum());
        List<ContactAssociateRespDto> list = contactCenterService.queryContactAssociate(q);
        assertEquals(1, list.size());
        ContactAssociateRespDto a = list.get(0);
        assertEquals("News", a.getOfficials().get(0).getAppName());
        assertEquals("Shop", a.getMinis().get(0).getAppName());
        assertEquals(Collections.singletonList(unionId), a.getUnionIds());
        assertEquals("Sun Li", a.getContactRespDto().getName());
        // Only me, the live relation, is listed, with its remark mobile and channel.
        assertEquals(1, a.getWeworkUsers().size());
        WeworkUserDto u = a.getWeworkUsers().get(0);
        assertEquals(me.getWeworkUserId(), u.getWeworkUserId());
        assertEquals("me", u.getNickname());
        assertEquals("Booth", u.getChannelName());
        assertEquals(Collections.singletonList("13500000041"), u.getMobiles());
        // The add time is compared in whole seconds.
        assertEquals(r.getAddTime().getTime() / 1000, u.getAddTime().getTime() / 1000);

        // A customer known only by its apps is shown without contact; one known by nothing, not at all.
        q.setCustomerNum(ccCustomerNumService.getCustomerNumByOfficialFans(biz.getId(), appId, "o3", null));
        ContactAssociateRespDto fan = contactCenterService.queryContactAssociate(q).get(0);
        assertNull(fan.getContactRespDto());
        assertEquals("News", fan.getOfficials().get(0).getAppName());
        // A customer number known only by a browser cookie has no apps and no contact, and gives
        // an empty list.
        q.setCustomerNum(ccCustomerNumService.getCustomerNumByH5Cookie(biz.getId(), "ck" + uid()));
        assertTrue(contactCenterService.queryContactAssociate(q).isEmpty());
    }

    ModMobileReqDto modMobile(WeworkContact c, String mobile1, String name) {
        // The change is made as me, with gender 2; the name may be null.
        ModMobileReqDto req = new ModMobileReqDto();
        req.setWeworkUserId(me.getWeworkUserId());
        req.setContactId(c.getContactId());
        req.setMobile1(mobile1);
        req.setName(name);
        req.setGender(2);
        req.setIsSideBar(0);
        return req;
    }

    @Test
    void modContactMobileChangesTheCustomerItsMembersRemarksAndTellsOthers() {
        WeworkContact c = contact("Qian Yu");
        // old is the linked mobile to be replaced by now; me also holds old and a second number
        // among its remark mobiles.
        String old = mobile();
        String now = mobile();
        store.linkMobile(biz.getId(), old, c.getCustomerNum());
        relate(me, c, new Date());
        relate(other, c, new Date());
        remarkMobile(me, c, old, 0);
        remarkMobile(me, c, "13500000051", 0);
        contactCenterService.modContactMobile(modMobile(c, now, "Qian Yu Jr"));

        CustomerDetailResp d = ccCustomerInfoService.queryCustomerDetail(biz.getId(), c.getCustomerNum());
        assertEquals(now, d.getMobile1());
        assertEquals("Qian Yu Jr", d.getName());
        assertEquals(2, d.getGender().intValue());
        List<CustomerBasicInfoLogResp> logs = contactCenterService.queryBasicLog(page(c.getCustomerNum()));
        // The basic-info log records mobile1 going from old to now; the list is printed if no such
        // entry is found.
        assertTrue(logs.stream().anyMatch(l -> "mobile1".equals(l.getField()) && old.equals(l.getOldValue()) && now.equals(l.getNewValue())), logs.toString());
        // The first log entry carries the remark-mobile module type.
        assertEquals(ModuleType.REMARK_MOBILE.getCode(), logs.get(0).getModuleType());
        // The customer's events, read as JSON text, hold the new mobile.
        assertTrue(customerEvents(c).contains(now));

        // Each member's remark mobiles: the old one out, the new one in, the rest kept.
        assertEquals(new HashSet<>(Arrays.asList(now, "13500000051")), remarkMobiles(me, c));
        // other held no remark mobiles and now holds only the new one.
        assertEquals(Collections.singleton(now), remarkMobiles(other, c));
        FollowRecord probe = new FollowRecord();
        probe.setCorpId(corpId);
        probe.setWeworkContactId(c.getContactId());
        FollowRecord f = followRecordMapper.selectOne(probe);
        // One follow record is written for the contact, typed as a contact-info edit and tied to
        // me's number.
        assertEquals(FollowRecordType.EDIT_CONTACT_INFO.getValue(), f.getType().intValue());
        assertEquals(me.getNum(), f.getWeworkUserNum());

        // Topic messages are read until one concerns this contact; the last one read is taken as
        // the change message.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, commonTopic, c.getContactId());
        JSONObject msg = JSON.parseObject(seen.get(seen.size() - 1).value());
        assertEquals("base_info_edit_callback", msg.getString("type"));
        JSONObject data = JSON.parseObject(msg.getString("data"));
        // The message's data carries both the old and the new first mobile and the new name.
        assertEquals(old, data.getString("oldMobile1"));
        assertEquals(now, data.getString("mobile1"));
        assertEquals("Qian Yu Jr", data.getString("name"));
        // No CRM: no lead.
        assertNull(contactCenterService.getCrmLeadsInfo(biz.getId(), corpId, now));

        // Without a member or a customer the request is refused.
        ModMobileReqDto noMember = modMobile(c, now, null);
        noMember.setWeworkUserId(null);
        // Both refusals are BusinessException, unlike the IllegalArgumentException other methods
        // throw for missing input.
        assertThrows(BusinessException.class, () -> contactCenterService.modContactMobile(noMember));
        ModMobileReqDto noCustomer = modMobile(c, now, null);
        noCustomer.setContactId(null);
        assertThrows(BusinessException.class, () -> contactCenterService.modContactMobile(noCustomer));
    }

    String customerEvents(WeworkContact c) {
        // The events are turned into one JSON string, so a test can check for a value anywhere
        // inside them.
        return JSON.toJSONString(store.existing(biz.getId(), c.getCustomerNum()).getEvents());
    }

    HashSet<String> remarkMobiles(WeworkUser u, WeworkContact c) {
        HashSet<String> set = new HashSet<>();
        // path gives a missing node when remark_mobiles is absent, and iterating it adds nothing,
        // so a member with no remark mobiles gets an empty set.
        remoteRemark(u, c).path("remark_mobiles").forEach(m -> set.add(m.asText()));
        return set;
    }

    CrmLeadsInfoResp lead(String mobile, String name, Long allocUserId) {
        CrmLeadsReq req = new CrmLeadsReq();
        req.setCorpId(corpId);
        req.setMobile(mobile);
        req.setName(name);
        // The lead is assigned to the given user; a null one leaves the lead unassigned.
        req.setAllocUserId(allocUserId);
        return crmLeadsService.addLeads(req);
    }

    List<CrmLeadsInfoResp> leads(String mobile) {
        CrmLeadsInfoReq q = new CrmLeadsInfoReq();
        q.setCorpId(corpId);
        q.setMobiles(Collections.singletonList(mobile));
        return crmLeadsService.getLeadsList(q);
    }

    @Test
    void withCrmTheCustomersLeadFollowsItsMobile() {
        crm();
        WeworkContact c = contact("Zhou Jie");
        String old = mobile();
        String now = mobile();
        store.linkMobile(biz.getId(), old, c.getCustomerNum());
        relate(me, c, new Date());
        // The lead on the old mobile is assigned to the user before the change.
        CrmLeadsInfoResp existing = lead(old, "Zhou", user.getId());
        contactCenterService.modContactMobile(modMobile(c, now, "Zhou Jie"));

        List<CrmLeadsInfoResp> moved = leads(now);
        assertEquals(1, moved.size(), moved.toString());
        // The same lead moves to the new mobile and takes the new name; no lead stays on the old
        // mobile.
        assertEquals(existing.getNum(), moved.get(0).getNum());
        assertEquals("Zhou Jie", moved.get(0).getName());
        assertTrue(leads(old).isEmpty());
        CustomerBindInfoDto bound = contactCenterService.getCustomerInfoByMobile(now);
        assertEquals("Zhou Jie", bound.getName());
        assertEquals(user.getId(), bound.getBindUserId());
        // The bound user is the one the lead was assigned to, shown by name.
        assertEquals("operator", bound.getBindUserName());
        // A mobile with no customer or lead gives an object with a null name.
        assertNull(contactCenterService.getCustomerInfoByMobile(mobile()).getName());

        // A customer without a lead gets one, bound to the member's user.
        WeworkContact d = contact("Gao Fei");
        relate(me, d, new Date());
        String fresh = mobile();
        contactCenterService.modContactMobile(modMobile(d, fresh, "Gao Fei"));
        // The new lead is bound to the logged-in user, the user of the member me.
        assertEquals(user.getId(), leads(fresh).get(0).getBindingUserId());

        // The new mobile's lead is another one: the change is refused, and the customer keeps its mobile.
        String taken = mobile();
        lead(taken, "Someone", null);
        BusinessException e = assertThrows(BusinessException.class, () -> contactCenterService.modContactMobile(modMobile(c, taken, "Zhou Jie")));
        // The refusal names the taken mobile, and the customer's first mobile stays as it was.
        assertTrue(e.getMessage().contains(taken), e.getMessage());
        assertEquals(now, ccCustomerInfoService.queryCustomerDetail(biz.getId(), c.getCustomerNum()).getMobile1());

        // Two mobiles leading to two leads: only the expected mobile picks one.
        CustomerDetailResp two = new CustomerDetailResp();
        two.setMobile1(now);
        two.setMobile2(taken);
        // With two mobiles tied to two leads, the expected mobile picks the lead; a mobile that is
        // neither of the two is refused.
        assertEquals(existing.getNum(), contactCenterService.checkAndGetCrmLeads(biz.getId(), corpId, two, now).getNum());
        assertEquals("Someone", contactCenterService.checkAndGetCrmLeads(biz.getId(), corpId, two, taken).getName());
        assertThrows(BusinessException.class, () -> contactCenterService.checkAndGetCrmLeads(biz.getId(), corpId, two, mobile()));
    }

    @Test
    void remarkInfoOfOneMembersCustomer() {
        List<String> t = tags("Level", "gold");
        WeworkContact c = contact("Lin Tao");
        WeworkContactRelation r = remark(relate(me, c, new Date()), "Mr Lin");
        r.setDescription("met at the fair");
        relationMapper.updateByPrimaryKeySelective(r);
        remarkMobile(me, c, "13500000061", 0);
        remarkMobile(other, c, "13500000062", 0);
        // Of the two tag ids, only the first is put on me's binding, so "gold" is the one tag
        // expected.
        dbTag(me, c, t.get(0));
        RemarkContactReq q = new RemarkContactReq();
        q.setCustomerNum(c.getCustomerNum());
        q.setWeworkUserId(me.getWeworkUserId());
        RemarkContactInfoResp resp = contactCenterService.queryRemarkContactInfo(q);
        assertEquals("Lin Tao", resp.getName());
        assertEquals("Mr Lin", resp.getRemark());
        assertEquals("met at the fair", resp.getDesc());
        // Only me's remark mobile is returned; other's stays out.
        assertEquals(Collections.singletonList("13500000061"), resp.getMobiles());
        assertEquals(Collections.singletonList("gold"), resp.getTagList().stream().map(x -> x.getName()).collect(Collectors.toList()));
        q.setWeworkUserId(null);
        // The member id is required: without it the request is refused.
        assertThrows(IllegalArgumentException.class, () -> contactCenterService.queryRemarkContactInfo(q));
    }

    @Test
    void followListShowsMembersAndCrmFollowUpsWithTheirCalls() {
        WeworkContact c = contact("Ma Rui");
        CallRecord call = new CallRecord();
        call.setNum("cr" + uid());
        call.setBizId(biz.getId());
        call.setVoiceUrl("https://voice/1.mp3");
        call.setCallDuration(42);
        callRecordMapper.insertSelective(call);
        FollowReqDto f = new FollowReqDto();
        f.setType(FollowRecordType.FOLLOW_INFO.getValue());
        f.setContactId(c.getContactId());
        f.setWeworkUserNum(me.getNum());
        FollowInfo fi = new FollowInfo();
        fi.setRemark("called back");
        // The follow-up refers to the call record by its num, which is how the list finds the
        // voice URL and duration.
        fi.setCallRecordNum(call.getNum());
        f.setFollowInfo(fi);
        followService.saveFollowRecord(f, info);
        // A CRM user's follow-up, written by the CRM.
        FollowReq crmFollow = new FollowReq();
        crmFollow.setBizId(biz.getId());
        crmFollow.setCustomerNum(c.getCustomerNum());
        crmFollow.setSource("crm");
        crmFollow.setFollowType(7);
        // The CRM follow-up is dated a minute back, so the member's record saved just now comes
        // first in the list.
        crmFollow.setFollowTime(new Date(System.currentTimeMillis() - 60_000));
        JsonContentDto content = new JsonContentDto();
        FollowInfoDto crmInfo = new FollowInfoDto();
        crmInfo.setRemark("visited");
        crmInfo.setCreateBy(user.getId());
        content.setFollowInfo(crmInfo);
        crmFollow.setJsonContent(content);
        ccFollowService.add(crmFollow);

        FollowListReqDto q = new FollowListReqDto();
        q.setContactId(c.getContactId());
        q.setPageDto(new PageDto());
        List<FollowListRespDto> list = contactCenterService.followList(q);
        assertEquals(2, list.size());
        assertEquals(2, q.getPageDto().getCount().intValue());
        assertEquals("called back", list.get(0).getFollowContent());
        assertEquals("operator", list.get(0).getFollowUser());
        assertEquals("https://voice/1.mp3", list.get(0).getVideoUrl());
        assertEquals(42, list.get(0).getVideoDuration().intValue());
        assertEquals("visited", list.get(1).getFollowContent());
        // The CRM follow-up's creator is the logged-in user, so it shows the same name,
        // "operator".
        assertEquals("operator", list.get(1).getFollowUser());
        q.setContactId("wm-unknown-" + uid());
        // An unknown contact id gives null, not an empty list.
        assertNull(contactCenterService.followList(q));
    }
}
