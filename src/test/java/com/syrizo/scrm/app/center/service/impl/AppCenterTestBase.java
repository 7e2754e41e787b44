/*
 * Base for the app-centre tests: before each test it inserts a new merchant, logs one of its users
 * in through TestLogin and Redis, and authenticates the admin staff member on a new mock request
 * bound to the thread. After each test it clears that request and LoginUtils, so no login carries
 * over. Helpers create packages and released apps through the service itself, open and close apps
 * as the merchant or as CS, and read bindings and the merchant's pkgIds back from the database.
 * The staff login depends on order: staffLogout must install the request first, because
 * authenticate is given that request's session.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.app.center.dto.req.AppAddReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppBindReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReleaseReqDto;
import com.syrizo.scrm.app.center.dto.req.AppTypeBaseDto;
import com.syrizo.scrm.app.center.service.AppCenterService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.app.mapper.AppMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.roc.service.StaffService;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A merchant of its own (type 1, status 1) with a logged-in user, and the CS back office's built-in staff member
 * logged in on the current request; apps are made through the app centre itself.
 */
public abstract class AppCenterTestBase {
    @Autowired protected AppCenterService appCenterService;
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected PackageMapper packageMapper;
    @Autowired protected AppMapper appMapper;
    @Autowired protected AppBindingsMapper bindingsMapper;
    @Autowired protected StaffService staffService;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    /**
     * prefix is the Redis key prefix that TestLogin writes under; stubUrl is the qyapi.api.url
     * base that stub() calls.
     */
    @Value("${spring.redis.key.prefix}") protected String prefix;
    @Value("${qyapi.api.url}") protected String stubUrl;

    /**
     * The first 12 hex digits of a random UUID, made once per test instance and put into names so
     * each test's rows can be found.
     */
    protected final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    protected BusinessCustomer biz;
    protected CurrentUserInfo user;

    @BeforeEach
    void merchantAndStaff() {
        // The merchant is inserted first because login copies its id, corp id and name into the
        // user.
        biz = merchant("biz-" + uid);
        user = login(biz);
        // The staff member logs in on the new session that staffLogout binds to this thread.
        staffService.authenticate("admin", "admin#1234", staffLogout());
        staffService.getUserInfo();
    }

    /** A request of a new session, which no staff member is logged in to; answers the session. */
    protected MockHttpSession staffLogout() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A random session id gives a session that no earlier staff login used.
        MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        // Binding the request to the current thread lets code that reads the current request see
        // this session.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        return session;
    }

    @AfterEach
    void logout() {
        // Both clears drop thread-bound login state, so the next test starts with no request and
        // no user.
        RequestContextHolder.resetRequestAttributes();
        LoginUtils.clear();
    }

    protected BusinessCustomer merchant(String name) {
        BusinessCustomer b = new BusinessCustomer();
        // The merchant takes a random suffix of its own, apart from uid, so each merchant gets
        // distinct corp id and num.
        String u = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        b.setCorpId("wwac" + u);
        b.setNum("n" + u);
        b.setName(name);
        b.setType(1);
        b.setStatus(1);
        // Expiry 30 days ahead: 86,400,000 ms is one day.
        b.setExpireDate(new Date(System.currentTimeMillis() + 86_400_000L * 30));
        b.setIsDeleted(0);
        // insertSelective fills in the generated id, which the helpers read through getId
        // afterwards.
        businessCustomerMapper.insertSelective(b);
        return b;
    }

    /** Logs a user of the merchant in (a fresh user id). */
    protected CurrentUserInfo login(BusinessCustomer b) {
        CurrentUserInfo u = new CurrentUserInfo();
        // A random id between 1,000,000 and Long.MAX_VALUE/2 gives a new user on each call.
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        u.setBizName(b.getName());
        TestLogin.login(redisTemplate, prefix, u);
        return u;
    }

    /** An app package of the given system (0 for none). */
    protected Long pkg(long systemId) {
        Package p = new Package();
        p.setName("pkg-" + uid);
        // isAppPkg 1 marks an app package; packages made in one test all share the name
        // "pkg-"+uid, so they are told apart by the returned id.
        p.setIsAppPkg(1);
        p.setSystemId(systemId);
        packageMapper.insertSelective(p);
        return p.getId();
    }

    /** A released app with the code, in a type of its own, linked to a new package. */
    protected App app(String code) {
        // Each app gets its own random type and a new package of system 0, with mode 1.
        AppTypeBaseDto type = new AppTypeBaseDto();
        type.setName("type-" + UUID.randomUUID());
        AppAddReqDto add = new AppAddReqDto();
        add.setName("app-" + UUID.randomUUID());
        add.setCode(code);
        add.setTypeId(appCenterService.appTypeAdd(type));
        add.setMode(1);
        add.setPkgId(pkg(0));
        appCenterService.appAddOrMod(add);
        App app = appByName(add.getName());
        AppReleaseReqDto release = new AppReleaseReqDto();
        release.setId(app.getNum());
        release.setRelease(1);
        appCenterService.appRelease(release);
        // The app is read again after the release so the returned row carries isRelease 1
        // alongside its id and num.
        return appByName(add.getName());
    }

    protected App appByName(String name) {
        App q = new App();
        q.setName(name);
        return appMapper.selectOne(q);
    }

    /** The merchant's binding of the app, deleted or not. */
    protected AppBindings binding(App app, BusinessCustomer b) {
        // Looks up by the app's and the merchant's database ids and gives null when there is no
        // binding row.
        return bindingsMapper.getExistsBinding(app.getId(), b.getId());
    }

    /** The logged-in merchant opens the app. */
    protected void bind(App app, String configJson) {
        AppBindBaseDto bind = new AppBindBaseDto();
        bind.setAppId(app.getNum());
        bind.setConfigJson(configJson);
        // appBind takes the app's num and opens it for the merchant whose user is logged in.
        appCenterService.appBind(bind);
    }

    /** CS opens (1) or closes (0) the app for the merchant. */
    protected void csBinding(App app, int isOpen, String configJson) {
        AppBindBaseDto one = new AppBindBaseDto();
        one.setAppId(app.getNum());
        one.setIsOpen(isOpen);
        one.setConfigJson(configJson);
        AppBindReqDto req = new AppBindReqDto();
        req.setCorpId(biz.getCorpId());
        // appBinding addresses the merchant by corpId and takes a list of apps; here it holds one
        // entry.
        req.setAppList(Collections.singletonList(one));
        // The second argument is the operator's name, which ends up as the binding's
        // bindingUserName.
        appCenterService.appBinding(req, "系统管理员");
    }

    protected String pkgIds(BusinessCustomer b) {
        // Reads the merchant again on each call, so it returns the value after the latest open or
        // close.
        return businessCustomerMapper.selectByPrimaryKey(b.getId()).getPkgIds();
    }

    /** GET on the stand-in HTTP server. */
    protected JSONObject stub(String pathAndQuery, Object... vars) {
        // RestTemplate fills the {name} placeholders from vars in order and the body is parsed as
        // a fastjson object.
        return JSON.parseObject(new RestTemplate().getForObject(stubUrl + pathAndQuery, String.class, vars));
    }
}
