/*
 * Integration tests that run against the full Spring context. Each test inserts its own link and
 * channel rows, calls the share-plan and share-record service methods, and checks the stored rows
 * through the mappers. Rows are tied to one test instance by uid and bizId, and plans() finds this
 * instance's plans by the shared fkId, so each test reads back only the plans tagged with its own
 * uid.
 */
package com.syrizo.scrm.acquisition.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmCustomerAcquisitionService;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.CreateShareRecordReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.SetSharePlanReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.UpdateSharePlanReq;
import com.syrizo.scrm.common.service.dto.resp.customeracquisition.CreateShareRecordResp;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionSharePlanMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Share plans of acquisition links for a source (SMS task, ad rule) and the share records whose links carry them. */
@SpringBootTest(classes = Main.class)
class ScrmCustomerAcquisitionServiceImplTest {
    @Autowired ScrmCustomerAcquisitionService service;
    @Autowired WeworkCustomerAcquisitionLinkMapper linkMapper;
    @Autowired WeworkCustomerAcquisitionSharePlanMapper planMapper;
    @Autowired WeworkCustomerAcquisitionShareRecordMapper recordMapper;
    @Autowired ChannelMapper channelMapper;
    /**
     * Prefix expected on share URLs: the protocol followed by the manager domain.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}") String root;

    /**
     * JUnit builds a new instance for each test method, so every test gets fresh uid and bizId
     * values.
     */
    final String uid = CustomerCenterServiceImplTest.uid();
    final Long bizId = System.nanoTime();

    /**
     * Inserts a link under this test's bizId with the given isDeleted flag. Callers read getId()
     * afterwards, so the insert must write the generated key back.
     */
    WeworkCustomerAcquisitionLink link(int deleted) {
        WeworkCustomerAcquisitionLink l = new WeworkCustomerAcquisitionLink();
        l.setNum("l" + CustomerCenterServiceImplTest.uid());
        l.setBizId(bizId);
        l.setIsDeleted(deleted);
        linkMapper.insertSelective(l);
        return l;
    }

    /**
     * Uses the same fkType and fkId as record(), so a record made with the same link and channel
     * finds this plan; plans() also relies on that fkId.
     */
    SetSharePlanReq plan(String linkNum, String channelNum, String remark) {
        SetSharePlanReq p = new SetSharePlanReq();
        p.setLinkNum(linkNum);
        p.setChannelNum(channelNum);
        p.setFkType(2);
        p.setFkId("ad" + uid);
        p.setAddFriendRemark(remark);
        p.setIsAddFriendConfigEnable(1);
        p.setWeworkAllocRuleNum("rule" + uid);
        return p;
    }

    /**
     * The mobile is fixed; the first test checks that it is copied onto the stored record.
     */
    CreateShareRecordReq record(String linkNum, String channelNum) {
        CreateShareRecordReq r = new CreateShareRecordReq();
        r.setCustomerAcquisitionLinkNum(linkNum);
        r.setFkType(2);
        r.setFkId("ad" + uid);
        r.setChannelNum(channelNum);
        r.setMobile("13700000000");
        return r;
    }

    /**
     * Matches on fkId only, which every plan() call sets to this test's value.
     */
    List<WeworkCustomerAcquisitionSharePlan> plans() {
        WeworkCustomerAcquisitionSharePlan q = new WeworkCustomerAcquisitionSharePlan();
        q.setFkId("ad" + uid);
        return planMapper.select(q);
    }

    @Test
    void aShareRecordTakesThePlanOfItsSourceAndChannel() {
        WeworkCustomerAcquisitionLink link = link(0);
        Channel channel = new Channel();
        channel.setNum("c" + uid);
        channel.setBizId(bizId);
        channel.setName("ads");
        channel.setIsDeleted(0);
        channelMapper.insertSelective(channel);
        // The second plan names a link that does not exist. Sent alongside a valid plan, it is
        // dropped without an error, so one plan is stored.
        service.setSharePlan(Arrays.asList(plan(link.getNum(), channel.getNum(), "hi"), plan("none" + uid, null, "lost")));
        List<WeworkCustomerAcquisitionSharePlan> plans = plans();
        assertEquals(1, plans.size());
        // The stored plan holds row ids, not nums: the link and channel nums are resolved to their
        // ids, and bizId comes out as the test's own.
        assertEquals(Arrays.asList(link.getId(), channel.getId(), bizId), Arrays.asList(plans.get(0).getCustomerAcquisitionLinkId(),
                plans.get(0).getChannelId(), plans.get(0).getBizId()));

        // Uses the same source, link and channel as the plan, so the record points at that plan.
        CreateShareRecordResp resp = service.createShareRecord(record(link.getNum(), channel.getNum()));
        WeworkCustomerAcquisitionShareRecord rec = recordMapper.selectByPrimaryKey(resp.getShareRecordId());
        assertEquals(Arrays.asList(plans.get(0).getId(), link.getId(), "13700000000", resp.getShareRecordNum()),
                Arrays.asList(rec.getCustomerAcquisitionSharePlanId(), rec.getCustomerAcquisitionLinkId(), rec.getMobile(), rec.getNum()));
        // The share URL is root, then /ca/, then the record num, with nothing else joined in.
        assertEquals(root + "/ca/" + rec.getNum(), resp.getUrl());
        // Without a channel no plan matches, and the record stores -1 as its plan id instead of
        // null.
        Long noChannel = service.createShareRecord(record(link.getNum(), null)).getShareRecordId();
        assertEquals(-1L, (long) recordMapper.selectByPrimaryKey(noChannel).getCustomerAcquisitionSharePlanId());

        // The update carries only fkType, the rule number and new values. With fkType 1, unlike
        // the plan's 2, the remark stays hi.
        UpdateSharePlanReq update = new UpdateSharePlanReq();
        update.setFkType(1);
        update.setWeworkAllocRuleNum("rule" + uid);
        update.setAddFriendRemark("sms");
        service.updateSharePlan(update);
        assertEquals("hi", plans().get(0).getAddFriendRemark());
        // Switching to fkType 2 updates the remark and also sets the enable flag to 0.
        update.setFkType(2);
        update.setAddFriendRemark("bye");
        update.setIsAddFriendConfigEnable(0);
        service.updateSharePlan(update);
        assertEquals(Arrays.asList("bye", 0), Arrays.asList(plans().get(0).getAddFriendRemark(), plans().get(0).getIsAddFriendConfigEnable()));
    }

    @Test
    void deletedOrUnknownLinksAreRefused() {
        // A link with isDeleted 1 is refused by both calls, each with its own message: the
        // share-record call says the link does not exist, and the plan call says it does not exist
        // or was deleted.
        WeworkCustomerAcquisitionLink deleted = link(1);
        assertEquals("获客链接不存在", assertThrows(IllegalArgumentException.class,
                () -> service.createShareRecord(record(deleted.getNum(), null))).getMessage());
        assertEquals("获客链接不存在或已删除", assertThrows(IllegalArgumentException.class,
                () -> service.setSharePlan(Collections.singletonList(plan(deleted.getNum(), null, "x")))).getMessage());
        // The refused plan leaves nothing stored.
        assertEquals(0, plans().size());
    }
}
