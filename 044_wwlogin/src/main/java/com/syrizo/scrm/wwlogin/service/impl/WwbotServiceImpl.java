/*
 * Drives an enterprise admin web console over HTTP with the logged-in session that BotLoginUtils
 * holds, to read the organisation's departments and members and to create and configure a
 * self-built application. The static get, post and send helpers build each request: they rewrite
 * the host, add fixed query fields and a _d2st token, and attach the session headers and cookie.
 * getResult then unwraps the WwResult envelope, turning an error result into a WwBotException.
 * create is the main flow. It lists the installed apps, adds the agent app if missing and re-reads
 * the list, then applies each setting in a fixed order, compares before writing where it can, and
 * ends by triggering secret delivery for each app it found.
 */
package com.syrizo.scrm.wwlogin.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.service.SettingAgentService;
import com.syrizo.scrm.setting.service.SettingContactService;
import com.syrizo.scrm.setting.service.SettingExternalService;
import com.syrizo.scrm.wwlogin.dto.ChatMenuDto;
import com.syrizo.scrm.wwlogin.dto.req.CreateReq;
import com.syrizo.scrm.wwlogin.dto.resp.ApiAccessibleApps;
import com.syrizo.scrm.wwlogin.dto.resp.ChatMenu;
import com.syrizo.scrm.wwlogin.dto.resp.ChatMenuItem;
import com.syrizo.scrm.wwlogin.dto.resp.CorpApplication;
import com.syrizo.scrm.wwlogin.dto.resp.DefaultApp;
import com.syrizo.scrm.wwlogin.dto.resp.ErrorResult;
import com.syrizo.scrm.wwlogin.dto.resp.MemList;
import com.syrizo.scrm.wwlogin.dto.resp.Member;
import com.syrizo.scrm.wwlogin.dto.resp.OpenapiApp;
import com.syrizo.scrm.wwlogin.dto.resp.Party;
import com.syrizo.scrm.wwlogin.dto.resp.PartyList;
import com.syrizo.scrm.wwlogin.dto.resp.WwResult;
import com.syrizo.scrm.wwlogin.exception.WwBotException;
import com.syrizo.scrm.wwlogin.service.WwbotService;
import com.syrizo.scrm.wwlogin.utils.BotLoginUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring fills the instance fields from configuration properties, while the static request helpers
 * read the static adminUrl, so those helpers depend on Spring having called setAdminUrl first.
 */
@Deprecated
@Service
public class WwbotServiceImpl implements WwbotService {

    /**
     * The three names below are compared with equals against app names returned by the console, so
     * they must match the console's names exactly.
     */
    private static final Logger log = LoggerFactory.getLogger(WwbotServiceImpl.class);
    /**
     * Looked up among the default apps in create; if no default app has this name, create stops
     * with a BusinessException in checkApiAccessibleApps.
     */
    private static final String CALENDAR_APP_NAME = "日程";
    /**
     * Looked up only among apps whose agentId exceeds 2000000; if it is missing, create also stops
     * with a BusinessException.
     */
    private static final String EXTERNAL_APP_NAME = "外部联系人";
    /**
     * Looked up the same way as EXTERNAL_APP_NAME, but a missing contact-sync app only causes a
     * warning in checkContactApiOpen.
     */
    private static final String CONTACT_APP_NAME = "通讯录同步助手";

    /**
     * Sent as the app name when adding and saving, and also the key create uses to find an
     * existing agent app, so changing this property makes the next create add a new app instead of
     * reusing the old one.
     */
    @Value("${qyapi.agent.name:智能帮手}")
    private String name;

    /**
     * Sent as the description alongside name, both when the app is added and when its visibility
     * is saved.
     */
    @Value("${qyapi.agent.desc:智能帮手的自建应用}")
    private String desc;

    /**
     * JSON array of ChatMenuDto parsed by getConfigMenu on every create; unlike name and desc, the
     * placeholder has no default value.
     */
    @Value("${qyapi.agent.chatMenu}")
    private String chatMenuJson;

    /**
     * Sent as callback_host in both callback saves, and compared exactly by equalCallback against
     * the host the app reports.
     */
    @Value("${qyapi.domain.scrm-callback}")
    private String callbackHost;

    /**
     * Bare domain used three ways: as the OAuth redirect domain, as the one JS-SDK domain sent,
     * and as redirect_domain2 for web scan login.
     */
    @Value("${qyapi.domain.scrm-manager}")
    private String redirectDomain;

    @Value("http://${qyapi.domain.scrm-manager}")
    private String managerRoot;

    /**
     * Holds the same value as managerRoot, and checkAgentHome compares it exactly with the app's
     * home URL.
     */
    @Value("http://${qyapi.domain.scrm-manager}")
    private String homepage;

    /**
     * Sent as logoimage on both the add request and the visibility save.
     */
    @Value("${qyapi.agent.logo}")
    private String logoimage;

    /** 企业微信管理后台的地址，请求时替换各接口写定的 https://work.weixin.qq.com */
    private static String adminUrl;

    @Value("${qyapi.wwadmin.url}")
    public void setAdminUrl(String adminUrl) {
        WwbotServiceImpl.adminUrl = adminUrl;
    }

    /**
     * Supplies the agent callback settings to create and stores the agent's agentId and appId in
     * checkAgentId.
     */
    @Autowired
    private SettingAgentService settingAgentService;

    /**
     * Only checkContactSecret calls this service.
     */
    @Autowired
    private SettingContactService settingContactService;

    /**
     * Supplies the callback URL, token and AES key that checkExternalCallback compares and writes.
     */
    @Autowired
    private SettingExternalService settingExternalService;

    /**
     * Every request in this class goes through here: the hard-coded console prefix is swapped for
     * adminUrl, and the same five query fields are added each time, including a fresh Math.random
     * value per call.
     */
    public static URI buildUri(String api, List<NameValuePair> parameters) {
        URI uri;
        try {
            URIBuilder builder = new URIBuilder(api.replace("https://work.weixin.qq.com", adminUrl))
                    .addParameter("lang", "zh_CN")
                    .addParameter("f", "json")
                    .addParameter("ajax", "1")
                    .addParameter("timeZoneInfo[zone_offset]", "-8")
                    .addParameter("random", String.valueOf(Math.random()));
            // A null or empty list leaves only the fixed fields; post always passes an empty list,
            // so a POST URL carries nothing else.
            if (CollectionUtils.isNotEmpty(parameters)) {
                builder.addParameters(parameters);
            }
            uri = builder.build();
        } catch (URISyntaxException e) {
            log.error("无法创建自建应用，系企业微信url异常。api:{}", api);
            // A malformed URL is logged with the raw api and reported to the caller as a generic
            // BusinessException, not as a URISyntaxException.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建自建应用失败");
        }
        return uri;
    }

    /**
     * Sends the caller's parameters plus a _d2st token from BotLoginUtils in the query string and
     * returns the raw response body, or null when send fails.
     */
    public static String get(String api, List<NameValuePair> parameters) {
        log.info("GET:{}, parameters:{}", api, parameters);
        // A null or empty list, including an immutable Collections.emptyList(), is replaced by a
        // new list before the add below; a non-empty list is changed in place, so it must be
        // mutable.
        if (CollectionUtils.isEmpty(parameters)) {
            parameters = Lists.newArrayList();
        }
        String d2st = BotLoginUtils.d2st();
        parameters.add(new BasicNameValuePair("_d2st", d2st));
        URI uri = buildUri(api, parameters);
        HttpGet request = new HttpGet(uri);
        request.setHeader("content-type", "application/x-www-form-urlencoded");
        return send(request);
    }

    /**
     * Like get, except the form fields and the _d2st token go into a UTF-8 urlencoded body and the
     * URL holds only the fixed query fields.
     */
    public static String post(String api, List<NameValuePair> formdata) {
        log.info("POST:{}, formdata:{}", api, formdata);
        URI uri = buildUri(api, Collections.emptyList());
        HttpPost request = new HttpPost(uri);
        // Same replacement rule as in get: a non-empty formdata list gains the _d2st entry in
        // place.
        if (CollectionUtils.isEmpty(formdata)) {
            formdata = Lists.newArrayList();
        }
        String d2st = BotLoginUtils.d2st();
        formdata.add(new BasicNameValuePair("_d2st", d2st));
        UrlEncodedFormEntity formEntity =
                new UrlEncodedFormEntity(formdata, StandardCharsets.UTF_8);
        request.setEntity(formEntity);
        return send(request);
    }

    /**
     * Adds the basic, ajax and cookie headers from BotLoginUtils plus a fixed referer, then runs
     * the request on a new client that is closed together with the response.
     */
    public static String send(HttpRequestBase request) {
        BotLoginUtils.addBasicHeaders(request);
        BotLoginUtils.addAjaxHeaders(request);
        request.setHeader("referer",
                "https://work.weixin.qq.com/wework_admin/frame");
        BotLoginUtils.addCookieHeader(request);

        // The connect, pool-lease and socket timeouts are each 5000 ms, so a stalled console call
        // fails within about five seconds per phase and does not hang the create flow.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(5000)
                .setConnectionRequestTimeout(5000)
                .setSocketTimeout(5000)
                .build();
        request.setConfig(config);
        String result = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(request)) {
            result = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed send request", e);
        }
        log.info("response: {}", result);
        return result;
    }

    /**
     * Parses the console's WwResult envelope; any non-null result field counts as an error and is
     * thrown as WwBotException carrying that ErrorResult, otherwise the data part is returned.
     */
    public <T> T getResult(String json, TypeReference<WwResult<T>> valueType) {
        WwResult<T> wwResult = null;
        try {
            wwResult = JacksonUtil.str2Obj(json, valueType);
        } catch (IOException e) {
            log.error("Failed parse json:{}", json, e);
            return null;
        }
        if (wwResult.getResult() != null) {
            ErrorResult err = wwResult.getResult();
            throw new WwBotException(err);
        }
        return wwResult.getData();
    }

    /**
     * 获取企业微信组织架构
     */
    @Override
    public List<Party> party() {
        // Posts to the department cache endpoint and returns the list nested two levels down in
        // the reply's PartyList.
        log.info("get party, operatorId:{}", LoginUtils.getCurrentUserId());
        String api = "https://work.weixin.qq.com/wework_admin/contacts/party/cache";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("_d2st", BotLoginUtils.d2st()));
        String result = post(api, formdata);
        PartyList partyList = getResult(result, new TypeReference<WwResult<PartyList>>() {
        });
        return partyList.getPartyList().getList();
    }

    /**
     * 获取企业微信成员
     */
    @Override
    public List<Member> member() {
        // Same request pattern as party against the member cache endpoint, returning the reply's
        // member list.
        log.info("get party, operatorId:{}", LoginUtils.getCurrentUserId());
        String api = "https://work.weixin.qq.com/wework_admin/contacts/member/cache";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("_d2st", BotLoginUtils.d2st()));
        String result = post(api, formdata);
        MemList memList = getResult(result, new TypeReference<WwResult<MemList>>() {
        });
        return memList.getMems();
    }

    /**
     * 创建或更新自建应用，并完成相关配置
     */
    @Override
    public String create(CreateReq params) {
        // The steps below run strictly in order: validate, find or add the agent, grant it access
        // to the calendar and external-contact APIs, then apply each app setting, and finally
        // request secret delivery. The appId of the agent is returned.
        log.info("create agent, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        // The encoded corp id stored in the console session is needed later for the chat toolbar
        // URLs; when it is blank, Preconditions throws IllegalArgumentException before any remote
        // call is made.
        String corpId = (String) BotLoginUtils.getSession()
                .getAttribute("window.settings.encode_corp_id");
        Preconditions
                .checkArgument(StringUtils.isNotBlank(corpId), "用户未登录");
        List<String> pids = params.getPids();
        List<String> vids = params.getVids();
        // At least one visibility list must be non-empty; for example pids=[] with vids=["v1"]
        // passes, and both empty fails.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(pids) || CollectionUtils.isNotEmpty(vids),
                "vids与pids不可全为空");

        // 获取企业已安装的应用
        CorpApplication corpApps = getCorpApplication();
        // Either list may be null, so each scan below is guarded.
        List<DefaultApp> defaultApps = corpApps.getDefaultApps();
        List<OpenapiApp> openapiApps = corpApps.getOpenapiApps();

        DefaultApp calendarApp = null;
        if (CollectionUtils.isNotEmpty(defaultApps)) {
            // Only the first default app named CALENDAR_APP_NAME is kept.
            for (DefaultApp app : defaultApps) {
                if (CALENDAR_APP_NAME.equals(app.getAppName())) {
                    calendarApp = app;
                    log.info("Found {}:{}", CALENDAR_APP_NAME, calendarApp);
                    break;
                }
            }
        }

        OpenapiApp externalApp = null;
        OpenapiApp contactApp = null;
        OpenapiApp agent = null;
        if (CollectionUtils.isNotEmpty(openapiApps)) {
            for (OpenapiApp app : openapiApps) {
                // 忽略第三方应用, 只查找企业自建的应用
                if (app.getServiceCorpId() != null) {
                    log.info("忽略第三方应用:{}", app.getName());
                    continue;
                }
                // Apps with an agentId above 2000000 are matched only against the external-contact
                // and contact-sync names. The others are matched only against the configured agent
                // name, and the first match is kept while the scan continues.
                if (app.getAgentId() > 2000000) {
                    // These two slots are overwritten on every match, so if two apps share a name,
                    // the last one listed wins, unlike the agent slot.
                    if (EXTERNAL_APP_NAME.equals(app.getName())) {
                        externalApp = app;
                        log.info("Found {}:{}", EXTERNAL_APP_NAME, externalApp);
                    } else if (CONTACT_APP_NAME.equals(app.getName())) {
                        contactApp = app;
                        log.info("Found {}:{}", CONTACT_APP_NAME, contactApp);
                    }
                } else {
                    if (agent == null && name.equals(app.getName())) {
                        agent = app;
                        log.info("Found {}:{}", name, agent);
                    } else {
                        log.info("忽略自建应用:{}", app.getName());
                    }
                }
            }
        }

        // A newly added app skips checkAgentInfo, because its visibility was already sent with the
        // add request.
        if (agent == null) {
            agent = addOpenApiApp(params);
            // 添加后重新获取
            corpApps = getCorpApplication();
            openapiApps = corpApps.getOpenapiApps();
            if (CollectionUtils.isNotEmpty(openapiApps)) {
                for (OpenapiApp app : openapiApps) {
                    if (app.getServiceCorpId() != null || app.getAgentId() > 2000000) {
                        continue;
                    }
                    if (name.equals(app.getName())) {
                        agent = app;
                        log.info("Found {}:{}", name, agent);
                        break;
                    }
                }
            }
        } else {
            // For an existing app, the visibility is saved only when the requested lists differ
            // from the current ones.
            checkAgentInfo(params, agent);
        }

        // These two calls can run after a new app was added above, so a missing calendar or
        // external-contact app ends create with a BusinessException while the added app stays in
        // place.
        checkApiAccessibleApps(calendarApp, agent);
        checkApiAccessibleApps(externalApp, agent);

        // Both configs are read once and shared by the callback steps below.
        GetAgentTokenCfg agentCfg = settingAgentService.detail();
        GetCorpTokenCfg externalCfg = settingExternalService.detail();

        // 设置agentId
        checkAgentId(agent);

        // 配置API接收消息
        checkAgentCallback(agent, agentCfg);

        // 配置应用主页
        checkAgentHome(agent);

        // 配置到聊天工具栏
        checkAgentChatMenu(agent, corpId);

        // 配置网页授权及JS-SDK
        checkAgentJssdk(agent);

        // 配置Web网页扫一扫授权回调域名
        checkAgentWebApp(agent);

        // 配置客户联系API接收消息
        checkExternalCallback(externalApp, externalCfg);

        // 配置通讯录同步助手API编辑功能
        checkContactApiOpen(contactApp);

        // 触发发送应用的secret到企业微信客户端
        sendTwoFactorAuthOperation(agent.getAppId());
        if (externalApp != null) {
            sendTwoFactorAuthOperation(externalApp.getAppId());
        }
        // The contact-sync app is optional, so secret delivery for it is only requested when it
        // was found.
        if (contactApp != null) {
            sendTwoFactorAuthOperation(contactApp.getAppId());
        }

        // Returns the agent's appId, whether the app was reused or newly added.
        return agent.getAppId();
    }

    /**
     * 获取企业已安装的应用
     */
    private CorpApplication getCorpApplication() {
        // Posts app_type 0 and returns the installed apps split into default apps and open-API
        // apps.
        log.info("get corp application, operatorId:{}", LoginUtils.getCurrentUserId());
        String api = "https://work.weixin.qq.com/wework_admin/getCorpApplication";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("app_type", "0"));
        String result = post(api, formdata);
        return getResult(result, new TypeReference<WwResult<CorpApplication>>() {
        });
    }

    /**
     * 添加自建应用
     *
     * @return agent
     */
    private OpenapiApp addOpenApiApp(CreateReq params) {
        // Builds the same form fields as checkAgentInfo but without app_id, so the console creates
        // an app; it returns the new app from the reply.
        log.info("add openapi app, params:{}", params);
        String api = "https://work.weixin.qq.com/wework_admin/apps/addOpenApiApp";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("name", name));
        formdata.add(new BasicNameValuePair("description", desc));
        formdata.add(new BasicNameValuePair("english_name", ""));
        formdata.add(new BasicNameValuePair("english_description", ""));
        formdata.add(new BasicNameValuePair("logoimage", logoimage));
        formdata.add(new BasicNameValuePair("app_open", "true"));
        List<String> pids = params.getPids();
        // Each non-blank party id becomes a repeated visible_pid[] field, so ["p1", "", "p2"]
        // sends two fields; blank ids are dropped.
        if (CollectionUtils.isNotEmpty(pids)) {
            for (String partyid : pids) {
                if (StringUtils.isNotBlank(partyid)) {
                    formdata.add(new BasicNameValuePair("visible_pid[]", partyid));
                }
            }
        }
        List<String> vids = params.getVids();
        if (CollectionUtils.isNotEmpty(vids)) {
            for (String vid : vids) {
                if (StringUtils.isNotBlank(vid)) {
                    formdata.add(new BasicNameValuePair("visible_vid[]", vid));
                }
            }
        }
        String result = post(api, formdata);
        return getResult(result, new TypeReference<WwResult<OpenapiApp>>() {
        });
    }

    /**
     * 获取可调用接口的应用列表
     */
    private List<String> getApiAccessibleApps(String businessId) {
        // Reads the list of app ids allowed to call the API of the given businessId.
        log.info("get api accessible apps, businessId:{}", businessId);
        String api = "https://work.weixin.qq.com/wework_admin/apps/getApiAccessibleApps";
        List<NameValuePair> parameters = Lists.newArrayList();
        parameters.add(new BasicNameValuePair("businessId", businessId));
        String result = get(api, parameters);
        ApiAccessibleApps resp = getResult(result, new TypeReference<WwResult<ApiAccessibleApps>>() {
        });
        return resp.getAuthList().getAppidList();
    }

    /**
     * 设置可调用接口的应用列表
     */
    private void setApiAccessibleApps(String businessId, List<String> appIds) {
        // Sends the complete allowed list, not a delta, so a caller must include the ids already
        // present; blank ids are skipped.
        log.info("set api accessible apps, businessId:{}, appIds:{}", businessId, appIds);
        String api = "https://work.weixin.qq.com/wework_admin/apps/setApiAccessibleApps";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("businessId", businessId));
        for (String appId : appIds) {
            if (StringUtils.isNotBlank(appId)) {
                formdata.add(new BasicNameValuePair("auth_list[appid_list][]", appId));
            }
        }
        String result = post(api, formdata);
        // Only the error check matters here; the returned data is discarded.
        getResult(result, new TypeReference<WwResult<Map<String, Object>>>() {
        });
    }

    /**
     * 保存应用配置
     */
    private void saveOpenApiApp(List<NameValuePair> formdata) {
        // Shared save endpoint: each caller sends app_id plus only the fields of one setting.
        log.info("save open api app, formdata:{}", formdata);
        String api = "https://work.weixin.qq.com/wework_admin/apps/saveOpenApiApp";
        String result = post(api, formdata);
        getResult(result, new TypeReference<WwResult<Map<String, Object>>>() {
        });
    }

    /**
     * Posts to the separate endpoint the home-page step uses, with the same error handling as
     * saveOpenApiApp.
     */
    private void setHomeUrl(List<NameValuePair> formdata) {
        log.info("setHomeUrl, formdata:{}", formdata);
        String api = "https://work.weixin.qq.com/wework_admin/apps/xcx/setting";
        String result = post(api, formdata);
        getResult(result, new TypeReference<WwResult<Map<String, Object>>>() {
        });
    }

    /**
     * 获取聊天工具栏配置
     */
    private ChatMenu getChatMenu() {
        // Reads the current chat toolbar; its published items are what checkAgentChatMenu and
        // checkChatMenuOrder compare against.
        log.info("getChatMenu");
        String api = "https://work.weixin.qq.com/wework_admin/customer/getChatMenu";
        String result = get(api, Collections.emptyList());
        return getResult(result, new TypeReference<WwResult<ChatMenu>>() {
        });
    }

    /**
     * 添加客户联系聊天工具栏菜单
     */
    private List<ChatMenuItem> addChatMenu(OpenapiApp app, String itemName, String itemInfo) {
        // Adds one toolbar entry at index 0 that points to the given app; the app's imgid is used
        // for both logoimage and sm_imgid, and has_url is sent only when the app has a home URL.
        log.info("addChatMenu, name:{}, url:{}", itemName, itemInfo);
        String api = "https://work.weixin.qq.com/wework_admin/customer/addChatMenu";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("banner_list[0][corp_app][app_id]", app.getAppId()));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][app_open]", "1"));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][isThirdApp]", "0"));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][isMiniApp]", "0"));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][id]", app.getAppId()));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][logoimage]", app.getImgid()));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][name]", app.getName()));
        formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][sm_imgid]", app.getImgid()));
        if (app.getHomeInfo() != null && app.getHomeInfo().getUrl() != null) {
            formdata.add(new BasicNameValuePair("banner_list[0][corpAppModel][has_url]", app.getHomeInfo().getUrl()));
        }
        formdata.add(new BasicNameValuePair("banner_list[0][item_type]", "1"));
        formdata.add(new BasicNameValuePair("banner_list[0][name]", itemName));
        formdata.add(new BasicNameValuePair("banner_list[0][item_name]", itemName));
        formdata.add(new BasicNameValuePair("banner_list[0][item_info]", itemInfo));
        String result = post(api, formdata);
        return getResult(result, new TypeReference<WwResult<List<ChatMenuItem>>>() {
        });
    }

    /**
     * 发布聊天工具栏，按列表顺序调整侧边栏顺序
     */
    private List<ChatMenuItem> publishChatMenu(List<ChatMenuItem> items) {
        // Republishes the whole toolbar in list order: indices start at 0 and order values start
        // at 10 in steps of 10, so three items get orders 10, 20 and 30.
        log.info("publish chat menu, items:{}", items);
        String api = "https://work.weixin.qq.com/wework_admin/customer/publishChatMenu";
        List<NameValuePair> formdata = Lists.newArrayList();
        int idx = 0;
        int order = 10;
        for (ChatMenuItem item : items) {
            String bannerList = "banner_list[" + idx + "]";

            formdata.add(new BasicNameValuePair(bannerList + "[item_id]", item.getItemId()));
            formdata.add(new BasicNameValuePair(bannerList + "[item_name]", item.getItemName()));
            formdata.add(new BasicNameValuePair(bannerList + "[item_type]", String.valueOf(item.getItemType())));
            // Optional item fields are sent only when present, so items of other apps or of other
            // types go back with the fields they came with.
            if (StringUtils.isNotBlank(item.getItemInfo())) {
                formdata.add(new BasicNameValuePair(bannerList + "[item_info]", item.getItemInfo()));
            }
            formdata.add(new BasicNameValuePair(bannerList + "[order]", String.valueOf(order)));

            if (item.getCorpApp() != null) {
                formdata.add(new BasicNameValuePair(bannerList + "[corp_app][app_id]", item.getCorpApp().getAppId()));
                formdata.add(new BasicNameValuePair(bannerList + "[corp_app][app_open]", "1"));
            }

            if (item.getType() != null) {
                formdata.add(new BasicNameValuePair(bannerList + "[type]", String.valueOf(item.getType())));
            }
            if (StringUtils.isNotBlank(item.getEnItemName())) {
                formdata.add(new BasicNameValuePair(bannerList + "[en_item_name]", item.getEnItemName()));
            }
            if (item.getCreateTime() != null) {
                formdata.add(new BasicNameValuePair(bannerList + "[create_time]", String.valueOf(item.getCreateTime())));
            }
            idx++;
            order += 10;
        }
        String result = post(api, formdata);
        return getResult(result, new TypeReference<WwResult<List<ChatMenuItem>>>() {
        });
    }

    /**
     * Posted right after the JS-SDK domains are saved; only its error result is checked.
     */
    private void checkAndUpdateDomainIcpStatus(String appId) {
        log.info("check and update domain icp status, appId:{}", appId);
        String api = "https://work.weixin.qq.com/wework_admin/apps/checkAndUpdateDomainIcpStatus";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("app_id", appId));
        String result = post(api, formdata);
        getResult(result, new TypeReference<WwResult<Map<String, Object>>>() {
        });
    }

    /**
     * 配置日程可调用应用
     */
    private void checkApiAccessibleApps(DefaultApp app, OpenapiApp agent) {
        // Grants the agent access to the calendar app's API, using that app's businessId as the
        // key.
        log.info("配置日程可调用应用");
        if (app == null) {
            log.warn("未找到[{}]应用，请联系客服手动配置", CALENDAR_APP_NAME);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "未能获取到日程应用权限，请联系客服手动配置。");
        }
        String businessId = String.valueOf(app.getBusinessId());
        String appId = agent.getAppId();
        addApiAccessibleApps(businessId, appId);
    }

    /**
     * 配置客户联系可调用应用
     */
    private void checkApiAccessibleApps(OpenapiApp app, OpenapiApp agent) {
        log.info("配置客户联系可调用应用");
        if (app == null) {
            log.warn("未找到[{}]应用，请联系客服手动配置", EXTERNAL_APP_NAME);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "未能获取到客户联系人应用权限，请联系客服手动配置。");
        }
        String businessId = String.valueOf(app.getAgentId());
        String appId = agent.getAppId();
        addApiAccessibleApps(businessId, appId);
    }


    /**
     * Merges appId into the allowed list and writes only on change: [] or null gives [C], [A,B]
     * gives [A,B,C], and [A,C] makes no call.
     */
    private void addApiAccessibleApps(String businessId, String appId) {
        List<String> appIds = getApiAccessibleApps(businessId);
        List<String> setAppIds = null;
        if (CollectionUtils.isEmpty(appIds)) {
            setAppIds = Collections.singletonList(appId);
        } else if (!appIds.contains(appId)) {
            // The existing ids are copied into a new list before appId is added, so the parsed
            // reply list is never changed.
            setAppIds = Lists.newArrayList(appIds);
            setAppIds.add(appId);
        }
        if (setAppIds != null) {
            setApiAccessibleApps(businessId, setAppIds);
        }
    }

    /**
     * 配置可见范围
     */
    private void checkAgentInfo(CreateReq params, OpenapiApp app) {
        // Compares the requested vids and pids with the app's current permissions and saves the
        // full app form only when either list differs.
        log.info("配置可见范围");
        List<String> vids = params.getVids();
        List<String> pids = params.getPids();
        OpenapiApp.AppPerm perms = app.getAppPerm();
        List<String> eVids = perms.getVids();
        List<String> ePids = perms.getPartyids();
        // Both lists must match; a change in either one triggers the save.
        if (equalList(eVids, vids) && equalList(ePids, pids)) {
            log.info("可见范围没有更新，无需配置");
            return;
        }
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("name", name));
        formdata.add(new BasicNameValuePair("description", desc));
        formdata.add(new BasicNameValuePair("english_name", ""));
        formdata.add(new BasicNameValuePair("english_description", ""));
        formdata.add(new BasicNameValuePair("logoimage", logoimage));
        // Including app_id makes this an update of the existing app rather than the add that
        // addOpenApiApp sends.
        formdata.add(new BasicNameValuePair("app_id", app.getAppId()));
        formdata.add(new BasicNameValuePair("app_open", "1"));
        if (CollectionUtils.isNotEmpty(pids)) {
            for (String partyid : pids) {
                if (StringUtils.isNotBlank(partyid)) {
                    formdata.add(new BasicNameValuePair("visible_pid[]", partyid));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(vids)) {
            for (String vid : vids) {
                if (StringUtils.isNotBlank(vid)) {
                    formdata.add(new BasicNameValuePair("visible_vid[]", vid));
                }
            }
        }
        saveOpenApiApp(formdata);
    }

    /**
     * Treats null and empty as equal, then sorts both lists in place by hashCode and compares
     * their toString output, so ["b","a"] equals ["a","b"] while ["a","a"] does not equal ["a"].
     */
    private boolean equalList(List<String> list, List<String> list1) {
        if (CollectionUtils.isEmpty(list)) {
            return CollectionUtils.isEmpty(list1);
        } else if (CollectionUtils.isEmpty(list1)) {
            return false;
        }
        list.sort(Comparator.comparing(String::hashCode));
        list1.sort(Comparator.comparing(String::hashCode));
        return list.toString().equals(list1.toString());
    }

    /**
     * 保存自建应用相关的agentId
     */
    private void checkAgentId(OpenapiApp app) {
        // Runs on every create, storing the agent's agentId and appId whether or not they changed.
        log.info("保存自建应用的agentId");
        settingAgentService.setAgentId(app.getAgentId(), app.getAppId());
    }

    /**
     * 触发发送到微信客户端
     */
    private void sendTwoFactorAuthOperation(String appid) {
        // Asks the console to send the given app's secret to the client app, and logs the returned
        // key when the reply has data.
        log.info("two factor auth operation, operatorId:{}", LoginUtils.getCurrentUserId());
        String api = "https://work.weixin.qq.com/wework_admin/two_factor_auth_operation/create";
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("appid", appid));
        formdata.add(new BasicNameValuePair("business_type", "1"));
        formdata.add(new BasicNameValuePair("app_type", "1"));
        formdata.add(new BasicNameValuePair("_d2st", BotLoginUtils.d2st()));
        String result = post(api, formdata);
        Map<String, Object> obj = getResult(result, new TypeReference<WwResult<Map<String, Object>>>() {
        });
        if (obj != null) {
            log.info("send secret, appid={}, key={}", appid, obj.get("key"));
        } else {
            log.info("secret not found: appid={}", appid);
        }
    }

    /**
     * 保存自建应用secret
     */
    private void checkAgentSecret(OpenapiApp app, GetAgentTokenCfg cfg) {
        // Stores the agent secret only when the app reports a non-blank one that differs from the
        // stored agentId and secret pair; a failure from settingAgentService is logged and not
        // rethrown.
        log.info("尝试获取自建应用secret");
        if (StringUtils.isBlank(app.getSecret())) {
            log.info("未能获取自建应用secret，需要手动配置。");
            return;
        }
        if (app.getAgentId().equals(cfg.getAgentId()) && app.getSecret().equals(cfg.getSecret())) {
            log.info("自建应用secret无需更新");
            return;
        }
        SetAgentSecretReq params = new SetAgentSecretReq();
        params.setAgentId(app.getAgentId());
        params.setSecret(app.getSecret());
        try {
            settingAgentService.set(params);
        } catch (Exception e) {
            log.error("配置自建应用密钥失败", e);
        }
    }

    /**
     * 配置自建应用接收消息
     */
    private void checkAgentCallback(OpenapiApp myApp, GetAgentTokenCfg agentCfg) {
        // Writes the agent's receive-message callback from the stored agent config, together with
        // fixed report flags and the configured callback host, unless equalCallback finds it
        // already matches.
        log.info("配置自建应用API接收消息");
        if (equalCallback(myApp, agentCfg)) {
            log.info("自建应用API接收消息回调无需更新");
            return;
        }
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("callback_url", agentCfg.getCallbackUrl()));
        formdata.add(new BasicNameValuePair("url_token", agentCfg.getToken()));
        formdata.add(new BasicNameValuePair("callback_aeskey", agentCfg.getAeskey()));
        formdata.add(new BasicNameValuePair("report_loc_flag", "0"));
        formdata.add(new BasicNameValuePair("is_report_enter", "true"));
        formdata.add(new BasicNameValuePair("report_approval_event", "true"));
        formdata.add(new BasicNameValuePair("customer_event", "true"));
        formdata.add(new BasicNameValuePair("app_id", myApp.getAppId()));
        formdata.add(new BasicNameValuePair("callback_host", callbackHost));
        saveOpenApiApp(formdata);
    }

    /**
     * The four blank checks come first, so an app with no callback set is always treated as
     * different; the values are then compared with Guava's null-safe Objects.equal.
     */
    private boolean equalCallback(OpenapiApp app, GetCorpTokenCfg cfg) {
        if (StringUtils.isBlank(app.getCallbackUrl())) {
            return false;
        }
        if (StringUtils.isBlank(app.getCallbackHost())) {
            return false;
        }
        if (StringUtils.isBlank(app.getUrlToken())) {
            return false;
        }
        if (StringUtils.isBlank(app.getCallbackAeskey())) {
            return false;
        }
        if (!Objects.equal(callbackHost, app.getCallbackHost())) {
            return false;
        }
        if (!Objects.equal(cfg.getCallbackUrl(), app.getCallbackUrl())) {
            return false;
        }
        if (!Objects.equal(cfg.getAeskey(), app.getCallbackAeskey())) {
            return false;
        }
        return Objects.equal(cfg.getToken(), app.getUrlToken());
    }

    /**
     * 配置应用主页
     */
    private void checkAgentHome(OpenapiApp app) {
        log.info("配置应用主页");
        // A missing home-info block counts the same as a different URL, so either one makes the
        // app's home URL get set to homepage.
        if (app.getHomeInfo() == null || !homepage.equals(app.getHomeInfo().getUrl())) {
            List<NameValuePair> formdata = Lists.newArrayList();
            formdata.add(new BasicNameValuePair("app_id", app.getAppId()));
            formdata.add(new BasicNameValuePair("type", "switch2web"));
            formdata.add(new BasicNameValuePair("app_flag", "18"));
            formdata.add(new BasicNameValuePair("url", homepage));
            formdata.add(new BasicNameValuePair("app_type", "APP_TYPE_HOME"));
            setHomeUrl(formdata);
        } else {
            log.info("应用主页无需修改");
        }
    }

    /**
     * 配置到聊天工具栏
     */
    private void checkAgentChatMenu(OpenapiApp app, String corpId) {
        // Adds one toolbar item for each configured menu whose name has no item for this app yet;
        // items that exist under a stale URL are not re-added here, and checkChatMenuOrder
        // rewrites their URL.
        log.info("配置到聊天工具栏");
        List<ChatMenuDto> menus = getConfigMenu();
        if (CollectionUtils.isEmpty(menus)) {
            log.info("服务商没有配置任何页面，无需配置到聊天工具栏。");
            return;
        }
        // 获取当前聊天工具栏
        Map<String, String> map = Maps.newHashMap(); // 当前聊天工具栏已配置的url
        ChatMenu chatMenu = getChatMenu();
        List<ChatMenuItem> items = chatMenu.getPublishBannerBlock();
        if (CollectionUtils.isNotEmpty(items)) {
            for (ChatMenuItem item : items) {
                if (item.getCorpApp() == null || item.getOrder() == null) {
                    continue;
                }
                String appId = item.getCorpApp().getAppId();
                if (app.getAppId().equals(appId)) {
                    log.info("Found {}:{}", item.getItemName(), item.getItemInfo());
                    map.put(item.getItemName(), item.getItemInfo());
                }
            }
        }
        for (ChatMenuDto menu : menus) {
            // remove means each existing name can satisfy a config entry only once.
            String url = map.remove(menu.getName());
            String menuUrl = managerRoot + menu.getUrl().trim() + "?corpId=" + corpId;
            if (url == null) {
                // 添加
                addChatMenu(app, menu.getName(), menuUrl);
            }
        }
        // Runs even when nothing was added, so URL drift and ordering are still checked.
        checkChatMenuOrder(app, menus, corpId);
    }

    private void checkChatMenuOrder(OpenapiApp app, List<ChatMenuDto> menus, String corpId) {
        // 需要重新获取配置好的数据
        ChatMenu chatMenu = getChatMenu();
        List<ChatMenuItem> items = chatMenu.getPublishBannerBlock();
        if (items == null) {
            items = Collections.emptyList();
        }
        String appId = app.getAppId();
        // A published toolbar with fewer entries than configured menus is treated as unordered.
        boolean isOrdered = items.size() >= menus.size();
        int size = menus.size();
        for (int i = 0; isOrdered && i < size; i++) {
            // The earlier size check makes the index lookups safe: with fewer items isOrdered
            // starts false and the loop never runs.
            ChatMenuItem item = items.get(i);
            ChatMenuDto menu = menus.get(i);
            if (item.getCorpApp() == null) {
                isOrdered = false;
                break;
            }
            if (!appId.equals(item.getCorpApp().getAppId())) {
                isOrdered = false;
                break;
            }
            String name = menu.getName().trim();
            if (!item.getItemName().equals(name)) {
                isOrdered = false;
                break;
            }
            String menuUrl = managerRoot + menu.getUrl().trim() + "?corpId=" + corpId;
            String url = item.getItemInfo();
            if (!menuUrl.equals(url)) {
                isOrdered = false;
                break;
            }
        }
        if (isOrdered) {
            log.info("无需调整侧边栏顺序");
            return;
        }
        // A copy of the current toolbar is reordered so that items of other apps stay in it.
        LinkedList<ChatMenuItem> linkedList = Lists.newLinkedList(items);
        Map<String, ChatMenuItem> map = new HashMap<>();
        if (CollectionUtils.isNotEmpty(linkedList)) {
            for (ChatMenuItem item : linkedList) {
                if (item.getCorpApp() == null || item.getOrder() == null) {
                    continue;
                }
                String corpAppId = "";
                if (item.getCorpApp() != null) {
                    corpAppId = item.getCorpApp().getAppId();
                }
                if (app.getAppId().equals(corpAppId)) {
                    // 这个是我们应用配置的
                    log.info("Found {}:{}", item.getItemName(), item.getItemInfo());
                    String name = item.getItemName();
                    // Keyed by appId##name; if two of this app's items share a name, the later one
                    // replaces the earlier in the map.
                    map.put(corpAppId + "##" + name, item);
                }
            }
        }
        // 倒序逐个移到最前，使菜单按配置顺序排在前面
        for (int i = size - 1; i >= 0; i--) {
            // With menus [X,Y] and toolbar [Z,Y,X], i=1 moves Y to the front giving [Y,Z,X], then
            // i=0 moves X giving [X,Y,Z]; configured menus with no toolbar item are skipped.
            ChatMenuDto menu = menus.get(i);
            String key = appId + "##" + menu.getName().trim();
            ChatMenuItem item = map.get(key);
            String menuUrl = managerRoot + menu.getUrl().trim() + "?corpId=" + corpId;
            if (item == null) {
                continue;
            }
            // The item is removed from its old position first, so it ends up in the list only
            // once.
            linkedList.remove(item);
            linkedList.addFirst(item);
            // Rewriting itemInfo lets the publish also correct URLs that no longer match
            // managerRoot or the corp id.
            item.setItemInfo(menuUrl); // 修改Url
        }
        // The whole reordered list is published, which assigns fresh order values 10, 20 and so
        // on.
        publishChatMenu(linkedList);
    }

    /**
     * Bad JSON is logged and treated as no menus, so a misconfigured property skips the toolbar
     * step instead of failing create.
     */
    private List<ChatMenuDto> getConfigMenu() {
        List<ChatMenuDto> list = null;
        try {
            list = JacksonUtil.str2Obj(chatMenuJson,
                    new TypeReference<List<ChatMenuDto>>() {
                    });
        } catch (IOException e) {
            log.error("Failed parsing chatMenu json:{}", chatMenuJson, e);
        }
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        // Entries with a blank name or url are dropped before any toolbar call.
        return list.stream()
                .filter(it -> StringUtils.isNotBlank(it.getName()) && StringUtils.isNotBlank(it.getUrl()))
                .collect(Collectors.toList());
    }

    /**
     * 配置网页授权及JS-SDK
     */
    private void checkAgentJssdk(OpenapiApp app) {
        // When the domains differ, the save sends redirectDomain as both the OAuth redirect domain
        // and the one JS-SDK domain, then posts the ICP status check for the app.
        log.info("配置网页授权及JS-SDK");
        if (!diffJssdk(app)) {
            log.info("网页授权及JS-SDK无需更新");
            return;
        }
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("app_id", app.getAppId()));
        formdata.add(new BasicNameValuePair("redirect_domain", redirectDomain));
        formdata.add(new BasicNameValuePair("is_check_domain_ownership", "false"));
        formdata.add(new BasicNameValuePair("miniprogram_domains[]", redirectDomain));
        formdata.add(new BasicNameValuePair("miniprogram_domains_operate", "true"));
        saveOpenApiApp(formdata);

        checkAndUpdateDomainIcpStatus(app.getAppId());
    }

    /**
     * Returns true when the redirect domain is blank or different, or when the JS-SDK domain list
     * lacks redirectDomain; extra domains in that list do not count as a difference.
     */
    private boolean diffJssdk(OpenapiApp app) {
        if ((StringUtils.isBlank(app.getRedirectDomain())
                || !app.getRedirectDomain().equals(redirectDomain))) {
            log.info("检测到未配置OAuth2.0网页授权功能的回调域名");
            return true;
        }
        if (CollectionUtils.isEmpty(app.getMiniprogramDomains())
                || !app.getMiniprogramDomains().contains(redirectDomain)) {
            log.info("检测到未配置JS-SDK可信域名");
            return true;
        }
        return false;
    }

    /**
     * 配置Web网页扫一扫授权回调域名
     */
    private void checkAgentWebApp(OpenapiApp app) {
        // Sends redirect_domain2 together with the app's current app flag and iOS and Android
        // fields, sent back as the app already has them.
        log.info("配置Web网页扫一扫授权回调域名");
        if (!diffWebApp(app)) {
            log.info("Web网页扫一扫授权回调域名无需更新");
            return;
        }
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("app_id", app.getAppId()));
        if (app.getAppFlag() != null) {
            formdata.add(new BasicNameValuePair("app_flag", String.valueOf(app.getAppFlag())));
        }
        formdata.add(new BasicNameValuePair("redirect_domain2", redirectDomain));
        formdata.add(new BasicNameValuePair("b_ios", String.valueOf(app.getBIos())));
        formdata.add(new BasicNameValuePair("bundleid", app.getBundleId()));
        formdata.add(new BasicNameValuePair("b_android", String.valueOf(app.getBAndroid())));
        formdata.add(new BasicNameValuePair("signature_android", app.getSignatureAndroid()));
        formdata.add(new BasicNameValuePair("packagename", app.getPackageName()));
        saveOpenApiApp(formdata);
    }

    /**
     * A blank redirect_domain2 or any other value than redirectDomain counts as a difference.
     */
    private boolean diffWebApp(OpenapiApp app) {
        if (!StringUtils.isBlank(app.getRedirectDomain2())
                && app.getRedirectDomain2().equals(redirectDomain)) {
            return false;
        }
        log.info("检测到未配置Web网页扫一扫授权回调域名");
        return true;
    }

    /**
     * 配置客户联系API接收消息
     */
    private void checkExternalCallback(OpenapiApp app, GetCorpTokenCfg cfg) {
        // Same compare-then-save as checkAgentCallback, but it sends only the URL, token, AES key,
        // app_id and host, with no report flags.
        log.info("配置客户联系API接收消息");
        if (equalCallback(app, cfg)) {
            log.info("客户联系API接收消息回调无需更新");
            return;
        }
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("callback_url", cfg.getCallbackUrl()));
        formdata.add(new BasicNameValuePair("url_token", cfg.getToken()));
        formdata.add(new BasicNameValuePair("callback_aeskey", cfg.getAeskey()));
        formdata.add(new BasicNameValuePair("app_id", app.getAppId()));
        formdata.add(new BasicNameValuePair("callback_host", callbackHost));
        saveOpenApiApp(formdata);
    }

    /**
     * 配置通讯录同步助手API编辑功能
     */
    private void checkContactApiOpen(OpenapiApp app) {
        // Missing contact-sync app is not an error: it is only logged, and create continues.
        log.info("尝试开启通讯录同步助手API编辑功能");
        if (app == null) {
            log.warn("未找到[{}]应用，无法开启API编辑功能", CONTACT_APP_NAME);
            return;
        }
        if (hasContactApiOpen(app)) {
            log.info("通讯录同步助手API编辑功能已经开启，无需更新。");
            return;
        }
        // Sends arch_rw_flag 1 with app_open true in the same save, so after this call both fields
        // checked by hasContactApiOpen are set.
        List<NameValuePair> formdata = Lists.newArrayList();
        formdata.add(new BasicNameValuePair("arch_rw_flag", "1"));
        formdata.add(new BasicNameValuePair("b_open_sync_edit", "true"));
        formdata.add(new BasicNameValuePair("app_id", app.getAppId()));
        formdata.add(new BasicNameValuePair("app_open", "true"));
        saveOpenApiApp(formdata);
    }

    /**
     * Open means both appOpen and archRwFlag are non-null and non-zero; for example appOpen=1 with
     * archRwFlag=0 returns false and causes a save.
     */
    private boolean hasContactApiOpen(OpenapiApp app) {
        if (app.getAppOpen() == null || app.getAppOpen() == 0) {
            return false;
        }
        return !(app.getArchRwFlag() == null || app.getArchRwFlag() == 0);
    }

    /**
     * 保存通讯录secret
     */
    private void checkContactSecret(OpenapiApp app, GetCorpTokenCfg cfg) {
        // Stores the contact secret only when the app reports a non-blank secret different from
        // the stored one; a failure from settingContactService is logged and not rethrown.
        log.info("尝试获取通讯录secret");
        if (StringUtils.isBlank(app.getSecret())) {
            log.info("未能获取通讯录secret，需要手动配置。");
            return;
        }
        if (app.getSecret().equals(cfg.getSecret())) {
            log.info("通讯录secret无需更新");
            return;
        }
        SetCorpSecretReq params = new SetCorpSecretReq();
        params.setSecret(app.getSecret());
        try {
            settingContactService.set(params);
        } catch (Exception e) {
            log.error("配置通讯录secret失败", e);
        }
    }
}
