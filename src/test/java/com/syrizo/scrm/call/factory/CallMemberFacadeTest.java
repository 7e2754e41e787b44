/*
 * An integration test of CallMemberFacade, which picks a member implementation from the
 * supplierType in the merchant's call-app AppBindings configJson. merchant() must run first in
 * each test: it sets the shared bizId field, inserts PartnerInfo and open AppBindings rows, and
 * logs a user in through TestLogin. logout() clears that login after each test. member() then
 * inserts a disabled, unvalidated CallMember with a random phone, and the tests drive code,
 * validate, mod, add and extenCount on it. Verification codes are fetched through GETs to /stub
 * routes at stubUrl: from the SMS log for supplierType 1, and from the line itself for
 * supplierType 2.
 */
package com.syrizo.scrm.call.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.call.dto.CallMemberDto;
import com.syrizo.scrm.call.dto.CallExtenCountRespDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.call.entity.CallAccountUsing;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.mapper.CallAccountUsingMapper;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/** Call members: a member proves its phone with a code (an SMS, or the RongYing line's own) and gets a seat's extension. */
@SpringBootTest(classes = Main.class)
class CallMemberFacadeTest {
    @Autowired CallMemberFacade facade;
    @Autowired RongLianCallMemberServiceImpl ronglian;
    @Autowired AppBindingsMapper bindingsMapper;
    @Autowired PartnerInfoMapper partnerInfoMapper;
    @Autowired CallMemberMapper callMemberMapper;
    @Autowired CallAccountUsingMapper callAccountUsingMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.api.url}") String stubUrl;
    @Value("${app.call.appCode}") String appCode;

    /**
     * merchant() sets this field and member() reads it, so member() only works after merchant().
     */
    long bizId;

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /** A merchant with a partner account whose call app is open with the supplier; its user logged in. */
    private void merchant(String configJson) {
        // A random bizId of at least 1e9 keeps this merchant's rows apart from those of other
        // runs.
        bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        partnerInfoMapper.insertSelective(PartnerInfo.builder().bizId(bizId).corpId("wwcm" + bizId).partnerId("cm" + bizId).partnerKey("k").build());
        AppBindings b = new AppBindings();
        b.setBizId(bizId);
        b.setAppCode(appCode);
        b.setIsOpen(1);
        b.setConfigJson(configJson);
        bindingsMapper.insertSelective(b);
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(bizId);
        u.setCorpId("wwcm" + bizId);
        TestLogin.login(redisTemplate, prefix, u);
    }

    private CallMemberDto member() {
        // nextInt(90_000_000) plus 10_000_000 spans 10000000 to 99999999, so the phone is always
        // 11 digits, for example 13712345678.
        String phone = "137" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000));
        long userId = ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2);
        // The member starts with enable 0 and validate 0, so a successful validate is what enables
        // it and gives it an extension.
        CallMember m = CallMember.builder().bizId(bizId).userId(userId).phone(phone).enable(0).validate(0).build();
        callMemberMapper.insertSelective(m);
        // The member's own user id is passed as both toUserId and userId.
        return CallMemberDto.builder().id(m.getId()).bizId(bizId).toUserId(userId).userId(userId).phone(phone).build();
    }

    /** The code in the last SMS to the phone. */
    private String smsCode(String phone) {
        // The answer is a JSON array of the messages sent to this mobile, and the last element is
        // the newest.
        JsonNode sent = new RestTemplate().getForObject(stubUrl + "/stub/sms/messages?mobile={m}", JsonNode.class, phone);
        // The code is the six digits after "code": in that message's msg text, and null is
        // returned when nothing matches.
        Matcher m = Pattern.compile("\"code\":(\\d{6})").matcher(sent.get(sent.size() - 1).path("msg").asText());
        return m.find() ? m.group(1) : null;
    }

    @Test
    void smsCodeBindsASeatWithinTheOpenSeats() {
        merchant("{\"supplierType\":1}");
        // supplierType 1 resolves to the RongLian implementation bean.
        assertSame(ronglian, facade.getInstance());
        // One open seat of wayType 3 is enough for the first member but not for the second.
        callAccountUsingMapper.insertSelective(CallAccountUsing.builder().bizId(bizId).wayType(3).openSeatCount(1).build());
        CallMemberDto dto = member();
        facade.code(dto);
        // A second code request for the same phone straight after the first is refused.
        assertEquals("验证码已发送请稍后尝试", assertThrows(RuntimeException.class, () -> facade.code(dto)).getMessage());
        dto.setCode("x");
        assertEquals("验证码错误", assertThrows(IllegalArgumentException.class, () -> facade.validate(dto)).getMessage());
        dto.setCode(smsCode(dto.getPhone()));
        facade.validate(dto);
        CallMember bound = callMemberMapper.selectByPrimaryKey(dto.getId());
        assertEquals(1, bound.getEnable().intValue());
        // The double-call extension is the extension with a 9 in front: exten 8001 gives 98001.
        assertEquals("9" + bound.getExten(), bound.getDoubleCallExten());

        CallMemberDto other = member();
        // Calling validate before any code was requested fails with the get-a-code-first message.
        assertEquals("请先获取验证码", assertThrows(IllegalArgumentException.class, () -> facade.validate(other)).getMessage());
        facade.code(other);
        other.setCode(smsCode(other.getPhone()));
        // The second member has the right code, but the single seat is already taken, so binding
        // fails with the not-enough-seats message.
        assertEquals("坐席数量不足，请先开通坐席", assertThrows(IllegalArgumentException.class, () -> facade.validate(other)).getMessage());
        // The counts show total 1 from the CallAccountUsing row and used 1 for the bound first
        // member.
        CallExtenCountRespDto count = facade.extenCount(dto);
        assertEquals(1, count.getTotal().intValue());
        assertEquals(1, count.getUsed().intValue());

        // a bound member keeps its seat; a new phone is sent to the line and must be proved again
        dto.setValidate(1);
        // With newPhone equal to the current phone, mod changes nothing that is checked here.
        dto.setNewPhone(dto.getPhone());
        dto.setExten(bound.getExten());
        facade.mod(dto);
        // With a different phone, the new phone is stored, validate drops back to 0, and the
        // extension is kept.
        dto.setNewPhone("13600000000");
        facade.mod(dto);
        CallMember moved = callMemberMapper.selectByPrimaryKey(dto.getId());
        assertEquals("13600000000", moved.getPhone());
        assertEquals(0, moved.getValidate().intValue());
        assertEquals(bound.getExten(), moved.getExten());
    }

    @Test
    void zhongTongRebindsAMemberWithoutExtension() {
        merchant("{\"supplierType\":4}");
        CallMemberDto dto = member();
        // supplierType 4 with validate 1 and an unchanged phone: mod assigns an extension even
        // though no CallAccountUsing row exists, and extenCount then reports a total of 0.
        dto.setValidate(1);
        dto.setNewPhone(dto.getPhone());
        facade.mod(dto);
        assertNotNull(callMemberMapper.selectByPrimaryKey(dto.getId()).getExten());
        assertEquals(0, facade.extenCount(dto).getTotal().intValue());
        // getInstance(0) gives the RongLian bean and getInstance(3) gives null. bizId + 1, which
        // almost surely has no AppBindings row, throws the outbound-calling-not-opened message.
        assertSame(ronglian, facade.getInstance(0));
        assertNull(facade.getInstance(3));
        assertEquals("企业尚未开通外呼功能", assertThrows(IllegalArgumentException.class, () -> facade.getInstance(bizId + 1)).getMessage());
    }

    @Test
    void rongYingCodesComeFromTheLineAndMembersAreCapped() {
        // supplierType 2 with doubleCallFeeInfo.numberCount 1 allows a single member to be added
        // through add.
        merchant("{\"supplierType\":2,\"doubleCallFeeInfo\":{\"numberCount\":1}}");
        CallMemberDto dto = CallMemberDto.builder().bizId(bizId).build();
        facade.add(dto);
        dto = member();
        // member() inserted its row directly, but this second add exceeds numberCount 1 and fails
        // with the numbers-remaining message.
        assertEquals("开通号码剩余数量不足,请先删除或开通", assertThrows(RuntimeException.class, () -> facade.add(CallMemberDto.builder().bizId(bizId).build())).getMessage());
        facade.code(dto);
        // dto is reassigned above, so the lambda captures this effectively final copy instead.
        CallMemberDto again = dto;
        assertEquals("验证码已发送请稍后尝试", assertThrows(RuntimeException.class, () -> facade.code(again)).getMessage());
        // On this line the code is read from the /stub/bjy/call/code route for the partner id and
        // phone, not from the SMS log.
        dto.setCode(new RestTemplate().getForObject(stubUrl + "/stub/bjy/call/code?partner_id={p}&phone={m}", JsonNode.class,
                "cm" + bizId, dto.getPhone()).path("data").path("code").asText());
        facade.validate(dto);
        assertEquals(1, callMemberMapper.selectByPrimaryKey(dto.getId()).getValidate().intValue());
        assertEquals(1, facade.extenCount(dto).getUsed().intValue());
        dto.setNewPhone("13500000000");
        facade.mod(dto);
        // Changing the phone on this line leaves the member with enable 0.
        assertEquals(0, callMemberMapper.selectByPrimaryKey(dto.getId()).getEnable().intValue());
    }
}
