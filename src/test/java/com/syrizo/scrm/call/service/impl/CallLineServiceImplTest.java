/*
 * Checks that the call-line service lists the lines the partner API at qyapi.api.url reports: a
 * line registered there under a random call_line with name east must come back from list with that
 * name.
 */
package com.syrizo.scrm.call.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.scrm.call.dto.req.CallLineListReqDto;
import com.syrizo.scrm.call.service.CallLineService;
import com.syrizo.scrm.callback.Main;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** The call lines the partner API offers. */
@SpringBootTest(classes = Main.class)
class CallLineServiceImplTest {
    @Autowired CallLineService service;
    @Value("${qyapi.api.url}") String stubUrl;

    @Test
    void listsThePartnersLines() {
        // A random call_line so the match below cannot pick up a line from another run.
        String line = "L" + UUID.randomUUID();
        new RestTemplate().getForObject(stubUrl + "/stub/bjy/call/line?call_line={l}&name=east", String.class, line);
        JSONArray lines = service.list(new CallLineListReqDto());
        // The service returns fastjson objects; the one whose call_line matches is picked, and
        // get() fails the test if none does.
        assertEquals("east", lines.stream().map(o -> (com.alibaba.fastjson.JSONObject) o)
                .filter(o -> line.equals(o.getString("call_line"))).findFirst().get().getString("name"));
    }
}
