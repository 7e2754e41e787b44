/*
 * Plans and launches a task that invites customers into chosen group chats by having staff members
 * send them each group's QR code. check previews a run without writing to the database: it totals
 * free seats in the chosen rooms and counts matched customers. When filtering is on, it parks
 * those the room relation mapper reports as already in a chosen room in a Redis list, which
 * filterList pages through and clearFilterCache drops. add repeats the search and drops those
 * customers, stretches room limits when seats run short, saves the task and splits the work into
 * member and customer rows. It then asks the group-send service for one send task per member row
 * and only afterwards batch-inserts the rows with the returned ids. Both paths take the corp and
 * merchant ids from the logged-in user, not from the request.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.AttachmentDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.jsmsg.FileDto;
import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;
import com.syrizo.scrm.common.dto.jsmsg.MiniProgramDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.GroupSendFkType;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.ReceiveType;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteContactDetail;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteRoom;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteUserDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteContactDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteRoomMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteUserDetailMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.groupinvite.dto.GroupInviteContentDto;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteAddReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteFilterListReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteRoomDto;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteCheckResp;
import com.syrizo.scrm.groupinvite.dto.resp.GroupInviteContactDto;
import com.syrizo.scrm.groupinvite.service.GroupInviteCreateService;
import com.syrizo.scrm.groupsend.dto.WeworkUserSendTargetPair;
import com.syrizo.scrm.groupsend.dto.request.AddOrModInnerGroupSendReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.GroupSendWrapService;
import com.syrizo.scrm.groupsend.service.MultiSelectService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupInviteCreateServiceImpl implements GroupInviteCreateService {

    private static final Logger logger = LoggerFactory.getLogger(GroupInviteCreateServiceImpl.class);

    /**
     * Creates the send tasks in the private create; the id it returns becomes the msgId of each
     * member row and its customer rows.
     */
    @Autowired
    private GroupSendWrapService groupSendWrapService;

    /**
     * Seat cap per room, 200 unless configured. A room must have fewer members than this to be
     * chosen, and its free seats are this cap minus its current member count.
     */
    @Value("${group.invite.maxRoomMemberCount:200}")
    private Integer maxRoomMemberCount;

    /**
     * Days from task creation to the task deadline, 7 by default. The same deadline is passed to
     * every send task.
     */
    @Value("${group.invite.deadline:7}")
    private Integer groupInviteDeadline;

    /**
     * Minutes a cached filter list lives, 30 by default. saveFilterList sets it and each
     * filterList read renews it.
     */
    @Value("${group.invite.filterCacheExpire:30}")
    private Long expireMinutes;

    /**
     * Put in front of every filter cache key; the client only ever holds the UUID token, and
     * cacheKey rebuilds the full key from it.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    /**
     * Holds each filter list as a Redis list of JSON strings, one filtered customer per element.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Supplies the task number that add returns to the caller.
     */
    @Autowired
    private IdGen idGen;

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
    private MultiSelectService multiSelectService;

    /**
     * This service's own bean. add calls create through it rather than on this, so the call passes
     * through Spring's proxy and create's transaction setting is honoured.
     */
    @Autowired
    private GroupInviteCreateService groupInviteCreateService;

    /**
     * 校验登录用户
     */
    private void validateLoginUser() {
        // Each failed check throws IllegalArgumentException with the given message, stopping the
        // caller before any search, cache or database work.
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        Long userId = user.getId();
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Preconditions.checkArgument(userId != null, "用户ID为空");
        Preconditions.checkArgument(bizId != null, "商户ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "企业ID为空");
    }

    /**
     * Runs the same room and contact lookup as add and returns planned, free-seat and filtered
     * counts. Its only side effect is the Redis filter list, written when some customer was
     * filtered.
     */
    @Override
    public GroupInviteCheckResp check(GroupInviteAddReq params) {
        logger.info("check group invite, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(params.getGroupsendContact() != null, "选择发送客户的条件为空");

        // 校验群
        Set<String> existRoomIds = new HashSet<>();
        // The room list must be non-empty, each room needs an id and a QR code, and no id may
        // repeat. The set catches repeats, so [r1, r2, r1] fails on the third entry.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(params.getWeworkRoomList()), "没有选择群");
        for (GroupInviteRoomDto it : params.getWeworkRoomList()) {
            Preconditions.checkArgument(StringUtils.isNotBlank(it.getId()), "所选群ID为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(it.getQrcode()), "未设置群二维码");
            Preconditions.checkArgument(!existRoomIds.contains(it.getId()), "所选群不可重复");
            existRoomIds.add(it.getId());
        }

        Preconditions.checkArgument(params.getContactFilter() != null, "过滤客户参数不能为空");
        // Only 0, no filtering, and 1, drop customers already in a chosen room, are accepted.
        Preconditions.checkArgument(params.getContactFilter()==0 || params.getContactFilter()==1, "过滤客户参数不合法");

        // 校验用户
        validateLoginUser();

        // 用户信息
        String corpId = LoginUtils.getCurrentUserCorpId();
        Long bizId = LoginUtils.getCurrentUserBizId();

        List<String> roomIds = params.getWeworkRoomList().stream().map(GroupInviteRoomDto::getId).collect(Collectors.toList());
        // Throws if a room is unknown or full; otherwise maps each room to its free seats.
        // roomCount is their sum, e.g. rooms with 185 and 150 members under the 200 cap give 15 +
        // 50 = 65.
        Map<String, Integer> memberLimitMap = getMemberLimitMap(corpId, roomIds);
        int roomCount = memberLimitMap.values().stream().mapToInt(Integer::intValue).sum();

        GroupInviteCheckResp resp = new GroupInviteCheckResp();
        // Counts start at zero, so an empty search still returns the room capacity with planCount
        // 0 and no cache key.
        resp.setPlanCount(0);
        resp.setRoomCount(roomCount);
        resp.setFilterCount(0);

        // 检索客户
        params.getGroupsendContact().setCorpId(corpId);
        params.getGroupsendContact().setBizId(bizId);
        MultiSearchContactResp selected = multiSelectService.multiSearchContact(params.getGroupsendContact(), true);
        if (selected == null || CollectionUtils.isEmpty(selected.getList())) {
            return resp;
        }

        List<SelectedContact2WeworkUserDto> list = selected.getList();
        int totalCount = list.size();
        // Stays empty when filtering is off or the mapper returns no members, in which case
        // saveFilterList returns a null key.
        List<GroupInviteContactDto> filterList = Collections.emptyList();
        if (params.getContactFilter() == 1) {
            // 查询已在群内客户
            Set<String> externalUserIds = weworkChatRoomRelationMapper.selectMemberIdsByCorpIdAndRoomIds(corpId, roomIds);
            if (CollectionUtils.isNotEmpty(externalUserIds)) {
                // 过滤掉已拉群的客户
                filterList = list.stream()
                        .filter(it -> externalUserIds.contains(it.getContactId()))
                        .map(this::apply)
                        .collect(Collectors.toList());
            }
        }

        // 把过滤掉的客户保存到缓存中, 返回缓存的key
        String filterCacheKey = saveFilterList(filterList);
        int filterCount = filterList.size();
        // Example: 120 matched entries with 20 already in a room give planCount 100 and
        // filterCount 20. planCount may exceed roomCount; add handles that by scaling limits.
        resp.setPlanCount(totalCount - filterCount);
        resp.setFilterCount(filterCount);
        resp.setFilterCacheKey(filterCacheKey);
        return resp;
    }

    /**
     * Keeps only the contact side of a search entry for display; the member number is not cached.
     */
    private GroupInviteContactDto apply(SelectedContact2WeworkUserDto it) {
        GroupInviteContactDto dto = new GroupInviteContactDto();
        dto.setId(it.getContactId());
        dto.setName(it.getContactName());
        dto.setAvatar(it.getContactAvatar());
        dto.setCorpName(it.getContactCorpName());
        return dto;
    }

    /**
     * 生成缓存的key
     * @param id
     * @return
     */
    private String cacheKey(String id) {
        // The full key is the configured prefix, then gi:filter:, then the token, rebuilt the same
        // way by filterList and clearFilterCache.
        return redisPrefix + "gi:filter:" + id;
    }
    /**
     * 把过滤掉的客户保存到缓存中, 返回缓存的key
     * @param list
     * @return
     */
    private String saveFilterList(List<GroupInviteContactDto> list) {
        // When nothing was filtered there is no Redis write and the response carries a null key.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // A fresh random token per check call, so each preview gets its own list and repeated
        // checks never append to an earlier one.
        String filterCacheKey = UUID.randomUUID().toString();
        List<String> values = list.stream().map(JacksonUtil::obj2Str).collect(Collectors.toList());
        String key = cacheKey(filterCacheKey);
        ListOperations<String, String> ops = redisTemplate.opsForList();
        // rightPushAll keeps the filtered order, so pages read later come back in the order check
        // produced them.
        ops.rightPushAll(key, values);
        // The TTL is set after the push. The list disappears expireMinutes after the last save or
        // read unless cleared first.
        redisTemplate.expire(key, expireMinutes, TimeUnit.MINUTES);
        return filterCacheKey;
    }

    /**
     * Pages through a list written by check. An unknown, expired or cleared token gives an empty
     * list and a zero count rather than an error.
     */
    @Override
    public List<GroupInviteContactDto> filterList(GroupInviteFilterListReq params) {
        logger.info("queru group invite filter list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(params.getFilterCacheKey()!=null, "缓存参数为空");

        // 校验用户
        validateLoginUser();

        // Defaults of 0 and -1 make Redis LRANGE return the whole list when no page is given.
        int start = 0;
        int end = -1;
        PageDto pageDto = params.getPageDto();
        if (pageDto != null) {
            start = pageDto.getOffset();
            // LRANGE ends are inclusive, hence the -1: offset 20 with page size 10 reads elements
            // 20 through 29.
            end = start + pageDto.getPageSize() - 1;
        }
        String key = cacheKey(params.getFilterCacheKey());

        if ( Boolean.FALSE.equals(redisTemplate.hasKey(key)) ) {
            logger.info("缓存不存在, key={}", key);
            if (pageDto != null) {
                // The total is zeroed so the client sees an empty result set, not a stale count.
                pageDto.setCount(0);
            }
            return Collections.emptyList();
        }

        ListOperations<String, String> ops = redisTemplate.opsForList();
        List<String> values = ops.range(key, start, end);
        // size is the whole list length, used as the total, while values holds only this page.
        // Each read also renews the TTL, so the list stays alive while someone keeps paging.
        Long size = ops.size(key);

        // 过期时间延长
        redisTemplate.expire(key, expireMinutes, TimeUnit.MINUTES);

        if (pageDto != null) {
            pageDto.setCount(size.intValue());
            pageDto.setCurPageCount(values.size());
        }

        List<GroupInviteContactDto> result = Lists.newArrayList();
        for (String value : values) {
            // An element that fails to parse is logged and added as null, so the result length
            // still matches curPageCount.
            GroupInviteContactDto dto = null;
            try {
                dto = JacksonUtil.str2Obj(value, GroupInviteContactDto.class);
            } catch (IOException e) {
                logger.error("解析json失败, value={}", value, e);
            }
            result.add(dto);
        }
        return result;
    }

    /**
     * Removes a filter list as soon as the user is done with it instead of waiting for the TTL; an
     * absent key is a no-op.
     */
    @Override
    public void clearFilterCache(GroupInviteFilterListReq params) {
        logger.info("queru group invite filter list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(params.getFilterCacheKey()!=null, "缓存参数为空");

        // 校验用户
        validateLoginUser();

        String key = cacheKey(params.getFilterCacheKey());
        if (Boolean.TRUE.equals(redisTemplate.hasKey(key))) {
            logger.info("清除缓存, key={}", key);
            redisTemplate.delete(key);
        }
    }

    /**
     * Runs in one transaction rolled back on any exception, so the task row saved by saveTask goes
     * away if a later step throws. Returns the task number from idGen, not the database id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String add(GroupInviteAddReq params) {
        logger.info("add group invite, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        Preconditions.checkArgument(params != null, "参数为空");
        params.validate();

        // 校验用户
        validateLoginUser();

        // 用户信息
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Long operatorId = user.getId();
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        // Room order is the request order, which assign also follows when filling rooms.
        List<String> roomIds = params.getWeworkRoomList().stream().map(GroupInviteRoomDto::getId).collect(Collectors.toList());
        // 获取\校验群容量
        Map<String, Integer> memberLimitMap = getMemberLimitMap(corpId, roomIds);
        int roomCount = memberLimitMap.values().stream().mapToInt(Integer::intValue).sum();

        // 检索客户
        params.getGroupsendContact().setCorpId(corpId);
        params.getGroupsendContact().setBizId(bizId);
        // The search runs again rather than reusing check's result, so the contact set can differ
        // from the preview if data changed in between.
        MultiSearchContactResp selected = multiSelectService.multiSearchContact(params.getGroupsendContact(), true);
        if (selected == null || CollectionUtils.isEmpty(selected.getList())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有要邀请的客户");
        }

        List<SelectedContact2WeworkUserDto> list = selected.getList();
        // The reverse of check's filter: entries whose contact id is already in a chosen room are
        // removed. If that leaves none, a BusinessException ends the call.
        if (params.getContactFilter() == 1) {
            // 查询已在群内客户
            Set<String> externalUserIds = weworkChatRoomRelationMapper.selectMemberIdsByCorpIdAndRoomIds(corpId, roomIds);
            if (CollectionUtils.isNotEmpty(externalUserIds)) {
                // 过滤掉已拉群的客户
                list = list.stream().filter(it -> !externalUserIds.contains(it.getContactId())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(list)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "所有客户都被过滤，没有要邀请的客户");
                }
            }
        }
        // planCount is the number of remaining search entries, each a contact paired with a member
        // number.
        int planCount = list.size();

        // 群总容量不够的话，平均分配
        if (planCount > roomCount) {
            // Only when entries outnumber free seats are the limits scaled up, so that assign can
            // place every entry; otherwise the real free-seat limits are kept.
            weightedAvg(roomIds, memberLimitMap, roomCount, planCount);
        }

        // 保存任务
        GroupInviteTask groupInviteTask = saveTask(bizId, corpId, operatorId, params, planCount);
        Long taskId = groupInviteTask.getId();

        // 构造群
        List<GroupInviteRoom> roomList = buildInviteRoom(bizId, corpId, operatorId, taskId, params.getWeworkRoomList(), memberLimitMap);

        // 分配任务给成员
        Pair<List<GroupInviteUserDetail>, List<GroupInviteContactDetail>> assignment = assign(taskId, bizId, corpId, operatorId, list, params.getWeworkRoomList(), memberLimitMap);
        List<GroupInviteUserDetail> userDetailList = assignment.getFirst();
        List<GroupInviteContactDetail> contactDetailList = assignment.getSecond();

        // 邀请入群
        groupInviteCreateService.create(groupInviteTask, params.getContext(), roomList, userDetailList, contactDetailList);

        // 批量插入群信息
        groupInviteRoomMapper.batchInsert(roomList);
        // 批量插入成员信息
        groupInviteUserDetailMapper.batchInsert(userDetailList);
        // 批量插入客户信息
        groupInviteContactDetailMapper.batchInsert(contactDetailList);
        return groupInviteTask.getNum();
    }

    // 获取并校验群的成员数量限制
    private Map<String, Integer> getMemberLimitMap(String corpId, List<String> roomIds) {
        // Both maps are keyed by room id. A room absent from either one fails the check, so a
        // single deleted room rejects the whole request.
        Map<String, String> nameMap = weworkChatRoomMapper.queryNameMap(corpId, roomIds);
        Map<String, Integer> countMap = weworkChatRoomRelationMapper.getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, roomIds);
        for (String roomId : roomIds) {
            Preconditions.checkArgument(nameMap.containsKey(roomId) && countMap.containsKey(roomId), "群不存在或已删除. [" + roomId + "]");
            String name = nameMap.get(roomId);
            Integer memberCount = countMap.get(roomId);
            // Strictly below the cap: a room with exactly 200 members is rejected. Every returned
            // limit is therefore at least 1, and roomCount is never zero.
            Preconditions.checkArgument(memberCount<maxRoomMemberCount, "群成员数量达到"+maxRoomMemberCount+"人上限, 无法邀请入群.["+name+"]");
            int limit = this.maxRoomMemberCount - memberCount;
            // The member-count map is overwritten in place with free seats, e.g. 185 members
            // becomes a limit of 15, and that same map is returned.
            countMap.put(roomId, limit);
        }
        return countMap;
    }

    // 排序
    private LinkedList<Pair<String,String>> sort(List<SelectedContact2WeworkUserDto> list) {
        // Member numbers are kept in first-seen order, and each member's contacts then follow as
        // one contiguous run in their original order.
        List<String> weworkUserNums = list.stream().map(SelectedContact2WeworkUserDto::getWeworkNum).distinct().collect(Collectors.toList());
        Map<String, List<String>> sendMap = list.stream().collect(Collectors.groupingBy(SelectedContact2WeworkUserDto::getWeworkNum, Collectors.mapping(SelectedContact2WeworkUserDto::getContactId, Collectors.toList())));
        // Example: entries (m1,c1),(m2,c2),(m1,c3) become (m1,c1),(m1,c3),(m2,c2), so a room tends
        // to take a member's customers together.
        LinkedList<Pair<String, String>> pairs = Lists.newLinkedList();
        for (String weworkUserNum : weworkUserNums) {
            List<String> contactIds = sendMap.get(weworkUserNum);
            for (String contactId : contactIds) {
                pairs.add(Pair.of(weworkUserNum, contactId));
            }
        }
        return pairs;
    }

    // 任务拆分到每个成员和客户
    private Pair<List<GroupInviteUserDetail>, List<GroupInviteContactDetail>> assign(
            Long taskId,
            Long bizId,
            String corpId,
            Long operatorId,
            List<SelectedContact2WeworkUserDto> list,
            List<GroupInviteRoomDto> roomList,
            Map<String, Integer> memberLimitMap
    ) {
        // Pairs and rooms are both consumed from the front. The loop stops when either runs out,
        // so entries beyond the total of all limits stay unassigned.
        LinkedList<Pair<String,String>> pairs = sort(list);

        LinkedList<String> roomIds = roomList.stream().map(GroupInviteRoomDto::getId).collect(Collectors.toCollection(LinkedList::new));

        List<GroupInviteUserDetail> userDetailList = Lists.newArrayList();
        List<GroupInviteContactDetail> contactDetailList = Lists.newArrayList();
        Date now = new Date();
        long msgIdx = 0;

        while (pairs.size() > 0 && CollectionUtils.isNotEmpty(roomIds)) {
            String roomId = roomIds.removeFirst();
            // The unboxing cannot hit null here, because getMemberLimitMap already checked that
            // every requested room is in the map.
            int limit = memberLimitMap.get(roomId);

            // A room takes up to its limit from the head of the queue. With limits A=2, B=3 and
            // pairs (m1,c1),(m1,c2),(m1,c3),(m2,c4), A gets m1's first two and B gets (m1,c3) and
            // (m2,c4).
            int size = Math.min(limit, pairs.size());
            List<Pair<String,String>> cur = Lists.newArrayListWithCapacity(size);
            for (int i=0; i<size; i++) {
                cur.add(pairs.removeFirst());
            }

            // One member row per member per room. In the example m1 gets msgId 1 in room A and
            // msgId 2 in room B, and m2 gets msgId 3.
            List<String> curNums = cur.stream().map(Pair::getFirst).distinct().collect(Collectors.toList());
            Map<String, List<String>> curSendMap = cur.stream().collect(Collectors.groupingBy(Pair::getFirst, Collectors.mapping(Pair::getSecond, Collectors.toList())));
            for (String num : curNums) {
                List<String> contactIds = curSendMap.get(num);
                // msgIdx runs across all rooms, so each member row gets a distinct number, which
                // create uses to group its customer rows.
                Long msgId = ++msgIdx;

                GroupInviteUserDetail userDetail = new GroupInviteUserDetail();
                userDetail.setBizId(bizId);
                userDetail.setCorpId(corpId);
                userDetail.setTaskId(taskId);
                userDetail.setMsgId(msgId);
                userDetail.setWeworkUserNum(num);
                userDetail.setWeworkRoomId(roomId);
                // planCount is the number of this member's customers placed in this room.
                userDetail.setPlanCount(contactIds.size());
                userDetail.setCreateBy(operatorId);
                userDetail.setCreateTime(now);
                userDetail.setUpdateBy(operatorId);
                userDetail.setUpdateTime(now);
                userDetailList.add(userDetail);

                for (String contactId : contactIds) {
                    GroupInviteContactDetail contactDetail = new GroupInviteContactDetail();
                    contactDetail.setBizId(bizId);
                    contactDetail.setCorpId(corpId);
                    contactDetail.setTaskId(taskId);
                    contactDetail.setMsgId(msgId);
                    contactDetail.setContactId(contactId);
                    contactDetail.setWeworkUserNum(num);
                    contactDetail.setWeworkRoomId(roomId);
                    // Every customer row starts with join status 0.
                    contactDetail.setJoinStatus(0);
                    contactDetail.setCreateBy(operatorId);
                    contactDetail.setCreateTime(now);
                    contactDetail.setUpdateBy(operatorId);
                    contactDetail.setUpdateTime(now);
                    contactDetailList.add(contactDetail);
                }
            }
        }
        return Pair.of(userDetailList, contactDetailList);
    }

    // 总容量不足时，加权平均分配
    private void weightedAvg(List<String> roomIds, Map<String, Integer> memberLimitMap, int roomCount, int planCount){
        // This guard repeats the caller's check, so the method does nothing when the free seats
        // suffice.
        if (planCount <= roomCount) {
            return;
        }
        // roomCount is at least 1 here because every limit from getMemberLimitMap is at least 1.
        double factor = 1.0 * planCount / roomCount;
        for (String roomId : roomIds) {
            int limit = memberLimitMap.get(roomId);
            if (limit == 0) {
                continue;
            }
            // Rounding up keeps the total at or above planCount: limits 3 and 4 with 10 entries
            // give factor 10/7, so 4.29 becomes 5 and 5.71 becomes 6, 11 seats for 10. Scaled
            // limits can therefore be larger than a room's free seats.
            limit = (int)Math.ceil(limit * factor);
            memberLimitMap.put(roomId, limit);
        }
    }

    private GroupInviteTask saveTask(Long bizId, String corpId, Long operatorId, GroupInviteAddReq params, int planCount) {
        // The search criteria, already scoped to the login user, and the message content are kept
        // on the task as JSON.
        String parmasJson = JacksonUtil.obj2Str(params.getGroupsendContact());
        String contentJson = JacksonUtil.obj2Str(params.getContext());
        // The deadline is the current time plus groupInviteDeadline days.
        Date deadline = DateUtil.getDateAddDay(new Date(), groupInviteDeadline);

        GroupInviteTask groupInviteTask = new GroupInviteTask();
        // num comes from idGen and is what add returns; add reads the database id from this entity
        // right after insertSelective.
        groupInviteTask.setNum(idGen.getNum());
        groupInviteTask.setBizId(bizId);
        groupInviteTask.setCorpId(corpId);
        groupInviteTask.setName(params.getName());
        groupInviteTask.setParamsJson(parmasJson);
        groupInviteTask.setContentJson(contentJson);
        groupInviteTask.setDeadline(deadline);
        groupInviteTask.setIsAdvanced(params.getIsAdvanced());
        groupInviteTask.setContactFilter(params.getContactFilter());
        groupInviteTask.setPlanCount(planCount);
        groupInviteTask.setCreateBy(operatorId);
        groupInviteTask.setCreateTime(new Date());
        groupInviteTask.setUpdateBy(operatorId);
        groupInviteTask.setUpdateTime(new Date());
        groupInviteTaskMapper.insertSelective(groupInviteTask);
        return groupInviteTask;
    }

    // 构造邀请群记录
    private List<GroupInviteRoom> buildInviteRoom(
            Long bizId,
            String corpId,
            Long operatorId,
            Long taskId,
            List<GroupInviteRoomDto> weworkRoomList,
            Map<String, Integer> memberCountMap
    ) {
        // One row per requested room in request order, carrying its QR code and its limit from the
        // map, which may have been scaled.
        List<GroupInviteRoom> roomList = Lists.newArrayList();
        for (GroupInviteRoomDto dto : weworkRoomList ) {
            GroupInviteRoom room = new GroupInviteRoom();
            room.setBizId(bizId);
            room.setCorpId(corpId);
            room.setTaskId(taskId);
            room.setWeworkRoomId(dto.getId());
            room.setQrcode(dto.getQrcode());
            room.setLimit(memberCountMap.get(dto.getId()));
            room.setCreateBy(operatorId);
            room.setCreateTime(new Date());
            room.setUpdateBy(operatorId);
            room.setUpdateTime(new Date());
            roomList.add(room);
        }
        return roomList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void create(
            GroupInviteTask task,
            GroupInviteContentDto content,
            List<GroupInviteRoom> roomList,
            List<GroupInviteUserDetail> userDetailList,
            List<GroupInviteContactDetail> contactDetailList
    ) {
        // toMap throws IllegalStateException on a repeated room id, so each room may appear only
        // once in roomList.
        Map<String, String> qrcodeMap = roomList.stream().collect(Collectors.toMap(GroupInviteRoom::getWeworkRoomId, GroupInviteRoom::getQrcode));
        // The grouping is built once before the loop, so overwriting msgIds inside the loop does
        // not change which customer rows belong to which member row.
        Map<Long, List<GroupInviteContactDetail>> contactDetaulMap = contactDetailList.stream().collect(Collectors.groupingBy(GroupInviteContactDetail::getMsgId));
        // Built once and shared by every send task; each member's message list then adds its own
        // room's QR code after it.
        List<UniformMsgDto> share = buildContentList(content);
        for (GroupInviteUserDetail u : userDetailList) {
            List<GroupInviteContactDetail> contactList = contactDetaulMap.get(u.getMsgId());
            create(task, u, contactList, share, qrcodeMap);
        }
    }

    private void create(
            GroupInviteTask task,
            GroupInviteUserDetail u,
            List<GroupInviteContactDetail> contactList,
            List<UniformMsgDto> share,
            Map<String, String> qrcodeMap
    ) {
        // One send task per member row: that member sends the shared content plus the room's QR
        // code to that row's customers.
        String qrcode = qrcodeMap.get(u.getWeworkRoomId());
        String weworkUserNum = u.getWeworkUserNum();
        List<String> externalUserIds = contactList.stream().map(GroupInviteContactDetail::getContactId).collect(Collectors.toList());
        logger.info("群发消息, weworkUserNum:{}, externalUserIds:{}, qrcode:{}", weworkUserNum, externalUserIds, qrcode);

        AddOrModInnerGroupSendReq req = new AddOrModInnerGroupSendReq();
        req.setTaskName(task.getName());
        req.setFkTaskId(task.getId());
        // Ties the send task to this invite task by id and type and gives it the invite task's
        // deadline.
        req.setFkType(GroupSendFkType.QRCODE_PULL.getType());
        req.setDeadlineTime(task.getDeadline());
        req.setTaskType(GroupSendTaskType.QYAPI.getValue());
        // An advanced flag of 0 maps to 0, and any other value maps to 1.
        req.setAutoChangeTaskType(task.getIsAdvanced()==0?0:1);

        // 消息内容
        List<UniformMsgDto> contentList = Lists.newArrayList();
        contentList.addAll(share);
        // The QR code image always goes last, after the text and attachments.
        contentList.add(qrcodeMsg(qrcode));
        req.setContentList(contentList);

        // 接收人
        List<WeworkUserSendTargetPair> targetList = toTargetList(weworkUserNum, externalUserIds);
        req.setReceiveType(ReceiveType.CONTACT.getType());
        req.setSendTargetPairs(targetList);

        req.setBizId(task.getBizId());
        req.setCorpId(task.getCorpId());
        req.setVisible(NumberUtils.INTEGER_ZERO);

        MessageGroupSendTask groupSendTask = groupSendWrapService.addOrModInnerGroupSend(req);

        // The returned send task id replaces the temporary msgId on the member row and on all of
        // its customer rows, which add then inserts.
        Long msgId = groupSendTask.getId();
        u.setMsgId(msgId);
        for (GroupInviteContactDetail c : contactList) {
            c.setMsgId(msgId);
        }
    }

    /**
     * 构造消息内容
     * @param content
     * @return
     */
    private List<UniformMsgDto> buildContentList(GroupInviteContentDto content) {
        // Text comes first if it is not blank, then attachments in their given order. Types other
        // than image, link, video, miniprogram and file are skipped without error.
        List<UniformMsgDto> list = Lists.newArrayList();
        String contentText = content.getText();
        if (StringUtils.isNotBlank(contentText)) {
            UniformMsgDto msg = new UniformMsgDto();
            msg.setMsgType(JsMsgType.TEXT.getValue());
            msg.setContent(contentText);
            list.add(msg);
        }
        if (CollectionUtils.isNotEmpty(content.getAttachments())) {
            for (AttachmentDto dto : content.getAttachments()) {
                String msgType = dto.getMsgType();
                if ("image".equals(msgType)) {
                    UniformMsgDto msg = toImage(dto);
                    list.add(msg);
                } else if ("link".equals(msgType)) {
                    UniformMsgDto msg = toLink(dto);
                    list.add(msg);
                } else if ("video".equals(msgType)) {
                    UniformMsgDto msg = toVideo(dto);
                    list.add(msg);
                } else if ("miniprogram".equals(msgType)) {
                    UniformMsgDto msg = toMiniProgrm(dto);
                    list.add(msg);
                } else if ("file".equals(msgType)) {
                    UniformMsgDto msg = toFile(dto);
                    list.add(msg);
                }
            }
        }
        return list;
    }

    // 群二维码消息
    private UniformMsgDto qrcodeMsg(String qrcode) {
        // The QR code URL is sent as an ordinary image message.
        FileDto file = new FileDto();
        file.setFileUrl(qrcode);
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType(JsMsgType.IMAGE.getValue());
        msg.setFile(file);
        return msg;
    }

    // 附件-文件消息
    private UniformMsgDto toFile(AttachmentDto params){
        // The title doubles as the file name; only url and title are used.
        FileDto file = new FileDto();
        file.setFileUrl(params.getUrl());
        file.setFileName(params.getTitle());
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType(JsMsgType.FILE.getValue());
        msg.setFile(file);
        return msg;
    }

    // 附件-图片消息
    private UniformMsgDto toImage(AttachmentDto params){
        // Only the URL is carried over.
        FileDto file = new FileDto();
        file.setFileUrl(params.getUrl());
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType(JsMsgType.IMAGE.getValue());
        msg.setFile(file);
        return msg;
    }
    // 附件-视频消息
    private UniformMsgDto toVideo(AttachmentDto params){
        // Only the URL is carried over, as for images.
        FileDto file = new FileDto();
        file.setFileUrl(params.getUrl());
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType(JsMsgType.VIDEO.getValue());
        msg.setFile(file);
        return msg;
    }
    // 附件-链接消息
    private UniformMsgDto toLink(AttachmentDto params){
        // picUrl becomes the card image and url becomes the link target.
        JsNewsDto news = new JsNewsDto();
        news.setTitle(params.getTitle());
        news.setDesc(params.getDesc());
        news.setImgUrl(params.getPicUrl());
        news.setLink(params.getUrl());
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType(JsMsgType.NEWS.getValue());
        msg.setNews(news);
        return msg;
    }
    // 附件-小程序消息
    private UniformMsgDto toMiniProgrm(AttachmentDto params) {
        // Maps app id, page, title and picUrl onto the mini program card.
        MiniProgramDto miniProgram = new MiniProgramDto();
        miniProgram.setAppid(params.getAppId());
        miniProgram.setPage(params.getPage());
        miniProgram.setTitle(params.getTitle());
        miniProgram.setImgUrl(params.getPicUrl());
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType(JsMsgType.MINI_PROGRAM.getValue());
        msg.setMiniprogram(miniProgram);
        return msg;
    }

    // 消息目标-(成员ID, 客户ID)列表
    private List<WeworkUserSendTargetPair> toTargetList(String weworkUserNum, List<String> contactIds) {
        // One target per customer, all with the same sending member number.
        List<WeworkUserSendTargetPair> list = Lists.newArrayListWithCapacity(contactIds.size());
        for (String contactId : contactIds) {
            WeworkUserSendTargetPair pair = new WeworkUserSendTargetPair();
            pair.setWeworkUserNum(weworkUserNum);
            pair.setTargetId(contactId);
            list.add(pair);
        }
        return list;
    }
}
