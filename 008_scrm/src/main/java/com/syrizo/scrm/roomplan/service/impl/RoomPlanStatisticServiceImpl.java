/*
 * Builds the statistics behind group-chat ("room") marketing plans for the caller's corp: overall
 * UV, join and quit totals, per-room details, per-channel PV/UV and per-member lists. Every public
 * path first resolves and validates the plan through getRoomPlan, then scopes each mapper query by
 * the corp id taken from the logged-in user. Join, quit and member figures all count from the
 * plan's creation time, not from when a room was created. The list methods take paging from the
 * request's PageDto when one is present and write the total row count back into it. The three
 * export methods reuse the list methods and stream the rows as an Excel sheet.
 */
package com.syrizo.scrm.roomplan.service.impl;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.component.PojoExportExcel;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.PlanType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.marketing.service.MarketingPlanStatisticService;
import com.syrizo.scrm.roomplan.dto.ChannelStatisticDto;
import com.syrizo.scrm.roomplan.dto.LostStatisticDto;
import com.syrizo.scrm.roomplan.dto.MemberDetailStatisticDto;
import com.syrizo.scrm.roomplan.dto.PlanStatisticDto;
import com.syrizo.scrm.roomplan.dto.QueryRoomMemReq;
import com.syrizo.scrm.roomplan.dto.RoomDetailStatisticDto;
import com.syrizo.scrm.roomplan.dto.RoomPlanAnalyzeDto;
import com.syrizo.scrm.roomplan.dto.RoomStatisticDto;
import com.syrizo.scrm.roomplan.service.RoomPlanStatisticService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * for room plan
 *
 **/
@Service
public class RoomPlanStatisticServiceImpl implements RoomPlanStatisticService {

    /**
     * Used only by the export methods, to record failures that are otherwise swallowed.
     */
    private static final Logger log = LoggerFactory.getLogger(RoomPlanStatisticServiceImpl.class);

    @Resource
    private MarketingPlanMapper marketingPlanMapper;


    @Resource
    private MarketingChannelReportMapper marketingChannelReportMapper;
    @Resource
    private MarketingPlanRoomCodeMapper marketingPlanRoomCodeMapper;
    @Resource
    private WeworkRoomJoinQuitLogMapper weworkRoomJoinQuitLogMapper;
    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Resource
    private MarketingChannelMapper marketingChannelMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    /**
     * Used only to read the current corp's name, which is stamped on member rows for internal
     * users.
     */
    @Resource
    private WeworkCorpMapper weworkCorpMapper;

    /**
     * Supplies per-channel PV and UV maps keyed by channel id for getChannelAnalyze.
     */
    @Autowired
    private MarketingPlanStatisticService marketingPlanStatisticService;


    /**
     * Fills UV figures for every valid plan, but fills room and lost figures only when the plan's
     * live code type is 1; for type 2 those two sections stay unset on the result.
     */
    @Override
    public RoomPlanAnalyzeDto getAnalyze(BaseDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = getRoomPlan(params);
        Long planId = marketingPlan.getId();
        Date todayStartTime = DateUtil.getTodayStartTime();
        Date todayEndTime = DateUtil.getTodayEndTime();
        RoomPlanAnalyzeDto result = new RoomPlanAnalyzeDto();

        //获取活码uv
        Integer totalUv = marketingChannelReportMapper.queryPlanUvCount(corpId, planId, null, null);
        // The total UV passes null time bounds and the daily UV passes today's start and end, so
        // the two figures differ only in their time window.
        Integer todayUv = marketingChannelReportMapper.queryPlanUvCount(corpId, planId, todayStartTime, todayEndTime);
        PlanStatisticDto planStatisticDto = new PlanStatisticDto();
        planStatisticDto.setTotalCount(totalUv);
        planStatisticDto.setDayCount(todayUv);
        result.setPlanStatistic(planStatisticDto);

        // Unboxing cannot fail here, because getRoomPlan has already rejected a null liveCodeType.
        if (marketingPlan.getLiveCodeType() == 1) {
            List<String> roomIds = marketingPlanRoomCodeMapper.queryRoomByPlanId(corpId, planId);
            // Clamps the daily window to the plan's life: a plan created today at 10:00 counts
            // today's joins and quits from 10:00, not from midnight.
            todayStartTime = todayStartTime.before(marketingPlan.getCreateTime()) ? marketingPlan.getCreateTime() : todayStartTime;
            //进群数
            Integer totalJoinRoom = weworkChatRoomRelationMapper.queryJoinRoomCount(corpId, roomIds, marketingPlan.getCreateTime(), null);
            // The mapper may return null for no matching rows, so both counts are turned into 0
            // below.
            Integer todayJoinRoom = weworkChatRoomRelationMapper.queryJoinRoomCount(corpId, roomIds, todayStartTime, todayEndTime);
            RoomStatisticDto roomStatisticDto = new RoomStatisticDto();
            roomStatisticDto.setTotalCount(totalJoinRoom == null ? 0 : totalJoinRoom);
            roomStatisticDto.setDayCount(todayJoinRoom == null ? 0 : todayJoinRoom);
            //退群人数
            Integer totalQuitRoom = weworkChatRoomRelationMapper.queryQuitRoomCount(corpId, roomIds, marketingPlan.getCreateTime(), null,
                    marketingPlan.getCreateTime());
            // The plan creation time is always passed as the last argument, even for the daily
            // count, whose own window is today.
            Integer todayQuitRoom = weworkChatRoomRelationMapper.queryQuitRoomCount(corpId, roomIds, todayStartTime, todayEndTime,
                    marketingPlan.getCreateTime());
            LostStatisticDto lostStatisticDto = new LostStatisticDto();
            lostStatisticDto.setTotalCount(totalQuitRoom == null ? 0 : totalQuitRoom);
            lostStatisticDto.setDayCount(todayQuitRoom == null ? 0 : todayQuitRoom);

            result.setRoomStatistic(roomStatisticDto);
            result.setLostStatistic(lostStatisticDto);
        }
        return result;
    }

    /**
     * Returns one row per room bound to the plan, optionally filtered by room name, with owner
     * details, current member count and join and quit counts since the plan was created.
     */
    @Override
    public List<RoomDetailStatisticDto> getRoomDetailAnalyze(BaseDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = getRoomPlan(params);
        Long planId = marketingPlan.getId();
        List<String> roomIds = null;
        // With a PageDto, PageHelper pages the room-id query and the total count is written back
        // into the request's PageDto. Without one, every room of the plan is loaded.
        if (params.getPageDto() != null) {
            PageDto pageDto = params.getPageDto();
            Page<String> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(() -> marketingPlanRoomCodeMapper.queryRoomByPlanId(corpId,planId));
            // The page total is narrowed from long to int.
            pageDto.setCount((int) page.getTotal());
            roomIds = page.getResult();
        } else {
            roomIds = marketingPlanRoomCodeMapper.queryRoomByPlanId(corpId, planId);
        }
        // Returns null, not an empty list, both when the plan has no rooms and when the name
        // filter matches none of them.
        if (CollectionUtils.isEmpty(roomIds)) {
            return null;
        }
        List<RoomDetailStatisticDto> result = Lists.newArrayListWithCapacity(roomIds.size());
        // The name filter runs after paging, so a page can yield fewer rows than its room ids,
        // while the count still reflects all of the plan's rooms.
        List<WeworkChatRoom> chatRoomList = weworkChatRoomMapper.queryChatRooms(corpId, roomIds, params.getName());
        if (CollectionUtils.isEmpty(chatRoomList)) {
            return null;
        }
        Set<String> ownerIds = chatRoomList.stream().map(it -> it.getOwner()).collect(Collectors.toSet());
        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, ownerIds);
        // Collectors.toMap throws IllegalStateException if two users share a wework user id.
        Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, Function.identity()));
        Map<String, Integer> roomCountMap = weworkChatRoomRelationMapper.getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, roomIds);
        for (WeworkChatRoom chatRoom : chatRoomList) {
            RoomDetailStatisticDto dto = new RoomDetailStatisticDto();
            String chatRoomId = chatRoom.getWeworkRoomId();
            dto.setRoomId(chatRoomId);
            dto.setRoomName(chatRoom.getName());
            dto.setOwnerId(chatRoom.getOwner());
            WeworkUser ownerUser = weworkUserMap.get(chatRoom.getOwner());
            if (ownerUser != null) {
                dto.setNickName(ownerUser.getName());
                dto.setOwnerAvatar(ownerUser.getAvatar());
            }

            // Null when the member-count map has no entry for this room; the null is set on the
            // row as is.
            Integer total = roomCountMap.get(chatRoomId);
            //入群人数
            Integer joinRoomCount = weworkChatRoomRelationMapper.queryJoinRoomCount(corpId, Lists.newArrayList(chatRoomId), marketingPlan.getCreateTime(), null);
            //退群人数
            Integer quitRoomCount = weworkChatRoomRelationMapper.queryQuitRoomCount(corpId, Lists.newArrayList(chatRoomId), marketingPlan.getCreateTime(), null,
                    marketingPlan.getCreateTime());
            dto.setMemberCount(total);
            dto.setInCount(joinRoomCount);
            dto.setOutCount(quitRoomCount);
            result.add(dto);
        }
        return result;
    }

    /**
     * Returns one row per channel attached to the plan, labelled from the channel table of the
     * caller's biz, with PV and UV taken from the statistic service.
     */
    @Override
    public List<ChannelStatisticDto> getChannelAnalyze(BaseDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        MarketingPlan marketingPlan = getRoomPlan(params);
        List<MarketingChannel> marketingChannels = null;
        // Paging follows the same pattern as getRoomDetailAnalyze, with the total written back
        // into the request's PageDto.
        if (params.getPageDto() != null) {
            PageDto pageDto = params.getPageDto();
            Page<MarketingChannel> page = PageHelper.startPage(pageDto.getPageNum(), pageDto.getPageSize())
                    .doSelectPage(() -> marketingChannelMapper.queryPlanOfChannel(corpId, marketingPlan.getId()));
            pageDto.setCount((int) page.getTotal());
            marketingChannels = page.getResult();
        } else {
            marketingChannels = marketingChannelMapper.queryPlanOfChannel(corpId, marketingPlan.getId());
        }
        // Unlike the room and member methods, an empty result here is an empty list rather than
        // null.
        List<ChannelStatisticDto> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(marketingChannels)) {
            return result;
        }

        List<Long> planCurChannelIds = marketingChannels.stream().map(marketingChannel -> marketingChannel.getChannelId())
                .collect(Collectors.toList());
        List<Long> channelIds = Lists.newArrayList(planCurChannelIds);
        List<Channel> channels = channelMapper.queryChannels(bizId, channelIds);
        // Collectors.toMap throws IllegalStateException if two channels share an id.
        Map<Long, Channel> channelMap = channels.stream().collect(Collectors.toMap(channel -> channel.getId(), Function.identity()));
        //组装数据
        Map<Long, Integer> channelPvMap = marketingPlanStatisticService.getPlanChannelPv(marketingPlan.getId(), channelIds);
        Map<Long, Integer> channelUvMap = marketingPlanStatisticService.getPlanChannelUv(marketingPlan.getId(), channelIds);

        for (MarketingChannel marketingChannel : marketingChannels) {
            Long channelId = marketingChannel.getChannelId();
            ChannelStatisticDto channelDetailDto = new ChannelStatisticDto();
            // A channel id with no matching channel row gets the id "-1" and a fixed channel name,
            // so it still appears in the output.
            if (channelMap.get(channelId) != null) {
                channelDetailDto.setChannelId(channelMap.get(channelId).getNum());
                channelDetailDto.setChannelName(channelMap.get(channelId).getName());
            } else {
                channelDetailDto.setChannelId("-1");
                channelDetailDto.setChannelName("企微渠道");
            }
            // Channels missing from the PV or UV maps report 0.
            channelDetailDto.setPv(channelPvMap.getOrDefault(channelId, 0));
            channelDetailDto.setUv(channelUvMap.getOrDefault(channelId, 0));
            result.add(channelDetailDto);
        }
        return result;
    }

    /**
     * Lists members of the plan's rooms who joined after the plan's creation, optionally narrowed
     * to one room, to leavers or stayers, and by name. Each row is enriched with avatar, corp,
     * room and owner details.
     */
    @Override
    public List<MemberDetailStatisticDto> getMemberAnalyze(QueryRoomMemReq params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();

        MarketingPlan marketingPlan = getRoomPlan(params);
        Long planId = marketingPlan.getId();
        List<String> roomIds = marketingPlanRoomCodeMapper.queryRoomByPlanId(corpId, planId);
        // Returns null when the plan has no rooms.
        if (CollectionUtils.isEmpty(roomIds)) {
            return null;
        }
        // A requested room id that does not belong to the plan is ignored, and all of the plan's
        // rooms are used instead.
        if (StringUtils.isNotEmpty(params.getRoomId()) && roomIds.contains(params.getRoomId())) {
            roomIds = Lists.newArrayList(params.getRoomId());
        }
        Integer isDeleted = null;
        if (params.getType() != null) {
            // Request type 0 asks for members whose relation is deleted, meaning they left. Any
            // other non-null type asks for current members, and a null type applies no filter. For
            // example, type 1 gives isDeleted 0.
            isDeleted = params.getType() == 0 ? 1 : 0;
        }
        // The total is counted with the same filters before the list query; the list query
        // receives the PageDto itself and applies the paging.
        if (params.getPageDto() != null) {
            int total = weworkChatRoomRelationMapper.queryRoomMemberCount(corpId, roomIds, isDeleted, marketingPlan.getCreateTime(), params.getName());
            params.getPageDto().setCount(total);
        }
        List<WeworkChatRoomRelation> list = weworkChatRoomRelationMapper.queryRoomMemberList(corpId,
                roomIds, isDeleted, marketingPlan.getCreateTime(), params.getName(), params.getPageDto());

        // Room and owner lookups are loaded once for all rooms here instead of per member.
        List<WeworkChatRoom> chatRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, roomIds);
        Map<String, WeworkChatRoom> chatRoomMap = chatRoomList.stream()
                .collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, Function.identity()));
        Set<String> ownerIds = chatRoomList.stream().map(it -> it.getOwner()).collect(Collectors.toSet());
        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, ownerIds);
        Map<String, WeworkUser> ownerUserMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getWeworkUserId, Function.identity()));
        String curCorpName = weworkCorpMapper.getByCorpId(corpId).getCorpName();
        List<MemberDetailStatisticDto> result = Lists.newArrayListWithCapacity(list.size());
        for (WeworkChatRoomRelation chatRoomRelation : list) {
            MemberDetailStatisticDto dto = new MemberDetailStatisticDto();
            dto.setMemberId(chatRoomRelation.getMemberId());
            // A member's group nickname takes precedence over their account name.
            if (StringUtils.isNotEmpty(chatRoomRelation.getGroupNickname())) {
                dto.setNickName(chatRoomRelation.getGroupNickname());
            } else {
                dto.setNickName(chatRoomRelation.getName());
            }
            // Type 1 members are looked up as internal users: they are marked not a customer and
            // get the current corp's name. Type 2 members are looked up as external contacts and
            // marked as customers. Any other type leaves avatar, corp and the customer flag unset.
            // Each row costs one extra query.
            if (chatRoomRelation.getType() == 1) {
                WeworkUser weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, chatRoomRelation.getMemberId());
                if (weworkUser != null) {
                    dto.setAvatar(weworkUser.getAvatar());
                }
                dto.setIsCustomer(0);
                dto.setCorpName(curCorpName);
            } else if (chatRoomRelation.getType() == 2) {
                WeworkContact contact = weworkContactMapper.queryWeworkContact(bizId, corpId, chatRoomRelation.getMemberId());
                if (contact != null) {
                    dto.setAvatar(contact.getAvatar());
                    dto.setCorpName(contact.getCorpName());
                    dto.setCustomerNum(contact.getCustomerNum());
                }
                dto.setIsCustomer(1);
            }
            // Being in the room is derived from the relation not being deleted, and the flag is
            // mirrored as a yes/no text for the export.
            if (chatRoomRelation.getIsDeleted() == 0) {
                dto.setIsAtRoom(1);
                dto.setIsAtRoomDesc("是");
            } else {
                dto.setIsAtRoom(0);
                dto.setIsAtRoomDesc("否");
            }
            dto.setEnterTime(chatRoomRelation.getJoinTime());

            // Room name and owner stay empty when the room is missing from the batch result; the
            // room id is still set.
            WeworkChatRoom chatRoom = chatRoomMap.get(chatRoomRelation.getWeworkRoomId());
            dto.setRoomId(chatRoomRelation.getWeworkRoomId());
            if (chatRoom != null) {
                dto.setRoomName(chatRoom.getName());
                String ownerId = chatRoom.getOwner();
                dto.setOwnerId(ownerId);
                WeworkUser ownerUser = ownerUserMap.get(ownerId);
                if (ownerUser != null) {
                    dto.setOwnerNickName(ownerUser.getName());
                    dto.setOwnerAvatar(ownerUser.getAvatar());
                }
            }

            result.add(dto);
        }
        return result;
    }

    /**
     * Exports exactly the rows getRoomDetailAnalyze returns for the same params, including its
     * paging, which may be null. Any exception from writing is logged and not rethrown, so the
     * caller sees no error.
     */
    @Override
    public void roomDataExport(HttpServletResponse response, BaseDto params) {
        List<RoomDetailStatisticDto> result = this.getRoomDetailAnalyze(params);
        String fileName = "群数据.xlsx";
        try {
            PojoExportExcel.doPrint(result, RoomDetailStatisticDto.class, "群数据", response, fileName);
        } catch (Exception e) {
            log.error("room data export error: ", e);
        }
    }

    /**
     * Exports getChannelAnalyze's rows, with the same paging and the same log-and-continue error
     * handling as the room export.
     */
    @Override
    public void channelDataExport(HttpServletResponse response, BaseDto params) {
        List<ChannelStatisticDto> result = this.getChannelAnalyze(params);
        String fileName = "渠道数据.xlsx";
        try {
            PojoExportExcel.doPrint(result, ChannelStatisticDto.class, "渠道数据", response, fileName);
        } catch (Exception e) {
            log.error("channel data export error: ", e);
        }
    }

    /**
     * Exports getMemberAnalyze's rows, which may be null when the plan has no rooms; write
     * failures are only logged.
     */
    @Override
    public void roomMemberDataExport(HttpServletResponse response, QueryRoomMemReq params) {
        List<MemberDetailStatisticDto> result = this.getMemberAnalyze(params);
        String fileName = "群成员数据.xlsx";
        try {
            PojoExportExcel.doPrint(result, MemberDetailStatisticDto.class, "群成员数据", response, fileName);
        } catch (Exception e) {
            log.error("room member data export error: ", e);
        }
    }

    /**
     * Checks in order, each failing with a PARAM_ERROR BusinessException: the params are present,
     * the id is non-empty, a plan with that number exists and is of the room-plan type, and its
     * live code type is 1 or 2.
     */
    private MarketingPlan getRoomPlan(BaseDto params) {
        if (params == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "参数不能为空");
        }
        if (StringUtils.isEmpty(params.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "群活动id不能为空");
        }
        // The request id holds the plan's number, not its database key; the key is read from the
        // loaded plan afterwards.
        String planNum = params.getId();
        MarketingPlan marketingPlan = marketingPlanMapper.selectByNum(planNum);
        if (marketingPlan == null || marketingPlan.getType() != PlanType.ROOM_PLAN.getValue()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "找不到群活动，请检查参数");
        }
        Integer liveCodeType = marketingPlan.getLiveCodeType();
        if (liveCodeType == null || (liveCodeType != 1 && liveCodeType != 2)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "群活码类型不对");
        }
        return marketingPlan;
    }


}
