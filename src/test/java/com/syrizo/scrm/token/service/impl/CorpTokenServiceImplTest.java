/*
 * Covers the corp token service's four token kinds: chat archive, contacts, customer contact and
 * mini program, each stored in its own table with its own secret. One generic helper drives every
 * kind through the same path: insert a row for the corp, call the matching getter, read the row
 * back and compare. Covering another kind only needs one more helper call with its entity, mapper,
 * secret and getter. Missing secrets and missing rows must both yield null.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpMiniProgramToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpMiniProgramTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.token.service.CorpTokenService;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import tk.mybatis.mapper.common.Mapper;

/** A corp's chat archive, contacts, customer contact and mini program tokens, each fetched with its own secret and stored on its row. */
@SpringBootTest(classes = Main.class)
class CorpTokenServiceImplTest {
    @Autowired CorpTokenService corpTokenService;
    @Autowired WeworkChatSecretMapper chatMapper;
    @Autowired CorpContactTokenMapper contactMapper;
    @Autowired CorpExternalContactTokenMapper externalMapper;
    @Autowired CorpMiniProgramTokenMapper miniMapper;

    final String corpId = "ww" + uid();

    /** Stores row for the corp with secret, fetches its token through get and checks it on the row; answers the stored row. */
    <T> BeanWrapper token(T row, Mapper<T> mapper, String secret, Function<String, String> get) {
        // A BeanWrapper sets and reads properties by name. This lets one helper handle four entity
        // classes that share corpId, secret, id, accessToken, expireTime, errCode and errBizMsg
        // properties without a common type.
        BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(row);
        bean.setPropertyValue("corpId", corpId);
        bean.setPropertyValue("secret", secret);
        // insertSelective skips null properties, so a null secret is simply not written. The
        // generated id it sets on row is read back by name below.
        mapper.insertSelective(row);
        String token = get.apply(corpId);
        BeanWrapper stored = PropertyAccessorFactory.forBeanPropertyAccess(mapper.selectByPrimaryKey(bean.getPropertyValue("id")));
        // This also holds when the getter returns null: the row must then have no accessToken.
        assertEquals(token, stored.getPropertyValue("accessToken"));
        // The success checks apply only to a fetched token. For the no-secret cases the stored row
        // is returned so the caller can inspect errBizMsg.
        if (token != null) {
            assertTokenOf("wwat", corpId, token);
            assertExpiresInTwoHours((java.util.Date) stored.getPropertyValue("expireTime"));
            assertEquals(0, stored.getPropertyValue("errCode"));
            // A second call must answer the same token, not a new one.
            assertEquals(token, get.apply(corpId));
        }
        return stored;
    }

    @Test
    void eachTokenIsFetchedWithItsOwnSecretAndStored() {
        // Each kind uses a distinct secret, and the helper checks each token on its own table's
        // row.
        token(new WeworkChatSecret(), chatMapper, "chat-secret", corpTokenService::getChatAccessToken);
        token(new CorpContactToken(), contactMapper, "contact-secret", corpTokenService::getContactAccessToken);
        token(new CorpExternalContactToken(), externalMapper, "external-secret", corpTokenService::getExternalContactAccessToken);
        token(new CorpMiniProgramToken(), miniMapper, "mini-secret", corpTokenService::getMiniProgramAccessToken);
    }

    @Test
    void withoutSecretOrRowNoTokenComes() {
        // An empty string and a null secret both leave no token and put the secret-missing message
        // on the row.
        assertEquals("未设置secret", token(new WeworkChatSecret(), chatMapper, "", corpTokenService::getChatAccessToken).getPropertyValue("errBizMsg"));
        assertEquals("未设置secret", token(new CorpMiniProgramToken(), miniMapper, null, corpTokenService::getMiniProgramAccessToken).getPropertyValue("errBizMsg"));
        // No contacts or customer contact row is inserted for this corp, so these getters must
        // return null.
        assertNull(corpTokenService.getContactAccessToken(corpId));
        assertNull(corpTokenService.getExternalContactAccessToken(corpId));
    }
}
