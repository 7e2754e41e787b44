/*
 * Records WeWork external group-chat membership changes as join/quit log rows and forwards
 * per-customer join and quit events to the customer-event service. Each public handler reads the
 * corp id, business id and member sets from the per-request ReplyContext, so that context must be
 * filled before these callbacks run. A null bizId makes a handler return without writing anything.
 * Update callbacks branch on the update detail and insert one row built by build(). The difference
 * between the context's existing and new member sets then decides which contacts get an event. A
 * chat-creation callback inserts a single join row sized by the stored member count.
 */
package com.syrizo.scrm.event.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkRoomJoinQuitLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.RoomLogService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoomLogServiceImpl implements RoomLogService {
    private static final Logger log = LoggerFactory.getLogger(RoomLogServiceImpl.class);

    @Resource
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Resource
    private WeworkRoomJoinQuitLogMapper weworkRoomJoinQuitLogMapper;
    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private WeworkContactMapper weworkContactMapper;

    /**
     * Runs in one transaction. The caught exception is logged and rethrown, so the inserted log
     * row is rolled back when it propagates. Customer-event failures inside the helpers are
     * swallowed instead, so they never undo the row.
     */
    @Override
    @Transactional
    public void onUpdateExternalChat(UpdateExternalChat event) {
        ReplyContext context = ReplyContextUtil.get();
        String corpId = context.getCorpId();
        Long bizId = context.getBizId();
        if (bizId == null) {
            log.warn("handRoomChange bizId is null, corpId: {}", corpId);
            return;
        }
        try {
            String updateDetail = event.getUpdateDetail();
            // Update details other than add_member and del_member fall through this branch, so
            // nothing is written for them.
            if ("add_member".equals(updateDetail)) {
                handleJoinRoom(event);
            } else if ("del_member".equals(updateDetail)) {
                handleQuitRoom(event);
            }
        } catch (Exception e) {
            log.error("handRoomChange error: {}", event, e);
            throw e;
        }
    }

    @Override
    public void onCreateExternalChat(CreateExternalChat event) {
        log.info("handleCreateRoom params: {}", event);
        ReplyContext context = ReplyContextUtil.get();
        String corpId = context.getCorpId();
        Long bizId = context.getBizId();
        if (bizId == null) {
            log.warn("handleCreateRoom bizId is null, corpId: {}", corpId);
            return;
        }
        try {
            String chatId = event.getChatId();
            // The mapper maps room id to member count. A chat missing from the map counts as 0, so
            // a room with 5 stored members logs memChangeNum 5.
            Map<String, Integer> chatNumMap = weworkChatRoomRelationMapper
                    .getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, Lists.newArrayList(chatId));
            int memNum = chatNumMap.getOrDefault(chatId, 0);

            WeworkChatRoom weworkChatRoom = weworkChatRoomMapper.getWeworkChatRoom(corpId, chatId);
            // The room owner id is translated to the internal user number that is stored as
            // ownerId.
            String weworkUserNum = weworkUserService.getWeworkUserNumById(corpId, weworkChatRoom.getOwner());
            log.info("handleCreateRoom weworkUserNum: {}, ownerId: {}, memNum: {}", weworkUserNum,
                    weworkChatRoom.getOwner(), memNum);
            // A blank user number is treated as an expired merchant, and no join row is written
            // for the new room.
            if (StringUtils.isBlank(weworkUserNum)) {
                log.warn("weworkUserNum is empty, 商户已过期，不继续产生进群日志。bizId={}, corpId={}", bizId, corpId);
                return;
            }

            WeworkRoomJoinQuitLog weworkRoomJoinQuitLog = new WeworkRoomJoinQuitLog();
            weworkRoomJoinQuitLog.setBizId(bizId);
            weworkRoomJoinQuitLog.setCorpId(corpId);
            weworkRoomJoinQuitLog.setNum(idGen.getNum());
            weworkRoomJoinQuitLog.setCreateTime(new Date());
            weworkRoomJoinQuitLog.setMemChangeNum(memNum);
            weworkRoomJoinQuitLog.setWeworkRoomId(chatId);
            weworkRoomJoinQuitLog.setOwnerId(weworkUserNum);
            // Unlike the update path, the join time comes from the context timestamp rather than
            // the callback's createTime, and the scene is fixed at 1.
            weworkRoomJoinQuitLog.setJoinTime(context.getTimestamp());
            weworkRoomJoinQuitLog.setJoinScene(1);
            weworkRoomJoinQuitLog.setIsDeleted(0);
            weworkRoomJoinQuitLogMapper.insertSelective(weworkRoomJoinQuitLog);
        } catch (Exception e) {
            log.error("handleCreateRoom error: {}", event, e);
            throw e;
        }
    }

    /**
     * Inserts one join row for the whole callback, then builds an event for each joined member who
     * maps to a contact with a customer number. Members without such a contact are skipped. A
     * failing addBatch is only logged, so the join row stays in the transaction.
     */
    private void handleJoinRoom(UpdateExternalChat changeDto) {
        WeworkRoomJoinQuitLog weworkRoomJoinQuitLog = build(changeDto);
        weworkRoomJoinQuitLog.setJoinScene(changeDto.getJoinScene());
        // createTime is multiplied by 1000L to turn seconds into Date milliseconds. The long
        // literal keeps the product in long arithmetic: 1700000000 becomes 1700000000000 ms.
        weworkRoomJoinQuitLog.setJoinTime(new Date(changeDto.getCreateTime() * 1000L));
        weworkRoomJoinQuitLog.setIsDeleted(0);
        weworkRoomJoinQuitLogMapper.insertSelective(weworkRoomJoinQuitLog);

        ReplyContext replyContext = ReplyContextUtil.get();
        Set<String> existMemberIds = replyContext.getExistMemberIds();
        Set<String> newMemberIds = replyContext.getNewMemberIds();
        // 计算差集，获取新加入的群成员
        @SuppressWarnings("uncheck")
        Collection<String> joinMemberIds = CollectionUtils.subtract(newMemberIds, existMemberIds);

        List<CustomerEventReq> eventReqList = Lists.newArrayList();
        for (String memberId : joinMemberIds) {
            WeworkContact contact = weworkContactMapper.queryWeworkContact(replyContext.getBizId(),
                    replyContext.getCorpId(), memberId);
            if (contact == null || StringUtils.isBlank(contact.getCustomerNum())) {
                continue;
            }
            CustomerEventReq eventReq = new CustomerEventReq();
            eventReq.setEventType(EventType.JOIN_ROOM.getCode());
            eventReq.setSource("scrm");
            // The event time is the processing time, while eventData carries the callback's join
            // time.
            eventReq.setEventTime(new Date());
            eventReq.setBizId(contact.getBizId());
            eventReq.setCustomerNum(contact.getCustomerNum());

            EventData eventData = new EventData();
            eventReq.setEventData(eventData);
            // The event fields are copied from the log row just inserted, so the event and the row
            // carry the same room, time, scene and owner.
            eventData.setWeworkRoomId(weworkRoomJoinQuitLog.getWeworkRoomId());
            eventData.setMemberId(memberId);
            eventData.setJoinTime(weworkRoomJoinQuitLog.getJoinTime());
            eventData.setJoinScene(weworkRoomJoinQuitLog.getJoinScene());
            eventData.setOwnerId(weworkRoomJoinQuitLog.getOwnerId());
            eventReqList.add(eventReq);
        }
        if (CollectionUtils.isEmpty(eventReqList)) {
            log.info("join room members is null");
            return;
        }
        try {
            ccCustomerEventService.addBatch(replyContext.getBizId(), "scrm", eventReqList);
        } catch (Exception e) {
            log.error("save join room event error: ", e);
        }
    }

    /**
     * Mirrors handleJoinRoom for removals. The row carries the quit scene and quit time and is
     * written with isDeleted 1, whereas join rows use 0.
     */
    private void handleQuitRoom(UpdateExternalChat changeDto) {
        WeworkRoomJoinQuitLog weworkRoomJoinQuitLog = build(changeDto);
        weworkRoomJoinQuitLog.setQuitScene(changeDto.getQuitScene());
        weworkRoomJoinQuitLog.setQuitTime(new Date(changeDto.getCreateTime() * 1000L));
        weworkRoomJoinQuitLog.setIsDeleted(1);
        weworkRoomJoinQuitLogMapper.insertSelective(weworkRoomJoinQuitLog);

        ReplyContext replyContext = ReplyContextUtil.get();
        Set<String> existMemberIds = replyContext.getExistMemberIds();
        Set<String> newMemberIds = replyContext.getNewMemberIds();
        @SuppressWarnings("uncheck")
        Collection<String> quitMemberIds = CollectionUtils.subtract(existMemberIds, newMemberIds);
        List<CustomerEventReq> eventReqList = Lists.newArrayList();
        for (String memberId : quitMemberIds) {
            WeworkContact contact = weworkContactMapper.queryWeworkContact(replyContext.getBizId(),
                    replyContext.getCorpId(), memberId);
            if (contact == null || StringUtils.isBlank(contact.getCustomerNum())) {
                continue;
            }
            CustomerEventReq eventReq = new CustomerEventReq();
            eventReq.setEventType(EventType.QUIT_ROOM.getCode());
            eventReq.setSource("scrm");
            eventReq.setEventTime(new Date());
            eventReq.setBizId(contact.getBizId());
            eventReq.setCustomerNum(contact.getCustomerNum());

            EventData eventData = new EventData();
            eventReq.setEventData(eventData);
            eventData.setWeworkRoomId(weworkRoomJoinQuitLog.getWeworkRoomId());
            eventData.setMemberId(memberId);
            eventData.setQuitTime(weworkRoomJoinQuitLog.getQuitTime());
            eventData.setQuitScene(weworkRoomJoinQuitLog.getQuitScene());
            eventData.setOwnerId(weworkRoomJoinQuitLog.getOwnerId());
            eventReqList.add(eventReq);
        }
        if (CollectionUtils.isEmpty(eventReqList)) {
            log.info("quit room members is null");
            return;
        }
        try {
            ccCustomerEventService.addBatch(replyContext.getBizId(), "scrm", eventReqList);
        } catch (Exception e) {
            log.error("save quit room event error: ", e);
        }
    }

    /**
     * Fills the fields shared by join and quit rows and takes a fresh num from idGen for each row.
     * memChangeNum is the callback's own change count. The owner is resolved in two steps, from
     * room relation to owner id to user number. A blank result is only logged, and the row is
     * still returned with that blank ownerId.
     */
    private WeworkRoomJoinQuitLog build(UpdateExternalChat params) {
        ReplyContext context = ReplyContextUtil.get();
        Long bizId = context.getBizId();
        String corpId = context.getCorpId();
        WeworkRoomJoinQuitLog weworkRoomJoinQuitLog = new WeworkRoomJoinQuitLog();
        weworkRoomJoinQuitLog.setBizId(bizId);
        weworkRoomJoinQuitLog.setCorpId(corpId);
        weworkRoomJoinQuitLog.setNum(idGen.getNum());
        weworkRoomJoinQuitLog.setCreateTime(new Date());
        weworkRoomJoinQuitLog.setMemChangeNum(params.getMemChangeCnt());
        weworkRoomJoinQuitLog.setWeworkRoomId(params.getChatId());

        String ownerId = weworkChatRoomRelationMapper.queryRoomOwner(corpId, params.getChatId());
        String weworkUserNum = weworkUserService.getWeworkUserNumById(corpId, ownerId);
        if (StringUtils.isBlank(weworkUserNum)) {
            log.warn("wework room ownerId is empty, corpId: {}, chatRoomId: {}", corpId, params.getChatId());
        }
        weworkRoomJoinQuitLog.setOwnerId(weworkUserNum);
        return weworkRoomJoinQuitLog;
    }

}
