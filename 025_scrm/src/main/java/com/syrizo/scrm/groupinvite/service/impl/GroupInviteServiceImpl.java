/*
 * Serves the read-only screens for group-invite tasks: a paged task list, one task's detail, a
 * paged per-contact invite list and a paged per-sender send list. Each method first checks the
 * logged-in user. The three single-task methods then load the task by its public number and reject
 * it if it is soft-deleted or its creator is outside the caller's managed users. Paged methods
 * count first, write the total into the caller's PageDto and fetch rows only when the count is
 * positive. Names, counts and statuses are then batch-loaded into maps keyed by id and joined in
 * memory, and the private calc helper gives list and detail the same per-sender sent/unsent
 * figures.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.enums.GroupInviteJoinStatus;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.SendStatus;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteContactDetailDto;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteContactQuery;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteTaskQuery;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteUserDto;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteUserQuery;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteUserTaskDto;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteRoom;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteContactDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteRoomMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteUserDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupinvite.dto.GroupInviteContentDto;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteInviteDetailReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteListReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteSendDetailReq;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteDetailResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteInviteDetailResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteListResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteRoomResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteSendDetailResp;
import com.syrizo.scrm.groupinvite.service.GroupInviteService;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.system.service.UserService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupInviteServiceImpl implements GroupInviteService {
    private static final Logger log = LoggerFactory.getLogger(GroupInviteServiceImpl.class);
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private GroupInviteTaskMapper groupInviteTaskMapper;
    @Autowired
    private GroupInviteRoomMapper groupInviteRoomMapper;
    @Autowired
    private GroupInviteUserDetailMapper groupInviteUserDetailMapper;
    @Autowired
    private GroupInviteContactDetailMapper groupInviteContactDetailMapper;
    @Autowired
    private MessageGroupSendDetailMapper messageGroupSendDetailMapper;
    /**
     * Supplies the set of creator user ids the caller may see: list passes it into the query as a
     * filter, while the detail methods use it to reject a task whose creator is not in it.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private UserService userService;

    @Override
    public List<GroupInviteListResp> list(GroupInviteListReq params) {
        log.info("query group invite list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        validateLoginUser();
        
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        GroupInviteTaskQuery query = new GroupInviteTaskQuery();
        query.setBizId(bizId);
        query.setCorpId(corpId);
        // The list is narrowed to tasks created by managed users rather than rejected outright, so
        // a caller with no managed users gets whatever the mapper returns for that filter.
        query.setManageUserIds(userRoleCommonService.getManageUserIds());
        query.setQuery(params.getQuery());
        query.setStartTime(params.getStartTime());
        query.setEndTime(params.getEndTime());
        query.setCreateBy(params.getCreateBy());
        query.setPageDto(params.getPageDto());
        // The total is counted before any rows are read, and written into the request's PageDto so
        // the caller sees it even when the result is empty.
        int count = groupInviteTaskMapper.queryCount(query);
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            pageDto.setCount(count);
        }
        // A zero count skips the row query entirely; the empty list returned is immutable.
        if (count <= 0) {
            return Collections.emptyList();
        }
        List<GroupInviteTask> list = groupInviteTaskMapper.queryList(query);
        // The count can be positive while the requested page lies past the end, in which case no
        // rows come back and curPageCount is left untouched.
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (pageDto != null) {
            pageDto.setCurPageCount(list.size());
        }
        // Internal primary keys drive all batch lookups below, while the response exposes the
        // task's public number instead.
        List<Long> ids = list.stream().map(it -> it.getId()).collect(Collectors.toList());
        Set<Long> userIds = list.stream().map(it -> it.getCreateBy()).collect(Collectors.toSet());
        Map<Long, String> userNameMap = userService.getUserIdAndNameByUserIds(userIds);

        // 查询群发的群聊
        List<GroupInviteRoom> roomList = groupInviteRoomMapper.queryByTaskIds(ids);
        // Groups room ids per task in the order the mapper returned them, so each task's room
        // names come out in that order.
        Map<Long, List<String>> taskRoomMap = roomList.stream()
                .collect(Collectors.groupingBy(it -> it.getTaskId(),
                        Collectors.mapping(it -> it.getWeworkRoomId(), Collectors.toList())));
        Set<String> weworkRoomIds = roomList.stream().map(it -> it.getWeworkRoomId()).collect(Collectors.toSet());
        // One query resolves names for every room on the page instead of one query per task.
        Map<String, String> roomNameMap = weworkChatRoomMapper.queryNameMap(corpId, weworkRoomIds);

        // 入群成功人数
        Map<Long, Integer> joinCountMap = groupInviteContactDetailMapper.getJoinCountByTaskIds(ids);

        // 实际发送数量
        Map<Long, Integer> sendCountMap = groupInviteContactDetailMapper.getSendCountByTaskIds(ids);

        // 业务员信息
        List<GroupInviteUserTaskDto> userDetailList = groupInviteUserDetailMapper.queryByTaskIds(ids);
        // Sender rows are grouped per task so calc can run once per task over only that task's
        // rows.
        Map<Long, List<GroupInviteUserTaskDto>> taskUserDetailMap =
                userDetailList.stream().collect(Collectors.groupingBy(it -> it.getTaskId()));
        Set<String> weworkUserNums = userDetailList.stream().map(it -> it.getWeworkUserNum()).collect(Collectors.toSet());
        // Names for every sender on the page are fetched together; a number with no name is simply
        // missing from the map.
        Map<String, String> numNameMap = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, weworkUserNums);

        List<GroupInviteListResp> results = Lists.newArrayListWithCapacity(list.size());
        for (GroupInviteTask it : list) {
            GroupInviteListResp dto = new GroupInviteListResp();
            results.add(dto);

            dto.setId(it.getNum());
            dto.setName(it.getName());

            List<GroupInviteUserTaskDto> detailList = taskUserDetailMap.get(it.getId());
            // A task with no sender rows still goes through calc with an empty list, which yields
            // zero unsent senders and no names.
            if (detailList == null) {
                detailList = Collections.emptyList();
            }
            Calc tmp = calc(detailList);
            // Counts distinct senders that have at least one row not ALREADY_SEND, not unsent
            // rows; two unsent rows for one sender count once.
            dto.setNoSendCount(tmp.noSendNums.size());
            // Senders without a resolved name are dropped, so this list can be shorter than the
            // number of distinct senders.
            List<String> weworkUserNames = tmp.allNums.stream()
                    .filter(numNameMap::containsKey)
                    .map(numNameMap::get).collect(Collectors.toList());
            dto.setWeworkUserList(weworkUserNames);

            List<String> roomIds = taskRoomMap.get(it.getId());
            // A task with no invite rooms leaves weworkRoomList unset rather than empty.
            if (roomIds != null) {
                List<String> weworkRoomNames = roomIds.stream()
                        .filter(roomNameMap::containsKey)
                        .map(roomNameMap::get)
                        .collect(Collectors.toList());
                dto.setWeworkRoomList(weworkRoomNames);
            }

            dto.setPlanCount(it.getPlanCount());
            dto.setSendCount(sendCountMap.getOrDefault(it.getId(), 0));
            dto.setJoinCount(joinCountMap.getOrDefault(it.getId(), 0));
            dto.setCreateTime(it.getCreateTime());
            // Stays null when the creator id has no entry in the user name map.
            dto.setCreatorName(userNameMap.get(it.getCreateBy()));
        }
        return results;
    }

    @Override
    public GroupInviteDetailResp detail(StrIdDto params) {
        log.info("query group invite detail, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        // Argument checks run before the login check, so a malformed request fails with these
        // messages even for an anonymous caller.
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "ID为空");

        validateLoginUser();
        String corpId = LoginUtils.getCurrentUserCorpId();
        // Looks up by the public task number; a soft-deleted task is treated the same as a missing
        // one.
        GroupInviteTask groupInviteTask = groupInviteTaskMapper.getByNum(params.getId());
        Preconditions.checkArgument(groupInviteTask != null
                && groupInviteTask.getIsDeleted() == 0, "该任务不存在或已删除");

        // 判断用户权限
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // An empty or null managed-user set denies access to every task.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageUserIds)
                && manageUserIds.contains(groupInviteTask.getCreateBy()), "无权访问该资源");

        Long taskId = groupInviteTask.getId();
        int sendCount = groupInviteContactDetailMapper.getSendCountByTaskId(taskId);
        int joinCount = groupInviteContactDetailMapper.getJoinCountByTaskId(taskId);
        GroupInviteDetailResp result = new GroupInviteDetailResp();
        result.setName(groupInviteTask.getName());
        result.setPlanCount(groupInviteTask.getPlanCount());
        result.setSendCount(sendCount);
        result.setJoinCount(joinCount);
        // A content JSON that fails to parse is only logged; context stays null and the rest of
        // the detail is still returned.
        try {
            GroupInviteContentDto context = JacksonUtil.str2Obj(groupInviteTask.getContentJson(), GroupInviteContentDto.class);
            result.setContext(context);
        } catch (IOException e) {
            log.error("解析json失败, json={}", groupInviteTask.getContentJson(), e);
        }
        List<GroupInviteUserTaskDto> userDetailList = groupInviteUserDetailMapper.queryByTaskId(taskId);
        Calc tmp = calc(userDetailList);
        // Senders who finished all their rows: for example allNums [a, b, c] with a having one
        // unsent row gives noSendNums [a] and 3 - 1 = 2.
        result.setWeworkUserSendCount(tmp.allNums.size() - tmp.noSendNums.size());

        Map<String, String> numNameMap = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, tmp.allNums);
        // Unlike the list view, every distinct sender is kept here, with a null name when none was
        // found.
        List<StrIdAndNameDto> weworkUserList = tmp.allNums.stream().map(it -> {
            StrIdAndNameDto dto = new StrIdAndNameDto();
            dto.setId(it);
            dto.setName(numNameMap.get(it));
            return dto;
        }).collect(Collectors.toList());
        result.setWeworkUserList(weworkUserList);
        // 群信息
        List<GroupInviteRoom> inviteRoomList = groupInviteRoomMapper.queryByTaskId(taskId);
        List<String> weworkRoomIds = inviteRoomList.stream().map(it -> it.getWeworkRoomId()).collect(Collectors.toList());
        List<WeworkChatRoom> weworkRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, weworkRoomIds);
        // Collectors.toMap throws IllegalStateException if the batch query returns the same room
        // id twice.
        Map<String, WeworkChatRoom> weworkRoomMap = weworkRoomList.stream()
                .collect(Collectors.toMap(it -> it.getWeworkRoomId(), it -> it));
        // A room owner may be either a staff user or an external contact, so both name tables are
        // queried with the same owner set.
        Set<String> owners = weworkRoomList.stream().map(it -> it.getOwner()).collect(Collectors.toSet());
        Map<String, String> ownerUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, owners);
        Map<String, String> ownerContactNameMap = weworkContactMapper.queryContactNameMap(corpId, owners);
        Map<String, Integer> memberCountMap = weworkChatRoomRelationMapper.getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, weworkRoomIds);

        List<GroupInviteRoomResp> roomRespList = Lists.newArrayList();
        for (GroupInviteRoom room : inviteRoomList) {
            GroupInviteRoomResp dto = new GroupInviteRoomResp();
            roomRespList.add(dto);
            String weworkRoomId = room.getWeworkRoomId();
            dto.setId(weworkRoomId);
            dto.setQrcode(room.getQrcode());
            WeworkChatRoom weworkChatRoom = weworkRoomMap.get(weworkRoomId);
            // A room no longer found in the chat-room table keeps its id and qrcode but gets no
            // name or owner.
            if (weworkChatRoom != null) {
                dto.setName(weworkChatRoom.getName());
                String owner = weworkChatRoom.getOwner();
                // Owner name precedence is staff user name, then contact name, then the raw owner
                // id as a last resort.
                if (ownerUserNameMap.containsKey(owner)) {
                   dto.setOwner(ownerUserNameMap.get(owner)); 
                } else if (ownerContactNameMap.containsKey(owner)) {
                    dto.setOwner(ownerContactNameMap.get(owner));
                } else {
                    dto.setOwner(owner);
                }
            }

            // Rooms with no relation rows report 0 members.
            Integer memberCount = memberCountMap.getOrDefault(weworkRoomId, 0);
            dto.setMemberCount(memberCount);
        }
        result.setWeworkRoomList(roomRespList);
        return result;
    }

    /**
     * Gives, in first-seen order, the distinct weworkUserNum values and those with any row not
     * ALREADY_SEND. The first pass fills exists and allNums; the second removes a number from
     * exists on its first unsent row, so each is added to noSend once. Example: rows (a, sent),
     * (b, pending), (a, failed), (b, failed) give allNums [a, b] and noSend [b, a]; b's second
     * unsent row is skipped because b was already removed. After the call exists no longer holds
     * every number.
     */
    private Calc calc(List<GroupInviteUserTaskDto> list) {
        Set<String> exists = Sets.newHashSet();
        List<String> allNums = Lists.newArrayList();
        for (GroupInviteUserTaskDto it : list) {
            if (exists.contains(it.getWeworkUserNum())) {
                continue;
            }
            exists.add(it.getWeworkUserNum());
            allNums.add(it.getWeworkUserNum());
        }
        List<String> noSend = Lists.newArrayList();
        for (GroupInviteUserTaskDto it : list) {
            if (it.getSendStatus() != SendStatus.ALREADY_SEND.getValue() && exists.contains(it.getWeworkUserNum())) {
                exists.remove(it.getWeworkUserNum());
                noSend.add(it.getWeworkUserNum());
            }
        }
        Calc ret = new Calc();
        ret.allNums = allNums;
        ret.noSendNums = noSend;
        return ret;
    }

    /**
     * Plain holder for calc's two lists; the callers read its fields directly.
     */
    private class Calc {
        List<String> allNums;
        List<String> noSendNums;
    }

    @Override
    public List<GroupInviteInviteDetailResp> inviteDetail(GroupInviteInviteDetailReq params) {
        log.info("query invite detail, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "ID为空");

        validateLoginUser();

        GroupInviteTask groupInviteTask = groupInviteTaskMapper.getByNum(params.getId());
        Preconditions.checkArgument(groupInviteTask != null
                && groupInviteTask.getIsDeleted() == 0, "该任务不存在或已删除");

        // 判断用户权限
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageUserIds)
                && manageUserIds.contains(groupInviteTask.getCreateBy()), "无权访问该资源");

        GroupInviteContactQuery query = new GroupInviteContactQuery();
        query.setTaskId(groupInviteTask.getId());
        query.setQuery(params.getQuery());
        query.setWeworkUserNum(params.getWeworkUserNum());
        query.setWeworkRoomId(params.getWeworkRoomId());
        query.setTaskType(params.getTaskType());
        query.setPageDto(params.getPageDto());
        // A null status means no status filter. The request status names a group: TO_BE_SEND also
        // matches SENDING, and SEND_FAIL also matches ALREADY_EXPIRE. ALREADY_SEND matches itself
        // only, and any other known status, such as SENDING sent directly, is rejected by the
        // default branch.
        if (params.getSendStatus() != null) {
            SendStatus sendStatus = SendStatus.getType(params.getSendStatus());
            Preconditions.checkArgument(sendStatus != null, "不合法的发送状态");
            switch (sendStatus) {
                case TO_BE_SEND:
                    query.setSendStatuses(Lists.newArrayList(SendStatus.TO_BE_SEND.getValue(), SendStatus.SENDING.getValue()));
                    break;
                case ALREADY_SEND:
                    query.setSendStatuses(Collections.singletonList(SendStatus.ALREADY_SEND.getValue()));
                    break;
                case SEND_FAIL:
                    query.setSendStatuses(Lists.newArrayList(SendStatus.ALREADY_EXPIRE.getValue(), SendStatus.SEND_FAIL.getValue()));
                    break;
                default:
                    throw new IllegalArgumentException("不合法的发送状态");
            }
        }
        // Same count-then-fetch paging as list, with the total written into the request's PageDto.
        int count = groupInviteContactDetailMapper.queryCount(query);
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            pageDto.setCount(count);
        }
        if (count <= 0) {
            return Collections.emptyList();
        }
        List<GroupInviteContactDetailDto> list = groupInviteContactDetailMapper.queryList(query);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (pageDto != null) {
            pageDto.setCurPageCount(list.size());
        }
        // Read only after paging succeeds; validateLoginUser has already ensured it is not blank.
        String corpId = LoginUtils.getCurrentUserCorpId();
        Set<String> weworkRoomIds = list.stream().map(it -> it.getWeworkRoomId()).collect(Collectors.toSet());
        Map<String, String> nameMap = weworkChatRoomMapper.queryNameMap(corpId, weworkRoomIds);

        List<GroupInviteInviteDetailResp> results = Lists.newArrayListWithCapacity(list.size());

        // 查询客户编号
        Set<String> contactIds = list.stream().map(it -> it.getContactId()).collect(Collectors.toSet());
        // Stays null when there are no contact ids, which the per-row check below guards against.
        Map<String, String> contactMap = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            contactMap = weworkContactMapper.queryContactCustomerNum(corpId, contactIds);
        }

        for (GroupInviteContactDetailDto it : list) {
            GroupInviteInviteDetailResp dto = new GroupInviteInviteDetailResp();
            results.add(dto);
            dto.setId(it.getId());
            dto.setContactId(it.getContactId());
            dto.setContactName(it.getContactName());
            dto.setContactAvatar(it.getContactAvatar());
            dto.setContactCorpName(it.getContactCorpName());
            dto.setContactRemarkName(it.getContactRemarkName());
            dto.setWeworkUserName(it.getWeworkUserName());
            dto.setWeworkRoomName(nameMap.get(it.getWeworkRoomId()));
            // The customer number on the detail row is kept unless the contact table has an entry
            // for that contact, which then replaces it.
            dto.setCustomerNum(it.getCustomerNum());
            if (contactMap != null && contactMap.containsKey(it.getContactId())) {
                String customerNum = contactMap.get(it.getContactId());
                dto.setCustomerNum(customerNum);
            }
            GroupSendTaskType taskType = GroupSendTaskType.getType(it.getTaskType());
            // An unknown task type is still returned, as an EnumDto carrying the raw value and an
            // empty label.
            if (taskType != null) {
                dto.setSendTypeEnum(EnumDto.from(taskType));
            } else {
                dto.setSendTypeEnum(new EnumDto(it.getTaskType(), ""));
            }
            SendStatus sendStatus = SendStatus.getType(it.getSendStatus());
            if (sendStatus != null) {
                // Display status uses the same grouping as the filter above, so a row shown as
                // TO_BE_SEND or SEND_FAIL matches the filter that returned it; a known status
                // outside these cases leaves sendStatusEnum unset.
                switch (sendStatus) {
                    case TO_BE_SEND:
                    case SENDING:
                        dto.setSendStatusEnum(EnumDto.from(SendStatus.TO_BE_SEND));
                        break;
                    case ALREADY_SEND:
                        dto.setSendStatusEnum(EnumDto.from(SendStatus.ALREADY_SEND));
                        break;
                    case SEND_FAIL:
                    case ALREADY_EXPIRE:
                        dto.setSendStatusEnum(EnumDto.from(SendStatus.SEND_FAIL));
                        break;
                    default:
                        break;
                }
            } else {
                dto.setSendStatusEnum(new EnumDto(it.getSendStatus(), ""));
            }
            GroupInviteJoinStatus joinStatus = GroupInviteJoinStatus.get(it.getJoinStatus());
            // Unknown join status values fall back to the raw value with an empty label, as with
            // task type.
            if (joinStatus != null) {
                dto.setJoinStatusEnum(EnumDto.from(joinStatus));
            } else {
                dto.setJoinStatusEnum(new EnumDto(it.getJoinStatus(), ""));
            }
        }
        return results;
    }

    @Override
    public List<GroupInviteSendDetailResp> sendDetail(GroupInviteSendDetailReq params) {
        log.info("query send detail, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "ID为空");
        validateLoginUser();
        GroupInviteTask groupInviteTask = groupInviteTaskMapper.getByNum(params.getId());
        Preconditions.checkArgument(groupInviteTask != null
                && groupInviteTask.getIsDeleted() == 0, "该任务不存在或已删除");

        // 判断用户权限
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageUserIds)
                && manageUserIds.contains(groupInviteTask.getCreateBy()), "无权访问该资源");

        // The send list is filtered by task, optional name and optional room, with the same
        // count-then-fetch paging as the other lists.
        GroupInviteUserQuery query = new GroupInviteUserQuery();
        query.setTaskId(groupInviteTask.getId());
        query.setName(params.getName());
        query.setWeworkRoomId(params.getWeworkRoomId());
        query.setPageDto(params.getPageDto());
        int count = groupInviteUserDetailMapper.queryCount(query);
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            pageDto.setCount(count);
        }
        if (count <= 0) {
            return Collections.emptyList();
        }
        List<GroupInviteUserDto> list = groupInviteUserDetailMapper.queryList(query);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (pageDto != null) {
            pageDto.setCurPageCount(list.size());
        }
        // 入群成功人数
        List<Long> msgIds = list.stream().map(it -> it.getMsgId()).collect(Collectors.toList());
        Map<Long, Integer> joinCountMap = groupInviteContactDetailMapper.getJoinCountByMsgIds(msgIds);

        // The message ids are passed as the task ids of the message send-detail table, with both
        // extra filters null; toMap throws if two status rows share an id.
        List<Id2StatusCount> id2StatusCounts = messageGroupSendDetailMapper.queryStatusByTaskIds(msgIds, null, null);
        Map<Long, MsgGroupSendTaskProcessRespDto> taskId2Dto = id2StatusCounts.stream()
                .collect(Collectors.toMap(Id2StatusCount::getId, it -> MsgGroupSendTaskProcessRespDto.buildFromId2StatusCount(it)));

        List<GroupInviteSendDetailResp> results = Lists.newArrayListWithCapacity(list.size());
        for (GroupInviteUserDto it : list) {
            GroupInviteSendDetailResp dto = new GroupInviteSendDetailResp();
            results.add(dto);
            dto.setId(it.getId());
            dto.setWeworkUserId(it.getWeworkUserNum());
            dto.setWeworkUserName(it.getWeworkUserName());
            dto.setWeworkUserAvatar(it.getWeworkUserAvatar());
            dto.setIsAgentAuth(it.getIsAgentAuth());
            dto.setWeworkRoomId(it.getWeworkRoomId());
            dto.setWeworkRoomName(it.getWeworkRoomName());
            dto.setJoinCount(joinCountMap.getOrDefault(it.getMsgId(), 0));
            SendStatus sendStatus = SendStatus.getType(it.getSendStatus());
            if (sendStatus != null) {
                // Unlike inviteDetail, the status is shown as stored, without folding SENDING or
                // ALREADY_EXPIRE into groups.
                dto.setSendStatusEnum(EnumDto.from(sendStatus));
            } else {
                dto.setSendStatusEnum(new EnumDto(it.getSendStatus(), ""));
            }
            // Stays null for a message with no status rows.
            dto.setProcessDto(taskId2Dto.get(it.getMsgId()));
        }
        return results;
    }

    /**
     * Throws IllegalArgumentException unless a user is logged in with a non-null id and business
     * id and a non-blank corp id, so callers can read those fields afterwards without null checks.
     */
    private void validateLoginUser() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Long operatorId = currentUser.getId();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        Preconditions.checkArgument(operatorId != null, "用户ID为空");
        Preconditions.checkArgument(bizId != null, "商户ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "企业ID为空");
    }
}
