/*
 * Integration tests that run UserService inside the Spring Boot application against the real
 * mappers, a Redis login and the configured open-API URL. Before each test, setUp inserts a
 * business with a random id, a department tree (root with children A and B, and A1 under A) and an
 * operator user at the root. It then logs the operator in, with the root as its only managed node,
 * so service calls run as that operator. The helpers org, user and role insert rows straight
 * through the mappers, while add goes through the service and reads the row back by mobile. Each
 * test then drives the service and checks the outcome through the mappers or the service's own
 * queries.
 */
package com.syrizo.scrm.system.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.system.dto.request.HandleQyAccountReqDto;
import com.syrizo.scrm.system.dto.request.OpenQyAccountReqDto;
import com.syrizo.scrm.system.dto.request.RoleNodeReqDto;
import com.syrizo.scrm.system.dto.request.UserAddReqDto;
import com.syrizo.scrm.system.dto.request.UserDimissionReqDto;
import com.syrizo.scrm.system.dto.request.UserListQuery;
import com.syrizo.scrm.system.dto.request.UserListReqDto;
import com.syrizo.scrm.system.dto.request.UserModReqDto;
import com.syrizo.scrm.system.dto.request.UserRoleReqDto;
import com.syrizo.scrm.system.dto.response.UserDto;
import com.syrizo.scrm.system.dto.response.UserRespDto;
import com.syrizo.scrm.system.service.UserService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/** The system's users: added, changed, given roles, listed, opened as accounts, dismissed and made from WeChat Work members (UserServiceImpl). */
@SpringBootTest(classes = Main.class)
class UserServiceImplTest {
    @Autowired UserService userService;
    @Autowired UserMapper userMapper;
    @Autowired UserRoleMapper userRoleMapper;
    @Autowired RoleMapper roleMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired AppBindingsMapper appBindingsMapper;
    @Autowired RestTemplate restTemplate;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * The Redis key prefix that TestLogin writes the login under, the main business id the
     * net-school binding is opened for, and the base URL that the net-school helpers read and
     * write.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${main.biz.id}") Long mainBizId;
    @Value("${qyapi.api.url}") String stubUrl;

    /**
     * Drawn afresh for each test, since JUnit Jupiter builds a new test instance per method by
     * default, so each test works in its own business and corp, and rows from other runs stay out
     * of its counts.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final String corpId = "wwsys" + bizId;
    /**
     * Filled by setUp: root has pid 0, A and B hang under root, and A1 hangs under A.
     */
    Organization root, a, a1, b;
    User operator;
    /**
     * A department counter that org pre-increments, so setUp's nodes get department ids 1 to 4
     * (root 1, A 2, A1 3, B 4), and any org made later in a test continues from 5.
     */
    int dept;

    @BeforeEach
    void setUp() {
        BusinessCustomer biz = new BusinessCustomer();
        biz.setId(bizId);
        biz.setCorpId(corpId);
        biz.setName("商户" + bizId);
        // Status 1 and a seat count of 3 bound how many accounts may be open, which is the limit
        // accountsOpenWithinTheSeatCount runs into.
        biz.setStatus(1);
        biz.setNumCount(3);
        // insertUser opens a member whose authUserId equals this value, as
        // weworkMembersBecomeUsers checks with the member named boss.
        biz.setApplyWeworkUserId("boss");
        businessCustomerMapper.insertSelective(biz);
        root = org(0L, "总部");
        a = org(root.getId(), "A");
        a1 = org(a.getId(), "A1");
        b = org(root.getId(), "B");
        // The operator is a plain user at the root with no WeChat Work id, so it appears in every
        // unfiltered list and adds 1 to each of this business's user counts.
        operator = user("管理员", root, null);
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(operator.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        UserRoleRespDto curRole = new UserRoleRespDto();
        // Managing the root lets the operator's lists reach the whole tree; a node outside this
        // set would be cut from every permission-filtered query.
        curRole.setManageNodeIds(Collections.singleton(root.getId()));
        info.setCurRole(curRole);
        // Must run last, after the operator and its managed nodes are set, because the service
        // reads the current user from this login.
        TestLogin.login(redisTemplate, prefix, info);
    }

    /**
     * Inserts a live node of this business; num is the name plus bizId, so it is unique for each
     * run, and the id set on the object by insertSelective is what callers use as a parent or node
     * id.
     */
    Organization org(Long pid, String name) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setName(name);
        o.setNum(name + bizId);
        o.setWeworkDepartmentId(++dept);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    /**
     * Inserts an enabled, unopened, undeleted user whose identifier equals its new random mobile;
     * weworkUserId may be null for a user known by mobile alone.
     */
    User user(String name, Organization node, String weworkUserId) {
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName(name);
        u.setNum(name + bizId);
        u.setMobile(mobile());
        u.setIdentifier(u.getMobile());
        u.setWeworkUserId(weworkUserId);
        u.setNodeId(node.getId());
        u.setEnabled(1);
        u.setIsOpen(0);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return u;
    }

    /**
     * Builds an 11-digit number: nextInt(899_999_999) gives 0 to 899_999_998, and adding
     * 100_000_000 keeps it at nine digits after the leading 13.
     */
    static String mobile() {
        return "13" + (100_000_000 + ThreadLocalRandom.current().nextInt(899_999_999));
    }

    /**
     * Goes through the service so its checks and defaults apply, then reads the row back by mobile
     * within this corp; the result is null if the service stored nothing.
     */
    User add(String name, String mobile, Organization node) {
        UserAddReqDto req = new UserAddReqDto();
        req.setName(name);
        req.setMobile(mobile);
        req.setNodeId(node.getId());
        userService.add(req);
        return userMapper.selectUserByMobileAndCorpId(mobile, corpId);
    }

    /**
     * Inserts a live type-2 role of this business.
     */
    Role role(String name) {
        Role r = new Role();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setName(name);
        r.setType(2);
        r.setIsDeleted(0);
        roleMapper.insertSelective(r);
        return r;
    }

    @Test
    void addModAndList() {
        String m1 = mobile();
        User u1 = add("张三", m1, a1);
        // With no identifier in the request, the service makes it the mobile; the new user starts
        // unopened and enabled, gets bizId from the login and gets a generated num.
        assertEquals(m1, u1.getIdentifier());
        assertEquals(0, u1.getIsOpen());
        assertEquals(1, u1.getEnabled());
        assertEquals(bizId, u1.getBizId());
        assertNotNull(u1.getNum());
        User u2 = add("李四", mobile(), b);

        // Each of the three adds that follow is refused for one reason only: a mobile already in
        // use, an identifier equal to u1's, and a node of another business.
        assertThrows(BusinessException.class, () -> add("重复", m1, b));
        UserAddReqDto taken = new UserAddReqDto();
        taken.setName("王五");
        taken.setMobile(mobile());
        taken.setNodeId(b.getId());
        taken.setIdentifier(m1);
        assertThrows(BusinessException.class, () -> userService.add(taken));
        // The node is made inside this business and then moved to another one, so only its
        // business and corp differ from a valid node.
        Organization foreign = org(0L, "他处");
        foreign.setBizId(bizId + 1);
        foreign.setCorpId("wwother" + bizId);
        organizationMapper.updateByPrimaryKeySelective(foreign);
        // The identifier is cleared so that the foreign node is the only thing left to refuse.
        taken.setIdentifier(null);
        taken.setNodeId(foreign.getId());
        assertThrows(BusinessException.class, () -> userService.add(taken));

        // a node narrows the list to its subtree; the page carries the count
        UserListReqDto req = new UserListReqDto();
        req.setNodeId(a.getId());
        req.setPageDto(new PageDto());
        List<UserRespDto> users = userService.list(req);
        // A's subtree holds A1, so u1 is the only user listed, and its node chain runs from the
        // root down to its own node.
        assertEquals(Collections.singletonList(u1.getId()), users.stream().map(UserRespDto::getId).collect(Collectors.toList()));
        assertEquals(Arrays.asList("总部", "A", "A1"), users.get(0).getNodes().stream().map(n -> n.getName()).collect(Collectors.toList()));
        assertEquals(1, req.getPageDto().getCount());
        // With no node, the list covers all three users (the operator, u1 and u2); the page size
        // of 2 cuts the rows but not the count.
        req = new UserListReqDto();
        req.setPageDto(new PageDto());
        req.getPageDto().setPageSize(2);
        assertEquals(2, userService.list(req).size());
        assertEquals(3, req.getPageDto().getCount());

        UserModReqDto mod = new UserModReqDto();
        mod.setId(u1.getId());
        mod.setName("张三丰");
        mod.setMobile(u2.getMobile());
        mod.setNodeId(b.getId());
        // The new mobile belongs to u2, so the whole change is refused; it then goes through with
        // a fresh mobile and an explicit identifier.
        assertThrows(BusinessException.class, () -> userService.mod(mod));
        String m3 = mobile();
        mod.setMobile(m3);
        mod.setIdentifier("zs-" + bizId);
        userService.mod(mod);
        User changed = userMapper.selectByPrimaryKey(u1.getId());
        assertEquals("张三丰", changed.getName());
        assertEquals(m3, changed.getMobile());
        assertEquals(b.getId(), changed.getNodeId());
        assertEquals("zs-" + bizId, changed.getIdentifier());
        // updateBy comes from the logged-in operator, not from the request.
        assertEquals(operator.getId(), changed.getUpdateBy());

        // the open API's list answers numbers: the user's and its node chain's
        UserListQuery query = new UserListQuery();
        // The open-API query takes the node by num rather than id; with fullChildUser 1 it takes
        // in users below the node, and u1, now under B, has the chain root then B.
        query.setNodeId(root.getNum());
        query.setFullChildUser(1);
        query.setQuery("张三");
        List<UserDto> found = userService.getUserList(query);
        assertEquals(1, found.size());
        assertEquals(u1.getNum(), found.get(0).getId());
        assertEquals(Arrays.asList(root.getNum(), b.getNum()), found.get(0).getNodes().stream().map(StrIdAndNameDto::getId).collect(Collectors.toList()));
        // With fullChildUser 0 only users placed right at the root count, and none of them match
        // the query.
        query.setFullChildUser(0);
        assertTrue(userService.getUserList(query).isEmpty());
        assertEquals("张三丰", userService.getUserIdAndNameByUserIds(Collections.singleton(u1.getId())).get(u1.getId()));
        assertEquals(m3, userService.queryUserMap(Collections.singleton(u1.getId())).get(u1.getId()).getMobile());

        // asked from another business: no permission filter, the node still narrows
        CurrentUserInfo outsider = new CurrentUserInfo();
        outsider.setId(1L);
        outsider.setBizId(bizId + 1);
        outsider.setCorpId("wwother");
        // The login changes to a user of another business, and the query names this business
        // explicitly through setBizId.
        TestLogin.login(redisTemplate, prefix, outsider);
        UserListQuery across = new UserListQuery();
        across.setBizId(bizId);
        across.setNodeId(b.getNum());
        // Both users sit under B: u2 was added there and u1 was moved there; without a node, all
        // three of the business's users come back.
        assertEquals(new HashSet<>(Arrays.asList(u1.getNum(), u2.getNum())), userService.getUserList(across).stream().map(UserDto::getId).collect(Collectors.toSet()));
        across.setNodeId(null);
        assertEquals(3, userService.getUserList(across).size());
    }

    @Test
    void rolesAreReplacedAndDetailed() {
        User u = user("赵六", a, null);
        Role adviser = role("顾问"), teacher = role("老师");
        RoleNodeReqDto first = new RoleNodeReqDto();
        first.setRoleId(adviser.getId());
        first.setManageNodeIds(new HashSet<>(Arrays.asList(a.getId(), b.getId())));
        RoleNodeReqDto second = new RoleNodeReqDto();
        second.setRoleId(teacher.getId());
        UserRoleReqDto req = new UserRoleReqDto();
        req.setUserId(u.getId());
        req.setRoles(Arrays.asList(first, second));
        userService.setRoles(req);
        UserRole probe = new UserRole();
        probe.setUserId(u.getId());
        // The rows are kept per role and node: the adviser with two managed nodes gives two rows,
        // and the teacher with none gives one.
        assertEquals(3, userRoleMapper.select(probe).size());

        Map<Long, UserRoleRespDto> detail = userService.userRoleDetail(req).stream().collect(Collectors.toMap(UserRoleRespDto::getRoleId, r -> r));
        assertEquals(new HashSet<>(Arrays.asList(a.getId(), b.getId())), detail.get(adviser.getId()).getManageNodeIds());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), detail.get(adviser.getId()).getManageNodes().stream().map(n -> n.getName()).collect(Collectors.toSet()));
        // A role given no managed nodes reports null, not an empty set.
        assertNull(detail.get(teacher.getId()).getManageNodeIds());
        UserListReqDto byRole = new UserListReqDto();
        byRole.setRoleId(teacher.getId());
        List<UserRespDto> listed = userService.list(byRole);
        assertEquals(1, listed.size());
        // Listing by the teacher role finds the user, and roleNames still carries every role the
        // user holds.
        assertEquals(new HashSet<>(Arrays.asList("顾问", "老师")), listed.get(0).getRoleNames());

        // setRoles replaces the user's roles: after it, only the teacher row remains.
        req.setRoles(Collections.singletonList(second));
        userService.setRoles(req);
        assertEquals(Collections.singletonList(teacher.getId()), userRoleMapper.select(probe).stream().map(UserRole::getRoleId).collect(Collectors.toList()));
        // a role of another business is refused and the user's roles stay
        Role foreign = role("外来");
        foreign.setBizId(bizId + 1);
        roleMapper.updateByPrimaryKeySelective(foreign);
        first.setRoleId(foreign.getId());
        req.setRoles(Collections.singletonList(first));
        assertThrows(BusinessException.class, () -> userService.setRoles(req));
        // The refusal leaves the earlier single teacher row in place.
        assertEquals(1, userRoleMapper.select(probe).size());
    }

    @Test
    void accountsOpenWithinTheSeatCount() {
        User u1 = user("甲", a, null), u2 = user("乙", a, null), u3 = user("丙", b, null);
        OpenQyAccountReqDto open = new OpenQyAccountReqDto();
        open.setIds(Arrays.asList(operator.getId(), u1.getId(), u2.getId(), u3.getId()));
        // Four ids exceed the seat count of 3 set in setUp, so nothing is opened; two ids fit.
        assertThrows(IllegalArgumentException.class, () -> userService.openQyAccount(open));
        open.setIds(Arrays.asList(u1.getId(), u2.getId()));
        userService.openQyAccount(open);
        assertEquals(Arrays.asList(u1.getId(), u2.getId()), userService.queryBizAccount().getOpenAccounts());
        // The total is the business's seat count of 3, not the number of open accounts.
        assertEquals(3, userService.queryBizAccount().getOpenTotalCount());

        HandleQyAccountReqDto handle = new HandleQyAccountReqDto();
        // Type 1 opens more accounts on top of those already open: u3 with the operator would make
        // 4 of 3, while u3 alone makes 3.
        handle.setType(1);
        handle.setIds(Arrays.asList(u3.getId(), operator.getId()));
        assertThrows(IllegalArgumentException.class, () -> userService.handleQyAccount(handle));
        handle.setIds(Collections.singletonList(u3.getId()));
        userService.handleQyAccount(handle);
        // Type 2 closes the listed users, leaving u2 and u3 open.
        handle.setType(2);
        handle.setIds(Collections.singletonList(u1.getId()));
        userService.handleQyAccount(handle);
        assertEquals(0, userMapper.selectByPrimaryKey(u1.getId()).getIsOpen());
        assertEquals(Arrays.asList(u2.getId(), u3.getId()), userMapper.queryOpenUserIdList(bizId));
        // the users left out of the list are closed
        open.setIds(Collections.singletonList(operator.getId()));
        // Opening the operator alone leaves it as the only open account, and 1 is also what the
        // isOpen list filter returns.
        userService.openQyAccount(open);
        assertEquals(Collections.singletonList(operator.getId()), userMapper.queryOpenUserIdList(bizId));
        UserListReqDto openOnes = new UserListReqDto();
        openOnes.setIsOpen(1);
        assertEquals(1, userService.list(openOnes).size());
    }

    @Test
    void dismissedUserIsKeptMarkedAndACopyGoesOn() {
        User u = user("孙七", a, "sun-" + bizId);
        u.setEmail("sun@example.com");
        // The email is set after the insert because user() does not fill it, and the deleted-user
        // query reports it back.
        userMapper.updateByPrimaryKeySelective(u);
        UserDimissionReqDto req = new UserDimissionReqDto();
        req.setNum(u.getNum());
        req.setName("孙七(新)");
        userService.dimisson(req);

        User old = userMapper.selectByPrimaryKey(u.getId());
        assertEquals(1, old.getIsDeleted());
        // The old row keeps only a marked-up mobile of the form DEL$id$mobile, which frees the
        // plain mobile for the copy that goes on under the same num.
        assertEquals("DEL$" + u.getId() + "$" + u.getMobile(), old.getMobile());
        User copy = userMapper.selectUserbyNum(u.getNum());
        // Looking up by num finds the copy, a newer row with a higher id that carries the
        // request's name and the old user's mobile and WeChat Work id.
        assertTrue(copy.getId() > u.getId());
        assertEquals("孙七(新)", copy.getName());
        assertEquals(u.getMobile(), copy.getMobile());
        assertEquals(u.getWeworkUserId(), copy.getWeworkUserId());

        UserListQuery query = new UserListQuery();
        // A query with no text finds no deleted users; searching by name finds the old row with
        // its original mobile, email and identifier.
        assertTrue(userService.getDeletedUserList(query).isEmpty());
        query.setQuery("孙七");
        List<UserDto> deleted = userService.getDeletedUserList(query);
        assertEquals(1, deleted.size());
        assertEquals(u.getMobile(), deleted.get(0).getMobile());
        assertEquals("sun@example.com", deleted.get(0).getEmail());
        assertEquals(u.getIdentifier(), deleted.get(0).getIdentifier());
        // A deleted user's node chain starts with the fixed id DELETED rather than a node num.
        assertEquals("DELETED", deleted.get(0).getNodes().get(0).getId());
        UserDimissionReqDto unknown = new UserDimissionReqDto();
        unknown.setNum("nosuch" + bizId);
        assertThrows(BusinessException.class, () -> userService.dimisson(unknown));
    }

    @Test
    void weworkMembersBecomeUsers() {
        WeworkUser member = new WeworkUser();
        member.setBizId(bizId);
        member.setCorpId(corpId);
        member.setWeworkUserId("zhou-" + bizId);
        member.setName("周八");
        member.setMobile(mobile());
        // The member's main department is A1's department id (3), which the service maps to A1's
        // node.
        member.setMainDepartment(a1.getWeworkDepartmentId());
        User made = userService.insertUser(member, false);
        User row = userMapper.selectByPrimaryKey(made.getId());
        assertEquals(a1.getId(), row.getNodeId());
        assertEquals(0, row.getIsDeleted());
        assertEquals(0, row.getIsOpen());
        // A member-made user takes its WeChat Work user id as identifier.
        assertEquals(member.getWeworkUserId(), row.getIdentifier());
        assertEquals(member.getMobile(), row.getMobile());

        // the applicant's own member is opened; a member without a known department goes to the root
        WeworkUser boss = new WeworkUser();
        boss.setBizId(bizId);
        boss.setCorpId(corpId);
        boss.setWeworkUserId("boss-" + bizId);
        boss.setAuthUserId("boss");
        // Department 99 matches none of this business's nodes, so the user goes to the root;
        // authUserId equals the applicant set in setUp, so the account opens at once.
        boss.setMainDepartment(99);
        User bossUser = userMapper.selectByPrimaryKey(userService.insertUser(boss, false).getId());
        assertEquals(1, bossUser.getIsOpen());
        assertEquals(root.getId(), bossUser.getNodeId());

        // a deleted user comes back under the same member
        userMapper.softDelByWeworkUserIds(corpId, Collections.singleton(member.getWeworkUserId()));
        // After the soft delete, insertUser with true finds the same row by WeChat Work id,
        // returns its id and clears its deleted flag instead of inserting.
        assertEquals(made.getId(), userService.insertUser(member, true).getId());
        assertEquals(0, userMapper.selectByPrimaryKey(made.getId()).getIsDeleted());
        // a user stored by mobile alone takes the member's id
        User byMobile = user("吴九", b, null);
        member.setWeworkUserId("wu-" + bizId);
        member.setMobile(byMobile.getMobile());
        // The row stored by mobile with no WeChat Work id is matched through the member's mobile
        // and returned as is, and it takes on the member's id.
        assertEquals(byMobile.getId(), userService.insertUser(member, false).getId());
        assertEquals("wu-" + bizId, userMapper.selectByPrimaryKey(byMobile.getId()).getWeworkUserId());
    }

    @Test
    void withTheNetSchoolOpenUsersArePushedThere() {
        // The binding is opened for the main business at the configured URL and closed in finally,
        // so a failing assert still closes it for the other tests.
        AppBindings binding = NetSchoolBinding.open(appBindingsMapper, mainBizId, stubUrl);
        try {
            String m = mobile();
            // While the operator has no net-school user id, the add is refused; the assertion
            // below shows that no local row is left behind either.
            assertThrows(BusinessException.class, () -> add("网校甲", m, a));
            // the operator has no net-school account: nothing is kept
            assertNull(userMapper.selectUserByMobileAndCorpId(m, corpId));

            // The operator gets net-school user id 2, and a school with a random id and name is
            // put into the remote schools list for the request to pick.
            userMapper.updateNetSchoolUserIdById(2, operator.getId());
            int school = ThreadLocalRandom.current().nextInt(100_000, 900_000_000);
            NetSchoolBinding.put(restTemplate, stubUrl, "schools", "id", school, "orgName", "校区" + school);
            UserAddReqDto withSchool = new UserAddReqDto();
            withSchool.setName("网校甲");
            withSchool.setMobile(m);
            withSchool.setNodeId(a.getId());
            withSchool.setNetSchoolOrgIds(Collections.singletonList(school));
            userService.add(withSchool);
            User u = userMapper.selectUserByMobileAndCorpId(m, corpId);
            JsonNode pushed = NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", m);
            // The service pushes the new user to the remote users list, where it can be found by
            // mobile, and stores the remote id as netSchoolUserId.
            assertEquals(pushed.path("id").asInt(), u.getNetSchoolUserId());
            assertEquals("网校甲", pushed.path("nickname").asText());
            // the list shows each user's schools from the net school
            UserListReqDto list = new UserListReqDto();
            list.setNodeId(a.getId());
            // The list reads each user's schools back from the net school, so it shows the school
            // name put there above.
            assertEquals("校区" + school, userService.list(list).get(0).getNetSchoolSchoolInfos().get(0).getOrgName());

            UserModReqDto mod = new UserModReqDto();
            mod.setId(u.getId());
            mod.setName("网校乙");
            mod.setMobile(m);
            mod.setNodeId(a.getId());
            userService.mod(mod);
            // mod pushes the new name to the remote user as its nickname.
            assertEquals("网校乙", NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", m).path("nickname").asText());

            Role role = role("网校角色");
            // The local role is linked to net-school role 4242, and setRoles sends that id to the
            // remote user's roles.
            roleMapper.updateNetSchoolRoleIdById(4242, role.getId());
            RoleNodeReqDto rn = new RoleNodeReqDto();
            rn.setRoleId(role.getId());
            UserRoleReqDto req = new UserRoleReqDto();
            req.setUserId(u.getId());
            req.setRoles(Collections.singletonList(rn));
            userService.setRoles(req);
            assertEquals("4242", NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", m).path("roles").asText());

            mod.setEnable(0);
            // Disabling sets enabled to 0 locally and status to 0 on the remote user.
            userService.enableOrDisable(mod);
            assertEquals(0, userMapper.selectByPrimaryKey(u.getId()).getEnabled());
            assertEquals(0, NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", m).path("status").asInt());
        } finally {
            NetSchoolBinding.close(appBindingsMapper, binding);
        }
    }
}
