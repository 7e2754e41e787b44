/*
 * Tracks members removed from a WeWork corp and later gathers the customers and group chats they
 * left behind. onDeleteUser handles a user-deletion callback: it reads the merchant, corp and
 * member from the reply context, then inserts a dimission row with zero counts and isPulled 0, or
 * sets isPulled back to 0 on a row that already exists. pullDimissionCustomerAndRoom picks rows
 * still at isPulled 0 and groups them by corp. For each corp it pages the transfer API for
 * unassigned customers and reads the member's owned rooms from the local chat-room table. It then
 * saves per-member counts with isPulled 1 and bulk-inserts one relation row per customer and per
 * room. The two paths meet only through the dimission rows and their isPulled flag.
 */
package com.syrizo.scrm.event.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.wework.sdk.api.external.TransferClient;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import cn.mirevo.wework.sdk.entity.external.transfer.UnassignedCustomer;
import cn.mirevo.wework.sdk.entity.external.transfer.UnassignedListResp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUser;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserRoom;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserCustomerMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.DismissUserService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only fields are injected collaborators, so calls share no per-request
 * state inside this class.
 */
@Service
public class DismissUserServiceImpl implements DismissUserService {

    private static final Logger log = LoggerFactory.getLogger(DismissUserServiceImpl.class);

    @Autowired
    private DimissionWeworkUserMapper dimissionWeworkUserMapper;

    @Autowired
    private TransferClient transferClient;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private DimissionWeworkUserCustomerMapper dimissionWeworkUserCustomerMapper;

    @Autowired
    private DimissionWeworkUserRoomMapper dimissionWeworkUserRoomMapper;

    @Override
    public void onDeleteUser(DeleteUser event) {
        log.info("begin handle del user, delUserDto:{}", event);

        // Identifiers come from the reply context rather than the event, so the context must
        // already be filled for this callback when the method runs.
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        String weworkUserId = ctx.getWeworkUserId();
        String weworkUserNum = ctx.getWeworkUserNum();

        // A null bizId or a blank member number ends the call without writing anything; bizId is
        // checked first.
        if (Objects.isNull(bizId)) {
            log.info("根据corpId:{}未查询到商户信息", corpId);
            return;
        }
        if (StringUtils.isBlank(weworkUserNum)) {
            log.warn("根据corpId:{}, weworkUserId:{}未获取到记录", corpId, weworkUserId);
            return;
        }

        // The lookup is keyed on corp and member number, so a repeated deletion for the same
        // member never creates a second row.
        DimissionWeworkUser dimissionWeworkUser = dimissionWeworkUserMapper.selectByCorpIdAndWeworkUserNum(corpId, weworkUserNum);
        if (Objects.nonNull(dimissionWeworkUser)) {
            log.info("根据corpId:{}, weworkUserId:{}查询到记录,更新拉取状态为未拉取", corpId, weworkUserId);
            // Setting isPulled to 0 makes the next pull run gather this member's customers and
            // rooms again; the stored counts and dimission time stay unchanged until then.
            dimissionWeworkUserMapper.updateIsPulledById(NumberUtils.INTEGER_ZERO, dimissionWeworkUser.getId());
            return;
        }

        Date curDate = new Date();
        dimissionWeworkUser = new DimissionWeworkUser();
        dimissionWeworkUser.setBizId(bizId);
        dimissionWeworkUser.setCorpId(corpId);
        // The event time is taken as seconds and scaled to milliseconds, e.g. createTime 1000
        // becomes new Date(1000000). Without a createTime, the current time is used.
        if (Objects.nonNull(event.getCreateTime())) {
            dimissionWeworkUser.setDimissionTime(new Date(event.getCreateTime().longValue() * 1000L));
        } else {
            dimissionWeworkUser.setDimissionTime(curDate);
        }
        // All four counters start at zero; the pull run fills in the waiting counts later.
        dimissionWeworkUser.setWaitAllocateCustomerCount(NumberUtils.INTEGER_ZERO);
        dimissionWeworkUser.setWaitAllocateRoomCount(NumberUtils.INTEGER_ZERO);
        // -1 in createBy and updateBy marks a row written by the system rather than by an
        // operator.
        dimissionWeworkUser.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        dimissionWeworkUser.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        dimissionWeworkUser.setIsDeleted(NumberUtils.INTEGER_ZERO);
        dimissionWeworkUser.setCreateTime(curDate);
        dimissionWeworkUser.setUpdateTime(curDate);
        dimissionWeworkUser.setAllocatedCustomerCount(NumberUtils.INTEGER_ZERO);
        dimissionWeworkUser.setAllocatedRoomCount(NumberUtils.INTEGER_ZERO);
        dimissionWeworkUser.setWeworkUserNum(weworkUserNum);
        dimissionWeworkUser.setIsPulled(NumberUtils.INTEGER_ZERO);
        // A batch insert of a single row, reusing the mapper's list-based insert.
        dimissionWeworkUserMapper.batchInsert(Collections.singletonList(dimissionWeworkUser));
    }


    @Override
    public void pullDimissionCustomerAndRoom() {
        // The cutoff is ten minutes before now and is passed to the query together with isPulled
        // 0, which selects the members to pull on this run.
        Date dimissionTime = DateUtil.offsetMinute(new Date(), -10);
        List<DimissionWeworkUser> dimissionWeworkUsers = dimissionWeworkUserMapper.queryByIsPulledAndDimissionTime(
                NumberUtils.INTEGER_ZERO,
                dimissionTime);

        if (CollectionUtils.isEmpty(dimissionWeworkUsers)) {
            log.info("根据dimissionTime:{}未查询到需要拉取客户和群的离职成员", dimissionTime);
            return;
        }

        // Each corp is handled on its own below, so a failed customer fetch for one corp does not
        // stop the other corps.
        Map<String, List<DimissionWeworkUser>> corpId2DimissionWeworkUsersMap = dimissionWeworkUsers.stream()
                .collect(Collectors.groupingBy(DimissionWeworkUser::getCorpId));

        for (Map.Entry<String, List<DimissionWeworkUser>> entry : corpId2DimissionWeworkUsersMap.entrySet()) {
            Date curDate = new Date();
            String corpId = entry.getKey();
            List<DimissionWeworkUser> corpDimissionWeworkUsers = entry.getValue();
            // groupingBy never yields an empty list, so get(0) is safe; the first row's bizId is
            // used for every relation row of this corp.
            Long bizId = corpDimissionWeworkUsers.get(0).getBizId();

            Set<String> weworkUserIds = corpDimissionWeworkUsers.stream()
                    .map(DimissionWeworkUser::getWeworkUserId).collect(Collectors.toSet());
            // Collectors.toMap throws on a duplicate key, so each weworkUserId must appear at most
            // once among one corp's rows.
            Map<String, String> weworkUserId2NumMap = corpDimissionWeworkUsers.stream()
                    .collect(Collectors.toMap(DimissionWeworkUser::getWeworkUserId, DimissionWeworkUser::getWeworkUserNum));

            // The map is filled in place by getDimissionUserCustomers and covers every handover
            // member in the corp, not only the members in this batch.
            Map<String, Set<String>> weworkUserId2CustomerIdsMap = Maps.newHashMap();
            try {
                getDimissionUserCustomers(corpId, weworkUserId2CustomerIdsMap);
            } catch (IllegalStateException ex) {
                log.error("根据corpId:{}拉取待分配客户失败,本次不更新拉取状态", corpId, ex);
                continue;
            }
            // Room lookup runs only after the customer fetch has succeeded.
            Map<String, Set<String>> weworkUserId2RoomIdsMap = getDimissionUserRooms(corpId, weworkUserIds);

            // Every member in the batch is marked pulled, even one with no customers or rooms;
            // such a member's counts become 0. The counts are set sizes, so duplicates are already
            // removed.
            for (DimissionWeworkUser dimissionWeworkUser : corpDimissionWeworkUsers) {
                dimissionWeworkUser.setIsPulled(NumberUtils.INTEGER_ONE);
                dimissionWeworkUser.setUpdateTime(curDate);
                if (MapUtils.isNotEmpty(weworkUserId2CustomerIdsMap) && weworkUserId2CustomerIdsMap.containsKey(dimissionWeworkUser.getWeworkUserId())) {
                    dimissionWeworkUser.setWaitAllocateCustomerCount(weworkUserId2CustomerIdsMap.get(dimissionWeworkUser.getWeworkUserId()).size());
                } else {
                    dimissionWeworkUser.setWaitAllocateCustomerCount(NumberUtils.INTEGER_ZERO);
                }
                if (MapUtils.isNotEmpty(weworkUserId2RoomIdsMap) && weworkUserId2RoomIdsMap.containsKey(dimissionWeworkUser.getWeworkUserId())) {
                    dimissionWeworkUser.setWaitAllocateRoomCount(weworkUserId2RoomIdsMap.get(dimissionWeworkUser.getWeworkUserId()).size());
                } else {
                    dimissionWeworkUser.setWaitAllocateRoomCount(NumberUtils.INTEGER_ZERO);
                }
            }

            // 更新记录
            dimissionWeworkUserMapper.updateWaitAllocCount(corpDimissionWeworkUsers);

            // 批量插入离职人-客户关系
            List<DimissionWeworkUserCustomer> dimissionWeworkUserCustomers = buildDimissionWeworkUserCustomers(
                    bizId, corpId, weworkUserId2CustomerIdsMap, weworkUserId2NumMap, curDate);
            // Inserts go in chunks of 500, e.g. 1201 rows become batches of 500, 500 and 201.
            if (CollectionUtils.isNotEmpty(dimissionWeworkUserCustomers)) {
               Lists.partition(dimissionWeworkUserCustomers, 500).forEach(pagedUserCustomers -> {
                    dimissionWeworkUserCustomerMapper.batchInsert(pagedUserCustomers);
                });
            }

            // 批量插入离职人-群关系
            List<DimissionWeworkUserRoom> dimissionWeworkUserRooms = buildDimissionWeworkUserRooms(
                    bizId, corpId, weworkUserId2RoomIdsMap, weworkUserId2NumMap, curDate);
            if (CollectionUtils.isNotEmpty(dimissionWeworkUserRooms)) {
               Lists.partition(dimissionWeworkUserRooms, 500).forEach(pagedUserRooms -> {
                    dimissionWeworkUserRoomMapper. batchInsert(pagedUserRooms);
                });
            }

        }
    }

    /**
     * Pages through the corp's unassigned customers with the cursor, adding them into the map
     * passed in. Paging stops on a blank next cursor or a null or non-zero errCode response. In
     * each case the pages gathered so far are kept, so the counts may be partial. Any exception
     * stops the paging and is passed to the caller as an IllegalStateException.
     */
    private void getDimissionUserCustomers(String corpId, Map<String, Set<String>> weworkUserId2CustomerIdsMap) {
        // flag turns false only when a successful page has a blank next cursor. A failed response
        // leaves through break, and an exception leaves through the throw.
        boolean flag = true;
        String cursor = null;
        while (flag) {
            try {
                log.info("getUnassignedList,corpId:{}, cursor:{}", corpId, cursor);
                UnassignedListResp unassignedListResp = transferClient.getUnassignedList(
                        corpId, null, null, cursor);
                log.info("unassignedListResp:{},", unassignedListResp);
                // A non-null response with errCode 0 is the only case that adds data; any other
                // response ends the paging with what has been gathered so far.
                if (!Objects.isNull(unassignedListResp) && NumberUtils.INTEGER_ZERO.equals(unassignedListResp.getErrCode())) {
                    // The cursor is advanced before this page's customers are read, so the last
                    // page, whose next cursor is blank, is still added.
                    cursor = unassignedListResp.getNextCursor();
                    if (StringUtils.isBlank(cursor)) {
                        flag = false;
                    }
                    List<UnassignedCustomer> unassignedCustomers = unassignedListResp.getInfo();
                    if (CollectionUtils.isNotEmpty(unassignedCustomers)) {
                        // Groups one page's customers by the member who handed them over, so pages
                        // can be merged member by member below.
                        Map<String, List<UnassignedCustomer>> pagedUserId2CustomerIdsMap = unassignedCustomers.stream()
                                .collect(Collectors.groupingBy(UnassignedCustomer::getHandoverUserId));
                        for (Map.Entry<String, List<UnassignedCustomer>> entry : pagedUserId2CustomerIdsMap.entrySet()) {
                            // Merging into the existing set keeps customers from earlier pages,
                            // and a customer listed twice is counted once.
                            if (weworkUserId2CustomerIdsMap.containsKey(entry.getKey())) {
                                Set<String> customerIds = weworkUserId2CustomerIdsMap.get(entry.getKey());
                                customerIds.addAll(entry.getValue().stream().map(UnassignedCustomer::getExternalUserId).collect(Collectors.toSet()));
                                weworkUserId2CustomerIdsMap.put(entry.getKey(), customerIds);
                            } else {
                                weworkUserId2CustomerIdsMap.put(entry.getKey(), entry.getValue().stream().map(UnassignedCustomer::getExternalUserId).collect(Collectors.toSet()));
                            }
                        }
                    }
                } else {
                    // The cursor logged here is the one just requested, because it is only updated
                    // on success.
                    log.warn("根据corpId:{},cursor:{}未获取到记录", corpId, cursor);
                    break;
                }
            } catch (Exception ex) {
                // An exception stops the paging and is passed to the caller rather than retrying
                // the same cursor, which avoids an endless loop.
                log.error("getUnassignedList,发生异常", ex);
                throw new IllegalStateException(ex);
            }
        }
    }

    private Map<String, Set<String>> getDimissionUserRooms(String corpId, Set<String> weworkUserIds) {
        // 查询离职成员的群列表
        List<WeworkChatRoom> chatRooms = weworkChatRoomMapper.selectByCorpIdAndOwner(corpId, weworkUserIds);
        if (CollectionUtils.isEmpty(chatRooms)) {
            log.info("根据corpId:{}, weworkUserIds:{}未获取到群信息", corpId, weworkUserIds);
            // Returns a fresh mutable map instead of null, so callers can test it with MapUtils
            // without a null check.
            return Maps.newHashMap();
        }
        // Rooms are grouped by owner into sets, so each room id appears once per member.
        return chatRooms.stream()
                .collect(Collectors.groupingBy(WeworkChatRoom::getOwner, Collectors.mapping(WeworkChatRoom::getWeworkRoomId, Collectors.toSet())));
    }

    private List<DimissionWeworkUserCustomer> buildDimissionWeworkUserCustomers(Long bizId,
                                                                                String corpId,
                                                                                Map<String, Set<String>> weworkUserId2CustomerIdsMap,
                                                                                Map<String, String> weworkUserId2NumMap,
                                                                                Date curDate) {
        // An empty or null map gives an immutable empty list, which the caller skips before
        // inserting.
        if (MapUtils.isEmpty(weworkUserId2CustomerIdsMap)) {
            return Collections.emptyList();
        }

        List<DimissionWeworkUserCustomer> userCustomers = Lists.newArrayList();

        DimissionWeworkUserCustomer dimissionWeworkUserCustomer;

        for (Map.Entry<String, Set<String>> entry : weworkUserId2CustomerIdsMap.entrySet()) {
            String weworkUserId = entry.getKey();
            // The customer map holds every handover member in the corp, so members outside this
            // batch have no number and are skipped with a warning instead of producing rows.
            if (!weworkUserId2NumMap.containsKey(weworkUserId)) {
                log.warn("成员weworkUserId:{}在系统中不存在", weworkUserId);
                continue;
            }
            Set<String> customerIds = entry.getValue();
            for (String customerId : customerIds) {
                dimissionWeworkUserCustomer = new DimissionWeworkUserCustomer();
                // Adding before the setters run is harmless because the list holds the same object
                // that the setters then fill.
                userCustomers.add(dimissionWeworkUserCustomer);
                dimissionWeworkUserCustomer.setBizId(bizId);
                dimissionWeworkUserCustomer.setCorpId(corpId);
                dimissionWeworkUserCustomer.setWeworkUserNum(weworkUserId2NumMap.get(weworkUserId));
                dimissionWeworkUserCustomer.setWeworkContactId(customerId);
                dimissionWeworkUserCustomer.setCreateTime(curDate);
                dimissionWeworkUserCustomer.setUpdateTime(curDate);
            }
        }
        return userCustomers;
    }


    private List<DimissionWeworkUserRoom> buildDimissionWeworkUserRooms(Long bizId,
                                                                        String corpId,
                                                                        Map<String, Set<String>> weworkUserId2RoomIdsMap,
                                                                        Map<String, String> weworkUserId2NumMap,
                                                                        Date curDate) {
        // Same rule as for customers: no rooms means an immutable empty list and no insert.
        if (MapUtils.isEmpty(weworkUserId2RoomIdsMap)) {
            return Collections.emptyList();
        }

        List<DimissionWeworkUserRoom> userRooms = Lists.newArrayList();

        DimissionWeworkUserRoom dimissionWeworkUserRoom;

        for (Map.Entry<String, Set<String>> entry : weworkUserId2RoomIdsMap.entrySet()) {
            String weworkUserId = entry.getKey();
            // The room map comes from the batch's own member ids, so this skip matters only if the
            // chat-room table returns an owner outside that set.
            if (!weworkUserId2NumMap.containsKey(weworkUserId)) {
                log.warn("成员weworkUserId:{}在系统中不存在", weworkUserId);
                continue;
            }
            Set<String> roomIds = entry.getValue();
            for (String roomId : roomIds) {
                dimissionWeworkUserRoom = new DimissionWeworkUserRoom();
                userRooms.add(dimissionWeworkUserRoom);
                dimissionWeworkUserRoom.setBizId(bizId);
                dimissionWeworkUserRoom.setCorpId(corpId);
                dimissionWeworkUserRoom.setWeworkUserNum(weworkUserId2NumMap.get(weworkUserId));
                // One row is built per room, tagged with the member's number rather than their
                // WeWork user id.
                dimissionWeworkUserRoom.setWeworkRoomId(roomId);
                dimissionWeworkUserRoom.setCreateTime(curDate);
                dimissionWeworkUserRoom.setUpdateTime(curDate);
            }
        }

        return userRooms;
    }

}
