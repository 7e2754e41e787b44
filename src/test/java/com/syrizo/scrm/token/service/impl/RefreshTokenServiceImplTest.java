/*
 * Checks the refreshes of RefreshTokenService and its per-kind fetch methods over six token
 * tables. Every row is created by the generic row helper with a token that expired a second ago,
 * and is read back through Spring's BeanWrapper, so one set of assertions serves entity types with
 * the same property names. The agent, contact and external contact refreshes renew only rows of
 * corps whose WeworkCorp row has isAuth 1. The chat and mini program refreshes renew rows of any
 * corp. A missing secret is noted in errBizMsg once, and a refusal lands in errCode and errMsg
 * with the token untouched.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpMiniProgramToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpMiniProgramTokenMapper;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.token.service.RefreshTokenService;
import java.util.Date;
import java.util.function.BiFunction;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import tk.mybatis.mapper.common.Mapper;

/** The refreshes other programs run: stale tokens of authorized corps (chat and mini program: of every row) are renewed, failures noted on the row. */
@SpringBootTest(classes = Main.class)
class RefreshTokenServiceImplTest {
    @Autowired RefreshTokenService refreshTokenService;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired CorpAgentTokenMapper agentMapper;
    @Autowired AgentTokenMapper agent2Mapper;
    @Autowired WeworkChatSecretMapper chatMapper;
    @Autowired CorpContactTokenMapper contactMapper;
    @Autowired CorpExternalContactTokenMapper externalMapper;
    @Autowired CorpMiniProgramTokenMapper miniMapper;

    final String uid = uid();

    /**
     * Inserts the corp record whose isAuth decides which agent, contact and external contact rows
     * get refreshed.
     */
    String corp(String corpId, int isAuth) {
        WeworkCorp corp = new WeworkCorp();
        corp.setCorpId(corpId);
        corp.setIsAuth(isAuth);
        corpMapper.insertSelective(corp);
        return corpId;
    }

    /** A token row of corpId with secret, a stale token and errBizMsg; answers its id. */
    <T> Object row(T row, Mapper<T> mapper, String corpId, String secret, String errBizMsg) {
        // Properties are set by name, so each entity passed in needs corpId, secret, accessToken,
        // expireTime and errBizMsg. BeanWrapper throws on a property the type lacks.
        BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(row);
        bean.setPropertyValue("corpId", corpId);
        bean.setPropertyValue("secret", secret);
        bean.setPropertyValue("accessToken", "stale");
        // An expiry one second in the past makes the token stale for every refresh.
        bean.setPropertyValue("expireTime", new Date(System.currentTimeMillis() - 1000));
        bean.setPropertyValue("errBizMsg", errBizMsg);
        mapper.insertSelective(row);
        // The id is read after the insert, which relies on insertSelective filling in the
        // generated key. The tests use this id to find the row again.
        return bean.getPropertyValue("id");
    }

    static BeanWrapper stored(Mapper<?> mapper, Object id) {
        return PropertyAccessorFactory.forBeanPropertyAccess(mapper.selectByPrimaryKey(id));
    }

    /**
     * A renewed row carries a token naming its corp, a two-hour expiry, errCode 0 and no
     * errBizMsg, so an earlier note such as "old error" is cleared.
     */
    static void assertRenewed(Mapper<?> mapper, Object id, String corpId) {
        BeanWrapper row = stored(mapper, id);
        assertTokenOf("wwat", corpId, (String) row.getPropertyValue("accessToken"));
        assertExpiresInTwoHours((Date) row.getPropertyValue("expireTime"));
        assertEquals(0, row.getPropertyValue("errCode"));
        assertNull(row.getPropertyValue("errBizMsg"));
    }

    @Test
    void staleTokensAreRenewedAndMissingSecretsNoted() {
        String authed = corp("wwa" + uid, 1);
        String noSecret = corp("wwb" + uid, 1);
        String unauthed = corp("wwc" + uid, 0);
        Object agent = row(new CorpAgentToken(), agentMapper, authed, "s", "old error");
        // The unauthed agent and external contact rows check the isAuth filter. The chat and mini
        // program rows below sit on the same unauthorized corp and are still renewed.
        Object agentUnauthed = row(new CorpAgentToken(), agentMapper, unauthed, "s", null);
        // A null or empty secret counts as missing. Such rows get the missing-secret note instead
        // of a fetch.
        Object agentNoSecret = row(new CorpAgentToken(), agentMapper, noSecret, null, null);
        Object contact = row(new CorpContactToken(), contactMapper, authed, "s", null);
        Object contactNoSecret = row(new CorpContactToken(), contactMapper, noSecret, "", null);
        Object external = row(new CorpExternalContactToken(), externalMapper, authed, "s", null);
        Object externalUnauthed = row(new CorpExternalContactToken(), externalMapper, unauthed, "s", null);
        Object externalNoSecret = row(new CorpExternalContactToken(), externalMapper, noSecret, null, null);
        Object chat = row(new WeworkChatSecret(), chatMapper, unauthed, "s", null);
        Object chatNoSecret = row(new WeworkChatSecret(), chatMapper, noSecret, null, null);
        Object mini = row(new CorpMiniProgramToken(), miniMapper, unauthed, "s", null);
        Object miniNoSecret = row(new CorpMiniProgramToken(), miniMapper, noSecret, null, null);

        // Each refresh runs over its whole table, not only this test's rows, so the assertions
        // look only at the ids inserted here.
        refreshTokenService.refreshAgentToken();
        refreshTokenService.refreshContactToken();
        refreshTokenService.refreshExternalContactToken();
        refreshTokenService.refreshChatToken();
        refreshTokenService.refreshMiniProgramToken();

        assertRenewed(agentMapper, agent, authed);
        assertRenewed(contactMapper, contact, authed);
        assertRenewed(externalMapper, external, authed);
        assertRenewed(chatMapper, chat, unauthed);
        assertRenewed(miniMapper, mini, unauthed);
        assertEquals("stale", stored(agentMapper, agentUnauthed).getPropertyValue("accessToken"));
        assertEquals("stale", stored(externalMapper, externalUnauthed).getPropertyValue("accessToken"));
        assertEquals("未设置secret", stored(agentMapper, agentNoSecret).getPropertyValue("errBizMsg"));
        assertEquals("未设置secret", stored(contactMapper, contactNoSecret).getPropertyValue("errBizMsg"));
        assertEquals("未设置secret", stored(externalMapper, externalNoSecret).getPropertyValue("errBizMsg"));
        assertEquals("未设置secret", stored(chatMapper, chatNoSecret).getPropertyValue("errBizMsg"));
        assertEquals("未设置secret", stored(miniMapper, miniNoSecret).getPropertyValue("errBizMsg"));
    }

    @Test
    void rowAlreadyNotedForItsMissingSecretIsLeftAlone() {
        String corpId = corp("wwd" + uid, 1);
        // Here errBizMsg is already set and the secret is null or a single space. Neither refresh
        // writes to these rows: the note stays, and errTime remains null.
        Object contact = row(new CorpContactToken(), contactMapper, corpId, null, "noted");
        Object chat = row(new WeworkChatSecret(), chatMapper, corpId, " ", "noted");
        refreshTokenService.refreshContactToken();
        refreshTokenService.refreshChatToken();
        assertEquals("noted", stored(contactMapper, contact).getPropertyValue("errBizMsg"));
        assertNull(stored(contactMapper, contact).getPropertyValue("errTime"));
        assertEquals("noted", stored(chatMapper, chat).getPropertyValue("errBizMsg"));
    }

    /** WeChat Work refuses an empty corp id: each kind of token row keeps its token and takes the error code and message. */
    @Test
    void refusalIsNotedOnTheCorpsRow() {
        // Each call pairs an entity type with its mapper and the matching fetch method, including
        // AgentToken from the separate agent table.
        check(new CorpAgentToken(), agentMapper, refreshTokenService::getAgentToken);
        check(new AgentToken(), agent2Mapper, refreshTokenService::getAgent2Token);
        check(new WeworkChatSecret(), chatMapper, refreshTokenService::getChatAccessToken);
        check(new CorpContactToken(), contactMapper, refreshTokenService::getContactAccessToken);
        check(new CorpExternalContactToken(), externalMapper, refreshTokenService::getExternalContactAccessToken);
        check(new CorpMiniProgramToken(), miniMapper, refreshTokenService::getMiniProgramAccessToken);
    }

    <T> void check(T row, Mapper<T> mapper, BiFunction<String, String, ?> get) {
        // The row has an empty corp id, which WeChat Work refuses, and a secret unique to this
        // test, so the failed fetch can be matched to this row.
        Object id = row(row, mapper, "", "s" + uid, null);
        try {
            // The fetch takes the secret first and the corp id second, and answers null when
            // refused. The refusal lands on the row as errCode 40013 and errMsg "invalid corpid".
            assertNull(get.apply("s" + uid, ""));
            BeanWrapper stored = stored(mapper, id);
            assertEquals(40013, stored.getPropertyValue("errCode"));
            assertEquals("invalid corpid", stored.getPropertyValue("errMsg"));
            assertEquals("stale", stored.getPropertyValue("accessToken"));
        } finally {
            // Deleting in finally removes the row with the empty corp id even when an assertion
            // fails, so no such row is left in the table for later runs.
            mapper.deleteByPrimaryKey(id);
        }
    }
}
