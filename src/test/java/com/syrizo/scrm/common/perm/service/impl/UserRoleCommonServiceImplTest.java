/*
 * Builds an organization tree and users for a random business, logs in a CurrentUserInfo through
 * TestLogin, and checks what UserRoleCommonService derives from the current role. Managed nodes
 * are the role's nodes plus their descendants. Managed users are the undeleted users in those
 * nodes together with the current user. With no role, only the user itself is left.
 */
package com.syrizo.scrm.common.perm.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The current role's managed nodes (with their descendants) and the accounts in them. */
@SpringBootTest(classes = Main.class)
class UserRoleCommonServiceImplTest {
    @Autowired UserRoleCommonService userRoleCommonService;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired UserMapper userMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);

    @Test
    void managesTheRolesNodesTheirDescendantsAndTheAccountsInThem() {
        // root, child and grandChild form one branch and other is a separate root; the role
        // manages child only.
        Long root = org(0L), child = org(root), grandChild = org(child), other = org(0L);
        // self sits outside the managed branch and inChild sits two levels under root; the extra
        // user in other and the deleted user in child must not count.
        Long self = user(other, 0), inChild = user(grandChild, 0);
        user(other, 0);
        user(child, 1);
        UserRoleRespDto role = new UserRoleRespDto();
        role.setManageNodeIds(Collections.singleton(child));
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(self);
        info.setBizId(bizId);
        info.setCurRole(role);
        TestLogin.login(redisTemplate, prefix, info);

        // root is an ancestor of child rather than a descendant, so it is left out.
        assertEquals(new HashSet<>(Arrays.asList(child, grandChild)), userRoleCommonService.getManageNodeIds());
        assertEquals(new HashSet<>(Arrays.asList(self, inChild)), userRoleCommonService.getManageUserIds());

        // The changed info is stored again so that the service sees the role removed.
        info.setCurRole(null);
        TestLogin.login(redisTemplate, prefix, info);
        assertTrue(userRoleCommonService.getManageNodeIds().isEmpty());
        assertEquals(Collections.singleton(self), userRoleCommonService.getManageUserIds());
        LoginUtils.clear();
        // Without any login the service still returns a set that accepts -1, so the set is
        // modifiable and did not already hold -1.
        assertTrue(userRoleCommonService.getManageUserIds().add(-1L));
    }

    /**
     * Returns the id that the insert fills in; the name only needs to exist.
     */
    Long org(Long pid) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setPid(pid);
        o.setName("n" + pid);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o.getId();
    }

    Long user(Long nodeId, int deleted) {
        User u = new User();
        u.setBizId(bizId);
        u.setNodeId(nodeId);
        u.setIsDeleted(deleted);
        userMapper.insertSelective(u);
        return u.getId();
    }
}
