/*
 * Keeps the relay rooms attached to a meeting's main room in step between the remote live-room API
 * (reached through BaijiacloudApiService) and the local MeetingRelay table. Each public method
 * checks its request, then resolves the caller's bizId and corpId through baseValidate. list and
 * selectLive read only from the remote API and return an empty list when the call fails or finds
 * nothing. add, enable and delete call the remote API first and then change local rows; add
 * compares the requested relay ids with both the remote list and the local rows to decide what to
 * insert and what to remove. Every remote request is built from the corp's MeetingSetting, which
 * must carry a domain, a partner id and a partner key.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.dto.MeetingRelayQueryParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingRelay;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingRelayMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelayListDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelayListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelaySelectListResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRelayListResp;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayDelReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayEnableReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayListReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayListReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayModReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelaySelectReq;
import com.syrizo.scrm.meeting.dto.request.RelayListDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingRelayService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond the injected mappers, the API service and the id generator, so
 * concurrent requests share only those collaborators.
 */
@Service
public class MeetingRelayServiceImpl implements MeetingRelayService {

    private static final Logger log = LoggerFactory.getLogger(MeetingRelayServiceImpl.class);

    @Autowired
    private MeetingRelayMapper meetingRelayMapper;

    @Autowired
    private MeetingMapper meetingMapper;

    @Autowired
    private MeetingSettingMapper meetingSettingMapper;

    @Autowired
    private BaijiacloudApiService baijiacloudApiService;

    @Autowired
    private MeetingBjyMapper meetingBjyMapper;

    @Autowired
    private IdGen idGen;

    /**
     * Builds the relay list from the remote response only; the local table is not read here. A
     * remote exception is logged and swallowed, so the caller gets an empty list both when the
     * call fails and when the room has no relays.
     */
    @Override
    public List<MeetingRelayListResp> list(MeetingRelayListReq req) {
        log.info("list: req:{}", req);
        req.validate();

        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        Long meetingId = req.getMeetingId();

        Meeting meeting = meetingMapper.queryById(bizId, corpId, meetingId);
        // The lookup is scoped by bizId and corpId, so a meeting id from another tenant is treated
        // as missing and this throws IllegalArgumentException with the message.
        Preconditions.checkArgument(meeting != null, "根据会议Id无法查询到会议");

        String roomId = meeting.getRoomId();
        // A meeting without a main room gives an empty result here, whereas add rejects the same
        // case with an exception.
        if (StringUtils.isBlank(roomId)) {
            log.warn("list: 会议关联的房间号为空, bizId:{}, meetingId:{}", bizId, meetingId);
            return Lists.newArrayList();
        }

        BaijiacloudRelayListReq bjyReq = toBjyListReq(corpId, roomId);
        BaijiacloudRelayListResp bjyResp = null;
        try {
            bjyResp = baijiacloudApiService.getRelayList(bjyReq);
        } catch(Exception e) {
            log.error("list: 获取百家云转播列表异常， e = ", e);
        }
        log.info("list: 获取百家云转播列表, bizId:{}, meetingId:{}, bjyResp:{}", bizId, meetingId, bjyResp);
        if (bjyResp == null) {
            return Lists.newArrayList();
        }
        List<BaijiacloudRelayListDto> relayListDtos = bjyResp.getList();
        if (CollectionUtils.isEmpty(relayListDtos)) {
            return Lists.newArrayList();
        }

        List<MeetingRelayListResp> respList = Lists.newArrayList();
        for (BaijiacloudRelayListDto dto : relayListDtos) {
            MeetingRelayListResp resp = new MeetingRelayListResp();
            resp.setRoomId(roomId);
            resp.setRelayRoomId(dto.getBroadcastRoomId());
            resp.setTitle(dto.getTitle());
            if (StringUtils.isNotBlank(dto.getIsAuto())) {
                // The remote auto flag is parsed as the enable value, so "1" becomes 1 and "0"
                // becomes 0, matching the strings enable() sends; a non-numeric value would throw
                // NumberFormatException.
                resp.setIsEnable(Integer.parseInt(dto.getIsAuto()));
            }

            if (StringUtils.isNotBlank(dto.getStartTime())) {
                // Times are trimmed before parsing with the fixed pattern, so " 2020-01-01
                // 10:00:00" still parses; blank times leave the field null.
                resp.setStartTime(DateUtil.getDate(dto.getStartTime().trim(), "yyyy-MM-dd HH:mm:ss"));
            }
            if (StringUtils.isNotBlank(dto.getEndTime())) {
                resp.setEndTime(DateUtil.getDate(dto.getEndTime().trim(), "yyyy-MM-dd HH:mm:ss"));
            }

            respList.add(resp);
        }
        return respList;
    }

    @Override
    public List<RelayListDto> selectLive(MeetingRelaySelectReq req) {
        log.info("selectLive: req:{}", req);
        req.validate();

        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long meetingId = req.getMeetingId();

        Meeting meeting = meetingMapper.queryById(bizId, corpId, meetingId);
        Preconditions.checkArgument(meeting != null, "根据会议Id无法查询到会议");

        String roomId = meeting.getRoomId();
        if (StringUtils.isBlank(roomId)) {
            log.warn("selectLive: 会议关联的房间号为空, bizId:{}, meetingId:{}", bizId, meetingId);
            return Lists.newArrayList();
        }

        BaijiacloudRelayListReq bjyReq = toBjySelectListReq(corpId, roomId, req.getQuery(), req.getPage(), req.getPageSize());
        BaijiacloudRelaySelectListResp bjyResp = null;
        try {
            bjyResp = baijiacloudApiService.getSelectRelayList(bjyReq);
        } catch(Exception e) {
            log.error("selectLive: 获取可选的转播列表异常， e = ", e);
        }
        log.info("selectLive: 获取可选的转播列表, bizId:{}, meetingId:{}, bjyResp:{}", bizId, meetingId, bjyResp);
        if (bjyResp == null) {
            return Lists.newArrayList();
        }
        List<BaijiacloudRelayListDto> relayListDtos = bjyResp.getList();
        if (CollectionUtils.isEmpty(relayListDtos)) {
            return Lists.newArrayList();
        }

        // Paging totals are written back into the request's pageDto for the caller: count is the
        // remote total and curPageCount is the size of this page. On an empty or failed call the
        // method returns earlier, so pageDto is left untouched.
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(bjyResp.getTotal());
            req.getPageDto().setCurPageCount(relayListDtos.size());
        }

        List<RelayListDto> respList = Lists.newArrayList();
        for (BaijiacloudRelayListDto listDto : relayListDtos) {
            RelayListDto resp = new RelayListDto();
            resp.setTitle(listDto.getTitle());
            resp.setRelayRoomId(listDto.getRoomId());
            respList.add(resp);
        }
        return respList;
    }

    @Transactional
    @Override
    public void add(MeetingRelayAddReq req) {
        log.info("add: req:{}", req);
        req.validate();

        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        Long meetingId = req.getMeetingId();
        String corpId = userInfo.getCorpId();

        Meeting meeting = meetingMapper.queryById(bizId, corpId, meetingId);
        Preconditions.checkArgument(meeting != null, "根据会议Id无法查询到会议");

        String roomId = meeting.getRoomId();
        // Relays cannot be bound without a main room, so a blank room id fails the call here
        // instead of returning quietly as list does.
        Preconditions.checkArgument(StringUtils.isNotBlank(roomId), "会议关联的主房间号为空");

        List<RelayListDto> relayList = req.getRelayList();
        // Blank ids are dropped and duplicates collapse into one entry. If no non-blank id
        // remains, the set is empty and every existing relay, remote and local, is treated as one
        // to delete.
        Set<String> reqRelayRoomIds = relayList.stream().map(RelayListDto::getRelayRoomId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        // 百家云插入或删除
        bjyInsertOrDel(userInfo, meetingId, roomId, reqRelayRoomIds);

        // 本地库插入或删除
        localInsertOrDel(userInfo, meetingId, roomId, relayList, reqRelayRoomIds);
    }

    @Override
    public void enable(MeetingRelayModReq req) {
        log.info("enable: req:{}", req);
        req.validate();

        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        String roomId = req.getRoomId();
        String relayRoomId = req.getRelayRoomId();

        // Only an exact 1 enables; null, 0 or any other value disables. For example isEnable=1
        // gives 1 and "1", while isEnable=2 gives 0 and "0".
        Integer isEnable = NumberUtils.INTEGER_ZERO;
        String iaAuto = "0";
        if (req.getIsEnable() != null && req.getIsEnable().equals(NumberUtils.INTEGER_ONE)) {
            isEnable = NumberUtils.INTEGER_ONE;
            iaAuto = "1";
        }

        // 百家云启用
        BaijiacloudRelayEnableReq bjyReq = toBjyEnableReq(corpId, roomId, relayRoomId, iaAuto);
        // An exception here propagates before the local lookup, so the local flag is only changed
        // after the remote call returns.
        baijiacloudApiService.enableRelayRoom(bjyReq);

        // 本地库启用
        MeetingRelay existRelay = meetingRelayMapper.selectByRoomId(bizId, roomId, relayRoomId);
        // The local row is looked up by bizId and the two room ids; when no row exists, only the
        // remote state changes.
        if (existRelay != null) {
            existRelay.setIsEnable(isEnable);
            meetingRelayMapper.updateByPrimaryKey(existRelay);
        }
    }

    @Override
    public void delete(MeetingRelayModReq req) {
        log.info("delete: req:{}", req);
        req.validate();

        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        String roomId = req.getRoomId();
        String relayRoomId = req.getRelayRoomId();

        // 百家云删除
        BaijiacloudRelayDelReq bjyReq = toBjyDelReq(corpId, roomId, relayRoomId);
        // The single relay id goes into the broadcastRoomIds field, which add also uses for
        // comma-joined lists.
        baijiacloudApiService.delRelayRoom(bjyReq);

        // 本地库删除
        MeetingRelay existRelay = meetingRelayMapper.selectByRoomId(bizId, roomId, relayRoomId);
        if (existRelay != null) {
            existRelay.setIsDeleted(NumberUtils.INTEGER_ONE);
            meetingRelayMapper.updateByPrimaryKey(existRelay);
        }
    }

    /**
     * Reads the logged-in user and throws IllegalArgumentException when it is absent or lacks a
     * bizId or a non-blank corpId; every query in this class is scoped by those two values.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * Each request builder calls getMeetingSetting on its own, so one add can read the settings up
     * to three times: for the list, the add and the delete request.
     */
    private BaijiacloudRelayListReq toBjyListReq(String corpId, String roomId) {
        MeetingSetting meetingSetting = getMeetingSetting(corpId);

        BaijiacloudRelayListReq bjyReq = BaijiacloudRelayListReq.toReq(meetingSetting);
        bjyReq.setRoomId(roomId);
        return bjyReq;
    }

    /**
     * Blank query, page or pageSize are left unset, so the request keeps whatever toReq put in
     * those fields.
     */
    private BaijiacloudRelayListReq toBjySelectListReq(String corpId, String roomId, String query, String page, String pageSize) {
        MeetingSetting meetingSetting = getMeetingSetting(corpId);

        BaijiacloudRelayListReq bjyReq = BaijiacloudRelayListReq.toReq(meetingSetting);
        bjyReq.setRoomId(roomId);
        if (StringUtils.isNotBlank(query)) {
            bjyReq.setQuery(query);
        }
        if (StringUtils.isNotBlank(page)) {
            bjyReq.setPage(page);
        }
        if (StringUtils.isNotBlank(pageSize)) {
            bjyReq.setPageSize(pageSize);
        }
        return bjyReq;
    }

    /**
     * broadcastRoomIds holds either one id, as from delete, or a comma-joined list such as "r1,r2"
     * from bjyInsertOrDel.
     */
    private BaijiacloudRelayDelReq toBjyDelReq(String corpId, String roomId, String broadcastRoomIds) {
        MeetingSetting meetingSetting = getMeetingSetting(corpId);

        BaijiacloudRelayDelReq bjyReq = BaijiacloudRelayDelReq.toReq(meetingSetting);
        bjyReq.setRoomId(roomId);
        bjyReq.setBroadcastRoomIds(broadcastRoomIds);
        return bjyReq;
    }

    private BaijiacloudRelayAddReq toBjyAddReq(String corpId, String roomId, String broadcastRoomIds) {
        MeetingSetting meetingSetting = getMeetingSetting(corpId);

        BaijiacloudRelayAddReq bjyReq = BaijiacloudRelayAddReq.toReq(meetingSetting);
        bjyReq.setRoomId(roomId);
        bjyReq.setBroadcastRoomIds(broadcastRoomIds);
        // New relays are always added with the auto flag "0", which matches the local rows that
        // buildRelayList inserts with isEnable 0.
        bjyReq.setIsAuto("0");
        return bjyReq;
    }

    private BaijiacloudRelayEnableReq toBjyEnableReq(String corpId, String roomId, String broadcastRoomId, String isAuto) {
        MeetingSetting meetingSetting = getMeetingSetting(corpId);

        BaijiacloudRelayEnableReq bjyReq = BaijiacloudRelayEnableReq.toReq(meetingSetting);
        bjyReq.setRoomId(roomId);
        bjyReq.setBroadcastRoomId(broadcastRoomId);
        bjyReq.setIsAuto(isAuto);
        return bjyReq;
    }

    /**
     * Throws IllegalArgumentException when the corp has no settings or when the domain, partner id
     * or partner key is blank; every remote request built here relies on these three values.
     */
    private MeetingSetting getMeetingSetting(String corpId) {
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(corpId);
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "未设置百家云会议配置信息");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getDominSite()), "专属域名为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyId()), "开发者Partner_ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyKey()), "开发者Partner_Key为空");
        return meetingSetting;
    }

    /**
     * Creates one new row per id to insert, all sharing a single timestamp for create and update
     * time and each getting its own number from idGen. The title comes from the request entry, or
     * "" when none matches, and the start and end times come from the matching MeetingBjy row,
     * otherwise they stay null.
     */
    private List<MeetingRelay> buildRelayList(CurrentUserInfo userInfo,
                                              Set<String> insertRelayRoomIds,
                                              Long meetingId,
                                              String roomId,
                                              Map<String, RelayListDto> reqMap,
                                              Map<String, MeetingBjy> meetingBjyMap) {

        List<MeetingRelay> insertRelayList = Lists.newArrayList();
        Date cDate = new Date();
        for (String relayRoomId : insertRelayRoomIds) {
            MeetingRelay relay = new MeetingRelay();
            relay.setBizId(userInfo.getBizId());
            relay.setNum(idGen.getNum());
            relay.setMeetingId(meetingId);
            relay.setRoomId(roomId);
            relay.setRelayRoomId(relayRoomId);
            RelayListDto listDto = reqMap.get(relayRoomId);
            if (listDto != null) {
                relay.setTitle(listDto.getTitle());
            } else {
                relay.setTitle("");
            }
            relay.setIsEnable(NumberUtils.INTEGER_ZERO);
            relay.setIsDeleted(NumberUtils.INTEGER_ZERO);
            relay.setCreateBy(userInfo.getId());
            relay.setCreateTime(cDate);
            relay.setUpdateBy(userInfo.getId());
            relay.setUpdateTime(cDate);

            // 补充开始时间和结束时间
            MeetingBjy meetingBjy = meetingBjyMap.get(relayRoomId);
            if (meetingBjy != null) {
                relay.setStartTime(meetingBjy.getStartTime());
                relay.setEndTime(meetingBjy.getEndTime());
            }
            insertRelayList.add(relay);
        }
        return insertRelayList;
    }

    private void bjyInsertOrDel(CurrentUserInfo userInfo,
                                Long meetingId,
                                String roomId,
                                Set<String> reqRelayRoomIds) {

        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        // 1.先百家云查询
        Set<String> existBjyRelayRoomIds = Sets.newHashSet();
        BaijiacloudRelayListReq bjyListReq = toBjyListReq(corpId, roomId);
        BaijiacloudRelayListResp bjyResp = baijiacloudApiService.getRelayList(bjyListReq);
        if (bjyResp == null) {
            log.error("bjyInsertOrDel: 获取百家云转播列表接口返回空, bizId:{}, meetingId:{}", bizId, meetingId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询转播列表异常");
        }
        log.info("bjyInsertOrDel: 获取百家云转播列表, bizId:{}, meetingId:{}, bjyResp:{}", bizId, meetingId, bjyResp);
        List<BaijiacloudRelayListDto> relayListDtos = bjyResp.getList();
        if (CollectionUtils.isNotEmpty(relayListDtos)) {
            existBjyRelayRoomIds = relayListDtos.stream().map(BaijiacloudRelayListDto::getBroadcastRoomId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        }
        // Example: remote {a,b} and requested {b,c} give insert {c} and delete {a}, while b is
        // left alone. Sets.difference returns views over the two sets and does not copy them.
        Set<String> insertBjyRelayRoomIds = Sets.difference(reqRelayRoomIds, existBjyRelayRoomIds);
        Set<String> delBjyRelayRoomIds = Sets.difference(existBjyRelayRoomIds, reqRelayRoomIds);
        log.info("bjyInsertOrDel: 百家云后台更新：bizId:{}, meetingId:{}, existBjyRelayRoomIds:{}, reqRelayRoomIds:{}, insertBjyRelayRoomIds:{}, delBjyRelayRoomIds:{}",
                bizId, meetingId, existBjyRelayRoomIds, reqRelayRoomIds, insertBjyRelayRoomIds, delBjyRelayRoomIds);

        // 2.百家云添加或删除
        if (CollectionUtils.isNotEmpty(insertBjyRelayRoomIds)) {
            // All new ids go in one add call as a comma-joined string, and the add call runs
            // before the delete call.
            String broadcastBjyAddRoomIds = StringUtils.join(insertBjyRelayRoomIds, ",");
            BaijiacloudRelayAddReq bjyAddReq = toBjyAddReq(corpId, roomId, broadcastBjyAddRoomIds);
            baijiacloudApiService.addRelayRoom(bjyAddReq);
        }

        if (CollectionUtils.isNotEmpty(delBjyRelayRoomIds)) {
            String broadcastBjyDelRoomIds = StringUtils.join(delBjyRelayRoomIds, ",");
            BaijiacloudRelayDelReq bjyDelReq = toBjyDelReq(corpId, roomId, broadcastBjyDelRoomIds);
            baijiacloudApiService.delRelayRoom(bjyDelReq);
        }
    }

    private void localInsertOrDel(CurrentUserInfo userInfo,
                                  Long meetingId,
                                  String roomId,
                                  List<RelayListDto> relayList,
                                  Set<String> reqRelayRoomIds) {

        Long bizId = userInfo.getBizId();
        Long userId = userInfo.getId();

        // 1.先本地库查询
        Map<String, RelayListDto> reqMap = relayList.stream().collect(Collectors.toMap(RelayListDto::getRelayRoomId, a->a, (k,v)->v));
        MeetingRelayQueryParam param = new MeetingRelayQueryParam();
        param.setBizId(bizId);
        param.setMeetingId(meetingId);
        // The existing rows are queried by bizId and meetingId only, and their relay ids are
        // compared with the requested set.
        List<MeetingRelay> existRelayList = meetingRelayMapper.queryListByCondition(param);

        Set<String> existRelayRoomIds = existRelayList.stream().map(MeetingRelay::getRelayRoomId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        Set<String> insertRelayRoomIds = Sets.difference(reqRelayRoomIds, existRelayRoomIds);
        Set<String> delRelayRoomIds = Sets.difference(existRelayRoomIds, reqRelayRoomIds);
        log.info("localInsertOrDel: 本地库更新：bizId:{}, meetingId:{}, reqRelayRoomIds:{}, insertRelayRoomIds:{}, delRelayRoomIds:{}",
                bizId, meetingId, reqRelayRoomIds, insertRelayRoomIds, delRelayRoomIds);

        if (CollectionUtils.isNotEmpty(insertRelayRoomIds)) {
            // 补充开始时间和结束时间
            List<MeetingBjy> meetingBjyList = meetingBjyMapper.queryListByRoomIds(bizId, reqRelayRoomIds);
            Map<String, MeetingBjy> meetingBjyMap = meetingBjyList.stream().collect(Collectors.toMap(MeetingBjy::getRoomId, a->a, (k,v)->v));

            // 2.本地库插入
            List<MeetingRelay> insertRelayList = buildRelayList(userInfo, insertRelayRoomIds, meetingId, roomId, reqMap, meetingBjyMap);
            // buildRelayList returns one row per inserted id, so this check only guards the batch
            // insert against an empty list.
            if (CollectionUtils.isNotEmpty(insertRelayList)) {
                meetingRelayMapper.batchInsert(insertRelayList);
            }
        }

        // The removed ids go to batchDel together with bizId, the current userId and meetingId in
        // one call.
        if (CollectionUtils.isNotEmpty(delRelayRoomIds)) {
            // 3.本地库删除
            meetingRelayMapper.batchDel(bizId, userId, meetingId, delRelayRoomIds);
        }


    }

}
