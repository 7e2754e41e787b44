/*
 * Builds, before each test, a new corp with a three-level organization tree (head office, branch
 * school, class), a teacher in the class and a manager in the school. The manager holds the system
 * role ROLE, scoped to the school. The tests then check the user and role services against that
 * tree. setUp inserts the business customer first because every organization, user and role row
 * carries its bizId. Organizations are inserted top-down because each child needs its parent's
 * generated id as pid. Each test reads through ScrmUserService or ScrmRoleService and compares the
 * results with the ids kept in the fields.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.NodeInfo;
import com.syrizo.scrm.common.service.ScrmRoleService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.dto.req.RoleAddReqDto;
import com.syrizo.scrm.common.service.dto.resp.GetUserInfoListByPageResp;
import com.syrizo.scrm.common.service.dto.resp.UserSimpleInfo;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Users, their org chains and system roles (ScrmUserServiceImpl, ScrmRoleServiceImpl). */
@SpringBootTest(classes = Main.class)
class ScrmUserServiceImplTest {
    /**
     * The role is created under this name and every lookup finds it by name within the corp, so
     * the string must match exactly in both places.
     */
    static final String ROLE = "校区主管";
    @Autowired ScrmUserService userService;
    @Autowired ScrmRoleService roleService;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired UserMapper userMapper;
    @Autowired UserRoleMapper userRoleMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;

    /**
     * Random for each test, so queries filtered by corpId or bizId see only the rows this test
     * inserted.
     */
    String corpId;
    Long bizId;
    /**
     * Tree built in setUp: head (pid 0, type 1) above school (type 2) above clazz (no type).
     */
    Organization head, school, clazz;
    User teacher, manager;

    @BeforeEach
    void setUp() {
        // A random suffix below 2^40 gives each run its own corp id.
        corpId = "wwuser" + ThreadLocalRandom.current().nextLong(1L << 40);
        BusinessCustomer biz = new BusinessCustomer();
        // The id is set by hand within a ten-digit range, so bizId is known as soon as the insert
        // returns.
        biz.setId(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L));
        biz.setCorpId(corpId);
        businessCustomerMapper.insertSelective(biz);
        bizId = biz.getId();
        // Root takes pid 0. head has type 1 and school type 2, while clazz and the clerk's
        // department carry no type, and the tests expect users to resolve to the nearest of school
        // or head.
        head = org(0L, "总部", 1);
        school = org(head.getId(), "一分校", 2);
        clazz = org(school.getId(), "一班", null);
        teacher = user("teacher", clazz);
        manager = user("manager", school);
        RoleAddReqDto role = new RoleAddReqDto();
        role.setBizId(bizId);
        role.setCorpId(corpId);
        role.setName(ROLE);
        // Marked as a system role with orgType 2, which systemRoles reads back through
        // getRoleOrgTypeByRoleName.
        role.setIsSystem(1);
        role.setOrgType(2);
        roleService.initSystemRoles(Collections.singletonList(role));
        UserRole ur = new UserRole();
        ur.setBizId(bizId);
        ur.setCorpId(corpId);
        ur.setUserId(manager.getId());
        // The role id exists only after initSystemRoles, so it is looked up by name, and this must
        // run after that call.
        ur.setRoleId(roleService.getRoleIdByRoleNames(corpId, Collections.singleton(ROLE)).get(ROLE));
        // Scopes the manager's role to the school node, which is the parent of the teacher's
        // class.
        ur.setManageNodeId(school.getId());
        ur.setIsDeleted(0);
        userRoleMapper.insertSelective(ur);
    }

    /**
     * Inserts an organization of this corp. Callers read o.getId() after the insert and use it as
     * the pid of the next child.
     */
    Organization org(Long pid, String name, Integer type) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setName(name);
        o.setOrgType(type);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    /**
     * num and weworkUserId embed corpId, so they are unique per run and tests can look users up by
     * them.
     */
    User user(String name, Organization node) {
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName(name);
        u.setNum(name + corpId);
        u.setWeworkUserId(name + "-" + corpId);
        u.setNodeId(node.getId());
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return u;
    }

    @Test
    void roleHoldersAreFoundThroughTheUsersBranchSchool() {
        // Expected: starting from the teacher's untyped class, the user belongs to the parent
        // school (type 2).
        assertEquals(school.getId(), userService.getBelongSchoolOrHeadOffice(teacher.getId()).getId());
        assertEquals(Collections.singleton(manager.getWeworkUserId()),
                userService.getWeworkUserIdsByUserIdAndRoleName(corpId, teacher.getId(), ROLE));
        // the manager's scope (the school) contains the teacher's class
        assertEquals(Collections.singletonList(manager.getWeworkUserId()),
                userService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(corpId, teacher.getId(), Collections.singleton(ROLE)).get(ROLE));
        // A corp-wide lookup by role name, with no starting user, still yields only the manager.
        assertEquals(Collections.singletonList(manager.getWeworkUserId()),
                userService.getWeworkUserIdsByRoleName(corpId, Collections.singleton(ROLE)).get(ROLE));
        // Starting from the manager, who sits on the school itself, the answer still has an entry
        // for ROLE.
        assertTrue(userService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(corpId, manager.getId(), Collections.singleton(ROLE)).containsKey(ROLE));
    }

    @Test
    void aUserOutsideAnyBranchSchoolBelongsToTheHeadOffice() {
        // The department under head has no type, so with no type-2 ancestor the clerk resolves to
        // head.
        User clerk = user("clerk", org(head.getId(), "行政部", null));
        assertEquals(head.getId(), userService.getBelongSchoolOrHeadOffice(clerk.getId()).getId());
    }

    @Test
    void systemRoles() {
        assertEquals(Collections.singleton(manager.getWeworkUserId()), roleService.getWeworkUserIdsByRoleName(corpId, ROLE));
        // 2 is the orgType given to the role in setUp.
        assertEquals(2, roleService.getRoleOrgTypeByRoleName(corpId, ROLE));
        Long roleId = roleService.getRoleIdByRoleNames(corpId, Collections.singleton(ROLE)).get(ROLE);
        assertEquals(ROLE, roleService.getRoleInfoByRoleId(bizId, roleId).getName());
        // A different bizId finds no role. The answer is an object whose id is null, not null
        // itself.
        assertNull(roleService.getRoleInfoByRoleId(bizId + 1, roleId).getId());
        assertTrue(roleService.getWeworkUserIdsByRoleName(corpId, "无此角色").isEmpty());
        // A null bizId is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> roleService.getRoleInfoByRoleId(null, roleId));
    }

    @Test
    void pagedUsersCarryTheirNodeChain() {
        // Only two users exist, and the single listed user's chain starts at clazz, so it is the
        // teacher. The manager's id passed here is therefore left out of the page.
        GetUserInfoListByPageResp page = userService.getUserInfoListByPage(bizId, 1, 10, Collections.singleton(manager.getId()));
        assertEquals(1, page.getTotal());
        // The first chain runs from the user's own node up to the root: clazz, then school, then
        // head.
        List<NodeInfo> chain = page.getList().get(0).getFullNodeInfo().get(0);
        assertEquals(Arrays.asList(clazz.getId(), school.getId(), head.getId()), chain.stream().map(NodeInfo::getId).collect(Collectors.toList()));
        // The user's own node comes first in the chain and is flagged as the main node.
        assertTrue(chain.get(0).getIsMainNode());

        UserSimpleInfo info = userService.getUserInfoByNums(Collections.singleton(teacher.getNum())).get(0);
        assertEquals("一班", info.getNodeName());
        // getIdsByNums is scoped by bizId. num is name + corpId, so it matches only this teacher.
        assertEquals(teacher.getId(), userService.getIdsByNums(bizId, Collections.singleton(teacher.getNum())).get(0));
        assertEquals(teacher.getWeworkUserId(), userService.getUserIdWeworkUserIdMap(Collections.singleton(teacher.getId())).get(teacher.getId()));
        // One user sits on each of clazz and school, giving two ids.
        assertEquals(2, userService.queryIdsByNodeIds(Arrays.asList(clazz.getId(), school.getId())).size());
    }

    @Test
    void newContactsDropThoseAddedBefore() {
        Date now = new Date();
        contact("c-new", now, 1);
        contact("c-old", now, 2);
        // c-late is added a day after now, outside the query window below.
        contact("c-late", new Date(now.getTime() + 86_400_000L), 1);
        // The window is now ± 60 seconds. c-new and c-old fall inside it and c-late does not.
        List<String> fresh = userService.queryUserQyNewContact(bizId, Collections.singletonList(teacher.getId()),
                new Date(now.getTime() - 60_000), new Date(now.getTime() + 60_000)).get(teacher.getId());
        // c-old differs from c-new only in having two log rows instead of one, and it is dropped.
        assertEquals(Collections.singletonList("c-new" + corpId), fresh);
        // The adder of a contact is found regardless of the date window, here for c-late.
        assertEquals(Collections.singletonList(teacher.getWeworkUserId()), userService.getContactAddUser(bizId, "c-late" + corpId));
    }

    /**
     * Adds a relation from the teacher to contact id + corpId at addTime, then writes logs rows
     * for the same contact. The log count is what separates c-new from c-old.
     */
    void contact(String id, Date addTime, int logs) {
        WeworkContactRelation r = new WeworkContactRelation();
        r.setCorpId(corpId);
        r.setWeworkUserId(teacher.getWeworkUserId());
        r.setContactId(id + corpId);
        r.setAddTime(addTime);
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        // Log rows carry only the corp and the contact, with no time.
        for (int i = 0; i < logs; i++) {
            WeworkContactLog log = new WeworkContactLog();
            log.setCorpId(corpId);
            log.setContactId(id + corpId);
            contactLogMapper.insertSelective(log);
        }
    }
}
