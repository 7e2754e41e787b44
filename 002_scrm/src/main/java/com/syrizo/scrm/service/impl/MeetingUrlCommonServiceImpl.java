/*
 * Builds the links viewers use to enter a live or recorded meeting, and ties each viewer to a
 * stored customer string that identifies them inside the meeting. getMeetingAuthUrl picks either
 * the backend commerce URL or a short link to an applet auth page. After the viewer authorizes,
 * handleCustomerInfoWhenAuthorized and handlePlaybackCustomerInfoWhenAuthorized find or create the
 * customer string and its relation row. The build* methods then turn that string into signed,
 * domain-rewritten or placeholder-filled meeting URLs. Side work runs on one shared thread pool
 * and never blocks the response.
 */
package com.syrizo.scrm.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.MeetingStatus;
import com.syrizo.scrm.common.enums.MeetingWatchType;
import com.syrizo.scrm.common.enums.OauthShortUrlTypeEnum;
import com.syrizo.scrm.common.enums.ParamEncryTypeEnum;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.SignUtil;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dto.MeetingCustomerInfoDto;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.service.MeetingUrlService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.DigestUtils;

/**
 * Spring singleton, so the thread pool and the injected mappers and services are shared by every
 * request. Relation rows are read through MeetingCacheService first and the database second. Every
 * write of a relation row is followed by a cache refresh keyed to the meeting's end time.
 */
@Service
public class MeetingUrlCommonServiceImpl implements MeetingUrlCommonService {
    private static final Logger log = LoggerFactory.getLogger(MeetingUrlCommonServiceImpl.class);

    @Resource
    private ShortUrlService shortUrlService;
    @Resource
    private IdGen idGen;
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private ExternalContactClient externalContactClient;
    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;
    @Resource
    private ParamEncryService paramEncryService;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private CcCustomerDetailService ccCustomerDetailService;
    @Resource
    private ParamEncryMapper paramEncryMapper;
    @Resource
    private MeetingUrlService meetingUrlService;
    @Resource
    private MeetingCacheService meetingCacheService;
    @Resource
    private MeetingCustomerInfoMapper meetingCustomerInfoMapper;

    @Value("${scrm.meeting.authMiddlePage:}")
    private String authMiddlePage;
    @Value("${scrm.meeting.commonDomainSiteUrl}")
    private String commonDomainSiteUrl;

    @Value("${baijiacloud.quickenter.url}")
    private String quickEnterUrl;

    @Value("${baijiacloud.private.meeting.url}")
    private String privateEnterUrl;

    /**
     * Sized from the CPU count once per bean instance: core threads equal the processor count, and
     * the maximum is twice that.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * Tasks queue up to 4096 entries, and extra threads beyond the core size retire after 10 idle
     * seconds. When both the queue and the maximum thread count are full, CallerRunsPolicy runs
     * the task on the submitting request thread, so no work is dropped but that request slows
     * down. Because tasks go through submit(), any exception ends up in the unused Future, which
     * is why each lambda catches and logs its own errors.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size,
            size * 2,
            10,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(4096),
            new NamedThreadFactory("meetingUrlCommonService"),
            new ThreadPoolExecutor.CallerRunsPolicy());


    /**
     * Runs after injection, so the pool is registered with the monitor before any request can
     * submit work to it.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(threadPool);
    }


    /**
     * Rolls back for checked exceptions too, so a failure after a short URL row is recorded also
     * undoes that row. A blank meetingNum or a missing playback meeting throws
     * IllegalArgumentException from Preconditions.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String getMeetingAuthUrl(final Long bizId, final String channelNum, final String meetingNum, final String weworkUserNum, final boolean isPlayback, final String roomId, final String meetingLiveUrl, final Integer authMode) {
        log.info("getMeetingAuthUrl,bizId:{},channelNum:{},meetingNum:{},weworkUserNum:{},isPlayback:{}", bizId, channelNum, meetingNum, weworkUserNum, isPlayback);
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingNum), "meetingNum不能为空");
        // A null authMode falls back to the official-account flow. Any non-null value is resolved
        // by MeetingLiveDeliveryAuthMode.getByMode.
        MeetingLiveDeliveryAuthMode liveDeliveryAuthMode = authMode == null ? MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT : MeetingLiveDeliveryAuthMode.getByMode(authMode);
        log.info("getMeetingAuthUrl,bizId:{},meetingNum:{},authMode:{}", bizId, meetingNum,authMode);
        // Playback reloads the meeting and takes bizId, num, roomId and playbackUrl from it, so
        // the bizId, roomId, meetingLiveUrl, channelNum and weworkUserNum arguments are ignored on
        // this path.
        if (isPlayback) {
            Meeting meeting = meetingCacheService.getMeetingByNum(meetingNum);
            Preconditions.checkArgument(meeting != null, "会议不存在");
            return getMeetingPlaybackUrl(meeting, liveDeliveryAuthMode);
        }
        return getMeetingLiveUrl(bizId, meetingNum, roomId, meetingLiveUrl, channelNum, weworkUserNum, liveDeliveryAuthMode);
    }

    /**
     * 回放
     *
     * @param meeting
     * @return
     */
    private String getMeetingPlaybackUrl(Meeting meeting, MeetingLiveDeliveryAuthMode authMode) {
        if (MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.equals(authMode)) {
            return meetingUrlService.getBackendMeetingCommerceUrl(meeting.getBizId(), meeting.getNum(), meeting.getPlaybackUrl(), null, null, true);
        }
        return getMeetingAppletAuthUrl(meeting.getBizId(), meeting.getNum(), meeting.getRoomId(), meeting.getPlaybackUrl(), null, null, true);

    }

    /**
     * 直播
     *
     * @param bizId        业务ID
     * @param meetingNum   会议编号
     * @param roomId       会议教室ID
     * @param meetingUrl   会议原地址
     * @param channelNum   渠道编号
     * @param weworkUserNum
     * @return
     */
    private String getMeetingLiveUrl(Long bizId, String meetingNum, String roomId, String meetingUrl, String channelNum, String weworkUserNum, MeetingLiveDeliveryAuthMode authMode) {
        if (MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.equals(authMode)) {
            return meetingUrlService.getBackendMeetingCommerceUrl(bizId, meetingNum, meetingUrl, channelNum, weworkUserNum, false);
        }
        return getMeetingAppletAuthUrl(bizId, meetingNum, roomId, meetingUrl, channelNum, weworkUserNum, false);
    }

    /**
     * Returns a short link to the applet auth middle page with the meeting parameters in its query
     * string. If the business has no authorized applet, it returns meetingUrl unchanged. The short
     * URL is keyed by the full long URL, so repeated calls with the same parameters reuse one
     * short code instead of recording a new one.
     */
    private String getMeetingAppletAuthUrl(final Long bizId, final String meetingNum, final String roomId, final String meetingUrl, final String channelNum, final String weworkUserNum, final boolean isPlayback) {
        log.info("getMeetingAppletAuthUrl,meetingNum:{},channelNum:{},weworkUserNum:{}", meetingNum, channelNum, weworkUserNum);
        // Takes the newest applet for the business whose status is AUTHORIZED, passing zero as the
        // third filter. Its appId is only used when recording a new short URL.
        AppletInfo appletInfo = appletInfoMapper.selectNewestAppletByBizIdAndStatus(bizId, AppletAuthStatus.AUTHORIZED.getStatus(), NumberUtils.INTEGER_ZERO);
        if (appletInfo == null) {
            log.info("getMeetingOfficialAuthUrl,appletInfo is null,meetingNum:{}", meetingNum);
            return meetingUrl;
        }
        StringBuilder stringBuilder = new StringBuilder(128);
        // authMiddlePage is followed directly by "&meetingNum=", so it ends inside a query string.
        stringBuilder.append(authMiddlePage).append("&meetingNum=").append(meetingNum).append("&isPlayback=").append(isPlayback ? "1" : "0");
        // Blank channel and inviter numbers are left out, not sent empty. For example, meetingNum
        // M1, channel C1, no inviter and live gives authMiddlePage +
        // "&meetingNum=M1&isPlayback=0&channelNum=C1".
        if (StringUtils.isNotBlank(channelNum)) {
            stringBuilder.append("&channelNum=").append(channelNum);
        }
        if (StringUtils.isNotBlank(weworkUserNum)) {
            stringBuilder.append("&weworkUserNum=").append(weworkUserNum);
        }
        String authMiddlePageUrl = stringBuilder.toString();
        // Looking the long URL up first stops duplicate short-URL rows for identical parameters.
        // Only a miss reaches idGen and recordShortUrl.
        OauthShortUrl byOriginUrl = shortUrlService.getByOriginUrl(authMiddlePageUrl);
        if (byOriginUrl != null) {
            String shortUrl = shortUrlService.getShortUlr(byOriginUrl.getShortUrl());
            log.info("getMeetingAppletAuthUrl getShortUrl ByOriginUrl longUrl:{} shortUlr:{}", authMiddlePageUrl, shortUrl);
            return shortUrl;
        }
        //生成短连接
        String shortUrlNum = idGen.getNum();
        // The long URL is passed twice, once as origin URL and once as target. A fresh id from
        // idGen becomes the short code, which getShortUlr then turns into the public short link.
        shortUrlService.recordShortUrl(appletInfo.getAppId(), OauthShortUrlTypeEnum.MEETING_AUTH_URL.getValue(), authMiddlePageUrl, authMiddlePageUrl, shortUrlNum);
        String shortUrl = shortUrlService.getShortUlr(shortUrlNum);
        log.info("getMeetingAppletAuthUrl,meetingNum:{}, shortUrl:{} authMiddlePageUrl:{}", meetingNum, shortUrl, authMiddlePageUrl);
        return shortUrl;
    }

    /**
     * Fire-and-forget. The caller returns at once, and any failure inside is only logged, never
     * reported back.
     */
    @Override
    public void unionId2contactId(final String corpId, final String unionId, final String openId) {
        threadPool.submit(() -> {
            try {
                unionId2contactIdInner(corpId, unionId, openId);
            } catch (Exception e) {
                log.error("unionId2contactId error", e);
            }
        });
    }

    /**
     * Links a unionId to an existing external contact. If a contact with this corpId and unionId
     * already exists, it stops. Otherwise it asks the external contact API for the external user
     * id, finds the contact row by that id, and stores the unionId on it. Each failure point logs
     * and returns, so partial input just leaves the contact unlinked.
     */
    private void unionId2contactIdInner(final String corpId, final String unionId, final String openId) {
        log.info("unionId2contactId, corpId:{}, unionId:{}, openId:{}", corpId, unionId, openId);

        // All three identifiers are needed by the API call below. Any one blank ends the task
        // before touching the database.
        if (StringUtils.isBlank(corpId)) {
            log.warn("corpId is null");
            return;
        }
        if (StringUtils.isBlank(unionId)) {
            log.warn("unionId is null");
            return;
        }
        if (StringUtils.isBlank(openId)) {
            log.warn("openId is null");
            return;
        }

        // 根据(corp_id, unionid)是否存在
        WeworkContact weworkContactInfo = weworkContactMapper.selectByCorpIdAndUnionId(corpId, unionId);
        // Already linked for this corp, so the remote call is skipped.
        if (weworkContactInfo != null) {
            log.info("found exist wework contact, corpId:{}, contactId:{}, unionId:{}", corpId, weworkContactInfo.getContactId(), unionId);
            return;
        }

        // 根据(corp_id, unionid, openid)通过API接口获取(corp_id, contact_id)
        String externalUserId;
        try {
            externalUserId = externalContactClient.unionIdToExternalUserId(corpId, unionId, openId);
        } catch (final WeworkException e) {
            // Error code 84084 only adds an extra warning. Both exception branches then log the
            // error and return without writing anything.
            if (Objects.equals(Integer.valueOf(84084), e.getErrorCode())) {
                log.warn("该用户尚未添加为企微客户, unionId:{}, openId:{}", unionId, openId);
            }
            log.error("Failed getting external_userid with, unionId:{}, openId:{}", unionId, openId, e);
            return;
        } catch (final Exception e) {
            log.error("Failed getting external_userid with, unionId:{}, openId:{}", unionId, openId, e);
            return;
        }

        try {
            // 存在则更新unionid
            weworkContactInfo = weworkContactMapper.queryContactByContactId(corpId, externalUserId);
            // The API may return an id that has no local row yet. In that case nothing is created
            // here.
            if (weworkContactInfo == null) {
                log.warn("weworkContact not found, corpId:{}, externalUserId:{}", corpId, externalUserId);
                return;
            }

            // 绑定unionid到企微客户
            weworkContactInfo.setUnionid(unionId);
            weworkContactInfo.setUpdateTime(new Date());
            weworkContactMapper.updateByPrimaryKeySelective(weworkContactInfo);

            // Uses the contact's own bizId, because this method receives only a corpId. It runs
            // only after the update has succeeded, and a failure here is caught by the surrounding
            // handler.
            ccCustomerNumService.getCustomerNumByWeworkContactId(weworkContactInfo.getBizId(), externalUserId, unionId);

        } catch (final Exception e) {
            log.error("保存客户unionId失败", e);
        }
    }

    /**
     * Resolves the viewer's customer string for a live meeting in this order: an existing relation
     * row, a per-channel template, a sidebar-invite parameter set, an existing contact relation,
     * and finally a newly encrypted string. A newly made string gets a relation row inserted,
     * cached and synced to the customer center in the background. A reused one has its relation
     * row updated by customer string and re-cached. Returns the string and the user number.
     */
    @Override
    public MeetingCustomerInfoDto handleCustomerInfoWhenAuthorized(final String channelNum, final String weworkUserNum, final Meeting meeting, final String appId, final String openId, final String unionId, String headImgUrl, String nickname, Integer sex, MeetingLiveDeliveryAuthMode authMode) {
        // Each timer.start must be paired with timer.stop before the next start. Untimed steps,
        // such as the inviter lookup, are not included in the printed stages.
        StopWatchDto timer = new StopWatchDto("meetingHandleCustomerInfoWhenAuthorized", true, log);
        timer.start("genUserNumber");
        Long bizId = meeting.getBizId();
        //生成会议用户号
        long userNumber = idGen.nextId();
        String customerStr = null;
        // 0 means "no channel" throughout. It is stored on new relation rows, and it is the value
        // selectParamEncryRelation uses when channelId is null.
        Long channelId = 0L;
        String contactId = null;
        timer.stop();
        Long inviteUserId = null;
        //通过渠道号生成渠道ID
        if (StringUtils.isNotBlank(channelNum)) {
            timer.start("selectChannel");
            channelId = meetingCacheService.getInviteChannel(bizId, channelNum);
            timer.stop();
            log.info("authRedirect getChannelIdByNum channelId:{}", channelId);
        }
        if (StringUtils.isNotBlank(weworkUserNum)) {
            // Resolved once here and carried into every path that writes MeetingParams, so all of
            // them record the same inviter.
            inviteUserId = meetingCacheService.getInviteUserId(meeting.getBizId(), weworkUserNum);
        }
        boolean newCustomerStr = false;
        // With a channel, relations are looked up for that channel only, so the same viewer can
        // hold a separate customer string per channel of one meeting.
        if (channelId != 0) {
            //有渠道ID的情况下，优先查询该渠道下的入会关系，查不到的话通过渠道入会链接生成新的customerStr
            timer.start("selectParamEncryRelationWithChannelId");
            MeetingCustomerParamEncryRelation relation = selectParamEncryRelation(bizId, meeting.getId(), appId, openId, unionId, channelId);
            timer.stop();
            if (relation != null) {
                customerStr = relation.getEncryNum();
                // A blank stored number keeps the generated id. For example, "" keeps the id from
                // idGen, while "123" yields 123. Non-numeric text throws NumberFormatException.
                userNumber = StringUtils.isBlank(relation.getBjyNumber()) ? userNumber : Long.parseLong(relation.getBjyNumber());
                // The stored avatar and name replace the incoming profile, so the update branch at
                // the end writes the stored values back rather than the new ones.
                headImgUrl = relation.getBjyAvatar();
                nickname = relation.getBjyName();

                // The lambda needs effectively final variables, and customerStr and inviteUserId
                // are reassigned elsewhere, so they are copied here first.
                String finalCustomerStr = customerStr;
                Long finalInviteUserId = inviteUserId;
                threadPool.submit(() -> {
                    try {
                        // Fills the inviter only if the stored parameters have none yet. It runs
                        // off the request thread, so the response does not wait for it.
                        setWeworkUserNum(weworkUserNum, finalCustomerStr, finalInviteUserId);
                    } catch (Exception e) {
                        log.error("setWeworkUserNum error", e);
                    }
                });

            } else {
                //通过渠道id查询customerStr，支持渠道动态变化
                timer.start("getCustomerStrByChannel");
                // Clones the channel's template parameters into a new customer string.
                // newCustomerStr is set even when this returns null, and the blank check below
                // then generates a fresh string, which also counts as new.
                customerStr = getCustomerStrByChannel(bizId, appId, openId, unionId, userNumber, channelId, meeting, weworkUserNum, nickname, inviteUserId);
                timer.stop();
                newCustomerStr = true;
            }
        } else {
            //1.没有渠道id，appId，openId，unionId，meetingId去数据库查询，查到的话，返回
            //2.没查到，通过bizId，unionID查询contactId，通过contactId，meetingId去数据库查询，查到的话，返回
            //3.没查到，生成customerStr，返回
            timer.start("selectParamEncryRelation");
            MeetingCustomerParamEncryRelation relation = selectParamEncryRelation(bizId, meeting.getId(), appId, openId, unionId, null);
            timer.stop();
            if (relation != null) {
                customerStr = relation.getEncryNum();
                userNumber = StringUtils.isBlank(relation.getBjyNumber()) ? userNumber : Long.parseLong(relation.getBjyNumber());

                headImgUrl = relation.getBjyAvatar();
                nickname = relation.getBjyName();

                String finalCustomerStr = customerStr;
                Long finalInviteUserId = inviteUserId;
                threadPool.submit(() -> {
                    try {
                        setWeworkUserNum(weworkUserNum, finalCustomerStr, finalInviteUserId);
                    } catch (Exception e) {
                        log.error("setWeworkUserNum error", e);
                    }
                });
            } else if (StringUtils.isNotBlank(unionId)) {
                // Parameters created by a sidebar invite for this viewer are reused as they are.
                // Their num becomes the customer string, and newCustomerStr stays false, so the
                // update branch below handles persistence.
                ParamEncry paramEncry = meetingCacheService.getMeetingParamBySidebarInvite(bizId, meeting.getId(), unionId);
                if (paramEncry != null) {
                    customerStr = paramEncry.getNum();

                    String finalNickname1 = nickname;
                    long finalUserNumber = userNumber;
                    Long finalInviteUserId1 = inviteUserId;
                    String finalCustomerStr1 = customerStr;
                    // Copies are taken for the lambda, and the stored parameters are rewritten in
                    // the background with this viewer's identity, name, user number and inviter.
                    threadPool.submit(() -> {
                        try {
                            MeetingParams meetingParams = JSONObject.parseObject(paramEncry.getParams(), MeetingParams.class);
                            updateMeetingParams(meetingParams, appId, openId, unionId, finalNickname1, weworkUserNum, finalUserNumber, finalInviteUserId1, finalCustomerStr1);
                        } catch (Exception e) {
                            log.error("getCustomerStr,updateMeetingParams error", e);
                        }
                    });
                }
                // Runs only when no sidebar invite was found. getCustomerStr reuses the string
                // linked to the viewer's contact for this meeting.
                if (StringUtils.isBlank(customerStr)) {
                    customerStr = getCustomerStr(bizId, appId, openId, unionId, userNumber, meeting, weworkUserNum, nickname, inviteUserId);
                }
            }
        }
        // Last resort for every branch above. It is reached when a lookup returned null or a blank
        // string, or when nothing was searched. contactId is still null at this point, so the
        // generated parameters carry no target id.
        if (StringUtils.isBlank(customerStr)) {
            //如果没有查询到，生成customerStr
            log.info("authRedirect getCustomerStr customerStr is null");
            timer.start("generateCustomerStr");
            customerStr = generateCustomerStr(appId, openId, unionId, userNumber, meeting, contactId, channelId, weworkUserNum, nickname, inviteUserId);
            timer.stop();
            newCustomerStr = true;
        }
        // A new string has no relation row yet. The row is inserted with the name, number and
        // avatar used above, then cached until the meeting's end time.
        if (newCustomerStr) {
            //入库
            MeetingCustomerParamEncryRelation insert = new MeetingCustomerParamEncryRelation();
            insert.setAppId(appId);
            insert.setOpenId(openId);
            insert.setBizId(bizId);
            insert.setMeetingId(meeting.getId());
            insert.setUnionId(StringUtils.isNotBlank(unionId) ? unionId : null);
            insert.setEncryNum(customerStr);
            insert.setNum(idGen.getNum());
            insert.setContactId(contactId);
            insert.setChannelId(channelId);
            insert.setBjyName(nickname);
            insert.setBjyNumber(String.valueOf(userNumber));
            insert.setBjyAvatar(headImgUrl);

            timer.start("insertParamEncryRelation");
            meetingCustomerParamEncryRelationMapper.insertSelective(insert);
            timer.stop();

            meetingCacheService.setParamEncryRelation(insert, meeting.getEndTime());

            String finalHeadImgUrl = headImgUrl;
            String finalNickname = nickname;
            // Runs only for new viewers. Headers and name are copied into final locals for the
            // lambda, and the customer-center sync failing never affects the returned result.
            threadPool.submit(() -> {
                try {
                    syncCustomerDetailToCustomer(bizId, appId, openId, unionId, channelNum, finalHeadImgUrl, finalNickname, sex, authMode);
                } catch (Exception e) {
                    log.error("authRedirect,syncCustomerDetailToCustomer error", e);
                }
            });
        } else {
            //根据customerStr更新微信头像和昵称
            MeetingCustomerParamEncryRelation update = new MeetingCustomerParamEncryRelation();
            update.setEncryNum(customerStr);
            update.setAppId(appId);
            update.setOpenId(openId);
            update.setUnionId(StringUtils.isNotBlank(unionId) ? unionId : null);
            update.setBjyName(nickname);
            update.setBjyNumber(String.valueOf(userNumber));
            update.setBjyAvatar(headImgUrl);

            timer.start("updateParamEncryRelation");
            meetingCustomerParamEncryRelationMapper.updateByCustomerStr(update);
            timer.stop();

            meetingCacheService.setParamEncryRelation(update, meeting.getEndTime());
        }
        MeetingCustomerInfoDto dto = new MeetingCustomerInfoDto();
        dto.setCustomerStr(customerStr);
        dto.setUserNumber(userNumber);
        // Logs the collected stage timings once, just before returning.
        timer.print();
        return dto;
    }

    /**
     * Playback counterpart with no channel, inviter or contact lookups. It reuses the viewer's
     * relation row for channel 0, or encrypts minimal playback parameters and inserts a PLAY_BACK
     * row with a freshly generated user number. On reuse, the stored avatar and name are left
     * unchanged.
     */
    @Override
    public MeetingCustomerInfoDto handlePlaybackCustomerInfoWhenAuthorized(Meeting meeting, String appId, String openId, String unionId, String headImgUrl, String nickname, MeetingLiveDeliveryAuthMode authMode) {
        String customerStr;
        Long bizId = meeting.getBizId();
        MeetingCustomerParamEncryRelation relation = selectParamEncryRelation(bizId, meeting.getId(), appId, openId, unionId, null);
        if (relation != null) {
            customerStr = relation.getEncryNum();
        } else {
            //生成客户信息
            MeetingParams meetingParams = new MeetingParams();
            meetingParams.setMeetingId(meeting.getId());
            meetingParams.setMeetingType(meeting.getType());
            meetingParams.setAppId(appId);
            meetingParams.setOpenId(openId);
            meetingParams.setUnionId(unionId);
            // The playback encryption result is stored as is, with no "&customstr=" stripping,
            // unlike generateCustomerStr.
            customerStr = paramEncryService.encryMeetingParamByPlayback(meetingParams);

            MeetingCustomerParamEncryRelation insert = new MeetingCustomerParamEncryRelation();
            insert.setAppId(appId);
            insert.setOpenId(openId);
            insert.setBizId(bizId);
            insert.setMeetingId(meeting.getId());
            insert.setUnionId(StringUtils.isNotBlank(unionId) ? unionId : null);
            insert.setEncryNum(customerStr);
            insert.setNum(idGen.getNum());
            insert.setContactId(null);
            insert.setChannelId(0L);
            // A blank avatar or name is not set, so those columns keep whatever the selective
            // insert leaves for them.
            if (StringUtils.isNotBlank(headImgUrl)) {
                insert.setBjyAvatar(headImgUrl);
            }
            if (StringUtils.isNotBlank(nickname)) {
                insert.setBjyName(nickname);
            }
            insert.setWatchType(MeetingWatchType.PLAY_BACK.getValue());

            long userNumber = idGen.nextId();
            insert.setBjyNumber(String.valueOf(userNumber));
            meetingCustomerParamEncryRelationMapper.insertSelective(insert);
            relation = insert;
            meetingCacheService.setParamEncryRelation(insert, meeting.getEndTime());
        }

        MeetingCustomerInfoDto dto = new MeetingCustomerInfoDto();
        dto.setCustomerStr(customerStr);
        // Both branches leave relation non-null. A blank stored number is replaced by a generated
        // one; any other value must be a decimal long, otherwise Long.parseLong throws
        // NumberFormatException.
        dto.setUserNumber(StringUtils.isBlank(relation.getBjyNumber()) ? idGen.nextId() : Long.parseLong(relation.getBjyNumber()));
        return dto;
    }

    /**
     * Checks the cache first, then falls back to the database. The database lookup uses an example
     * row, with a blank unionId mapped to null and a null channelId mapped to 0, so channel-less
     * callers match rows stored with channel 0. If several rows match, the first one is returned.
     * A database hit is not written back to the cache here.
     */
    private MeetingCustomerParamEncryRelation selectParamEncryRelation(Long bizId, Long meetingId, String appId, String openId, String unionId, Long channelId) {
        log.info("selectParamEncryRelation bizId:{} meetingId:{} appId:{} openId:{} unionId:{} channelId:{}", bizId, meetingId, appId, openId, unionId, channelId);
        MeetingCustomerParamEncryRelation paramEncryRelation = meetingCacheService.getParamEncryRelation(bizId, meetingId, appId, openId, unionId, channelId);

        if (paramEncryRelation == null) {
            MeetingCustomerParamEncryRelation relation = new MeetingCustomerParamEncryRelation();
            relation.setAppId(appId);
            relation.setOpenId(openId);
            relation.setBizId(bizId);
            relation.setMeetingId(meetingId);
            relation.setUnionId(StringUtils.isNotBlank(unionId) ? unionId : null);
            relation.setChannelId(channelId == null ? 0L : channelId);
            List<MeetingCustomerParamEncryRelation> select = meetingCustomerParamEncryRelationMapper.select(relation);
            log.info("selectParamEncryRelation from db,relations:{}", select);
            return CollectionUtils.isEmpty(select) ? null : select.get(0);
        }
        return paramEncryRelation;
    }

    /**
     * 设置weworkUserNum
     *
     * @param weworkUserNum
     * @param customerStr
     */
    private void setWeworkUserNum(String weworkUserNum, String customerStr, Long inviteUserId) {
        if (StringUtils.isBlank(weworkUserNum)) {
            return;
        }
        MeetingParams meetingParams = paramEncryService.getMeetingParamsByNum(customerStr);
        if (meetingParams == null) {
            return;
        }
        if (StringUtils.isNotBlank(meetingParams.getWeworkUserNum()) && !"-1".equals(meetingParams.getWeworkUserNum())) {
            return;
        }
        meetingParams.setWeworkUserNum(weworkUserNum);
        meetingParams.setUserId(inviteUserId);
        paramEncryService.updateMeetingParam(customerStr, meetingParams);
    }

    /**
     * 同步客户信息到客户中心
     *
     * @param bizId
     * @param appId
     * @param openId
     * @param unionId
     * @param channelNum
     * @param headImgUrl
     * @param nickname
     */
    private void syncCustomerDetailToCustomer(Long bizId, String appId, String openId, String unionId, String channelNum, String headImgUrl, String nickname, final Integer gender, MeetingLiveDeliveryAuthMode authMode) {
        // Looks up the customer number from official-account fans or mini-program users, depending
        // on the auth mode. A blank result ends the sync. Exceptions from the lookup reach the
        // calling lambda's catch, while failures of add are logged here.
        String customerNumByType;
        if (MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.equals(authMode)) {
            customerNumByType = ccCustomerNumService.getCustomerNumByOfficialFans(bizId, appId, openId, unionId);
        }else {
            customerNumByType =  ccCustomerNumService.getCustomerNumByMiniProgram(bizId, appId, openId, unionId);
        }

        if (StringUtils.isBlank(customerNumByType)) {
            log.warn("从客户中心查不到customerNum");
            return;
        }

        log.info("queryContactId customerNum:{}", customerNumByType);

        //添加客户信息到客户中心
        CustomerDetailReq customerDetailReq = new CustomerDetailReq();
        if (StringUtils.isNotBlank(headImgUrl)) {
            customerDetailReq.setAvatar(headImgUrl);
        }
        if (StringUtils.isNotBlank(nickname)) {
            customerDetailReq.setName(nickname);
        }
        if (gender != null) {
            customerDetailReq.setGender(gender);
        }
        // The channel number string, not the numeric channel id, is sent as the channel. Type is
        // fixed at 1 for every sync from this class.
        customerDetailReq.setChannelId(channelNum);
        customerDetailReq.setType(1);
        customerDetailReq.setBizId(bizId);
        customerDetailReq.setCustomerNum(customerNumByType);

        try {
            ccCustomerDetailService.add(customerDetailReq);
        } catch (Exception e) {
            log.error("syncCustomerDetailToCustomer add CustomerDetail error", e);
        }
    }

    /**
     * Creates a new customer string from the channel's template parameters. The template comes
     * from the cache, or from the relation row stored with appId and openId "-1", which is the
     * placeholder insertParamEncryRelation writes for blank identities. It returns null when no
     * template exists or when the template belongs to a different meeting.
     */
    private String getCustomerStrByChannel(Long bizId, String appId, String openId, String unionId, long userNumber, Long channelId, Meeting meeting, String weworkUserNum, String nickname, Long inviteUserId) {
        log.info("getCustomerStrByChannel bizId:{} userNumber:{} appId:{} openId:{} unionId:{} channelId:{} inviteUserId:{}", bizId, userNumber, appId, openId, unionId, channelId, inviteUserId);
        MeetingParams oldMeetingParams = meetingCacheService.getMeetingParamByChannel(bizId, meeting.getId(), channelId);
        if (oldMeetingParams == null) {
            log.info("getCustomerStrByChannel from db");
            MeetingCustomerParamEncryRelation relation = new MeetingCustomerParamEncryRelation();
            relation.setBizId(bizId);
            relation.setContactId(null);
            relation.setChannelId(channelId);
            relation.setMeetingId(meeting.getId());
            relation.setAppId("-1");
            relation.setOpenId("-1");
            relation.setUnionId(null);
            List<MeetingCustomerParamEncryRelation> paramEncryRelations = meetingCustomerParamEncryRelationMapper.select(relation);

            if (CollectionUtils.isEmpty(paramEncryRelations)) {
                log.info("getCustomerStrByChannel 通过channelId查不到customerStr");
                return null;
            }
            // Several template rows are only logged. The first row is used.
            if (paramEncryRelations.size() > 1) {
                log.info("getCustomerStrByChannel 查询到多条paramEncryRelations:{}", paramEncryRelations);
            }
            MeetingCustomerParamEncryRelation paramEncryRelation = paramEncryRelations.get(0);
            if (paramEncryRelation == null || StringUtils.isBlank(paramEncryRelation.getEncryNum())) {
                log.warn("查询不到渠道入会链接的customerStr");
                return null;
            }
            //通过customerStr查询到MeetingParams
            String oldCustomerStr = paramEncryRelation.getEncryNum();
            oldMeetingParams = paramEncryService.getMeetingParamsByNum(oldCustomerStr);
            if (oldMeetingParams == null) {
                log.warn("通过customerStr查询不到MeetingParams customerStr:{}", oldCustomerStr);
                return null;
            }
        }
        // Guards against a channel template from another meeting. A null meetingId also fails this
        // check, and the method returns null.
        if (oldMeetingParams.getMeetingId() != null && oldMeetingParams.getMeetingId().equals(meeting.getId())) {
            log.info("getCustomerStrByChannel bizId:{} openId:{} oldMeetingParams:{}", bizId, openId, oldMeetingParams);
            // A new id becomes the customer string. The old parameters are shallow-copied, then
            // the viewer's identity, user number, inviter and (if non-blank) name replace the
            // template's values. A null weworkUserNum is stored as "-1", while a blank but
            // non-null one is stored as it is.
            String newCustomerStr = idGen.getNum();
            MeetingParams newMeetingParams = new MeetingParams();
            BeanUtils.copyProperties(oldMeetingParams, newMeetingParams);
            newMeetingParams.setAppId(appId);
            newMeetingParams.setOpenId(openId);
            newMeetingParams.setUnionId(unionId);
            if (StringUtils.isNotBlank(nickname)) {
                newMeetingParams.setUserName(nickname);
            }
            newMeetingParams.setUserNumber(userNumber);
            newMeetingParams.setWeworkUserNum(weworkUserNum == null ? "-1" : weworkUserNum);
            newMeetingParams.setUserId(inviteUserId);
            String paramsJsonStr = JsonUtil.toStr(newMeetingParams);

            ParamEncry paramEncry = new ParamEncry();
            paramEncry.setNum(newCustomerStr);
            paramEncry.setParams(paramsJsonStr);
            paramEncry.setType(ParamEncryTypeEnum.MEETING_TYPE.getValue());
            paramEncry.setCreateTime(new Date());
            // Only the parameter row is written here. The caller inserts the relation row because
            // it marks the result as new.
            paramEncryMapper.insertSelective(paramEncry);
            log.info("getCustomerStrByChannel bizId:{} openId:{} oldMeetingParams:{} newParamEncry:{}", bizId, openId, oldMeetingParams, paramEncry);
            return newCustomerStr;
        } else {
            log.warn("通过customerStr查询到MeetingParams的 不属于当前会议 meetingParams:{}", oldMeetingParams);
            return null;
        }

    }

    /**
     * 根据openid和unionid生成客户信息
     *
     * @param bizId
     * @param appId
     * @param openId
     * @param unionId
     * @param meeting
     * @return
     */
    private String getCustomerStr(Long bizId, String appId, String openId, String unionId, long userNumber, Meeting meeting, String weworkUserNum, String nickname, Long inviteUserId) {
        log.info("getCustomerStr bizId:{} userNumber:{} appId:{} openId:{} unionId:{} meetingId:{} weworkUserNum:{} inviteUserId:{}", bizId, userNumber, appId, openId, unionId, meeting.getId(), weworkUserNum, inviteUserId);
        WeworkContact select = new WeworkContact();
        select.setBizId(bizId);
        select.setUnionid(unionId);
        WeworkContact weworkContact = weworkContactMapper.selectOne(select);
        if (weworkContact == null) {
            log.warn("getCustomerStr weworkContact is null");
            return null;
        }
        MeetingCustomerParamEncryRelation relation = new MeetingCustomerParamEncryRelation();
        relation.setBizId(bizId);
        relation.setMeetingId(meeting.getId());
        relation.setContactId(weworkContact.getContactId());
        relation.setChannelId(0L);
        List<MeetingCustomerParamEncryRelation> paramEncryRelations = meetingCustomerParamEncryRelationMapper.select(relation);
        if (CollectionUtils.isEmpty(paramEncryRelations)) {
            log.info("getCustomerStr 通过contactId查不到customerStr");
            return null;
        }
        if (paramEncryRelations.size() > 1) {
            log.info("getCustomerStr 查询到多条paramEncryRelations:{}", paramEncryRelations);
        }
        MeetingCustomerParamEncryRelation paramEncryRelation = paramEncryRelations.get(0);
        if (paramEncryRelation == null || StringUtils.isBlank(paramEncryRelation.getEncryNum())) {
            log.warn("getCustomerStr 通过contactId查不到customerStr");
            return null;
        }

        String customerStr = paramEncryRelation.getEncryNum();
        MeetingParams meetingParams = paramEncryService.getMeetingParamsByNum(customerStr);
        if (meetingParams == null) {
            log.warn("getCustomerStr 通过customerStr查询不到MeetingParams customerStr:{}", customerStr);
            return null;
        }

        // The string is returned straight away, while its parameters are rewritten with this
        // viewer's identity in the background.
        if (meetingParams.getMeetingId() != null && meetingParams.getMeetingId().equals(meeting.getId())) {
            //异步去更新MeetingParams
            threadPool.submit(() -> {
                try {
                    updateMeetingParams(meetingParams, appId, openId, unionId, nickname, weworkUserNum, userNumber, inviteUserId, customerStr);
                } catch (Exception e) {
                    log.error("getCustomerStr,updateMeetingParams error", e);
                }
            });
            return customerStr;
        } else {
            log.warn("getCustomerStr 通过customerStr查询到MeetingParams的 不属于当前会议 customerStr:{} meetingParams:{}", customerStr, meetingParams);
            return null;
        }
    }

    /**
     * Overwrites the identity, user number and inviter without any checks, unlike
     * setWeworkUserNum. A null inviteUserId clears the stored userId, and a null weworkUserNum
     * becomes "-1". The name changes only when a non-blank one is passed.
     */
    private void updateMeetingParams(MeetingParams meetingParams, String appId, String openId, String unionId, String nickname, String weworkUserNum, long userNumber, Long inviteUserId, String customerStr) {
        meetingParams.setAppId(appId);
        meetingParams.setOpenId(openId);
        meetingParams.setUnionId(unionId);
        if (StringUtils.isNotBlank(nickname)) {
            meetingParams.setUserName(nickname);
        }
        meetingParams.setUserNumber(userNumber);
        meetingParams.setWeworkUserNum(weworkUserNum == null ? "-1" : weworkUserNum);
        meetingParams.setUserId(inviteUserId);

        paramEncryService.updateMeetingParam(customerStr, meetingParams);
    }

    /**
     * 生成customerStr
     *
     * @param appId
     * @param openId
     * @param unionId
     * @param meeting
     * @return
     */
    private String generateCustomerStr(String appId, String openId, String unionId, long userNumber, Meeting meeting, String contactId, Long channelId, String weworkUserNum, String nickname, Long inviteUserId) {
        MeetingParams meetingParams = new MeetingParams();
        meetingParams.setAppId(appId);
        meetingParams.setOpenId(openId);
        meetingParams.setUnionId(unionId);
        if (StringUtils.isNotBlank(nickname)) {
            meetingParams.setUserName(nickname);
        }
        meetingParams.setUserNumber(userNumber);
        meetingParams.setMeetingId(meeting.getId());
        meetingParams.setMeetingType(meeting.getType());
        meetingParams.setGroupSendNum("-1");
        meetingParams.setType(-1);
        meetingParams.setTargetId(StringUtils.isBlank(contactId) ? null : contactId);
        meetingParams.setChannelId(channelId);
        meetingParams.setWeworkUserNum(weworkUserNum == null ? "-1" : weworkUserNum);
        meetingParams.setUserId(inviteUserId);
        // encryMeetingParam may return the value with a "&customstr=" prefix, which is removed.
        // For example, "&customstr=abc" becomes "abc", and a value without the prefix passes
        // through unchanged.
        String numStr = paramEncryService.encryMeetingParam(meetingParams);
        //接口对齐,去掉&customstr=
        return numStr.replace("&customstr=", "");
    }

    /**
     * Public rooms (isPrivate 0) get a signed enter URL. Any other value gives an unsigned prepare
     * URL that carries only room_id. Both append pay_channel, meeting_id and, when present,
     * customstr. The chosen domain is used as a prefix with no separator, so it must end with "/".
     */
    @Override
    public String buildMeetingIntoUrl(final String customerStr, final Long roomId, final String headImgUrl, final String nickName, final MeetingSetting meetingSetting, final Long userNumber, final String meetingNum, final int isPrivate) {
        log.info("buildMeetingIntoUrl customerStr:{} roomId:{} userNumber:{} meetingNum:{}", customerStr, roomId, userNumber, meetingNum);
        Map<String, Object> signMap = new HashMap<>();
        signMap.put("room_id", roomId);
        // Avatar and name are always present in the signed map, as "" when blank, so the set of
        // signed keys does not depend on the profile.
        signMap.put("user_avatar", "");
        if (StringUtils.isNotBlank(headImgUrl)) {
            signMap.put("user_avatar", headImgUrl);
        }
        signMap.put("user_name", "");
        if (StringUtils.isNotBlank(nickName)) {
            signMap.put("user_name", nickName);
        }
        signMap.put("user_number", userNumber);
        signMap.put("user_role", 0);

        // Two renderings of the same map are made: the unencoded one is hashed, and the
        // URL-encoded one goes into the link. The MD5 hex digest covers the unencoded string plus
        // "&partner_key=" and the setting's key, so changing keys or values here changes the
        // signature the room checks.
        String concatString = SignUtil.formatUrlMap(signMap, false, false);
        String encodeConcatString = SignUtil.formatUrlMap(signMap, true, false);
        concatString = concatString + "&partner_key=" + meetingSetting.getBjyKey();
        String sign = DigestUtils.md5DigestAsHex(concatString.getBytes());
        StringBuilder intoUrl = new StringBuilder();
        //优先使用平台配置的域名
        String domainSite = StringUtils.isBlank(commonDomainSiteUrl) ? meetingSetting.getDominSite() : commonDomainSiteUrl;
        if (isPrivate == 0) {
            intoUrl.append(domainSite).append("web/room/enter?").append(encodeConcatString).append("&sign=").append(sign).append("&pay_channel=1&meeting_id=").append(meetingNum);
            if (StringUtils.isNotBlank(customerStr)) {
                intoUrl.append("&customstr=").append(customerStr);
            }
        } else {
            intoUrl.append(domainSite).append("web/room/prepare?room_id=").append(roomId).append("&pay_channel=1&meeting_id=").append(meetingNum);
            if (StringUtils.isNotBlank(customerStr)) {
                intoUrl.append("&customstr=").append(customerStr);
            }
        }
        log.info("buildMeetingIntoUrl sign:{} intoUrl:{}", sign, intoUrl);
        return intoUrl.toString();
    }

    @Override
    public String buildPlaybackUrlToCommonDomainUrl(final Long bizId, final String originPlaybackUrl, final String meetingNum, final String customerStr, final String roomId) {
        log.info("buildPlaybackUrlToCommonDomainUrl,originPlaybackUrl:{},bizId:{},meetingNum:{},customerStr:{}", originPlaybackUrl, bizId, meetingNum, customerStr);
        MeetingSetting meetingSetting = meetingCacheService.getMeetingSetting(bizId);
        if (meetingSetting == null) {
            log.info("buildPlaybackUrlToCommonDomainUrl meetingSetting is empty");
            return originPlaybackUrl;
        }
        //优先使用平台配置的域名
        String domainSite = StringUtils.isBlank(commonDomainSiteUrl) ? meetingSetting.getDominSite() : commonDomainSiteUrl;
        // replaceAll treats the setting's domain as a regular-expression pattern and rewrites
        // every match, not just the first.
        String commonPlaybackUrl = originPlaybackUrl.replaceAll(meetingSetting.getDominSite(), domainSite);
        //拼装自定义参数
        StringBuilder playbackUrl = new StringBuilder().append(commonPlaybackUrl).append("&pay_channel=1&meeting_id=").append(meetingNum).append("&room_id=").append(roomId);
        if (StringUtils.isNotBlank(customerStr)) {
            playbackUrl.append("&customstr=").append(customerStr);
        }
        log.info("buildPlaybackUrlToCommonDomainUrl,commonPlaybackUrl:{}", playbackUrl.toString());
        return playbackUrl.toString();
    }

    /**
     * Finds or creates the viewer's customer string, then builds the raw meeting or playback URL.
     * Lookup and insert errors are caught and logged, so the URL is still built using whatever
     * customerStr was known at that moment, possibly the caller's own value or null.
     */
    @Override
    public String buildOriginMeetingUrlAndGenCustomerStr(final Meeting meeting,
            final String channelNum,
            final String weworkUserNum,
            final String appId,
            final String openId,
            final String unionId,
            String customerStr,
            final boolean isPlayback,
            final boolean genCustomerStr) {
        log.info("buildOriginMeetingUrlAndGenCustomerStr,meetingId:{},channelNum:{},weworkUserNum:{},appId:{},openId:{},unionId:{},customerStr:{},isPlayback:{},genCustomerStr:{}", meeting.getId(), channelNum, weworkUserNum, appId, openId, unionId, customerStr, isPlayback, genCustomerStr);
        try {
            Long channelId = 0L;
            if (StringUtils.isNotBlank(channelNum)) {
                //通过渠道号生成渠道ID
                channelId = meetingCacheService.getInviteChannel(meeting.getBizId(), channelNum);
            }
            Long inviteUserId = null;
            if (StringUtils.isNotBlank(weworkUserNum)) {
                inviteUserId = meetingCacheService.getInviteUserId(meeting.getBizId(), weworkUserNum);
            }


            //优先根据appId，openId，unionId去查询
            boolean isNewCustomer = true;
            MeetingCustomerParamEncryRelation relation = null;
            // The cached relation is searched only when both appId and openId are present.
            // Anonymous calls always count as new customers.
            if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(openId)) {
                relation = meetingCacheService.getParamEncryRelation(meeting.getBizId(), meeting.getId(), appId, openId, unionId, channelId);
                if (relation != null) {
                    log.info("buildOriginMeetingUrlAndGenCustomerStr,getParamEncryRelation from cache,relation:{}", relation);
                    isNewCustomer = false;

                    customerStr = relation.getEncryNum();
                    String finalCustomerStr = relation.getEncryNum();
                    Long finalInviteUserId = inviteUserId;
                    threadPool.submit(() -> {
                        try {
                            setWeworkUserNum(weworkUserNum, finalCustomerStr, finalInviteUserId);
                        } catch (Exception e) {
                            log.error("setWeworkUserNum error", e);
                        }
                    });
                }
            }
            // New customers get rows only if genCustomerStr is set. A caller-supplied customerStr
            // is kept as the parameter num, and only a blank one is replaced by a fresh id. With
            // genCustomerStr false, the caller's string is used in the URL without being stored.
            if (isNewCustomer && genCustomerStr) {
                if (StringUtils.isBlank(customerStr)) {
                    customerStr = idGen.getNum();
                }
                //插入到参数表
                insertParamEncry(meeting.getId(), appId, openId, unionId, customerStr, channelId, weworkUserNum, inviteUserId);
                //插入到入会表
                relation = insertParamEncryRelation(StringUtils.isBlank(appId) ? "-1" : appId, StringUtils.isBlank(openId) ? "-1" : openId, meeting.getBizId(), meeting.getId(), StringUtils.isBlank(unionId) ? null : unionId, customerStr, channelId, isPlayback);
            }
            // Caching uses the same condition as the lookup above, so anonymous rows are never
            // cached under empty keys.
            if (relation != null && StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(openId)) {
                meetingCacheService.setParamEncryRelation(relation, meeting.getEndTime());
            }

        } catch (Exception e) {
            log.error("buildOriginMeetingUrlAndGenCustomerStr,插入paramEncry异常", e);
        }

        String originMeetingUrl;
        // && binds tighter than ||, so playback is used when isPlayback is true, or when the
        // meeting is FINISHED and has a non-blank playback URL. For example, a finished meeting
        // with an empty playback URL still gets the live URL.
        if (isPlayback || MeetingStatus.FINISHED.getValue() == meeting.getStatus() && StringUtils.isNotBlank(meeting.getPlaybackUrl())) {
            //拼接回放地址
            originMeetingUrl = meeting.getPlaybackUrl();
            if (StringUtils.isNotBlank(customerStr)) {
                originMeetingUrl = meeting.getPlaybackUrl() + "&customstr=" + customerStr;
            }
        } else {
            //拼接接口返回的入会参数
            originMeetingUrl = meeting.getOriginMeetingUrl();
            if (StringUtils.isNotBlank(customerStr)) {
                //替换接口返回的入会地址参数
                originMeetingUrl = originMeetingUrl.replace("${customstr}", "&customstr=" + customerStr);
            } else {
                originMeetingUrl = originMeetingUrl.replace("${customstr}", "");
            }
        }
        //拼接会议num
        originMeetingUrl = originMeetingUrl + "&meeting_id=" + meeting.getNum();
        log.info("buildOriginMeetingUrlAndGenCustomerStr,meetingId:{},originMeetingUrl:{}", meeting.getId(), originMeetingUrl);
        return originMeetingUrl;
    }

    /**
     * Writes a relation row with blank name, number and avatar. handle*WhenAuthorized treats a
     * blank number as "generate one". A null channelId is stored as 0, and the watch type records
     * live or playback.
     */
    @Override
    public MeetingCustomerParamEncryRelation insertParamEncryRelation(String appId, String openId, Long bizId, Long meetingId, String unionId, String customerStr, Long channelId, boolean isPlayback) {
        MeetingCustomerParamEncryRelation insert = new MeetingCustomerParamEncryRelation();
        insert.setAppId(appId);
        insert.setOpenId(openId);
        insert.setBizId(bizId);
        insert.setMeetingId(meetingId);
        insert.setUnionId(StringUtils.isNotBlank(unionId) ? unionId : null);
        insert.setEncryNum(customerStr);
        insert.setNum(idGen.getNum());
        insert.setContactId(null);
        insert.setChannelId(0L);
        insert.setBjyName("");
        insert.setBjyNumber("");
        insert.setBjyAvatar("");
        insert.setChannelId(channelId == null ? 0L : channelId);
        insert.setWatchType(isPlayback ? MeetingWatchType.PLAY_BACK.getValue() : MeetingWatchType.LIVE.getValue());

        meetingCustomerParamEncryRelationMapper.insertSelective(insert);
        log.info("insertParamEncryRelation relation:{}", insert);
        return insert;
    }

    /**
     * Stores meeting parameters under customerStr as the row's num, serialized to JSON with
     * fastjson. The user number is newly generated here and is separate from any number on the
     * relation row. targetId and groupSendNum are both "-1", and a null channelId becomes 0.
     */
    @Override
    public void insertParamEncry(final Long meetingId, final String appId, final String openId, final String unionId, final String customerStr, final Long channelId, final String weworkUserNum, final Long userId) {
        MeetingParams meetingParams = new MeetingParams();
        meetingParams.setMeetingId(meetingId);
        meetingParams.setGroupSendNum("-1");
        meetingParams.setWeworkUserNum(null);
        meetingParams.setUserId(null);
        meetingParams.setTargetId("-1");
        meetingParams.setAppId(appId);
        meetingParams.setOpenId(openId);
        meetingParams.setUnionId(unionId);
        meetingParams.setUserNumber(idGen.nextId());
        meetingParams.setChannelId(channelId == null ? 0L : channelId);
        meetingParams.setWeworkUserNum(weworkUserNum);
        meetingParams.setUserId(userId);

        ParamEncry paramEncry = new ParamEncry();
        paramEncry.setNum(customerStr);
        paramEncry.setParams(JSONObject.toJSONString(meetingParams));
        paramEncry.setType(ParamEncryTypeEnum.MEETING_TYPE.getValue());
        paramEncry.setCreateTime(new Date());
        paramEncryMapper.insertSelective(paramEncry);
        log.info("insert paramEncry:{}", paramEncry);

    }

    /**
     * Leaves the literal "${customstr}" at the end for a later replacement. For example, domain D,
     * path /q and code S1 give "D/q?code=S1${customstr}".
     */
    @Override
    public String buildQuickEnterUrl(final String studentCode) {
        log.info("buildQuickEnterUrl,studentCode:{}", studentCode);
        return commonDomainSiteUrl + quickEnterUrl + "?code=" + studentCode + "${customstr}";
    }

    /**
     * Same shape as buildQuickEnterUrl but uses the private meeting path with a room_id parameter,
     * again ending in the "${customstr}" placeholder.
     */
    @Override
    public String buildPrepareUrl(final String roomId) {
        log.info("buildQuickEnterUrl,roomId:{}", roomId);
        return commonDomainSiteUrl + privateEnterUrl + "?room_id=" + roomId + "${customstr}";
    }
}
