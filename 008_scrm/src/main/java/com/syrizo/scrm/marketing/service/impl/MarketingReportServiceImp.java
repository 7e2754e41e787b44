/*
 * Records one visit to a marketing channel link and writes the matching page-visit event, and
 * separately stores a region on earlier visit records. `report` looks up the channel by its access
 * code, builds a report row from the channel and the visitor's auth data, and caches the access
 * number in Redis for 60 seconds. It then inserts the row, pushes it to the customer center and
 * reloads it to get the customer number. With that number it builds the plan's page URL from the
 * plan type, adds a short link when one exists, and saves the visit event.
 */
package com.syrizo.scrm.marketing.service.impl;

import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.dto.req.event.EventVisitor;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.scrm.page.auth.dto.WoauthUserDto;
import cn.mirevo.scrm.page.auth.utils.WoauthParseUtil;

import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.OauthShortUrl;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.OauthShortUrlMapper;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.service.MarketingChannelService;
import com.syrizo.scrm.marketing.service.MarketingReportService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MarketingReportServiceImp implements MarketingReportService {
    private static final Logger log = LoggerFactory.getLogger(MarketingReportServiceImp.class);


    @Resource
    private MarketingChannelReportMapper marketingChannelReportMapper;
    @Autowired
    private MarketingChannelService marketingChannelService;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Resource
    private OauthShortUrlMapper oauthShortUrlMapper;
    @Resource
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private WoauthParseUtil woauthParseUtil;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    /**
     * Namespace prefix for Redis keys; the access-number entry is stored under this prefix plus
     * ":" plus the access number.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    //渠道详情地址
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${marketing.url.format}")
    private String marketingPlanUrlFormat;
    //地域详情地址
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${region-plan.url.format}")
    private String regionPlanUrlFormat;
    //包间详情地址
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${room-plan.url.format}")
    private String roomPlanUrlFormat;
    //裂变详情地址
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${friend-fission.url.format}")
    private String friendFissionUrlFormat;
    /**
     * Short-link pattern; its {0} placeholder is filled with the stored short-url code in
     * writeVisitPageEvent.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${oauth.shortUrl}")
    private String oauthShortUrl;


    @Override
    @Transactional
    public void report(HttpServletRequest request, ClientParamsDto params) {
        log.info("report params: {}, ip: {}", params);
        //渠道访问码
        String num = params.getId();
        // 检查参数
        params.validate();
        //查询渠道信息
        MarketingChannel marketingChannel = marketingChannelService.getMarketingChannel(num);
        // A missing or soft-deleted channel ends the call quietly: nothing is inserted, cached or
        // pushed.
        if (marketingChannel == null || marketingChannel.getIsDeleted() == 1) {
            log.warn("marketingChannel is null or is deleted");
            return;
        }

        // The header enumeration is kept here and read only at the end; it yields the first
        // Referer value, or null when the request carries none.
        Enumeration<String> referer = request.getHeaders("Referer");

        // The visitor's identity, profile and IP all come from this one parsed auth object and are
        // copied field by field onto the report row.
        WoauthUserDto woauthInfo = woauthParseUtil.getWoauthInfo(request);
        String ip = woauthInfo.getIp();
        // 报名
        MarketingChannelReport channelReport = new MarketingChannelReport();
        channelReport.setBizId(marketingChannel.getBizId());
        channelReport.setCorpId(marketingChannel.getCorpId());
        channelReport.setPlanId(marketingChannel.getPlanId());
        channelReport.setChannelId(marketingChannel.getChannelId());
        channelReport.setAppId(woauthInfo.getAppId());
        channelReport.setOpenId(woauthInfo.getOpenId());
        channelReport.setUniqId(woauthInfo.getUniqId());
        channelReport.setUnionId(woauthInfo.getUniqueId());
        channelReport.setContactId(woauthInfo.getExternalUserId());
        channelReport.setNickName(woauthInfo.getName());
        channelReport.setHeadUrl(woauthInfo.getAvatar());
        channelReport.setSex(woauthInfo.getSex());
        // The city is looked up from the visitor IP through the partner service, not taken from
        // the auth data.
        channelReport.setCity(bjyPartnerService.getCityByIp(woauthInfo.getIp()));
        channelReport.setReportTime(new Date());
        channelReport.setCreateTime(new Date());
        channelReport.setIp(ip);
        // 访问ID保存Redis
        redisTemplate.opsForValue().set(redisKeyPrefix + ":" + params.getAccessNum(), marketingChannel.getBizId().toString()
                , 60L, TimeUnit.SECONDS);
        // channelReport.getId() is read after this insert to reload the row, so the insert must
        // fill in the generated key.
        marketingChannelReportMapper.insertSelective(channelReport);
        // 创建客户
        customerCenterService.pushChannelReportCustomer(channelReport);
        // Reloading by id gives the customerNum as stored after the customer push, not the value
        // on the in-memory object.
        channelReport = marketingChannelReportMapper.selectByPrimaryKey(channelReport.getId());
        String customerNum = channelReport.getCustomerNum();
        // 写访问事件
        MarketingPlan plan = marketingPlanMapper.selectByPrimaryKey(channelReport.getPlanId());
        // The plan type picks the URL pattern; a type outside the four handled ones gives a null
        // originUrl, which is still passed on.
        String originUrl = getChannelUrl(num, plan.getType());
        writeVisitPageEvent(customerNum, params.getAccessNum(), plan, originUrl,
                marketingChannel.getChannelId(), woauthInfo, referer.hasMoreElements() ? referer.nextElement() : null);
    }

    /**
     * Writes nothing unless both accessNum and customerNum are non-blank, so a visit with no
     * resolved customer is recorded only as a report row.
     */
    private void writeVisitPageEvent(String customerNum, String accessNum, MarketingPlan plan, String originUrl, Long channelId, WoauthUserDto woauthInfo,String referer) {
        if (StringUtils.isBlank(accessNum) || StringUtils.isBlank(customerNum)) {
            log.info("marketing plan report write event accessNum or customerNum is empty, {}, {}", accessNum, customerNum);
            return;
        }
        EventPage eventPage = new EventPage();
        eventPage.setTitle(plan.getName());
        eventPage.setIcon(plan.getBgImg());
        eventPage.setUrl(originUrl);
        //设置shorturl
        OauthShortUrl oauthShort = oauthShortUrlMapper.queryShortUrlByOriginUrl(originUrl);
        if (oauthShort != null){
            // MessageFormat fills {0} with the short code, e.g. a pattern ending "/s/{0}" and code
            // "abc" gives ".../s/abc"; when no short link matches originUrl, shortUrl stays unset.
            String shortUrl = MessageFormat.format(oauthShortUrl,oauthShort.getShortUrl());
            eventPage.setShortUrl(shortUrl);
        }

        EventModule module = new EventModule();
        module.setType(ModuleType.MARKETING_PLAN.getCode());
        module.setName(plan.getName());
        module.setNum(plan.getNum());
        // The plan type number is turned into its description through PlanType.get.
        module.setPlanType(PlanType.get(plan.getType()).getDesc());
        module.setChannelId(channelId);

        // The referer is the first Referer header value or null, passed in by report.
        EventVisitor visitor = woauthParseUtil.buildVisitor(woauthInfo, referer);
        // 保存拓客事件
        customerCenterService.saveVisitPage(plan.getBizId(), customerNum, accessNum, eventPage, module, null, visitor);
    }

    /**
     * Maps a plan type to its configured detail-page pattern and fills {0} with the channel access
     * code; e.g. a CHANNEL_PLAN type with code "x7" fills marketingPlanUrlFormat with "x7".
     * Returns null for any other type.
     */
    private String getChannelUrl(String num, int planType) {
        if (planType == PlanType.CHANNEL_PLAN.getValue()) {
            return MessageFormat.format(marketingPlanUrlFormat, num);
        } else if (planType == PlanType.REGION_PLAN.getValue()) {
            return MessageFormat.format(regionPlanUrlFormat, num);
        } else if (planType == PlanType.ROOM_PLAN.getValue()) {
            return MessageFormat.format(roomPlanUrlFormat, num);
        } else if (planType == PlanType.FRIEND_FISSION_PLAN.getValue()) {
            return MessageFormat.format(friendFissionUrlFormat, num);
        }
        return null;
    }


    @Override
    @Transactional
    public void updateReportLocation(Long planId, String snsUniqId, String region) {
        // An empty snsUniqId skips the update; planId and region go to the mapper unchecked.
        if (StringUtils.isEmpty(snsUniqId)) {
            log.warn("updateReportLocation snsUniqId is null");
            return;
        }
        marketingChannelReportMapper.updateReportLocation(planId, snsUniqId, region);
    }
}
