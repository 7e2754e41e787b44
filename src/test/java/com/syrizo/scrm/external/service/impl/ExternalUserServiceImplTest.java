/*
 * Walks a mini-program login through jscode2session and then logout. It stores an authorised
 * customized-app token for the business and sets up a corp, a role and a member through the
 * LoginTestSupport helpers. It then fetches a code for that member from the stub at apiUrl and
 * exchanges the code for the member's CurrentUserInfo, which leaves a user-info key and an
 * external token in Redis. Logout then runs as a separate request that carries only the token
 * header.
 */
package com.syrizo.scrm.external.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.exception.WeworkException;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.external.dto.user.Jscode2sessionReqDto;
import com.syrizo.scrm.external.service.ExternalUserService;
import com.syrizo.scrm.permission.service.impl.LoginTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.client.RestTemplate;

/** Single sign-on of a member from the corp's mini program, and the logout of the external token it was given. */
@SpringBootTest(classes = Main.class)
class ExternalUserServiceImplTest extends LoginTestSupport {
    @Autowired ExternalUserService externalUserService;
    @Autowired CorpCustomizedTokenMapper customizedTokenMapper;
    @Value("${qyapi.customized.id}") String customizedId;

    @Test
    void miniProgramCodeLogsTheMemberInUntilTheTokenLogsOut() {
        CorpCustomizedToken app = new CorpCustomizedToken();
        app.setBizId(biz.getId());
        app.setCorpId(biz.getCorpId());
        // The suite id is the configured customized id, and isAuth 1 marks the app as authorised.
        app.setSuiteId(customizedId);
        app.setPermanentCode("pc" + uid);
        app.setIsAuth(1);
        customizedTokenMapper.insertSelective(app);
        corp(1, null);
        role(2);
        member("zs" + uid, "wozs" + uid, null);
        Jscode2sessionReqDto req = new Jscode2sessionReqDto();
        req.setCorpId(biz.getCorpId());
        // The code comes from the stub endpoint for this corp and member user id.
        req.setCode(new RestTemplate().getForObject(apiUrl + "/stub/wework/miniprogram_code?corpid={c}&userid={u}",
                JsonNode.class, biz.getCorpId(), "zs" + uid).get("code").asText());

        CurrentUserInfo info = externalUserService.jscode2session(req);
        User user = userMapper.getByWeworkUserIdAndCorpId("zs" + uid, biz.getCorpId());
        assertEquals(user.getId(), info.getId());
        assertEquals(biz.getId(), info.getBizId());
        // The user key comes from LoginUtils, and the token key is built as
        // "<prefix>:external:token:<token>".
        String userKey = LoginUtils.getUserInfoKey(prefix, user.getId());
        String token = LoginUtils.getExternalToken();
        String tokenKey = String.format("%s:external:token:%s", prefix, token);
        assertTrue(redisTemplate.hasKey(userKey));
        // Exchanging the same code a second time fails with a WeworkException carrying this error
        // code.
        assertEquals(40029, assertThrows(WeworkException.class, () -> externalUserService.jscode2session(req)).getErrorCode());

        // Logout comes as a request of its own, carrying the token.
        LoginUtils.clear();
        MockHttpServletRequest logout = new MockHttpServletRequest();
        logout.addHeader("token", token);
        externalUserService.logout(logout, null);
        // Both Redis keys are gone, and no account id is left logged in.
        assertFalse(redisTemplate.hasKey(tokenKey));
        assertFalse(redisTemplate.hasKey(userKey));
        assertEquals(null, LoginUtils.getLoginAccountId());
    }
}
