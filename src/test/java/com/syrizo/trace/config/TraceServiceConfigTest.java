/*
 * Starts the app on a random port and calls the WeChat suite callback twice without login,
 * checking the traceId response header: first a newly made WEB_ id, then the caller's own value
 * returned as sent.
 */
package com.syrizo.trace.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Every web request gets a traceId (the caller's, else WEB_ and a new id), also on the WeChat callbacks that need no login. */
@SpringBootTest(classes = Main.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TraceServiceConfigTest {
    @Autowired TestRestTemplate rest;

    @Test
    void requestsCarryATraceId() {
        String url = "/suite?msg_signature=s&timestamp=1&nonce=n&echostr=e";
        ResponseEntity<String> response = rest.getForEntity(url, String.class);
        assertEquals(200, response.getStatusCodeValue());
        // Expects WEB_ followed by 32 lowercase hex digits, the shape of a UUID without dashes;
        // all headers are printed if the match fails.
        assertTrue(String.valueOf(response.getHeaders().getFirst("traceId")).matches("WEB_[0-9a-f]{32}"), response.getHeaders().toString());

        HttpHeaders headers = new HttpHeaders();
        headers.set("traceId", "caller-trace-1");
        // The caller's traceId comes back unchanged, with no WEB_ prefix added.
        response = rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertEquals("caller-trace-1", response.getHeaders().getFirst("traceId"));
    }
}
