/*
 * Tests AppletAccessTokenService on applet rows made by AppletTestSupport's applet helper.
 * getAccessToken refreshes a token, stores it with its refresh token and expiry, and returns the
 * stored one again until it is close to expiring; blank, unknown and some applet rows are refused.
 * getAuthUrl returns the same pending applet record on repeat calls and builds callback URLs from
 * the merchant's bizId.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.resp.auth.GetAuthUrlResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class AppletAccessTokenServiceImplTest extends AppletTestSupport {
    @Autowired AppletAccessTokenService service;

    @Test
    void getAccessTokenRefreshesAndKeepsTheNewTokenUntilNearItsExpiry() {
        AppletInfo a = applet("wxat" + uid, 1, 2);
        String token = service.getAccessToken(a.getAppId());
        AppletInfo stored = appletInfoMapper.selectByPrimaryKey(a.getId());
        // A refreshed token starts with "at_" and is stored on the applet row.
        assertTrue(token.startsWith("at_"));
        assertEquals(token, stored.getAccessToken());
        // The refresh also replaces the stored refresh token.
        assertNotEquals("rt_" + uid, stored.getRefreshToken());
        // The new expiry lies more than 110 minutes ahead.
        assertTrue(stored.getTokenExpireTime().after(DateUtils.addMinutes(new Date(), 110)));
        // A second call returns the stored token without refreshing.
        assertEquals(token, service.getAccessToken(a.getAppId()));

        // a token with less than 15 minutes left is refreshed
        stored.setTokenExpireTime(DateUtils.addMinutes(new Date(), 10));
        appletInfoMapper.updateByPrimaryKeySelective(stored);
        // With 10 minutes left the call gets a new token.
        assertNotEquals(token, service.getAccessToken(a.getAppId()));
    }

    @Test
    void getAccessTokenRefusesUnknownAndWithdrawnApps() {
        // A blank app id fails the argument check, and an id with no applet row throws
        // BusinessException.
        assertThrows(IllegalArgumentException.class, () -> service.getAccessToken(" "));
        assertThrows(BusinessException.class, () -> service.getAccessToken("wxnone" + uid));
        // This row, made with 0 instead of 1 as the second argument, is refused too.
        AppletInfo a = applet("wxwd" + uid, 0, 2);
        assertThrows(BusinessException.class, () -> service.getAccessToken(a.getAppId()));
    }

    @Test
    void authUrlsCarryTheMerchantAndOnePendingRecord() {
        login();
        GetAuthUrlResp first = service.getAuthUrl();
        GetAuthUrlResp second = service.getAuthUrl();
        // Both calls return the same applet number, so repeat calls reuse one pending record.
        assertEquals(first.getAppletId(), second.getAppletId());
        assertTrue(first.getAuthUrl().contains("/applet/" + bizId + "/" + first.getAppletId() + "/authCallback.json"));
        AppletInfo pending = new AppletInfo();
        pending.setBizId(bizId);
        // The pending record has appId "-1" and its num is the applet id the auth URL carries.
        pending.setAppId("-1");
        assertEquals(first.getAppletId(), appletInfoMapper.selectOne(pending).getNum());

        // The shop auth URL also carries the merchant's bizId.
        assertTrue(service.getShopAuthUrl().contains("/shop/" + bizId + "/auth.json"));
    }
}
