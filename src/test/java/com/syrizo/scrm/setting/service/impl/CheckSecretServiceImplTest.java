/*
 * Checks how the secret-check service reports each module's availability for a freshly logged-in
 * corp, against a full Spring Boot context with real mappers and Redis. Before each test a user
 * with a fresh corp id and biz id is logged in through TestLogin, and LoginUtils is cleared
 * afterwards. One test inserts a chat-secret row and a customized-token row, then updates them in
 * place to walk the service through its states. assertResult compares all four response fields in
 * one call.
 */
package com.syrizo.scrm.setting.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.setting.dto.req.CheckSecretReq;
import com.syrizo.scrm.setting.dto.resp.CheckSecretResp;
import com.syrizo.scrm.setting.service.CheckSecretService;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Which of the logged-in corp's apps are usable: the chat archive secret (by biz) and the customized app decide, the rest pass. */
@SpringBootTest(classes = Main.class)
class CheckSecretServiceImplTest {
    @Autowired CheckSecretService checkSecretService;
    @Autowired WeworkChatSecretMapper chatMapper;
    @Autowired CorpCustomizedTokenMapper customizedMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Redis key prefix from configuration. It is handed to TestLogin with the template; the tests
     * never build keys themselves.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Configured suite id stamped on the customized-token row. The module 8 assertions depend on
     * that row being the one the service reads.
     */
    @Value("${qyapi.customized.id}") String customizedId;

    /**
     * Both values are instance fields and JUnit 5 makes a new instance per test method by default,
     * so each test works on its own corp id and biz id rows.
     */
    final String corpId = "ww" + uid();
    final long bizId = System.nanoTime();

    @BeforeEach
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(System.nanoTime());
        user.setBizId(bizId);
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /**
     * Checks module, available flag, not-available type and reason together. For example, an
     * untouched module is expected as (module, true, 0, "").
     */
    static void assertResult(CheckSecretResp resp, int module, boolean available, int type, String reason) {
        assertEquals(module, resp.getModule());
        assertEquals(available, resp.isAvailable());
        assertEquals(type, resp.getNotAvailableType());
        assertEquals(reason, resp.getReason());
    }

    /**
     * Wraps a module number in a CheckSecretReq. A null is passed through unchanged so the
     * service's own null check is reached.
     */
    CheckSecretResp check(Integer module) {
        CheckSecretReq req = new CheckSecretReq();
        req.setModule(module);
        return checkSecretService.checkAvailable(req);
    }

    @Test
    void nothingConfiguredLeavesChatArchiveAndCustomizedAppUnavailable() {
        // checkAllAvailable gives eight entries in module order, so module m sits at index m - 1.
        // With no rows stored, modules 1 to 5 and 7 pass with type 0 and an empty reason.
        List<CheckSecretResp> all = checkSecretService.checkAllAvailable();
        assertEquals(8, all.size());
        for (int module : new int[] {1, 2, 3, 4, 5, 7}) {
            assertResult(all.get(module - 1), module, true, 0, "");
        }
        // Index 5 is module 6 and index 7 is module 8. With no rows, both are type 1 (unavailable)
        // with their own reasons.
        assertResult(all.get(5), 6, false, 1, "没有授权会话存档");
        assertResult(all.get(7), 8, false, 1, "没有授权代开发自建应用");
    }

    @Test
    void storedErrorsAndUnfinishedDevelopmentAreConfigErrors() {
        // Starting state: a chat-secret row with errCode 40001 and only errMsg set, plus a
        // customized row with isAuth 0 but devStatus 2.
        WeworkChatSecret chat = new WeworkChatSecret();
        chat.setBizId(bizId);
        chat.setCorpId(corpId);
        chat.setErrCode(40001);
        chat.setErrMsg("invalid secret");
        chatMapper.insertSelective(chat);
        CorpCustomizedToken customized = new CorpCustomizedToken();
        customized.setCorpId(corpId);
        customized.setSuiteId(customizedId);
        customized.setIsAuth(0);
        customized.setDevStatus(2);
        customizedMapper.insertSelective(customized);

        // With only errMsg set, module 6 is type 2 and the reason is errMsg. Module 8 is still
        // type 1 because isAuth 0 decides, even though devStatus is 2.
        assertResult(check(6), 6, false, 2, "invalid secret");
        assertResult(check(8), 8, false, 1, "没有授权代开发自建应用");
        // Once errBizMsg is set it becomes the reason instead of errMsg. isAuth 1 with devStatus 1
        // turns module 8 into a type 2 error with its own reason.
        chat.setErrBizMsg("未设置secret");
        chatMapper.updateByPrimaryKeySelective(chat);
        customized.setIsAuth(1);
        customized.setDevStatus(1);
        customizedMapper.updateByPrimaryKeySelective(customized);
        assertResult(check(6), 6, false, 2, "未设置secret");
        assertResult(check(8), 8, false, 2, "代开发自建应用配置未完成");

        // errCode 0 with an empty errBizMsg, and devStatus back to 2 with isAuth 1, make both
        // modules available. After that, no module in checkAllAvailable is unavailable.
        chat.setErrCode(0);
        chat.setErrBizMsg("");
        chatMapper.updateByPrimaryKeySelective(chat);
        customized.setDevStatus(2);
        customizedMapper.updateByPrimaryKeySelective(customized);
        assertTrue(check(6).isAvailable());
        assertTrue(check(8).isAvailable());
        assertFalse(checkSecretService.checkAllAvailable().stream().anyMatch(r -> !r.isAvailable()));
    }

    @Test
    void moduleIsRequiredAndAnUnknownOneHasNoAnswer() {
        // A null module is refused with an IllegalArgumentException and a fixed message. Module 9
        // is past the eight known modules and yields null instead of throwing.
        assertEquals("module为空", assertThrows(IllegalArgumentException.class, () -> check(null)).getMessage());
        assertNull(check(9));
    }
}
