/*
 * Walks a form whose required "verificationCode" element carries a mobile and an SMS code, plus an
 * optional "mobile" element, through each submit outcome. The form is added, released, shared and
 * opened once as a page user. Submits are then tried before any code is sent, after sending with a
 * wrong code, with the right code but a different mobile, with the right code and the same mobile,
 * and again once the code has been used. The FormTestSupport static helpers build the dtos;
 * recharge, sent and phone come from SmsTestSupport.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormAccessLogMapper;
import com.syrizo.scrm.dal.dynamicForm.mapper.DynamicFormShareMapper;
import com.syrizo.scrm.dynamicform.dto.FormInfoReq;
import com.syrizo.scrm.dynamicform.service.DynamicFormService;
import com.syrizo.scrm.dynamicform.service.FormClientService;
import com.syrizo.scrm.dynamicform.service.FormGroupService;
import com.syrizo.scrm.dynamicform.dto.FormGroupDto;
import com.syrizo.scrm.sms.service.impl.SmsTestSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A form with a verified mobile: the code goes out by SMS (the business's SMS account) and the submit must bring it back. */
@SpringBootTest(classes = Main.class)
class FormVerificationCodeTest extends SmsTestSupport {
    /**
     * These beans are injected here because the class extends SmsTestSupport, which leaves only
     * FormTestSupport's static helpers reachable.
     */
    @Autowired DynamicFormService formService;
    @Autowired FormGroupService groupService;
    @Autowired FormClientService clientService;
    @Autowired DynamicFormShareMapper shareMapper;
    @Autowired DynamicFormAccessLogMapper accessLogMapper;

    @Test
    void aSubmitNeedsTheCodeSentToTheMobile() throws Exception {
        String num = formService.add(FormTestSupport.formDto("验证", FormTestSupport.ele("verificationCode", "手机", 1, 0),
                FormTestSupport.ele("mobile", "备用手机", 0, 0)));
        // Takes the first group listed, which is the default group on this business.
        String group = groupService.list(new FormGroupDto()).get(0).getId();
        formService.release(FormTestSupport.releaseDto(num, group));
        formService.sidebarShare(FormTestSupport.id(num));
        FormInfoReq req = new FormInfoReq();
        // The sharer's WeChat Work num is passed as null here, where FormTestSupport.share passes
        // the logged-in info's num.
        req.setId(shareMapper.queryShare(bizId, num, info.getId(), null).getNum());
        String access = clientService.info(req, FormTestSupport.pageUser("v" + uid(), null, "n", "127.0.0.1")).getId();
        String mobile = phone();

        // With no code sent yet, the submit is refused as expired ("验证码过期").
        assertEquals("验证码过期", assertThrows(BusinessException.class, () -> submit(access, mobile, "000000", null)).getMessage());
        recharge(10);
        // A second request straight after the first is refused, and only one SMS is recorded.
        clientService.getVerificationCode(bizId, mobile);
        assertThrows(BusinessException.class, () -> clientService.getVerificationCode(bizId, mobile));
        JSONArray sms = sent(mobile);
        assertEquals(1, sms.size());
        // The code is the six digits after "验证码" and before the full-width comma; find() must run
        // before group(1).
        Matcher m = Pattern.compile("验证码(\\d{6})，").matcher(sms.getJSONObject(0).getString("content"));
        m.find();
        String code = m.group(1);

        // The wrong code is made sure to differ from the real one.
        String wrong = code.equals("111111") ? "222222" : "111111";
        assertEquals("验证码错误", assertThrows(BusinessException.class, () -> submit(access, mobile, wrong, null)).getMessage());
        // Even with the right code, a different number in the "mobile" element is refused as
        // "验证码错误", while the same number passes on the next line.
        assertEquals("验证码错误", assertThrows(BusinessException.class, () -> submit(access, mobile, code, phone())).getMessage());
        submit(access, mobile, code, mobile);
        // After one successful submit, the same code is reported as expired, so a code is good for
        // one submit only.
        assertEquals("验证码过期", assertThrows(BusinessException.class, () -> submit(access, mobile, code, mobile)).getMessage());
        DynamicFormAccessLog log = new DynamicFormAccessLog();
        log.setNum(access);
        assertEquals(1, (int) accessLogMapper.selectOne(log).getSubmit());
    }

    /**
     * The verified element's value carries both val and code. The mobile element is added only
     * when a number is given, and LinkedHashMap keeps verificationCode first.
     */
    void submit(String access, String mobile, String code, String otherMobile) {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, String> verified = new HashMap<>();
        verified.put("val", mobile);
        verified.put("code", code);
        values.put("verificationCode", verified);
        if (otherMobile != null) {
            values.put("mobile", Collections.singletonMap("val", otherMobile));
        }
        clientService.submit(FormTestSupport.submitDto(access, values));
    }
}
