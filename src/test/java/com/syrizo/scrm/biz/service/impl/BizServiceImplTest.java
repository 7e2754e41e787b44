/*
 * Spring Boot tests for BizService, the back-office operations on merchants, run against the
 * database, a stub HTTP server and a Kafka topic. Each test makes its own merchants, named with
 * uid, so name filters see only them. It sets state directly through mappers and then calls the
 * service. The private helpers edit a merchant, insert users and bindings, and read sync-task
 * messages. staffLogout() shows that the staff operations refuse when no staff member is logged
 * in.
 */
package com.syrizo.scrm.biz.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.ad.common.service.AdConfigInitService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.app.center.dto.req.AppAddReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppBindReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewReqDto;
import com.syrizo.scrm.app.center.service.impl.AppCenterTestBase;
import com.syrizo.scrm.biz.dto.request.BizEditReqDto;
import com.syrizo.scrm.biz.dto.request.BizReqDto;
import com.syrizo.scrm.biz.dto.request.BizUnableReqDto;
import com.syrizo.scrm.biz.dto.request.PartnerReqDto;
import com.syrizo.scrm.biz.dto.response.BizCustomerRespDto;
import com.syrizo.scrm.biz.dto.response.PartnerInfoRespDto;
import com.syrizo.scrm.biz.service.BizService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppReviewMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import com.syrizo.scrm.dal.synctask.entity.SyncTask;
import com.syrizo.scrm.dal.synctask.mapper.SyncTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskStatus;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** The CS back office's merchant jobs: list, edit, expiry, customized app, partner account and net-school region. */
@SpringBootTest(classes = Main.class)
class BizServiceImplTest extends AppCenterTestBase {
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86_400_000L;

    @Autowired BizService bizService;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired SyncTaskMapper syncTaskMapper;
    @Autowired SyncTaskService syncTaskService;
    @Autowired PartnerInfoMapper partnerInfoMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired AppReviewMapper reviewMapper;
    @Autowired AdConfigInitService adConfigInitService;
    /**
     * The suite id that marks a token row as the customized app, so the list can report its
     * config.
     */
    @Value("${qyapi.customized.id}") String customizedId;
    /**
     * editBiz is expected to give a merchant this seat count.
     */
    @Value("${scrm.biz.numCount}") Integer defaultNumCount;
    @Value("${kafka.topic.sync_task}") String syncTaskTopic;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${main.biz.id}") Long mainBizId;

    @Test
    void listShowsAppsSmsConfigAndCustomizedApp() {
        // later is created before sooner, so the order asserted below comes from sorting, not from
        // insertion.
        BusinessCustomer later = merchant("list-" + uid + "-b");
        BusinessCustomer sooner = merchant("list-" + uid + "-a");
        BusinessCustomer other = merchant("list-" + uid + "-c");
        // Only sooner gets an expire date, a day ahead; it sorts before later in ascending order
        // and after it in descending order.
        setExpire(sooner, new Date(System.currentTimeMillis() + DAY));
        App demo = app("demo");
        App sms = app("sms");
        bindRow(sooner, demo, "demo", null);
        // The sms binding's config JSON supplies the price 7 and the two signatures that the list
        // reports.
        bindRow(sooner, sms, "sms", "{\"unitPrice\":7,\"signature\":[\"S1\",\"S2\"]}");
        CorpCustomizedToken token = new CorpCustomizedToken();
        token.setBizId(sooner.getId());
        token.setCorpId(sooner.getCorpId());
        token.setNum("cz" + uid);
        token.setSuiteId(customizedId);
        token.setIsAuth(1);
        token.setDevStatus(1);
        tokenMapper.insertSelective(token);
        // Status 2 keeps other out of the status-1 list until the filter changes below.
        updateStatus(other, 2);

        BizReqDto req = new BizReqDto();
        req.setName("list-" + uid);
        req.setStatus(1);
        req.setSortField("expireDate");
        req.setSortMode("asc");
        req.setPageDto(new PageDto());
        List<BizCustomerRespDto> list = bizService.getBizList(req);
        assertEquals(Arrays.asList(sooner.getId(), later.getId()), list.stream().map(BizCustomerRespDto::getId).collect(Collectors.toList()));
        // The total count is written back into the request's PageDto.
        assertEquals(2, req.getPageDto().getCount());
        BizCustomerRespDto first = list.get(0);
        assertEquals(Arrays.asList(demo.getName(), sms.getName()), first.getAppNames());
        assertEquals(7, first.getSmsPrice());
        assertEquals(Arrays.asList("S1", "S2"), first.getSignature());
        assertEquals(1, first.getCustomizedConfig().getDevStatus());
        assertTrue(first.getCustomizedConfig().getHomePageUrl().endsWith("/clientHome?corpId=" + sooner.getCorpId()));
        assertTrue(first.getCustomizedConfig().getCallbackUrl().endsWith("/customized/cz" + uid));
        // A merchant with no customized token reports devStatus -1, and one with no bindings has
        // null app names.
        assertEquals(-1, list.get(1).getCustomizedConfig().getDevStatus());
        assertNull(list.get(1).getAppNames());

        req.setSortMode("desc");
        // Page size 1 with descending order leaves only later.
        req.getPageDto().setPageSize(1);
        assertEquals(Collections.singletonList(later.getId()),
                bizService.getBizList(req).stream().map(BizCustomerRespDto::getId).collect(Collectors.toList()));
        req.setStatus(2);
        assertEquals(other.getId(), bizService.getBizList(req).get(0).getId());
        assertEquals(biz.getCorpId(), bizService.getCorpIdByBizId(biz.getId()));
    }

    @Test
    void editSetsStatusSeatsAndSetsUpOnlyNewPaidSystems() {
        Long crm = pkg(2);
        Long trade = pkg(3);
        Long ad = pkg(5);
        // With a past expire date, editBiz stores status 3 and the default seat count.
        edit(biz, 1, new Date(System.currentTimeMillis() - DAY), crm);
        BusinessCustomer row = businessCustomerMapper.selectByPrimaryKey(biz.getId());
        assertEquals(3, row.getStatus());
        assertEquals(defaultNumCount, row.getNumCount());
        // The package goes into init_pkg_ids even though crmInited stays false.
        assertEquals(String.valueOf(crm), row.getInitPkgIds());
        // CRM refused the unpaid merchant
        assertFalse(systems().getBooleanValue("crmInited"));

        // Marks the merchant as paid on the stub, so the next setups succeed.
        stub("/stub/systems/paid?bizId={b}", biz.getId());
        edit(biz, 1, new Date(System.currentTimeMillis() + DAY), trade, ad);
        row = businessCustomerMapper.selectByPrimaryKey(biz.getId());
        assertEquals(1, row.getStatus());
        // pkg_ids holds only the new list, joined by commas in the given order.
        assertEquals(trade + "," + ad, row.getPkgIds());
        // packages once set up stay in init_pkg_ids; only the new ones were set up
        assertEquals(crm + "," + trade + "," + ad, row.getInitPkgIds());
        assertTrue(systems().getBooleanValue("tradeInited"));
        // The ad package's setup shows through adConfigInitService, which reports the corp it ran
        // for.
        assertEquals(biz.getCorpId(), adConfigInitService.initializedCorp(biz.getId()));
    }

    @Test
    void changingToTypeTwoClosesEveryOpenUserButTheApplicant() {
        // The applicant is linked through a WeworkUser whose authUserId matches applyWeworkUserId;
        // the User with that WeworkUser's id stays open and the other is closed.
        BusinessCustomer b = merchant("t2-" + uid);
        b.setApplyWeworkUserId("auth-" + uid);
        businessCustomerMapper.updateByPrimaryKeySelective(b);
        WeworkUser w = new WeworkUser();
        w.setBizId(b.getId());
        w.setCorpId(b.getCorpId());
        w.setAuthUserId("auth-" + uid);
        w.setWeworkUserId("wu-" + uid);
        w.setNum("wn-" + uid);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        User applicant = openUser(b, "wu-" + uid);
        User staff = openUser(b, "other-" + uid);
        edit(b, 2, new Date(System.currentTimeMillis() + DAY));
        assertEquals(1, userMapper.selectByPrimaryKey(applicant.getId()).getIsOpen());
        assertEquals(0, userMapper.selectByPrimaryKey(staff.getId()).getIsOpen());
        assertEquals(2, businessCustomerMapper.selectByPrimaryKey(b.getId()).getType());
    }

    @Test
    void statusAndExpiryAreSetByStaff() {
        BusinessCustomer expired = merchant("exp-" + uid);
        // An expire date a day past makes queryExpireBizStatus set status 3, while the unexpired
        // biz stays at 1.
        setExpire(expired, new Date(System.currentTimeMillis() - DAY));
        bizService.queryExpireBizStatus();
        assertEquals(3, businessCustomerMapper.selectByPrimaryKey(expired.getId()).getStatus());
        assertEquals(1, businessCustomerMapper.selectByPrimaryKey(biz.getId()).getStatus());
        BizUnableReqDto unable = new BizUnableReqDto();
        unable.setId(biz.getId());
        unable.setStatus(2);
        bizService.updateStatusById(unable);
        assertEquals(2, businessCustomerMapper.selectByPrimaryKey(biz.getId()).getStatus());

        // without a staff member logged in, nothing is done
        staffLogout();
        unable.setStatus(1);
        // Each staff operation run after logout fails with the same message.
        for (Runnable job : new Runnable[] {() -> bizService.updateStatusById(unable), bizService::queryExpireBizStatus,
                () -> edit(biz, 1, new Date())}) {
            assertEquals("登录超时, 请退出后重新登录", assertThrows(BusinessException.class, job::run).getMessage());
        }
        // The status is still 2, so the refused update wrote nothing.
        assertEquals(2, businessCustomerMapper.selectByPrimaryKey(biz.getId()).getStatus());
    }

    @Test
    void customizedAppIsEnabledOnlyWhenAuthorizedAndStartsItsSyncs() {
        IdDto id = new IdDto();
        id.setId(biz.getId());
        // With no token row the call is refused, and a row with isAuth 0 is refused as well.
        assertEquals("企业未授权代开发自建应用", assertThrows(IllegalArgumentException.class, () -> bizService.enableCustomizedApp(id)).getMessage());
        CorpCustomizedToken token = new CorpCustomizedToken();
        token.setBizId(biz.getId());
        token.setCorpId(biz.getCorpId());
        token.setSuiteId(customizedId);
        token.setIsAuth(0);
        token.setDevStatus(1);
        tokenMapper.insertSelective(token);
        assertThrows(IllegalArgumentException.class, () -> bizService.enableCustomizedApp(id));
        token.setIsAuth(1);
        tokenMapper.updateByPrimaryKeySelective(token);

        // With isAuth 1 the app is enabled: devStatus goes from 1 to 2 and three sync tasks are
        // created.
        bizService.enableCustomizedApp(id);
        assertEquals(2, tokenMapper.selectByPrimaryKey(token.getId()).getDevStatus());
        SyncTask q = new SyncTask();
        q.setCorpId(biz.getCorpId());
        // Sorting by id gives creation order, which is task types 4, 3 and 2, all at status 0 for
        // this biz.
        List<SyncTask> tasks = syncTaskMapper.select(q).stream().sorted((a, b) -> Long.compare(a.getId(), b.getId())).collect(Collectors.toList());
        assertEquals(Arrays.asList(4, 3, 2), tasks.stream().map(SyncTask::getTaskType).collect(Collectors.toList()));
        assertTrue(tasks.stream().allMatch(t -> t.getStatus() == 0 && t.getBizId().equals(biz.getId())));
        // Three messages keyed by the corp are read from the topic, and their task ids and types
        // match the rows in the same order.
        List<JSONObject> sent = records(biz.getCorpId(), 3).stream().map(r -> JSON.parseObject(r.value())).collect(Collectors.toList());
        assertEquals(tasks.stream().map(SyncTask::getId).collect(Collectors.toList()),
                sent.stream().map(m -> m.getLong("taskId")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(4, 3, 2), sent.stream().map(m -> m.getInteger("taskType")).collect(Collectors.toList()));

        // the one that runs a task reports back on it
        Long taskId = tasks.get(0).getId();
        // running, success with a count of 12, and failed each set a task's state, read back
        // through getTaskStatus or the row's storage field.
        syncTaskService.running(taskId);
        assertEquals(SyncTaskStatus.RUNNING, syncTaskService.getTaskStatus(taskId));
        syncTaskService.success(taskId, 12);
        assertEquals(12, syncTaskMapper.selectByPrimaryKey(taskId).getStorage());
        syncTaskService.failed(tasks.get(1).getId(), "boom");
        assertEquals(SyncTaskStatus.FAILED, syncTaskService.getTaskStatus(tasks.get(1).getId()));
    }

    @Test
    void partnerAccountIsLookedUpThenBoundOnce() {
        // A random 139 number followed by eight digits, for which the stub has no account yet.
        String phone = "139" + ThreadLocalRandom.current().nextInt(10_000_000, 99_999_999);
        PartnerReqDto req = new PartnerReqDto();
        req.setPhone(phone);
        // For an unknown phone, exist is 0 and the phone comes back as mobile.
        PartnerInfoRespDto none = bizService.partnerInfo(req);
        assertEquals(0, none.getExist());
        assertEquals(phone, none.getMobile());
        // The stub creates an account for the phone, and its data part holds partner_id and
        // partner_key.
        JSONObject account = stub("/stub/bjy/partner/account?phone={p}&name={n}", phone, "acct").getJSONObject("data");
        PartnerInfoRespDto exists = bizService.partnerInfo(req);
        assertEquals(1, exists.getExist());
        assertEquals(0, exists.getBind());

        req.setBizId(biz.getId());
        req.setCorpId(biz.getCorpId());
        req.setName(biz.getName());
        // Binding stores a PartnerInfo row with the key and phone and returns the partner id.
        PartnerInfoRespDto bound = bizService.bindAccount(req);
        assertEquals(account.getString("partner_id"), bound.getPartnerId());
        PartnerInfo stored = partnerInfoMapper.select(PartnerInfo.builder().bizId(biz.getId()).build()).get(0);
        assertEquals(account.getString("partner_key"), stored.getPartnerKey());
        assertEquals(phone, stored.getMobile());
        // the platform now knows it bound; the merchant's own row answers without asking
        PartnerReqDto byPhone = new PartnerReqDto();
        byPhone.setPhone(phone);
        assertEquals(1, bizService.partnerInfo(byPhone).getBind());
        PartnerReqDto byBiz = new PartnerReqDto();
        byBiz.setBizId(biz.getId());
        assertEquals(account.getString("partner_id"), bizService.partnerInfo(byBiz).getPartnerId());
        assertEquals(1, bizService.partnerInfo(byBiz).getBind());
        // A second bind for the same biz adds no row.
        bizService.bindAccount(req);
        assertEquals(1, partnerInfoMapper.select(PartnerInfo.builder().bizId(biz.getId()).build()).size());
    }

    @Test
    void netSchoolRegionBelongsToOneMerchant() {
        // The region lookup needs the main merchant's net-school binding, opened with a domain
        // that points at the stub.
        netSchoolOpenForMainBiz();
        // A random region id from 100,000 up to 1,000,000,000 is registered on the stub under a
        // uid-based name.
        long region = ThreadLocalRandom.current().nextLong(100_000, 1_000_000_000);
        JSONObject body = new JSONObject();
        body.put("id", region);
        body.put("pid", 0);
        body.put("orgName", "region-" + uid);
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        new RestTemplate().postForObject(stubUrl + "/stub/netschool/regions", new HttpEntity<>(body.toJSONString(), json), String.class);

        // The region is bound to the logged-in merchant, and its name is read back through the
        // stub.
        bizService.setBizOrigin(region);
        assertEquals("region-" + uid, bizService.getBizOriginInfo().getName());
        // setting it again for the same merchant is fine, another merchant can't take it
        bizService.setBizOrigin(region);
        // login() switches to a new merchant, whose claim is refused and who then has no region.
        login(merchant("o-" + uid));
        assertEquals("该区域已被其他商户绑定", assertThrows(BusinessException.class, () -> bizService.setBizOrigin(region)).getMessage());
        assertNull(bizService.getBizOriginInfo());
    }

    @Test
    void staffDecidesReviewsAndBindingsUnderItsName() {
        App app = app("demo");
        AppAddReviewReqDto ask = new AppAddReviewReqDto();
        ask.setAppId(app.getNum());
        appCenterService.addReview(ask);
        AppReviewReqDto pass = new AppReviewReqDto();
        // The review is found by corp and app id, and its num is the id that appReview takes.
        pass.setId(reviewMapper.queryReviewByAppId(biz.getCorpId(), app.getId()).get(0).getNum());
        pass.setIsOpen(1);
        // The recorded reviewer name is the logged-in staff member's display name.
        bizService.appReview(pass);
        assertEquals("系统管理员", reviewMapper.queryReivewByNum(pass.getId()).getReviewUserName());
        AppBindBaseDto close = new AppBindBaseDto();
        close.setAppId(app.getNum());
        close.setIsOpen(0);
        AppBindReqDto req = new AppBindReqDto();
        req.setCorpId(biz.getCorpId());
        req.setAppList(Collections.singletonList(close));
        // Closing through appBinding sets isOpen 0 and records the staff name as the binder.
        bizService.appBinding(req);
        assertEquals(0, binding(app, biz).getIsOpen());
        assertEquals("系统管理员", binding(app, biz).getBindingUserName());
    }

    /** Opens the net school for the main merchant, whose binding every merchant's region lookup reads, unless it is. */
    private void netSchoolOpenForMainBiz() {
        AppBindings current = bindingsMapper.selectByBizIdAndAppCode(mainBizId, "baijiayunwangxiao");
        // An open binding that already has a partner id is left as it is, so repeated calls add no
        // rows; otherwise a new binding is inserted.
        if (current != null && current.getIsOpen() == 1 && current.getConfigJson() != null
                && current.getConfigJson().contains("netSchoolPartnerId")) {
            return;
        }
        JSONObject config = new JSONObject();
        config.put("netSchoolDomain", stubUrl + "/netschool");
        config.put("netSchoolPartnerId", "p1");
        bindingsMapper.insertSelective(AppBindings.builder().bizId(mainBizId).corpId("wwmain").appCode("baijiayunwangxiao")
                .isOpen(1).isDeleted(0).configJson(config.toJSONString()).build());
    }

    private void edit(BusinessCustomer b, int type, Date expire, Long... pkgIds) {
        BizEditReqDto edit = new BizEditReqDto();
        edit.setId(b.getId());
        edit.setType(type);
        edit.setExpireDate(expire);
        // No package ids become null rather than an empty list; otherwise a mutable copy is
        // passed.
        edit.setPkgIds(pkgIds.length == 0 ? null : new ArrayList<>(Arrays.asList(pkgIds)));
        bizService.editBiz(edit);
    }

    private JSONObject systems() {
        // Reads from the stub which systems were set up for the test biz.
        return stub("/stub/systems/state?bizId={b}", biz.getId());
    }

    /**
     * Inserts an open, undeleted user of the merchant with the given WeChat Work user id, which
     * also serves as its name.
     */
    private User openUser(BusinessCustomer b, String weworkUserId) {
        User u = new User();
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        u.setWeworkUserId(weworkUserId);
        u.setName(weworkUserId);
        u.setIsOpen(1);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return u;
    }

    private void setExpire(BusinessCustomer b, Date expire) {
        b.setExpireDate(expire);
        businessCustomerMapper.updateByPrimaryKeySelective(b);
    }

    private void updateStatus(BusinessCustomer b, int status) {
        b.setStatus(status);
        businessCustomerMapper.updateByPrimaryKeySelective(b);
    }

    private void bindRow(BusinessCustomer b, App app, String code, String configJson) {
        // Each binding gets a random UUID num, and configJson may be null.
        bindingsMapper.insertSelective(AppBindings.builder().bizId(b.getId()).corpId(b.getCorpId()).num(UUID.randomUUID().toString())
                .appId(app.getId()).appCode(code).isOpen(1).isDeleted(0).configJson(configJson).build());
    }

    /** The first count records keyed by the corp on the sync task topic. */
    private List<ConsumerRecord<String, String>> records(String key, int count) {
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrap);
        // A group id built from uid, with earliest offset reset, makes a group with no committed
        // offset start at the topic's beginning, so messages sent before subscribing are read.
        p.put("group.id", "test-" + uid);
        p.put("auto.offset.reset", "earliest");
        List<ConsumerRecord<String, String>> out = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(syncTaskTopic));
            // Polls in 500 ms steps for up to 30 s and skips records with other keys; on timeout
            // fewer than count records may come back.
            long end = System.currentTimeMillis() + 30_000;
            while (out.size() < count && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    if (key.equals(r.key())) {
                        out.add(r);
                    }
                }
            }
        }
        return out;
    }
}
