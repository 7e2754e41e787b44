/*
 * Sends an SMS through CallSmsUtil to a random mobile, reads back from the configured API URL what
 * was received for that number, and checks that the template code and parameters arrived. A
 * malformed number must give false rather than an exception.
 */
package com.syrizo.scrm.call.utils;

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

/** SMS through Aliyun's SendSms at the configured endpoint. */
@SpringBootTest(classes = Main.class)
class CallSmsUtilTest {
    @Value("${qyapi.api.url}") String stubUrl;

    @Test
    void sendsToTheEndpointAndReportsRefusal() {
        // "135" followed by 10,000,000 plus a value below 90,000,000 always gives eight more
        // digits, so the number runs from 13510000000 to 13599999999.
        String mobile = "135" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000));
        assertTrue(CallSmsUtil.sendSms(mobile, "SCRM", "SMS_1", "{\"code\":123456}"));
        JsonNode sent = new RestTemplate().getForObject(stubUrl + "/stub/sms/messages?mobile={m}", JsonNode.class, mobile);
        assertEquals("SMS_1 {\"code\":123456}", sent.get(0).path("msg").asText());
        // The two-digit number "12" must be reported as refused.
        assertFalse(CallSmsUtil.sendSms("12", "SCRM", "SMS_1", "{}"));
    }
}
