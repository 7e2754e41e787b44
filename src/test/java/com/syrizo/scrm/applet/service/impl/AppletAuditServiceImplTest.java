/*
 * Tests AppletAuditService: submitting a shop applet for audit records an AppletAuditRelease row
 * and marks the steps of the applet's registration draft as done, and auditAndReleaseStatus
 * reports on the latest audit. Audit callbacks find the applet by its userName and update the
 * latest audit row: a delay stores its reason and time, a fail sets status 1, and a success sets
 * status 0 and releases the applet, which makes the shop available. Status 4 is reported before
 * any submit and 3 after it, as the asserts show.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import com.syrizo.scrm.applet.dto.req.audit.AuditAndReleaseReq;
import com.syrizo.scrm.applet.dto.resp.audit.AuditAndReleaseStatusResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletAuditService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletAuditRelease;
import com.syrizo.scrm.dal.applet.entity.FastRegisterDraft;
import com.syrizo.scrm.dal.applet.mapper.AppletAuditReleaseMapper;
import com.syrizo.scrm.dal.applet.mapper.FastRegisterDraftMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class AppletAuditServiceImplTest extends AppletTestSupport {
    @Autowired AppletAuditService service;
    @Autowired AppletAccessTokenService tokenService;
    @Autowired AppletAuditReleaseMapper auditMapper;
    @Autowired FastRegisterDraftMapper draftMapper;

    /** A shop applet of the merchant, with its original id set. */
    private AppletInfo shopApplet() {
        AppletInfo a = applet("wxau" + uid, 1, 0);
        // The userName set here is the key that handleAuditCallback uses to find the applet.
        a.setUserName("gh_" + uid);
        appletInfoMapper.updateByPrimaryKeySelective(a);
        return a;
    }

    /** Submits the applet for audit under template "tpl1". */
    private void submit(AppletInfo a, CurrentUserInfo user) {
        AuditAndReleaseReq req = new AuditAndReleaseReq();
        req.setAppId(a.getAppId());
        req.setTemplateId("tpl1");
        req.setUserInfo(user);
        req.setFeedbackInfo("please");
        // Submits as the given user, with "please" as the feedback text.
        service.auditAndRelease(req);
    }

    @Test
    void auditAndReleasePresetsTheAppletAndRecordsTheAudit() {
        CurrentUserInfo user = login();
        AppletInfo a = shopApplet();
        AuditAndReleaseStatusResp none = service.auditAndReleaseStatus();
        // With no audit yet, the status is 4 and the release status 0.
        assertEquals(4, none.getAuditStatus());
        assertEquals(0, none.getReleaseStatus());
        submit(a, user);
        // selectLastByAppId reads the latest audit row for the applet.
        AppletAuditRelease audit = auditMapper.selectLastByAppId(a.getAppId());
        assertEquals(3, audit.getAuditStatus());
        assertEquals("tpl1", audit.getTemplateId());
        assertEquals(1, audit.getCommitCodeStatus());
        // The submit also marks the draft's domain, search and code steps as 1.
        FastRegisterDraft draft = draftMapper.queryByAppId(a.getAppId());
        assertEquals(1, draft.getDomainStatus());
        assertEquals(1, draft.getSearchStatus());
        assertEquals(1, draft.getCommitCodeStatus());
        assertEquals(3, service.auditAndReleaseStatus().getAuditStatus());

        AuditAndReleaseReq unknown = new AuditAndReleaseReq();
        unknown.setAppId("wxnone" + uid);
        // An app id with no applet row is refused.
        assertThrows(IllegalArgumentException.class, () -> service.auditAndRelease(unknown));
        // An invalid token makes reqSetDomain throw WeixinException, and a token from the token
        // service passes.
        assertThrows(WeixinException.class, () -> service.reqSetDomain("bad-token"));
        service.reqSetDomain(tokenService.getAccessToken(a.getAppId()));
    }

    @Test
    void auditCallbacksSetTheStatusAndReleaseOnSuccess() {
        AppletInfo a = shopApplet();
        submit(a, login());
        String userName = a.getUserName();

        // Arguments are userName, event, fail time, reason and delay time; times arrive in
        // seconds, e.g. 1_700_000_000 s is stored as 1_700_000_000_000 ms.
        service.handleAuditCallback(userName, "weapp_audit_delay", null, "later", 1_700_000_000L);
        AppletAuditRelease audit = auditMapper.selectLastByAppId(a.getAppId());
        assertEquals("later", audit.getAuditReason());
        assertEquals(1_700_000_000_000L, audit.getAuditDelayTime().getTime());

        // A fail sets status 1 and stores the fail time, again turned from seconds into
        // milliseconds.
        service.handleAuditCallback(userName, "weapp_audit_fail", 1_700_000_100L, "no", null);
        audit = auditMapper.selectLastByAppId(a.getAppId());
        assertEquals(1, audit.getAuditStatus());
        assertEquals(1_700_000_100_000L, audit.getAuditFailTime().getTime());

        // A success sets status 0, releases the applet with a release time and makes its shop
        // available.
        service.handleAuditCallback(userName, "weapp_audit_success", null, null, null);
        audit = auditMapper.selectLastByAppId(a.getAppId());
        assertEquals(0, audit.getAuditStatus());
        assertEquals(1, audit.getReleaseStatus());
        assertNotNull(audit.getReleaseTime());
        assertEquals(1, appletInfoMapper.selectByPrimaryKey(a.getId()).getShopAvailable());
    }
}
