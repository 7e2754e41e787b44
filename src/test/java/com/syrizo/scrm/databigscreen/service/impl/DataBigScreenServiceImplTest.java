/*
 * Exercises the big-screen statistics service through the customer-centre, CRM and order services.
 * Each test adds leads, contacts, orders or departments, then reads the service's counts back. The
 * window from period() spans an hour either side of when the test instance was made, so everything
 * a test creates falls inside it. Leads count only after openCrm has given the business a CRM
 * package. Order queries can be narrowed by department or member number, and invalid inputs are
 * checked for the exception and message they raise.
 */
package com.syrizo.scrm.databigscreen.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.centreOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CustomerAreaReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsStatisticsResp;
import cn.mirevo.customer.center.dto.req.order.AmountStatisticsResp;
import cn.mirevo.customer.center.dto.req.order.BigScreenOrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.customer.center.service.CcCustomerPayRecordService;
import cn.mirevo.customer.center.service.OrderCenterService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.databigscreen.dto.req.TimeBaseReq;
import com.syrizo.scrm.databigscreen.dto.resp.ChannelDataResp;
import com.syrizo.scrm.databigscreen.dto.resp.NewCustomerDataResp;
import com.syrizo.scrm.databigscreen.dto.resp.WeworkContactDataResp;
import com.syrizo.scrm.databigscreen.service.DataBigScreenService;
import com.syrizo.scrm.databigscreen.service.dto.SkuListResp;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** DataBigScreenServiceImpl: the big screen's counts of a period, from CRM leads, WeChat Work contacts and the centre's orders. */
@SpringBootTest(classes = Main.class)
class DataBigScreenServiceImplTest extends ContactTestSupport {
    @Autowired DataBigScreenService service;
    @Autowired CrmLeadsService leadsService;
    @Autowired ChannelMapper channelMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired CcCustomerOrderService orders;
    @Autowired OrderCenterService center;
    @Autowired CcCustomerPayRecordService payRecords;

    /**
     * Used by the lead given to contact Li Lei and by the store lookup of the order customer in
     * the map test.
     */
    static final String ORDER_MOBILE = "13712345678";
    /**
     * Both bounds are computed when the instance is built, and JUnit makes a new instance for each
     * test, so every test gets a window around its own start.
     */
    final Date start = new Date(System.currentTimeMillis() - 3_600_000);
    final Date end = new Date(System.currentTimeMillis() + 3_600_000);

    TimeBaseReq period() {
        TimeBaseReq req = new TimeBaseReq();
        req.setStartTime(start);
        req.setEndTime(end);
        return req;
    }

    /**
     * Adds a package with system id 2 and makes it the business's only package id; the lead test
     * reads the counts before and after this call.
     */
    void openCrm() {
        Package p = new Package();
        p.setName("crm");
        p.setSystemId(2L);
        packageMapper.insertSelective(p);
        biz.setPkgIds(String.valueOf(p.getId()));
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
    }

    /**
     * Unlike the customer-update fixture, this sets no enabled flag, only the undeleted flag.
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

    /**
     * A null channel, bound member or area leaves that field of the lead unset; boundTo becomes
     * the allocation user id.
     */
    void lead(String mobile, Long channelId, Long boundTo, String areaId) {
        CrmLeadsReq req = new CrmLeadsReq();
        req.setCorpId(corpId);
        req.setBizId(biz.getId());
        req.setMobile(mobile);
        req.setChannelId(channelId);
        req.setAllocUserId(boundTo);
        req.setAreaId(areaId);
        leadsService.addLeads(req);
    }

    @Test
    void leadCountsOnlyWhenTheBusinessHasCrm() {
        Channel a = channel("A");
        Channel b = channel("B");
        WeworkContact c = contact("Li Lei");
        store.linkMobile(biz.getId(), ORDER_MOBILE, c.getCustomerNum());
        // Channel B gets two leads: one bound to user and carrying the mobile linked to c, one
        // unbound. Channel A gets one unbound lead.
        lead(ORDER_MOBILE, b.getId(), user.getId(), null);
        lead("13700000002", b.getId(), null, null);
        lead("13700000003", a.getId(), null, null);
        // One order placed through the centre; channel B's contract count of 1 below comes from
        // it.
        centreOrder(orders, center, biz.getId(), user.getId(), null, "course", 100L, 0L);

        NewCustomerDataResp closed = service.mobileData(period());
        // Before CRM is opened, neither new leads nor leads that became WeChat Work contacts are
        // counted.
        assertEquals(Arrays.asList(0L, 0L), Arrays.asList(closed.getNewAddCount(), closed.getAddWeworkCount()));
        List<ChannelDataResp> names = service.channelData(period());
        // Both channels are still listed by name, but B's lead count is 0.
        assertEquals(Arrays.asList("A", "B"), names.stream().map(ChannelDataResp::getChannelName).collect(Collectors.toList()));
        assertEquals(0L, names.get(1).getLeadsCount().longValue());

        openCrm();
        NewCustomerDataResp open = service.mobileData(period());
        // Three leads in all, and one of them, the one whose mobile is linked to c, counts as
        // added on WeChat Work.
        assertEquals(Arrays.asList(3L, 1L), Arrays.asList(open.getNewAddCount(), open.getAddWeworkCount()));
        List<ChannelDataResp> channels = service.channelData(period());
        // Most leads first: leads, bound to a member, WeChat Work contacts, orders.
        ChannelDataResp top = channels.get(0);
        // Traced for B: two leads, one of them allocated to a member and carrying c's mobile, and
        // the one centre order, giving 2, 1, 1, 1.
        assertEquals(Arrays.asList("B", 2L, 1L, 1L, 1L), Arrays.asList(top.getChannelName(), top.getLeadsCount(),
                top.getFollowCount(), top.getAddWeworkCount(), top.getContractCount()));
        assertEquals(Arrays.asList("A", 1L), Arrays.asList(channels.get(1).getChannelName(), channels.get(1).getLeadsCount()));
    }

    @Test
    void weworkContactDataCountsTheNewContactsAndThoseGivenAMobile() {
        WeworkContact withMobile = contact("A");
        WeworkContact tookBack = contact("B");
        WeworkContact old = contact("C");
        for (WeworkContact c : Arrays.asList(withMobile, tookBack, old)) {
            // A and B are stamped now, inside the period; C is stamped a day before start, outside
            // it.
            c.setCreateTime(c == old ? new Date(start.getTime() - 86_400_000L) : new Date());
            weworkContactMapper.updateByPrimaryKeySelective(c);
        }
        remarkMobile(me, withMobile, "13800000001", 0);
        // Remarks from two members on A still count A only once.
        remarkMobile(other, withMobile, "13800000002", 0);
        remarkMobile(me, tookBack, "13800000003", 1);
        remarkMobile(me, old, "13800000004", 0);

        WeworkContactDataResp resp = service.weworkContactData(period());

        // Two contacts, A and B, fall in the period. Of the mobile remarks only A's counts: B's
        // was given with 1 as its last argument, and C lies outside the period.
        assertEquals(Arrays.asList(2L, 1L), Arrays.asList(resp.getWeworkContactCount(), resp.getRemarkMobileCount()));
        TimeBaseReq backwards = period();
        backwards.setStartTime(end);
        backwards.setEndTime(start);
        // A start after the end is rejected with IllegalArgumentException.
        assertEquals("开始时间不能晚于结束时间", assertThrows(IllegalArgumentException.class, () -> service.weworkContactData(backwards)).getMessage());
    }

    @Test
    void ordersOfThePeriodNarrowedToTheChosenDepartmentsAndMembers() {
        Organization dept = new Organization();
        dept.setBizId(biz.getId());
        dept.setNum("n" + uid());
        dept.setName("sales");
        // A top-level department; seller belongs to it through its node id, while nobody has no
        // node.
        dept.setPid(0L);
        dept.setIsDeleted(0);
        organizationMapper.insertSelective(dept);
        User seller = new User();
        seller.setBizId(biz.getId());
        seller.setNum("u" + uid());
        seller.setNodeId(dept.getId());
        seller.setIsDeleted(0);
        userMapper.insertSelective(seller);
        User nobody = new User();
        nobody.setBizId(biz.getId());
        nobody.setNum("u" + uid());
        nobody.setIsDeleted(0);
        userMapper.insertSelective(nobody);
        // Orders of 100_000 by user outside any department and of 50_000 by seller in dept; only
        // user's order is then marked paid.
        OrderReq mine = centreOrder(orders, center, biz.getId(), user.getId(), null, "course-a", 100_000L, 30_000L);
        centreOrder(orders, center, biz.getId(), seller.getId(), dept.getId(), "course-b", 50_000L, 50_000L);
        payRecords.markOrderPaid(biz.getId(), mine.getOrderNo());
        BigScreenOrderReq req = new BigScreenOrderReq();
        req.setStartTime(start);
        req.setEndTime(end);

        // Only paid orders are listed.
        List<SkuListResp> paid = service.orderList(req);
        // The seller's order is unpaid, so the list holds only mine.
        assertEquals(1, paid.size());
        assertEquals(Arrays.asList("course-a", mine.getOrderNo()), Arrays.asList(paid.get(0).getGoodsName(), paid.get(0).getOrderNo()));
        AmountStatisticsResp all = service.amountStatistics(req);
        // 2 orders, 100_000 + 50_000 = 150_000 ordered, and 30_000 paid, all of it from mine,
        // since the seller's order is never marked paid.
        assertEquals(Arrays.asList(2L, 150_000L, 30_000L), Arrays.asList(all.getOrderCount(), all.getOrderAmount(), all.getPaidAmount()));

        // The filters take department and member nums, not ids.
        req.setDepIds(Collections.singletonList(dept.getNum()));
        AmountStatisticsResp ofDept = service.amountStatistics(req);
        // Only the seller's order is left: 1 order of 50_000. Because it is unpaid, the paid list
        // is empty.
        assertEquals(Arrays.asList(1L, 50_000L), Arrays.asList(ofDept.getOrderCount(), ofDept.getOrderAmount()));
        assertEquals(0, service.orderList(req).size());
        req.setDepIds(null);
        req.setUserIds(Collections.singletonList(nobody.getNum()));
        // depIds is cleared first so only the member filter applies; a member without orders
        // yields 0.
        assertEquals(0L, service.amountStatistics(req).getOrderCount().longValue());
    }

    @Test
    void aChosenDepartmentWithoutMembersHasNoOrders() {
        Organization empty = new Organization();
        empty.setBizId(biz.getId());
        empty.setNum("n" + uid());
        empty.setName("empty");
        empty.setPid(0L);
        empty.setIsDeleted(0);
        organizationMapper.insertSelective(empty);
        OrderReq mine = centreOrder(orders, center, biz.getId(), user.getId(), null, "course-a", 100_000L, 30_000L);
        payRecords.markOrderPaid(biz.getId(), mine.getOrderNo());
        BigScreenOrderReq req = new BigScreenOrderReq();
        req.setStartTime(start);
        req.setEndTime(end);
        // A department with no members narrows the result to no orders, rather than being treated
        // as no filter.
        req.setDepIds(Collections.singletonList(empty.getNum()));
        assertEquals(0, service.orderList(req).size());
        assertEquals(0L, service.amountStatistics(req).getOrderCount().longValue());
    }

    @Test
    void mapOfLeadsOrOfOrderCustomersByArea() {
        lead("13700000001", null, null, "110000");
        lead("13700000002", null, null, "110000");
        lead("13700000003", null, null, "310000");
        centreOrder(orders, center, biz.getId(), user.getId(), null, "course", 100L, 0L);
        // The order's customer in the store, found by its mobile, is placed in area 440000 so map
        // type 2 has an area to group by.
        store.customer(biz.getId(), store.numOf(biz.getId(), "mobile", ORDER_MOBILE)).setArea("440000");
        CustomerAreaReq req = new CustomerAreaReq();
        req.setStartTime(start);
        req.setEndTime(end);

        req.setMapType(1);
        List<CrmLeadsStatisticsResp> leads = service.orderMapStatistics(req);
        // Map type 1 groups leads by area: two in 110000, one in 310000.
        assertEquals(Arrays.asList("110000:2", "310000:1"),
                leads.stream().map(r -> r.getAreaCode() + ":" + r.getCustomerCount()).collect(Collectors.toList()));
        req.setMapType(2);
        List<CrmLeadsStatisticsResp> buyers = service.orderMapStatistics(req);
        // Map type 2 groups the order customers instead; the leads do not appear.
        assertEquals(Collections.singletonList("440000:1"),
                buyers.stream().map(r -> r.getAreaCode() + ":" + r.getCustomerCount()).collect(Collectors.toList()));

        req.setMapType(null);
        // A null type and the unknown type 9 both raise BusinessException, each with its own
        // message.
        assertEquals("地图类型不能为空", assertThrows(BusinessException.class, () -> service.orderMapStatistics(req)).getMessage());
        req.setMapType(9);
        assertEquals("统计类型 在系统中未找到对应类型", assertThrows(BusinessException.class, () -> service.orderMapStatistics(req)).getMessage());
    }
}
