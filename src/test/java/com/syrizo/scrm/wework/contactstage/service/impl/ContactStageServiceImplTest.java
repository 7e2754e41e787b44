/*
 * Checks how ContactStageServiceImpl records one member's sales stage for a customer, using the
 * business, corp, logged-in member and contact helpers of ContactTestSupport. Tests insert stages
 * (type 1 flowing, type 2 end) and a reason, relate the contact to the member, then call detail,
 * modFlowing and modEnd through the request helpers here. After each step they compare the stage
 * rows stored for the contact, the follow records written, and the stage the customer centre
 * reports for the customer number. A business without stages, wrong request fields and a cleared
 * login are each refused without writing rows.
 */
package com.syrizo.scrm.wework.contactstage.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.CustomerStageReason;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactBaseReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModEndReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModReqDto;
import com.syrizo.scrm.wework.contactstage.dto.response.ContactStageRespDto;
import com.syrizo.scrm.wework.contactstage.service.ContactStageService;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactStageServiceImpl keeps each member's stage of a customer: first stage on sight, flowing stages, the end. */
@SpringBootTest(classes = Main.class)
class ContactStageServiceImplTest extends ContactTestSupport {
    @Autowired ContactStageService contactStageService;
    @Autowired WeworkContactStageMapper contactStageMapper;
    @Autowired CustomerStageMapper customerStageMapper;
    @Autowired CustomerStageReasonMapper stageReasonMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired CcCustomerInfoService ccCustomerInfoService;

    WeworkContact c;

    /**
     * Stage value is ten times the order: order 1 gives "10", order 2 gives "20".
     */
    CustomerStage stage(String name, int type, int order) {
        CustomerStage s = new CustomerStage();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setStageName(name);
        s.setType(type);
        s.setOrder(order);
        s.setStageValue(String.valueOf(order * 10));
        s.setIsDeleted(0);
        customerStageMapper.insertSelective(s);
        return s;
    }

    /**
     * Stage rows of this contact in the corp, whatever member they belong to.
     */
    List<WeworkContactStage> rows() {
        WeworkContactStage probe = new WeworkContactStage();
        probe.setCorpId(corpId);
        probe.setContactId(c.getContactId());
        return contactStageMapper.select(probe);
    }

    List<FollowRecord> follows() {
        FollowRecord probe = new FollowRecord();
        probe.setCorpId(corpId);
        probe.setWeworkContactId(c.getContactId());
        return followRecordMapper.select(probe);
    }

    /**
     * The stage the customer centre holds for the contact's customer number.
     */
    CustomerStageInfoResp centre() {
        return ccCustomerInfoService.queryCustomerStage(biz.getId(), c.getCustomerNum());
    }

    ContactStageRespDto detail() {
        ContactBaseReqDto req = new ContactBaseReqDto();
        req.setContactId(c.getContactId());
        req.setWeworkUserId(me.getNum());
        return contactStageService.detail(req);
    }

    /**
     * Status 1 marks a flowing change; modFlowing refuses status 2.
     */
    ContactStageModReqDto flowing(CustomerStage s) {
        ContactStageModReqDto req = new ContactStageModReqDto();
        req.setCustomerNum(c.getCustomerNum());
        req.setWeworkUserId(me.getNum());
        req.setStageId(s.getId());
        req.setStatus(1);
        return req;
    }

    /**
     * Ends the current member's stage at the given stage, with an optional remark.
     */
    ContactStageModEndReqDto end(CustomerStage s, String remark) {
        ContactStageModEndReqDto req = new ContactStageModEndReqDto();
        req.setCustomerNum(c.getCustomerNum());
        req.setWeworkUserId(me.getNum());
        req.setFinalStageId(s.getId());
        req.setRemark(remark);
        return req;
    }

    @Test
    void stageFlowsFromTheFirstToTheEnd() {
        // Intent is inserted before New but has a larger order, so the first stage is chosen by
        // order, not by insertion.
        CustomerStage intent = stage("Intent", 1, 2);
        CustomerStage first = stage("New", 1, 1);
        CustomerStage won = stage("Won", 2, 3);
        CustomerStageReason reason = new CustomerStageReason();
        reason.setBizId(biz.getId());
        reason.setStageId(won.getId());
        reason.setReason("paid");
        stageReasonMapper.insertSelective(reason);
        c = contact("Li Lei");
        relate(me, c, new Date());

        // Seen first: the business's first flowing stage, once.
        assertEquals(first.getId(), detail().getStageId());
        // Calling detail again still leaves one row; the first stage is written only once, with
        // status 0.
        assertEquals(0, detail().getStatus().intValue());
        assertEquals(1, rows().size());
        assertEquals(first.getId(), centre().getStageId());

        contactStageService.modFlowing(flowing(intent));
        assertEquals(2, rows().size());
        assertEquals(intent.getId(), detail().getStageId());
        assertEquals(intent.getId(), centre().getStageId());
        // Moving from New to Intent writes one follow record naming both stage values, 10 and 20.
        assertEquals(1, follows().size());
        assertTrue(follows().get(0).getContent().contains("10") && follows().get(0).getContent().contains("20"), follows().get(0).getContent());
        // The same stage again changes the current row only.
        contactStageService.modFlowing(flowing(intent));
        assertEquals(2, rows().size());

        ContactStageModEndReqDto done = end(won, "signed");
        done.setStageReasonId(reason.getId());
        contactStageService.modEnd(done);
        // The end adds a third row; status becomes 2 while the current flowing stage stays Intent.
        assertEquals(3, rows().size());
        ContactStageRespDto d = detail();
        assertEquals(2, d.getStatus().intValue());
        assertEquals(intent.getId(), d.getStageId());
        assertEquals(won.getId(), d.getFinalStageId());
        assertEquals("signed", d.getRemark());
        assertEquals(won.getId(), centre().getFinalStageId());
        assertEquals(reason.getId(), centre().getStageReasonId());
        // Ending again at the same stage rewrites the end row.
        contactStageService.modEnd(end(won, "signed twice"));
        assertEquals(3, rows().size());
        assertEquals("signed twice", detail().getRemark());
        // The end follow record reads stage name, then reason and remark in full-width brackets.
        assertTrue(follows().stream().anyMatch(f -> f.getContent().contains("Won（paid，备注：signed）")));
    }

    @Test
    void badRequestsAndBusinessesWithoutStages() {
        c = contact("Han Meimei");
        // With no stages in the business, detail returns null and writes no row.
        assertNull(detail());
        assertTrue(rows().isEmpty());
        CustomerStage won = stage("Won", 2, 1);
        ContactStageModReqDto toEnd = flowing(won);
        toEnd.setStatus(2);
        assertThrows(IllegalArgumentException.class, () -> contactStageService.modFlowing(toEnd));
        ContactStageModEndReqDto noStage = end(won, null);
        noStage.setFinalStageId(null);
        assertThrows(IllegalArgumentException.class, () -> contactStageService.modEnd(noStage));
        LoginUtils.clear();
        // After the login is cleared, even a complete end request is refused.
        assertThrows(IllegalArgumentException.class, () -> contactStageService.modEnd(end(won, null)));
        // None of the refused calls wrote a stage row.
        assertTrue(rows().isEmpty());
    }
}
