/*
 * Records add and delete notifications for external contacts, reading every input from the
 * per-thread ReplyContext returned by ReplyContextUtil.get(). On an add, it gathers the contact,
 * its relation to the staff member and its tag ids, and writes a log row. It then picks an event
 * module: plan channel, radar, batch-add task or plain contact. It forwards an ADD_CONTACT event
 * to the customer event service. On a delete, it writes a log row flagged deleted and forwards a
 * DEL_CONTACT event. Events go out only when a contact row is found, and event service failures
 * are logged, not thrown.
 */
package com.syrizo.scrm.event.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.event.EventPage;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerEventService;

import com.google.common.base.Splitter;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarQrcode;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarMapper;
import com.syrizo.scrm.dal.radar.mapper.MarketingRadarQrcodeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.FriendLogService;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.tomcat.util.buf.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 加好友记录表 服务实现类
 * </p>
 *
 */
@Service
public class FriendLogServiceImpl implements FriendLogService {
    private static final Logger log = LoggerFactory.getLogger(FriendLogServiceImpl.class);

    /**
     * Lookups for the contact, its relation to the staff member and its tags feed the add log row,
     * and the log mapper stores both add and delete rows.
     */
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;

    /**
     * These resolve a radar QR code's state to a radar number and id, and a plan channel to the
     * number used in the marketing page URL.
     */
    @Resource
    private MarketingRadarQrcodeMapper marketingRadarQrcodeMapper;
    @Resource
    private MarketingRadarMapper marketingRadarMapper;
    @Resource
    private MarketingChannelMapper marketingChannelMapper;
    @Autowired
    private CcCustomerEventService ccCustomerEventService;

    /**
     * Each format joins protocol, manager domain and a per-plan pattern; getChannelUrl passes the
     * channel number to MessageFormat as argument 0.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${marketing.url.format}")
    private String marketingPlanUrlFormat;
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${region-plan.url.format}")
    private String regionPlanUrlFormat;
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${room-plan.url.format}")
    private String roomPlanUrlFormat;
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}${friend-fission.url.format}")
    private String friendFissionUrlFormat;

    @Override
    public boolean isExist() {
        ReplyContext ctx = ReplyContextUtil.get();
        // Matches on corp, staff member, contact, state and callback timestamp, so only a repeat
        // of the same add notification counts; any positive count is treated as a duplicate.
        int exist = weworkContactLogMapper.existAddLog(ctx.getCorpId(), ctx.getWeworkUserNum(), ctx.getContactId(),
                ctx.getState(), ctx.getTimestamp());
        if (exist > 0) {
            log.info("已存在加好友记录。ctx:{}", ctx);
            return true;
        }
        return false;
    }

    @Override
    public void onAddExternalContact() {
        ReplyContext ctx = ReplyContextUtil.get();
        log.info("onAddExternalContact,ctx:{}", ctx);
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        String weworkUserId = ctx.getWeworkUserId();
        String contactId = ctx.getContactId();
        // Any of these three lookups may come back empty; each is null-checked below, so a missing
        // row only leaves its log fields unset.
        WeworkContact contact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactId);
        WeworkContactRelation relation = weworkContactRelationMapper.get(corpId, weworkUserId, contactId);
        List<String> tagIds = weworkContactTagMapper.queryWeworkTagIds(corpId, weworkUserId, contactId);
        //save db
        WeworkContactLog weworkContactLog = new WeworkContactLog();
        weworkContactLog.setBizId(bizId);
        weworkContactLog.setCorpId(corpId);
        weworkContactLog.setWeworkUserNum(ctx.getWeworkUserNum());
        weworkContactLog.setContactId(contactId);
        if (contact != null) {
            weworkContactLog.setName(contact.getName());
            weworkContactLog.setAvatar(contact.getAvatar());
            weworkContactLog.setCorpName(contact.getCorpName());
            weworkContactLog.setCorpFullName(contact.getCorpFullName());
            weworkContactLog.setType(contact.getType());
            weworkContactLog.setGender(contact.getGender());
        }
        if (relation != null) {
            weworkContactLog.setRemark(relation.getRemark());
            weworkContactLog.setAddWay(relation.getAddWay());
            weworkContactLog.setOperUserId(relation.getOperUserId());
        }
        if (CollectionUtils.isNotEmpty(tagIds)) {
            // Tag ids are stored as one string joined by ';', e.g. ["t1","t2"] becomes "t1;t2";
            // saveAddContactEvent splits it back.
            weworkContactLog.setWeworkTagIds(StringUtils.join(tagIds, ';'));
        }
        // addTime is the callback's timestamp, while createTime is the moment this row is written.
        weworkContactLog.setAddTime(ctx.getTimestamp());
        weworkContactLog.setState(ctx.getState());
        weworkContactLog.setPlanId(ctx.getPlanId());
        weworkContactLog.setPlanGroupId(ctx.getPlanGroupId());
        weworkContactLog.setChannelId(ctx.getChannelId());
        weworkContactLog.setCreateTime(new Date());
        weworkContactLog.setIsDeleted(0);
        // Stays null unless a radar QR code matches the state, in which case the radar event
        // module carries a null number.
        String radarNum = null;
        if (ctx.isRadar()) {
            MarketingRadarQrcode radarQrcode = new MarketingRadarQrcode();
            radarQrcode.setState(ctx.getState());
            // The query is by example with only state set, so the state string is what ties this
            // add to a radar code.
            radarQrcode = marketingRadarQrcodeMapper.selectOne(radarQrcode);
            if (radarQrcode != null) {
                Long radarId = marketingRadarMapper.queryIdByNum(radarQrcode.getMarketingRadarNum());
                weworkContactLog.setMarketingRadarId(radarId);
                radarNum = radarQrcode.getMarketingRadarNum();
            }
        }
        //发送事件
        EventModule eventModule = new EventModule();
        EventPage eventPage = null;
        // 1. 有计划信息时是计划渠道码, 2、state匹配上雷达信息是雷达码， 3、批量加好友任务， 4、其他是微信码
        if (ctx.isPlanActive()) {
            // The plan check runs before the radar check, so a contact added through a plan still
            // gets marketingRadarId on its log row when the radar lookup matched, but its event
            // module is typed as a plan.
            eventModule.setType(ModuleType.MARKETING_PLAN.getCode());
            eventModule.setNum(ctx.getPlanNum());
            eventModule.setPlanType(PlanType.get(ctx.getPlanType()).getDesc());
            eventModule.setName(ctx.getPlanName());
            eventModule.setChannelId(ctx.getChannelId());
            //营销页标题和链接
            eventPage = new EventPage();
            eventPage.setTitle(ctx.getPlanName());
            // The page URL is filled only when the plan and channel pair has a channel row;
            // otherwise the page keeps just its title.
            MarketingChannel marketingChannel = marketingChannelMapper.selectByPlanIdAndChannelId(ctx.getPlanId(), ctx.getChannelId());
            if (marketingChannel != null) {
                eventPage.setUrl(getChannelUrl(marketingChannel.getNum(), ctx.getPlanType()));
            }
        } else if (ctx.isRadar()) {
            eventModule.setType(ModuleType.RADAR.getCode());
            eventModule.setNum(radarNum);
        } else if (ctx.isTelAddFriend()) {
            eventModule.setType(ModuleType.BATCH_ADD_FRIEND.getCode());
            eventModule.setNum(ctx.getTelAddFriendTaskNum());
            eventModule.setName(ctx.getTelAddFriendTaskName());
        }else {
            eventModule.setType(ModuleType.WEWORK_CONTACT.getCode());
        }
        // The log row is written before the event is sent, so an event failure, which is only
        // logged, never loses the row.
        weworkContactLogMapper.insertSelective(weworkContactLog);

        // The event is keyed by the contact's customer number, so an unknown contact gets a log
        // row but no event.
        if (contact != null) {
            saveAddContactEvent(contact.getCustomerNum(), eventModule, eventPage, weworkContactLog);
        }
    }

    @Override
    public void onDelExternalContact() {
        log.info("onDelExternalContact");
        ReplyContext ctx = ReplyContextUtil.get();
        // A delete row carries only identity fields, isDeleted = 1 and deletedTime taken from the
        // callback timestamp; name, avatar, remark and operator are never set here.
        WeworkContactLog weworkContactLog = new WeworkContactLog();
        weworkContactLog.setBizId(ctx.getBizId());
        weworkContactLog.setCorpId(ctx.getCorpId());
        weworkContactLog.setContactId(ctx.getContactId());
        weworkContactLog.setWeworkUserNum(ctx.getWeworkUserNum());
        weworkContactLog.setCreateTime(new Date());
        weworkContactLog.setIsDeleted(1);
        weworkContactLog.setDeletedTime(ctx.getTimestamp());
        weworkContactLogMapper.insertSelective(weworkContactLog);
        // The contact is looked up after the insert, so the delete row is stored even when no
        // contact row exists.
        WeworkContact contact = weworkContactMapper.queryWeworkContact(ctx.getBizId(), ctx.getCorpId(), ctx.getContactId());
        if(contact != null) {
            saveDelContactEvent(contact.getCustomerNum(), weworkContactLog);
        }
    }

    /**
     * Builds the add event from the log row just written plus the staff member's name from the
     * context; page is null for every module except a plan. eventTime is when the event is sent,
     * and addTime is the callback timestamp.
     */
    private void saveAddContactEvent(String customerNum, EventModule eventModule, EventPage page, WeworkContactLog weworkContactLog) {
        ReplyContext ctx = ReplyContextUtil.get();
        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.ADD_CONTACT.getCode());
        eventReq.setSource("scrm");
        eventReq.setEventTime(new Date());
        eventReq.setBizId(weworkContactLog.getBizId());
        eventReq.setCustomerNum(customerNum);
        EventData eventData = new EventData();
        eventReq.setEventData(eventData);

        eventData.setModule(eventModule);
        eventData.setPage(page);
        eventData.setContactId(weworkContactLog.getContactId());
        eventData.setName(weworkContactLog.getName());
        eventData.setAvatar(weworkContactLog.getAvatar());
        eventData.setCorpName(weworkContactLog.getCorpName());
        eventData.setCorpFullName(weworkContactLog.getCorpFullName());
        eventData.setType(weworkContactLog.getType());
        eventData.setGender(weworkContactLog.getGender());
        eventData.setRemark(weworkContactLog.getRemark());
        // Guarding on blank skips the split when no tags were joined, leaving the tag list unset
        // rather than a list holding one empty string.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(weworkContactLog.getWeworkTagIds())) {
            eventData.setWeworkTagIds(Splitter.on(";").splitToList(weworkContactLog.getWeworkTagIds()));
        }
        eventData.setWeworkUserNum(weworkContactLog.getWeworkUserNum());
        eventData.setWeworkUserName(ctx.getWeworkUserName());
        eventData.setOpUserId(weworkContactLog.getOperUserId());
        eventData.setAddType(weworkContactLog.getAddWay());
        eventData.setAddTime(weworkContactLog.getAddTime());
        eventData.setState(weworkContactLog.getState());
        // Failures are logged and swallowed, so onAddExternalContact returns normally even when
        // the event service is down.
        try {
            ccCustomerEventService.add(eventReq);
        } catch (Exception e) {
            log.error("save add contact event error: ", e);
        }
    }

    /**
     * Chooses the URL pattern by plan type, e.g. a planType equal to CHANNEL_PLAN's value with num
     * "c1" formats marketingPlanUrlFormat with "c1". Any type other than the four listed returns
     * null, leaving the page URL null.
     */
    private String getChannelUrl(String num, int planType) {
        if (planType == PlanType.CHANNEL_PLAN.getValue()) {
            return MessageFormat.format(marketingPlanUrlFormat, num);
        } else if (planType == PlanType.REGION_PLAN.getValue()) {
            return MessageFormat.format(regionPlanUrlFormat, num);
        } else if (planType == PlanType.ROOM_PLAN.getValue()){
            return MessageFormat.format(roomPlanUrlFormat, num);
        } else if (planType == PlanType.FRIEND_FISSION_PLAN.getValue()){
            return MessageFormat.format(friendFissionUrlFormat, num);
        }
        return null;
    }

    /**
     * Unlike the add event, this sends no module or page and does not read the context; the name,
     * avatar and similar fields copied below come from a delete row where they were never set.
     */
    private void saveDelContactEvent(String customerNum, WeworkContactLog weworkContactLog) {
        CustomerEventReq eventReq = new CustomerEventReq();
        eventReq.setEventType(EventType.DEL_CONTACT.getCode());
        eventReq.setSource("scrm");
        eventReq.setEventTime(new Date());
        eventReq.setBizId(weworkContactLog.getBizId());
        eventReq.setCustomerNum(customerNum);
        EventData eventData = new EventData();
        eventReq.setEventData(eventData);

        eventData.setContactId(weworkContactLog.getContactId());
        eventData.setName(weworkContactLog.getName());
        eventData.setAvatar(weworkContactLog.getAvatar());
        eventData.setCorpName(weworkContactLog.getCorpName());
        eventData.setCorpFullName(weworkContactLog.getCorpFullName());
        eventData.setType(weworkContactLog.getType());
        eventData.setGender(weworkContactLog.getGender());
        eventData.setRemark(weworkContactLog.getRemark());
        eventData.setWeworkUserNum(weworkContactLog.getWeworkUserNum());
        eventData.setOpUserId(weworkContactLog.getOperUserId());
        eventData.setDeletedTime(weworkContactLog.getDeletedTime());

        // As with the add event, errors are only logged, so the delete row stays written.
        try {
            ccCustomerEventService.add(eventReq);
        } catch (Exception e) {
            log.error("save del contact event error: ", e);
        }
    }

}
