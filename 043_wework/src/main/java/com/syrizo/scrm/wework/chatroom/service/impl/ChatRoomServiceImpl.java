/*
 * Serves a corp's group chats to the logged-in user: filtered, paged room lists, single-room
 * detail, room remarks, and id/label option lists. roomList is the core path. It narrows the rooms
 * to the staff the current user manages, optionally intersected with staff-number and department
 * filters. It then queries rooms and fills in owner names, member counts, today's join and quit
 * counts, and remarks with one batch lookup each. attachRemark runs in one transaction: it creates
 * missing remark names, bumps use counts of existing ones, then diffs the room's remark links.
 * getBDataOption reuses roomList, and getBDataValues reuses selectRoomList.
 */
package com.syrizo.scrm.wework.chatroom.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.wework.dto.ChatRoomListQuery;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomCriteria;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRemark;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRemarkRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRemarkMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRemarkRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.chatroom.dto.request.QueryChatRoomListReq;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomAttachRemarkReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomRemarkReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.UserChatroomQuery;
import com.syrizo.scrm.wework.chatroom.dto.response.ChatRoomRespDto;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChatRoomServiceImpl implements ChatRoomService {

    private static final Logger log = LoggerFactory.getLogger(ChatRoomServiceImpl.class);

    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Resource
    private WeworkChatRoomMapper weworkChatRoomMapper;
    
    @Autowired
    private WeworkUserService weworkUserService;
    
    @Resource
    private WeworkRoomJoinQuitLogMapper weworkRoomJoinQuitLogMapper;

    @Resource
    private WeworkChatRoomRemarkRelationMapper weworkChatRoomRemarkRelationMapper;

    @Resource
    private WeworkChatRoomRemarkMapper weworkChatRoomRemarkMapper;
    
    @Resource
    private NodeService nodeService;
    
    @Resource
    private OrgService orgService;

    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    /**
     * An empty or null id collection returns a new mutable empty list without touching the
     * database. A null bizId or blank corpId simply drops that filter, so the match is then by
     * room id alone.
     */
    @Override
    public List<WeworkChatRoom> selectRoomList(String corpId, Long bizId, Collection<String> roomIds) {
        if(CollectionUtils.isEmpty(roomIds)) {
            return Lists.newArrayList();
        }
        WeworkChatRoomCriteria chatRoomCriteria = new WeworkChatRoomCriteria();
        WeworkChatRoomCriteria.Criteria criteria = chatRoomCriteria.createCriteria().andWeworkRoomIdIn(Lists.newArrayList(roomIds));
        if(Objects.nonNull(bizId)) {
            criteria.andBizIdEqualTo(bizId);
        }
        if(StringUtils.isNotBlank(corpId)) {
            criteria.andCorpIdEqualTo(corpId);
        }
        return this.weworkChatRoomMapper.selectByExample(chatRoomCriteria);
    }

    @Override
    public List<WeworkChatRoom> queryListByWeworkUserIdNameQuery(String corpId, Long bizId, String weworkUserId, String query) {
        // A null, empty or whitespace-only query returns an empty list before the mapper is
        // called; the other three arguments are passed through unchanged.
        if (!StringUtils.isNotBlank(query)) {
            return Lists.newArrayList();
        }
        return this.weworkChatRoomMapper.queryListByWeworkUserIdNameQuery(corpId, bizId, weworkUserId, query);
    }

    /**
     * Returns null for null params, but an empty list for every other no-result case. Rooms are
     * limited to those tied to the manager set, narrowed by request filters. For example, managers
     * {a,b,c} and a staff filter that resolves to {b,d} leave only {b}. Remark, name, dismiss,
     * room-id, time and page filters are then applied by the mapper query.
     */
    @Override
    public List<ChatRoomRespDto> roomList(QueryChatRoomListReq params) {
        log.info("roomList params: {}", params);

        if(params == null) {
            return null;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Set<String> managerWeworkUserIds = weworkUserService.queryCurManagerWeworkUser();
        // With no managed staff the user can see no rooms, so this returns before any filter or
        // count query runs.
        if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
            return Lists.newArrayList();
        }
        Set<String> weworkUserIdsByParams = new HashSet<>();
        if (CollectionUtils.isNotEmpty(params.getWeworkUserIds())) {
            // weworkUserId是员工num
            Map<String, String> weworkUserNumAndWeworkUserIdMap = weworkUserService.getWeworkUserIdMapByNums(params.getWeworkUserIds());
            // Only the map's values, the resolved ids, are kept; staff numbers with no matching
            // user contribute nothing.
            Collection<String> weworkUserIdByParams = weworkUserNumAndWeworkUserIdMap.values();
            weworkUserIdsByParams.addAll(weworkUserIdByParams);
        }
        if (CollectionUtils.isNotEmpty(params.getDeptIds())) {
            // 1. 根据部门查所有的weworkUserId
            // 1.1 根据部门查所有的子部门
            Set<Long> subOrgIds = nodeService.getPosterityIds(params.getDeptIds() , userInfo.getBizId());
            // 1.2 部门id数组
            Set<Integer> deptIds = orgService.getDepartmentIds(subOrgIds);
            // 1.3 根据部门id查weworkUserId数组
            Set<String> weworkUserIdByDeptParams = weworkDepartmentUserMapper.selectWeworkUserId(userInfo.getCorpId(), deptIds);
            // Staff from the number filter and the department filter are unioned here before being
            // intersected with the manager set.
            weworkUserIdsByParams.addAll(weworkUserIdByDeptParams);
        }
        // The intersection runs whenever either filter was given, even if it resolved to no ids.
        // For example, unknown staff numbers give an empty union, and the method returns an empty
        // list rather than every managed room.
        if (CollectionUtils.isNotEmpty(params.getDeptIds()) || CollectionUtils.isNotEmpty(params.getWeworkUserIds())) {
            // 用managerWeworkUserIds和weworkUserIdsByParams求交集
            managerWeworkUserIds.retainAll(weworkUserIdsByParams);
            // 如果求交集的结果为空要直接结束
            if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
                log.info("roomList,根据管理权限与员工部门筛选结果求交集为空");
                // This exit returns an immutable empty list, unlike the new ArrayList returned by
                // other empty exits.
                return Collections.emptyList();
            }
        }
        ChatRoomListQuery queryParams = new ChatRoomListQuery();
        queryParams.setCorpId(corpId);
        queryParams.setName(params.getName());
        queryParams.setIsDismiss(params.getIsDismiss());
        queryParams.setWeworkRoomIds(params.getWeworkRoomIds());
        queryParams.setWeworkUserIds(managerWeworkUserIds);
        queryParams.setPageDto(params.getPageDto());
        // Absent time bounds are left unset on the query rather than being set to null explicitly.
        if (Objects.nonNull(params.getBuildRoomStartTime())) {
            queryParams.setBuildRoomStartTime(params.getBuildRoomStartTime());
        }
        if (Objects.nonNull(params.getBuildRoomEndTime())) {
            queryParams.setBuildRoomEndTime(params.getBuildRoomEndTime());
        }
        if (CollectionUtils.isNotEmpty(params.getRemarkIds())) {
            // 根据备注id查询群
            Set<String> remarkRoomIds = weworkChatRoomRemarkRelationMapper.selectRoomIdsByRemarkIds(params.getRemarkIds());
            // No room carries any of the requested remarks, so no room can pass the remark filter
            // and the query is skipped.
            if (CollectionUtils.isEmpty(remarkRoomIds)) {
                log.info("根据remarkIds:{}未查询到群id", params.getRemarkIds());
                return Collections.emptyList();
            }
            queryParams.setRemarkRoomIds(remarkRoomIds);
        }

        // 分页时先查询总数
        if(params.getPageDto() != null){
        	// The count uses the same query object as the list and is written into the caller's
        	// PageDto, so the caller sees the total even when the page itself comes back empty.
        	int total = weworkChatRoomMapper.queryChatRoomCount(queryParams);
        	params.getPageDto().setCount(total);
        }

        List<WeworkChatRoom> chatRoomList = weworkChatRoomMapper.queryChatRoomList(queryParams);
        if (CollectionUtils.isEmpty(chatRoomList)) {
            return Lists.newArrayList();
        }
        // Owners and room ids are gathered into sets so that each lookup below is a single batch
        // query for the whole page instead of one per room.
        Set<String> weworkUserSet = chatRoomList.stream().map(WeworkChatRoom::getOwner).collect(Collectors.toSet());
        Map<String, String> weworkUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, weworkUserSet);
        Set<String> roomIdSet = chatRoomList.stream().map(WeworkChatRoom::getWeworkRoomId).collect(Collectors.toSet());
        Map<String, Integer> roomMemberCountMap = weworkChatRoomRelationMapper.getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, roomIdSet);
        // getTheDateBegin returns epoch millis for the start of the current day; that instant is
        // the lower bound for today's join and quit counts.
        Date beginOfDay = new Date(DateUtil.getTheDateBegin(new Date()));
        Map<String, Integer> joinRooms = weworkRoomJoinQuitLogMapper.getRoomIdAndTodayJoinCountByCorpIdAndRoomIds(corpId, roomIdSet, beginOfDay);
        Map<String, Integer> quitRooms = weworkRoomJoinQuitLogMapper.getRoomIdAndTodayQuitCountByCorpIdAndRoomIds(corpId, roomIdSet, beginOfDay);
        List<WeworkChatRoomRemarkRelation> remarkRelations = weworkChatRoomRemarkRelationMapper.selectByCorpIdAndRoomIds(corpId, roomIdSet);
        Map<String, List<WeworkChatRoomRemarkRelation>> roomId2RoomRemarkMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(remarkRelations)) {
            // Relations are grouped by room so each room's remarks can be read with one map lookup
            // in the loop.
            roomId2RoomRemarkMap = remarkRelations.stream().collect(Collectors.groupingBy(WeworkChatRoomRemarkRelation::getWeworkRoomId));
        }
        List<ChatRoomRespDto> result = Lists.newArrayList();
        for(WeworkChatRoom weworkChatRoom : chatRoomList) {
            String roomId = weworkChatRoom.getWeworkRoomId();
            ChatRoomRespDto roomRespDto = new ChatRoomRespDto();
            roomRespDto.setWeworkRoomId(roomId);
            roomRespDto.setName(weworkChatRoom.getName());
            roomRespDto.setNotice(weworkChatRoom.getNotice());
            roomRespDto.setOwnerId(weworkChatRoom.getOwner());
            roomRespDto.setIsDismiss(weworkChatRoom.getIsDismiss());
            roomRespDto.setCreateRoomTime(weworkChatRoom.getBuildRoomTime());
            // Owner name and member count use plain get, so a missing entry leaves null. Join and
            // quit counts default to 0.
            roomRespDto.setOwnerName(weworkUserNameMap.get(weworkChatRoom.getOwner()));
            roomRespDto.setCount(roomMemberCountMap.get(roomId));
            roomRespDto.setTodayJoinRoomCount(joinRooms.getOrDefault(roomId, 0));
            roomRespDto.setTodayQuitRoomCount(quitRooms.getOrDefault(roomId, 0));
            // Rooms with no remark relations keep remarks unset rather than getting an empty list.
            if  (roomId2RoomRemarkMap.containsKey(roomId)) {
                List<WeworkChatRoomRemarkRelation> relations = roomId2RoomRemarkMap.get(roomId);
                List<IdAndNameDto> remarks = Lists.newArrayListWithCapacity(relations.size());
                for (WeworkChatRoomRemarkRelation relation : relations) {
                    IdAndNameDto idAndNameDto = new IdAndNameDto();
                    // Adding the DTO before filling it is fine because the list holds the same
                    // reference.
                    remarks.add(idAndNameDto);
                    idAndNameDto.setId(relation.getChatRoomRemarkId());
                    idAndNameDto.setName(relation.getRemarkName());
                }
                roomRespDto.setRemarks(remarks);
            }
            result.add(roomRespDto);
        }
        return result;
    }

    @Override
    public List<WeworkChatroomDto> queryUserChatroom(UserChatroomQuery req) {
        // Validation on the request runs before the query; all filters, including the agent flag
        // and chat-room ids, go straight to the relation mapper.
        req.validate();
        return this.weworkChatRoomRelationMapper.queryUserChatroom(
                req.getUseAgent(), req.getBizId(),
                req.getWeworkUserId(), req.getQuery(),
                req.getCorpId(), req.getChatroomIds());
    }

    /**
     * Builds the same response fields as one roomList item, but the room is looked up only by the
     * current corp and the given id. An empty id or an unknown room gives null. Each statistic is
     * fetched with a one-element set through the same batch mapper methods roomList uses.
     */
    @Override
    public ChatRoomRespDto queryRoomDetail(String roomId) {
        log.info("queryRoomDetail params: {}", roomId);

        if(StringUtils.isEmpty(roomId)) {
            return null;
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        WeworkChatRoom weworkChatRoom = weworkChatRoomMapper.getWeworkChatRoom(corpId , roomId);
        if (Objects.isNull(weworkChatRoom)) {
            return null;
        }
        Map<String, String> weworkUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, Sets.newHashSet(weworkChatRoom.getOwner()));
        Map<String, Integer> roomMemberCountMap = weworkChatRoomRelationMapper.getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, Sets.newHashSet(roomId));
        Date beginOfDay = new Date(DateUtil.getTheDateBegin(new Date()));
        Map<String, Integer> joinRooms = weworkRoomJoinQuitLogMapper.getRoomIdAndTodayJoinCountByCorpIdAndRoomIds(corpId, Sets.newHashSet(roomId), beginOfDay);
        Map<String, Integer> quitRooms = weworkRoomJoinQuitLogMapper.getRoomIdAndTodayQuitCountByCorpIdAndRoomIds(corpId, Sets.newHashSet(roomId), beginOfDay);
        // Here remarks arrive as a remark-id to name map rather than relation rows, so they are
        // converted entry by entry.
        Map<Long, String> remarkId2NameMap = weworkChatRoomRemarkRelationMapper.selectRoomRemarkByCorpIdAndRoomId(corpId, roomId);
        ChatRoomRespDto roomRespDto = new ChatRoomRespDto();
        roomRespDto.setWeworkRoomId(roomId);
        roomRespDto.setName(weworkChatRoom.getName());
        roomRespDto.setNotice(weworkChatRoom.getNotice());
        roomRespDto.setOwnerId(weworkChatRoom.getOwner());
        roomRespDto.setIsDismiss(weworkChatRoom.getIsDismiss());
        roomRespDto.setCreateRoomTime(weworkChatRoom.getBuildRoomTime());
        roomRespDto.setOwnerName(weworkUserNameMap.get(weworkChatRoom.getOwner()));
        roomRespDto.setCount(roomMemberCountMap.get(roomId));
        roomRespDto.setTodayJoinRoomCount(joinRooms.getOrDefault(roomId, 0));
        roomRespDto.setTodayQuitRoomCount(quitRooms.getOrDefault(roomId, 0));
        if  (MapUtils.isNotEmpty(remarkId2NameMap)) {
            List<IdAndNameDto> remarks = Lists.newArrayListWithCapacity(remarkId2NameMap.size());
            for (Map.Entry<Long, String> entry : remarkId2NameMap.entrySet()) {
                IdAndNameDto idAndNameDto = new IdAndNameDto();
                remarks.add(idAndNameDto);
                idAndNameDto.setId(entry.getKey());
                idAndNameDto.setName(entry.getValue());
            }
            roomRespDto.setRemarks(remarks);
        }
        return roomRespDto;
    }

    @Override
    public List<IdAndNameDto> roomRemarkList(RoomRemarkReqDto params) {
        // Lists the current corp's remark records matched by the requested name and returns them
        // as id/name pairs. An empty result gives an immutable empty list.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        log.info("roomRemarkList,params:{}, operatorId:{}", params, userInfo);
        List<WeworkChatRoomRemark> weworkChatRoomRemarks = weworkChatRoomRemarkMapper.selectByCorpIdAndName(corpId, params.getName());
        if (CollectionUtils.isEmpty(weworkChatRoomRemarks)) {
            log.info("根据corpId:{},未查询到群备注记录", corpId);
            return Collections.emptyList();
        }
        List<IdAndNameDto> result = Lists.newArrayListWithCapacity(weworkChatRoomRemarks.size());
        for (WeworkChatRoomRemark roomRemark : weworkChatRoomRemarks) {
            IdAndNameDto idAndNameDto = new IdAndNameDto();
            result.add(idAndNameDto);
            idAndNameDto.setId(roomRemark.getId());
            idAndNameDto.setName(roomRemark.getName());
        }
        return result;
    }

    /**
     * The given names are the room's complete desired remark set. An empty set removes every
     * remark link on the room. Otherwise remark rows are created or reused, and links are added or
     * removed to match. Example: the room has A(1) and B(2) and names are {B,C}. C is inserted
     * with use count 1, B's count is incremented, ids become {2,3}, link 1 is deleted and link 3
     * inserted. Any exception rolls back all steps.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void attachRemark(RoomAttachRemarkReqDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("attachRemark,params:{}, operatorId:{}", params, userInfo);
        // The request is logged before validation, so rejected calls still appear in the log.
        params.validateParams();
        String corpId = userInfo.getCorpId();
        String weworkRoomId = params.getWeworkRoomId();
        Set<String> names = params.getNames();
        if (CollectionUtils.isEmpty(names)) {
            // 如果备注集合为空则根据id取消之前的备注即可
            log.info("备注名集合为空，取消群id:{}已经打上的备注", weworkRoomId);
            // Only the links are removed; the remark rows and their use counts are left as they
            // are.
            weworkChatRoomRemarkRelationMapper.delRelationByCorpIdAndRoomId(corpId, weworkRoomId);
        } else {
            // 否则进行新建备注、修改备注使用次数或者修改备注与群的关联关系
            // 1. 备注的创建与复用
            // 1.1 查询传入的备注中哪些已经存在
            Set<String> existNames = weworkChatRoomRemarkMapper.selectNameByCorpIdAndNames(corpId, names);
            Set<String> needUpdateNames = null;
            Set<String> needAddNames;
            if (CollectionUtils.isNotEmpty(existNames)) {
                // 1.1.1 现存的要做use_count+=1
                needAddNames = Sets.difference(names, existNames);
                needUpdateNames = existNames;
            } else {
                needAddNames = names;
            }
            // 1.1.1 新生成的做插入
            if (CollectionUtils.isNotEmpty(needAddNames)) {
                List<WeworkChatRoomRemark> remarks = buildRemarks(needAddNames, userInfo);
                weworkChatRoomRemarkMapper.batchInsert(remarks);
            }
            // 1.1.2 现存的use_count+=1
            if (CollectionUtils.isNotEmpty(needUpdateNames)) {
                // Every existing name passed in is incremented, including names already linked to
                // this room.
                weworkChatRoomRemarkMapper.updateUseCountByCorpIdAndNames(corpId, needUpdateNames);
            }
            // 2.需要的群与备注的关联关系
            // 2.1 查询备注名称对应的id
            Set<Long> remarkIds = weworkChatRoomRemarkMapper.selectIdByCorpIdAndNames(corpId, names);
            // 2.2 查询当前打的所有备注
            Set<Long> existRemarkIds = weworkChatRoomRemarkRelationMapper.selectRemarkIdByCorpIdAndRoomId(corpId, weworkRoomId);
            Set<Long> needDelRemarkIds = null;
            Set<Long> needAddRemarkIds;
            if (CollectionUtils.isNotEmpty(existRemarkIds)) {
                // 2.2.1 新的比现存的多的做插入、删除
                needAddRemarkIds = Sets.difference(remarkIds, existRemarkIds);
                needDelRemarkIds = Sets.difference(existRemarkIds, remarkIds);
            } else {
                needAddRemarkIds = remarkIds;
            }
            // 2.2.2 ids删除
            if (CollectionUtils.isNotEmpty(needDelRemarkIds)) {
                // Stale links are deleted before new ones are inserted; both steps are limited to
                // this room and corp.
                weworkChatRoomRemarkRelationMapper.delByCorpIdRoomIdAndRemarkIds(corpId, weworkRoomId, needDelRemarkIds);
            }
            // 2.2.3 ids新增
            if (CollectionUtils.isNotEmpty(needAddRemarkIds)) {
                List<WeworkChatRoomRemarkRelation> remarkRelations = buildRemarkRelations(weworkRoomId, needAddRemarkIds, userInfo);
                weworkChatRoomRemarkRelationMapper.batchInsert(remarkRelations);
            }
        }

    }

    /**
     * Each new remark starts with use count 1, is not deleted, and records the current user as
     * creator and updater. Each row calls new Date() separately, so create and update times can
     * differ by a few milliseconds.
     */
    private List<WeworkChatRoomRemark> buildRemarks(Set<String> names, CurrentUserInfo userInfo) {
        List<WeworkChatRoomRemark> remarks = Lists.newArrayListWithCapacity(names.size());
        for (String name : names) {
            WeworkChatRoomRemark weworkChatRoomRemark = new WeworkChatRoomRemark();
            remarks.add(weworkChatRoomRemark);
            weworkChatRoomRemark.setBizId(userInfo.getBizId());
            weworkChatRoomRemark.setCorpId(userInfo.getCorpId());
            weworkChatRoomRemark.setName(name);
            weworkChatRoomRemark.setUseCount(NumberUtils.LONG_ONE);
            weworkChatRoomRemark.setCreateBy(userInfo.getId());
            weworkChatRoomRemark.setUpdateBy(userInfo.getId());
            weworkChatRoomRemark.setCreateTime(new Date());
            weworkChatRoomRemark.setUpdateTime(new Date());
            weworkChatRoomRemark.setIsDeleted(NumberUtils.INTEGER_ZERO);
        }
        return remarks;
    }

    /**
     * All link rows share one timestamp and one user id, read once before the loop.
     */
    private List<WeworkChatRoomRemarkRelation> buildRemarkRelations(String weworkRoomId, Set<Long> remarkIds, CurrentUserInfo userInfo) {
        Date currentDate = new Date();
        Long userId = userInfo.getId();
        List<WeworkChatRoomRemarkRelation> remarkRelations = Lists.newArrayListWithCapacity(remarkIds.size());
        for (Long remarkId : remarkIds) {
            WeworkChatRoomRemarkRelation remarkRelation = new WeworkChatRoomRemarkRelation();
            remarkRelations.add(remarkRelation);
            remarkRelation.setBizId(userInfo.getBizId());
            remarkRelation.setCorpId(userInfo.getCorpId());
            remarkRelation.setWeworkRoomId(weworkRoomId);
            remarkRelation.setChatRoomRemarkId(remarkId);
            remarkRelation.setCreateBy(userId);
            remarkRelation.setUpdateBy(userId);
            remarkRelation.setCreateTime(currentDate);
            remarkRelation.setUpdateTime(currentDate);
            remarkRelation.setIsDeleted(NumberUtils.INTEGER_ZERO);
        }
        return remarkRelations;
    }
    
    /**
     * Builds value/label options from roomList, with value set to the room id and label to the
     * name. The results therefore follow the same manager scope and filters. Only the name and
     * page are set on the request, and the total count is written back into pageDto.
     */
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query room list, bizId={}, userId={}, query={}, pageDto={}", bizId, userId, query, pageDto);
        // A missing user id fails with IllegalArgumentException before roomList is called.
        Preconditions.checkArgument(userId != null, "用户未登录");
        List<BDataValueDto> result = Lists.newArrayList();
        QueryChatRoomListReq params = new QueryChatRoomListReq();
        params.setName(query);
        params.setPageDto(pageDto);
        List<ChatRoomRespDto> list = roomList(params);
        if(CollectionUtils.isNotEmpty(list)){
            for(ChatRoomRespDto it : list){
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getWeworkRoomId());
                dto.setLabel(it.getName());
                result.add(dto);
            }
        }
        return result;
    }
    
    /**
     * Resolves a comma-separated list of room ids to value/label pairs, scoped by the current corp
     * and biz ids through selectRoomList rather than by manager scope.
     */
    public List<BDataValueDto> getBDataValues(String values) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        String corpId = LoginUtils.getCurrentUserCorpId();
        log.info("query room list, bizId={}, userId={}, values={}", bizId, userId, values);
        Preconditions.checkArgument(userId != null, "用户未登录");
        List<BDataValueDto> result = Lists.newArrayList();
        
        // StringUtils.split treats adjacent commas as one separator. For example, "r1, r2,,r1"
        // yields "r1", " r2" and "r1". After trimming and deduplication below these become {r1,
        // r2}.
        String[] args = StringUtils.split(values, ",");
        Set<String> roomIds = Sets.newHashSet();
        for(String it : args){
            if(StringUtils.isNotBlank(it)){
                roomIds.add(it.trim());
            }
        }
        
        // Ids with no matching room are simply absent from the result, and the output order
        // follows the mapper's results, not the input string.
        if(CollectionUtils.isNotEmpty(roomIds)){
            List<WeworkChatRoom> list = selectRoomList(corpId, bizId, roomIds);
            for(WeworkChatRoom it : list){
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getWeworkRoomId());
                dto.setLabel(it.getName());
                result.add(dto);
            }
        }
        return result;
    }

}
