package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkContactDigitIdMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.VipIdTranslateService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class VipIdTranslateServiceImplTest extends ContactTestSupport {
    @Autowired VipIdTranslateService vipIdTranslateService;
    @Autowired VipWeworkAuthorizeAccountMapper accountMapper;
    @Autowired VipWeworkContactDigitIdMapper digitIdMapper;

    @Test
    void onlyAVipMembersNewCustomerGetsADigitId() {
        String contactId = "wm" + uid();
        ReplyContext ctx = ReplyContextUtil.get();
        BeanUtils.copyProperties(new ReplyContext(), ctx);
        ctx.setBizId(biz.getId());
        ctx.setCorpId(corpId);
        ctx.setWeworkUserId(me.getWeworkUserId());
        ctx.setWeworkUserNum(me.getNum());
        ctx.setContactId(contactId);
        vipIdTranslateService.onAddExternalContact();
        assertNull(digitIdMapper.selectByContactId(corpId, contactId));

        VipWeworkAuthorizeAccount a = new VipWeworkAuthorizeAccount();
        a.setNum("v" + uid());
        a.setBizId(biz.getId());
        a.setWeworkUserNum(me.getNum());
        accountMapper.insertSelective(a);
        vipIdTranslateService.onAddExternalContact();
        assertNotNull(digitIdMapper.selectByContactId(corpId, contactId));
    }
}
