/*
 * Checks that syncing a customer's remark mobile writes it into the customer-centre record, and
 * that a mobile already bound to one customer is not bound to a second. Each call builds a fresh
 * contact whose customer number comes from the customer-centre lookup, so the two customers in the
 * test are distinct records sharing one mobile.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.synctask.service.RemarkMobileSyncService;
import com.syrizo.scrm.synctask.service.dto.RemarkMobileSyncDto;
import java.util.Collections;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A customer's remark mobile is bound to its customer-centre record, unless another customer's WeChat holds it. */
@SpringBootTest(classes = Main.class)
class RemarkMobileSyncServiceImplTest {
    @Autowired RemarkMobileSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired CcCustomerNumService numService;
    @Autowired CcCustomerInfoService infoService;

    /**
     * Builds a sync request for a new contact; the mobile is wrapped in spaces so the stored value
     * only matches if the service trims it.
     */
    RemarkMobileSyncDto dto(BusinessCustomer b, String mobile) {
        RemarkMobileSyncDto d = new RemarkMobileSyncDto();
        d.setBizId(b.getId());
        d.setCorpId(b.getCorpId());
        d.setContactId("wm" + SyncTestSupport.uid());
        // Resolves, or creates, the customer number for the new contact id; the third argument is
        // passed as null.
        d.setCustomerNum(numService.getCustomerNumByWeworkContactId(b.getId(), d.getContactId(), null));
        d.setRemarkMobile(Collections.singletonList(" " + mobile + " "));
        d.setName("Han Mei");
        return d;
    }

    @Test
    void remarkMobileBindsOnlyAFreeNumber() {
        BusinessCustomer b = support.corp(null);
        // An 11-digit number: 139 followed by 8 digits from 10000000 up to 99999998, so runs
        // rarely reuse a mobile.
        String mobile = "139" + (10_000_000 + (int) (Math.random() * 89_999_999));
        RemarkMobileSyncDto first = dto(b, mobile);
        // The mobile is free, so it is bound to the first customer.
        service.doSync(first);
        assertEquals(mobile, infoService.queryCustomerDetail(b.getId(), first.getCustomerNum()).getMobile1());

        RemarkMobileSyncDto other = dto(b, mobile);
        // The same mobile for a second customer must be skipped, leaving that customer's first
        // mobile blank.
        service.doSync(other);
        assertTrue(StringUtils.isBlank(infoService.queryCustomerDetail(b.getId(), other.getCustomerNum()).getMobile1()));
        // Looking the mobile up still yields the first customer, so the second sync took nothing
        // from it.
        assertEquals(first.getCustomerNum(), numService.getCustomerNumByMobile(b.getId(), mobile));
    }
}
