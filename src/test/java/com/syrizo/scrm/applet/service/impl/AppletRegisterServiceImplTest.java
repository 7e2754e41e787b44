/*
 * Integration tests of the applet registration service, built on AppletTestSupport's merchant,
 * login and applet rows. They cover fast registration and its single draft, name checks that find
 * other applets' names, and edits that submit head image, description, category and name and
 * record their status in a FastRegisterDraft. They also cover the name and category audit events
 * that rewrite that draft's status. Registration, checks and edits run after login(); the
 * audit-event test runs with no login.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.AppletCategoryAuditEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.AppletNameAuditEvent;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.dto.CategoryDto;
import com.syrizo.scrm.applet.dto.req.AppletModReq;
import com.syrizo.scrm.applet.dto.req.CheckNameReq;
import com.syrizo.scrm.applet.dto.req.FastRegisterReq;
import com.syrizo.scrm.applet.dto.resp.EditResp;
import com.syrizo.scrm.applet.dto.resp.FastRegisterInfoResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletRegisterService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.applet.entity.FastRegisterDraft;
import com.syrizo.scrm.dal.applet.mapper.FastRegisterDraftMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class AppletRegisterServiceImplTest extends AppletTestSupport {
    @Autowired AppletRegisterService service;
    @Autowired AppletAccessTokenService tokenService;
    @Autowired FastRegisterDraftMapper draftMapper;
    /**
     * Host of the image URLs handed to edit.
     */
    @Value("${wx.api.url}") String wxUrl;

    @Test
    void fastRegisterKeepsOneDraftAndRefusesASecondRegistration() {
        login();
        // Before any registration there is no register info, so the answer is null.
        assertNull(service.fastRegisterInfo());
        FastRegisterReq req = new FastRegisterReq();
        req.setName("company " + uid);
        req.setCode("code" + uid);
        req.setCodeType(1);
        req.setLegalPersonaName("legal");
        req.setLegalPersonaWechat("wx_legal");
        // The first registration answers status 1, and the stored info repeats the request's name
        // and code.
        assertEquals(1, service.fastRegister(req).getRegisterStatus());
        FastRegisterInfoResp info = service.fastRegisterInfo();
        assertEquals(1, info.getRegisterStatus());
        assertEquals("company " + uid, info.getName());
        assertEquals("code" + uid, info.getCode());
        // A second registration by the same merchant throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.fastRegister(req));
    }

    @Test
    void checkNameFindsNamesOfOtherApplets() {
        login();
        // One applet of business type 0 and one of type 2; only the second one's name is checked.
        applet("wxcn" + uid, 1, 0);
        AppletInfo other = applet("wxot" + uid, 1, 2);
        // An access token is fetched for the second applet before its name is checked.
        tokenService.getAccessToken(other.getAppId());
        CheckNameReq req = new CheckNameReq();
        // The name that hits is applet_ followed by the app id, not the row's store name, which is
        // store followed by the app id.
        req.setNickName("applet_" + other.getAppId());
        assertTrue(service.checkNameAvailable(req).getHitCondition());
        req.setNickName("free " + uid);
        assertFalse(service.checkNameAvailable(req).getHitCondition());
    }

    @Test
    void editSetsEachPartOnceAndKeepsTheDraft() {
        login();
        AppletInfo a = applet("wxed" + uid, 1, 0);
        AppletModReq req = new AppletModReq();
        // One URL serves as both license and head image; its user and state query parameters are
        // built from this test's uid.
        String img = wxUrl + "/alloc/card?user=" + uid + "&state=1";
        req.setLicense(img);
        req.setAppletHeadImg(img);
        req.setAppletName("edited " + uid);
        req.setAppletDesc("about " + uid);
        CategoryDto cat = new CategoryDto();
        cat.setFirst(1);
        cat.setSecond(11);
        req.setCategories(Collections.singletonList(cat));
        EditResp resp = service.edit(req);
        // Head image and description answer status 1, while category and name answer 2, and the
        // draft records category status 2.
        assertEquals(1, resp.getHeadImgStatus());
        assertEquals(1, resp.getDescStatus());
        assertEquals(2, resp.getCatStatus());
        assertEquals(2, resp.getNameStatus());
        FastRegisterDraft draft = draftMapper.queryByAppId(a.getAppId());
        assertEquals("about " + uid, draft.getSignature());
        assertEquals(2, draft.getCatStatus());
        // The new name is written to the applet row's store name.
        assertEquals("edited " + uid, appletInfoMapper.selectByPrimaryKey(a.getId()).getStoreName());
        // a second edit finds the same draft and leaves what is done
        req.setAppletDesc("again");
        service.edit(req);
        assertEquals("about " + uid, draftMapper.queryByAppId(a.getAppId()).getSignature());
        assertEquals(draft.getId(), draftMapper.queryByAppId(a.getAppId()).getId());
        // A license at port 1 of the local host makes edit throw BusinessException.
        req.setLicense("http://127.0.0.1:1/none.png");
        assertThrows(BusinessException.class, () -> service.edit(req));
    }

    /**
     * Inserts a draft of this merchant for the app id with name and category status 1; name events
     * find it by its store name.
     */
    private FastRegisterDraft draft(String appId, String storeName) {
        FastRegisterDraft d = new FastRegisterDraft();
        d.setBizId(bizId);
        d.setAppId(appId);
        d.setStoreName(storeName);
        d.setNameStatus(1);
        d.setCatStatus(1);
        d.setIsDeleted(0);
        draftMapper.insertSelective(d);
        return d;
    }

    @Test
    void nameAndCategoryAuditEventsSetTheDraftsStatus() {
        AppletInfo a = applet("wxev" + uid, 1, 0);
        FastRegisterDraft d = draft(a.getAppId(), "name " + uid);

        AppletNameAuditEvent name = new AppletNameAuditEvent();
        name.setNickname("name " + uid);
        // Name event ret 2 sets name status 3 and stores the reason; ret 3 then sets status 2 and
        // resets the applet's store name to applet_ plus the app id.
        name.setRet(2);
        name.setReason("taken");
        service.dealNameAuditEvent(name);
        FastRegisterDraft stored = draftMapper.selectByPrimaryKey(d.getId());
        assertEquals(3, stored.getNameStatus());
        assertEquals("taken", stored.getNameReason());
        name.setRet(3);
        service.dealNameAuditEvent(name);
        assertEquals(2, draftMapper.selectByPrimaryKey(d.getId()).getNameStatus());
        AppletInfo reset = appletInfoMapper.selectByPrimaryKey(a.getId());
        assertEquals("applet_" + a.getAppId(), reset.getStoreName());

        AppletCategoryAuditEvent cat = new AppletCategoryAuditEvent();
        // The category event is matched by the applet's user name; ret 3 sets category status 3
        // with the reason, and ret 2 sets status 2.
        cat.setToUserName(reset.getUserName());
        cat.setRet(3);
        cat.setReason("no licence");
        service.dealCategoryAuditEvent(cat);
        stored = draftMapper.selectByPrimaryKey(d.getId());
        assertEquals(3, stored.getCatStatus());
        assertEquals("no licence", stored.getCatReason());
        cat.setRet(2);
        service.dealCategoryAuditEvent(cat);
        assertEquals(2, draftMapper.selectByPrimaryKey(d.getId()).getCatStatus());
    }
}
