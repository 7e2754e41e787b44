/*
 * Tests the paid-order notice. It seeds an authorized customized-app token for the business, then
 * sends one OrderNotifyDto three times under different notification settings. After each send it
 * reads what reached the WeChat Work stub's agent-message log. With no setting stored, the notice
 * goes to the inviter. Target type 2 sends it to the bound member, and open 0 sends nothing.
 */
package com.syrizo.scrm.order.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.NotificationSettingService;
import com.syrizo.scrm.common.service.dto.NotificationConfigDto;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.order.dto.OrderNotifyDto;
import com.syrizo.scrm.order.service.OrderPayNotificationService;
import com.syrizo.scrm.order.service.OrderTestSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** OrderPayNotificationServiceImpl: a paid order is told to the members the business's pay notice names. */
@SpringBootTest(classes = Main.class)
class OrderPayNotificationServiceImplTest extends OrderTestSupport {
    @Autowired OrderPayNotificationService service;
    @Autowired NotificationSettingService settings;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    /**
     * Used as the token's suite id, so the token row belongs to the configured customized app.
     */
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    /**
     * The stub returns every agent message sent for this corp as one JSON array in send order; it
     * keeps growing across sends, so the indexes used below are cumulative.
     */
    List<JsonNode> messages() throws Exception {
        String json = new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", String.class, me.getCorpId());
        List<JsonNode> list = new ArrayList<>();
        new ObjectMapper().readTree(json).forEach(list::add);
        return list;
    }

    /**
     * Always writes a type-2 setting, the pay notice, as the only entry; only open and targetType
     * vary between steps.
     */
    void config(int open, int targetType) {
        NotificationConfigDto c = new NotificationConfigDto();
        c.setOpen(open);
        c.setType(2);
        c.setTargetType(targetType);
        settings.setConfig(Collections.singletonList(c));
    }

    @Test
    void paidNoticeGoesToTheInviterOrTheBoundMember() throws Exception {
        login();
        member();
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(me.getBizId());
        t.setCorpId(me.getCorpId());
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setAgentId(1000002);
        t.setIsAuth(1);
        // An authorized token (isAuth 1, agent 1000002) for this business's corp, under the
        // customized suite id.
        tokenMapper.insertSelective(t);
        OrderNotifyDto dto = new OrderNotifyDto();
        dto.setBizId(me.getBizId());
        // The test expects this invite number to resolve to the logged-in member's WeChat Work
        // user, who is the inviter.
        dto.setInviteNum("n" + uid);
        dto.setCustomer("Han Meimei");
        dto.setPhone("13800004444");
        dto.setOrderId("o" + uid);
        // The amount is stored in ten-thousandths: 1234550 appears in the text as 123.45, and the
        // trailing 50 does not round the cents up.
        dto.setOrderAmount(1234550L);
        dto.setProduct("Chess course");

        // Default: open, to the inviter.
        service.sendPaySuccessNotify(dto);
        List<JsonNode> sent = messages();
        assertEquals(1, sent.size());
        assertEquals(me.getWeworkUserId(), sent.get(0).path("touser").asText());
        assertEquals("客户Han Meimei(13800004444)已支付订单o" + uid + "：Chess course，金额123.45",
                sent.get(0).path("text").path("content").asText());

        // To the bound member only.
        config(1, 2);
        // The bound member is the same user as the inviter, so the second message checks that a
        // send still happens with targetType 2, not that its recipient differs.
        dto.setBindUserId(me.getId());
        service.sendPaySuccessNotify(dto);
        assertEquals(me.getWeworkUserId(), messages().get(1).path("touser").asText());
        // Closed: nothing sent.
        config(0, 1);
        service.sendPaySuccessNotify(dto);
        // The count stays at two, so the closed setting added no third message.
        assertEquals(2, messages().size());
    }
}
