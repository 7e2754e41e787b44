/*
 * Test base for lock-customer and sharing tests, built on ContactTestSupport. Before each test it
 * logs in as the member "me" by filling the shared `info` and passing it to TestLogin with the
 * Redis template and prefix. department(...) adds a corp department and its membership rows, which
 * are what department scopes are resolved from. pageRequest(...) builds a request carrying a
 * customer's identity in the "woauth-user" header.
 */
package com.syrizo.scrm.lockcustomer.service;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.net.URLEncoder;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/** The logged-in user is the member "me"; the corp's departments and their members are added by the tests. */
public abstract class MemberTestSupport extends ContactTestSupport {
    @Autowired protected WeworkDepartmentMapper departmentMapper;
    @Autowired protected WeworkDepartmentUserMapper departmentUserMapper;

    /**
     * Runs before each test, so every test starts logged in as me unless it calls loginAs itself.
     */
    @BeforeEach
    protected void loginAsMember() {
        loginAs(me);
    }

    /**
     * Overwrites the one shared info object with u's id, number and name and logs that in; calling
     * it again switches the acting member.
     */
    protected void loginAs(WeworkUser u) {
        info.setWeworkUserId(u.getWeworkUserId());
        info.setWeworkUserNum(u.getNum());
        info.setName(u.getName());
        TestLogin.login(redisTemplate, prefix, info);
    }

    /** A department of the corp (parent 0: a top one) with those members. */
    protected void department(int id, int parentId, String name, WeworkUser... members) {
        // The department row has no members of its own; membership is stored in separate rows
        // below.
        WeworkDepartment d = new WeworkDepartment();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        // This corp-side id is what scope and sharing settings refer to, and parentId links a
        // sub-department to it.
        d.setDepartmentId(id);
        d.setParentId(parentId);
        d.setName(name);
        d.setIsDeleted(0);
        departmentMapper.insertSelective(d);
        // One membership row per member, linked by the member's WeChat Work user id rather than by
        // its number.
        for (WeworkUser u : members) {
            WeworkDepartmentUser du = new WeworkDepartmentUser();
            du.setBizId(biz.getId());
            du.setCorpId(corpId);
            du.setDepartmentId(id);
            du.setWeworkUserId(u.getWeworkUserId());
            du.setIsDeleted(0);
            departmentUserMapper.insertSelective(du);
        }
    }

    /** A page request of the customer, signed in through WeChat Work OAuth. */
    protected MockHttpServletRequest pageRequest(String contactId) throws Exception {
        // The header carries a JSON object with the corp id and the customer's external user id.
        JSONObject user = new JSONObject();
        user.put("corpId", corpId);
        user.put("externalUserId", contactId);
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The JSON is URL-encoded as UTF-8 before it is put in the header.
        request.addHeader("woauth-user", URLEncoder.encode(user.toJSONString(), "UTF-8"));
        return request;
    }
}
