/*
 * Exercises the first self-built app service over corp_agent_token rows. With a secret and no
 * usable token, it fetches a token plus jsapi and agent-config tickets, stores each with an expiry
 * checked by assertExpiresInTwoHours, and clears both error columns. With an unexpired token it
 * answers that token unchanged. With an expired token and no secret it keeps answering the old
 * token and writes the reason message again. A different agent id or an unknown corp gets null.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.token.service.AgentTokenService;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The self-built app's token and JS-SDK tickets (corp_agent_token), fetched with the row's secret and cached on it. */
@SpringBootTest(classes = Main.class)
class AgentTokenServiceImplTest {
    @Autowired AgentTokenService agentTokenService;
    @Autowired CorpAgentTokenMapper mapper;

    final String corpId = "ww" + uid();

    /**
     * Inserts a row for agent 1000002 with the given secret and token, an expiry expiresInMillis
     * from now, errCode -1 and the secret-missing message. Starting from that error state lets the
     * first test see a successful fetch overwrite both error columns.
     */
    CorpAgentToken row(String secret, String token, long expiresInMillis) {
        CorpAgentToken row = new CorpAgentToken();
        row.setCorpId(corpId);
        row.setAgentId(1000002);
        row.setSecret(secret);
        row.setAccessToken(token);
        row.setExpireTime(new Date(System.currentTimeMillis() + expiresInMillis));
        row.setErrCode(-1);
        row.setErrBizMsg("未设置secret");
        mapper.insertSelective(row);
        return row;
    }

    @Test
    void tokenAndTicketsAreFetchedAndStoredWithTheErrorStateCleared() {
        // No token and an expiry of now (0 ms) force a fetch on the first call.
        CorpAgentToken row = row("agent-secret", null, 0);
        String token = assertTokenOf("wwat", corpId, agentTokenService.getAgentAccessToken(corpId));
        String jsapi = agentTokenService.getJsapiTicket(corpId);
        String agent = agentTokenService.getAgentTicket(corpId);
        assertTrue(jsapi.startsWith("jsapi_"));
        assertTrue(agent.startsWith("agent_config_"));

        CorpAgentToken stored = mapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        assertEquals(0, stored.getErrCode());
        // errBizMsg must come back null, so a successful fetch clears the message row() stored,
        // not just errCode.
        assertNull(stored.getErrBizMsg());
        assertEquals(jsapi, stored.getJsapiTicket());
        assertExpiresInTwoHours(stored.getJsapiTicketExpireTime());
        assertEquals(agent, stored.getAgentTicket());
        assertExpiresInTwoHours(stored.getAgentTicketExpireTime());
        // Later calls must match the stored values: the two-argument form with the row's agent id
        // gives the same token, while agent id 1000003 gets null.
        assertEquals(token, agentTokenService.getAgentAccessToken(corpId, 1000002));
        assertEquals(jsapi, agentTokenService.getJsapiTicket(corpId));
        assertEquals(1000002, agentTokenService.getAgentId(corpId));
        assertNull(agentTokenService.getAgentAccessToken(corpId, 1000003));
    }

    @Test
    void validTokenIsKeptAndWithoutSecretTheStaleOneStaysAndTheRowTellsWhy() {
        // No secret, but a token valid for 600_000 ms (ten minutes), which must be returned
        // unchanged.
        CorpAgentToken row = row(null, "cached" + corpId, 600_000);
        assertEquals("cached" + corpId, agentTokenService.getAgentAccessToken(corpId));

        // Expires the token one second ago and blanks errBizMsg through a selective update. The
        // message is set to an empty string rather than null because a selective update skips null
        // fields.
        CorpAgentToken expired = new CorpAgentToken();
        expired.setId(row.getId());
        expired.setExpireTime(new Date(System.currentTimeMillis() - 1000));
        expired.setErrBizMsg("");
        mapper.updateByPrimaryKeySelective(expired);
        // With the token expired and no secret to fetch a new one, the stale token is still
        // answered. The row's message is written again, which is why it was blanked first.
        assertEquals("cached" + corpId, agentTokenService.getAgentAccessToken(corpId));
        assertEquals("未设置secret", mapper.selectByPrimaryKey(row.getId()).getErrBizMsg());
        // A corp id built to differ from this test's corp gets null for the ticket.
        assertNull(agentTokenService.getJsapiTicket("none" + corpId));
    }
}
