/*
 * Checks, against the full Spring Boot context, that the second self-built app service fetches an
 * access token and both JS-SDK tickets for a corp whose agent_token row has a secret. It writes
 * them back onto that row and answers from it afterwards, while a blank secret yields nothing but
 * a reason on the row. JUnit creates a new instance per test method, so each test builds its own
 * corpId from uid().
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.token.service.Agent2TokenService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The second self-built app's token and JS-SDK tickets (agent_token), fetched with the row's secret and cached on it. */
@SpringBootTest(classes = Main.class)
class Agent2TokenServiceImplTest {
    @Autowired Agent2TokenService agent2TokenService;
    @Autowired AgentTokenMapper mapper;

    final String corpId = "ww" + uid();

    /**
     * Inserts an agent_token row for this corp with agent id 1000004 and errCode -1, so a later
     * errCode of 0 shows the service wrote to the row. The tests rely on insertSelective setting
     * the generated id on row, because row.getId() is read back afterwards.
     */
    AgentToken row(String secret) {
        AgentToken row = new AgentToken();
        row.setBizId(System.nanoTime());
        row.setCorpId(corpId);
        row.setAgentId(1000004);
        row.setSecret(secret);
        row.setErrCode(-1);
        mapper.insertSelective(row);
        return row;
    }

    @Test
    void tokenAndTicketsAreFetchedAndStored() {
        AgentToken row = row("agent2-secret");
        // The two-argument call fetches with the agent id. Its result passes through assertTokenOf
        // with prefix wwat and this corp, and the returned value is kept as token.
        String token = assertTokenOf("wwat", corpId, agent2TokenService.getAgentAccessToken(corpId, 1000004));
        String jsapi = agent2TokenService.getJsapiTicket(corpId);
        String agent = agent2TokenService.getAgentTicket(corpId);
        assertTrue(jsapi.startsWith("jsapi_"));
        assertTrue(agent.startsWith("agent_config_"));

        // Reads the row back by primary key to see what the calls persisted: the token with its
        // expiry, errCode 0 in place of the -1 set by row(), and both tickets.
        AgentToken stored = mapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        assertEquals(0, stored.getErrCode());
        assertEquals(jsapi, stored.getJsapiTicket());
        assertEquals(agent, stored.getAgentTicket());
        assertExpiresInTwoHours(stored.getAgentTicketExpireTime());
        // The one-argument overload must answer the same token, and getAgentId must report the
        // agent id that row() stored.
        assertEquals(token, agent2TokenService.getAgentAccessToken(corpId));
        assertEquals(1000004, agent2TokenService.getAgentId(corpId));
    }

    @Test
    void withoutSecretNothingIsFetchedAndTheRowTellsWhy() {
        // A secret of a single space behaves as no secret. Both calls return null, the row gets
        // the message checked below, and no ticket is stored.
        AgentToken row = row(" ");
        assertNull(agent2TokenService.getAgentAccessToken(corpId));
        assertNull(agent2TokenService.getAgentTicket(corpId));
        AgentToken stored = mapper.selectByPrimaryKey(row.getId());
        assertEquals("未设置secret", stored.getErrBizMsg());
        assertNull(stored.getAgentTicket());
    }
}
