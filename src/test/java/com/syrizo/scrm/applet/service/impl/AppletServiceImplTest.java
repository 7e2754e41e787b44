/*
 * Integration tests for AppletService that boot the application and check results through Redis,
 * the mappers and the WeChat endpoints it is configured against. Each test builds its applets with
 * the support class's applet helper, using appIds suffixed by uid, and the merchant-scoped calls
 * need login() first. The cases cover the platform token and js-code exchange, scheme links, shop
 * categories and base info, user sessions and authorization, and the merchant's applet list and
 * lookups.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CategoriesDto;
import com.syrizo.scrm.applet.dto.req.AppletReq;
import com.syrizo.scrm.applet.dto.req.Code2SessionReq;
import com.syrizo.scrm.applet.dto.req.CodeSessionReqDto;
import com.syrizo.scrm.applet.dto.req.GenSchemeReqDto;
import com.syrizo.scrm.applet.dto.req.JumpWxaReqDto;
import com.syrizo.scrm.applet.dto.resp.AppletListResp;
import com.syrizo.scrm.applet.dto.resp.CodeSessionRespDto;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.dal.applet.entity.AppletAuditRelease;
import com.syrizo.scrm.dal.applet.entity.AppletVersion;
import com.syrizo.scrm.dal.applet.mapper.AppletAuditReleaseMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletVersionMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dto.req.CategoriesReq;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = Main.class)
class AppletServiceImplTest extends AppletTestSupport {
    @Autowired AppletService service;
    @Autowired AppletAccessTokenService tokenService;
    @Autowired AppletAuditReleaseMapper auditMapper;
    @Autowired AppletVersionMapper versionMapper;
    @Autowired StringRedisTemplate stringRedisTemplate;
    /**
     * Configured Redis key of the cached platform access token.
     */
    @Value("${scrm.applet.accessToken.key}") String tokenKey;

    @Test
    void platformTokenAndLoginCodeGoToWeChat() {
        String token = service.getAccessToken();
        assertTrue(token.startsWith("at_"));
        // The returned token is the one stored in Redis, so fetching it also writes the cache.
        assertEquals(token, redisTemplate.opsForValue().get(tokenKey));

        CodeSessionReqDto req = new CodeSessionReqDto();
        req.setJsCode("code" + uid);
        CodeSessionRespDto first = service.code2Session(req);
        assertTrue(first.getOpenId().startsWith("o"));
        assertEquals(first.getOpenId(), service.code2Session(req).getOpenId());
        // A blank code, not only a null one, is rejected.
        req.setJsCode(" ");
        assertThrows(IllegalArgumentException.class, () -> service.code2Session(req));
    }

    @Test
    void schemeUrlNeedsAnAuthorizedVerifiedApplet() {
        GenSchemeReqDto req = new GenSchemeReqDto();
        req.setBizId(bizId);
        JumpWxaReqDto jump = new JumpWxaReqDto();
        jump.setPath("pages/index");
        req.setJumpWxaReqDto(jump);
        // With no applet for bizId, the service answers with an empty string rather than throwing.
        assertEquals("", service.getSchemeUrl(req));
        applet("wxsc" + uid, 1, 2);
        assertTrue(service.getSchemeUrl(req).startsWith("weixin://dl/business/?t="));
        // A missing jump target is a bad argument even when an applet exists.
        req.setJumpWxaReqDto(null);
        assertThrows(IllegalArgumentException.class, () -> service.getSchemeUrl(req));
    }

    @Test
    void shopAppletCategoriesBaseInfoAndReset() {
        login();
        CategoriesReq req = new CategoriesReq();
        req.setId(1);
        // Before the merchant has a WX_SHOP applet, asking for categories throws.
        assertThrows(IllegalArgumentException.class, () -> service.categories(req));
        AppletInfo shop = applet("wxsh" + uid, 1, AppletUseBusinessType.WX_SHOP.getType());
        List<CategoriesDto> children = service.categories(req);
        assertEquals(1, children.size());
        // Category 1 of the shop applet has exactly one child, id 11, as served by the configured
        // WeChat endpoint.
        assertEquals(11, children.get(0).getId());
        String token = tokenService.getAccessToken(shop.getAppId());
        // A lookup by token and id resolves 21 to a name, while 99 is unknown and gives null
        // rather than an error.
        assertEquals("公司企业", service.getCategoryByAccessTokenAndId(token, 21).getName());
        assertNull(service.getCategoryByAccessTokenAndId(token, 99));

        assertEquals("applet_" + shop.getAppId(), service.baseInfo().getName());
        // resetAppletInfo fetches the applet's details again and writes them over the stored row;
        // the checks below read that row from the database, not from the service.
        service.resetAppletInfo(shop.getAppId());
        AppletInfo reset = appletInfoMapper.selectByPrimaryKey(shop.getId());
        assertEquals("applet_" + shop.getAppId(), reset.getStoreName());
        assertEquals("principal of " + shop.getAppId(), reset.getPrincipalName());
        assertTrue(reset.getUserName().startsWith("gh_"));
    }

    @Test
    void sessionAndAuthOfAnAppletUser() throws Exception {
        Code2SessionReq req = new Code2SessionReq();
        req.setAppId("wxss" + uid);
        req.setJsCode("js" + uid);
        // Without an applet for this appId there is no session, and the user is not authorized.
        assertNull(service.getSessionInfo(req));
        assertFalse(service.isAuth(req).isAuth());
        applet(req.getAppId(), 1, 2);
        CodeSessionRespDto session = service.getSessionInfo(req);
        assertTrue(session.getOpenId().startsWith("o"));
        assertTrue(session.getUnionId().startsWith("u"));
        // the session key stays on the server, where the phone decryption reads it
        assertNull(session.getSessionKey());
        assertNotNull(stringRedisTemplate.opsForValue().get("appletSessionKey:" + req.getAppId() + ":" + session.getOpenId()));
        // an unknown user is not authorized, and is handed on to the customer centre
        assertFalse(service.isAuth(req).isAuth());
        // The flag turns true only some time after the first isAuth call, so it is polled up to 50
        // times 100 ms apart, about five seconds, before the test fails.
        boolean auth = false;
        for (int i = 0; i < 50 && !auth; i++) {
            Thread.sleep(100);
            auth = service.isAuth(req).isAuth();
        }
        assertTrue(auth);
    }

    @Test
    void listAndLookupsOfTheMerchantsApplets() {
        login();
        AppletInfo a = applet("wxla" + uid, 1, AppletUseBusinessType.MARKETING_MATERIAL.getType());
        applet("wxlb" + uid, 0, AppletUseBusinessType.LIVE_DELIVERY.getType());
        // Two audit rows for applet a, status 3 inserted before status 0; the list must report 0,
        // the later one.
        for (int status : new int[] {3, 0}) {
            AppletAuditRelease audit = new AppletAuditRelease();
            audit.setAppId(a.getAppId());
            audit.setAuditStatus(status);
            audit.setIsDeleted(0);
            auditMapper.insertSelective(audit);
        }
        // Versions 1.0 then 1.1; the list must report 1.1, the later one.
        for (String v : new String[] {"1.0", "1.1"}) {
            AppletVersion version = new AppletVersion();
            version.setAppId(a.getAppId());
            version.setVersion(v);
            version.setDesc(v);
            versionMapper.insertSelective(version);
        }
        List<AppletListResp> list = service.list();
        // Only applet a is listed; the applet registered with status 0 is left out.
        assertEquals(1, list.size());
        assertEquals(a.getAppId(), list.get(0).getAppId());
        assertEquals(0, list.get(0).getAuditStatus());
        assertEquals("1.1", list.get(0).getVersion());

        assertEquals(a.getId(), service.selectAuthorizedByAppId(bizId, a.getAppId()).getId());
        // Status 0 keeps wxlb from counting as authorized.
        assertNull(service.selectAuthorizedByAppId(bizId, "wxlb" + uid));
        assertEquals(a.getId(), service.getByBusinessType(bizId, AppletUseBusinessType.MARKETING_MATERIAL, AppletAuthStatus.AUTHORIZED).getId());
        // A null auth status drops that filter, so the unauthorized LIVE_DELIVERY applet is found.
        assertEquals("wxlb" + uid, service.getByBusinessType(bizId, AppletUseBusinessType.LIVE_DELIVERY, null).getAppId());
        // A null business type is rejected.
        assertThrows(IllegalArgumentException.class, () -> service.getByBusinessType(bizId, null, null));

        AppletReq req = new AppletReq();
        req.setBizId(bizId);
        // The simple info for bizId names applet a by its store name; the unknown bizId -1 yields
        // null.
        assertEquals(a.getStoreName(), service.getAppletSimpleInfo(req).getName());
        req.setBizId(-1L);
        assertNull(service.getAppletSimpleInfo(req));
    }
}
