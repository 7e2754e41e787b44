package com.syrizo.scrm.shop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.ShopOpenDraft;
import com.syrizo.scrm.dal.shop.mapper.ShopOpenDraftMapper;
import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.shop.dto.register.StepRespDto;
import com.syrizo.scrm.shop.dto.register.SubmitInfoDto;
import com.syrizo.scrm.shop.dto.register.SubmitTypeDto;
import com.syrizo.scrm.shop.dto.register.SuperAdministratorInfoDto;
import com.syrizo.scrm.shop.service.ShopRegisterService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ShopRegisterServiceImplTest extends ShopTestSupport {
    @Autowired ShopRegisterService registerService;
    @Autowired ShopOpenDraftMapper draftMapper;

    private void type(int type) {
        SubmitTypeDto t = new SubmitTypeDto();
        t.setType(type);
        registerService.submitType(t);
    }

    /** Step one's form (1 save, 2 submit) with the super administrator, whose WeChat id names the shop being opened
     * and whose ID number ends in the check letter X. */
    private void submit(int opt) {
        SubmitInfoDto dto = new SubmitInfoDto();
        dto.setStep(1);
        dto.setType(opt);
        SuperAdministratorInfoDto admin = new SuperAdministratorInfoDto();
        admin.setName("Li");
        admin.setIdCardNumber("11010519491231002X");
        admin.setPhone("13800000000");
        admin.setMail("li@example.com");
        admin.setWxName("wx" + uid);
        dto.setSuperAdministratorInfo(admin);
        registerService.submitInfo(dto);
    }

    private String step() {
        StepRespDto s = registerService.step();
        return s.getType() + " " + s.getStep() + " " + s.getStatus() + " " + s.getIsAuth();
    }

    private ShopOpenDraft draft() {
        ShopOpenDraft probe = new ShopOpenDraft();
        probe.setBizId(user.getBizId());
        return draftMapper.selectOne(probe);
    }

    /** Opening a new shop: the registration reaches WeChat and waits for review; once WeChat registers it the draft moves to step two
     * with the new shop's appid, whose qualifications wait for review, then for the legal person's scan, then step three. */
    @Test
    void createShop() throws Exception {
        assertEquals("0 1 0 0", step());
        type(1);
        assertEquals("1 1 0 0", step());
        submit(2);
        assertEquals("1 1 1 0", step());
        assertEquals(1, stub("/product/register/check_audit_status?access_token=t", "{\"wx_name\":\"wx" + uid + "\"}").path("data").path("register_status").asInt());

        String registered = stub("/stub/wechat/shop_audit", "{\"wx_name\":\"wx" + uid + "\",\"register_status\":0}").path("register_app_id").asText();
        registerService.checkAuditStatus();
        assertEquals("1 2 0 1", step());
        assertEquals(registered, draft().getRegisteredAppid());

        // the new shop authorised to the program; step two's qualifications, images handed to WeChat first
        AppletInfo applet = appletInfoMapper.getByAppId(appId);
        applet.setAppId(registered);
        appletInfoMapper.updateByPrimaryKeySelective(applet);
        registerService.submitInfo(JSON.parseObject("{\"step\":2,\"type\":2,\"subjectType\":4,\"merchantShortname\":\"shop\","
                + "\"busiLicense\":{\"licenseType\":1,\"picFile\":\"https://img.example.com/l.png\",\"registrationNum\":\"9131\","
                + "\"merchantName\":\"Li shop\",\"legalRepresentative\":\"Li\",\"startDate\":\"2020-01-01\"},"
                + "\"idCardInfo\":{\"type\":1,\"portraitPicFile\":\"https://img.example.com/p.png\",\"nationPicFile\":\"https://img.example.com/n.png\","
                + "\"idCardName\":\"Li\",\"idCardNumber\":\"110101199001011234\",\"startDate\":\"2020-01-01\"}}", SubmitInfoDto.class));
        assertEquals("1 2 1 1", step());
        stub("/stub/wechat/shop_audit", "{\"wx_name\":\"wx" + uid + "\",\"acct_verify_status\":1,\"legal_validation_url\":\"https://verify/" + uid + "\"}");
        registerService.checkAuditStatus();
        assertEquals("1 2 2 1 https://verify/" + uid, step() + " " + registerService.step().getVerifyUrl());
        stub("/stub/wechat/shop_audit", "{\"wx_name\":\"wx" + uid + "\",\"acct_verify_status\":3,\"basic_info_status\":1}");
        registerService.checkAuditStatus();
        assertEquals("1 3 0 0", step());
    }

    /** A registration WeChat turns down shows as failed with WeChat's reason. */
    @Test
    void createShopRejected() throws Exception {
        type(1);
        submit(2);
        stub("/stub/wechat/shop_audit", "{\"wx_name\":\"wx" + uid + "\",\"register_status\":-1,\"audit_reject_reasons\":\"id mismatch\"}");
        registerService.checkAuditStatus();
        StepRespDto s = registerService.step();
        assertEquals("1 4 id mismatch", s.getStep() + " " + s.getStatus() + " " + s.getFailMsg());
    }

    /** A saved draft reaches no one and comes back as saved; the latest chosen path decides the step, and clearing it goes back to the one before. */
    @Test
    void draftAndChosenPath() {
        submit(1);
        assertNull(draft().getRegisterStatus());
        assertEquals("wx" + uid, registerService.getSubmitInfo().getSuperAdministratorInfo().getWxName());
        type(3);
        type(1);
        assertEquals("1 1 0 0", step());
        registerService.clearLastSubmitType();
        assertEquals("3 null null 1", step());
    }
}
