/*
 * Integration tests for login by mobile code and for the session it leaves, run in the full Spring
 * Boot context against stubbed SMS and Redis-backed login state. A login takes three steps in
 * order: slid fetches a slider spot and answers it, sendSmsVerifyCode sends a code that sentCode
 * reads back from the SMS stub, and login checks the code and records only the mobile. selectBiz
 * then checks the account, corp and member in a fixed order and records the account id. Later
 * tests seed roles, role menus and package menus to check the menu filtering, role switching,
 * session keys and logout.
 */
package com.syrizo.scrm.permission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.LoginErrorType;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.RoleMenu;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMenuMapper;
import com.syrizo.scrm.dal.system.entity.PackageMenu;
import com.syrizo.scrm.dal.system.mapper.PackageMenuMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.permission.dto.request.DlReqDto;
import com.syrizo.scrm.permission.dto.request.MobileReq;
import com.syrizo.scrm.permission.dto.request.SmsReqDto;
import com.syrizo.scrm.permission.dto.response.CoordinateRespDto;
import com.syrizo.scrm.permission.dto.response.LoginRespDto;
import com.syrizo.scrm.permission.dto.response.UserBizInfo;
import com.syrizo.scrm.permission.service.LoginService;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Login by mobile code (slider spot, SMS code, biz choice) and the logged-in user's roles, menus and session. */
@SpringBootTest(classes = Main.class)
class LoginServiceImplTest extends LoginTestSupport {
    @Autowired LoginService loginService;
    @Autowired RoleMenuMapper roleMenuMapper;
    @Autowired PackageMenuMapper packageMenuMapper;
    /**
     * Failure page URL built from three properties, compared against the redirect of refused biz
     * choices.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${suite.login.failed}") String failedPage;
    /**
     * Configured account quota, which the first successful biz choice writes to the biz.
     */
    @Value("${scrm.biz.numCount}") int numCount;

    /**
     * A fresh mobile for each test, since JUnit Jupiter creates a new instance per test method by
     * default.
     */
    final String mobile = mobile();

    /** The number behind a coordinate getCoordinates answers (URL-safe base64 of the reversed base64). */
    static int decode(String coordinate) {
        // URL-safe base64 decode, then reverse the text.
        String reversed = new String(Base64.getUrlDecoder().decode(coordinate), StandardCharsets.UTF_8);
        // The reversed text is standard base64 of the decimal number.
        return Integer.parseInt(new String(Base64.getDecoder().decode(new StringBuilder(reversed).reverse().toString()), StandardCharsets.UTF_8));
    }

    /** A coordinate as the front end sends it: base64 twice. */
    static String encode(int n) {
        Base64.Encoder b64 = Base64.getEncoder();
        // The inner call yields the base64 bytes of the decimal text and the outer call encodes
        // them again; for example, 5 → "NQ==" → "TlE9PQ==".
        return b64.encodeToString(b64.encode(String.valueOf(n).getBytes(StandardCharsets.UTF_8)));
    }

    /** Asks for the slider and answers the request that drops it on its spot. */
    SmsReqDto slid(String mobile) {
        SmsReqDto req = new SmsReqDto();
        req.setMobile(mobile);
        // The slider size sent with the request.
        req.setW(300);
        req.setH(200);
        CoordinateRespDto spot = loginService.getCoordinates(req);
        // Each answered number is re-encoded as the front end would send it, so the request drops
        // the slider exactly on the spot.
        req.setX(encode(decode(spot.getW())));
        req.setY(encode(decode(spot.getH())));
        return req;
    }

    /** The code of the last SMS the gateway took for the number. */
    String sentCode(String number) {
        JsonNode sent = new RestTemplate().getForObject(apiUrl + "/stub/sms/messages?mobile={m}", JsonNode.class, number);
        // Takes the last message sent to the number and extracts the six digits that follow the
        // fixed code prefix.
        Matcher m = Pattern.compile("验证码为(\\d{6})").matcher(sent.get(sent.size() - 1).get("msg").asText());
        // Fails the test if the message holds no six-digit code.
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * A biz choice naming the support biz by id and corp id, the form selectBiz takes.
     */
    UserBizInfo choice() {
        UserBizInfo info = new UserBizInfo();
        info.setBizId(biz.getId());
        info.setCorpId(biz.getCorpId());
        return info;
    }

    @Test
    void codeLoginThenBizChoiceLogsTheUserIn() {
        // An authorized corp so the biz choice passes.
        corp(1, null);
        // The user starts not opened (0), which the biz choice flips to 1 below.
        User user = user(null, mobile, 0);
        SmsReqDto req = slid(mobile);
        assertTrue(loginService.sendSmsVerifyCode(req).isResult());
        // the same spot sends no second message
        assertEquals("验证码错误", loginService.sendSmsVerifyCode(req).getMsg());
        // The gateway receives the number with the "86" country prefix.
        req.setCode(sentCode("86" + mobile));

        LoginRespDto login = loginService.login(req, session);
        assertTrue(login.isResult());
        UserBizInfo info = login.getBizInfos().get(0);
        assertEquals(biz.getId(), info.getBizId());
        assertEquals(biz.getCorpId(), info.getCorpId());
        assertEquals("biz-" + uid, info.getName());
        assertEquals(user.getNum(), info.getUserId());
        assertEquals(mobile, LoginUtils.getLoginMobile());
        // The code login records only the mobile; the account id waits for the biz choice.
        assertNull(LoginUtils.getLoginAccountId());

        assertTrue(loginService.selectBiz(info, session).isResult());
        assertEquals(user.getId(), LoginUtils.getLoginAccountId());
        assertEquals(1, userMapper.selectByPrimaryKey(user.getId()).getIsOpen());
        // The first successful choice writes the configured account quota to the biz.
        assertEquals(numCount, businessCustomerMapper.selectByPrimaryKey(biz.getId()).getNumCount());
    }

    @Test
    void wrongSpotOrCodeFailsAndEnoughWrongCodesLockTheNumber() {
        user(null, mobile, 1);
        SmsReqDto req = slid(mobile);
        String x = req.getX();
        // A spot that cannot match is refused.
        req.setX(encode(-1));
        assertEquals("验证码错误", loginService.sendSmsVerifyCode(req).getMsg());
        // Restoring the right spot in the same request succeeds, so a wrong spot does not use the
        // slider up.
        req.setX(x);
        assertTrue(loginService.sendSmsVerifyCode(req).isResult());
        req.setCode("000000");
        for (int i = 0; i < 5; i++) {
            assertEquals("验证码错误", loginService.login(req, session).getMsg());
        }
        // Each wrong code raises a counter kept in Redis per mobile; after five it reads 5.
        assertEquals(5, redisTemplate.opsForValue().get(prefix + "verifyCodeErrorTimes:" + mobile));
        assertNull(LoginUtils.getLoginMobile());
        // At 5 wrong codes even sending a new code is refused.
        assertEquals("验证码错误次数已达5次,请2小时后重试", loginService.sendSmsVerifyCode(req).getMsg());

        MobileReq unlock = new MobileReq();
        unlock.setMobile(mobile);
        loginService.clearVerifyCodeErrorTimes(unlock);
        // A fresh slider is needed after the unlock because the earlier one was used.
        assertTrue(loginService.sendSmsVerifyCode(slid(mobile)).isResult());

        SmsReqDto stranger = slid(mobile());
        stranger.setCode("000000");
        // An unknown mobile is refused both at send and at login.
        assertEquals("手机号在系统中不存在", loginService.sendSmsVerifyCode(stranger).getMsg());
        assertEquals("手机号在系统中不存在", loginService.login(stranger, session).getMsg());

        // a number the gateway refuses: the send fails
        user(null, "bad-" + uid, 1);
        // A user whose mobile the gateway refuses exists, so the failure comes from the send
        // itself.
        assertEquals("验证码发送失败", loginService.sendSmsVerifyCode(slid("bad-" + uid)).getMsg());
    }

    @Test
    void directCodeIsKeptOnlyWhenTheGatewayTookIt() {
        SmsReqDto req = new SmsReqDto();
        req.setMobile(mobile);
        // This path skips the slider and stores the sent code in Redis under the smsVerifyCode
        // key.
        loginService.getSmsVerifyCode(req);
        assertEquals(sentCode("86" + mobile), redisTemplate.opsForValue().get(prefix + "smsVerifyCode:" + mobile));
        // A second request while a code is stored is refused.
        assertEquals("验证码已发送请稍后尝试", assertThrows(BusinessException.class, () -> loginService.getSmsVerifyCode(req)).getMessage());

        req.setMobile("bad-" + uid);
        loginService.getSmsVerifyCode(req);
        // When the gateway refuses the number nothing is stored and no exception is thrown.
        assertNull(redisTemplate.opsForValue().get(prefix + "smsVerifyCode:bad-" + uid));
    }

    @Test
    void bizChoiceIsRefusedUntilTheAccountCorpAndMemberMayLogIn() {
        User user = user(null, mobile, 0);
        // Stands in for a finished code login, which records the mobile before any biz choice.
        LoginUtils.setLoginMobile(mobile);
        user.setEnabled(0);
        userMapper.updateByPrimaryKeySelective(user);
        // A disabled account is refused before any corp check.
        assertEquals("手机号已被禁用", loginService.selectBiz(choice(), session).getMsg());
        user.setEnabled(1);
        userMapper.updateByPrimaryKeySelective(user);

        // No corp row yet: the corp counts as not authorized.
        assertRefused(LoginErrorType.CORP_UN_AUTH);
        WeworkCorp corp = corp(0, null);
        assertRefused(LoginErrorType.CORP_UN_AUTH);
        corp.setDeauthTime(new Date());
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        // A deauthorization time wins over the missing authorization and gives the
        // cancelled-authorization error.
        assertRefused(LoginErrorType.CANCEL_AUTH);
        corp.setIsAuth(1);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);

        WeworkUser member = member("m" + uid, "wom" + uid, mobile);
        member.setIsAgentAuth(0);
        weworkUserMapper.updateByPrimaryKeySelective(member);
        // With the corp authorized, a member without agent authorization is refused next.
        assertRefused(LoginErrorType.USER_UN_AUTH);
        member.setIsAgentAuth(1);
        member.setSyncStatus(1);
        weworkUserMapper.updateByPrimaryKeySelective(member);
        // An agent-authorized member whose sync status is 1 is refused as not synchronized.
        assertRefused(LoginErrorType.USER_UN_SYNC);
        // The applicant is let through unsynchronized.
        member.setOpenUserId(biz.getApplyWeworkUserId());
        weworkUserMapper.updateByPrimaryKeySelective(member);

        // A quota of 1 is already taken by the other opened user added next, so opening this user
        // would exceed it.
        biz.setNumCount(1);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        user(null, mobile(), 1);
        LoginRespDto full = loginService.selectBiz(choice(), session);
        assertFalse(full.isResult());
        assertEquals("账号数量已达到上限，请联系企业管理员", full.getMsg());
        // The refused choice leaves no account id in the session.
        assertNull(LoginUtils.getLoginAccountId());

        biz.setNumCount(2);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        // With a quota of 2 there is room for this user, and the choice succeeds.
        assertTrue(loginService.selectBiz(choice(), session).isResult());
        assertEquals(user.getId(), LoginUtils.getLoginAccountId());
    }

    /**
     * Checks that the biz choice is refused with the message of the given error type and the
     * failure-page redirect carrying its code.
     */
    void assertRefused(LoginErrorType type) {
        LoginRespDto resp = loginService.selectBiz(choice(), session);
        assertFalse(resp.isResult());
        assertEquals(type.getDesc(), resp.getMsg());
        assertEquals(failedPage + "?code=" + type.getValue() + "&businessCustomerType=1", resp.getRedirectUrl());
    }

    @Test
    void loggedInUserGetsTheMenusOfItsRoleWithinThePackagesAndCanChangeRoleAndLogOut() {
        User user = user("zs" + uid, mobile, 1);
        WeworkUser member = member("zs" + uid, "wozs" + uid, mobile);
        Role older = role(2);
        Role newer = role(1);
        // One hour ago, truncated to whole seconds so a stored-and-read value compares equal
        // unless it was really changed.
        Date olderUse = new Date((System.currentTimeMillis() - 3600_000L) / 1000 * 1000);
        userRole(user, older, olderUse);
        // The newer use time makes this role the current one.
        userRole(user, newer, new Date());
        menus(newer, "m1", "m2");
        menus(older, "m3", "m4");
        // Random package ids below 2^40, with the second right after the first.
        long pkg1 = ThreadLocalRandom.current().nextLong(1L << 40);
        long pkg2 = pkg1 + 1;
        packageMenu(pkg1, "m1");
        packageMenu(pkg2, "m3");
        // The biz allows only package menus m1 and m3, so the newer role's m2 and the older role's
        // m4 are filtered out.
        biz.setPkgIds(pkg1 + "," + pkg2);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        LoginUtils.setLoginAccountId(user.getId());

        CurrentUserInfo info = loginService.getCurrentUserInfo();
        assertEquals(newer.getId(), info.getCurRole().getRoleId());
        assertEquals(2, info.getRoles().size());
        // Of the current role's m1 and m2, only m1 lies in the packages.
        assertEquals(new HashSet<>(Arrays.asList("m1")), info.getMenuCodes());
        assertEquals(member.getName(), info.getName());
        assertEquals(member.getNum(), info.getWeworkUserNum());
        assertEquals("biz-" + uid, info.getBizName());
        String userKey = LoginUtils.getUserInfoKey(prefix, user.getId());
        assertEquals(user.getId(), ((CurrentUserInfo) redisTemplate.opsForValue().get(userKey)).getId());
        String tokenKey = String.format("%s:external:token:%s", prefix, LoginUtils.getExternalToken());
        // The external-token hash links the token to this session and user.
        assertEquals(session.getId(), redisTemplate.opsForHash().get(tokenKey, "sessionId"));
        assertEquals(user.getId(), ((Number) redisTemplate.opsForHash().get(tokenKey, "userId")).longValue());

        // The next request loads the user from Redis; the older role's menus come unfiltered, the combined info filters them.
        LoginUtils.initCurrentUser(redisTemplate, prefix);
        // Switching roles returns that role's own menus, m3 and m4, without the package filter.
        assertEquals(new HashSet<>(Arrays.asList("m3", "m4")), loginService.changeRole(older.getId(), null).getMenuCodes());
        assertEquals(older.getId(), ((CurrentUserInfo) redisTemplate.opsForValue().get(userKey)).getCurRole().getRoleId());
        // Switching stamps a new latest use time on the chosen role.
        assertNotEquals(olderUse, userRoleMapper.queryUserRoles(biz.getId(), older.getId(), user.getId()).get(0).getLatestUseTime());
        // A role the user does not hold is refused.
        assertEquals("员工没有该角色", assertThrows(BusinessException.class, () -> loginService.changeRole(-1L, null)).getMessage());
        CurrentUserInfo combined = loginService.getUserCombinationInfo(null, null);
        assertEquals(new HashSet<>(Arrays.asList("m3")), combined.getMenuCodes());
        // The mobile is masked: the first three digits, four stars, then the digits from index 7
        // on; for example, "13912345678" becomes "139****5678".
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), combined.getMobile());
        assertNotNull(userMapper.selectByPrimaryKey(user.getId()).getLastLoginDate());

        loginService.logout(null, session);
        // Logout removes the token hash, the cached user and the session's account id.
        assertFalse(redisTemplate.hasKey(tokenKey));
        assertFalse(redisTemplate.hasKey(userKey));
        assertNull(session.getAttribute(LoginUtils.LOGIN_ACCOUNT_ID));
    }

    @Test
    void dlLogsInTheCorpsSystemUser() {
        // A user without a mobile, marked as the system user of the biz's corp.
        User system = user(null, null, 1);
        system.setIsSystem(1);
        userMapper.updateByPrimaryKeySelective(system);
        DlReqDto req = new DlReqDto();
        req.setCorpId(biz.getCorpId());
        // Logs the system user in by corp id alone, with no code.
        loginService.dl(req, session);
        assertEquals(system.getId(), LoginUtils.getLoginAccountId());
        req.setCorpId("none" + uid);
        // A corp with no system user is refused.
        assertEquals("未查询到用户", assertThrows(BusinessException.class, () -> loginService.dl(req, session)).getMessage());
    }

    /**
     * Gives the user a role in the support biz with the given last-use time, which decides the
     * current role.
     */
    void userRole(User user, Role role, Date latestUseTime) {
        UserRole userRole = new UserRole();
        userRole.setBizId(biz.getId());
        userRole.setCorpId(biz.getCorpId());
        userRole.setUserId(user.getId());
        userRole.setRoleId(role.getId());
        userRole.setLatestUseTime(latestUseTime);
        userRole.setIsDeleted(0);
        userRoleMapper.insertSelective(userRole);
    }

    /**
     * Grants the role the given menu codes, one row per code.
     */
    void menus(Role role, String... codes) {
        for (String code : codes) {
            RoleMenu menu = new RoleMenu();
            menu.setBizId(biz.getId());
            menu.setCorpId(biz.getCorpId());
            menu.setRoleId(role.getId());
            menu.setMenuCode(code);
            roleMenuMapper.insertSelective(menu);
        }
    }

    /**
     * Puts one menu code into the given package; the biz's package list decides which role menus
     * survive.
     */
    void packageMenu(long packageId, String code) {
        PackageMenu menu = new PackageMenu();
        menu.setPackageId(packageId);
        menu.setMenuCode(code);
        packageMenuMapper.insertSelective(menu);
    }
}
