/*
 * Drives ScrmNetSchoolService in the Spring context against an HTTP stub server at qyapi.api.url.
 * Its /stub/netschool endpoints both serve the net school's data and record what the service sends
 * there. setUp inserts a fresh business, root organization and operator user under random ids,
 * logs the operator in, and binds the net school to the main business; tearDown deletes that
 * binding. Tests seed the stub through stubData, call the service, then check the stub with
 * NetSchoolBinding.find, the database through mappers, or the sync log through lastLog. Refusals
 * surface as BusinessException, except for getToken, login and the callback, whose refusals are
 * checked as ApiResult codes.
 */
package com.syrizo.scrm.system.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.dto.request.PayCertReq;
import cn.mirevo.pay.business.dto.request.PayConfigAddReq;
import cn.mirevo.pay.business.service.ScrmPayConfigService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.AES256Util;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.app.mapper.AppMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.netschool.entity.NetSchoolSyncLog;
import com.syrizo.scrm.dal.netschool.mapper.NetSchoolSyncLogMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.RoleMenu;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.RoleMenuMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.shop.entity.ShopSku;
import com.syrizo.scrm.dal.shop.mapper.ShopSkuMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.entity.PackageMenu;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMenuMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.system.dto.request.AddNetSchoolOrderReq;
import com.syrizo.scrm.system.dto.request.AddNetSchoolRefundOrderReq;
import com.syrizo.scrm.system.dto.request.ExamTypeReq;
import com.syrizo.scrm.system.dto.request.NetSchoolCourseListReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolGoodsCanBuyReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleModReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolSignTypeListReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserModReqDto;
import com.syrizo.scrm.system.dto.response.CourseResponse;
import com.syrizo.scrm.system.dto.response.ExamTypeDto;
import com.syrizo.scrm.system.dto.response.GetNetSchoolTokenResp;
import com.syrizo.scrm.system.dto.response.NetSchoolMenuRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUserDetailRespDto;
import com.syrizo.scrm.system.dto.response.SchoolListRespDto;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.system.utils.ResultCode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;

/** The partner net school: users, roles, tokens, orders and its own data, through the stand-in (ScrmNetSchoolServiceImpl, PackageServiceImpl). */
@SpringBootTest(classes = Main.class)
class ScrmNetSchoolServiceImplTest {
    /**
     * Shared Jackson mapper that turns ApiResult data, binding config and decrypted payloads into
     * trees for path lookups.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    @Autowired ScrmNetSchoolService netSchoolService;
    @Autowired UserMapper userMapper;
    @Autowired RoleMapper roleMapper;
    @Autowired RoleMenuMapper roleMenuMapper;
    @Autowired UserRoleMapper userRoleMapper;
    @Autowired PackageMenuMapper packageMenuMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired AppBindingsMapper appBindingsMapper;
    @Autowired AppMapper appMapper;
    @Autowired NetSchoolSyncLogMapper syncLogMapper;
    @Autowired ShopSkuMapper shopSkuMapper;
    @Autowired WeworkContactMapper weworkContactMapper;
    @Autowired ScrmPayConfigService payConfigService;
    @Autowired RestTemplate restTemplate;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Business whose binding NetSchoolBinding.open replaces on every setUp with one that points at
     * the stub server.
     */
    @Value("${main.biz.id}") Long mainBizId;
    /**
     * Base URL of the stub server. The binding's netSchoolDomain is this URL plus /netschool, and
     * seeding and inspection go to /stub/netschool under it.
     */
    @Value("${qyapi.api.url}") String stubUrl;
    /**
     * Key that AES256Util uses to seal and open the parameters, tokens and payloads these tests
     * exchange with the service.
     */
    @Value("${net.school.secret.key:}") String secret;
    /**
     * Format whose two %s slots take the Redis prefix and an external token. Filled in, it names
     * the Redis hash whose sessionId field is checked after login.
     */
    @Value("${spring.redis.externalRedisKey:%s:external:token:%s}") String externalKey;

    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    /**
     * Random number used as the id of seeded schools, menus, regions, exam types and courses, and
     * inside names. This keeps lookups on the shared stub from matching data left by earlier runs.
     */
    final int uid = ThreadLocalRandom.current().nextInt(100_000, 900_000_000);
    final String corpId = "wwns" + bizId;
    BusinessCustomer biz;
    Organization root;
    User operator;
    /**
     * Kept so that tearDown deletes exactly the binding row this test opened.
     */
    AppBindings binding;

    @BeforeEach
    void setUp() {
        // The business is stored with status 1, two package ids (bizId and bizId + 1, later filled
        // by packageMenu) and an expiry one day ahead. Its applyWeworkUserId "boss" matches the
        // user that the callback test expects to stay unsynced.
        biz = new BusinessCustomer();
        biz.setId(bizId);
        biz.setCorpId(corpId);
        biz.setName("网校商户" + bizId);
        biz.setStatus(1);
        biz.setApplyWeworkUserId("boss");
        biz.setPkgIds(bizId + "," + (bizId + 1));
        biz.setExpireDate(new Date(System.currentTimeMillis() + 86_400_000L));
        businessCustomerMapper.insertSelective(biz);
        root = new Organization();
        root.setBizId(bizId);
        root.setCorpId(corpId);
        root.setPid(0L);
        root.setName("总部");
        root.setIsDeleted(0);
        organizationMapper.insertSelective(root);
        // The operator's netSchoolUserId is 2, the same userId the tests send in requests and
        // sealed token parameters. A token request for userId 2 therefore resolves to this user.
        operator = user("管理员", UserServiceImplTest.mobile(), 2);
        login(operator);
        // Opened last, after the business and operator exist, so every service call in the test
        // finds a bound net school.
        binding = NetSchoolBinding.open(appBindingsMapper, mainBizId, stubUrl);
    }

    @AfterEach
    void tearDown() {
        // Deletes the row by its id. Older bindings that open marked as deleted stay marked.
        NetSchoolBinding.close(appBindingsMapper, binding);
    }

    /**
     * Stores an enabled, undeleted user under the root node. netSchoolUserId may be null for users
     * not yet in the net school, and mobile may also be null.
     */
    User user(String name, String mobile, Integer netSchoolUserId) {
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName(name);
        u.setMobile(mobile);
        u.setNodeId(root.getId());
        u.setNetSchoolUserId(netSchoolUserId);
        u.setEnabled(1);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return u;
    }

    /**
     * Replaces the current login with u under this business, so later calls that read the current
     * user act as u.
     */
    void login(User u) {
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(u.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
    }

    void stubData(String kind, Object... fieldsAndValues) {
        NetSchoolBinding.put(restTemplate, stubUrl, kind, fieldsAndValues);
    }

    /**
     * Takes the last element of what select returns as the newest log for this business and
     * action, or null when there is none.
     */
    NetSchoolSyncLog lastLog(String action) {
        NetSchoolSyncLog probe = new NetSchoolSyncLog();
        probe.setBizId(bizId);
        probe.setAction(action);
        return syncLogMapper.select(probe).stream().reduce((x, y) -> y).orElse(null);
    }

    /**
     * Adds a net school user on behalf of userId 2 and returns the id the service reports. orgs is
     * a string of school ids or null.
     */
    Integer addUser(String mobile, String nickname, String orgs) {
        NetSchoolUserAddReqDto add = new NetSchoolUserAddReqDto();
        add.setUserId(2);
        add.setMobile(mobile);
        add.setNickname(nickname);
        add.setOrgs(orgs);
        return netSchoolService.addUser(add, bizId);
    }

    @Test
    void usersAreKeptInTheNetSchool() {
        // Seeds school uid so that the user's orgs can point to it and the detail can resolve its
        // name.
        stubData("schools", "id", uid, "orgName", "校区" + uid);
        String m = UserServiceImplTest.mobile();
        Integer id = addUser(m, "甲", String.valueOf(uid));
        assertEquals(id, NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", m).path("id").asInt());
        // Adding the same mobile again returns the existing net school id instead of creating a
        // second user.
        assertEquals(id, addUser(m, "甲", null));

        NetSchoolUserModReqDto mod = new NetSchoolUserModReqDto();
        mod.setId(id);
        mod.setUserId(2);
        mod.setMobile(m);
        mod.setNickname("乙");
        mod.setOrgs(String.valueOf(uid));
        netSchoolService.modUser(mod, bizId);
        NetSchoolUserDetailRespDto detail = netSchoolService.userDetail(id, operator.getId(), bizId);
        assertEquals("乙", detail.getNickname());
        assertEquals("校区" + uid, detail.getOrgList().get(0).getOrgName());
        // The user list resolves orgs to school entries whose id is the seeded uid.
        assertEquals(uid, netSchoolService.getUserList(Collections.singletonList(id), operator.getId(), bizId).get(0).getOrgList().get(0).getId());

        // Status 0 disables the user, and userDetail reports that status back from the net school.
        netSchoolService.enableDisableUser(id, 0, operator.getId(), bizId);
        assertEquals(0, netSchoolService.userDetail(id, operator.getId(), bizId).getStatus());
        netSchoolService.deleteUser(id, bizId);
        assertNull(NetSchoolBinding.find(restTemplate, stubUrl, "users", "id", id));
        // Once deleted, the user is gone from the stub, and both the detail and a second delete
        // throw instead of returning null.
        assertThrows(BusinessException.class, () -> netSchoolService.userDetail(id, operator.getId(), bizId));
        assertThrows(BusinessException.class, () -> netSchoolService.deleteUser(id, bizId));
    }

    @Test
    void tokensEachWayAndTheLoginTheyGive() throws Exception {
        // Token for the current login; the URL returned ends with the same token.
        GetNetSchoolTokenResp mine = netSchoolService.getNetSchoolToken();
        assertTrue(mine.getUrl().endsWith(mine.getToken()));

        // the user's menus are its current role's, within the business's packages
        Role role = new Role();
        role.setBizId(bizId);
        role.setCorpId(corpId);
        role.setName("顾问");
        role.setIsDeleted(0);
        roleMapper.insertSelective(role);
        UserRole ur = new UserRole();
        ur.setBizId(bizId);
        ur.setCorpId(corpId);
        ur.setUserId(operator.getId());
        ur.setRoleId(role.getId());
        ur.setManageNodeId(root.getId());
        ur.setIsDeleted(0);
        userRoleMapper.insertSelective(ur);
        // The role is given menus m1, m2 and m3, and the two packages give m1, m2 and m2, m4. The
        // expected set is therefore the overlap: m1 and m2. m3 is in no package, and m4 is in no
        // role. Each code carries bizId as a suffix so runs stay apart.
        for (String code : Arrays.asList("m1", "m2", "m3")) {
            RoleMenu rm = new RoleMenu();
            rm.setBizId(bizId);
            rm.setRoleId(role.getId());
            rm.setMenuCode(code + bizId);
            roleMenuMapper.insertSelective(rm);
        }
        packageMenu(bizId, "m1", "m2");
        packageMenu(bizId + 1, "m2", "m4");

        // The net school requests a token with sealed JSON holding bizId and its own user id 2,
        // which maps to the operator.
        String param = AES256Util.encode("{\"bizId\":" + bizId + ",\"userId\":2}", secret);
        ApiResult got = netSchoolService.getToken(param);
        assertEquals(200, got.getCode());
        String token = JSON.valueToTree(got.getData()).path("token").asText();
        // The token is stored on the user row, and a second request returns the same token, not a
        // new one.
        assertEquals(token, userMapper.selectByPrimaryKey(operator.getId()).getScrmToken());
        assertEquals(token, JSON.valueToTree(netSchoolService.getToken(param).getData()).path("token").asText());

        // a new session: the user is cached under it
        LoginUtils.clear();
        // A fresh random session id lets the test check that login ties the external token to this
        // exact session.
        MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());
        assertEquals(200, netSchoolService.login(session, token).getCode());
        assertEquals(operator.getId(), LoginUtils.getLoginAccountId());
        CurrentUserInfo cached = (CurrentUserInfo) redisTemplate.opsForValue().get(LoginUtils.getUserInfoKey(prefix, operator.getId()));
        // Only m1 and m2 are cached, as the role-package overlap above requires. The role comes
        // from the user-role row, and the node ids come from its manageNodeId.
        assertEquals(new HashSet<>(Arrays.asList("m1" + bizId, "m2" + bizId)), cached.getMenuCodes());
        assertEquals("顾问", cached.getCurRole().getRoleName());
        assertEquals(Collections.singletonList(root.getId()), cached.getNodeIds());
        assertEquals(biz.getName(), cached.getBizName());
        String external = LoginUtils.getExternalToken();
        // externalKey, filled with the prefix and the new external token, names a hash whose
        // sessionId is the session just used.
        assertEquals(session.getId(), redisTemplate.opsForHash().get(String.format(externalKey, prefix, external), "sessionId"));

        // Refusals in order: a string that is not sealed gives PARAMS_NOT_VALID. Net school user
        // uid, which matches no row, gives USER_NOT_EXIST. bizId + 1 has no business. After the
        // operator is disabled, the same valid param gives USER_DISABLED.
        assertEquals(ResultCode.PARAMS_NOT_VALID.getValue(), netSchoolService.getToken("not-sealed").getCode());
        assertEquals(ResultCode.USER_NOT_EXIST.getValue(),
                netSchoolService.getToken(AES256Util.encode("{\"bizId\":" + bizId + ",\"userId\":" + uid + "}", secret)).getCode());
        assertEquals(ResultCode.BIZ_NOT_EXIST.getValue(),
                netSchoolService.getToken(AES256Util.encode("{\"bizId\":" + (bizId + 1) + ",\"userId\":2}", secret)).getCode());
        operator.setEnabled(0);
        userMapper.updateByPrimaryKeySelective(operator);
        assertEquals(ResultCode.USER_DISABLED.getValue(), netSchoolService.getToken(param).getCode());
        // Sealed strings not issued as login tokens, whether with two or three
        // underscore-separated parts, are refused with TOKEN_NOT_VALID.
        assertEquals(ResultCode.TOKEN_NOT_VALID.getValue(), netSchoolService.login(session, AES256Util.encode(bizId + "_1", secret)).getCode());
        assertEquals(ResultCode.TOKEN_NOT_VALID.getValue(),
                netSchoolService.login(session, AES256Util.encode(bizId + "_" + operator.getId() + "_1", secret)).getCode());
    }

    /**
     * Links each code, with bizId as a suffix as in the role menus, to the given package id.
     */
    void packageMenu(long packageId, String... codes) {
        for (String code : codes) {
            PackageMenu pm = new PackageMenu();
            pm.setPackageId(packageId);
            pm.setMenuCode(code + bizId);
            packageMenuMapper.insertSelective(pm);
        }
    }

    @Test
    void ordersRefundsAndWhatCanBeBought() {
        // Fixed-width parts of 6, 2, 8 and 4 digits. For uid 123456 that is 000001, 01, 00123456
        // and 0003, giving the 20-character "00000101001234560003". The 8-digit part is uid %
        // 100_000_000, the same number later sent as the order's shopId.
        String productId = String.format("%06d%02d%08d%04d", 1, 1, uid % 100_000_000, 3);
        ShopSku sku = new ShopSku();
        sku.setBizId(bizId);
        sku.setProductId(productId);
        // With source 3, the buy check follows this mobile's orders: 1 before ordering, 2 while
        // the order stands, and 1 again after the refund.
        sku.setSource(3);
        sku.setIsDeleted(0);
        shopSkuMapper.insertSelective(sku);
        String m = UserServiceImplTest.mobile();
        NetSchoolGoodsCanBuyReqDto canBuy = new NetSchoolGoodsCanBuyReqDto();
        canBuy.setMobile(m);
        canBuy.setSkuNo(productId);
        assertEquals(1, netSchoolService.goodsIsCanBuy(canBuy).getIsCanBuy());

        // The corp's default pay group key is expected to reach the net school with the order,
        // where the stub records it as payGroupKey.
        payConfigService.setDefaultGroupKey(corpId, "group-" + bizId);
        AddNetSchoolOrderReq order = new AddNetSchoolOrderReq();
        order.setOrderNo("NS" + bizId);
        order.setMobile(m);
        order.setShopId((long) (uid % 100_000_000));
        order.setPayStatus(1);
        // shopId equals the middle part of productId, which matches this order to the sku. A
        // successful push logs status 1.
        netSchoolService.addNetSchoolOrder(bizId, order, null);
        assertEquals("group-" + bizId, NetSchoolBinding.find(restTemplate, stubUrl, "orders", "scrm_order_number", order.getOrderNo()).path("payGroupKey").asText());
        assertEquals(1, lastLog("addOrder").getStatus());
        assertEquals(2, netSchoolService.goodsIsCanBuy(canBuy).getIsCanBuy());

        // a second order of the number is refused: the log keeps the net school's answer
        assertThrows(BusinessException.class, () -> netSchoolService.addNetSchoolOrder(bizId, order, null));
        // The refused duplicate is logged with status 2, the stub's HTTP 400 as errorCode, and
        // failCount 1.
        NetSchoolSyncLog failed = lastLog("addOrder");
        assertEquals(2, failed.getStatus());
        assertEquals(400, failed.getErrorCode());
        assertEquals(1, failed.getFailCount());

        AddNetSchoolRefundOrderReq refund = new AddNetSchoolRefundOrderReq();
        refund.setOrderNo("NS-none" + bizId);
        // A refund for an unknown order number throws and logs the stub's 404. The real order
        // number then succeeds and makes the sku buyable again.
        assertThrows(BusinessException.class, () -> netSchoolService.addNetSchoolRefundOrder(bizId, refund, null));
        assertEquals(404, lastLog("addRefundOrder").getErrorCode());
        refund.setOrderNo(order.getOrderNo());
        netSchoolService.addNetSchoolRefundOrder(bizId, refund, null);
        assertEquals(1, lastLog("addRefundOrder").getStatus());
        assertEquals(1, netSchoolService.goodsIsCanBuy(canBuy).getIsCanBuy());

        // With source changed to 1, the sku counts as buyable (1) even without a mobile. An
        // unknown sku number throws.
        sku.setSource(1);
        shopSkuMapper.updateByPrimaryKeySelective(sku);
        NetSchoolGoodsCanBuyReqDto other = new NetSchoolGoodsCanBuyReqDto();
        other.setSkuNo(productId);
        assertEquals(1, netSchoolService.goodsIsCanBuy(other).getIsCanBuy());
        other.setSkuNo("none" + bizId);
        assertThrows(BusinessException.class, () -> netSchoolService.goodsIsCanBuy(other));
    }

    @Test
    void callbackOpensTheBindingAndSyncsUsersAndRoles() throws Exception {
        // The app row may remain from earlier runs. It is created only when missing and given a
        // package id only when it has none, so the callback always finds an app to bind.
        App app = appMapper.selectByCode(NetSchoolBinding.CODE);
        if (app == null) {
            app = new App();
            app.setCode(NetSchoolBinding.CODE);
            app.setNum("app-" + bizId);
            app.setName("网校");
            app.setIsDeleted(0);
            appMapper.insertSelective(app);
        }
        if (app.getPkgId() == null) {
            app.setPkgId(bizId + 2);
            appMapper.updateByPrimaryKeySelective(app);
        }
        // Three users without net school ids: a teacher, the boss whose weworkUserId equals the
        // business's applyWeworkUserId, and one without a mobile. Only the teacher is expected to
        // get a net school id.
        User teacher = user("老师", UserServiceImplTest.mobile(), null);
        User boss = user("老板", UserServiceImplTest.mobile(), null);
        boss.setWeworkUserId("boss");
        userMapper.updateByPrimaryKeySelective(boss);
        User noMobile = user("无号", null, null);
        Role role = new Role();
        role.setBizId(bizId);
        role.setCorpId(corpId);
        role.setName("网校同步" + bizId);
        // The type-2 role is the one the sync is expected to create in the net school.
        role.setType(2);
        role.setIsDeleted(0);
        roleMapper.insertSelective(role);

        // Callback payload: bizId, a domain on the stub, partner p9, and openNetSchool 1, sealed
        // with the secret.
        String param = AES256Util.encode("{\"bizId\":" + bizId + ",\"netSchoolDomain\":\"" + stubUrl
                + "/netschool\",\"partnerId\":\"p9\",\"openNetSchool\":1}", secret);
        assertEquals(200, netSchoolService.netSchoolCallback(param).getCode());
        // The business now has its own open binding, whose config stores the partner as
        // netSchoolPartnerId.
        AppBindings opened = appBindingsMapper.getExistsBinding(app.getId(), bizId);
        assertEquals(1, opened.getIsOpen());
        assertEquals("p9", JSON.readTree(opened.getConfigJson()).path("netSchoolPartnerId").asText());

        // The sync continues after the callback returns. The test polls every 100 ms, for up to 5
        // seconds, until the role has a net school id, then checks the users and the role.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline && roleMapper.selectByPrimaryKey(role.getId()).getNetSchoolRoleId() == null) {
            Thread.sleep(100);
        }
        Integer teacherId = userMapper.selectByPrimaryKey(teacher.getId()).getNetSchoolUserId();
        assertEquals(teacherId, NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", teacher.getMobile()).path("id").asInt());
        assertNull(userMapper.selectByPrimaryKey(boss.getId()).getNetSchoolUserId());
        assertNull(userMapper.selectByPrimaryKey(noMobile.getId()).getNetSchoolUserId());
        Integer roleId = roleMapper.selectByPrimaryKey(role.getId()).getNetSchoolRoleId();
        assertEquals(role.getName(), NetSchoolBinding.find(restTemplate, stubUrl, "roles", "id", roleId).path("roleName").asText());

        // Callback refusals: a blank param gives PARAMS_NOT_EXIST, and an unknown business gives
        // BIZ_NOT_EXIST. The same valid param gives BIZ_DISABLED once the business status is 2.
        assertEquals(ResultCode.PARAMS_NOT_EXIST.getValue(), netSchoolService.netSchoolCallback(" ").getCode());
        assertEquals(ResultCode.BIZ_NOT_EXIST.getValue(),
                netSchoolService.netSchoolCallback(AES256Util.encode("{\"bizId\":" + (bizId + 1) + "}", secret)).getCode());
        biz.setStatus(2);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        assertEquals(ResultCode.BIZ_DISABLED.getValue(), netSchoolService.netSchoolCallback(param).getCode());
    }

    @Test
    void rolesAndTheMenusTheyGive() {
        // Three menus: m2 has pid m1, and m3 is a second top-level menu.
        int m1 = uid, m2 = uid + 1, m3 = uid + 2;
        stubData("menus", "id", m1, "menuName", "教务", "menuUrl", "/edu" + m1, "pid", 0);
        stubData("menus", "id", m2, "menuName", "排课", "menuUrl", "/edu/plan" + m2, "pid", m1);
        stubData("menus", "id", m3, "menuName", "财务", "menuUrl", "/fin" + m3, "pid", 0);
        NetSchoolRoleAddReqDto add = new NetSchoolRoleAddReqDto();
        add.setRoleName("教务" + uid);
        add.setUserId(2);
        // addRole returns the net school role id, and the stub records it under this bizId.
        Integer roleId = netSchoolService.addRole(add, bizId);
        assertEquals(bizId, NetSchoolBinding.find(restTemplate, stubUrl, "roles", "id", roleId).path("bizId").asLong());

        NetSchoolRoleModReqDto mod = new NetSchoolRoleModReqDto();
        mod.setRoleName("教务主管" + uid);
        mod.setUserId(2);
        netSchoolService.modRole(mod, roleId, bizId);
        // Menus m1 and m2 are set by their ids as strings. roleDetail reports menuIds as one
        // string in which m2 appears between slashes.
        netSchoolService.setRoleMenu(roleId, operator.getId(), new HashSet<>(Arrays.asList(String.valueOf(m1), String.valueOf(m2))), bizId);
        assertEquals("教务主管" + uid, netSchoolService.roleDetail(roleId, 2, bizId).getRoleName());
        assertTrue(netSchoolService.roleDetail(roleId, 2, bizId).getMenuIds().contains("/" + m2 + "/"));

        // a user with that role sees its menus' urls
        String m = UserServiceImplTest.mobile();
        Integer userId = addUser(m, "教务员", null);
        // The net school user gets the role, and a scrm user holding that net school id logs in.
        // Its menu urls are expected to be m1's then m2's, without m3's.
        netSchoolService.setUserRole(userId, operator.getId(), String.valueOf(roleId), bizId);
        login(user("教务员", m, userId));
        List<String> urls = netSchoolService.getUserNetSchoolMenuUrls();
        assertEquals(Arrays.asList("/edu" + m1, "/edu/plan" + m2), urls);

        // permissionMenus nests m2 under m1 according to pid.
        NetSchoolMenuRespDto edu = netSchoolService.permissionMenus(operator.getId(), bizId).stream()
                .filter(x -> x.getId() == m1).findFirst().get();
        assertEquals(m2, edu.getChildren().get(0).getId());
        // After deleting the role, its detail throws.
        netSchoolService.deleteRole(roleId, 2, bizId);
        assertThrows(BusinessException.class, () -> netSchoolService.roleDetail(roleId, 2, bizId));
    }

    @Test
    void theSchoolsOwnDataIsReadThrough() {
        int school = uid, province = uid + 1, city = uid + 2;
        // Province at the top, a city under it, and school uid in that city.
        stubData("regions", "id", province, "orgName", "省" + uid, "pid", 0);
        stubData("regions", "id", city, "orgName", "市" + uid, "pid", province);
        stubData("schools", "id", school, "orgName", "一校" + uid, "regionId", city);
        SchoolListRespDto schools = netSchoolService.getSchoolList("一校" + uid);
        assertEquals(1, schools.getTotal());
        assertEquals(school, schools.getData().get(0).getId());
        assertEquals("一校" + uid, netSchoolService.schoolSimpleInfo(bizId, Collections.singleton((long) school)).getData().get(0).getOrgName());
        // The region list nests the city under the province. The region looked up for a school is
        // the city, with the school id attached.
        SchoolRegionDto top = netSchoolService.getRegionList().stream().filter(r -> r.getId() == province).findFirst().get();
        assertEquals(city, top.getChild().get(0).getId());
        SchoolRegionDto ofSchool = netSchoolService.getSchoolRegionBySchoolIds(Collections.singletonList((long) school), bizId).get(0);
        assertEquals(city, ofSchool.getId());
        assertEquals(school, ofSchool.getSchoolId());

        // Two exam types share parent uid + 9. Asking by that parent returns both, and asking by
        // id uid + 1 returns only the second.
        stubData("examTypes", "id", uid, "examTypeName", "教资" + uid, "pid", uid + 9);
        stubData("examTypes", "id", uid + 1, "examTypeName", "会计" + uid, "pid", uid + 9);
        ExamTypeReq exam = new ExamTypeReq();
        exam.setBizId(bizId);
        exam.setExamType((long) uid + 9);
        assertEquals(2, netSchoolService.getExamTypeList(exam).size());
        List<ExamTypeDto> byId = netSchoolService.getExamTypeByIds(bizId, Collections.singletonList((long) uid + 1));
        assertEquals("会计" + uid, byId.get(0).getExamTypeName());

        stubData("signTypes", "id", uid, "name", "面授" + uid);
        // Sign types come back from the stub unfiltered, so the list must contain the seeded id.
        assertTrue(netSchoolService.getSignTypeList(new NetSchoolSignTypeListReqDto()).stream().anyMatch(s -> s.getId() == uid));

        // course prices come in yuan and go on in fen; the page carries the total
        stubData("courses", "id", uid, "title", "课程" + uid + "-1", "price", 12);
        // Both titles start with the filter "课程" + uid. Page 2 of size 1 holds only the second
        // course, whose 3 yuan becomes 300 fen and underlined 5 becomes 500. The total of 2 is
        // written back to the request's page object.
        stubData("courses", "id", uid + 1, "title", "课程" + uid + "-2", "price", 3, "underlinedPrice", 5);
        NetSchoolCourseListReqDto courses = new NetSchoolCourseListReqDto();
        courses.setTitle("课程" + uid);
        courses.setPageDto(new PageDto());
        courses.getPageDto().setPageNum(2);
        courses.getPageDto().setPageSize(1);
        List<CourseResponse.CourseData.Course> page = netSchoolService.getNetSchoolCourseList(courses);
        assertEquals(1, page.size());
        assertEquals(300L, page.get(0).getPrice());
        assertEquals(500L, page.get(0).getUnderlinedPrice());
        assertEquals(2, courses.getPageDto().getCount());
    }

    @Test
    void whatIsPushedToTheNetSchool() throws Exception {
        // The unionId push for net school user "nsu" + uid reaches the stub and is logged with
        // status 1.
        netSchoolService.updateNetSchoolUserUnionId(bizId, "nsu" + uid, "union" + uid, null);
        assertEquals("nsu" + uid, NetSchoolBinding.find(restTemplate, stubUrl, "unionIds", "unionId", "union" + uid).path("userId").asText());
        assertEquals(1, lastLog("updateUnionId").getStatus());

        String m = UserServiceImplTest.mobile();
        // The unbind request carries the mobile and this bizId to the net school.
        netSchoolService.unbindUserBiz(bizId, m);
        assertEquals(bizId, NetSchoolBinding.find(restTemplate, stubUrl, "unbinds", "mobile", m).path("bizId").asLong());

        // A contact with a customer number and unionid lets getLearningParams return sealed JSON
        // holding that unionId. An unknown customer number gives null.
        WeworkContact contact = new WeworkContact();
        contact.setBizId(bizId);
        contact.setCustomerNum("cn" + uid);
        contact.setUnionid("union" + uid);
        contact.setIsDeleted(0);
        weworkContactMapper.insertSelective(contact);
        JsonNode learn = JSON.readTree(AES256Util.decode(netSchoolService.getLearningParams("cn" + uid, bizId), secret));
        assertEquals("union" + uid, learn.path("unionId").asText());
        assertNull(netSchoolService.getLearningParams("none" + uid, bizId));

        // Pay config of channel type 2 with three certificates. The payload sent is expected to
        // carry pay_type 4, the secret as private_key, and the key pem's name as rsa_file.
        PayConfigAddReq pay = new PayConfigAddReq();
        pay.setPayChannelType(2);
        pay.setMchId("mch" + uid);
        pay.setAppId("wxapp");
        pay.setSecret("key" + uid);
        pay.setPayCerts(Arrays.asList(cert("apiclient_cert.p12"), cert("apiclient_cert.pem"), cert("apiclient_key.pem")));
        netSchoolService.syncPayConfig(pay);
        JsonNode sent = null;
        // The stub keeps accounts from every run, so each one's params are decrypted and the one
        // with this run's mch_id is kept.
        for (JsonNode account : NetSchoolBinding.stub(restTemplate, stubUrl, "payAccounts")) {
            JsonNode params = JSON.readTree(AES256Util.decode(account.path("params").asText(), secret));
            if (params.path("mch_id").asText().equals("mch" + uid)) {
                sent = params;
            }
        }
        assertNotNull(sent);
        assertEquals(4, sent.path("pay_type").asInt());
        assertEquals("key" + uid, sent.path("private_key").asText());
        assertEquals("apiclient_key.pem", sent.path("rsa_file").asText());
    }

    /**
     * Certificate whose base64 content is just its file name; only the names are checked.
     */
    static PayCertReq cert(String name) {
        PayCertReq cert = new PayCertReq();
        cert.setCertName(name);
        cert.setCertBase64(name);
        return cert;
    }

    @Test
    void aClosedNetSchoolIsLeftAlone() {
        // The binding is removed before any call, so the main business has no bound net school
        // during this test.
        NetSchoolBinding.close(appBindingsMapper, binding);
        String m = UserServiceImplTest.mobile();
        // Without a binding, addUser returns null and sends nothing. Lists come back empty, and
        // schoolSimpleInfo gives null. getNetSchoolToken still throws. The order is skipped
        // without writing any sync log.
        assertNull(addUser(m, "无网校", null));
        assertNull(NetSchoolBinding.find(restTemplate, stubUrl, "users", "mobile", m));
        assertTrue(netSchoolService.getUserList(Collections.singletonList(2), operator.getId(), bizId).isEmpty());
        assertNull(netSchoolService.schoolSimpleInfo(bizId, Collections.singleton(1L)));
        assertTrue(netSchoolService.permissionMenus(operator.getId(), bizId).isEmpty());
        assertThrows(BusinessException.class, () -> netSchoolService.getNetSchoolToken());
        AddNetSchoolOrderReq order = new AddNetSchoolOrderReq();
        order.setOrderNo("NS-closed" + bizId);
        netSchoolService.addNetSchoolOrder(bizId, order, null);
        assertNull(lastLog("addOrder"));
    }
}
