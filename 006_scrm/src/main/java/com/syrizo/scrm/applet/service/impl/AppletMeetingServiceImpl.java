/*
 * Serves the mini-program side of a live meeting: it builds a jump link into the applet for a
 * meeting, picks the room or playback URL a visitor gets when the applet opens and again after
 * phone authorization, and reports the auth mode, avatar and app id shown before entry. Every
 * public method first loads the meeting by its number through MeetingCacheService and fails with
 * an IllegalArgumentException when it is absent. Phone authorization builds and returns its URL on
 * the request thread. It then hands phone-to-applet binding and CRM lead creation to the shared
 * thread pool, so failures in that work are only logged.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletQrcodeAPI;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkReq;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.GenSchemeReqDto;
import com.syrizo.scrm.applet.dto.req.GetMeetingLiveDeliveryConfigReq;
import com.syrizo.scrm.applet.dto.req.JumpWxaReqDto;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.req.meeting.GetAppletUrlReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.dto.resp.GetMeetingLiveDeliveryConfigResp;
import com.syrizo.scrm.applet.dto.resp.auth.AuthPhoneReportResp;
import com.syrizo.scrm.applet.dto.resp.meeting.GetAppletUrlResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletMeetingService;
import com.syrizo.scrm.applet.service.AppletService;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.SystemTypeEnum;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dto.MeetingCustomerInfoDto;
import com.syrizo.scrm.order.dto.JudgeOrderBelongUserIdDto;
import com.syrizo.scrm.order.service.GoodsOrderService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.vip.dto.enums.SystemParamName;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppletMeetingServiceImpl implements AppletMeetingService {
    private final static Logger log = LoggerFactory.getLogger(AppletMeetingServiceImpl.class);

    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private AppletService appletService;
    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerInfoService ccCustomerInfoService;
    @Resource
    private CrmLeadsService crmLeadsService;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    private PackageMapper packageMapper;
    @Resource
    private GoodsOrderService goodsOrderService;
    @Resource
    private OfficialAccountMapper officialAccountMapper;
    @Resource
    private SettingService settingService;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Resource
    private AppletQrcodeAPI appletQrcodeAPI;
    @Resource
    private ParamEncryMapper paramEncryMapper;
    @Resource
    private MeetingBjyStudentInfoMapper meetingBjyStudentInfoMapper;
    @Resource
    private ChannelMapper channelMapper;

    @Resource
    private MeetingCacheService meetingCacheService;

    @Resource
    private IdGen idGen;

    /**
     * Environment version copied into both the scheme request and the URL-link request built by
     * getAppletUrl.
     */
    @Value("${scrm.applet.envVersion}")
    private String envVersion;

    /**
     * Processor count at construction. It is the pool's core size and half its maximum size.
     */
    private final int size = Runtime.getRuntime().availableProcessors();


    /**
     * Core threads equal the core count and the maximum is twice that; extra threads stop after 10
     * seconds idle. Because the queue is bounded at 1024, threads beyond the core count start only
     * once the queue is full. When both the queue and the maximum are full, CallerRunsPolicy runs
     * the task on the submitting request thread. Example: with 8 cores there are 8 core threads,
     * up to 16 threads in all, and the 1025th queued task runs inline.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2, 10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(1024), new NamedThreadFactory("appletMeetingService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Hands the pool to ThreadPoolMonitorUtils after injection. The pool itself already exists at
     * construction.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(threadPool);
    }

    @Override
    public GetAppletUrlResp getAppletUrl(GetAppletUrlReq req) {
        log.info("getAppletUrl,req:{}", req);
        // Validation runs before the meeting lookup, so bad requests never reach the cache or the
        // mappers.
        req.validate();
        Meeting meeting = meetingCacheService.getMeetingByNum(req.getMeetingNum());
        Preconditions.checkArgument(meeting != null, "直播不存在");
        Long bizId = meeting.getBizId();
        // Uses the newest authorized applet of the meeting's business, filtered by the zero flag.
        // The URL-link branch needs its appId, but an authorized applet is required in both
        // branches.
        AppletInfo appletInfo = appletInfoMapper
                .selectNewestAppletByBizIdAndStatus(bizId, AppletAuthStatus.AUTHORIZED.getStatus(), NumberUtils.INTEGER_ZERO);
        Preconditions.checkArgument(appletInfo != null, "未授权小程序");
        // Packs the business parameters under single-letter keys a, b, c and d. A null value is
        // appended as the text "null". Example: meeting M1, channel C2, user U3, playback 0 gives
        // "a=M1&b=C2&c=U3&d=0".
        StringBuilder query = new StringBuilder();
        //业务参数
        query.append("a=").append(req.getMeetingNum())
                .append("&b=").append(req.getChannelNum())
                .append("&c=").append(req.getWeworkUserNum())
                .append("&d=").append(req.getIsPlayback());
        // The setting defaults to 1. Value 1 selects the scheme URL; any other value selects the
        // URL link.
        Integer urlType = settingService.getIntegerOrDefault(meeting.getBizId(), SystemParamName.MEETING_LIVE_DELIVERY_APPLET_URL_TYPE.getKey(), NumberUtils.INTEGER_ONE);
        String url;
        if (urlType.equals(NumberUtils.INTEGER_ONE)) {
            GenSchemeReqDto schemeReqDto = new GenSchemeReqDto();
            schemeReqDto.setBizId(bizId);
            JumpWxaReqDto jumpWxaReqDto = new JumpWxaReqDto();
            jumpWxaReqDto.setPath(req.getPath());
            jumpWxaReqDto.setEnvVersion(envVersion);
            jumpWxaReqDto.setQuery(query.toString());
            schemeReqDto.setJumpWxaReqDto(jumpWxaReqDto);
            // Up to three attempts. getSchemeUrl returns null once they are used up, which the
            // blank check below turns into an error.
            url = getSchemeUrl(schemeReqDto, 3);
            log.info("getAppletUrl,schemeReqDto:{},schemeUrl:{}", schemeReqDto, url);
        } else {
            GenerateUrlLinkReq urlLinkReq = new GenerateUrlLinkReq();
            urlLinkReq.setPath(req.getPath());
            urlLinkReq.setQuery(query.toString());
            // Requests an expiring link with expire type 1, unlike the scheme branch, which sets
            // no expiry here.
            urlLinkReq.setIsExpire(true);
            urlLinkReq.setExpireType(NumberUtils.INTEGER_ONE);
            urlLinkReq.setEnvVersion(envVersion);
            url = getLinkUrl(urlLinkReq, appletInfo.getAppId(), 3);
            log.info("getAppletUrl,schemeReqDto:{},linkUrl:{}", urlLinkReq, url);
        }
        // Covers both exhausted retries (null) and a blank link returned without an exception.
        if (StringUtils.isBlank(url)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }
        GetAppletUrlResp resp = new GetAppletUrlResp();
        resp.setUrl(url);
        return resp;
    }

    /**
     * 获取带参小程序码URL Link，如果失败，重试
     */
    private String getLinkUrl(GenerateUrlLinkReq urlLinkReq, String appId, int retryTimes) {
        if (retryTimes <= 0) {
            return null;
        }
        try {
            String accessToken = appletAccessTokenService.getAccessToken(appId);
            GenerateUrlLinkResp urlLinkResp = appletQrcodeAPI.generateUrlLinkUrl(accessToken, urlLinkReq);
            String linkUrl = urlLinkResp.getUrlLink();
            return linkUrl;
        } catch (Exception e) {
            retryTimes--;
            log.error("getLinkUrl error,urlLinkReq:{},retryTimes:{}", urlLinkReq, retryTimes, e);
        }
        return getLinkUrl(urlLinkReq, appId, retryTimes);
    }

    /**
     * 获取带参小程序码Scheme，如果失败，重试
     */
    private String getSchemeUrl(GenSchemeReqDto schemeReqDto, int retryTimes) {
        if (retryTimes <= 0) {
            return null;
        }
        try {
            String schemeUrl = appletService.getSchemeUrl(schemeReqDto);
            return schemeUrl;
        } catch (Exception e) {
            retryTimes--;
            log.error("getSchemeUrl error,schemeReqDto:{},retryTimes:{}", schemeReqDto, retryTimes, e);
        }
        return getSchemeUrl(schemeReqDto, retryTimes);
    }

    @Override
    public AppletUserResp doBusinessWhenOpenAppletReport(Long bizId, AppletSessionResp session, OpenAppletReportReq req) {
        log.info("doBusinessWhenOpenAppletReport,bizId:{},session:{},req:{}", bizId, session, req);

        // Each start below is paired with a stop, and print at the end writes all timed sections
        // to this logger.
        StopWatchDto timer = new StopWatchDto("appletOpenAppletReport", true, log);
        timer.start("selectByMeeting");
        Meeting meeting = meetingCacheService.getMeetingByNum(req.getMeetingNum());
        Preconditions.checkArgument(meeting != null, "直播不存在");
        timer.stop();
        timer.start("queryCustomerDetail");
        // Resolves the customer number from the applet openId and unionId; the detail lookup can
        // return null for an unknown visitor.
        String customerNumByType = ccCustomerNumService.getCustomerNumByMiniProgram(bizId, req.getAppId(), session.getOpenId(), session.getUnionId());
        CustomerDetailResp customerDetailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNumByType);
        timer.stop();

        boolean isAuth = false;
        String headImgUrl = null;
        String nickname = null;
        Integer sex = null;
        if (customerDetailResp != null) {
            log.info("doBusinessWhenOpenAppletReport,customerNum:{},customerDetail:{}", customerNumByType, customerDetailResp);
            // A visitor counts as authorized when either stored mobile is non-blank. Avatar, name
            // and gender come from the same record and stay null when there is none.
            isAuth = StringUtils.isNotBlank(customerDetailResp.getMobile1()) || StringUtils.isNotBlank(customerDetailResp.getMobile2());
            headImgUrl = customerDetailResp.getAvatar();
            nickname = customerDetailResp.getName();
            sex = customerDetailResp.getGender();
        }
        timer.start("handleCustomerInfoWhenAuthorized");
        MeetingCustomerInfoDto customerInfoDto = null;
        // An exception here is logged and leaves customerInfoDto null, so the visitor takes the
        // same path as one with no customer info.
        try {
            customerInfoDto = meetingUrlCommonService
                    .handleCustomerInfoWhenAuthorized(req.getChannelNum(), req.getWeworkUserNum(),
                            meeting, req.getAppId(), session.getOpenId(), session.getUnionId(),
                            headImgUrl, nickname, sex, MeetingLiveDeliveryAuthMode.APPLET);
        } catch (Exception e) {
            log.error("doBusinessWhenOpenAppletReport,handleCustomerInfoWhenAuthorized error", e);
        }
        timer.stop();
        String meetingIntoUrl;
        String customerStr;
        // No customer info: a fresh customer string comes from IdGen and is returned to the
        // caller.
        if (customerInfoDto == null) {
            //未授权
            customerStr = idGen.getNum();
            //生成会议访问链接
            if (req.getIsPlayback() != null && NumberUtils.INTEGER_ONE.equals(req.getIsPlayback())) {
                timer.start("buildPlaybackUrlToCommonDomainUrlWhenIsPlayback");
                meetingIntoUrl = meetingUrlCommonService.buildPlaybackUrlToCommonDomainUrl(meeting.getBizId(), meeting.getPlaybackUrl(),
                        meeting.getNum(), customerStr, meeting.getRoomId());
                timer.stop();
            } else {
                // A finished meeting that already has a playback address also gets playback
                // instead of the live room.
                if (MeetingStatus.FINISHED.getValue() == meeting.getStatus() && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
                    log.info("doBusinessWhenOpenAppletReport,meetingId:{},会议已结束且生成了回放地址", meeting.getId());
                    timer.start("buildPlaybackUrlToCommonDomainUrl");
                    meetingIntoUrl = meetingUrlCommonService.buildPlaybackUrlToCommonDomainUrl(meeting.getBizId(), meeting.getPlaybackUrl(),
                            meeting.getNum(), customerStr, meeting.getRoomId());
                    timer.stop();
                } else {
                    // Otherwise the original meeting URL is built from the channel, user, applet
                    // identity and the new customer string, with flags false and true.
                    meetingIntoUrl = meetingUrlCommonService
                            .buildOriginMeetingUrlAndGenCustomerStr(meeting, req.getChannelNum(), req.getWeworkUserNum(),
                                    req.getAppId(), session.getOpenId(), session.getUnionId(), customerStr, false, true);
                }
            }
        } else {
            // Known customer: the customer string from the handler is reused instead of generating
            // one.
            customerStr = customerInfoDto.getCustomerStr();
            if (req.getIsPlayback() != null && NumberUtils.INTEGER_ONE.equals(req.getIsPlayback())) {
                timer.start("buildPlaybackUrlToCommonDomainUrlWhenIsPlayback");
                meetingIntoUrl = meetingUrlCommonService.buildPlaybackUrlToCommonDomainUrl(meeting.getBizId(), meeting.getPlaybackUrl(),
                        meeting.getNum(), customerStr, meeting.getRoomId());
                timer.stop();
            } else {
                if (MeetingStatus.FINISHED.getValue() == meeting.getStatus() && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
                    log.info("doBusinessWhenOpenAppletReport,meetingId:{},会议已结束且生成了回放地址", meeting.getId());
                    timer.start("buildPlaybackUrlToCommonDomainUrl");
                    meetingIntoUrl = meetingUrlCommonService.buildPlaybackUrlToCommonDomainUrl(meeting.getBizId(), meeting.getPlaybackUrl(),
                            meeting.getNum(), customerStr, meeting.getRoomId());
                    timer.stop();
                } else {

                    timer.start("selectByMeetingSetting");
                    // Without a meeting setting for the business, the raw original meeting URL is
                    // returned and the privacy code is not consulted.
                    MeetingSetting meetingSetting = meetingCacheService.getMeetingSetting(bizId);
                    timer.stop();
                    if (meetingSetting == null) {
                        meetingIntoUrl = meeting.getOriginMeetingUrl();
                    } else {
                        // Local copy of the privacy code; only this copy is changed below, never
                        // the meeting.
                        Integer isPrivate = meeting.getIsPrivate();
                        // Privacy code 2 for an authorized visitor: any of their mobiles found
                        // among the room's students downgrades the code to 0 for this URL.
                        // Otherwise code 2 is passed on.
                        if (isAuth && NumberUtils.INTEGER_TWO.equals(isPrivate)) {
                            // 白名单会议室,调用查询参会学员接口,判断是否在白名单中
                            List<String> mobiles = Lists.newArrayList();
                            log.info("doBusinessWhenOpenAppletReport,mobile1:{},mobile2:{}", customerDetailResp.getMobile1(), customerDetailResp.getMobile2());
                            if (StringUtils.isNotBlank(customerDetailResp.getMobile1())) {
                                mobiles.add(customerDetailResp.getMobile1());
                            }
                            if (StringUtils.isNotBlank(customerDetailResp.getMobile2())) {
                                mobiles.add(customerDetailResp.getMobile2());
                            }
                            if (CollectionUtils.isNotEmpty(mobiles)) {
                                timer.start("queryExistMobileCount");
                                int existMobileCount = meetingBjyStudentInfoMapper.queryExistMobileCount(meeting.getBizId(), meeting.getRoomId(), mobiles);
                                log.info("doBusinessWhenOpenAppletReport,白名单会议,existMobileCount:{}", existMobileCount);
                                if (existMobileCount > 0) {
                                    //是白名单，白名单会议生成原始直播间地址
                                    isPrivate = 0;
                                }
                                timer.stop();
                            }
                            timer.start("buildMeetingIntoUrl");
                            // The room id must parse as a long, and the handler's user number
                            // identifies the visitor in the room URL.
                            meetingIntoUrl = meetingUrlCommonService.buildMeetingIntoUrl(customerStr, Long.parseLong(meeting.getRoomId()),
                                    headImgUrl, nickname, meetingSetting, customerInfoDto.getUserNumber(), meeting.getNum(), isPrivate);
                            timer.stop();
                        } else {
                            timer.start("buildMeetingIntoUrl");
                            // Other cases: an authorized visitor always gets code 0, and an
                            // unauthorized one keeps the meeting's code. Example: isPrivate 1 with
                            // isAuth true passes 0, and with isAuth false passes 1.
                            meetingIntoUrl = meetingUrlCommonService.buildMeetingIntoUrl(customerStr, Long.parseLong(meeting.getRoomId()),
                                    headImgUrl, nickname, meetingSetting, customerInfoDto.getUserNumber(), meeting.getNum(), isAuth ? 0 : isPrivate);
                            timer.stop();
                        }
                    }
                }
            }
        }
        AppletUserResp resp = new AppletUserResp();
        resp.setIsAuth(isAuth ? 1 : 0);
        resp.setUrl(meetingIntoUrl);
        resp.setMeetingTitle(meeting.getTitle());
        timer.start("selectAppletInfo");
        // The avatar is the newest authorized applet's logo when non-blank, otherwise the business
        // customer's avatar.
        AppletInfo appletInfo = appletInfoMapper
                .selectNewestAppletByBizIdAndStatus(meeting.getBizId(), AppletAuthStatus.AUTHORIZED.getStatus(), NumberUtils.INTEGER_ZERO);
        timer.stop();
        boolean appletHaveAvatar = appletInfo != null && StringUtils.isNotBlank(appletInfo.getLogo());
        String avatar;
        if (!appletHaveAvatar) {
            avatar = businessCustomerMapper.getAvatarById(bizId);
        } else {
            avatar = appletInfo.getLogo();
        }
        resp.setAvatar(avatar);
        resp.setCustomerStr(customerStr);
        log.info("doBusinessWhenOpenAppletReport,bizId:{},resp:{}", bizId, resp);
        timer.print();
        return resp;
    }

    @Override
    public AuthPhoneReportResp doBusinessWhenAuthPhoneReport(Long bizId, AuthPhoneReportReq req) {
        log.info("doBusinessWhenAuthPhoneReport,bizId:{},req:{}", bizId, req);
        StopWatchDto timer = new StopWatchDto("doBusinessWhenAuthPhoneReport", true, log);
        timer.start("selectMeeting");
        Meeting meeting = meetingCacheService.getMeetingByNum(req.getMeetingNum());
        Preconditions.checkArgument(meeting != null, "直播不存在");
        timer.stop();
        AuthPhoneReportResp resp = new AuthPhoneReportResp();
        String meetingIntoUrl;
        // As on open, a finished meeting with a playback address gets the playback URL, keyed by
        // the caller's customer string.
        if (MeetingStatus.FINISHED.getValue() == meeting.getStatus() && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
            log.info("doBusinessWhenAuthPhoneReport,meetingId:{},会议已结束且生成了回放地址", meeting.getId());
            timer.start("buildPlaybackUrlToCommonDomainUrl");
            meetingIntoUrl = meetingUrlCommonService.buildPlaybackUrlToCommonDomainUrl(meeting.getBizId(), meeting.getPlaybackUrl(),
                    meeting.getNum(), req.getCustomerStr(), meeting.getRoomId());
            resp.setUrl(meetingIntoUrl);
            timer.stop();
        } else {
            timer.start("selectMeetingSetting");
            MeetingSetting meetingSetting = meetingCacheService.getMeetingSetting(bizId);
            timer.stop();
            if (meetingSetting != null) {
                Integer isPrivate = meeting.getIsPrivate();
                log.info("doBusinessWhenAuthPhoneReport,bizId:{},isPrivate:{}", bizId, isPrivate);
                // Codes 0 and 1 make the same call: the phone, parsed as a long, becomes the user
                // number and code 0 is passed. A non-numeric phone or room id throws
                // NumberFormatException here.
                if (NumberUtils.INTEGER_ZERO.equals(isPrivate)) {
                    timer.start("buildMeetingIntoUrlByDirect");
                    meetingIntoUrl = meetingUrlCommonService
                            .buildMeetingIntoUrl(req.getCustomerStr(), Long.parseLong(meeting.getRoomId()),
                                    null, null, meetingSetting, Long.parseLong(req.getPhone()), meeting.getNum(), 0);
                    resp.setUrl(meetingIntoUrl);
                    timer.stop();
                } else if (NumberUtils.INTEGER_ONE.equals(isPrivate)) {
                    timer.start("buildMeetingIntoUrlByMobile");
                    meetingIntoUrl = meetingUrlCommonService
                            .buildMeetingIntoUrl(req.getCustomerStr(), Long.parseLong(meeting.getRoomId()),
                                    null, null, meetingSetting, Long.parseLong(req.getPhone()), meeting.getNum(), 0);
                    resp.setUrl(meetingIntoUrl);
                    timer.stop();
                } else if (NumberUtils.INTEGER_TWO.equals(isPrivate)) {
                    timer.start("mobileIsExist");
                    int count = meetingBjyStudentInfoMapper.mobileIsExist(meeting.getRoomId(), meeting.getBizId(), req.getPhone());
                    timer.stop();
                    log.info("doBusinessWhenAuthPhoneReport,bizId:{},mobileIsExist:{}", bizId, count);
                    if (count > 0) {
                        timer.start("buildMeetingIntoUrlByWhiteList");
                        meetingIntoUrl = meetingUrlCommonService
                                .buildMeetingIntoUrl(req.getCustomerStr(), Long.parseLong(meeting.getRoomId()),
                                        null, null, meetingSetting, Long.parseLong(req.getPhone()), meeting.getNum(), 0);
                        resp.setUrl(meetingIntoUrl);
                        timer.stop();
                    }
                }
            }
        }

        // Runs after the response is built; the method returns without waiting. When the pool is
        // saturated, CallerRunsPolicy runs this work inline before returning.
        threadPool.submit(() -> {
            MeetingParams meetingParams = null;
            try {
                // The customer string keys a stored ParamEncry row. Its JSON params give the
                // unionId for binding and, later, the channel for the lead.
                if (StringUtils.isNotBlank(req.getCustomerStr())) {
                    ParamEncry selectParamEncry = new ParamEncry();
                    selectParamEncry.setNum(req.getCustomerStr());
                    ParamEncry paramEncry = paramEncryMapper.selectOne(selectParamEncry);
                    if (paramEncry != null) {
                        meetingParams = JSON.parseObject(paramEncry.getParams(), MeetingParams.class);
                        //手机号绑定openId
                        bindMobileAndOpenId(meeting.getBizId(), req.getPhone(), req.getOpenId(), meetingParams.getUnionId(), req.getAppId());
                    }
                }
            } catch (Exception e) {
                log.error("doBusinessWhenAuthPhoneReport,bindMobileAndOpenId error", e);
            }
            // A separate try block, so a lead is still attempted when binding fails or no params
            // were found; meetingParams is then null.
            try {
                intoCrmLeads(bizId, req.getPhone(), req.getCustomerStr(), meetingParams);
            } catch (Exception e) {
                log.error("doBusinessWhenAuthPhoneReport,bizId:{},intoCrmLeads error", bizId, e);
            }

        });
        log.info("doBusinessWhenAuthPhoneReport,bizId:{},resp:{}", bizId, resp);
        timer.print();
        return resp;
    }

    /**
     * Binds the phone to the applet openId unless the business id is null, the phone, openId or
     * appId is blank, or the phone is already bound to an applet account. A blank unionId does not
     * stop the binding.
     */
    private void bindMobileAndOpenId(Long bizId, String mobile, String openId, String unionId, String appId) {
        log.info("bindMobileAndOpenId,bizId:{},mobile:{},openId:{},unionId:{},appId:{}", bizId, mobile, openId, unionId, appId);
        if (bizId == null) {
            return;
        }
        if (StringUtils.isAnyBlank(mobile, openId, appId)) {
            return;
        }
        boolean bindAppletAccount = ccCustomerNumService.mobileBindAppletAccount(bizId, mobile);
        if (bindAppletAccount) {
            log.info("bindMobileAndOpenId,手机号已绑定小程序,本次不绑定");
            return;
        }
        ccCustomerNumService.bindAppletAccountAndMobile(bizId, appId, openId, mobile, unionId);
    }

    /**
     * Creates a CRM lead for the phone when the business has the CRM system, skipping phones that
     * already exist as leads for the business's corp id.
     */
    private void intoCrmLeads(Long bizId, String mobile, String customerStr, MeetingParams meetingParams) {
        log.info("intoCrmLeads,bizId:{},mobile:{},customerStr:{},meetingParams:{}", bizId, mobile, customerStr, meetingParams);
        if (!openCrm(bizId)) {
            log.info("intoCrmLeads not open crm,bizId:{}", bizId);
            return;
        }
        // Loads the business a second time after openCrm, for its corp id.
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
        crmLeadsInfoReq.setMobile(mobile);
        crmLeadsInfoReq.setCorpId(businessCustomer.getCorpId());
        boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
        log.info("intoCrmLeads exists : {}, mobile: {}", exists, mobile);
        if (exists) {
            return;
        }
        JudgeOrderBelongUserIdDto userIdDto = null;
        // The owner is resolved only when a customer string is present; without it the lead gets
        // no allocated user.
        if (StringUtils.isNotBlank(customerStr)) {
            //远程调用订单分配归属人接口
            userIdDto = goodsOrderService.judgeOrderBelongUserId(bizId,
                    businessCustomer.getCorpId(),
                    crmLeadsInfoReq.getMobile(), customerStr);
        }
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        crmLeadsReq.setCorpId(businessCustomer.getCorpId());
        crmLeadsReq.setMobile(mobile);
        crmLeadsReq.setSourceType(SourceType.LIVE_COMMERCE.getValue());
        //获取直播管理的系统固定渠道
        Long channelId = channelMapper.querySysChannelId(SysChannelEnum.LIVE_COMMERCE.getCode());
        if (meetingParams != null && meetingParams.getChannelId() != 0L) {
            channelId = meetingParams.getChannelId();
        }
        crmLeadsReq.setChannelId(channelId);
        if (userIdDto != null) {
            crmLeadsReq.setAllocUserId(userIdDto.getBelongUserId());
        }
        log.info("intoCrmLeads sync crm crmLeadsReq:{}", crmLeadsReq);
        crmLeadsService.addLeads(crmLeadsReq);
    }

    /**
     * Reports whether any of the business's packages maps to the CRM system type. The package ids
     * are comma-separated; empty tokens are dropped by split and unparseable ones are logged and
     * skipped. Example: "3,,x,7" gives [3, 7], and the result is true when either package's system
     * id equals the CRM value.
     */
    private boolean openCrm(Long bizId) {
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        log.info("openCrm businessCustomer: {}", businessCustomer);
        String pkgIdsStr = businessCustomer.getPkgIds();
        if (StringUtils.isBlank(pkgIdsStr)) {
            return false;
        }
        List<Long> pkgIds = Lists.newArrayList();
        if (StringUtils.isNotBlank(pkgIdsStr)) {
            for (String s : StringUtils.split(pkgIdsStr, ",")) {
                try {
                    Long parseLong = Long.parseLong(s);
                    pkgIds.add(parseLong);
                } catch (NumberFormatException e) {
                    log.error("unknown package, bizId={}, packageId:{}", businessCustomer.getId(), s);
                }
            }
        }
        if (CollectionUtils.isEmpty(pkgIds)) {
            return false;
        }
        List<Long> systemIds = packageMapper.querySystemIds(pkgIds);
        for (Long id : systemIds) {
            if (id.intValue() == SystemTypeEnum.CRM.getValue()) {
                return true;
            }
        }
        return false;
    }


    @Override
    public GetMeetingLiveDeliveryConfigResp getMeetingLiveDeliveryConfig(GetMeetingLiveDeliveryConfigReq req) {
        log.info("getMeetingLiveDeliveryConfig,req:{}", req);
        req.validate();
        Meeting meeting = meetingCacheService.getMeetingByNum(req.getMeetingNum());
        Preconditions.checkArgument(meeting != null, "直播不存在");
        GetMeetingLiveDeliveryConfigResp resp = new GetMeetingLiveDeliveryConfigResp();
        resp.setAuthMode(meeting.getLiveDeliveryAuthMode() == null ? MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue() : meeting.getLiveDeliveryAuthMode());
        String avatar;
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(meeting.getBizId());
        if (meeting.getLiveDeliveryAuthMode() == null ||
                MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue().equals(meeting.getLiveDeliveryAuthMode())) {
            OfficialAccount officialAccount = officialAccountMapper.queryLatestByBizId(meeting.getBizId());
            // Uses the official account's head image when it is non-blank, otherwise the business
            // avatar. The app id is an empty string when the business has no official account.
            avatar = officialAccount != null && !StringUtils.isBlank(officialAccount.getHeadImg()) ? officialAccount.getHeadImg() : businessCustomer.getAvatar();
            resp.setAvatar(avatar);
            resp.setAppId(officialAccount != null ? officialAccount.getAppId() : "");
        } else {
            AppletInfo appletInfo = appletInfoMapper
                    .selectNewestAppletByBizIdAndStatus(meeting.getBizId(), AppletAuthStatus.AUTHORIZED.getStatus(), NumberUtils.INTEGER_ZERO);
            // Applet mode: uses the newest authorized applet's logo when non-blank, otherwise the
            // business avatar, with an empty app id when there is no such applet.
            avatar = appletInfo == null || StringUtils.isBlank(appletInfo.getLogo()) ? businessCustomer.getAvatar() : appletInfo.getLogo();
            resp.setAvatar(avatar);
            resp.setAppId(appletInfo != null ? appletInfo.getAppId() : "");
        }
        log.info("getMeetingLiveDeliveryConfig,resp:{}", resp);
        return resp;
    }
}
