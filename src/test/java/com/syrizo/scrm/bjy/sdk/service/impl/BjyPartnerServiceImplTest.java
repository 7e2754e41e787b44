/*
 * An integration test of BjyPartnerService, which signs partner API calls with the PartnerInfo row
 * bound to a bizId or a live id. The first test shows that an unbound bizId or an unknown live id
 * fails with BusinessException. It then inserts the row, registers an answer for that partner id
 * through a GET to a /stub route at stubUrl, and reads the answer back through bjyPost and
 * getBjyHeader. The second test registers a city for an IP the same way, so in both tests the
 * registering GET must come before the lookup that expects its answer.
 */
package com.syrizo.scrm.bjy.sdk.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Calls to the Baijiacloud partner API as a merchant's own account, as a live account, or as the platform. */
@SpringBootTest(classes = Main.class)
class BjyPartnerServiceImplTest {
    @Autowired BjyPartnerService bjyPartnerService;
    @Autowired PartnerInfoMapper partnerInfoMapper;
    @Value("${qyapi.api.url}") String stubUrl;

    @Test
    void merchantCallsCarryItsPartnerAndNeedOne() {
        // A random bizId of at least 1e9 almost surely has no PartnerInfo row yet, so the first
        // three calls hit the unbound case.
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        Map<String, String> params = new HashMap<>(Collections.singletonMap("user_number", "42"));
        // The message is the service's text for a merchant that has no Baijiacloud account bound.
        assertEquals("商户未绑定百家云账号", assertThrows(BusinessException.class, () -> bjyPartnerService.bjyPost(bizId, "scrm/call/memberInfo", params)).getMessage());
        assertThrows(BusinessException.class, () -> bjyPartnerService.getBjyHeader(bizId, "wwc"));
        // This overload takes a live id string instead of a bizId, and an unknown live id fails as
        // well.
        assertThrows(BusinessException.class, () -> bjyPartnerService.bjyPost("no-such-live-" + bizId, "scrm/call/memberInfo", params));

        String partnerId = "bp" + bizId;
        partnerInfoMapper.insertSelective(PartnerInfo.builder().bizId(bizId).corpId("wwc").partnerId(partnerId).partnerKey("k").build());
        // This GET registers extension 9001 as the memberInfo answer for this partner id and
        // user_number 42. It must run before the bjyPost call below.
        new RestTemplate().getForObject(stubUrl + "/stub/bjy/partner/member?partner_id={p}&user_number=42&exten=9001", String.class, partnerId);
        // the stand-in answers the extension only to the merchant's own partner id; a leading slash joins the same
        JSONObject answer = bjyPartnerService.bjyPost(bizId, "/scrm/call/memberInfo", params);
        assertEquals("9001", answer.getJSONObject("data").getJSONObject("exten").getString("exten"));
        // getBjyHeader puts partner_id from the PartnerInfo row just inserted into the headers.
        assertEquals(partnerId, bjyPartnerService.getBjyHeader(bizId, "wwc").get("partner_id"));
        // A route with no registered answer makes bjyPost throw the call-failed BusinessException
        // instead of returning a body.
        assertEquals("百家云接口调用失败",
                assertThrows(BusinessException.class, () -> bjyPartnerService.bjyPost(bizId, stubUrl + "/no/such/route", params)).getMessage());
    }

    @Test
    void cityByIpIsNullWhenUnknown() {
        // The IP is 8.8 followed by two random octets, so a city registered in an earlier run is
        // unlikely to match, and the lookup answers null before any city is registered.
        String ip = "8.8." + ThreadLocalRandom.current().nextInt(256) + "." + ThreadLocalRandom.current().nextInt(256);
        assertNull(bjyPartnerService.getCityByIp(ip));
        new RestTemplate().getForObject(stubUrl + "/stub/bjy/partner/ip?ip={ip}&city=杭州", String.class, ip);
        assertEquals("杭州", bjyPartnerService.getCityByIp(ip));
        // The loopback address answers the fixed "本机" without any city being registered.
        assertEquals("本机", bjyPartnerService.getCityByIp("127.0.0.1"));
        // A blank IP yields null.
        assertNull(bjyPartnerService.getCityByIp(" "));
    }
}
