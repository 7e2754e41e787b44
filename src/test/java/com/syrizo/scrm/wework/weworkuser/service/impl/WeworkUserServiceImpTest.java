/*
 * Integration tests for the member services against real mappers and a Redis login, with a random
 * bizId and corp id per test instance. setUp builds four departments, one organization node over
 * each of them (only the sales node has a region), the members Alice, Bob and Carol, a corp row
 * and an account tied to Alice. It then logs in with a role whose managed nodes are only the sales
 * node, which limits the list, statistics and chat search to Alice and Bob. Each test adds its own
 * rows (roles, VIP accounts, contact logs, decrypt mappings, chat configs) and checks the results
 * with the JUnit assertions.
 */
package com.syrizo.scrm.wework.weworkuser.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.service.ScrmWeworkUserService;
import com.syrizo.scrm.common.service.dto.OrgUserDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkUserId;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactChangeLog;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactNumLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactChangeLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactNumLogMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.dto.SearchWeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserBaseReq;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserListReq;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserRoleManageUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserRoleManageUserMapper;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalUserStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.StatisticResult;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkRoleDetailReqDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkRoleReqDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkUserListDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkUserReq;
import com.syrizo.scrm.wework.weworkuser.dto.response.DeptNameDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkRoleDetailRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserDetailRespDto;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The members of a corp (WeworkUserServiceImp, ScrmWeworkUserServiceImpl, AgentWeworkUserServiceImpl): a department
 * tree 总部 / 销售部 / 一组, 二组 with organization nodes over it; the logged-in user is member a and manages 销售部.
 */
@SpringBootTest(classes = Main.class)
class WeworkUserServiceImpTest {
    @Autowired WeworkUserService weworkUserService;
    @Autowired ScrmWeworkUserService scrmWeworkUserService;
    @Autowired AgentWeworkUserService agentWeworkUserService;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkDepartmentMapper departmentMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkCorpMapper weworkCorpMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired WeworkUserRoleManageUserMapper manageUserMapper;
    @Autowired WeworkContactChangeLogMapper changeLogMapper;
    @Autowired WeworkContactNumLogMapper numLogMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired AgentDecryptWeworkUserIdMapper decryptMapper;
    @Autowired WeworkUserChatConfigMapper chatConfigMapper;
    @Autowired WeworkConversationMapper conversationMapper;
    @Autowired VipWeworkAuthorizeAccountMapper vipMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * A random biz id in the range 1e9 to 9e9, so this run's rows stay apart from other data in
     * the shared database.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final String corpId = "wwu6" + uid();
    /**
     * The node for department 2, kept because the login role manages it and the org query looks it
     * up.
     */
    Organization sales;
    WeworkUser a, b, c;
    Long userId;

    static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    @BeforeEach
    void setUp() {
        // Department 1 is the root, 2 sits under 1, and 3 and 4 sit under 2.
        department(1, 0, "总部");
        department(2, 1, "销售部");
        department(3, 2, "一组");
        department(4, 2, "二组");
        // The root node has pid 0; every node points at its department through weworkDepartmentId,
        // and only the sales node has region 77.
        Organization root = org(0L, 1, null);
        sales = org(root.getId(), 2, 77L);
        org(sales.getId(), 3, null);
        org(sales.getId(), 4, null);
        // Alice sits in 3 and 4 with main department 3 and leads 4; Bob sits in 4 and leads none;
        // Carol sits only in 1, outside the sales subtree.
        a = member("Alice", 3, 4, 3, 4);
        b = member("Bob", 4, 0, 4);
        c = member("Carol", 1, 0, 1);
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        corp.setCorpName("示例公司");
        corp.setIsNewDkf(0);
        corp.setIsDeleted(0);
        weworkCorpMapper.insertSelective(corp);
        // This account is tied to Alice by her wework user id, so userId can be mapped to Alice,
        // and it is the querying user in listReq.
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName("alice");
        u.setWeworkUserId(a.getWeworkUserId());
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        userId = u.getId();
        // Only the managed node ids are set on the role; they are the scope that the list and
        // statistics queries apply.
        UserRoleRespDto role = new UserRoleRespDto();
        role.setManageNodeIds(Collections.singleton(sales.getId()));
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(userId);
        info.setBizId(bizId);
        info.setCorpId(corpId);
        info.setCurRole(role);
        TestLogin.login(redisTemplate, prefix, info);
    }

    void department(int id, int parent, String name) {
        WeworkDepartment d = new WeworkDepartment();
        d.setBizId(bizId);
        d.setCorpId(corpId);
        d.setDepartmentId(id);
        d.setParentId(parent);
        d.setName(name);
        d.setIsDeleted(0);
        departmentMapper.insertSelective(d);
    }

    Organization org(Long pid, int department, Long region) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setCorpId(corpId);
        o.setPid(pid);
        o.setNum("org" + uid());
        // Naming the node after its department id is why Alice's org name comes back as node3.
        o.setName("node" + department);
        o.setWeworkDepartmentId(department);
        o.setRegionInfoId(region);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    /** A member in the departments, leading the department leads (0 for none). */
    WeworkUser member(String name, int main, int leads, int... departments) {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        w.setNum("n" + uid());
        // The lowercased name plus uid keeps wework user ids unique across runs.
        w.setWeworkUserId(name.toLowerCase() + uid());
        w.setAuthUserId("auth" + uid());
        w.setName(name);
        w.setMainDepartment(main);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        // One department link per listed department; the leader flag is 1 only where the id equals
        // leads, and since department ids start at 1, a leads of 0 marks none.
        for (int d : departments) {
            WeworkDepartmentUser du = new WeworkDepartmentUser();
            du.setBizId(bizId);
            du.setCorpId(corpId);
            du.setWeworkUserId(w.getWeworkUserId());
            du.setDepartmentId(d);
            du.setIsLeaderInDept(d == leads ? 1 : 0);
            du.setIsDeleted(0);
            departmentUserMapper.insertSelective(du);
        }
        return w;
    }

    /**
     * Builds a role request for a single member by num; with no managed members the list is empty,
     * not null.
     */
    WeworkRoleReqDto role(WeworkUser who, int type, WeworkUser... manages) {
        WeworkRoleReqDto r = new WeworkRoleReqDto();
        r.setWeworkUserNums(Collections.singletonList(who.getNum()));
        r.setWeworkRoleType(type);
        r.setManageWeworkUserNums(Arrays.stream(manages).map(WeworkUser::getNum).collect(Collectors.toList()));
        return r;
    }

    WeworkRoleDetailRespDto roleDetail(WeworkUser who) {
        WeworkRoleDetailReqDto d = new WeworkRoleDetailReqDto();
        d.setWeworkUserNum(who.getNum());
        return weworkUserService.weworkRoleDetail(d);
    }

    /**
     * The querying user is Alice's account, and a fresh PageDto lets the test read the total count
     * that the list writes back.
     */
    WeworkUserReq listReq() {
        WeworkUserReq q = new WeworkUserReq();
        q.setBizId(bizId);
        q.setCorpId(corpId);
        q.setQueryUserId(userId);
        q.setPageDto(new PageDto());
        return q;
    }

    /**
     * The list puts the member's num in its weworkUserId field, as the lookups by getNum below
     * show; toMap would throw on a duplicate member.
     */
    static Map<String, WeworkUserListDto> byNum(List<WeworkUserListDto> list) {
        return list.stream().collect(Collectors.toMap(WeworkUserListDto::getWeworkUserId, x -> x));
    }

    @Test
    void personInChargeManagesMembersAndTheListShowsIt() {
        // Alice becomes a person in charge (type 3) managing Bob.
        weworkUserService.addOrModWeworkRole(role(a, 3, b));
        WeworkRoleDetailRespDto detail = roleDetail(a);
        assertEquals(3, detail.getWeworkRoleType());
        assertEquals(b.getNum(), detail.getWeworkUsers().get(0).getWeworkUserNum());
        assertEquals("Bob", detail.getWeworkUsers().get(0).getWeworkUserName());

        WeworkUserReq q = listReq();
        // With showNodes set, each row carries its organization paths, walked from the member's
        // department up to the root.
        q.setShowNodes(1);
        Map<String, WeworkUserListDto> list = byNum(weworkUserService.list(q));
        // Alice and Bob sit under the managed sales node through departments 3 and 4; Carol in
        // department 1 drops out.
        assertEquals(2, list.size(), "only the members of the managed 销售部");
        assertEquals(2, q.getPageDto().getCount());
        WeworkUserListDto la = list.get(a.getNum()), lb = list.get(b.getNum());
        assertEquals(3, la.getWeworkRoleType());
        assertEquals("负责人", la.getWeworkRoleTypeDesc());
        // Alice cannot pick herself for group sending, but she can pick Bob, whom she manages.
        assertEquals(0, la.getGroupSendIsCanSelected());
        assertEquals(1, lb.getGroupSendIsCanSelected(), "a manages b");
        assertEquals("node3", la.getOrgName());
        // Node3 has no region, so the region is taken from its parent, the sales node, which has
        // 77.
        assertEquals(77L, la.getRegionInfoId(), "the region of the nearest node above that has one");
        // Alice's path from department 3 reads 一组, 销售部, 总部; she has two paths because she sits in
        // two departments.
        assertEquals(Arrays.asList("一组", "销售部", "总部"),
                la.getNodes().stream().filter(p -> p.get(0).getId() == 3).findFirst().get().stream()
                        .map(n -> n.getName()).collect(Collectors.toList()));
        assertEquals(2, la.getNodes().size());

        q = listReq();
        // authControl 0 drops the managed scope, so all three members come back.
        q.setAuthControl(0);
        assertEquals(3, weworkUserService.list(q).size(), "without the management scope");
        VipWeworkAuthorizeAccount vip = new VipWeworkAuthorizeAccount();
        vip.setBizId(bizId);
        vip.setWeworkUserNum(c.getNum());
        vipMapper.insertSelective(vip);
        // vipType 1 keeps only members that have a VIP account row, here only Carol.
        q.setVipType(1);
        List<WeworkUserListDto> vips = weworkUserService.list(q);
        assertEquals(Collections.singletonList(c.getNum()), vips.stream().map(WeworkUserListDto::getWeworkUserId).collect(Collectors.toList()));
        assertTrue(vips.get(0).isVipUser());
        q = listReq();
        // containChildNode 0 looks only at department 2, where nobody sits directly; with 1,
        // departments 3 and 4 count too, which gives Alice and Bob.
        q.setWeworkDepartmentId(2);
        q.setContainChildNode(0);
        assertTrue(weworkUserService.list(q).isEmpty(), "no member sits in 销售部 itself");
        q.setContainChildNode(1);
        assertEquals(2, weworkUserService.list(q).size());

        // a becomes the admin: the members it managed are dropped, and every member can be picked
        weworkUserService.addOrModWeworkRole(role(a, 2));
        detail = roleDetail(a);
        assertEquals(2, detail.getWeworkRoleType());
        assertNull(detail.getWeworkUsers());
        WeworkUserRoleManageUser m = new WeworkUserRoleManageUser();
        m.setCorpId(corpId);
        assertTrue(manageUserMapper.select(m).stream().allMatch(x -> x.getIsDeleted() == 1));
        assertTrue(byNum(weworkUserService.list(listReq())).values().stream().allMatch(x -> x.getGroupSendIsCanSelected() == 1));
        // A type 3 role with an empty managed list is rejected.
        assertThrows(IllegalArgumentException.class, () -> weworkUserService.addOrModWeworkRole(role(b, 3)),
                "a person in charge needs members to manage");
    }

    @Test
    void detailGivesTheDepartmentPathsMainDepartmentFirst() {
        WeworkUserBaseReq req = new WeworkUserBaseReq();
        // The request field is named weworkUserId but takes the member num.
        req.setWeworkUserId(a.getNum());
        WeworkUserDetailRespDto d = weworkUserService.detail(req);
        assertEquals("Alice", d.getNickname());
        // Each department is given as its path from the root joined by "/", with the main
        // department 3 before 4.
        assertEquals(Arrays.asList("总部/销售部/一组", "总部/销售部/二组"), d.getDepts().stream().map(DeptNameDto::getDept).collect(Collectors.toList()));
        // Alice leads department 4, so the flag is 1.
        assertEquals(1, d.getIsLeaderInDept());
        assertEquals("示例公司", d.getExternalCorpName());

        // A member of another corp, found by num while the login is for this corp, gives null
        // rather than that member.
        WeworkUser other = new WeworkUser();
        other.setCorpId("wwother" + uid());
        other.setNum("n" + uid());
        other.setWeworkUserId("x");
        weworkUserMapper.insertSelective(other);
        req.setWeworkUserId(other.getNum());
        assertNull(weworkUserService.detail(req), "a member of another corp");

        // The names come back in the order of the nums asked for.
        assertEquals(Arrays.asList("Alice", "Bob"), weworkUserService.getWeworkUserNames(Arrays.asList(a.getNum(), b.getNum()))
                .stream().map(x -> x.getUserName()).collect(Collectors.toList()));
        assertEquals(b.getWeworkUserId(), weworkUserService.getWeworkUserIdMapByNums(Collections.singletonList(b.getNum())).get(b.getNum()));
        // Maps the account id to Alice through the wework user id shared by the account and the
        // member row.
        Map<Long, WeworkUserInfo> byUser = weworkUserService.queryWeworkUserByUserIds(corpId, Collections.singleton(userId));
        assertEquals(a.getNum(), byUser.get(userId).getNum());
    }

    /**
     * Midnight of the day offset from today, in the system time zone.
     */
    static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static List<Integer> counts(List<StatisticResult> list) {
        return list.stream().map(StatisticResult::getCount).collect(Collectors.toList());
    }

    @Test
    void externalUserStatisticsSumTheDailyLogsOfManagedMembers() {
        // Stat dates are stored as ISO yyyy-MM-dd strings, the same form LocalDate.toString gives.
        String yesterday = LocalDate.now().minusDays(1).toString();
        changeLog(a, yesterday, 3, 1);
        changeLog(b, yesterday, 2, 0);
        // Carol's large numbers show whether she is kept out of the sums, since she is not under
        // the managed node.
        changeLog(c, yesterday, 100, 100);
        numLog(a, yesterday, 10);
        numLog(b, yesterday, 5);
        // One contact added today by Alice; today's add count comes from these rows, not from the
        // daily logs.
        WeworkContactLog added = new WeworkContactLog();
        added.setCorpId(corpId);
        added.setWeworkUserNum(a.getNum());
        added.setContactId("wm" + uid());
        added.setAddTime(new Date());
        added.setIsDeleted(0);
        contactLogMapper.insertSelective(added);
        // Two live relations for Alice make up today's total.
        for (int i = 0; i < 2; i++) {
            WeworkContactRelation r = new WeworkContactRelation();
            r.setCorpId(corpId);
            r.setWeworkUserId(a.getWeworkUserId());
            r.setContactId("wm" + uid());
            r.setIsDeleted(0);
            relationMapper.insertSelective(r);
        }

        ExternalStatisticParams p = new ExternalStatisticParams();
        // From midnight two days ago to now, which gives three days in the lists.
        p.setStartTime(day(-2));
        p.setEndTime(new Date());
        ExternalUserStatisticDto s = weworkUserService.statisticExternalUser(p);
        assertEquals(Arrays.asList(LocalDate.now().minusDays(2).toString(), yesterday, LocalDate.now().toString()),
                s.getAddContactCountList().stream().map(StatisticResult::getDay).collect(Collectors.toList()));
        // Yesterday: adds 3 + 2 = 5 and deletes 1 + 0 = 1, leaving out Carol's 100; totals 10 + 5
        // = 15; today: 1 added from the contact log and a total of 2 from the relations.
        assertEquals(Arrays.asList(0, 5, 1), counts(s.getAddContactCountList()), "c is not managed; today is counted live");
        assertEquals(Arrays.asList(0, 1, 0), counts(s.getDelContactCountList()));
        assertEquals(Arrays.asList(0, 15, 2), counts(s.getTotalContactCountList()));

        // Filtering to Bob by num leaves only his 2 adds for yesterday.
        p.setWeworkUserIds(Collections.singletonList(b.getNum()));
        assertEquals(Arrays.asList(0, 2, 0), counts(weworkUserService.statisticExternalUser(p).getAddContactCountList()));
        p.setWeworkUserIds(Collections.singletonList(c.getNum()));
        // Asking for an unmanaged member gives an empty list, not a list of zeros.
        assertTrue(weworkUserService.statisticExternalUser(p).getAddContactCountList().isEmpty(), "outside the managed members");
        // A start time after the end time throws.
        p.setStartTime(new Date());
        p.setEndTime(day(-1));
        assertThrows(IllegalArgumentException.class, () -> weworkUserService.statisticExternalUser(p));
    }

    void changeLog(WeworkUser w, String day, int add, int del) {
        WeworkContactChangeLog l = new WeworkContactChangeLog();
        l.setBizId(bizId);
        l.setCorpId(corpId);
        l.setWeworkUserNum(w.getNum());
        l.setStatisticDate(day);
        l.setAddNum(add);
        l.setDelNum(del);
        changeLogMapper.insertSelective(l);
    }

    void numLog(WeworkUser w, String day, int total) {
        WeworkContactNumLog l = new WeworkContactNumLog();
        l.setBizId(bizId);
        l.setCorpId(corpId);
        l.setWeworkUserNum(w.getNum());
        l.setStatisticDate(day);
        l.setContactNum(total);
        numLogMapper.insertSelective(l);
    }

    @Test
    void initialRolesMakeTheApplicantAdminAndKeepRolesSet() {
        // The applicant is matched through Alice's auth user id on a business customer row of this
        // corp.
        BusinessCustomer bc = new BusinessCustomer();
        bc.setCorpId(corpId);
        bc.setApplyWeworkUserId(a.getAuthUserId());
        bc.setIsDeleted(0);
        businessCustomerMapper.insertSelective(bc);
        // Carol gets a role before the init, to show that init leaves a role already set.
        weworkUserService.addOrModWeworkRole(role(c, 3, b));

        // Alice, the applicant, becomes admin (2); Bob gets the default 1; Carol keeps 3.
        weworkUserService.initWeworkUserRole();
        assertEquals(2, weworkUserService.queryUserRole(corpId, a.getNum()));
        assertEquals(1, weworkUserService.queryUserRole(corpId, b.getNum()));
        assertEquals(3, weworkUserService.queryUserRole(corpId, c.getNum()), "a role already set stays");
    }

    @Test
    void membersOfAnOrganizationNodeAndByTheirPlainIds() {
        // The sales node counts the members of its sub-departments, which are Alice and Bob.
        List<OrgUserDto> orgs = scrmWeworkUserService.getOrgOfWeworkUser(Collections.singletonList(sales.getId()));
        assertEquals(1, orgs.size());
        assertEquals(sales.getId(), orgs.get(0).getDeptId());
        assertEquals(new HashSet<>(Arrays.asList(a.getNum(), b.getNum())),
                orgs.get(0).getMembers().stream().map(m -> m.getWeworkUserNum()).collect(Collectors.toSet()));

        // Maps Bob's stored wework user id to the plain id "plain-bob".
        AgentDecryptWeworkUserId d = new AgentDecryptWeworkUserId();
        d.setBizId(bizId);
        d.setCorpId(corpId);
        d.setEncryptUserId(b.getWeworkUserId());
        d.setDecryptUserId("plain-bob");
        decryptMapper.insertSelective(d);
        // The result is keyed by plain id; "plain-none" has no mapping and is left out.
        Map<String, WeworkUser> users = agentWeworkUserService.queryUserByWeworkUserIds(bizId, Arrays.asList("plain-bob", "plain-none"));
        assertEquals(Collections.singleton("plain-bob"), users.keySet());
        assertEquals(b.getNum(), users.get("plain-bob").getNum());
        // A null biz id gives an empty map.
        assertTrue(agentWeworkUserService.queryUserByWeworkUserIds(null, Collections.singleton("plain-bob")).isEmpty());
    }

    @Test
    void chatSearchListsManagedArchivedMembersWithChatsFirst() {
        // All three members have a chat config; only Bob has a conversation.
        for (WeworkUser w : Arrays.asList(a, b, c)) {
            WeworkUserChatConfig config = new WeworkUserChatConfig();
            config.setBizId(bizId);
            config.setCorpId(corpId);
            config.setWeworkUserId(w.getWeworkUserId());
            config.setIsDeleted(0);
            chatConfigMapper.insertSelective(config);
        }
        WeworkConversation conversation = new WeworkConversation();
        conversation.setBizId(bizId);
        conversation.setCorpId(corpId);
        conversation.setWeworkUserId(b.getWeworkUserId());
        conversation.setDigest("你好");
        conversation.setLastMsgTime(new Date());
        conversation.setIsDeleted(0);
        conversationMapper.insertSelective(conversation);

        // The request carries only a page, so the managed scope comes from the login.
        WeworkUserListReq req = new WeworkUserListReq();
        req.setPageDto(new PageDto());
        List<SearchWeworkUserDto> found = weworkUserService.searchWeworkUserList(req);
        // Bob, who has a conversation, comes before Alice; Carol is outside the managed node.
        assertEquals(Arrays.asList(b.getNum(), a.getNum()), found.stream().map(SearchWeworkUserDto::getWeworkUserId).collect(Collectors.toList()),
                "b has chatted; a's archive is open; c is not managed");
        assertEquals("你好", found.get(0).getDigest());
        assertEquals(1, req.getPageDto().getCount());
    }
}
