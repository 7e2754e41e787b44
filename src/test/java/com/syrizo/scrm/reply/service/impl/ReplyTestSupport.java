/*
 * Shared fixture for the reply service tests. Before each test, businessAndLogin inserts a new
 * business, a top-level department and a child department under it. It then logs in an operator of
 * the child department by writing a CurrentUserInfo through TestLogin into Redis. Subclasses read
 * the ids from the protected fields and may call login to switch members, or businessAndLogin to
 * move to a new business. Corp ids and nums carry a uid suffix so rows from earlier tests do not
 * collide.
 */
package com.syrizo.scrm.reply.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/** A business with a department and its sub-department (each a WeChat Work department), and a member of the sub-department logged in. */
public abstract class ReplyTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected OrganizationMapper organizationMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") protected String prefix;

    protected Long bizId;
    protected String corpId;
    protected Organization dept;
    protected Organization child;
    protected CurrentUserInfo info;

    /**
     * Uses CustomerCenterServiceImplTest.uid, so every suite builds its unique suffixes the same
     * way.
     */
    protected static String uid() {
        return CustomerCenterServiceImplTest.uid();
    }

    @BeforeEach
    void businessAndLogin() {
        BusinessCustomer biz = new BusinessCustomer();
        biz.setCorpId("wwrp" + uid());
        biz.setName("biz");
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        // bizId and corpId must be set before org and login run, because both copy them into the
        // rows they insert.
        bizId = biz.getId();
        corpId = biz.getCorpId();
        dept = org(0L);
        // child's pid is dept's row id, which gives the parent and child pair that the visibility
        // tests rely on.
        child = org(dept.getId());
        info = login(child.getId(), "operator");
    }

    /** A new member of the node, logged in. */
    protected CurrentUserInfo login(Long nodeId, String name) {
        // The User row and the cached CurrentUserInfo share id, business, corp and node, so a
        // service reading either one sees the same member.
        User user = new User();
        user.setBizId(bizId);
        user.setCorpId(corpId);
        user.setNum("u" + uid());
        user.setName(name);
        user.setNodeId(nodeId);
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(user.getId());
        u.setName(name);
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setUserNodeId(nodeId);
        TestLogin.login(redisTemplate, prefix, u);
        return u;
    }

    /**
     * A pid of 0 makes a top-level department. The WeChat Work department id is drawn from
     * 1,000,000 up to Integer.MAX_VALUE - 1, so two departments rarely share one.
     */
    protected Organization org(Long pid) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setName("dept");
        o.setWeworkDepartmentId(ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE));
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    protected static UniformMsgDto text(String content) {
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType("text");
        msg.setContent(content);
        return msg;
    }
}
