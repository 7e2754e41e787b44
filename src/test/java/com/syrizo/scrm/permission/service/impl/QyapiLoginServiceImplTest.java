/*
 * Tests how the login service turns WeChat Work login codes and install callbacks into local
 * accounts with roles, and how it refuses a login step by step until the corp, the member and the
 * account all qualify. Before each test, a setup method makes sure the provider-token row exists
 * and has a provider secret. It then gives the test business an open corp id derived from the
 * provider corp id and the business corp id; suiteLogin and installCallback address the business
 * by that id. Each test first builds its own corp, roles and members through the LoginTestSupport
 * helpers and then calls the service. LoginUtils is read afterwards to see which account ended up
 * logged in.
 */
package com.syrizo.scrm.permission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.hash.Hashing;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.LoginErrorType;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.permission.dto.LoginCallbackDto;
import com.syrizo.scrm.permission.service.QyapiLoginService;
import com.syrizo.scrm.token.utils.TokenGen;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** WeChat Work logins: a member's QR scan (third-party and self-built app), the installer's first login, and their refusals. */
@SpringBootTest(classes = Main.class)
class QyapiLoginServiceImplTest extends LoginTestSupport {
    @Autowired QyapiLoginService qyapiLoginService;
    @Autowired QyapiProviderTokenMapper providerTokenMapper;
    @Autowired OrganizationMapper organizationMapper;
    /**
     * The provider's own corp id from configuration: it keys the provider-token row and is the
     * first half of the string hashed into the open corp id.
     */
    @Value("${qyapi.corp.id}") String providerCorpId;
    /**
     * The configured account limit; after the first scan login, the business's numCount is
     * expected to equal this value.
     */
    @Value("${scrm.biz.numCount}") int numCount;

    /**
     * Recomputed before every test. suiteLogin and installCallback are called with this id, and
     * suiteLoginCallback echoes it back in its dto, while agentLoginCallback answers the plain
     * corp id.
     */
    String openCorpId;

    /** The provider's secret is stored; the biz is known under the open corp id WeChat Work gives the provider. */
    @BeforeEach
    void providerAndOpenCorp() {
        // the provider's row is shared with the callback tests, which need its token and AES key
        QyapiProviderToken row = providerTokenMapper.getAccessToken(providerCorpId);
        // The row is inserted only when absent, so a token and AES key already in use elsewhere
        // stay unchanged; random values are enough when this setup creates the row.
        if (row == null) {
            row = new QyapiProviderToken();
            row.setCorpId(providerCorpId);
            row.setToken(TokenGen.getRandomToken());
            row.setAesKey(TokenGen.getRandomAESKey());
            providerTokenMapper.insertSelective(row);
        }
        // The secret is written only when missing, so an existing secret is never overwritten.
        if (row.getProviderSecret() == null) {
            row.setProviderSecret("provider-secret");
            providerTokenMapper.updateByPrimaryKeySelective(row);
        }
        // "wp" followed by the first 30 hex digits of SHA-1 over "providerCorpId/bizCorpId" gives
        // a 32-character id that is the same on every run for the same pair of corp ids.
        openCorpId = "wp" + Hashing.sha1().hashString(providerCorpId + "/" + biz.getCorpId(), StandardCharsets.UTF_8).toString().substring(0, 30);
        // Stored as the business's auth corp id, which is where the open id has to be found for
        // the login to reach this business.
        biz.setAuthCorpId(openCorpId);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
    }

    @Test
    void memberScanMakesTheAccountWithTheNormalRole() {
        // role(1) is the admin role (see the installer test) and role(2) the normal one; a plain
        // member is expected to get only role 2.
        corp(1, null);
        role(1);
        Role normal = role(2);
        WeworkUser member = member("zs" + uid, "wozs" + uid, null);
        // A one-time code that the service exchanges for the member's user id and open user id.
        String code = loginCode(biz.getCorpId(), "zs" + uid, "wozs" + uid, null);

        LoginCallbackDto dto = qyapiLoginService.suiteLoginCallback(code, "state");
        assertEquals(LoginErrorType.LOGIN_SUCCESS.getValue(), dto.getCode());
        assertEquals(openCorpId, dto.getCorpId());
        User user = userMapper.getByWeworkUserIdAndCorpId("zs" + uid, biz.getCorpId());
        // The new account is open and logged in, and holds exactly one role: the normal role, with
        // no managed organisation node. The member's QR code is enabled, and the business's limit
        // is set to numCount.
        assertEquals(1, user.getIsOpen());
        assertEquals(user.getId(), LoginUtils.getLoginAccountId());
        assertEquals(user.getId(), LoginUtils.getCurrentUser().getId());
        List<UserRole> roles = rolesOf(user.getId());
        assertEquals(1, roles.size());
        assertEquals(normal.getId(), roles.get(0).getRoleId());
        assertNull(roles.get(0).getManageNodeId());
        assertEquals(1, weworkUserMapper.selectByPrimaryKey(member.getId()).getEnableQrcode());
        assertEquals(numCount, businessCustomerMapper.selectByPrimaryKey(biz.getId()).getNumCount());

        // A code tells once; the next scan logs the same account in again, with its one role.
        assertEquals(-1, qyapiLoginService.suiteLoginCallback(code, "state").getCode());
        // suiteLogin takes the open corp id and the open user id and answers 0 on success; it
        // reuses the existing account and adds no second role row.
        assertEquals(0, qyapiLoginService.suiteLogin(openCorpId, "wozs" + uid));
        assertEquals(user.getId(), userMapper.getByWeworkUserIdAndCorpId("zs" + uid, biz.getCorpId()).getId());
        assertEquals(1, rolesOf(user.getId()).size());
    }

    @Test
    void installerLogsInUnsynchronizedAsAdministratorOfTheRoot() {
        corp(1, null);
        Role admin = role(1);
        role(2);
        // A root organisation (pid 0) of the business; the installer's admin role is expected to
        // manage exactly this node.
        Organization root = new Organization();
        root.setBizId(biz.getId());
        root.setCorpId(biz.getCorpId());
        root.setPid(0L);
        root.setName("root-" + uid);
        root.setIsDeleted(0);
        organizationMapper.insertSelective(root);
        // The member whose open user id is the business's applicant id. Agent auth 0 and
        // syncStatus 1 would each refuse an ordinary scan (see the refusal test), yet
        // installCallback still returns 0 and logs this member in.
        WeworkUser applicant = member("admin" + uid, biz.getApplyWeworkUserId(), null);
        applicant.setIsAgentAuth(0);
        applicant.setSyncStatus(1);
        weworkUserMapper.updateByPrimaryKeySelective(applicant);

        assertEquals(0, qyapiLoginService.installCallback(openCorpId));
        User user = userMapper.getByWeworkUserIdAndCorpId("admin" + uid, biz.getCorpId());
        assertEquals(user.getId(), LoginUtils.getLoginAccountId());
        List<UserRole> roles = rolesOf(user.getId());
        assertEquals(admin.getId(), roles.get(0).getRoleId());
        assertEquals(root.getId(), roles.get(0).getManageNodeId());
    }

    @Test
    void scanLoginIsRefusedUntilTheCorpMemberAndAccountMayLogIn() {
        String member = "wozs" + uid;
        // No corp row exists yet, so the corp counts as unauthorised.
        assertEquals(LoginErrorType.CORP_UN_AUTH.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        // A corp created with 0 as the first argument is still refused as unauthorised.
        WeworkCorp corp = corp(0, null);
        assertEquals(LoginErrorType.CORP_UN_AUTH.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        // With a deauth time set, the refusal becomes CANCEL_AUTH. Once isAuth is 1, the old
        // deauth time no longer stops the login, and the next check is on the member, who has no
        // row yet.
        corp.setDeauthTime(new Date());
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        assertEquals(LoginErrorType.CANCEL_AUTH.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        corp.setIsAuth(1);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        assertEquals(LoginErrorType.USER_UN_AUTH.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));

        // The member's checks run in this order: a member who has not authorised the agent gets
        // USER_UN_AUTH, syncStatus 1 gets USER_UN_SYNC, and syncStatus 3 passes.
        WeworkUser zs = member("zs" + uid, member, null);
        zs.setIsAgentAuth(0);
        weworkUserMapper.updateByPrimaryKeySelective(zs);
        assertEquals(LoginErrorType.USER_UN_AUTH.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        zs.setIsAgentAuth(1);
        zs.setSyncStatus(1);
        weworkUserMapper.updateByPrimaryKeySelective(zs);
        assertEquals(LoginErrorType.USER_UN_SYNC.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        zs.setSyncStatus(3);
        weworkUserMapper.updateByPrimaryKeySelective(zs);

        // With a limit of 1 and another account already present, a new account would exceed the
        // limit: OVER_LIMIT is returned and no account is created for the member.
        biz.setNumCount(1);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        user("other" + uid, null, 1);
        assertEquals(LoginErrorType.OVER_LIMIT.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        assertNull(userMapper.getByWeworkUserIdAndCorpId("zs" + uid, biz.getCorpId()));

        // A deleted, disabled account is revived but not let in.
        biz.setNumCount(5);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        // Under a limit of 5, the member's existing account is found even though it is deleted.
        // Its isDeleted is set back to 0, but because it is disabled the call answers
        // UN_ENABLE_ACCOUNT and nobody is left logged in.
        User user = user("zs" + uid, null, 1);
        user.setEnabled(0);
        user.setIsDeleted(1);
        userMapper.updateByPrimaryKeySelective(user);
        assertEquals(LoginErrorType.UN_ENABLE_ACCOUNT.getValue(), qyapiLoginService.suiteLogin(openCorpId, member));
        assertEquals(0, userMapper.selectByPrimaryKey(user.getId()).getIsDeleted());
        assertNull(LoginUtils.getLoginAccountId());
    }

    @Test
    void selfBuiltAppLoginFillsTheMembersBlankProfile() {
        corp(1, null);
        role(2);
        WeworkUser member = member("ls" + uid, "wols" + uid, null);
        // The code carries an open user id and an avatar that the member row lacks.
        // agentLoginCallback writes both onto the member, answers code 0 with the plain corp id,
        // and logs in the member's account.
        String code = loginCode(biz.getCorpId(), "ls" + uid, "open-ls" + uid, "http://avatar/ls" + uid);

        LoginCallbackDto dto = qyapiLoginService.agentLoginCallback(code, "state");
        assertEquals(0, dto.getCode());
        assertEquals(biz.getCorpId(), dto.getCorpId());
        WeworkUser filled = weworkUserMapper.selectByPrimaryKey(member.getId());
        assertEquals("open-ls" + uid, filled.getOpenUserId());
        assertEquals("http://avatar/ls" + uid, filled.getAvatar());
        assertEquals(userMapper.getByWeworkUserIdAndCorpId("ls" + uid, biz.getCorpId()).getId(), LoginUtils.getLoginAccountId());

        // login takes the plain corp id and the member's user id and applies the same member
        // check. An unknown corp id gives CORP_UN_AUTH.
        member.setIsAgentAuth(0);
        weworkUserMapper.updateByPrimaryKeySelective(member);
        assertEquals(LoginErrorType.USER_UN_AUTH.getValue(), qyapiLoginService.login(biz.getCorpId(), "ls" + uid));
        assertEquals(LoginErrorType.CORP_UN_AUTH.getValue(), qyapiLoginService.login("none" + uid, "ls" + uid));
    }
}
