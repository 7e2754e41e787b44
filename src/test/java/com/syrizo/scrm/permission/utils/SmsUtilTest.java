/*
 * Sends templated SMS through SmsUtil.sendSms using the keys set when the program started, then
 * reads back, from the service under qyapi.api.url, what was recorded for the mobile number.
 */
package com.syrizo.scrm.permission.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** A templated SMS through Aliyun's SMS API (its stand-in), with the keys the started program set. */
@SpringBootTest(classes = Main.class)
class SmsUtilTest {
    /**
     * Base URL of the service that receives the SMS calls and lists the messages recorded per
     * mobile.
     */
    @Value("${qyapi.api.url}") String apiUrl;

    @Test
    void templatedMessageIsSentAndARefusalIsFalse() {
        // A random 11-digit number starting with 138, so the read-back only sees this run's
        // messages.
        String mobile = "138" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        assertTrue(SmsUtil.sendSms(mobile, "SCRM", "SMS_1", "{\"code\":\"123456\"}"));
        // A 12-digit mobile and an empty sign name both make sendSms answer false instead of
        // throwing, and neither is recorded, so exactly one message is listed.
        assertFalse(SmsUtil.sendSms(mobile + "0", "SCRM", "SMS_1", "{}"));
        assertFalse(SmsUtil.sendSms(mobile, "", "SMS_1", "{}"));

        JsonNode sent = new RestTemplate().getForObject(apiUrl + "/stub/sms/messages?mobile={m}", JsonNode.class, mobile);
        assertEquals(1, sent.size());
        // The recorded text is the template code and the parameter JSON joined by a space.
        assertEquals("SMS_1 {\"code\":\"123456\"}", sent.get(0).get("msg").asText());
        assertEquals("SCRM", sent.get(0).get("signName").asText());
    }
}
