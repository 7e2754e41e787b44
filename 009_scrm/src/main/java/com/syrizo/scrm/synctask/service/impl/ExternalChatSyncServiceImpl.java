/*
 * Mirrors a corp's external customer group chats and their members from the external-chat client
 * into the chat room and room-relation tables. A full pull (fetch) lists the chats of every user
 * with a bound license in parallel on the shared sync pool. It splits them into pages of 100,
 * fetches each page's details in parallel and diffs them against stored rows, inserting new or
 * changed rooms and members and logically deleting members no longer listed. The event paths
 * (create, modify, dismiss) apply the same diff and build helpers to a single chat, and sync only
 * validates the caller and queues tasks through SyncTaskService.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.external.ExternalChatClient;
import cn.mirevo.wework.sdk.entity.external.groupchat.AdminUser;
import cn.mirevo.wework.sdk.entity.external.groupchat.ChatDetailInfo;
import cn.mirevo.wework.sdk.entity.external.groupchat.ChatMember;
import cn.mirevo.wework.sdk.entity.external.groupchat.ChatSimpleInfo;
import cn.mirevo.wework.sdk.entity.external.groupchat.ExternalGroupChatListResp;
import cn.mirevo.wework.sdk.enums.ChatStatusFilter;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.enums.IntoGroupStatusEnum;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.material.service.MarketingMaterialService;
import com.syrizo.scrm.synctask.service.AgentIdConvertSyncService;
import com.syrizo.scrm.synctask.service.ExternalChatSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.wework.license.WeworkLicenseActiveInfoService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExternalChatSyncServiceImpl implements ExternalChatSyncService {
    private static final Logger log = LoggerFactory.getLogger(ExternalChatSyncServiceImpl.class);

    /**
     * Used by getDisplayName when a chat has no usable member names; when the property is unset,
     * the literal default in the placeholder applies.
     */
    @Value("${default-chat-name:群聊}")
    private String defaultChatName;

    /**
     * Shared pool on which both the per-user list calls and the per-chat detail calls run;
     * invokeAll blocks the calling thread until every submitted task has finished.
     */
    @Autowired @Qualifier("synctaskThreadPool")
    private ExecutorService executorService;

    @Autowired
    private IdGen idGen;

    @Autowired
    private ExternalChatClient externalChatClient;

    @Autowired
    private CustomizedTokenService customizedTokenService;

    @Autowired
    private AgentIdConvertSyncService agentIdConvertSyncService;

    @Autowired
    private SyncTaskService syncTaskService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private MarketingMaterialService marketingMaterialService;

    @Resource
    private WeworkLicenseActiveInfoService weworkLicenseActiveInfoService;

    /**
     * Requires a logged-in user and a finished customized-app authorization, otherwise it throws
     * before any task is queued. It starts an EXTERNAL_CHAT task and an AGENT_ID_CONVERT task for
     * the same corp and operator and returns only the first task's id; this method itself fetches
     * nothing.
     */
    @Override
    public Long sync() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "user not login");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();

        // A null status means no authorization record and any value other than DONE means setup is
        // incomplete; the two cases throw with different messages.
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        if (devStatus != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }

        Long taskId = syncTaskService.start(
                bizId, corpId, SyncTaskType.EXTERNAL_CHAT, operatorId
        );
        syncTaskService.start(
                bizId, corpId, SyncTaskType.AGENT_ID_CONVERT, operatorId
        );
        return taskId;
    }

    /**
     * Full reconciliation for one corp. Returns quietly when the corp has no bizId or no licensed
     * users, and throws when no agent access token is available; the token is only checked here,
     * since the client calls take the corpId.
     */
    @Override
    public void fetch(String corpId) {
        log.info("fetch external chat, corpId:{}", corpId);

        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }
        // Only users with a bound license are queried, so chats owned by unlicensed users are
        // never listed or reconciled.
        Set<String> userIds = weworkLicenseActiveInfoService.getHasBindingLicenseWeworkUserId(corpId);
        log.info("has license user ids:{}", userIds);

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (accessToken == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自健应用");
        }

        // 获取群聊简单列表
        List<ChatSimpleInfo> fetchSimpleList = fetchAllChatSimpleList(corpId, Lists.newArrayList(userIds));
        log.info("external chat count:{}", fetchSimpleList.size());
        if (CollectionUtils.isEmpty(fetchSimpleList)) {
            log.info("external chat is empty, corpId:{}", corpId);
            return;
        }

        // 分批处理，单批失败不影响其他批次
        List<List<ChatSimpleInfo>> pages = Lists.partition(fetchSimpleList, 100);
        for (List<ChatSimpleInfo> page : pages) {
            try {
                batchSaveChatRoom(bizId, corpId, page);
            } catch (Exception e) {
                log.error("Failed batch save chatRoom, list={}", page, e);
            }
        }
    }

    /**
     * Runs one task per user id and merges their chats into one list, keeping the first occurrence
     * of each chat id. Both the result list and the chatIds set are touched only while holding the
     * lock on fetchSimpleList, so tasks can append concurrently; the resulting order depends on
     * task completion. Failures are collected rather than thrown inside the task, so one user's
     * error does not cancel the others.
     */
    private List<ChatSimpleInfo> fetchAllChatSimpleList(String corpId, List<String> userIds) {
        List<ChatSimpleInfo> fetchSimpleList = Lists.newArrayList();
        List<Exception> exceptions = Lists.newArrayList();
        Set<String> chatIds = Sets.newHashSet();
        List<Callable<Void>> fetchTasks = Lists.newArrayList();
        for (String userId : userIds) {
            Callable<Void> task = () -> {
                try {
                    List<ChatSimpleInfo> list = fetchChatSimpleList(corpId, userId);
                    synchronized (fetchSimpleList) {
                        for (ChatSimpleInfo chat : list) {
                            String chatId = chat.getChatId();
                            if (chatIds.contains(chatId)) {
                                log.warn("duplicate chatId, corpId:{}, userId:{}, chatId:{}", corpId, userId, chatId);
                                continue;
                            }
                            chatIds.add(chatId);
                            fetchSimpleList.add(chat);
                        }
                    }
                } catch (Exception e) {
                    synchronized (exceptions) {
                        exceptions.add(e);
                    }
                }
                return null;
            };
            fetchTasks.add(task);
        }

        try {
            // Each task catches its own exceptions and returns null, so the futures returned by
            // invokeAll carry nothing and are ignored.
            executorService.invokeAll(fetchTasks);
        } catch (InterruptedException e) {
            log.error("invoke synctask failed", e);
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败");
        }

        // Partial success wins: errors are rethrown only when no chat at all was collected. In
        // that case the first recorded error is rethrown unchanged if it is a BusinessException or
        // WeworkException, otherwise it is wrapped. With 3 users where 1 fails, the other 2 users'
        // chats are returned and the error is only logged.
        if (CollectionUtils.isNotEmpty(exceptions)) {
            Exception e = exceptions.get(0);
            log.error("fetch external chat error:{}", exceptions.size(), e);
            if (fetchSimpleList.isEmpty()) {
                if (e instanceof BusinessException) {
                    throw (BusinessException) e;
                } else if (e instanceof WeworkException) {
                    throw (WeworkException) e;
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败", e);
                }
            }
        }

        return fetchSimpleList;
    }

    /**
     * Same fan-out as fetchAllChatSimpleList, with one task per chat calling fetchChatDetail, and
     * the same rule that errors surface only when no detail was fetched at all. Chats whose detail
     * failed are simply absent from the returned list, and batchSaveChatRoom relies on that
     * absence to skip them.
     */
    private List<ChatDetailInfo> fetchAllChatDetailList(String corpId, List<ChatSimpleInfo> fetchSimpleList) {
        int capacity = fetchSimpleList.size();
        List<ChatDetailInfo> fetchDetailList = Lists.newArrayListWithCapacity(capacity);
        List<Exception> exceptions = Lists.newArrayListWithCapacity(capacity);
        List<Callable<Void>> fetchTasks = Lists.newArrayListWithCapacity(capacity);
        for (ChatSimpleInfo chat : fetchSimpleList) {
            Callable<Void> task = () -> {
                try {
                    ChatDetailInfo chatDetail = fetchChatDetail(corpId, chat.getChatId());
                    synchronized (fetchDetailList) {
                        fetchDetailList.add(chatDetail);
                    }
                } catch (Exception e) {
                    synchronized (exceptions) {
                        exceptions.add(e);
                    }
                }
                return null;
            };
            fetchTasks.add(task);
        }

        try {
            executorService.invokeAll(fetchTasks);
        } catch (InterruptedException e) {
            log.error("invoke synctask failed", e);
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败");
        }

        if (CollectionUtils.isNotEmpty(exceptions)) {
            Exception e = exceptions.get(0);
            log.error("fetch external chat detail error:{}", exceptions.size(), e);
            if (fetchDetailList.isEmpty()) {
                if (e instanceof BusinessException) {
                    throw (BusinessException) e;
                } else if (e instanceof WeworkException) {
                    throw (WeworkException) e;
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "拉取数据失败", e);
                }
            }
        }

        return fetchDetailList;
    }

    /**
     * Pages through one owner's chats with status filter ALL and a page size of 1000, following
     * nextCursor until the response carries a null cursor.
     */
    private List<ChatSimpleInfo> fetchChatSimpleList(String corpId, String weworkUserId) {
        log.info("fetch chat simple list, corpId:{}, userId:{}", corpId, weworkUserId);
        List<ChatSimpleInfo> fetchList = Lists.newArrayList();
        List<String> owner = Collections.singletonList(weworkUserId);
        String cursor = null;
        Integer limit = 1000;
        do {
            try {
                ExternalGroupChatListResp resp = externalChatClient.list(corpId, ChatStatusFilter.ALL, owner, cursor, limit);
                log.info("external chat, userIds:{}, resp:{}", owner, resp);
                cursor = resp.getNextCursor();
                fetchList.addAll(resp.getGroupChatList());
            } catch (WeworkException e) {
                if (e.getErrorCode() == 60011) {
                    // 该成员没有配置客户联系权限
                    log.error("该成员没有配置客户联系权限, userIds:{}", owner);
                } else {
                    log.error("{}, userIds:{}", e.getMessage(), owner);
                    throw e;
                }
            } catch (Exception e) {
                log.error("failed to get external chat, userIds:{}", owner, e);
                throw e;
            }
        } while (cursor != null);

        return fetchList;
    }

    /**
     * When the API name is blank, the name on the returned detail is replaced by getDisplayName's
     * result, so diffRoom and newChatRoom compare and store the generated name. Errors are logged
     * and rethrown unchanged.
     */
    private ChatDetailInfo fetchChatDetail(String corpId, String chatId) {
        log.info("fetch chat detail, corpId:{}, chatId:{}", corpId, chatId);
        try {
            ChatDetailInfo chatDetail = externalChatClient.detail(corpId, chatId);
            log.info("fetch chatId:{}, detail:{}", chatId, chatDetail);
            // 名称为空要取人名拼接
            if(StringUtils.isBlank(chatDetail.getName())){
                String displayName = getDisplayName(corpId, chatDetail);
                chatDetail.setName(displayName);
            }
            return chatDetail;
        } catch (WeworkException e) {
            log.error("{}, corpId:{}, chatId:{}", e.getMessage(), corpId, chatId, e);
            throw e;
        } catch (Exception e) {
            log.error("failed to get external chat, corpId:{}, chatId:{}", corpId, chatId, e);
            throw e;
        }
    }

    /**
     * Reconciles one page. Details are fetched first; then the stored rooms and relations for the
     * page's chat ids are loaded in bulk and consumed from maps as each chat is processed. A room
     * row is built only when diffRoom reports a change and a relation row only when diffMember
     * does, while stored members the detail no longer lists are collected for logical deletion.
     */
    private void batchSaveChatRoom(Long bizId, String corpId, List<ChatSimpleInfo> fetchSimpleList) {
        // 查询详情
        List<ChatDetailInfo> fetchDetailList = fetchAllChatDetailList(corpId, fetchSimpleList);
        // Collectors.toMap throws IllegalStateException on a repeated chat id;
        // fetchAllChatSimpleList already keeps one entry per chat id.
        Map<String, ChatDetailInfo> fetchDetailMap = fetchDetailList.stream()
                .collect(Collectors.toMap(ChatDetailInfo::getChatId, it -> it));

        int capacity = fetchSimpleList.size();
        List<WeworkChatRoom> addRoomList = Lists.newArrayListWithCapacity(capacity);
        List<WeworkChatRoomRelation> addRelationList = Lists.newArrayListWithCapacity(capacity);
        List<WeworkChatRoomRelation> delRelationList = Lists.newArrayList();

        // 查询数据库中的群
        Set<String> chatRoomIds = fetchSimpleList.stream().map(ChatSimpleInfo::getChatId).collect(Collectors.toSet());
        List<WeworkChatRoom> existsRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, chatRoomIds);
        Map<String, WeworkChatRoom> existsRoomMap;
        if (CollectionUtils.isNotEmpty(existsRoomList)) {
            existsRoomMap = existsRoomList.stream()
                    .collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, it -> it));
        } else {
            // An immutable empty map is enough here because only remove is called on it later,
            // which on an empty map finds nothing and returns null.
            existsRoomMap = Collections.emptyMap();
        }

        // 查询数据库中群的成员
        List<WeworkChatRoomRelation> existsRelationList = weworkChatRoomRelationMapper.batchQueryMembers(corpId, chatRoomIds);
        Map<String, List<WeworkChatRoomRelation>> existsRelationMap;
        if (CollectionUtils.isNotEmpty(existsRelationList)) {
            existsRelationMap = existsRelationList.stream()
                    .collect(Collectors.groupingBy(WeworkChatRoomRelation::getWeworkRoomId));
        } else {
            existsRelationMap = Collections.emptyMap();
        }

        for (ChatSimpleInfo chat : fetchSimpleList) {
            // 群详情
            ChatDetailInfo chatDetail = fetchDetailMap.get(chat.getChatId());
            // A chat whose detail failed is skipped and taken out of existsRoomMap, so its stored
            // room is neither rewritten nor passed to deleteChatRoom. Its stored members are left
            // untouched as well, because existsRelationMap is not read for it.
            if (chatDetail == null) {
                existsRoomMap.remove(chat.getChatId());
                continue;
            }
            String chatId = chat.getChatId();
            // 群
            WeworkChatRoom existsRoom = existsRoomMap.remove(chatId);
            if (diffRoom(existsRoom, chat.getStatus(), chatDetail)) {
                addRoomList.add(newChatRoom(bizId, corpId, chat.getStatus(), chatDetail));
            }
            // 群成员
            List<WeworkChatRoomRelation> existsRelation = existsRelationMap.remove(chatId);
            Map<String, WeworkChatRoomRelation> existsMemberMap;
            if (CollectionUtils.isNotEmpty(existsRelation)) {
                existsMemberMap = existsRelation.stream()
                        .collect(Collectors.toMap(WeworkChatRoomRelation::getMemberId, it -> it));
            } else {
                existsMemberMap = Collections.emptyMap();
            }

            // newChatRoomRelationList removes each member it still finds from existsMemberMap, so
            // what remains afterwards are members who left. For example, stored {A,B,C} and detail
            // {A,C,D} yield a row for D (plus A or C if changed) and B for deletion. An empty
            // member list in the detail leaves every stored member in the map to be deleted.
            addRelationList.addAll(newChatRoomRelationList(bizId, corpId, chatDetail, existsMemberMap));
            delRelationList.addAll(existsMemberMap.values());
        }

        if (CollectionUtils.isNotEmpty(addRoomList)) {
            log.info("save wework chat room, count:{}", addRoomList.size());
            // Inserts are split into chunks of 200 rows per mapper call, and rooms are written
            // before members.
            Lists.partition(addRoomList, 200).forEach(rooms -> weworkChatRoomMapper.batchInsert(rooms));
        }

        if (CollectionUtils.isNotEmpty(addRelationList)) {
            log.info("save wework chat room member, count:{}", addRelationList.size());
            Lists.partition(addRelationList, 200).forEach(members -> weworkChatRoomRelationMapper.batchInsert(members));
        }

        // Member deletions run after the inserts, and each deleted external member also gets a
        // QUIT_GROUP status update.
        deleteChatRoomRelation(delRelationList);
        deleteChatRoom(existsRoomMap.values());
    }

    /**
     * True when there is no stored room or when the name, notice or owner differs. Status is
     * compared only when a non-null status is passed; the event paths pass null, so for them a
     * status difference alone never causes a write.
     */
    private boolean diffRoom(WeworkChatRoom exist, Integer status, ChatDetailInfo detail) {
        if (exist == null) {
            return true;
        }
        if (!Objects.equal(detail.getName(), exist.getName())) {
            return true;
        }
        // 群公告
        if (!Objects.equal(detail.getNotice(), exist.getNotice())) {
            return true;
        }
        // 群主
        if (!Objects.equal(detail.getOwner(), exist.getOwner())) {
            return true;
        }
        // 客户群状态
        return status != null && !Objects.equal(status, exist.getStatus());
    }

    /**
     * Builds a fresh row with a new num from idGen. createTime from the API is in seconds and is
     * multiplied by 1000 for Date, so 5 becomes 5000 ms.
     */
    private WeworkChatRoom newChatRoom(Long bizId, String corpId, Integer status, ChatDetailInfo chatDetail) {
        Date now = new Date();

        // chatId、owner
        String chatId = chatDetail.getChatId();
        String owner = chatDetail.getOwner();

        WeworkChatRoom weworkChatRoom = new WeworkChatRoom();
        weworkChatRoom.setNum(idGen.getNum());
        weworkChatRoom.setBizId(bizId);
        weworkChatRoom.setCorpId(corpId);
        weworkChatRoom.setWeworkRoomId(chatId);
        weworkChatRoom.setOwner(owner);
        weworkChatRoom.setName(chatDetail.getName());
        weworkChatRoom.setNotice(chatDetail.getNotice());
        weworkChatRoom.setStatus(status);
        weworkChatRoom.setBuildRoomTime(new Date(chatDetail.getCreateTime() * 1000));
        weworkChatRoom.setCreateTime(now);
        weworkChatRoom.setUpdateTime(now);
        return weworkChatRoom;
    }

    /**
     * Returns rows only for members that are new or changed according to diffMember. As a side
     * effect it removes every matched entry from existsMemberMap, which callers rely on to find
     * departed members. The owner and admin flags are derived per member from the detail's owner
     * and admin list.
     */
    private List<WeworkChatRoomRelation> newChatRoomRelationList(Long bizId, String corpId, ChatDetailInfo chatDetail, Map<String, WeworkChatRoomRelation> existsMemberMap) {
        // chatId、owner
        String chatId = chatDetail.getChatId();
        String owner = chatDetail.getOwner();

        if (CollectionUtils.isEmpty(chatDetail.getMemberList())) {
            log.info("chat member list is empty, corpId:{}, chatId:{}", corpId, chatId);
            return Collections.emptyList();
        }

        List<WeworkChatRoomRelation> list = Lists.newArrayList();

        Set<String> adminSet;
        if (CollectionUtils.isNotEmpty(chatDetail.getAdminList())) {
            adminSet = chatDetail.getAdminList().stream().map(AdminUser::getUserId).collect(Collectors.toSet());
        } else {
            adminSet = Collections.emptySet();
        }

        for (ChatMember it : chatDetail.getMemberList()) {
            String memberId = it.getUserId();
            WeworkChatRoomRelation exist = existsMemberMap.remove(memberId);
            if (diffMember(exist, owner, adminSet, it)) {
                list.add(newChatRoomRelation(bizId, corpId, chatId, owner, adminSet, it));
                // For new or changed external members, records the join with the owner in the
                // marketing material service; a failure there is logged and does not stop the
                // member loop.
                try {
                    // type=2 为外部联系人
                    if (it.getType() == 2) {
                        marketingMaterialService.updateIntoGroupStatus(bizId, corpId, it.getUserId(), IntoGroupStatusEnum.JOIN_GROUP, owner);
                    }
                } catch (Exception e) {
                    log.error("marketingMaterialService updateIntoGroupStatus error", e);
                }
            }
        }

        return list;
    }

    /**
     * Compares field by field against the stored row and returns at the first difference; a
     * missing stored row counts as a difference. Each branch mirrors a field that
     * newChatRoomRelation sets, so a change in a field not checked here would never be written.
     */
    private boolean diffMember(WeworkChatRoomRelation exist, String owner, Set<String> adminSet, ChatMember member) {
        if (exist == null) {
            return true;
        }
        if (!Objects.equal(member.getName(), exist.getName())) {
            return true;
        }
        // 群昵称
        if (!Objects.equal(member.getGroupNickname(), exist.getGroupNickname())) {
            return true;
        }
        // 类型
        if (!Objects.equal(member.getType(), exist.getType())) {
            return true;
        }
        // 来源
        if (!Objects.equal(member.getJoinScene(), exist.getJoinScene())) {
            return true;
        }
        // 入群时间
        Long joinTime = null;
        if (exist.getJoinTime() != null) {
            joinTime = exist.getJoinTime().getTime() / 1000;
        }
        if (!Objects.equal(member.getJoinTime(), joinTime)) {
            return true;
        }
        // invitor
        String invitor = null;
        if (member.getInvitor() != null) {
            invitor = member.getInvitor().getUserId();
        }
        if (!Objects.equal(invitor, exist.getInvitor())) {
            return true;
        }
        // is_owner
        String memberId = member.getUserId();
        // Owner and admin flags are stored as 1 or 0 and are recomputed here exactly as
        // newChatRoomRelation sets them.
        Integer isOwner = owner.equals(memberId) ? 1 : 0;
        if (!Objects.equal(isOwner, exist.getIsOwner())) {
            return true;
        }
        // is_admin
        Integer isAdmin = adminSet.contains(memberId) ? 1 : 0;
        return !Objects.equal(isAdmin, exist.getIsAdmin());
    }

    /**
     * Maps one API member to a new relation row. joinTime and invitor stay unset when the API
     * omits them, and diffMember later reads them as null.
     */
    private WeworkChatRoomRelation newChatRoomRelation(Long bizId, String corpId, String chatId, String owner, Set<String> adminSet, ChatMember member) {
        String memberId = member.getUserId();
        WeworkChatRoomRelation weworkChatRoomRelation = new WeworkChatRoomRelation();
        weworkChatRoomRelation.setNum(idGen.getNum());
        weworkChatRoomRelation.setBizId(bizId);
        weworkChatRoomRelation.setCorpId(corpId);
        weworkChatRoomRelation.setWeworkRoomId(chatId);
        weworkChatRoomRelation.setMemberId(memberId);
        weworkChatRoomRelation.setName(member.getName());
        weworkChatRoomRelation.setGroupNickname(member.getGroupNickname());
        weworkChatRoomRelation.setType(member.getType());
        weworkChatRoomRelation.setJoinScene(member.getJoinScene());
        if (member.getJoinTime() != null) {
            weworkChatRoomRelation.setJoinTime(new Date(member.getJoinTime() * 1000));
        }
        if (member.getInvitor() != null) {
            weworkChatRoomRelation.setInvitor(member.getInvitor().getUserId());
        }
        weworkChatRoomRelation.setIsOwner(owner.equals(memberId) ? 1 : 0);
        weworkChatRoomRelation.setIsAdmin(adminSet.contains(memberId) ? 1 : 0);

        Date now = new Date();
        weworkChatRoomRelation.setCreateTime(now);
        weworkChatRoomRelation.setUpdateTime(now);
        return weworkChatRoomRelation;
    }

    /**
     * 逻辑删除群
     */
    private void deleteChatRoom(Collection<WeworkChatRoom> list) {
        // Collects the primary ids of the leftover stored rooms and soft-deletes them in one
        // mapper call; an empty collection makes no call at all.
        if (CollectionUtils.isNotEmpty(list)) {
            Set<Long> ids = list.stream().map(WeworkChatRoom::getId).collect(Collectors.toSet());
            log.info("delete chat room, ids:{}", ids);
            weworkChatRoomMapper.logicDeleteByIds(ids);
        }
    }

    /** 逻辑删除群成员 */
    private void deleteChatRoomRelation(Collection<WeworkChatRoomRelation> list) {
        // Soft-deletes all given rows in one call, then records QUIT_GROUP with no owner for each
        // external member. A failed status update is logged and the remaining members are still
        // processed.
        if (CollectionUtils.isNotEmpty(list)) {
            Set<Long> ids = list.stream().map(WeworkChatRoomRelation::getId).collect(Collectors.toSet());
            log.info("delete chat room relation, ids:{}", ids);
            weworkChatRoomRelationMapper.logicDeleteByIds(ids);
            for (WeworkChatRoomRelation weworkChatRoomRelation : list) {
                try {
                    // type=2 为外部联系人
                    if (weworkChatRoomRelation.getType() == 2) {
                        marketingMaterialService.updateIntoGroupStatus(weworkChatRoomRelation.getBizId(), weworkChatRoomRelation.getCorpId(),
                                weworkChatRoomRelation.getMemberId(), IntoGroupStatusEnum.QUIT_GROUP, null);
                    }
                } catch (Exception e) {
                    log.error("marketingMaterialService updateIntoGroupStatus error", e);
                }
            }
        }
    }

    /** 逻辑删除群成员 */
    private void deleteChatRoomRelation(Collection<WeworkChatRoomRelation> list, Integer quitScene) {
        // Same as the one-argument overload, except that the quit scene is stored with the
        // deletion through logicDeleteByIdsWithQuitScene.
        if (CollectionUtils.isNotEmpty(list)) {
            Set<Long> ids = list.stream().map(WeworkChatRoomRelation::getId).collect(Collectors.toSet());
            log.info("delete chat room relation, ids:{}, quitScene:{}", ids, quitScene);
            weworkChatRoomRelationMapper.logicDeleteByIdsWithQuitScene(ids, quitScene);
            for (WeworkChatRoomRelation weworkChatRoomRelation : list) {
                try {
                    // type=2 为外部联系人
                    if (weworkChatRoomRelation.getType() == 2) {
                        marketingMaterialService.updateIntoGroupStatus(weworkChatRoomRelation.getBizId(), weworkChatRoomRelation.getCorpId(),
                                weworkChatRoomRelation.getMemberId(), IntoGroupStatusEnum.QUIT_GROUP, null);
                    }
                } catch (Exception e) {
                    log.error("marketingMaterialService updateIntoGroupStatus error", e);
                }
            }
        }
    }

    /**
     * Event path for a single chat: it looks up an existing bizId, fetches the detail, and writes
     * the room only if diffRoom reports a change, passing and storing a null status. It then
     * inserts new or changed members and soft-deletes stored members the detail no longer lists.
     * It returns quietly when no bizId exists, and detail errors propagate to the caller.
     */
    @Override
    public void create(String accessToken, String corpId, String chatId) {
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }

        // 查询详情
        ChatDetailInfo chatDetail = fetchChatDetail(corpId, chatId);
        WeworkChatRoom existsRoom = weworkChatRoomMapper.getWeworkChatRoom(corpId, chatId);
        List<WeworkChatRoom> addRoomList = Collections.emptyList();
        if (diffRoom(existsRoom, null, chatDetail)) {
            addRoomList = Collections.singletonList(newChatRoom(bizId, corpId, null, chatDetail));
        }

        List<WeworkChatRoomRelation> existsRelation = weworkChatRoomRelationMapper.queryRoomMembers(corpId, chatId);
        Map<String, WeworkChatRoomRelation> existsMemberMap;
        if (CollectionUtils.isNotEmpty(existsRelation)) {
            existsMemberMap = existsRelation.stream()
                    .collect(Collectors.toMap(WeworkChatRoomRelation::getMemberId, it -> it));
        } else {
            existsMemberMap = Collections.emptyMap();
        }

        List<WeworkChatRoomRelation> addRelationList = newChatRoomRelationList(bizId, corpId, chatDetail, existsMemberMap);

        if (CollectionUtils.isNotEmpty(addRoomList)) {
            log.info("save wework chat room, count:{}", addRoomList.size());
            weworkChatRoomMapper.batchInsert(addRoomList);
        }

        if (CollectionUtils.isNotEmpty(addRelationList)) {
            log.info("save wework chat room member, count:{}", addRelationList.size());
            weworkChatRoomRelationMapper.batchInsert(addRelationList);
            // After the insert, each new or changed external member (type 2) is handed to
            // agentIdConvertSyncService one at a time.
            for (WeworkChatRoomRelation it : addRelationList) {
                if (Objects.equal(it.getType(), 2)) {
                    agentIdConvertSyncService.syncExternalUserId(corpId, it.getMemberId());
                }
            }
        }

        // existsMemberMap now holds only members missing from the detail, because
        // newChatRoomRelationList removed the rest.
        deleteChatRoomRelation(existsMemberMap.values());
    }

    /**
     * Same reconciliation as create, plus it reports the membership before and after into the
     * ReplyContext from ReplyContextUtil. When quitScene is given it is stored on the deleted
     * member rows; when it is null the plain deletion is used.
     */
    @Override
    public void modify(String accessToken, String corpId, String chatId, Integer quitScene) {
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }

        // 查询详情
        ChatDetailInfo chatDetail = fetchChatDetail(corpId, chatId);
        WeworkChatRoom existsRoom = weworkChatRoomMapper.getWeworkChatRoom(corpId, chatId);
        List<WeworkChatRoom> addRoomList = Collections.emptyList();
        if (diffRoom(existsRoom, null, chatDetail)) {
            addRoomList = Collections.singletonList(newChatRoom(bizId, corpId, null, chatDetail));
        }
        ReplyContext ctx = ReplyContextUtil.get();
        List<WeworkChatRoomRelation> existsRelation = weworkChatRoomRelationMapper.queryRoomMembers(corpId, chatId);
        Map<String, WeworkChatRoomRelation> existsMemberMap;
        if (CollectionUtils.isNotEmpty(existsRelation)) {
            existsMemberMap = existsRelation.stream()
                    .collect(Collectors.toMap(WeworkChatRoomRelation::getMemberId, it -> it));
        } else {
            existsMemberMap = Collections.emptyMap();
        }
        // Copied before newChatRoomRelationList runs, because keySet is a live view and would lose
        // every still-present member once those entries are removed.
        Set<String> existMemberIds = Sets.newHashSet(existsMemberMap.keySet());
        List<WeworkChatRoomRelation> addRelationList = newChatRoomRelationList(bizId, corpId, chatDetail, existsMemberMap);

        if (CollectionUtils.isNotEmpty(addRoomList)) {
            log.info("save wework chat room, count:{}", addRoomList.size());
            weworkChatRoomMapper.batchInsert(addRoomList);
        }

        if (CollectionUtils.isNotEmpty(addRelationList)) {
            log.info("save wework chat room member, count:{}", addRelationList.size());
            weworkChatRoomRelationMapper.batchInsert(addRelationList);
            for (WeworkChatRoomRelation it : addRelationList) {
                if (Objects.equal(it.getType(), 2)) {
                    agentIdConvertSyncService.syncExternalUserId(corpId, it.getMemberId());
                }
            }
        }
        if (quitScene == null) {
            deleteChatRoomRelation(existsMemberMap.values());
        } else {
            deleteChatRoomRelation(existsMemberMap.values(), quitScene);
        }
        // Re-read after the inserts and deletions so the context receives the membership as now
        // stored.
        Set<String> newMemberIds = weworkChatRoomRelationMapper.queryRoomMemberIds(corpId, chatId);

        ctx.setExistMemberIds(existMemberIds);
        ctx.setNewMemberIds(newMemberIds);
    }

    /**
     * Marks a stored chat as dismissed and does nothing when the room is unknown or already
     * flagged, so a repeated event changes nothing. The update object carries only the id, the
     * flag and the update time, so the selective update touches just those fields.
     */
    @Override
    public void dismiss(String corpId, String chatId) {
        log.info("dismiss wework_chat_room, corpId:{}, chatId:{}", corpId, chatId);
        WeworkChatRoom exist = weworkChatRoomMapper.getWeworkChatRoom(corpId, chatId);
        if (exist == null) {
            log.info("wework_chat_room not found");
            return;
        }
        if (exist.getIsDismiss() != null && exist.getIsDismiss() == 1) {
            return;
        }
        WeworkChatRoom weworkChatRoom = new WeworkChatRoom();
        weworkChatRoom.setId(exist.getId());
        weworkChatRoom.setIsDismiss(1);
        weworkChatRoom.setUpdateTime(new Date());
        weworkChatRoomMapper.updateByPrimaryKeySelective(weworkChatRoom);
    }
    /**
     * Builds a fallback chat name by joining non-blank member names with the separator, in
     * member-list order. A null, empty or single-member list, or a blank joined result, falls back
     * to defaultChatName.
     */
    private String getDisplayName(String corpId, ChatDetailInfo chatDetail) {
        List<ChatMember> memberList = chatDetail.getMemberList();
        log.info("get display name, corpId:{}, memberList:{}", corpId, memberList);
        // 刚建完群，只有一个群成员，这里使用默认的name。
        if (CollectionUtils.isEmpty(memberList) || memberList.size() <= 1) {
            log.info("只有一个群成员，可能是刚建群的状态，使用默认的群名。");
            return defaultChatName;
        }
        StringBuilder sb = new StringBuilder();
        String seperator = "、";
        int size = memberList.size();
        for (int i = 0; i < size; i ++) {
            ChatMember member = memberList.get(i);
            String name = member.getName();
            if (!StringUtils.isBlank(name)) {
                sb.append(name);
                if (i < size - 1) {
                    sb.append(seperator);
                }
            }
        }
        String displayName = sb.toString();
        // 使用name全空格的场景也会导致群聊名称全空格或者blank，统一用默认名称。
        if (StringUtils.isBlank(displayName)) {
            log.info("群名为空，使用默认群名。");
            return defaultChatName;
        }

        // 最大长度
        int maxDisplayNameLength = 20;
        // 超出20个字符就要截取，表情包与普通文字均按1个字符计算
        // 去掉emoji表情包后的长度
        String replaceEmojiStr = displayName.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
        // The pattern removes surrogate code units, and the difference is halved on the basis that
        // each removed emoji used two units. For example, "ab" plus one emoji has length 4 and
        // stripped length 2, so emojiLength is 1 and totalLength is 3.
        int characterLength = replaceEmojiStr.length();
        // emoji表情包的个数
        int emojiLength = (displayName.length() - characterLength) / 2;
        // 计算总长度
        int totalLength = emojiLength + characterLength;
        String name;
        // For example, 25 plain characters count as 25 and are cut to their first 17 plus "...",
        // giving 20; a name counting exactly 20 is returned unchanged.
        if(totalLength>maxDisplayNameLength){
            // 按码点截取，避免截断半个表情，保留17个字符再加省略号
            int offset = displayName.offsetByCodePoints(0, maxDisplayNameLength-3);
            name = displayName.substring(0, offset)+"...";
        }else{
            name = displayName;
        }
        log.info("最终生成群名:{}", name);
        return name;
    }
}
