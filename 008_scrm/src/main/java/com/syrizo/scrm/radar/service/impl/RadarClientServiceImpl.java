/*
 * Serves the visitor side of a marketing radar: resolves a share record by its number, loads its
 * radar, and either returns a QR code the visitor must scan to add a staff member first, or
 * returns the content and records the visit. A recorded visit is inserted as an access log. Its
 * number is sent to Kafka, the visitor contact is tagged, and the log and a visit-page event are
 * pushed to the customer center. The access log number ties the later calls together. info hands
 * it to the client, report finds the log by it to store timing and completion, and sendRadarRemind
 * and saveFollowRecord take a stored log to message the sharing staff member and write a follow
 * record.
 */
package com.syrizo.scrm.radar.service.impl;

import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.dto.req.event.EventSharer;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;
import cn.mirevo.wework.sdk.api.external.ContactWayClient;
import cn.mirevo.wework.sdk.entity.agent.SendMsgResult;
import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.enums.RadarShareType;
import com.syrizo.scrm.common.enums.RadarType;
import com.syrizo.scrm.common.service.CommonService;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.ScrmLockCustomerService;
import com.syrizo.scrm.common.service.dto.UrlInfoDto;
import com.syrizo.scrm.common.service.dto.UrlParams;
import com.syrizo.scrm.common.service.dto.req.RadarRecordParamReqDto;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadar;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarShareDetail;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarAccessLogMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarDetailMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarQrcodeMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarShareDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.radar.dto.req.RadarClientReportDto;
import com.syrizo.scrm.radar.dto.resp.RadarClientInfoDto;
import com.syrizo.scrm.radar.service.RadarClientService;
import com.syrizo.scrm.radar.utils.StayTimeUtil;
import com.syrizo.scrm.remind.service.RemindService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * Every field is injected or a constant, so the bean holds no per-request state and each call
 * works only from its arguments and the mappers.
 */
@Service
public class RadarClientServiceImpl implements RadarClientService {
    private static final Logger log = LoggerFactory.getLogger(RadarClientServiceImpl.class);
    @Resource
    private MarketingRadarMapper marketingRadarMapper;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private MarketingRadarDetailMapper marketingRadarDetailMapper;
    @Resource
    private UserMapper userMapper;
    @Resource
    private MarketingRadarQrcodeMapper marketingRadarQrcodeMapper;
    @Resource
    private MarketingRadarShareDetailMapper marketingRadarShareDetailMapper;
    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;
    @Resource
    private MarketingRadarAccessLogMapper marketingRadarAccessLogMapper;
    @Resource
    private FollowRecordMapper followRecordMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ContactWayClient contactWayClient;
    @Autowired
    private RemindService remindService;
    @Autowired
    private CommonService commonService;
    @Autowired
    private ContactOpService contactOpService;
    /**
     * Topic for the Kafka message sent on each recorded visit; key and value are both the access
     * log number, so messages for one visit share a key.
     */
    @Value("${kafka.topic.scrm_radar}")
    private String topic;
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;
    /**
     * Two properties joined with no separator, the protocol followed by the manager domain; used
     * only to fill ${scrmManagerHost} in CUSTOMER_DETAIL_CONTENT.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}")
    private String scrmManagerHost;
    @Autowired
    private WoauthParseUtil woauthParseUtil;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Autowired
    private ScrmLockCustomerService scrmLockCustomerService;
    @Autowired
    private ShortUrlService shortUrlService;


    /**
     * Placeholders are filled by plain String.replace in sendRadarRemind; a placeholder whose
     * value is blank there (title or URL) stays in the sent text unchanged.
     */
    private static final String RADAR_REMIND_CONTENT = "【互动雷达】\n${customer}正在浏览您分享的《${radarTitle}》, 时长${length}, 阅读完成度${finishPercent}, 请及时跟进！\n 客户类型：${customerType} \n <a href=\"${radarUrl}\">>>查看分享链接</a>";
    /**
     * Used for link-type radars; it has no ${length} or ${finishPercent}, so those replacements in
     * sendRadarRemind find nothing and change nothing.
     */
    private static final String RADAR_LINK_REMIND_CONTENT = "【互动雷达】\n${customer}正在浏览您分享的《${radarTitle}》, 请及时跟进！\n 客户类型：${customerType} \n <a href=\"${radarUrl}\">>>查看分享链接</a>";
    /**
     * Appended to the remind text; id is filled with the radar number and shareId with the sharing
     * staff number.
     */
    private static final String CUSTOMER_DETAIL_CONTENT = " <a href=\"${scrmManagerHost}/userDetail?corpId=${corpId}&id=${id}&shareId=${shareId}\">>>查看客户详情</a>";

    @Override
    public RadarClientInfoDto info(ClientParamsDto params, HttpServletRequest request) {
        // Later steps treat a blank externalUserId as an anonymous visitor: no tags, no friend
        // lookup, and a guest label in reminders.
        WoauthUserDto user = woauthParseUtil.getWoauthInfo(request);
        log.info("radar client getInfo, params={}, user={}", params, user);
        String num = params.getId();
        // Fails with IllegalArgumentException before any lookup when the share number is blank.
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "雷达分享id不能为空");

        // Query by example with only the number set, so the share is found across corps and the
        // corpId for every later lookup comes from this record.
        MarketingRadarShareDetail shareDetail = new MarketingRadarShareDetail();
        shareDetail.setNum(num);
        shareDetail = marketingRadarShareDetailMapper.selectOne(shareDetail);
        if (shareDetail == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "雷达分享记录不存在");
        }
        String corpId = shareDetail.getCorpId();
        MarketingRadar radar = new MarketingRadar();
        radar.setCorpId(corpId);
        radar.setNum(shareDetail.getMarketingRadarNum());
        radar = marketingRadarMapper.selectOne(radar);
        // Only the first Referer value is used later, passed to the visit event, or null when the
        // header is absent.
        Enumeration<String> referer = request.getHeaders("Referer");
        // isDeleted 1 marks a soft-deleted radar, treated the same as a missing one.
        if (radar == null
                || radar.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "雷达不存在或者已删除");
        }

        RadarClientInfoDto infoDto = new RadarClientInfoDto();
        infoDto.setBizId(radar.getBizId());
        infoDto.setTitle(radar.getTitle());
        infoDto.setType(radar.getType());

        // Link radars skip friend gating and the share card entirely and go straight to recording
        // the visit.
        if (radar.getType() == RadarType.LINK.getValue()) {
            handLink(infoDto, radar, shareDetail, params, user, referer);
            return infoDto;
        }

        // 是否需要加好友
        if (radar.getShareType() != RadarShareType.NOT_LIMIT.getValue()) {
            //绑定员工才能看
            WeworkUserResp weworkUserResp = scrmLockCustomerService.queryWeworkUserCodeByContactId(user.getExternalUserId(), user.getCorpId());
            // A visitor the lock service already binds to a staff member is never gated; otherwise
            // isNeedAddFriend decides from the share type.
            if (weworkUserResp == null || StringUtils.isBlank(weworkUserResp.getWeworkUserId())) {
                // 需要加好友
                infoDto.setIsNeedAddFriend(isNeedAddFriend(radar, shareDetail, user.getExternalUserId()));
            } else {
                infoDto.setIsNeedAddFriend(0);
            }
        } else {
            infoDto.setIsNeedAddFriend(0);
        }
        // A gated visitor gets only the QR code: no access log, Kafka message, tag or
        // customer-center event is written for this request.
        if (infoDto.getIsNeedAddFriend() == 1) {
            String shareQrcode = null;
            // ADD_SHARE creates the sharer's code on first need, while ADD_WEWORKUSER only reads
            // an existing radar-level code and yields null when none is stored.
            if (radar.getShareType() == RadarShareType.ADD_SHARE.getValue()) {     // 需要添加分享者
                shareQrcode = getRadarShareQrcode(shareDetail.getBizId(), corpId, shareDetail.getShareWeworkUserNum(), radar.getNum());
            } else if (radar.getShareType() == RadarShareType.ADD_WEWORKUSER.getValue()) {      // 需要添加员工
                shareQrcode = getRadarWeworkUserQrcode(corpId, shareDetail.getMarketingRadarNum());
            }
            infoDto.setQrcode(shareQrcode);
            log.info("rd info result: {}", infoDto);
            return infoDto;
        }

        infoDto.setUrl(radar.getUrl());
        // Official-account articles also return the fetched page HTML; if the fetch gives no
        // result, content stays unset and only the URL is returned.
        if (radar.getType() == RadarType.WX_GZH.getValue()) {
            UrlParams urlParams = new UrlParams();
            urlParams.setUrl(radar.getUrl());
            UrlInfoDto urlInfo = commonService.getUrlInfo(urlParams);
            if (urlInfo != null) {
                infoDto.setContent(urlInfo.getHtml());
            }
        }
        infoDto.setIsShowShare(radar.getIsShowCard());
        // isShowCard 1 adds the sharer's name, mobile and avatar plus the sharer's own add-contact
        // QR code.
        if (infoDto.getIsShowShare() == 1) {
            addShareInfo(shareDetail.getShareUserId(), shareDetail.getShareWeworkUserNum(), infoDto);
            String shareQrcode = getRadarShareQrcode(shareDetail.getBizId(),
                corpId,
                shareDetail.getShareWeworkUserNum(),
                radar.getNum());
            infoDto.setShareQrcode(shareQrcode);
        }

        // 记录访问日志
        MarketingRadarAccessLog radarAccessLog = getRadarAccessLog(radar, shareDetail, user, params.getAccessNum());
        infoDto.setId(radarAccessLog.getNum());
        kafkaTemplate.send(topic, radarAccessLog.getNum(), radarAccessLog.getNum());

        // 打标签
        attachTag(radar, shareDetail.getShareWeworkUserNum(), user.getExternalUserId());

        // 同步推送客户中心
        customerCenterService.pushRadarAccessLogCustomer(radarAccessLog);
        // 上报访问页面事件
        writeVisitPageEvent(radarAccessLog.getCustomerNum(), radarAccessLog.getNum(), radar, params.getId(), user, referer.hasMoreElements() ? referer.nextElement() : null, shareDetail);
        // Order matters: the log is inserted and pushed before the event is written, because
        // writeVisitPageEvent skips when the log's customerNum is still blank.
        return infoDto;

    }

    /**
     * Repeats info's recording steps for link radars but sets only the URL; unlike info it does
     * not put the log number into infoDto.
     */
    private void handLink(RadarClientInfoDto infoDto, MarketingRadar radar, MarketingRadarShareDetail shareDetail, ClientParamsDto params, WoauthUserDto user, Enumeration<String> referer) {
        infoDto.setUrl(radar.getUrl());
        // 记录访问日志
        MarketingRadarAccessLog accessLog = getRadarAccessLog(radar, shareDetail, user, params.getAccessNum());
        kafkaTemplate.send(topic, accessLog.getNum(), accessLog.getNum());

        // 打标签
        attachTag(radar, shareDetail.getShareWeworkUserNum(), user.getExternalUserId());

        // 同步推送客户中心
        customerCenterService.pushRadarAccessLogCustomer(accessLog);
        writeVisitPageEvent(accessLog.getCustomerNum(), accessLog.getNum(), radar, params.getId(), user, referer.hasMoreElements() ? referer.nextElement() : null, shareDetail);
    }

    /**
     * getRadarAccessLog does not set customerNum itself; callers read it after
     * pushRadarAccessLogCustomer has been given the log, and no event is saved while it or the
     * access number is blank.
     */
    private void writeVisitPageEvent(String customerNum, String accessNum, MarketingRadar radar, String shortNum, WoauthUserDto woauthInfo, String referer, MarketingRadarShareDetail shareDetail) {
        if (StringUtils.isBlank(customerNum) || StringUtils.isBlank(accessNum)) {
            log.info("radar write event customerNum or accessNum is empty, {}, {}", customerNum, accessNum);
            return;
        }
        EventPage eventPage = new EventPage();
        eventPage.setTitle(radar.getTitle());
        // shortNum is the share number from the request id, resolved to both the original and the
        // short URL of the shared page.
        eventPage.setUrl(shortUrlService.getOriginUrl(shortNum));
        eventPage.setSourceUrl(radar.getUrl());
        String shortUrl = shortUrlService.getShortUlr(shortNum);
        eventPage.setShortUrl(shortUrl);

        EventModule module = new EventModule();
        module.setType(ModuleType.RADAR.getCode());
        module.setName(radar.getTitle());
        module.setNum(radar.getNum());

        EventSharer sharer = new EventSharer();
        //sharer优先取员工的信息.没有再取系统用户的,否则为空
        WeworkUser weworkUser = null;
        if (StringUtils.isNotBlank(shareDetail.getShareWeworkUserNum())) {
            weworkUser = weworkUserMapper.queryWeworkUserByNum(shareDetail.getShareWeworkUserNum());
        }
        if (weworkUser != null) {
            sharer.setName(weworkUser.getName());
            sharer.setWeworkUserId(weworkUser.getWeworkUserId());
        }
        // Falls back to the system user's name when there is no staff number, no staff row, or a
        // blank staff name; the user id and staff number are set in every case.
        if (StringUtils.isBlank(sharer.getName())) {
            User user = userMapper.selectByPrimaryKey(shareDetail.getShareUserId());
            sharer.setName(user.getName());
        }
        sharer.setUserId(shareDetail.getShareUserId());
        sharer.setWeworkUserNum(shareDetail.getShareWeworkUserNum());
        // Visitor details come from the parsed user info plus the first Referer value, which may
        // be null.
        EventVisitor visitor = woauthParseUtil.buildVisitor(woauthInfo, referer);

        // 保存访问页面事件到客户中心
        customerCenterService.saveVisitPage(radar.getBizId(), customerNum, accessNum, eventPage, module, sharer, visitor);
    }


    /**
     * Runs only when the radar tags on click, the visitor is a known contact, the contact has
     * staff relations, and the radar has tags. Each related staff member gets one modifyTag call
     * with all of the radar's tag ids.
     */
    private void attachTag(MarketingRadar radar, String shareWeworkUserNum, String contactId) {
        if (radar.getIsClickTag() == 0) {
            return;
        }
        if (StringUtils.isBlank(contactId)) {
            return;
        }

        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactId(radar.getCorpId(), contactId);
        if (CollectionUtils.isEmpty(relationList)) {
            log.info("contactId not find weworkUsers");
            return;
        }

        List<String> tagIds = marketingRadarDetailMapper.queryRadarWeworkTagNums(radar.getCorpId(), radar.getNum());
        if (CollectionUtils.isEmpty(tagIds)) {
            return;
        }

        for (WeworkContactRelation relation : relationList) {
            //打标签
            ModifyTagDto params = new ModifyTagDto();
            params.setBizId(radar.getBizId());
            params.setCorpId(radar.getCorpId());
            params.setWeworkUserId(relation.getWeworkUserId());
            params.setContactId(contactId);
            params.setAddTagIds(tagIds);
            log.info("click radar attachTag: 打标签:{}", params);
            // Failures are logged per relation, so one staff member's error neither stops the
            // remaining relations nor fails the visit.
            try {
                contactOpService.modifyTag(params);
            } catch (Exception e) {
                log.error("修改客户标签失败", e);
            }
        }

    }

    /**
     * Returns 1 when the visitor must first add a staff member, otherwise 0; the caller gates the
     * content on exactly 1.
     */
    public int isNeedAddFriend(MarketingRadar radar, MarketingRadarShareDetail shareDetail, String contactId) {
        if (radar.getShareType() == RadarShareType.NOT_LIMIT.getValue()) {
            return 0;
        }

        if (radar.getShareType() == RadarShareType.ADD_SHARE.getValue()) {
            String shareWorkUserNum = shareDetail.getShareWeworkUserNum();
            String weworkUserId = null;
            if(StringUtils.isNotBlank(shareWorkUserNum)) {
                weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(shareDetail.getShareWeworkUserNum());
            }

            // Without a sharer staff member, or with one whose user id cannot be found, there is
            // no one to add, so the visitor is let through.
            if (StringUtils.isBlank(shareWorkUserNum) || StringUtils.isBlank(weworkUserId)) {
                return 0;
            } else if (StringUtils.isBlank(contactId)) {
                return 1;
            }
            // Example: share staff "W1" maps to user id "u1"; for contact "c1" with no relation
            // row for ("u1", "c1") in the corp, the result is 1.
            WeworkContactRelation contactRelation = weworkContactRelationMapper.get(radar.getCorpId(), weworkUserId, contactId);
            if (contactRelation == null) {
                return 1;
            }

            return 0;
        }

        if (radar.getShareType() == RadarShareType.ADD_WEWORKUSER.getValue()) {
            // An anonymous visitor is gated before the radar's staff list is even read.
            if (StringUtils.isBlank(contactId)) {
                return 1;
            }

            List<String> weworkUserNums = marketingRadarDetailMapper.queryRadarWeworkUserNums(radar.getCorpId(), radar.getNum());
            List<String> weworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(weworkUserNums);
            if (CollectionUtils.isEmpty(weworkUserNums) || CollectionUtils.isEmpty(weworkUserIds)) {
                return 0;
            }
            // Being a friend of any one of the radar's staff members is enough; only a count of 0
            // gates the visitor.
            int count = weworkContactRelationMapper.isFriendRelation(radar.getCorpId(), contactId, weworkUserIds);
            if (count > 0) {
                return 0;
            }

            return 1;
        }
        return 0;
    }

    /**
     * Builds and inserts the visit row; begin and end times start equal and report later
     * overwrites them with client values.
     */
    private MarketingRadarAccessLog getRadarAccessLog(MarketingRadar radar, MarketingRadarShareDetail shareDetail, WoauthUserDto user, String accessNum) {
        MarketingRadarAccessLog accessLog = new MarketingRadarAccessLog();
        if (StringUtils.isNotBlank(accessNum)) {
            accessLog.setNum(accessNum);
        } else {
            accessLog.setNum(idGen.getNum());
        }
        accessLog.setBizId(radar.getBizId());
        accessLog.setCorpId(radar.getCorpId());
        accessLog.setMarketingRadarNum(radar.getNum());
        accessLog.setMarketingRadarShareNum(shareDetail.getNum());
        accessLog.setUniqId(user.getUniqId());
        accessLog.setOpenId(user.getOpenId());
        if (StringUtils.isNotBlank(user.getExternalUserId())) {
            //微信用户
            String contactId = user.getExternalUserId();
            accessLog.setContactId(contactId);
            // 相关员工添加该访客
            WeworkContactLog log = weworkContactLogMapper.isRadarAddFriend(radar.getCorpId(), user.getExternalUserId(), radar.getId());
            if (log != null) {
                accessLog.setFriendshipType(1); //是否已成好友：1-是；0-否
                accessLog.setWeworkUserNum(log.getWeworkUserNum());
                accessLog.setVisitorNickName(log.getName());
                accessLog.setVisitorAvatar(log.getAvatar());
            } else {
                WeworkContact contact = weworkContactMapper.queryWeworkContact(radar.getBizId(), radar.getCorpId(), user.getExternalUserId());
                if (contact != null) {
                    accessLog.setVisitorNickName(contact.getName());
                    accessLog.setVisitorAvatar(contact.getAvatar());
                }
            }
        }

        Date curTime = new Date();
        accessLog.setVisitBeginTime(curTime);
        accessLog.setVisitEndTime(curTime);
        accessLog.setCreateTime(curTime);
        accessLog.setContactId(user.getExternalUserId());
        marketingRadarAccessLogMapper.insertSelective(accessLog);
        return accessLog;
    }

    /**
     * Staff details come first and the system user fills a blank name or mobile; with no staff
     * number only the user's name is set, and with neither value nothing is set.
     */
    private void addShareInfo(Long userId, String shareWeworkUserNum, RadarClientInfoDto infoDto) {
        if (StringUtils.isNotEmpty(shareWeworkUserNum)) {
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(shareWeworkUserNum);
            if (weworkUser != null) {
                infoDto.setShareName(weworkUser.getName());
                infoDto.setShareMobile(weworkUser.getMobile());
                infoDto.setShareAvatar(weworkUser.getAvatar());
            }
            // Example: a staff row with a name but an empty mobile keeps that name and takes the
            // mobile from the system user.
            User user = userMapper.selectByPrimaryKey(userId);
            if (StringUtils.isBlank(infoDto.getShareName())) {
                infoDto.setShareName(user.getName());
            }
            if (StringUtils.isBlank(infoDto.getShareMobile())) {
                infoDto.setShareMobile(user.getMobile());
            }
        } else if (userId != null){
            infoDto.setShareName(userMapper.getUserNameByUserId(userId));
        }

    }


    /**
     * One row per corp, staff number and radar number, created on first request and reused
     * afterwards.
     */
    private String getRadarShareQrcode(Long bizId, String corpId, String weworkUserNum, String radarNum) {
        MarketingRadarQrcode radarQrcode = marketingRadarQrcodeMapper.queryShareQrcode(corpId, weworkUserNum, radarNum);

        if (radarQrcode == null) {
            radarQrcode = new MarketingRadarQrcode();
            radarQrcode.setBizId(bizId);
            radarQrcode.setCorpId(corpId);
            radarQrcode.setType(1);
            // The contact-way state is "RD_" followed by a newly generated number and is stored on
            // the row with the config.
            radarQrcode.setState("RD_" + idGen.getNum());
            radarQrcode.setWeworkUserNums(weworkUserNum);
            radarQrcode.setMarketingRadarNum(radarNum);

            String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
            createQrcode(radarQrcode, Lists.newArrayList(weworkUserId));
            radarQrcode.setCreateTime(new Date());
            // The row is inserted whether or not createQrcode obtained a URL; after a failure the
            // method returns null and the row holds errorMsg.
            marketingRadarQrcodeMapper.insertSelective(radarQrcode);
        }

        return radarQrcode.getQrcodeUrl();
    }

    /**
     * Read only: this path never creates a code, so a missing radar-level code leaves the gated
     * visitor without a QR code.
     */
    private String getRadarWeworkUserQrcode(String corpId, String radarNum) {
        MarketingRadarQrcode radarQrcode = marketingRadarQrcodeMapper.queryRadarQrcode(corpId, radarNum);
        if (radarQrcode != null) {
            return radarQrcode.getQrcodeUrl();
        }

        return null;
    }

    /**
     * Fills in configId and qrcodeUrl on the passed row; an empty user list returns before any
     * remote call and leaves both unset.
     */
    private void createQrcode(MarketingRadarQrcode radarQrcode, List<String> weworkUserIds) {
        log.info("createQrcode params: {}", radarQrcode);

        ContactWay contactWayConfig = new ContactWay();
        contactWayConfig.setType(1);
        contactWayConfig.setScene(2);
        contactWayConfig.setState(radarQrcode.getState());
        if (CollectionUtils.isEmpty(weworkUserIds)) {
           return;
        }
        contactWayConfig.setUserIds(weworkUserIds);
        contactWayConfig.setIsTemp(false);
        // Exceptions are caught and their message stored on the row, so the caller still inserts
        // it and the visit request does not fail.
        try {
            ConfigIdResp configIdResp = contactWayClient.create(radarQrcode.getCorpId(), contactWayConfig);
            radarQrcode.setConfigId(configIdResp.getConfigId());
            radarQrcode.setQrcodeUrl(configIdResp.getQrCode());
        } catch (Exception e) {
            radarQrcode.setErrorMsg(e.getMessage());
        }
    }

    @Override
    public void report(RadarClientReportDto params) {
        // A null body is logged and ignored; an unknown log number is also ignored rather than
        // raised.
        if (params == null) {
            log.warn("marketing radar access log report params is null");
            return;
        }
        log.info("report params: {}", params);
        params.validate();
        MarketingRadarAccessLog accessLog = new MarketingRadarAccessLog();
        accessLog.setNum(params.getId());
        accessLog = marketingRadarAccessLogMapper.selectOne(accessLog);
        if (accessLog == null) {
            log.warn("marketing radar access log not find report: {} ", params.getId());
            return ;
        }
        accessLog.setVisitBeginTime(params.getVisitBeginTime());
        accessLog.setVisitEndTime(params.getVisitEndTime());
        // Without a client stay time, it is end minus begin in milliseconds: begin 10:00:00, end
        // 10:00:45 gives 45000.
        if (params.getStayTime() == null) {
            accessLog.setStayTime(params.getVisitEndTime().getTime() - params.getVisitBeginTime().getTime());
        } else {
            accessLog.setStayTime(params.getStayTime());
        }

        accessLog.setFinishPercent(params.getFinishPercent());
        marketingRadarAccessLogMapper.updateByPrimaryKeySelective(accessLog);
    }

    @Override
    public void sendRadarRemind(MarketingRadarAccessLog accessLog) {
        if (Objects.isNull(accessLog)) {
            return;
        }

        // Stops without sending when the radar is missing or its click-message switch is 0.
        MarketingRadar radar = marketingRadarMapper.queryByNum(accessLog.getMarketingRadarNum(), accessLog.getBizId());
        if(radar == null) {
            return ;
        }

        if (radar.getIsSendClickMsg() == 0) {
            log.info("radar config not send click msg");
            return;
        }
        String sendTarget = "";
        String sendContent = RADAR_REMIND_CONTENT;
        if (radar.getType() == RadarType.LINK.getValue()) {
            sendContent = RADAR_LINK_REMIND_CONTENT;
        }

        //获取分享信息
        String radarShareNum = accessLog.getMarketingRadarShareNum();
        MarketingRadarShareDetail shareDetail = new MarketingRadarShareDetail();
        shareDetail.setCorpId(accessLog.getCorpId());
        shareDetail.setNum(radarShareNum);
        shareDetail = marketingRadarShareDetailMapper.selectOne(shareDetail);
        if (shareDetail == null) {
            log.info("send radar remind share detail is null");
            return;
        }
        // The target starts as the staff number and is swapped for that staff member's user id; a
        // blank value at either step stops the send.
        sendTarget = shareDetail.getShareWeworkUserNum();
        if (StringUtils.isNotBlank(sendTarget)) {
            sendTarget = weworkUserMapper.queryWeworkUserIdByNum(sendTarget);
        }
        if (StringUtils.isBlank(sendTarget)) {
            log.info("send radar remind send target is null");
            return;
        }
        // A known contact is labelled with its stored nickname (blank if none) and the
        // enterprise-customer type; anyone else is labelled as a guest.
        if (StringUtils.isNotBlank(accessLog.getContactId())) {
            //有客户id
            sendContent = sendContent.replace("${customer}", StringUtils.defaultString(accessLog.getVisitorNickName()));
            sendContent = sendContent.replace("${customerType}", "企业客户");
        } else {
            sendContent = sendContent.replace("${customer}", "游客");
            sendContent = sendContent.replace("${customerType}", "非企业客户");
        }

        // shareId is never blank here, since a blank share staff number already ended the method
        // at the target check.
        String customerDetailUrl = CUSTOMER_DETAIL_CONTENT.replace("${scrmManagerHost}", scrmManagerHost)
            .replace("${corpId}", accessLog.getCorpId())
            .replace("${id}", accessLog.getMarketingRadarNum())
            .replace("${shareId}", shareDetail.getShareWeworkUserNum());
        sendContent += customerDetailUrl;

        // Stay time is formatted for display by StayTimeUtil and fills ${length}, which exists
        // only in the non-link template.
        String stayTime = StayTimeUtil.transTime(accessLog.getStayTime());
        String title = radar.getTitle();
        if (StringUtils.isNotBlank(title)) {
           sendContent = sendContent.replace("${radarTitle}", title);
        }

        sendContent = sendContent.replace("${length}", stayTime);
        sendContent = sendContent.replace("${finishPercent}", accessLog.getFinishPercent() + "%");

        String url = radar.getUrl();
        if (StringUtils.isNotBlank(url)) {
            sendContent = sendContent.replace("${radarUrl}", url);
        }

        log.info("sendRadarRemind sendTarget: {}, sendContent: {}", sendTarget, sendContent);
        try {
            SendMsgResult result = remindService.sendMsg(accessLog.getCorpId(), sendTarget, sendContent);
            log.info("sendRadarRemind SendMsgResult errCode: {}, errMsg: {}", result.getErrCode(), result.getErrMsg());
            // Only a result with code 0 and message "ok" sets sendRemind to 1. Failures and
            // exceptions are only logged and leave the flag unchanged.
            if (result.getErrCode() == 0 && result.getErrMsg().equals("ok")) {
                log.info("sendRadarRemind success : {}", result.getErrCode());
                accessLog.setSendRemind(1);
                // A full-row update, so every column is written from the passed object and the
                // caller must supply a complete log.
                marketingRadarAccessLogMapper.updateByPrimaryKey(accessLog);
            }
        } catch (Exception e) {
            log.error("sendRadarRemind error:", e);
        }
    }


    @Override
    public void saveFollowRecord(MarketingRadarAccessLog accessLog) {
        String radarShareNum = accessLog.getMarketingRadarShareNum();
        MarketingRadarShareDetail shareDetail = new MarketingRadarShareDetail();
        shareDetail.setCorpId(accessLog.getCorpId());
        shareDetail.setNum(radarShareNum);
        shareDetail = marketingRadarShareDetailMapper.selectOne(shareDetail);
        if (shareDetail == null) {
            log.info("radar save follow record share detail is null");
            return;
        }

        MarketingRadar radar = marketingRadarMapper.queryByNum(accessLog.getMarketingRadarNum(), accessLog.getBizId());
        if(radar == null) {
            log.info("radar save follow record radar is null");
            return;
        }

        // A follow record needs both a sharing staff member and a known contact; anonymous visits
        // and shares without staff produce none.
        String weworkUserNum = shareDetail.getShareWeworkUserNum();
        if (StringUtils.isBlank(weworkUserNum)) {
            log.info("radar save follow record follow weworkUserNum is null");
            return;
        }
        String shareName = "";
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
        if (Objects.nonNull(weworkUser)) {
            shareName = weworkUser.getName();
        }

        if (StringUtils.isBlank(accessLog.getContactId())) {
            log.info("radar save follow record contactId is null");
            return;
        }

        // The content names the radar type and title; only PDF and official-account radars add
        // duration and completion, since those are the types whose reading progress is reported.
        String content = "浏览内容：【" + RadarType.getType(radar.getType()).getDesc() + "】 《" + radar.getTitle() + "》";
        String stayTime = StayTimeUtil.transTime(accessLog.getStayTime());
        if (radar.getType() == RadarType.FILE_PDF.getValue() || radar.getType() == RadarType.WX_GZH.getValue()) {
            content += ", 时长" + stayTime + ", 阅读完成度" + accessLog.getFinishPercent() + "%";
        }

        RadarRecordParamReqDto recordInfoReqDto = new RadarRecordParamReqDto();
        recordInfoReqDto.setTitle(radar.getTitle());
        recordInfoReqDto.setFileUrl(radar.getUrl());
        recordInfoReqDto.setDuration(accessLog.getStayTime());
        recordInfoReqDto.setProgress(accessLog.getFinishPercent());
        recordInfoReqDto.setViewTime(accessLog.getVisitBeginTime());
        // The same title, URL, duration, progress and view time are also stored as JSON in the
        // record's params.
        String radarParam = JsonUtil.toStr(recordInfoReqDto);
        FollowRecord followRecord = new FollowRecord();
        followRecord.setBizId(accessLog.getBizId());
        followRecord.setCorpId(accessLog.getCorpId());
        followRecord.setWeworkUserNum(weworkUserNum);
        followRecord.setWeworkContactId(accessLog.getContactId());
        followRecord.setType(FollowRecordType.CUSTOMER_FOLLOW.getValue());
        followRecord.setContent(content);
        // The creator is the system user who made the share, not the staff member the record is
        // filed under.
        followRecord.setCreateBy(shareDetail.getShareUserId());
        followRecord.setCreateTime(new Date());
        followRecord.setParams(radarParam);
        followRecordMapper.insertSelective(followRecord);

        //推送客户中心
        customerCenterService.pushFollowRecord(followRecord, "", shareName);
    }
}
