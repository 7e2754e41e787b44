/*
 * Builds the WeChat OAuth links that lead users into live meetings, meeting playbacks and
 * goods-detail pages on the manager site, and handles the callbacks that turn an OAuth code into
 * an openId or unionId tied to a customerStr. The link builders fill one of two authorize-URL
 * templates, the silent snsapi_base one or the snsapi_userinfo one, with the merchant's
 * official-account appId, the component appId and a URL-encoded callback, and can store the result
 * as a short URL. The live and playback callbacks exchange the code and fetch user info. If the
 * silent scope gave no unionId, they send the user back through the auth middle page with the
 * userinfo scope; otherwise they record the customer and redirect into the meeting or its
 * playback. When an appId or code is missing, or the token exchange fails, the user is sent to the
 * plain meeting URL instead, while a small thread pool owned by the instance runs background
 * customerStr merges.
 */
package com.syrizo.scrm.service.impl;

import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import cn.mirevo.scrm.weixin.sdk.api.WxOAuth2API;
import cn.mirevo.scrm.weixin.sdk.entity.sns.SnsAccessToken;
import cn.mirevo.scrm.weixin.sdk.entity.sns.SnsUserinfo;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.enums.WxOAuthScope;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dto.GoodsDetailOfficialAuthUrlDto;
import com.syrizo.scrm.dto.MeetingCustomerInfoDto;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.service.MeetingUrlService;
import com.syrizo.trace.utils.TraceIdUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton: every request thread shares the injected services, the configured URLs and the
 * thread pool, so none of the fields may hold per-request state.
 */
@Service
public class MeetingUrlServiceImpl implements MeetingUrlService {

    private static final Logger log = LoggerFactory.getLogger(MeetingUrlServiceImpl.class);

    /**
     * Authorize URL template for the snsapi_userinfo scope, which lets the callback read the
     * nickname, avatar and unionId. Its three ${...} placeholders are filled with plain
     * String.replace, so the value put into redirect_uri must already be URL-encoded. Only the two
     * H5 login builders use it, as the second step after a silent attempt produced no unionId.
     */
    private static final String LIVE_DELIVERY_USER_INFO_URL = "https://open.weixin.qq.com/connect/oauth2/authorize" +
            "?appid=${appId}&redirect_uri=${redirect_uri}" +
            "&response_type=code&scope=snsapi_userinfo" +
            "&component_appid=${component_appid}";

    /**
     * Same template with the silent snsapi_base scope. The first-step links for meetings,
     * playbacks and goods detail use it, and the goods-detail flow needs nothing beyond the openId
     * it returns.
     */
    private static final String LIVE_DELIVERY_USER_BASE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize" +
            "?appid=${appId}&redirect_uri=${redirect_uri}" +
            "&response_type=code&scope=snsapi_base" +
            "&component_appid=${component_appid}";

    /**
     * Path on the manager domain that getBackendMeetingCommerceUrl puts in front of the meeting
     * query parameters before shortening the result.
     */
    private static final String BACKEND_MEETING_COMMERCE_URL = "/meeting/backendMeetingCommerceUrl.json";

    /**
     * The ':' with nothing after it gives this and the next three properties an empty default when
     * unset, so a URL built from an unset one starts directly with its query string.
     */
    @Value("${scrm.meeting.deliveryCallbackUrl:}")
    private String meetingDeliveryCallbackUrl;
    @Value("${scrm.meeting.deliveryGoodsDetailCallbackUrl:}")
    private String deliveryGoodsDetailCallbackUrl;
    @Value("${scrm.meeting.playbackAuthCallbackUrl:}")
    private String playbackAuthCallbackUrl;
    /**
     * The URL-encoded authorize URL is appended directly to this value, and the live-meeting
     * variant then adds '&meetingNum=', so the configured value is expected to already open a
     * query string ending in a parameter name and '='.
     */
    @Value("${scrm.meeting.authMiddlePage:}")
    private String authMiddlePage;
    /**
     * Unlike the callback properties, these two have no default, so Spring fails at startup if
     * they are missing. Together they form the base for backend links and for the isManagerPage
     * prefix check.
     */
    @Value("${scrm.domain.protocol}")
    private String domainProtocol;
    @Value("${scrm.domain.scrm-manager}")
    private String managerDomain;

    @Resource
    private ComponentTokenService componentTokenService;
    @Resource
    private ShortUrlService shortUrlService;
    @Resource
    private IdGen idGen;
    @Resource
    private WxOAuth2API wxOAuth2API;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private MeetingCacheService meetingCacheService;
    @Resource
    private OfficialAccountMapper officialAccountMapper;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;
    @Resource
    private ParamEncryService paramEncryService;
    @Resource
    private ParamEncryMapper paramEncryMapper;

    /**
     * Processor count, read once when the bean is constructed; it is the pool's core size, and
     * twice it is the maximum size.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * ThreadPoolExecutor adds threads above the core size only after the bounded queue of 1024 is
     * full, and idle extra threads die after 10 seconds. Once the queue is full and all size*2
     * threads are busy, CallerRunsPolicy runs the task on the submitting request thread, which
     * slows that request instead of rejecting the task.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque(1024),
            new NamedThreadFactory("meetingUrlService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @PostConstruct
    public void init() {
        // Runs once after injection, so the monitor sees the same pool instance that
        // buildGoodsDetailOfficialAuthUrl submits to.
        ThreadPoolMonitorUtils.addToMonitor(threadPool);
    }

    /**
     * Returns a short link to the backend endpoint. Example: meetingNum M1, channelNum C2, blank
     * weworkUserNum and isPlayback false give
     * protocol+domain+/meeting/backendMeetingCommerceUrl.json?meetingNum=M1&channelNum=C2&isPlayback=false,
     * which is then shortened. When the business has no official account, meetingOriginUrl comes
     * back unchanged and no short URL is recorded.
     */
    @Override
    public String getBackendMeetingCommerceUrl(Long bizId, String meetingNum, String meetingOriginUrl, String channelNum,
                                               String weworkUserNum, boolean isPlayback) {
        log.info("getBackendMeetingCommerceUrl bizId:{} channelNum:{} meetingNum:{} weworkUserNum:{} isPlayback:{}",
                bizId, channelNum, meetingNum, weworkUserNum, isPlayback);
        // This method reads the account through the mapper instead of
        // meetingCacheService.getOfficialAppId, and the appId it gets is used only to label the
        // short-URL record.
        OfficialAccount officialAccount = officialAccountMapper.queryLatestByBizId(bizId);
        if (officialAccount == null) {
            return meetingOriginUrl;
        }
        String appId = officialAccount.getAppId();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.domainProtocol).append(this.managerDomain).append(BACKEND_MEETING_COMMERCE_URL)
                .append("?meetingNum=").append(meetingNum);
        if (StringUtils.isNotBlank(channelNum)) {
            stringBuilder.append("&channelNum=").append(channelNum);
        }
        if (StringUtils.isNotBlank(weworkUserNum)) {
            stringBuilder.append("&weworkUserNum=").append(weworkUserNum);
        }
        // isPlayback is always appended, even when false, so each link states whether it targets
        // the live room or the playback.
        stringBuilder.append("&isPlayback=").append(isPlayback);
        // getShortUrl first looks for a record with the same long URL, so repeated calls with the
        // same arguments return the same short link instead of creating a new one each time.
        String shortUrl = getShortUrl(stringBuilder.toString(), appId);
        log.info("getBackendMeetingCommerceUrl,longUrl:{},shortUrl:{}", stringBuilder.toString(), shortUrl);
        return shortUrl;
    }

    /**
     * Serves the backend endpoint. A blank meetingNum or an unknown meeting ends the call with
     * only a log line and no redirect, so nothing is written to the response.
     */
    @Override
    public void backendMeetingCommerceUrlResponse(String meetingNum, String channelNum, String weworkUserNum,
                                                  boolean isPlayback, HttpServletRequest request,
                                                  HttpServletResponse response) {
        log.info("backendMeetingCommerceUrlResponse,meetingNum:{},channelNum:{},weworkUserNum:{},isPlayback:{}",
                meetingNum, channelNum, weworkUserNum, isPlayback);
        if (StringUtils.isBlank(meetingNum)) {
            log.info("backendMeetingCommerceUrlResponse,meetingNum is blank");
            return;
        }
        Meeting meeting = meetingCacheService.getMeetingByNum(meetingNum);
        if (meeting == null) {
            log.info("backendMeetingCommerceUrlResponse,meeting is null");
            return;
        }
        // Only a User-Agent containing 'micromessenger' goes through OAuth. A missing header and
        // any other browser both get the plain meeting URL, built with empty appId, openId and
        // unionId, isPlayback passed through and the last flag false.
        String userAgent = request.getHeader("User-Agent");
        String longUrl;
        if (StringUtils.isBlank(userAgent)) {
            longUrl = meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum, weworkUserNum,
                    "", "", "",
                    null, isPlayback, false);
        } else {
            // The check is on an ASCII substring, so lowercasing with the default locale is enough
            // to match it regardless of how the header is capitalised.
            userAgent = userAgent.toLowerCase(Locale.getDefault());
            log.info("backendMeetingCommerceUrlResponse,userAgent:{}", userAgent);
            if (userAgent.contains("micromessenger")) {
                // returnShortUrl is false in both branches because the link is used at once as the
                // redirect target rather than handed out.
                if (isPlayback) {
                    longUrl = getWechatAuthMeetingCommercePlaybackUrl(meeting, false);
                } else {
                    longUrl = getWechatAuthMeetingCommerceUrl(meeting.getBizId(), meeting.getRoomId(), channelNum, meetingNum,
                            weworkUserNum, false);
                }
            } else {
                longUrl = meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum, weworkUserNum,
                        "", "", "",
                        null, isPlayback, false);
            }
        }
        try {
            // A failed redirect, for example when the response is already committed, is only
            // logged; the caller gets no exception.
            response.sendRedirect(longUrl);
        } catch (Exception e) {
            log.error("backendMeetingCommerceUrlResponse,redirect error,longUrl:{}", longUrl, e);
        }
    }

    /**
     * Finds an existing record by the exact long URL and turns its stored short code into a full
     * link with getShortUlr. Otherwise it takes a new number from idGen and records it as type
     * MEETING_AUTH_URL, passing longUrl as both URL arguments, before returning the link for that
     * number.
     */
    private String getShortUrl(String longUrl, String appId) {
        OauthShortUrl byOriginUrl = this.shortUrlService.getByOriginUrl(longUrl);
        if (byOriginUrl != null) {
            String shortUlr = this.shortUrlService.getShortUlr(byOriginUrl.getShortUrl());
            log.info("getShortUrl:{}", shortUlr);
            return shortUlr;
        }
        String shortUrlNum = this.idGen.getNum();
        this.shortUrlService.recordShortUrl(appId,
                OauthShortUrlTypeEnum.MEETING_AUTH_URL.getValue(), longUrl, longUrl, shortUrlNum);
        return this.shortUrlService.getShortUlr(shortUrlNum);
    }

    /**
     * Builds the silent-scope authorize link for a live meeting. Its callback carries roomId,
     * meetingNum and the optional channelNum and weworkUserNum, the same parameters authRedirect
     * takes, so that callback runs the second half of this flow.
     */
    @Override
    public String getWechatAuthMeetingCommerceUrl(Long bizId, String roomId, String channelNum, String meetingNum,
                                                  String weworkUserNum, boolean returnShortUrl) {
        log.info("getWechatAuthMeetingCommerceUrl bizId:{} roomId:{} channelNum:{} meetingNum:{} weworkUserNum:{}",
                bizId, roomId, channelNum, meetingNum, weworkUserNum);
        // Without an official-account appId no OAuth is possible, so the plain meeting URL is
        // returned. This method receives only meetingNum rather than a Meeting, so an unknown
        // meeting here throws a BusinessException instead of falling back.
        String appId = meetingCacheService.getOfficialAppId(bizId);
        if (StringUtils.isBlank(appId)) {
            Meeting meeting = meetingCacheService.getMeetingByNum(meetingNum);
            if (Objects.isNull(meeting)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "直播不存在");
            }
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum, weworkUserNum,
                    "", "", "",
                    null, false, true);
        }
        // The third-party platform's own app id. It fills component_appid so the authorisation
        // runs on behalf of the merchant's official account.
        String componentAppId = this.componentTokenService.getWechatAppId();

        StringBuilder stringBuilder = new StringBuilder();
        // Example: callback base B, roomId 9, meetingNum M1 and channelNum C2 give
        // B?roomId=9&meetingNum=M1&channelNum=C2. The whole string is then encoded, so its '?' and
        // '&' stay inside redirect_uri instead of splitting the authorize URL.
        stringBuilder.append(this.meetingDeliveryCallbackUrl).append("?roomId=").append(roomId).append("&meetingNum=")
                .append(meetingNum);
        if (StringUtils.isNotBlank(channelNum)) {
            stringBuilder.append("&channelNum=").append(channelNum);
        }
        if (StringUtils.isNotBlank(weworkUserNum)) {
            stringBuilder.append("&weworkUserNum=").append(weworkUserNum);
        }
        String redirectUrl;
        try {
            // URLEncoder.encode with a charset name declares UnsupportedEncodingException, so it
            // must be caught; here the failure becomes a BusinessException.
            redirectUrl = URLEncoder.encode(stringBuilder.toString(), "utf-8");
        } catch (Exception e) {
            log.error("getWechatAuthMeetingCommerceUrl encode url error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "构造回调链接异常");
        }
        String longUrl = MeetingUrlServiceImpl.LIVE_DELIVERY_USER_BASE_URL.replace("${appId}", appId)
                .replace("${redirect_uri}", redirectUrl)
                .replace("${component_appid}", componentAppId);
        // Callers that redirect right away pass false. Callers handing the link to users pass true
        // and get a stored short URL.
        if (!returnShortUrl) {
            log.info("getWechatAuthMeetingCommerceUrl bizId:{},longUrl:{}", bizId, longUrl);
            return longUrl;
        }
        return getShortUrl(longUrl, appId);
    }

    /**
     * Second-step link that authRedirect uses when the silent scope gave no unionId. It has the
     * same callback as the first step but uses the userinfo scope, wrapped in the auth middle
     * page. A blank appId gives the plain meeting URL with empty ids; an encoding failure gives
     * the plain URL with appId filled in, so the caller always gets a URL to redirect to.
     */
    private String getWechatAuthMeetingCommerceH5LoginUrl(String channelNum, String meetingNum, String weworkUserNum,
                                                          Meeting meeting) {
        log.info("getWechatAuthMeetingCommerceUrlBeforeAuthRedirect channelNum:{} meetingNum:{} weworkUserNum:{} " +
                        "meetingId:{}",
                channelNum, meetingNum, weworkUserNum, meeting.getId());
        Long bizId = meeting.getBizId();
        String roomId = meeting.getRoomId();
        String appId = meetingCacheService.getOfficialAppId(bizId);
        if (StringUtils.isBlank(appId)) {
            log.info("getWechatAuthMeetingCommerceUrlBeforeAuthRedirect getOfficialAppId is null");
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum, weworkUserNum,
                    "", "", "",
                    null, false, true);
        }

        String componentAppId = this.componentTokenService.getWechatAppId();

        StringBuilder stringBuilder = new StringBuilder(128);
        stringBuilder.append(this.meetingDeliveryCallbackUrl).append("?roomId=").append(roomId).append("&meetingNum=")
                .append(meetingNum);
        if (StringUtils.isNotBlank(channelNum)) {
            stringBuilder.append("&channelNum=").append(channelNum);
        }
        if (StringUtils.isNotBlank(weworkUserNum)) {
            stringBuilder.append("&weworkUserNum=").append(weworkUserNum);
        }
        String redirectUrl;
        try {
            redirectUrl = URLEncoder.encode(stringBuilder.toString(), "utf-8");
        } catch (Exception e) {
            log.error("getWechatAuthMeetingCommerceUrlBeforeAuthRedirect encode url error", e);
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum, weworkUserNum,
                    appId, "", "", null, false, true);
        }
        // The callback is encoded once into redirect_uri here, and the whole authorize URL is
        // encoded again below as a parameter of the middle page, so the callback ends up encoded
        // twice inside the final link.
        String longUrl = MeetingUrlServiceImpl.LIVE_DELIVERY_USER_INFO_URL.replace("${appId}", appId)
                .replace("${redirect_uri}", redirectUrl)
                .replace("${component_appid}", componentAppId);

        String authMiddlePageUrl;
        try {
            // meetingNum is added as a separate middle-page parameter after the encoded authorize
            // URL, so the page can read it without decoding that URL.
            authMiddlePageUrl =
                    this.authMiddlePage + URLEncoder.encode(longUrl, "utf-8") + "&meetingNum=" + meetingNum;
        } catch (Exception e) {
            log.error("getWechatAuthMeetingCommerceUrlBeforeAuthRedirect encode url error", e);
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum, weworkUserNum,
                    appId, "", "", null, false, true);
        }
        log.info("getWechatAuthMeetingCommerceUrlBeforeAuthRedirect,authMiddlePageUrl:{}", authMiddlePageUrl);
        return authMiddlePageUrl;
    }

    /**
     * OAuth callback for live meetings, reached through the links built by
     * getWechatAuthMeetingCommerceUrl and getWechatAuthMeetingCommerceH5LoginUrl. The checks run
     * in order: meetingNum, meeting, code, appId, meeting setting, code exchange, then user info.
     * After the meeting is found, every early exit redirects to the plain meeting URL. The
     * transaction rolls back the database writes of the called services only if an exception
     * escapes, and most failures below are caught and turned into redirects.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void authRedirect(String code, String roomId, String channelNum, String meetingNum, String weworkUserNum,
                             HttpServletRequest request, HttpServletResponse response) {
        log.info("authRedirect code:{} roomId:{} channelNum:{} meetingNum:{} weworkUserNum:{}",
                code, roomId, channelNum,
                meetingNum, weworkUserNum);
        if (StringUtils.isBlank(meetingNum)) {
            log.error("authRedirect meetingNum is empty code:{}", code);
            return;
        }

        // Each section below is opened with start and closed with stop, including inside catch and
        // finally blocks, and print is called on most exit paths.
        StopWatchDto timer = new StopWatchDto("meetingOfficialAuthRedirect", true, log);

        timer.start("selectMeeting");
        Meeting meeting = meetingCacheService.getMeetingByNum(meetingNum);
        if (meeting == null) {
            log.info("authRedirect meeting is null code:{}", code);
            timer.stop();
            timer.print();
            return;
        }
        timer.stop();

        // No code means the platform redirected back without one, so the user goes to the plain
        // meeting URL with an empty appId and no tokens.
        if (StringUtils.isBlank(code)) {
            log.info("authRedirect code is empty");
            this.redirectOriginMeetingUrl(meeting, channelNum, weworkUserNum, "", null, null, response);
            return;
        }

        timer.start("selectOfficial");
        Long bizId = meeting.getBizId();
        String appId = meetingCacheService.getOfficialAppId(bizId);
        if (StringUtils.isBlank(appId)) {
            log.info("authRedirect officialAccount is null bizId:{} code:{}", bizId, code);
            timer.stop();
            timer.print();
            this.redirectOriginMeetingUrl(meeting, channelNum, weworkUserNum, "", null, null, response);
            return;
        }
        timer.stop();

        timer.start("selectMeetingSetting");
        // The meeting setting is needed later by buildMeetingIntoUrl, so without it the plain
        // meeting URL is the only target left.
        MeetingSetting meetingSetting = meetingCacheService.getMeetingSetting(bizId);
        if (meetingSetting == null) {
            log.info("authRedirect meetingSetting is empty bizId:{} code:{}", bizId, code);
            timer.stop();
            timer.print();
            this.redirectOriginMeetingUrl(meeting, channelNum, weworkUserNum, "", null, null, response);
            return;
        }
        timer.stop();

        timer.start("getComponentAccessToken");
        String componentAppId = this.componentTokenService.getWechatAppId();
        // The component access token is required by the code exchange because the platform
        // performs it on behalf of the official account.
        String componentAccessToken = this.componentTokenService.getComponentAccessToken();
        timer.stop();

        // If the user-info call fails, these defaults stay in place: unionId null, empty avatar
        // and nickname, and sex 0. They flow unchanged into handleCustomerInfoWhenAuthorized.
        String unionId = null;
        String headImgUrl = "", nickName = "";
        SnsAccessToken snsAccessToken;
        SnsUserinfo snsUserinfo = null;
        String authScope;
        String openId;
        Integer sex = 0;
        try {
            timer.start("getSnsAccessToken");
            // Without a token there is no openId to record, so a failed exchange ends the flow
            // with a redirect that carries only the appId.
            snsAccessToken = this.wxOAuth2API.getComponentAccessToken(appId, code, componentAppId, componentAccessToken);
            authScope = snsAccessToken.getScope();
            openId = snsAccessToken.getOpenId();
            timer.stop();
        } catch (Exception e) {
            log.error("authRedirect,getComponentAccessToken error,code:{}", code, e);
            timer.stop();
            timer.print();
            this.redirectOriginMeetingUrl(meeting, channelNum, weworkUserNum, appId, null, null, response);
            return;
        }
        // A failure here is tolerated. The flow goes on with the openId from the token and the
        // defaults above, and the blank unionId then decides the branch below.
        try {
            timer.start("getUserinfo");
            String accessToken = snsAccessToken.getAccessToken();
            snsUserinfo = this.wxOAuth2API.getUserinfo(accessToken, openId, "zh_CN");
            unionId = snsUserinfo.getUnionId();
            headImgUrl = snsUserinfo.getHeadImgUrl();
            nickName = snsUserinfo.getNickname();
            sex = snsUserinfo.getSex();
            timer.stop();
        } catch (Exception e) {
            log.error("authRedirect,getComponentAccessToken error,code:{}", code, e);
            timer.stop();
        }

        log.info("authRedirect snsUserinfo:{},code:{},openId:{},scope:{}", snsUserinfo, code, openId, authScope);

        // Silent scope with no unionId sends the user through the userinfo-scope login page. That
        // code comes back here with a different scope, so the second callback takes the else
        // branch even if unionId is still blank, and the bounce happens at most once per link. The
        // else branch covers the userinfo scope, or a silent scope that already yielded a unionId.
        if (WxOAuthScope.SNSAPI_BASE.getValue().equals(authScope) && StringUtils.isBlank(unionId)) {
            try {
                timer.start("getWechatAuthMeetingCommerceH5LoginUrl");
                String wechatAuthMeetingCommerceH5LoginUrl =
                        getWechatAuthMeetingCommerceH5LoginUrl(channelNum, meetingNum, weworkUserNum, meeting);
                timer.stop();

                response.sendRedirect(wechatAuthMeetingCommerceH5LoginUrl);
            } catch (Exception e) {
                log.error("authRedirect,getWechatAuthMeetingCommerceH5LoginUrl error", e);
                timer.stop();
                // The fallback passes the tokens so that the plain URL carries the openId and
                // unionId whenever they are known.
                this.redirectOriginMeetingUrl(meeting, channelNum, weworkUserNum, appId, snsAccessToken, snsUserinfo,
                        response);
            }
        } else {
            timer.start("unionId2contactId");
            // This call is outside any try block, so an exception from it leaves the method
            // without sending a redirect and triggers the transaction rollback.
            this.meetingUrlCommonService.unionId2contactId(meeting.getCorpId(), unionId, openId);
            timer.stop();
            MeetingCustomerInfoDto customerInfoDto;
            try {
                timer.start("handleCustomerInfoWhenAuthorized");
                // The returned DTO supplies the customerStr and user number used to build the
                // entry URL. On failure the user gets the plain URL, and the finally block stops
                // the timer on both paths.
                customerInfoDto =
                        this.meetingUrlCommonService.handleCustomerInfoWhenAuthorized(channelNum
                                , weworkUserNum, meeting, appId, openId, unionId, headImgUrl, nickName, sex,
                                MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT);
            } catch (Exception e) {
                log.error("authRedirect,handleCustomerInfoWhenAuthorized error", e);
                this.redirectOriginMeetingUrl(meeting, channelNum, weworkUserNum, appId, snsAccessToken, snsUserinfo,
                        response);
                return;
            } finally {
                timer.stop();
            }
            timer.start("redirectWhenAuthorized");
            this.redirectWhenAuthorized(response, meeting, meetingSetting, headImgUrl, nickName, customerInfoDto);
            timer.stop();
        }
        timer.print();
    }

    /**
     * Fallback redirect to the plain live-meeting URL. The openId and unionId come from the tokens
     * when these are present and not blank, otherwise they are empty strings, and they are passed
     * with isPlayback false and the last flag true. A failed redirect is only logged.
     */
    private void redirectOriginMeetingUrl(Meeting meeting, String channelNum, String weworkUserNum, String appId,
                                          SnsAccessToken snsAccessToken, SnsUserinfo snsUserinfo,
                                          HttpServletResponse response) {
        log.info("redirectOriginMeetingUrl,meetingId:{},channelNum:{},weworkUserNum:{}",
                meeting.getId(), channelNum, weworkUserNum);
        try {
            String openId = snsAccessToken != null && StringUtils.isNotBlank(snsAccessToken.getOpenId()) ?
                    snsAccessToken.getOpenId() : "";
            String unionId =
                    snsUserinfo != null && StringUtils.isNotBlank(snsUserinfo.getUnionId()) ?
                            snsUserinfo.getUnionId() : "";
            response.sendRedirect(meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, channelNum,
                    weworkUserNum, appId, openId, unionId, null, false, true));
        } catch (Exception e) {
            log.error("redirectOriginMeetingUrl,sendRedirect error", e);
        }
    }

    /**
     * A meeting whose status equals FINISHED and that has a playback URL goes to the playback; any
     * other state gets the live entry URL. Long.parseLong throws for a non-numeric roomId. That
     * exception, like a failed redirect, is caught by the catch-all, which logs it and sends no
     * redirect.
     */
    private void redirectWhenAuthorized(HttpServletResponse response, Meeting meeting, MeetingSetting meetingSetting,
                                        String headImgUrl,
                                        String nickName, MeetingCustomerInfoDto customerInfoDto) {
        StopWatchDto timer = new StopWatchDto("redirectWhenAuthorized", true, log);
        try {
            if (MeetingStatus.FINISHED.getValue() == meeting.getStatus()
                    && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
                log.info("redirectWhenAuthorized,meetingId:{},会议已结束且生成了回放地址", meeting.getId());
                timer.start("playbackRedirectWhenAuthorized");
                playbackRedirectWhenAuthorized(response, meeting, nickName, customerInfoDto.getUserNumber()
                        , customerInfoDto.getCustomerStr());
                timer.stop();
            } else {
                Integer meetingIsPrivate = meeting.getIsPrivate();
                timer.start("buildMeetingIntoUrl");
                String meetingIntoUrl =
                        meetingUrlCommonService.buildMeetingIntoUrl(customerInfoDto.getCustomerStr(),
                                Long.parseLong(meeting.getRoomId()), headImgUrl,
                                nickName, meetingSetting, customerInfoDto.getUserNumber(),
                                meeting.getNum(), meetingIsPrivate);
                timer.stop();
                response.sendRedirect(meetingIntoUrl);
                timer.print();
            }
        } catch (Exception e) {
            log.error("meeting authRedirect sendRedirect error", e);
            timer.stop();
            timer.print();
        }
    }

    /**
     * Playback version of authRedirect, with no timer, no meeting-setting check and no sex field.
     * A blank meetingNum or unknown meeting returns without a redirect, and every later failure
     * falls back to redirectOriginMeetingPlaybackUrl.
     */
    @Override
    public void playbackUrlRedirect(String code, String meetingNum, HttpServletRequest request,
                                    HttpServletResponse response) {
        log.info("playbackUrlRedirect code:{} meetingNum:{}", code, meetingNum);
        if (StringUtils.isBlank(meetingNum)) {
            log.info("playbackUrlRedirect meetingNum is empty");
            return;
        }
        Meeting meeting = this.meetingCacheService.getMeetingByNum(meetingNum);
        if (meeting == null) {
            log.info("playbackUrlRedirect meeting is null");
            return;
        }
        if (StringUtils.isBlank(code)) {
            log.info("playbackUrlRedirect code is empty");
            redirectOriginMeetingPlaybackUrl(meeting, response);
            return;
        }
        Long bizId = meeting.getBizId();
        String appId = this.meetingCacheService.getOfficialAppId(bizId);
        if (StringUtils.isBlank(appId)) {
            log.info("playbackUrlRedirect officialAccount is null bizId:{}", bizId);
            redirectOriginMeetingPlaybackUrl(meeting, response);
            return;
        }
        // The component app id and access token are fetched only after the meeting and appId
        // checks pass, because the code exchange needs both.
        String componentAppId = this.componentTokenService.getWechatAppId();
        String componentAccessToken = this.componentTokenService.getComponentAccessToken();
        String unionId = null;
        String headImgUrl = "", nickName = "";
        SnsAccessToken snsAccessToken;
        SnsUserinfo snsUserinfo = null;
        String authScope;
        String openId;
        try {
            snsAccessToken = this.wxOAuth2API.getComponentAccessToken(appId, code, componentAppId, componentAccessToken);
            authScope = snsAccessToken.getScope();
            openId = snsAccessToken.getOpenId();
        } catch (Exception e) {
            log.error("playbackUrlRedirect,getComponentAccessToken error", e);
            this.redirectOriginMeetingPlaybackUrl(meeting, response);
            return;
        }
        try {
            String accessToken = snsAccessToken.getAccessToken();
            snsUserinfo = this.wxOAuth2API.getUserinfo(accessToken, openId, "zh_CN");
            unionId = snsUserinfo.getUnionId();
            headImgUrl = snsUserinfo.getHeadImgUrl();
            nickName = snsUserinfo.getNickname();
        } catch (Exception e) {
            log.error("playbackUrlRedirect,getUserinfo error", e);
        }
        log.info("playbackUrlRedirect snsUserinfo:{},openId:{},scope:{}", snsUserinfo, openId, authScope);
        // Same single upgrade to the userinfo scope as in authRedirect. Here the appId already
        // resolved is passed in instead of being looked up again.
        if (WxOAuthScope.SNSAPI_BASE.getValue().equals(authScope) && StringUtils.isBlank(unionId)) {
            try {
                String wechatAuthMeetingCommercePlaybackH5LoginUrl =
                        getWechatAuthMeetingCommercePlaybackH5LoginUrl(meeting, appId);
                response.sendRedirect(wechatAuthMeetingCommercePlaybackH5LoginUrl);
            } catch (Exception e) {
                log.error("playbackUrlRedirect,getWechatAuthMeetingCommercePlaybackH5LoginUrl error", e);
                this.redirectOriginMeetingPlaybackUrl(meeting, response);
            }
        } else {
            // Outside any try block, so an exception here ends the call without a redirect.
            this.meetingUrlCommonService.unionId2contactId(meeting.getCorpId(), unionId, openId);
            MeetingCustomerInfoDto customerInfoDto;
            try {
                customerInfoDto =
                        this.meetingUrlCommonService.handlePlaybackCustomerInfoWhenAuthorized(meeting, appId, openId,
                                unionId, headImgUrl, nickName, MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT);
            } catch (Exception e) {
                log.error("playbackUrlRedirect,handlePlaybackCustomerInfoWhenAuthorized error", e);
                this.redirectOriginMeetingPlaybackUrl(meeting, response);
                return;
            }
            // nickName fills the third parameter, which playbackRedirectWhenAuthorized URL-encodes
            // into user_name.
            this.playbackRedirectWhenAuthorized(response, meeting, nickName, customerInfoDto.getUserNumber(),
                    customerInfoDto.getCustomerStr());
        }
    }

    private void redirectOriginMeetingPlaybackUrl(Meeting meeting, HttpServletResponse response) {
        try {
            // Every customer argument is null and isPlayback is true, so the user gets the plain
            // playback URL with no identity attached.
            String playbackUrl = meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting,
                    null, null, null, null, null, null, true, true);
            response.sendRedirect(playbackUrl);
        } catch (Exception e) {
            log.error("meeting authRedirect redirectOriginMeetingPlaybackUrl error", e);
        }
    }

    /**
     * Appends parameters with '&', so the meeting's playbackUrl must already contain a query.
     * Example: playbackUrl P?id=1, customerStr abc, userNumber 42, third argument 'A B', meeting
     * num M1 give P?id=1&customstr=abc&pay_channel=1&user_number=42&user_name=A+B&meeting_id=M1. A
     * null third argument makes URLEncoder throw; the catch logs it and sends no redirect.
     */
    private void playbackRedirectWhenAuthorized(HttpServletResponse response, Meeting meeting, String headImgUrl,
                                                Long userNumber, String customerStr) {
        try {
            String playbackUrl = meeting.getPlaybackUrl() + "&customstr=" + customerStr + "&pay_channel=1" +
                    "&user_number=" + userNumber + "&user_name=" + URLEncoder.encode(headImgUrl, "utf-8") +
                    "&meeting_id=" + meeting.getNum();
            response.sendRedirect(playbackUrl);
        } catch (Exception e) {
            log.error("meeting authRedirect sendRedirect error", e);
        }
    }

    /**
     * Silent-scope playback link whose callback carries only meetingNum, the parameter
     * playbackUrlRedirect reads besides code. A blank appId or an encoding failure returns the
     * plain playback URL instead.
     */
    @Override
    public String getWechatAuthMeetingCommercePlaybackUrl(Meeting meeting, boolean returnShortUrl) {
        Long bizId = meeting.getBizId();
        String meetingNum = meeting.getNum();
        log.info("getWechatAuthMeetingCommercePlaybackUrl bizId:{} meetingNum:{} returnShortUrl:{}",
                bizId, meetingNum, returnShortUrl);
        String appId = this.meetingCacheService.getOfficialAppId(bizId);
        if (StringUtils.isBlank(appId)) {
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, null,
                    null, null, null, null, null, true, true);
        }
        String componentAppId = this.componentTokenService.getWechatAppId();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.playbackAuthCallbackUrl)
                .append("?meetingNum=")
                .append(meetingNum);
        String redirectUrl;
        try {
            redirectUrl = URLEncoder.encode(stringBuilder.toString(), "utf-8");
        } catch (Exception e) {
            log.error("getWechatAuthMeetingCommercePlaybackUrl encode url error", e);
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, null, null
                    , null, null, null, null, true, true);
        }
        String longUrl = MeetingUrlServiceImpl.LIVE_DELIVERY_USER_BASE_URL.replace("${appId}", appId)
                .replace("${redirect_uri}", redirectUrl)
                .replace("${component_appid}", componentAppId);
        if (!returnShortUrl) {
            return longUrl;
        }
        return getShortUrl(longUrl, appId);
    }

    /**
     * 获取微信中的去授权的中间页链接
     */
    public String getWechatAuthMeetingCommercePlaybackH5LoginUrl(Meeting meeting, String appId) {
        // The caller supplies the appId instead of the method looking it up. The Preconditions
        // checks throw IllegalArgumentException, which playbackUrlRedirect catches before falling
        // back to the plain playback URL.
        Long bizId = meeting.getBizId();
        String meetingNum = meeting.getNum();
        log.info("getWechatAuthMeetingCommercePlaybackUrl bizId:{} meetingNum:{}", bizId, meetingNum);
        Preconditions.checkArgument(bizId != null, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingNum), "meetingNum不能为空");

        String componentAppId = this.componentTokenService.getWechatAppId();

        StringBuilder stringBuilder = new StringBuilder(128);
        stringBuilder.append(this.playbackAuthCallbackUrl)
                .append("?meetingNum=")
                .append(meetingNum);
        String redirectUrl;
        try {
            redirectUrl = URLEncoder.encode(stringBuilder.toString(), "utf-8");
        } catch (Exception e) {
            log.error("getWechatAuthMeetingCommercePlaybackUrl encode url error", e);
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, null, null
                    , null, null, null, null, true, true);
        }
        String longUrl = MeetingUrlServiceImpl.LIVE_DELIVERY_USER_INFO_URL.replace("${appId}", appId)
                .replace("${redirect_uri}", redirectUrl)
                .replace("${component_appid}", componentAppId);

        String authMiddlePageUrl;
        try {
            // Unlike the live-meeting variant, no meetingNum parameter follows the encoded
            // authorize URL.
            authMiddlePageUrl = this.authMiddlePage + URLEncoder.encode(longUrl, "utf-8");
        } catch (Exception e) {
            log.error("getWechatAuthMeetingCommerceUrl encode url error", e);
            return meetingUrlCommonService.buildOriginMeetingUrlAndGenCustomerStr(meeting, null, null
                    , null, null, null, null, true, true);
        }
        log.info("getWechatAuthMeetingCommercePlaybackUrl bizId:{} meetingNum:{} authMiddlePageUrl:{}", bizId,
                meetingNum,
                authMiddlePageUrl);
        return authMiddlePageUrl;
    }

    /**
     * Returns authorized=1, with redirectUrl extended by customerStr, when the customerStr or
     * userNumber is already linked to an openId. Otherwise it returns authorized=0 with a silent
     * authorize URL whose callback carries meetingNum, redirectUrl, appId and the optional
     * userNumber and customerStr, the parameters goodsDetailAuthRedirect takes.
     */
    @Override
    public GoodsDetailOfficialAuthUrlDto buildGoodsDetailOfficialAuthUrl(Meeting meeting, String redirectUrl,
                                                                         String userNumber, String customerStr) {
        log.info("buildGoodsDetailOfficialAuthUrl,meeting:{},redirectUrl:{},userNumber:{},customerStr:{}",
                meeting.getId(), redirectUrl, userNumber, customerStr);
        // Preconditions throws IllegalArgumentException for a null redirectUrl or one outside the
        // manager site, before any lookup runs.
        Preconditions.checkArgument(isManagerPage(redirectUrl), "redirectUrl不是本站页面");
        GoodsDetailOfficialAuthUrlDto dto = new GoodsDetailOfficialAuthUrlDto();
        Long bizId = meeting.getBizId();
        /**
         * 1、如果直播内页有带过来customerStr,并且能查到对应的openId,则直接返回该customerStr
         * 2、如果能通过userNumber查到对应的openId，则更新所有地方的customerStr
         */
        if (StringUtils.isNotBlank(customerStr)) {
            // The flags are appended with '&', so redirectUrl is expected to carry a query
            // already. Example: base/goods?id=5 becomes
            // base/goods?id=5&authorized=1&customerStr=abc.
            MeetingParams meetingParamsByNum = this.paramEncryService.getMeetingParamsByNum(customerStr);
            if (meetingParamsByNum != null && StringUtils.isNotBlank(meetingParamsByNum.getOpenId())) {
                log.info("buildGoodsDetailOfficialAuthUrl,meetingId:{},customerStr已经授权过openId", meeting.getId());
                redirectUrl = redirectUrl + "&authorized=1&customerStr=" + customerStr;
                dto.setAuthUrl(redirectUrl);
                dto.setAuthorized(1);
                dto.setCustomerStr(customerStr);
                return dto;
            }
        }
        /**
         * 所有层级的参数都查不到对应的openId,则通过userNumber查
         */
        if (StringUtils.isNotBlank(userNumber)) {
            MeetingCustomerInfo select = new MeetingCustomerInfo();
            select.setBizId(meeting.getBizId());
            select.setMeetingId(meeting.getId());
            select.setBjyNumber(userNumber);
            // Rows are matched on business, meeting and bjyNumber together. Duplicates are logged
            // but not rejected, and the first row returned is used.
            List<MeetingCustomerInfo> meetingCustomerInfos = this.meetingCustomerInfoMapper.select(select);
            if (meetingCustomerInfos.size() > 1) {
                log.error("buildGoodsDetailOfficialAuthUrl,通过bizId、meetingId、bjyNumber查到多条记录,bizId:{},meetingId:{},userNumber:{}",
                        meeting.getBizId(), meeting.getId(), userNumber);
            }
            if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                MeetingCustomerInfo infoByUserNumber = meetingCustomerInfos.get(0);
                if (StringUtils.isNotBlank(infoByUserNumber.getOpenId())
                        && StringUtils.isNotBlank(infoByUserNumber.getCustomerStr())) {
                    log.info("buildGoodsDetailOfficialAuthUrl,meetingId:{},userNumber已经授权过openId", meeting.getId());
                    // A blank request customerStr takes the stored one. When both exist and
                    // differ, the stored row's identity is merged into the request's customerStr
                    // in the background, and that request value is the one returned.
                    customerStr = StringUtils.isBlank(customerStr) ? infoByUserNumber.getCustomerStr() : customerStr;
                    //更新前端带过来的customerStr信息到数据库
                    if (StringUtils.isNotBlank(customerStr) && !customerStr.equals(infoByUserNumber.getCustomerStr())) {
                        final String finalCustomerStr = customerStr;
                        // The trace id is read on the request thread and set in the worker, so the
                        // merge logs under the same trace as this request.
                        String traceId = TraceIdUtils.getTraceId();
                        // The merge does not delay the response unless the pool is saturated, in
                        // which case CallerRunsPolicy runs it on this thread before returning.
                        this.threadPool.submit(() -> {
                            TraceIdUtils.setTraceId(traceId);
                            this.updateNewCustomerStrInfo(finalCustomerStr, infoByUserNumber);
                        });
                    }
                    redirectUrl = redirectUrl + "&authorized=1&customerStr=" + customerStr;
                    dto.setAuthUrl(redirectUrl);
                    dto.setAuthorized(1);
                    dto.setCustomerStr(customerStr);
                    return dto;
                }
            }
        }
        OfficialAccount officialAccount;
        // Neither shortcut applied, so a real authorisation is needed. This reads the account
        // through the mapper, and Preconditions throws when the business has none.
        officialAccount = officialAccountMapper.queryLatestByBizId(bizId);
        Preconditions.checkArgument(officialAccount != null, "商户未授权公众号");

        String componentAppId = this.componentTokenService.getWechatAppId();

        try {
            // redirectUrl is encoded here as one parameter of the callback, and the whole callback
            // is encoded again for redirect_uri. After the platform decodes redirect_uri once,
            // redirectUrl is still encoded once inside the callback query, ready for the servlet
            // container to decode. From this line on only the encoded form is kept.
            redirectUrl = URLEncoder.encode(redirectUrl, "utf-8");
        } catch (Exception e) {
            log.error("buildGoodsDetailOfficialAuthUrl encode url error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "构造回调链接异常");
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.deliveryGoodsDetailCallbackUrl).append("?meetingNum=").append(meeting.getNum())
                .append("&redirectUrl=").append(redirectUrl)
                .append("&appId=").append(officialAccount.getAppId());
        if (StringUtils.isNotBlank(userNumber)) {
            stringBuilder.append("&userNumber=").append(userNumber);
        }
        if (StringUtils.isNotBlank(customerStr)) {
            stringBuilder.append("&customerStr=").append(customerStr);
        }
        String wxRedirectUrl;
        try {
            wxRedirectUrl = URLEncoder.encode(stringBuilder.toString(), "utf-8");
        } catch (Exception e) {
            log.error("buildGoodsDetailOfficialAuthUrl encode url error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "构造回调链接异常");
        }
        //不需要获取用户基本信息，只获取openId
        String longUrl =
                MeetingUrlServiceImpl.LIVE_DELIVERY_USER_BASE_URL.replace("${appId}", officialAccount.getAppId())
                        .replace("${redirect_uri}", wxRedirectUrl)
                        .replace("${component_appid}", componentAppId);

        log.info("buildGoodsDetailOfficialAuthUrl,longUrl:{}", longUrl);
        // customerStr is left unset in this branch because no identity has been confirmed yet.
        dto.setAuthUrl(longUrl);
        dto.setAuthorized(0);
        return dto;
    }

    /**
     * Runs on a pool thread. It fills blank appId, openId and unionId in the new params from the
     * stored customer row, and when old params exist it also copies channelId and replaces a blank
     * or '-1' weworkUserNum. Example: new weworkUserNum '-1' with old 'W7' gives 'W7'; an old
     * blank one gives '-1'. The merged JSON is written under the new customerStr, and a missing
     * new params record ends the call without writing.
     */
    private void updateNewCustomerStrInfo(String newCustomerStr, MeetingCustomerInfo infoByUserNumber) {
        log.info("updateNewCustomerStrInfo,newCustomerStr:{},infoByUserNumber:{}", newCustomerStr, infoByUserNumber);
        MeetingParams newMeetingParams = this.paramEncryService.getMeetingParamsByNum(newCustomerStr);
        if (newMeetingParams == null) {
            return;
        }
        MeetingParams oldMeetingParams = this.paramEncryService.getMeetingParamsByNum(infoByUserNumber.getCustomerStr());
        log.info("updateNewCustomerStrInfo,newMeetingParams:{},oldMeetingParams:{}", newMeetingParams,
                oldMeetingParams);
        if (StringUtils.isBlank(newMeetingParams.getAppId())) {
            newMeetingParams.setAppId(infoByUserNumber.getAppId());
        }
        if (StringUtils.isBlank(newMeetingParams.getOpenId())) {
            newMeetingParams.setOpenId(infoByUserNumber.getOpenId());
        }
        if (StringUtils.isBlank(newMeetingParams.getUnionId())) {
            newMeetingParams.setUnionId(infoByUserNumber.getUnionId());
        }
        if (oldMeetingParams != null) {
            if (StringUtils.isBlank(newMeetingParams.getWeworkUserNum())
                    || "-1".equals(newMeetingParams.getWeworkUserNum())) {
                newMeetingParams.setWeworkUserNum(
                        StringUtils.isNotBlank(oldMeetingParams.getWeworkUserNum()) ?
                                oldMeetingParams.getWeworkUserNum() : "-1");
            }
            // channelId is copied from the old params whenever they exist, even when the new
            // params already had a value of their own.
            newMeetingParams.setChannelId(oldMeetingParams.getChannelId());
        }
        log.info("updateNewCustomerStrInfo,update newCustomerStr:{}", newMeetingParams);
        this.paramEncryMapper.updateParamsByNum(newCustomerStr, JSONObject.toJSONString(newMeetingParams));
    }

    /**
     * Callback for the goods-detail authorize link. A blank code, a redirectUrl outside the
     * manager site, a blank meetingNum or an unknown meeting ends the call without a redirect. The
     * appId comes from the callback parameters set by buildGoodsDetailOfficialAuthUrl, not from a
     * lookup.
     */
    @Override
    public void goodsDetailAuthRedirect(String code, String appId, String meetingNum, String redirectUrl,
                                        String userNumber, String customerStr, HttpServletResponse response) {
        log.info("goodsDetailAuthRedirect,code:{},meetingNum:{},userNumber:{},redirectUrl:{},customerStr:{}",
                code, meetingNum, userNumber, redirectUrl, customerStr);
        if (StringUtils.isBlank(code)) {
            log.info("goodsDetailAuthRedirect code is empty");
            return;
        }
        if (!isManagerPage(redirectUrl)) {
            log.info("goodsDetailAuthRedirect redirectUrl is empty or not a page of this site code:{}", code);
            return;
        }
        if (StringUtils.isBlank(meetingNum)) {
            log.info("goodsDetailAuthRedirect meetingNum is empty code:{}", code);
            return;
        }
        Meeting meeting = meetingCacheService.getMeetingByNum(meetingNum);
        if (meeting == null) {
            log.info("goodsDetailAuthRedirect meeting is null code:{}", code);
            return;
        }
        String componentAppId = this.componentTokenService.getWechatAppId();
        String componentAccessToken = this.componentTokenService.getComponentAccessToken();
        SnsAccessToken snsAccessToken = null;
        try {
            snsAccessToken = this.wxOAuth2API.getComponentAccessToken(appId, code, componentAppId, componentAccessToken);

        } catch (Exception e) {
            log.error("goodsDetailAuthRedirect,getComponentAccessToken error,code:{}", code, e);
        }

        // A failed exchange sends the user back to the page as given, without the authorized or
        // customerStr parameters.
        if (snsAccessToken == null) {
            try {
                response.sendRedirect(redirectUrl);
            } catch (Exception e) {
                log.error("goodsDetailAuthRedirect sendRedirect error", e);
            }
            return;
        }
        MeetingCustomerInfo meetingCustomerInfo = null;
        //没传customerStr时查看userNumber对应的信息是否有customerStr，否则按customerStr查询
        if (StringUtils.isBlank(customerStr)) {
            if (StringUtils.isNotBlank(userNumber)) {
                MeetingCustomerInfo select = new MeetingCustomerInfo();
                select.setBizId(meeting.getBizId());
                select.setMeetingId(meeting.getId());
                select.setBjyNumber(userNumber);
                List<MeetingCustomerInfo> meetingCustomerInfos = this.meetingCustomerInfoMapper.select(select);
                if (meetingCustomerInfos.size() > 1) {
                    log.error("goodsDetailAuthRedirect,通过bizId、meetingId、bjyNumber查到多条记录,bizId:{},meetingId:{},userNumber:{}",
                            meeting.getBizId(), meeting.getId(), userNumber);
                }
                if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                    meetingCustomerInfo = meetingCustomerInfos.get(0);
                    // A matched row whose customerStr is blank is still kept, so
                    // insertOrUpdateMeetingCustomerInfo can fill its gaps instead of inserting a
                    // duplicate.
                    if (StringUtils.isNotBlank(meetingCustomerInfo.getCustomerStr())) {
                        log.info("goodsDetailAuthRedirect,meetingCustomerInfoId:{}", meetingCustomerInfo.getId());
                        customerStr = meetingCustomerInfo.getCustomerStr();
                    }
                }
            }
        } else {
            MeetingCustomerInfo select = new MeetingCustomerInfo();
            select.setBizId(meeting.getBizId());
            select.setMeetingId(meeting.getId());
            select.setCustomerStr(customerStr);
            // With a customerStr the row is matched on it instead of on userNumber; duplicates are
            // again logged and the first one is used.
            List<MeetingCustomerInfo> meetingCustomerInfos = this.meetingCustomerInfoMapper.select(select);
            if (meetingCustomerInfos.size() > 1) {
                log.error("goodsDetailAuthRedirect,通过bizId、meetingId、customerStr查到多条记录,bizId:{},meetingId:{},customerStr:{}",
                        meeting.getBizId(), meeting.getId(), customerStr);
            }
            if (CollectionUtils.isNotEmpty(meetingCustomerInfos)) {
                meetingCustomerInfo = meetingCustomerInfos.get(0);
            }
        }
        // No customerStr from the request or the stored row, so a new one is created. The params
        // and relation records are inserted first because insertOrUpdateMeetingCustomerInfo reads
        // the params back by this customerStr and skips that update when none exist.
        if (StringUtils.isBlank(customerStr)) {
            log.info("goodsDetailAuthRedirect, 生成新的customerStr");
            customerStr = idGen.getNum();
            meetingUrlCommonService.insertParamEncry(meeting.getId(), appId, snsAccessToken.getOpenId(),
                    snsAccessToken.getUnionId(), customerStr, null,
                    null, null);
            meetingUrlCommonService.insertParamEncryRelation(appId, snsAccessToken.getOpenId(), meeting.getBizId(),
                    meeting.getId(), snsAccessToken.getUnionId(), customerStr,
                    null, false);
        }
        insertOrUpdateMeetingCustomerInfo(meeting, appId, snsAccessToken.getOpenId(), snsAccessToken.getUnionId(),
                customerStr, userNumber, meetingCustomerInfo);
        try {
            // Here customerStr comes before authorized=1, the reverse of the order used in
            // buildGoodsDetailOfficialAuthUrl.
            redirectUrl = redirectUrl + "&customerStr=" + customerStr + "&authorized=1";
            log.info("goodsDetailAuthRedirect,redirectUrl{}", redirectUrl);
            response.sendRedirect(redirectUrl);
        } catch (Exception e) {
            log.error("goodsDetailAuthRedirect sendRedirect error,redirectUrl:{}", redirectUrl, e);
        }
    }

    /** 授权后只跳回本站(scrm-manager)的页面 */
    private boolean isManagerPage(String url) {
        // The trailing '/' keeps a host that only starts with the manager domain from matching.
        // With protocol P and domain D, P D/page passes but P D.other/page does not, and null
        // returns false.
        return url != null && url.startsWith(this.domainProtocol + this.managerDomain + "/");
    }

    /**
     * A missing row is inserted with a placeholder name '-', an empty contactId, userNumber as
     * both bjyNumber and infoId, and one timestamp for the arrival, create and update times. An
     * existing row gets only its blank customerStr, appId and openId filled; its unionId is never
     * changed, and it is written only if something was filled.
     */
    private void insertOrUpdateMeetingCustomerInfo(Meeting meeting, String appId, String openId, String unionId,
                                                   String customerStr,
                                                   String userNumber, MeetingCustomerInfo customerInfo) {
        if (customerInfo == null) {
            customerInfo = new MeetingCustomerInfo();
            customerInfo.setNum(this.idGen.getNum());
            customerInfo.setBizId(meeting.getBizId());
            customerInfo.setRoomId(meeting.getRoomId());
            customerInfo.setMeetingId(meeting.getId());
            customerInfo.setAppId(appId);
            customerInfo.setOpenId(openId);
            customerInfo.setUnionId(unionId);
            customerInfo.setContactId("");
            customerInfo.setCustomerStr(customerStr);
            customerInfo.setName("-");
            customerInfo.setBjyNumber(userNumber);
            customerInfo.setInfoId(userNumber);
            Date curTime = new Date();
            customerInfo.setArrivalTime(curTime);
            customerInfo.setCreateTime(curTime);
            customerInfo.setUpdateTime(curTime);
            this.meetingCustomerInfoMapper.insertSelective(customerInfo);
            log.info("insertOrUpdateMeetingCustomerInfo  insertSelective customerInfo:{}", customerInfo);
        } else {
            boolean needUpdate = false;
            if (StringUtils.isBlank(customerInfo.getCustomerStr())) {
                customerInfo.setCustomerStr(customerStr);
                needUpdate = true;
            }
            if (StringUtils.isBlank(customerInfo.getAppId())) {
                customerInfo.setAppId(appId);
                needUpdate = true;
            }
            if (StringUtils.isBlank(customerInfo.getOpenId())) {
                customerInfo.setOpenId(openId);
                needUpdate = true;
            }
            if (needUpdate) {
                this.meetingCustomerInfoMapper.updateByPrimaryKeySelective(customerInfo);
                log.info("insertOrUpdateMeetingCustomerInfo  updateByPrimaryKeySelective customerInfo:{}", customerInfo);
            }
        }
        // The params record for customerStr gets its blank openId, unionId and appId filled, and a
        // blank weworkUserNum set to '-1'. When the record exists it is written back even if
        // nothing changed; when it does not exist, nothing is written.
        MeetingParams meetingParamsByNum = this.paramEncryService.getMeetingParamsByNum(customerStr);
        if (meetingParamsByNum != null) {
            if (StringUtils.isBlank(meetingParamsByNum.getOpenId())) {
                meetingParamsByNum.setOpenId(openId);
            }
            if (StringUtils.isBlank(meetingParamsByNum.getUnionId())) {
                meetingParamsByNum.setUnionId(unionId);
            }
            if (StringUtils.isBlank(meetingParamsByNum.getAppId())) {
                meetingParamsByNum.setAppId(appId);
            }
            if (StringUtils.isBlank(meetingParamsByNum.getWeworkUserNum())) {
                meetingParamsByNum.setWeworkUserNum("-1");
            }
            log.info("insertOrUpdateMeetingCustomerInfo update meetingParam:{}", meetingParamsByNum);
            this.paramEncryMapper.updateParamsByNum(customerStr,
                    JSONObject.toJSONString(meetingParamsByNum));
        }
    }
}
