/*
 * Checks that ScrmTokenService hands out both the customized app's token and the external pay
 * app's token for one corp, each taken from its own table. The corp gets an authorized customized
 * row under the configured customized suite and an external pay row with a secret. Each token must
 * name that corp and equal what is then stored on its own row, which shows the two are fetched and
 * stored separately.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmTokenService;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalPayToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalPayTokenMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** The tokens other parts take through ScrmTokenService: the customized app's and the external pay app's. */
@SpringBootTest(classes = Main.class)
class ScrmTokenServiceImplTest {
    @Autowired ScrmTokenService scrmTokenService;
    @Autowired CorpCustomizedTokenMapper customizedMapper;
    @Autowired CorpExternalPayTokenMapper payMapper;
    @Value("${qyapi.customized.id}") String customizedId;

    @Test
    void customizedAndExternalPayTokensComeFromTheirRows() {
        String corpId = "ww" + uid();
        CorpCustomizedToken customized = new CorpCustomizedToken();
        customized.setCorpId(corpId);
        customized.setSuiteId(customizedId);
        customized.setPermanentCode("pc");
        // The customized service answers null for a corp with isAuth 0, so this row is marked
        // authorized. bizId is left unset on it.
        customized.setIsAuth(1);
        customizedMapper.insertSelective(customized);
        CorpExternalPayToken pay = new CorpExternalPayToken();
        // The pay row gets its own bizId from System.nanoTime, while sharing the corp id with the
        // customized row.
        pay.setBizId(System.nanoTime());
        pay.setCorpId(corpId);
        pay.setSecret("pay-secret");
        payMapper.insertSelective(pay);

        String token = assertTokenOf("wwat", corpId, scrmTokenService.getCustomizedAccessToken(corpId));
        assertEquals(token, customizedMapper.selectByPrimaryKey(customized.getId()).getAccessToken());
        String payToken = assertTokenOf("wwat", corpId, scrmTokenService.getExternalPayToken(corpId));
        assertEquals(payToken, payMapper.selectByPrimaryKey(pay.getId()).getAccessToken());
    }
}
