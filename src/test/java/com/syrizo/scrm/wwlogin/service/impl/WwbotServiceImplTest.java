/*
 * Tests WwbotService in the full application context (Main). Before each test a fresh corp row
 * with a random corpId is inserted and a program user is logged in through Redis. An admin login
 * for that corp is fetched from the admin-site service at qyapi.wwadmin.url and placed in a
 * MockHttpSession, which is handed to LoginUtils. Each test then calls the service and reads the
 * corp's recorded state back from that admin service as JSON, checking apps, visibility, API
 * access, the chat toolbar, sent secrets and the CorpAgentToken row. The session is cleared again
 * after every test.
 */
package com.syrizo.scrm.wwlogin.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.service.SettingAgentService;
import com.syrizo.scrm.setting.service.SettingExternalService;
import com.syrizo.scrm.wwlogin.dto.req.CreateReq;
import com.syrizo.scrm.wwlogin.exception.WwBotException;
import com.syrizo.scrm.wwlogin.service.WwbotService;
import com.syrizo.scrm.wwlogin.utils.BotLoginUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;

/** WwbotServiceImpl sets up the corp's self-built app through WeChat Work's admin site, in the admin's logged-in session. */
@SpringBootTest(classes = Main.class)
class WwbotServiceImplTest {
    @Autowired WwbotService wwbotService;
    @Autowired SettingAgentService settingAgentService;
    @Autowired SettingExternalService settingExternalService;
    @Autowired WeworkCorpMapper weworkCorpMapper;
    @Autowired CorpAgentTokenMapper corpAgentTokenMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Key prefix passed to TestLogin together with the Redis template, so the test user's login is
     * stored under the application's configured prefix.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Base address of the admin-site service; get() appends its paths to it.
     */
    @Value("${qyapi.wwadmin.url}") String adminUrl;
    @Value("http://${qyapi.domain.scrm-manager}") String managerRoot;
    @Value("${qyapi.domain.scrm-manager}") String managerDomain;

    /**
     * 16 hex characters from a random UUID with its dashes removed. JUnit creates a new instance
     * for each test method, so every test gets its own corpId (wwbot followed by 16 hex digits)
     * and its own corp row.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    final String corpId = "wwbot" + uid;
    final ObjectMapper json = new ObjectMapper();
    /**
     * Set in login(); refusedWithoutAdminSessionOrVisibility later alters its attributes to make
     * the admin login stale or missing.
     */
    MockHttpSession session;

    /** A user of a corp, logged in to the program, and the corp's admin logged in to the admin site in that session. */
    @BeforeEach
    void login() throws Exception {
        WeworkCorp corp = new WeworkCorp();
        // bizId is a random long in [1, Long.MAX_VALUE), and num reuses uid, so the row is as
        // distinct as corpId.
        corp.setBizId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        corp.setCorpId(corpId);
        corp.setNum("c" + uid);
        weworkCorpMapper.insertSelective(corp);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        // The user carries the corp row's bizId and corpId, which ties the logged-in program user
        // to this corp.
        user.setBizId(corp.getBizId());
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
        // Requests an admin session for this corp as member vid 168 named Admin; later tests
        // expect that member and make vid 168 visible.
        JsonNode admin = get("/stub/wwadmin/login?corpid=" + corpId + "&vid=168&name=Admin");
        session = new MockHttpSession();
        // Cookie, d2st and encoded corp id together form the admin login the service reads from
        // the session. The refusal test shows that a stale d2st gives an expired-login error and a
        // missing encoded corp id gives a not-logged-in error.
        session.setAttribute(BotLoginUtils.COOKIE, admin.get("cookie").asText());
        session.setAttribute(BotLoginUtils.D2ST, admin.get("d2st").asText());
        session.setAttribute("window.settings.encode_corp_id", admin.get("encode_corp_id").asText());
        LoginUtils.setSession(session);
    }

    @AfterEach
    void logout() {
        // Clears what setSession stored, so one test's session does not carry into the next.
        LoginUtils.clear();
    }

    JsonNode get(String path) throws Exception {
        // Uses a fresh RestTemplate for each call and parses the body as a JSON tree, so an answer
        // that is not JSON throws from readTree.
        return json.readTree(new RestTemplate().getForObject(adminUrl + path, String.class));
    }

    JsonNode corp() throws Exception {
        // The corp's current state as the admin service records it; tests read it again after each
        // change.
        return get("/stub/wwadmin/corp?corpid=" + corpId);
    }

    /**
     * Searches openapi_app by name. The first match wins, and null means no app has that name.
     */
    static JsonNode app(JsonNode corp, String name) {
        for (JsonNode app : corp.get("openapi_app")) {
            if (app.get("name").asText().equals(name)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Either list may be null. A null vids together with an empty pids counts as nothing visible,
     * which create refuses.
     */
    static CreateReq req(List<String> vids, List<String> pids) {
        CreateReq req = new CreateReq();
        req.setVids(vids);
        req.setPids(pids);
        return req;
    }

    @Test
    void createSetsUpTheAppAndItsSettings() throws Exception {
        String appId = wwbotService.create(req(new ArrayList<>(Arrays.asList("168")), new ArrayList<>(Arrays.asList("1"))));

        JsonNode corp = corp();
        JsonNode app = app(corp, "智能帮手");
        assertEquals(appId, app.get("app_id").asText());
        // 1000002 is the app_open_id the admin service recorded for the app; the same value must
        // be saved later as the token's agentId.
        assertEquals(1000002, app.get("app_open_id").asInt());
        // at() takes a JSON Pointer and toString() renders compact JSON, so the visible members
        // must be exactly ["168"].
        assertEquals("[\"168\"]", app.at("/app_perm/vids").toString());
        assertEquals("[\"1\"]", app.at("/app_perm/partyids").toString());
        assertEquals(settingAgentService.detail().getCallbackUrl(), app.get("callback_url").asText());
        assertEquals(settingAgentService.detail().getToken(), app.get("url_token").asText());
        assertEquals(managerRoot, app.at("/home_info/url").asText());
        assertEquals(managerDomain, app.get("redirect_domain").asText());
        assertEquals(managerDomain, app.get("redirect_domain2").asText());
        assertEquals("[\"" + managerDomain + "\"]", app.get("miniprogram_domains").toString());
        // The app may call the calendar's and the customer contact's APIs.
        assertEquals("[\"" + appId + "\"]", corp.at("/accessible/3010084").toString());
        assertEquals("[\"" + appId + "\"]", corp.at("/accessible/2000003").toString());
        // The configured page is on the customer chat toolbar.
        JsonNode item = corp.get("chat_menu").get(0);
        // After the first create there is exactly one toolbar item.
        assertEquals(1, corp.get("chat_menu").size());
        assertEquals("客户详情", item.get("item_name").asText());
        assertEquals(managerRoot + "/sidebar/customer?corpId=" + corpId, item.get("item_info").asText());
        assertEquals(appId, item.at("/corp_app/app_id").asText());
        // Customer contact gets its callback, contact sync its API editing; all three secrets are sent.
        JsonNode external = app(corp, "外部联系人");
        assertEquals(settingExternalService.detail().getCallbackUrl(), external.get("callback_url").asText());
        JsonNode contact = app(corp, "通讯录同步助手");
        assertEquals(1, contact.get("app_open").asInt());
        assertEquals(1, contact.get("arch_rw_flag").asInt());
        // ArrayNode equality depends on order, so the secrets must have been sent as: the new app,
        // then customer contact, then contact sync.
        assertEquals(json.createArrayNode().add(appId).add(external.get("app_id").asText()).add(contact.get("app_id").asText()),
                corp.get("secrets_sent"));

        // create() also stores the app as the corp's agent token, with agentId taken from
        // app_open_id and appid from the returned id.
        CorpAgentToken token = corpAgentTokenMapper.queryByCorpId(corpId);
        assertEquals(1000002, token.getAgentId());
        assertEquals(appId, token.getAppid());
    }

    @Test
    void createAgainKeepsTheAppAndMendsVisibilityAndToolbar() throws Exception {
        // pids may be null when vids is given.
        String appId = wwbotService.create(req(new ArrayList<>(Arrays.asList("168")), null));
        // The foreign toolbar item is attached to this app so that it belongs to a different app
        // than ours.
        String externalId = app(corp(), "外部联系人").get("app_id").asText();
        // The admin put another app's item first and changed our item's address.
        JsonNode ours = corp().get("chat_menu").get(0);
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("banner_list[0][item_id]", "other" + uid));
        form.add(new BasicNameValuePair("banner_list[0][item_name]", "其他"));
        form.add(new BasicNameValuePair("banner_list[0][item_type]", "1"));
        form.add(new BasicNameValuePair("banner_list[0][order]", "10"));
        form.add(new BasicNameValuePair("banner_list[0][corp_app][app_id]", externalId));
        form.add(new BasicNameValuePair("banner_list[1][item_id]", ours.get("item_id").asText()));
        form.add(new BasicNameValuePair("banner_list[1][item_name]", ours.get("item_name").asText()));
        form.add(new BasicNameValuePair("banner_list[1][item_type]", "1"));
        form.add(new BasicNameValuePair("banner_list[1][item_info]", "http://old.example/sidebar"));
        form.add(new BasicNameValuePair("banner_list[1][order]", "20"));
        form.add(new BasicNameValuePair("banner_list[1][corp_app][app_id]", appId));
        // After this post the toolbar is in the admin's order: the other item at order 10, then
        // ours at order 20 with an old address.
        WwbotServiceImpl.post("https://work.weixin.qq.com/wework_admin/customer/publishChatMenu", form);

        // A second create returns the same appId and now also makes 169 visible.
        assertEquals(appId, wwbotService.create(req(new ArrayList<>(Arrays.asList("169", "168")), null)));
        JsonNode corp = corp();
        // Still three apps, as app() finds ours, customer contact's and contact sync's by name.
        assertEquals(3, corp.get("openapi_app").size());
        // The members were requested as 169, 168 and are recorded as ["168","169"].
        assertEquals("[\"168\",\"169\"]", app(corp, "智能帮手").at("/app_perm/vids").toString());
        // API access still lists our app only once.
        assertEquals("[\"" + appId + "\"]", corp.at("/accessible/3010084").toString());
        // Our item is moved first, at its configured address; it is not added twice.
        JsonNode menu = corp.get("chat_menu");
        assertEquals(2, menu.size());
        assertEquals(ours.get("item_id"), menu.get(0).get("item_id"));
        assertEquals(managerRoot + "/sidebar/customer?corpId=" + corpId, menu.get(0).get("item_info").asText());
        // Orders are reassigned by position. Ours now takes 10, which the other item had, and the
        // other item takes 20, which was ours. Our item id is unchanged, so the item was moved and
        // corrected rather than added again.
        assertEquals(10, menu.get(0).get("order").asInt());
        assertEquals("other" + uid, menu.get(1).get("item_id").asText());
        assertEquals(20, menu.get(1).get("order").asInt());
    }

    @Test
    void listsDepartmentsAndMembers() {
        assertEquals("1", wwbotService.party().get(0).getPartyid());
        // Member 168 is the admin that login() requested with the name Admin.
        assertEquals("Admin", wwbotService.member().stream().filter(m -> "168".equals(m.getVid())).findFirst().get().getName());
    }

    @Test
    void refusedWithoutAdminSessionOrVisibility() {
        // A null vids and an empty pids count as both empty.
        IllegalArgumentException none = assertThrows(IllegalArgumentException.class, () -> wwbotService.create(req(null, new ArrayList<>())));
        assertEquals("vids与pids不可全为空", none.getMessage());
        // With a d2st the admin service does not accept, listing departments fails with
        // WwBotException and the expired-login message in errMsg.
        session.setAttribute(BotLoginUtils.D2ST, "stale");
        WwBotException expired = assertThrows(WwBotException.class, () -> wwbotService.party());
        assertEquals("登录已过期，请重新登录", expired.getErrMsg());
        session.removeAttribute("window.settings.encode_corp_id");
        // d2st is still stale here, yet the error is the not-logged-in one, so the encoded corp id
        // is checked before d2st is used.
        IllegalArgumentException out = assertThrows(IllegalArgumentException.class, () -> wwbotService.create(req(Arrays.asList("168"), null)));
        assertEquals("用户未登录", out.getMessage());
        // None of the refused calls stored an agent token for the corp.
        assertNull(corpAgentTokenMapper.queryByCorpId(corpId));
    }
}
