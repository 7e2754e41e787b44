/*
 * Handles mini-program work for a merchant, keyed by bizId or appId. It fetches access tokens,
 * builds scheme links, exchanges login codes for sessions, reads categories and shop details, and
 * refreshes or lists the stored AppletInfo rows. Remote calls go through configured URLs with
 * HttpClientUtils or through injected SDK APIs. Per-applet tokens come from
 * AppletAccessTokenService; component tokens come from ComponentTokenService. Redis is shared
 * state: getAccessToken writes the token under tokenKey, and getAppletSession caches session
 * results under "appletInfo:" plus the login code. That cache is what lets getSessionInfo and
 * isAuth reuse one login code within a minute.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletAPI;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletCategoryAPI;
import cn.mirevo.scrm.weixin.sdk.api.component.ComponentAuthAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopAPI;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizerInfo;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizerInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CategoriesDto;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CategoriesListDto;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.JsCode2SessionReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.category.GetAllCategoriesResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ShopInfoDto;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.ShopInfoResp;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.HttpClientUtils;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.applet.dto.req.AppletReq;
import com.syrizo.scrm.applet.dto.req.Code2SessionReq;
import com.syrizo.scrm.applet.dto.req.CodeSessionReqDto;
import com.syrizo.scrm.applet.dto.req.GenSchemeReqDto;
import com.syrizo.scrm.applet.dto.resp.AppletBaseInfoResp;
import com.syrizo.scrm.applet.dto.resp.AppletIsAuthResp;
import com.syrizo.scrm.applet.dto.resp.AppletListResp;
import com.syrizo.scrm.applet.dto.resp.AppletSchemeRespDto;
import com.syrizo.scrm.applet.dto.resp.AppletTokenRespDto;
import com.syrizo.scrm.applet.dto.resp.CodeSessionRespDto;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.entity.AppletAuditRelease;
import com.syrizo.scrm.dal.applet.entity.AppletVersion;
import com.syrizo.scrm.dal.applet.mapper.AppletAuditReleaseMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletVersionMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dto.req.CategoriesReq;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.service.MeetingUrlCommonService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service
public class AppletServiceImpl implements AppletService {

    private static final Logger log = LoggerFactory.getLogger(AppletServiceImpl.class);

    @Resource
    private AppletCategoryAPI appletCategoryAPI;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private AppletInfoMapper appletInfoMapper;

    /**
     * Credentials of one fixed, configured applet; getAccessToken and code2Session use these, not
     * the per-merchant applets in AppletInfo.
     */
    @Value("${scrm.applet.appid}")
    private String appId;
    @Value("${scrm.applet.secret}")
    private String appSecret;
    @Value("${scrm.applet.getAccessToken.url}")
    private String getTokenUrl;
    @Value("${scrm.applet.generateScheme.url}")
    private String generateScheme;
    @Value("${scrm.applet.code2Session.url}")
    private String codeSessionUrl;

    /**
     * Redis key that getAccessToken overwrites with each newly fetched token; the value is set
     * without an expiry.
     */
    @Value("${scrm.applet.accessToken.key}")
    private String tokenKey;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private ComponentAuthAPI componentAuthAPI;

    @Autowired
    private ComponentTokenService componentTokenService;

    @Value("${wx.component.appid}")
    private String componentAppId;

    @Autowired
    private AppletAPI appletAPI;
    @Resource
    private WxShopAPI wxShopAPI;
    @Resource
    private CcCustomerNumService ccCustomerNumService;

    /**
     * Prefix for session cache keys; a login code "abc" becomes the key "appletInfo:abc", which
     * holds the session JSON for one minute.
     */
    private static final String APPLET_SESSION_INFO_KEY = "appletInfo:";

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private ExternalContactClient externalContactClient;

    @Resource
    private AppletAuditReleaseMapper appletAuditReleaseMapper;
    @Resource
    private AppletVersionMapper appletVersionMapper;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;

    /**
     * Requests a token with the client_credential grant for the configured appId/secret, stores it
     * in Redis under tokenKey and returns it. Returns null when the response parses to null or
     * when anything in the try block throws.
     */
    @Override
    public String getAccessToken() {
        Map<String, String> param = new HashMap<>();
        param.put("grant_type", "client_credential");
        param.put("appid", appId);
        param.put("secret", appSecret);

        log.info("getAccessToken appid: {}", appId);
        String resultJson;
        try {
            resultJson = HttpClientUtils.doGet(getTokenUrl, param, null, StandardCharsets.UTF_8.toString());
            log.info("getAccessToken Url: {}", getTokenUrl);
            AppletTokenRespDto respDto = JacksonUtil.str2Obj(resultJson, AppletTokenRespDto.class);

            // Any non-null errCode counts as failure here, even 0; code2Session below treats 0 as
            // success instead.
            if (respDto == null) {
                return null;
            }
            if (respDto.getErrCode() != null) {
                // This exception is thrown inside the try, so the catch below logs it and the
                // method returns null rather than propagating it.
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, respDto.getErrMsg());
            }

            ValueOperations<String, Object> opsForValue = redisTemplate.opsForValue();
            opsForValue.set(tokenKey, respDto.getAccessToken());
            return respDto.getAccessToken();
        } catch (Exception e) {
            log.error("getAccessToken error", e);
        }
        return null;
    }

    /**
     * Builds the scheme-generation body from the request, finds the merchant's authorized applet,
     * and posts with that applet's token. Results differ by case: "" when the merchant has no
     * authorized applet; null when the token is blank, the reply does not parse, or any step
     * throws; otherwise the openlink string.
     */
    @Override
    public String getSchemeUrl(GenSchemeReqDto reqDto) {
        reqDto.validate();

        Map<String, Object> param = new HashMap<>();
        // Each field is added only when non-null, so an unset option is left out of the JSON body
        // rather than sent as null.
        if (reqDto.getJumpWxaReqDto() != null) {
            param.put("jump_wxa", reqDto.getJumpWxaReqDto());
        }
        if (reqDto.getIsExpire() != null) {
            param.put("is_expire", reqDto.getIsExpire());
        }
        if (reqDto.getExpireType() != null) {
            param.put("expire_type", reqDto.getExpireType());
        }
        if (reqDto.getExpireTime() != null) {
            param.put("expire_time", reqDto.getExpireTime());
        }
        if (reqDto.getExpireInterval() != null) {
            param.put("expire_interval", reqDto.getExpireInterval());
        }
        log.info("getSchemeUrl param: {}", param);

        //查询商户下已授权、已认证的小程序
        String authorizedAppId = appletInfoMapper.selectOneAppIdByBizIdAndStatus(reqDto.getBizId(), AppletAuthStatus.AUTHORIZED.getStatus(), NumberUtils.INTEGER_ZERO);
        // The empty string here, as distinct from null later, tells callers that no authorized
        // applet exists rather than that a call failed.
        if (StringUtils.isBlank(authorizedAppId)) {
            log.info("商户bizId:{}下未查询到已授权已认证的小程序", reqDto.getBizId());
            return "";
        }

        String resultJson;
        try {
            String accessToken = appletAccessTokenService.getAccessToken(authorizedAppId);
            log.info("getSchemeUrl accessToken isBlank: {}", StringUtils.isBlank(accessToken));
            // Double negation: this returns null when the token is blank.
            if (!StringUtils.isNotBlank(accessToken)) {
                return null;
            }

            String schemeUrl =  generateScheme + "?access_token=" + accessToken;
            resultJson = HttpClientUtils.doJsonPost(schemeUrl, param, StandardCharsets.UTF_8.toString());
            log.info("getSchemeUrl Url: {}, resultJson: {}", generateScheme, resultJson);
            AppletSchemeRespDto respDto = JacksonUtil.str2Obj(resultJson, AppletSchemeRespDto.class);

            if (respDto == null) {
                return null;
            }
            // A non-zero errcode becomes a BusinessException, but the catch below swallows it, so
            // the caller still receives null.
            if (respDto.getErrcode() != 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, respDto.getErrmsg());
            }
            log.info("getSchemeUrl getOpenlink: {}", respDto.getOpenlink());
            return respDto.getOpenlink();
        } catch (Exception e) {
            log.error("getSchemeUrl error", e);
        }
        return null;
    }

    /**
     * Exchanges a mini-program login code for openId/unionId using the fixed configured
     * appId/secret and the authorization_code grant. A null or 0 errCode counts as success. On a
     * parse-to-null, an error code or any exception it returns null.
     */
    @Override
    public CodeSessionRespDto code2Session(CodeSessionReqDto reqDto) {
        reqDto.validate();

        Map<String, String> param = new HashMap<>();
        param.put("appid", appId);
        param.put("secret", appSecret);
        param.put("js_code", reqDto.getJsCode());
        param.put("grant_type", "authorization_code");
        log.info("code2Session appid: {}", appId);

        String resultJson;
        try {
            resultJson = HttpClientUtils.doGet(codeSessionUrl, param, null, StandardCharsets.UTF_8.toString());
            log.info("code2Session Url: {}", codeSessionUrl);
            CodeSessionRespDto respDto = JacksonUtil.str2Obj(resultJson, CodeSessionRespDto.class);

            if (respDto == null) {
                return null;
            }
            if (respDto.getErrCode() != null && respDto.getErrCode() != 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, respDto.getErrMsg());
            }
            log.info("code2Session openId: {}, unionId: {}", respDto.getOpenId(), respDto.getUnionId());
            return respDto;
        } catch (Exception e) {
            log.error("code2Session error", e);
        }
        return null;
    }

    /**
     * Requires a logged-in user whose merchant has an authorized WX_SHOP applet. It fetches every
     * category with that applet's token and keeps only the direct children of req.getId(). For
     * example, with categories {id 5, father 1}, {id 6, father 2} and req id 1, only id 5 is
     * returned.
     */
    @Override
    public List<CategoriesDto> categories(CategoriesReq req) {
        log.info("categories req:{}", req);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        req.validate();

        AppletInfo appletInfo = selectAuthorizedByBizId(userInfo.getBizId());
        Preconditions.checkArgument(appletInfo != null, "小程序不存在或已取消授权");

        List<CategoriesDto> list = new ArrayList<>();
        GetAllCategoriesResp allCategories;
        try {
            // The token is looked up per call from the stored applet's appId; a failed fetch
            // becomes a user-facing BusinessException instead of returning an empty list.
            allCategories = appletCategoryAPI.getAllCategories(appletAccessTokenService.getAccessToken(appletInfo.getAppId()));
        } catch (Exception e) {
            log.error("请求微信获取小程序类目异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取类目失败，请稍后重试");
        }
        log.info("请求微信获取小程序类目 allCategories size:{}", allCategories.getCategoriesList().getCategoriesDto().size());

        CategoriesListDto categoriesList = allCategories.getCategoriesList();
        Preconditions.checkArgument(categoriesList != null, "获取类目失败，获取结果为空，请稍后重试");
        List<CategoriesDto> categoriesDto = categoriesList.getCategoriesDto();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(categoriesDto), "获取类目失败，获取结果为空，请稍后重试");

        // Children are kept in the order the remote list gives them; entries with a null father
        // never match, and an id with no children yields an empty list.
        for (CategoriesDto dto : categoriesDto) {
            if (dto.getFather() != null && dto.getFather().equals(req.getId())) {
                list.add(dto);
            }
        }
        return list;
    }


    /**
     * Query-by-example: the non-null fields (bizId, WX_SHOP business type, authorized status) form
     * the WHERE conditions, so applets of other business types are not returned here.
     */
    @Override
    public AppletInfo selectAuthorizedByBizId(Long bizId) {
        AppletInfo shopExist = new AppletInfo();
        shopExist.setBizId(bizId);
        shopExist.setBusinessType(AppletUseBusinessType.WX_SHOP.getType());
        shopExist.setAuthStatus(AppletAuthStatus.AUTHORIZED.getStatus());
        return appletInfoMapper.selectOne(shopExist);
    }

    /**
     * Unlike selectAuthorizedByBizId, this filters by appId and status without a business-type
     * condition, so it can return an authorized applet of any type.
     */
    @Override
    public AppletInfo selectAuthorizedByAppId(Long bizId, String appId) {
        AppletInfo select = new AppletInfo();
        select.setAppId(appId);
        select.setBizId(bizId);
        select.setAuthStatus(AppletAuthStatus.AUTHORIZED.getStatus());
        return appletInfoMapper.selectOne(select);
    }

    /**
     * Mixes live and stored data. Name, logo and type come from the live shop-info call; appId
     * comes from the stored record, and originId from the stored userName. A failed remote call is
     * rethrown as a BusinessException.
     */
    @Override
    public AppletBaseInfoResp baseInfo() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        AppletInfo appletInfo = selectAuthorizedByBizId(userInfo.getBizId());
        Preconditions.checkArgument(appletInfo != null, "小程序不存在或已取消授权");
        AppletBaseInfoResp resp = new AppletBaseInfoResp();
        ShopInfoResp shopInfo;
        try {
            shopInfo = wxShopAPI.getShopInfo(appletAccessTokenService.getAccessToken(appletInfo.getAppId()));
        } catch (Exception e) {
            log.error("baseInfo 实时查询小程序基本信息异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取基本信息失败，请稍后重试");
        }
        ShopInfoDto data = shopInfo.getData();
        resp.setName(data.getStoreName());
        resp.setLogo(data.getLogo());
        resp.setType(data.getType());
        resp.setAppId(appletInfo.getAppId());
        resp.setOriginId(appletInfo.getUserName());
        return resp;
    }

    /**
     * Fetches all categories with the caller-supplied token and scans them linearly, returning the
     * first whose id equals the given id, or null when none matches. An empty or missing remote
     * list fails the precondition instead of returning null.
     */
    @Override
    public CategoriesDto getCategoryByAccessTokenAndId(String accessToken, Integer id) {
        GetAllCategoriesResp allCategories;
        try {
            allCategories = appletCategoryAPI.getAllCategories(accessToken);
        } catch (Exception e) {
            log.error("请求微信获取小程序类目异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取类目失败，请稍后重试");
        }
        log.info("请求微信获取小程序类目 allCategories:{}", allCategories);

        CategoriesListDto categoriesList = allCategories.getCategoriesList();
        Preconditions.checkArgument(categoriesList != null, "获取类目失败，获取结果为空，请稍后重试");
        List<CategoriesDto> categoriesDto = categoriesList.getCategoriesDto();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(categoriesDto), "获取类目失败，获取结果为空，请稍后重试");
        for (CategoriesDto dto : categoriesDto) {
            if (dto.getId().equals(id)) {
                return dto;
            }
        }
        return null;
    }

    /**
     * Refreshes a stored applet from the authorizer info held by the component platform. A blank
     * appId is a no-op. The component token is obtained first because apiGetAuthorizerInfo needs
     * it together with componentAppId.
     */
    @Override
    public void resetAppletInfo(String appId) {
        log.info("resetAppletInfo with appId={}", appId);
        if (StringUtils.isBlank(appId)) {
            return;
        }
        String componentAccessToken = componentTokenService.getComponentAccessToken();
        //根据authorizer_appid查询已授权的帐号信息
        AuthorizerInfoResp appInfo = componentAuthAPI.apiGetAuthorizerInfo(componentAccessToken, componentAppId, appId);
        AuthorizerInfo authorizerInfo = appInfo.getAuthorizerInfo();
        // The row is looked up by appId only and then updated in place, so its id and other stored
        // columns are kept.
        AppletInfo appletInfo = appletInfoMapper.queryByAppId(appId);
        appletInfo.setLogo(authorizerInfo.getHeadImg());
        //小程序需要更新的是principalName认证主体名称
        appletInfo.setPrincipalName(authorizerInfo.getPrincipalName());
        appletInfo.setQrcodeUrl(authorizerInfo.getQrcodeUrl());
        // The remote nickname is stored as storeName, which list() and getAppletSimpleInfo later
        // show as the applet's name.
        appletInfo.setStoreName(authorizerInfo.getNickName());
        appletInfo.setUserName(authorizerInfo.getUserName());

        // The selective update writes the refreshed fields without rebuilding the rest of the row.
        appletInfoMapper.updateByPrimaryKeySelective(appletInfo);
    }

    /**
     * Returns null unless the appId belongs to a stored applet whose authStatus is 1. Otherwise it
     * gets the session (cached or remote), links the unionId/openId to a contact under the
     * applet's corpId, and stores the session key. The response carries only errCode, errMsg,
     * openId and unionId; the session key stays server-side.
     */
    @Override
    public CodeSessionRespDto getSessionInfo(Code2SessionReq req) {
        log.info("getSessionInfo with req={}", req);
        req.validate();
        AppletInfo appletInfo = appletInfoMapper.queryByAppId(req.getAppId());
        if (Objects.isNull(appletInfo) || appletInfo.getAuthStatus() != 1) {
            return null;
        }

        CodeSessionRespDto dto = new CodeSessionRespDto();

        AppletSessionResp resp = getAppletSession(req);

        // unionId转换
        meetingUrlCommonService.unionId2contactId(appletInfo.getCorpId(), resp.getUnionId(), resp.getOpenId());

        // The session key is saved per appId and openId through AppletSettingServiceImpl so later
        // calls for this user can look it up without a new login code.
        AppletSettingServiceImpl.keepSessionKey(stringRedisTemplate, req.getAppId(), resp.getOpenId(), resp.getSessionKey());
        dto.setErrCode(resp.getErrCode());
        dto.setErrMsg(resp.getErrMsg());
        dto.setOpenId(resp.getOpenId());
        dto.setUnionId(resp.getUnionId());
        return dto;
    }

    /**
     * A login code is typically single-use, so the first exchange is cached for one minute under
     * the code. A second call with the same code, such as isAuth after getSessionInfo, then reuses
     * the stored result. A cached value that fails to parse becomes a BusinessException rather
     * than triggering a fresh exchange.
     */
    private AppletSessionResp getAppletSession(Code2SessionReq req) {
        String redisKey = APPLET_SESSION_INFO_KEY + req.getJsCode();
        String value = stringRedisTemplate.opsForValue().get(redisKey);
        AppletSessionResp appletSessionResp;
        if (StringUtils.isNotBlank(value)) {
            log.info("从缓存中获取appletSession, appId:{}", req.getAppId());
            try {
                appletSessionResp = JacksonUtil.str2Obj(value, AppletSessionResp.class);
                return appletSessionResp;
            } catch (Exception e) {
                log.error("getAppletSession异常 从缓存中获取解析异常", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
            }
        }
        // Cache miss: the exchange is made on behalf of the applet through the component platform,
        // so it needs the component token and componentAppId rather than the applet's own secret.
        String componentAccessToken = componentTokenService.getComponentAccessToken();
        JsCode2SessionReq jsCode2SessionReq = new JsCode2SessionReq();
        jsCode2SessionReq.setAppId(req.getAppId());
        jsCode2SessionReq.setJsCode(req.getJsCode());
        jsCode2SessionReq.setComponentAppId(componentAppId);
        jsCode2SessionReq.setComponentAccessToken(componentAccessToken);
        AppletSessionResp session = appletAPI.code2Session(jsCode2SessionReq);
        // Whatever the exchange returns is cached, including a response that carries an error
        // code.
        stringRedisTemplate.opsForValue().set(redisKey, JacksonUtil.obj2Str(session), 1, TimeUnit.MINUTES);
        return session;
    }

    /**
     * Asks the customer center for the customer number tied to this merchant, applet, openId and
     * unionId; the returned number is only logged.
     */
    private void syncToCustomer(Code2SessionReq req, AppletInfo appletInfo, AppletSessionResp resp) {
        log.info("用户登录小程序 同步信息至客户中心 req:{},bizId:{},appId:{},openId:{},unionId:{}",
                req, appletInfo.getBizId(), appletInfo.getAppId(), resp.getOpenId(), resp.getUnionId());
        String customerNum = ccCustomerNumService.getCustomerNumByMiniProgram(appletInfo.getBizId(), appletInfo.getAppId(),
                resp.getOpenId(), resp.getUnionId());
        log.info("ccCustomerNumService getCustomerNumByMiniProgram res:{}", customerNum);
    }

    /**
     * Answers whether the mini-program user already exists in the customer center. The answer
     * stays false when the applet is unknown or its authStatus is not 1, and when the customer is
     * new.
     */
    @Override
    public AppletIsAuthResp isAuth(Code2SessionReq req) {
        log.info("isAuth req:{}", req);
        req.validate();
        AppletIsAuthResp resp = new AppletIsAuthResp();
        resp.setAuth(false);

        AppletInfo appletInfo = appletInfoMapper.queryByAppId(req.getAppId());
        if (Objects.isNull(appletInfo) || appletInfo.getAuthStatus() != 1) {
            log.info("isAuth 通过appId查询小程序信息为空或未授权");
            return resp;
        }
        AppletSessionResp appletSession = getAppletSession(req);

        //unionId转换
        meetingUrlCommonService.unionId2contactId(appletInfo.getCorpId(), appletSession.getUnionId(), appletSession.getOpenId());

        // Existence is checked by merchant, applet, openId and unionId together, after the
        // unionId-to-contact mapping above has run.
        boolean isExist = ccCustomerNumService.appIdAndOpenIdIsExistByMiniProgram(appletInfo.getBizId(), appletInfo.getAppId(), appletSession.getOpenId(),
                appletSession.getUnionId());

        if (isExist) {
            resp.setAuth(true);
        }else {
            //客户不存在时，异步同步信息至客户中心
            CompletableFuture.runAsync(() ->  {
                try {
                    syncToCustomer(req, appletInfo, appletSession);
                } catch (Exception e) {
                    log.error("用户登录小程序 同步信息至客户中心异常", e);
                }
            });
        }
        return resp;
    }

    /**
     * Lists the current merchant's non-deleted applets, skipping unauthorized ones. Each entry is
     * enriched with the most recent audit status and version from two batch queries. An applet
     * with no audit or version row keeps those response fields unset.
     */
    @Override
    public List<AppletListResp> list() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        AppletInfo select = new AppletInfo();
        select.setBizId(currentUser.getBizId());
        select.setIsDeleted(0);
        List<AppletInfo> appletInfoList = appletInfoMapper.select(select);
        if (CollectionUtils.isEmpty(appletInfoList)) {
            return Collections.emptyList();
        }
        // Blank appIds are dropped before the batch queries, so those rows still get listed but
        // never find an audit or version entry.
        List<String> appIds = appletInfoList.stream().map(AppletInfo::getAppId).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        List<AppletAuditRelease> appletAuditReleases = appletAuditReleaseMapper.selectRecentRecordByAppIds(appIds);
        // toMap needs at most one row per appId from each query; two rows with the same appId
        // would make it throw IllegalStateException.
        Map<String, AppletAuditRelease> auditMap = appletAuditReleases.stream().collect(Collectors.toMap(AppletAuditRelease::getAppId, Function.identity()));
        List<AppletVersion> appletVersions = appletVersionMapper.selectRecentRecordByAppIds(appIds);
        Map<String, AppletVersion> versionMap = appletVersions.stream().collect(Collectors.toMap(AppletVersion::getAppId, Function.identity()));
        List<AppletListResp> list = new ArrayList<>(appletInfoList.size());
        for (AppletInfo appletInfo : appletInfoList) {
            if (AppletAuthStatus.UNAUTHORIZED.getStatus().equals(appletInfo.getAuthStatus())) {
                continue;
            }
            String appId = appletInfo.getAppId();
            AppletListResp resp = new AppletListResp();
            // The response id is the appId itself, not the database id.
            resp.setId(appId);
            resp.setAppId(appId);
            resp.setName(appletInfo.getStoreName());
            resp.setAuthStatus(appletInfo.getAuthStatus());
            AppletAuditRelease appletAuditRelease = auditMap.get(appId);
            if (appletAuditRelease != null) {
                resp.setAuditStatus(appletAuditRelease.getAuditStatus());
            }
            AppletVersion appletVersion = versionMap.get(appId);
            if (appletVersion != null) {
                resp.setVersion(appletVersion.getVersion());
            }
            list.add(resp);
        }

        return list;
    }

    /**
     * Finds the merchant's non-deleted applet for one business type. bizId and businessType are
     * required; a null appletAuthStatus leaves status out of the example, so an applet in any
     * status can match.
     */
    @Override
    public AppletInfo getByBusinessType(Long bizId, AppletUseBusinessType businessType, AppletAuthStatus appletAuthStatus) {
        log.info("getByBusinessType, bizId:{}, businessType:{}, appletAuthStatus:{}", bizId, businessType, appletAuthStatus);
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(businessType != null, "businessType不能为空");

        AppletInfo select = new AppletInfo();
        select.setIsDeleted(0);
        select.setBizId(bizId);
        select.setBusinessType(businessType.getType());
        if (appletAuthStatus != null) {
            select.setAuthStatus(appletAuthStatus.getStatus());
        }
        return appletInfoMapper.selectOne(select);
    }

    /**
     * Returns only name and logo, read from the stored newest authorized record without any remote
     * call, unlike baseInfo. A null or negative bizId returns null; 0 passes the check. A merchant
     * with no matching applet also gets null.
     */
    @Override
    public AppletBaseInfoResp getAppletSimpleInfo(AppletReq req) {
        log.info("getAppletSimpleInfo,req:{}", req);
        if(req.getBizId() == null || req.getBizId() < 0){
            log.info("请求参数不合法,req:{}",req);
            return null;
        }

        //查询商户下最新的已授权、已认证的小程序
        AppletInfo appletInfo = appletInfoMapper.selectNewestAppletByBizIdAndStatus(req.getBizId(), AppletAuthStatus.AUTHORIZED.getStatus(),
                NumberUtils.INTEGER_ZERO);


        if(appletInfo == null){
            log.warn("根据bizId:{}未查询到已授权、已认证的小程序", req.getBizId());
            return null;
        }
        AppletBaseInfoResp resp = new AppletBaseInfoResp();
        resp.setName(appletInfo.getStoreName());
        resp.setLogo(appletInfo.getLogo());
        return resp;
    }


}
