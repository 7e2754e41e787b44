/*
 * Tests two login checks on LoginTestSupport's fresh biz. getBizType and getAuthBizType resolve
 * the biz type from a corp id, a biz id or an auth corp id, and fall back to 1 for unknown ids or
 * null. isFitAccountLimit always admits an open account. A closed account is admitted only while
 * the biz's open accounts stay below the limit it bought.
 */
package com.syrizo.scrm.permission.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.permission.service.LoginCommonService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The biz type a login failure page shows, and the limit of open accounts a biz bought. */
@SpringBootTest(classes = Main.class)
class LoginCommonServiceImplTest extends LoginTestSupport {
    @Autowired LoginCommonService loginCommonService;

    @Test
    void bizTypeIsFoundByCorpBizOrAuthCorpElseTrial() {
        // Type 2 is saved so the lookups cannot pass by returning the default 1.
        biz.setType(2);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        // An authorized wework_corp row for the biz, with no deauthorization time, is in place
        // before the lookups.
        corp(1, null);
        assertEquals(2, loginCommonService.getBizType(biz.getCorpId()));
        assertEquals(2, loginCommonService.getBizType(biz.getId()));
        assertEquals(2, loginCommonService.getAuthBizType(biz.getAuthCorpId()));
        assertEquals(1, loginCommonService.getBizType("none" + uid));
        assertEquals(1, loginCommonService.getBizType((Long) null));
        assertEquals(1, loginCommonService.getAuthBizType("none" + uid));
    }

    @Test
    void openAccountsUpToTheLimitMayLogInAndOpenOnesAlways() {
        User open = user("a" + uid, null, 1);
        User closed = user("b" + uid, null, 0);
        // With no limit set on the biz, a closed account is admitted.
        assertTrue(loginCommonService.isFitAccountLimit(biz, closed));
        // The limit is set only on the object passed in, so isFitAccountLimit must take it from
        // its argument. With one open account against a limit of 2, the closed account still fits.
        biz.setNumCount(2);
        assertTrue(loginCommonService.isFitAccountLimit(biz, closed));
        User third = user("c" + uid, null, 1);
        // Two open accounts now fill the limit of 2, so a closed account is refused.
        assertFalse(loginCommonService.isFitAccountLimit(biz, closed));
        // A null user is treated like a closed account and refused once the limit is full.
        assertFalse(loginCommonService.isFitAccountLimit(biz, null));
        assertTrue(loginCommonService.isFitAccountLimit(biz, open));
        // A deleted account frees its seat.
        third.setIsDeleted(1);
        userMapper.updateByPrimaryKeySelective(third);
        // Only one open account is left undeleted, one below the limit.
        assertTrue(loginCommonService.isFitAccountLimit(biz, closed));
    }
}
