/*
 * Checks that onAddExternalContact gives a newly added contact a digit id only once the member who
 * added it has a VIP authorize account in the business. Both calls run on the same added-contact
 * context, and the account is inserted between them.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkContactDigitIdMapper;
import com.syrizo.scrm.event.service.VipIdTranslateService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class VipIdTranslateServiceImplTest extends EventTestSupport {
    @Autowired VipIdTranslateService vipIdTranslateService;
    @Autowired VipWeworkAuthorizeAccountMapper accountMapper;
    @Autowired VipWeworkContactDigitIdMapper digitIdMapper;

    @Test
    void onlyAVipMembersNewCustomerGetsADigitId() {
        String contactId = "wm" + uid();
        // The service call takes no arguments, so it works on the context this sets up.
        addedMe(contactId);
        vipIdTranslateService.onAddExternalContact();
        // The member has no account yet, so no digit id is written.
        assertNull(digitIdMapper.selectByContactId(corpId, contactId));

        VipWeworkAuthorizeAccount a = new VipWeworkAuthorizeAccount();
        a.setNum("v" + uid());
        a.setBizId(biz.getId());
        // The account is tied to the member by the member's num.
        a.setWeworkUserNum(me.getNum());
        accountMapper.insertSelective(a);
        vipIdTranslateService.onAddExternalContact();
        assertNotNull(digitIdMapper.selectByContactId(corpId, contactId));
    }
}
