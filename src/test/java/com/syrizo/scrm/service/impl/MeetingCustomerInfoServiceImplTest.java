/*
 * Tests the two sync operations of the meeting customer info service against the started program
 * and its database. Each test inserts a business and registers a customer in the customer center,
 * tying an official-account openId to a WeChat Work contact id through one shared unionId. It then
 * inserts viewer rows, runs a sync and reads the rows back to see which contactId was written.
 */
package com.syrizo.scrm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.service.MeetingCustomerInfoService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** MeetingCustomerInfoServiceImpl: viewers known by their WeChat identity get the WeChat Work contact of their customer. */
@SpringBootTest(classes = Main.class)
class MeetingCustomerInfoServiceImplTest extends MeetingTestSupport {
    @Autowired MeetingCustomerInfoService service;
    @Autowired MeetingCustomerInfoMapper infoMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;

    @Test
    void activeBusinessesViewersGetTheirCustomersContact() {
        BusinessCustomer b = biz();
        String appId = "wxoa" + uid();
        String contactId = customer(b, appId, "oLinked");
        MeetingCustomerInfo linked = viewer(b, appId, "oLinked", null);
        MeetingCustomerInfo stranger = viewer(b, appId, "oStranger", null);
        // This viewer shares the linked openId but already has a contact id, so the assertion
        // after the sync shows that an existing binding is not overwritten.
        MeetingCustomerInfo bound = viewer(b, appId, "oLinked", "wmEarlier");

        service.syncMeetingCustomerInfo(b.getId());
        assertEquals(contactId, contactOf(linked));
        assertNull(contactOf(stranger));
        assertEquals("wmEarlier", contactOf(bound));

        // biz() always inserts status 1, so this second business is switched to status 0
        // afterwards; its viewer stays unbound even though a matching customer exists.
        BusinessCustomer closed = biz();
        closed.setStatus(0);
        businessCustomerMapper.updateByPrimaryKeySelective(closed);
        customer(closed, appId, "oClosed");
        MeetingCustomerInfo notSynced = viewer(closed, appId, "oClosed", null);
        service.syncMeetingCustomerInfo(closed.getId());
        assertNull(contactOf(notSynced));
    }

    @Test
    void aContactsViewersAreBoundByItsId() {
        BusinessCustomer b = biz();
        String appId = "wxoa" + uid();
        String contactId = customer(b, appId, "oFan");
        MeetingCustomerInfo fan = viewer(b, appId, "oFan", null);
        MeetingCustomerInfo other = viewer(b, appId, "oOther", null);

        // Only the viewer whose openId belongs to this contact's customer is bound; another openId
        // of the same business and appId stays null.
        service.syncMeetingCustomerInfoByContactId(b.getId(), contactId);
        assertEquals(contactId, contactOf(fan));
        assertNull(contactOf(other));
    }

    /** A customer of the business who follows the account (openId suffix made unique) and is a WeChat Work contact. */
    private String customer(BusinessCustomer b, String appId, String openId) {
        String unionId = "u" + uid();
        String contactId = "wm" + uid();
        // The openId gets the appId appended, exactly as viewer() stores it, so literal names like
        // "oLinked" stay unique per run; the same unionId in both calls is the only value tying
        // the fan to the contact.
        ccCustomerNumService.getCustomerNumByOfficialFans(b.getId(), appId, openId + appId, unionId);
        ccCustomerNumService.getCustomerNumByWeworkContactId(b.getId(), contactId, unionId);
        return contactId;
    }

    private MeetingCustomerInfo viewer(BusinessCustomer b, String appId, String openId, String contactId) {
        MeetingCustomerInfo i = new MeetingCustomerInfo();
        i.setNum("mci" + uid());
        i.setBizId(b.getId());
        i.setAppId(appId);
        i.setOpenId(openId + appId);
        i.setContactId(contactId);
        i.setIsDeleted(0);
        infoMapper.insertSelective(i);
        return i;
    }

    private String contactOf(MeetingCustomerInfo i) {
        // Reads the row again by the id that insertSelective filled in, because the sync changes
        // the database and not the object held by the test.
        return infoMapper.selectByPrimaryKey(i.getId()).getContactId();
    }
}
