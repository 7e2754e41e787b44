/*
 * Builds the recipient lists for group sends from three multi-select searches: chat rooms,
 * contacts found through contact-log records (multiSearchQrcode), and contacts chosen by member,
 * org node and conditions (multiSearchContact). A call without a requestId runs the full search
 * and sorts the rows. It then writes all of them as JSON into a WeworkTmpStore row under a new
 * random UUID and returns that id with the first page. A later call that carries the id reads the
 * stored JSON back, applies exclusions and a name filter, and pages it in memory through
 * pageResult. Passing returnAll clears the requestId, so a fresh search always runs and the whole
 * list comes back unpaged. queryMultiSelectSendPair turns either a stored snapshot or a re-run
 * search into 'weworkNum##id' strings for a send task.
 */
package com.syrizo.scrm.groupsend.service.impl;

import cn.mirevo.crm.common.service.CrmCustomerService;
import cn.mirevo.crm.common.service.dto.req.CrmGroupSendFilterQuery;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.QueryType;
import com.syrizo.scrm.common.service.ArrangeService;
import com.syrizo.scrm.common.service.BatchCacheService;
import com.syrizo.scrm.common.service.ConvertService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.contactAnalyse.dto.SearchContactLogParam;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.entity.WeworkTmpStore;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgStatMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkTmpStoreMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.ChatRoomListQuery;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.dto.RelationQueryParams;
import com.syrizo.scrm.dal.wework.dto.SearchChatRoomParam;
import com.syrizo.scrm.dal.wework.dto.WeworkChatRoomUserDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.system.dto.request.UserRoleReqDto;
import com.syrizo.scrm.system.service.UserService;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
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
 * Keeps no per-request state in fields; the only state shared between calls is the temp-store row
 * written under each requestId.
 */
@Service
public class MultiSelectServiceImpl implements MultiSelectService {

    private static final Logger log = LoggerFactory.getLogger(MultiSelectServiceImpl.class);

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;

    @Autowired
    private ContactRelationService contactRelationService;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;

    /**
     * Turns a map of contactId to candidate weworkUserIds into result rows; both contact searches
     * hand their final grouping to it.
     */
    @Autowired
    private ArrangeService arrangeService;

    /**
     * Holds the snapshot rows: insertSelective after each full search, queryByRequestId for every
     * later page and for queryMultiSelectSendPair.
     */
    @Autowired
    private WeworkTmpStoreMapper tmpStoreMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private CustomerStageMapper customerStageMapper;

    @Autowired
    private WeworkContactStageMapper weworkContactStageMapper;

    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;

    /**
     * Supplies the set of contacts over the monthly send quota, used both for the quotaType filter
     * and to set quotaUsed on each result row.
     */
    @Autowired
    private WeworkGroupMsgStatMapper msgStatMapper;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private BatchCacheService batchCacheService;

    @Autowired
    private ConvertService convertService;

    @Autowired
    private CrmCustomerService crmCustomerService;

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private OrgService orgService;

    @Autowired
    private UserService userService;

    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    /**
     * Validates first, then picks the path: returnAll nulls the requestId, so a blank id always
     * means run and store the full search, while a non-blank id reads the earlier snapshot. The
     * request object is mutated, so a caller reusing it after returnAll sees its requestId gone.
     */
    @Override
    public MultiSearchChatroomRespDto multiSearchChatroom(MultiSearchChatroomReq req, boolean returnAll) {
        log.info("multiSearchChatroom with req={}，returnAll={}", req, returnAll);
        req.validate();
        if (returnAll) {
            req.setRequestId(null);
        }
        if (StringUtils.isBlank(req.getRequestId())) {
            // 没有 requestId 需要查询全部数据保存到临时表，然后按指定每页条数返回数据，前端可以按 requestId 反查
            return searchChatroomAndStore(req, returnAll, req.getOperatorId());
        }
        // 按分页查询
        return searchChatroom(req.getRequestId(), req.getNotSelect(), req.getPageDto(), req.getChatroomResultQuery());
    }

    /**
     * Scopes the search by the operator's corpId, not one from the request. Flow: count, fetch
     * rows, collapse them to one row per member-room pair, sort by chatroomId, store every row,
     * then page only when returnAll is false.
     */
    private MultiSearchChatroomRespDto searchChatroomAndStore(MultiSearchChatroomReq req, boolean returnAll, Long operatorId) {
        MultiSearchChatroomRespDto result = new MultiSearchChatroomRespDto();

        User user = userMapper.selectByPrimaryKey(operatorId);
        // checkArgument throws IllegalArgumentException with this message when the operator id
        // matches no user.
        Preconditions.checkArgument(user != null, "operator not exists");
        String corpId = user.getCorpId();

        SearchChatRoomParam param = new SearchChatRoomParam();
        param.setCreateChatroomBegin(req.getCreateChatroomBegin());
        param.setChatroomResultQuery(req.getChatroomResultQuery());
        param.setCreateChatroomEnd(req.getCreateChatroomEnd());
        param.setSelectType(req.getSelectType());
        param.setNotSelect(req.getNotSelect());
        param.setRoomNameContains(req.getRoomNameContains());
        param.setWeworkUserNumList(req.getWeworkUserNumList());
        param.setCorpId(corpId);
        param.setOnlyVip(req.getOnlyVip());
        param.setNotAdmin(req.getNotAdmin());
        // 先查count
        int count = weworkChatRoomMapper.searchChatRoomCount(param);
        if (count == 0) {
            // 没有搜到群聊，返回空集合
            return new MultiSearchChatroomRespDto();
        }
        List<WeworkChatRoomUserDto> weworkChatRoomUserDtos = weworkChatRoomMapper.searchChatRoomList(param);

        // 按 weworkUserId 和 weworkRoomId 分组
        Map<String, List<WeworkChatRoomUserDto>> key2List = weworkChatRoomUserDtos.stream().collect(Collectors.groupingBy(chatRoomUser -> String.format("%s-%s", chatRoomUser.getWeworkUserId(), chatRoomUser.getWeworkRoomId())));

        List<SelectedChatroom2WeworkUserDto> resultList = Lists.newArrayList();
        // 循环外将resultList赋值，不然报：Local variables referenced from an inner class must be final or effectively final
        List<SelectedChatroom2WeworkUserDto> finalResultList = resultList;
        // 遍历 map
        key2List.forEach((key, list) -> {
            WeworkChatRoomUserDto weworkChatRoom = list.get(0);
            SelectedChatroom2WeworkUserDto dto = new SelectedChatroom2WeworkUserDto();
            dto.setChatroomId(weworkChatRoom.getWeworkRoomId());
            dto.setChatroomDigitId(weworkChatRoom.getWeworkDigitId());
            dto.setChatroomName(weworkChatRoom.getName());
            dto.setWeworkAlias(weworkChatRoom.getAlias());
            dto.setWeworkName(weworkChatRoom.getWeworkUserName());
            dto.setWeworkNum(weworkChatRoom.getWeworkUserNum());
            dto.setWeworkUserDigitId(weworkChatRoom.getDigitId());
            dto.setWeworkAvatar(weworkChatRoom.getAvatar());
            finalResultList.add(dto);
        });

        // Sorting by chatroomId before storing fixes the snapshot order; pageResult sorts by the
        // same key again, and because the stream sort is stable, rows of a room shared by several
        // members keep this relative order.
        resultList = resultList.stream().sorted(Comparator.comparing(SelectedChatroom2WeworkUserDto::getChatroomId)).collect(Collectors.toList());

        // A new random UUID for each full search, so identical criteria still create a separate
        // snapshot row each time.
        String requestId = UUID.randomUUID().toString();
        WeworkTmpStore tmpStore = buildTmpStore(operatorId, corpId, resultList, requestId, QueryType.CHAT_ROOM.getType());
        // The whole unpaged list is stored, so later page requests never query the chat-room
        // tables for membership again.
        tmpStoreMapper.insertSelective(tmpStore);

        // With returnAll the caller receives the full list but still gets the new requestId.
        if (!returnAll) {
            Function<SelectedChatroom2WeworkUserDto, String> function = SelectedChatroom2WeworkUserDto::getChatroomId;
            resultList = pageResult(req.getPageDto(), resultList, function);
        }

        result.setList(resultList);
        result.setRequestId(requestId);
        return result;
    }

    /**
     * Exclusions and the name query are applied on each read and never written back to the
     * snapshot, so the same requestId with different notSelect sets yields different pages.
     */
    private MultiSearchChatroomRespDto searchChatroom(String requestId, Set<String> excludeChatRoomIds, PageDto pageDto, String chatroomResultQuery) {
        MultiSearchChatroomRespDto result = new MultiSearchChatroomRespDto();
        WeworkTmpStore tmpStore = tmpStoreMapper.queryByRequestId(requestId);
        // 必须是临时表里面存在的 requestId
        Preconditions.checkArgument(tmpStore != null, "requestId参数非法");
        String storeBody = tmpStore.getStoreBody();
        // The body was written with Jackson in buildTmpStore and is read back here with fastjson
        // into the same DTO type, so the DTO must serialize the same way under both.
        List<SelectedChatroom2WeworkUserDto> resultList = JSONArray.parseArray(storeBody, SelectedChatroom2WeworkUserDto.class);

        // Exclusions match chatroomId only, so every member row of an excluded room is dropped
        // together.
        if (CollectionUtils.isNotEmpty(excludeChatRoomIds)) {
            resultList = resultList.stream().filter(chatroom -> !excludeChatRoomIds.contains(chatroom.getChatroomId())).collect(Collectors.toList());
        }

        // Name filtering runs in the database: only rooms from this snapshot, in the snapshot's
        // corp, with isDismiss 0 and matching the query are returned, and snapshot rows whose room
        // is not returned are dropped from this page while staying in the store.
        if (StringUtils.isNotBlank(chatroomResultQuery)) {
            List<String> chatroomIds = resultList.stream().map(SelectedChatroom2WeworkUserDto::getChatroomId).collect(Collectors.toList());
            ChatRoomListQuery params = new ChatRoomListQuery();
            params.setCorpId(tmpStore.getCorpId());
            params.setIsDismiss(0);
            params.setWeworkRoomIds(chatroomIds);
            params.setName(chatroomResultQuery);
            Set<String> filteredChatroomIds = weworkChatRoomMapper.queryChatRoomList(params)
                    .stream()
                    .map(WeworkChatRoom::getWeworkRoomId)
                    .collect(Collectors.toSet());
            resultList = resultList.stream().filter(chatroom -> filteredChatroomIds.contains(chatroom.getChatroomId())).collect(Collectors.toList());
        }

        Function<SelectedChatroom2WeworkUserDto, String> function = SelectedChatroom2WeworkUserDto::getChatroomId;
        // pageResult writes the post-filter total into pageDto, so the count reflects exclusions
        // and the name filter.
        List<SelectedChatroom2WeworkUserDto> page = pageResult(pageDto, resultList, function);

        result.setList(page);
        result.setRequestId(requestId);
        return result;
    }

    /**
     * Follows the same requestId rules as multiSearchChatroom, but over contacts found through
     * contact-log records; stored pages are served by the shared contact search method, with
     * notSelect as the exclusion set and contactResultQuery as the name filter.
     */
    @Override
    public MultiSearchContactResp multiSearchQrcode(MultiSearchQrCodeReq req, boolean returnAll) {
        log.info("multiSearchQrcode with req={},returnAll={}", req, returnAll);
        req.validate();
        if (returnAll) {
            req.setRequestId(null);
        }
        if (StringUtils.isBlank(req.getRequestId())) {
            // 没有 requestId 需要查询全部数据保存到临时表，然后按指定每页条数返回数据，前端可以按 requestId 反查
            return searchAndStore(req, returnAll, req.getOperatorId());
        }
        // 按分页查询
        return search(req.getRequestId(), req.getNotSelect(), req.getPageDto(), req.getContactResultQuery());
    }

    /**
     * Runs only baseValidate here; searchContactByCondition runs validateParams itself and only on
     * the condition path. Snapshots from this method and from multiSearchQrcode share one DTO, so
     * the same search method pages both.
     */
    @Override
    public MultiSearchContactResp multiSearchContact(MultiSearchContactReq params, boolean returnAll) {
        log.info("selectContactByParams, params:{},returnAll={}", params, returnAll);
        params.baseValidate();
        if (returnAll) {
            params.setRequestId(null);
        }
        if (StringUtils.isBlank(params.getRequestId())) {
            // 没有 requestId 需要查询全部数据保存到临时表，然后按指定每页条数返回数据，前端可以按 requestId 反查
            return searchAndStoreContact(params, returnAll, params.getOperatorId());
        }

        // 按分页查询
        return search(params.getRequestId(), params.getExcludeContactIds(), params.getPageDto(), params.getQuery());
    }

    /**
     * 根据 requestId 在临时表里面查询数据，查到的数据在进行内存分页
     */
    private MultiSearchContactResp search(String requestId, Set<String> excludeContactIds, PageDto pageDto, String contactResultQuery) {
        MultiSearchContactResp result = new MultiSearchContactResp();
        // Set before any check, so even the empty-list response echoes the requestId back.
        result.setRequestId(requestId);

        WeworkTmpStore tmpStore = tmpStoreMapper.queryByRequestId(requestId);
        // 必须是临时表里面存在的 requestId
        Preconditions.checkArgument(tmpStore != null, "requestId参数非法");
        String storeBody = tmpStore.getStoreBody();
        List<SelectedContact2WeworkUserDto> resultList = JSONArray.parseArray(storeBody, SelectedContact2WeworkUserDto.class);
        // An empty stored list returns an empty page without calling pageResult, so pageDto's
        // count is not updated in that case.
        if (CollectionUtils.isEmpty(resultList)) {
            result.setList(Lists.newArrayList());
            return result;
        }

        if (CollectionUtils.isNotEmpty(excludeContactIds)) {
            resultList = resultList.stream().filter(contact -> !excludeContactIds.contains(contact.getContactId())).collect(Collectors.toList());
        }

        // Pairs are built after exclusions, so the name query is limited to the member-contact
        // pairs still in the list.
        List<ContactWeworkNumPair> contactWeworkNumPairs = resultList.stream()
                .map(contact -> new ContactWeworkNumPair(contact.getWeworkNum(), contact.getContactId())).collect(Collectors.toList());

        if (StringUtils.isNotBlank(contactResultQuery)) {
            // Name matching runs in SQL within the snapshot's corp; only contactIds come back, so
            // rows are kept by contactId alone.
            Set<String> filteredContactIds = weworkContactRelationMapper.queryContactInfoByWeworkUserNumAndNameQuery(tmpStore.getCorpId(), contactResultQuery, contactWeworkNumPairs)
                    .stream()
                    .map(contactInfo -> contactInfo.getContactId())
                    .collect(Collectors.toSet());
            resultList = resultList.stream().filter(contact -> filteredContactIds.contains(contact.getContactId())).collect(Collectors.toList());
        }

        Function<SelectedContact2WeworkUserDto, String> function = SelectedContact2WeworkUserDto::getContactId;
        List<SelectedContact2WeworkUserDto> page = pageResult(pageDto, resultList, function);

        result.setList(page);
        return result;
    }

    /**
     * Narrows contact-log records step by step: by add time, groups, plan, market type and VIP
     * flag; then by customer stage; then to member-contact pairs still present in the relation
     * data; then by include and exclude tags; then by monthly quota. Any step that leaves nothing
     * returns an empty response and writes no snapshot. The survivors are arranged, sorted, stored
     * with query type QRCODE and paged unless returnAll is set.
     */
    private MultiSearchContactResp searchAndStore(MultiSearchQrCodeReq req, boolean returnAll, Long operatorId) {
        MultiSearchContactResp result = new MultiSearchContactResp();

        // 1、请求参数中的时间范围，请求参数中的成员列表 limit by 通过获客链接表 查询获取的数据
        // 2、最终查询到的客户、成员列表， 查企微关系表, 是删除的不存在， res intersect 上面的结果

        User user = userMapper.selectByPrimaryKey(operatorId);
        Preconditions.checkArgument(user != null, "operator not exists");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        SearchContactLogParam param = new SearchContactLogParam();
        param.setCorpId(corpId);
        param.setAddTimeBegin(req.getAddTimeBegin());
        param.setAddTimeEnd(req.getAddTimeEnd());
        param.setGroupIds(req.getGroupIds());
        param.setPlanNum(req.getPlanId());
        param.setMarketType(req.getMarketType());
        param.setOnlyVip(req.getOnlyVip());
        List<WeworkContactLog> contactLogs = weworkContactLogMapper.searchByParams(param);
        if (CollectionUtils.isEmpty(contactLogs)) {
            // 查到的加好友记录为空，返回空集合
            return new MultiSearchContactResp();
        }

        // 按阶段筛选客户和成员, 这里是查询这个阶段结果表里面的记录
        if (CollectionUtils.isNotEmpty(req.getStageIds())) {
            // The chosen stages are loaded for this biz and corp and split by their type field,
            // ids of type 1 and type 2 going into separate parameter lists of queryByStage.
            List<CustomerStage> customerStages = customerStageMapper.queryListById(bizId, corpId, req.getStageIds());
            Preconditions.checkArgument(customerStages != null, "stageIds not exists");

            Map<Integer, List<CustomerStage>> type2List = customerStages.stream().collect(Collectors.groupingBy(CustomerStage::getType));
            List<Long> status1StageIds = type2List.getOrDefault(1, Lists.newArrayList()).stream().map(CustomerStage::getId).collect(Collectors.toList());
            List<Long> status2StageIds = type2List.getOrDefault(2, Lists.newArrayList()).stream().map(CustomerStage::getId).collect(Collectors.toList());

            // distinct keeps one pair per member and contact even when a contact has several log
            // rows under the same member.
            List<ContactWeworkNumPair> contactWeworkNumPairs = contactLogs.stream()
                    .map(contactLog -> new ContactWeworkNumPair(contactLog.getWeworkUserNum(), contactLog.getContactId()))
                    .distinct()
                    .collect(Collectors.toList());

            List<WeworkContactStage> weworkContactStages = weworkContactStageMapper.queryByStage(corpId, status1StageIds, status2StageIds, contactWeworkNumPairs);
            // Keys join contactId and weworkUserNum with '$$', e.g. contact c1 under member n5
            // gives 'c1$$n5'; a log row survives only if its own pair matches, so a contact in the
            // stage under one member is dropped under the others.
            Set<String> contactIdAndWeworkUserNumSet = weworkContactStages.stream()
                    .map(contactStage -> StringUtils.join(new String[]{contactStage.getContactId(), contactStage.getWeworkUserNum()}, "$$"))
                    .collect(Collectors.toSet());
            contactLogs = contactLogs.stream()
                    .filter(contactLog -> contactIdAndWeworkUserNumSet.contains(StringUtils.join(new String[]{contactLog.getContactId(), contactLog.getWeworkUserNum()}, "$$")))
                    .collect(Collectors.toList());
        }

        // Stage filtering can empty the list, hence the second emptiness check.
        if (CollectionUtils.isEmpty(contactLogs)) {
            return new MultiSearchContactResp();
        }

        // 校验这些用户是否存在
        List<String> weworkUserNums = contactLogs.stream().map(WeworkContactLog::getWeworkUserNum).distinct().collect(Collectors.toList());
        // 这里查询全部员工记录就可以，不用set
        Map<String, String> num2WeworkUserIds = weworkUserService.getWeworkUserIdMapByNums(weworkUserNums);

        // The numbers are mapped to member ids; collecting into a Set removes repeated log rows
        // for the same member and contact.
        Set<ContactWeworkPair> contactWeworkPairs = contactLogs.stream()
                .map(contactLog -> new ContactWeworkPair(num2WeworkUserIds.get(contactLog.getWeworkUserNum()), contactLog.getContactId()))
                .collect(Collectors.toSet());

        // 排除已选择的数据
        if (CollectionUtils.isNotEmpty(req.getNotSelect())) {
            // notSelect holds contactIds, so excluding a contact removes it under every member.
            contactWeworkPairs = contactWeworkPairs.stream().filter(pair -> !req.getNotSelect().contains(pair.getContactId())).collect(Collectors.toSet());
        }

        // 根据 corpId weworkUserIds contactIds 过滤 contactWeworkList
        List<ContactWeworkPair> remainContactWeworkList = contactRelationService.queryRemain(corpId, contactWeworkPairs, req.getOnlyVip());
        if (CollectionUtils.isEmpty(remainContactWeworkList)) {
            return new MultiSearchContactResp();
        }
        // From here on filtering works on contactIds alone; the member pairing is rebuilt from
        // remainContactWeworkList at the end.
        Set<String> contactIds = remainContactWeworkList.stream().map(ContactWeworkPair::getContactId).collect(Collectors.toSet());

        List<TagGroupPair> groupTags = Lists.newArrayList();
        List<TagGroupPair> excludeGroupTags = Lists.newArrayList();
        // Both tag lists are flattened into (tagId, groupId) pairs before they reach the tag
        // queries.
        fillGroupTags(groupTags, req.getIncludeTags());
        fillGroupTags(excludeGroupTags, req.getNotIncludeTags());

        Set<String> newContactIds = Sets.newHashSet();
        // group by corpId weworkUserId and limit by group and tag
        if (req.getFilterType() != null) {
            // filterType picks the include query: 0 calls queryMatchedContactIdAndIncludeOne and 1
            // queryMatchedContactIdAndIncludeAll with the include pairs, 2 calls
            // queryNotExistsContactId with no tags; any other value leaves newContactIds empty and
            // ends the search, while a null filterType skips tag inclusion altogether.
            switch (req.getFilterType()) {
                case 0:
                    newContactIds = weworkContactTagMapper.queryMatchedContactIdAndIncludeOne(corpId, contactIds, groupTags);
                    break;
                case 1:
                    newContactIds = weworkContactTagMapper.queryMatchedContactIdAndIncludeAll(corpId, contactIds, groupTags);
                    break;
                case 2:
                    newContactIds = weworkContactTagMapper.queryNotExistsContactId(corpId, contactIds);
                    break;
                default:
                    break;
            }
            if (CollectionUtils.isEmpty(newContactIds)) {
                return new MultiSearchContactResp();
            }
            contactIds = newContactIds;
        }


        // The exclude mapping differs from the include one: a null or 1 excludeFilterType uses the
        // include-one query, 0 uses the include-all query.
        Set<String> excludeContactIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(req.getNotIncludeTags())) {
            if (req.getExcludeFilterType() == null || req.getExcludeFilterType().intValue() == 1) {
                excludeContactIds = weworkContactTagMapper.queryMatchedContactIdAndIncludeOne(corpId, contactIds, excludeGroupTags);
            } else if (req.getExcludeFilterType().intValue() == 0) {
                excludeContactIds = weworkContactTagMapper.queryMatchedContactIdAndIncludeAll(corpId, contactIds, excludeGroupTags);
            }
        }

        // Type 2 runs whether or not notIncludeTags is set and replaces any earlier result, e.g.
        // excludeFilterType 2 with an empty notIncludeTags list still removes every contact
        // returned by queryNotExistsContactId.
        if (Objects.nonNull(req.getExcludeFilterType()) && req.getExcludeFilterType().intValue() == 2) {
            excludeContactIds = weworkContactTagMapper.queryNotExistsContactId(corpId, contactIds);
        }

        if (CollectionUtils.isNotEmpty(contactIds) && CollectionUtils.isNotEmpty(excludeContactIds)) {
            // removeAll mutates contactIds in place; the set here is either a mapper result or one
            // collected earlier in this method.
            contactIds.removeAll(excludeContactIds);
            if (CollectionUtils.isEmpty(contactIds)) {
                log.info("移除不包含的客户后集合为空");
                return new MultiSearchContactResp();
            }
        }

        Set<String> overQuotaContactIds = null;
        // The month key is the current time formatted as yyyyMM, so the over-quota lookup starts
        // over with each calendar month.
        String month = DateUtil.getCurTimeString("yyyyMM");
        //本月没超多少条，下月群发数量还原
        overQuotaContactIds = msgStatMapper.queryOverQuotaContactIds(param.getCorpId(), month, contactIds);

        // quotaType 1 keeps contacts not over quota, any other non-null value keeps only those
        // over quota, and null keeps all; with contacts {a,b,c} and over-quota {b}, type 1 leaves
        // {a,c} and type 2 leaves {b}.
        if (Objects.nonNull(req.getQuotaType())) {
            Set<String> finalOverQuotaContactIds = overQuotaContactIds;
            if (req.getQuotaType().equals(1)) {
                contactIds = contactIds.stream().filter(contactId -> !finalOverQuotaContactIds.contains(contactId)).collect(Collectors.toSet());
            } else {
                contactIds = contactIds.stream().filter(contactId -> finalOverQuotaContactIds.contains(contactId)).collect(Collectors.toSet());
            }
        }

        Set<String> finalNewContactIds = contactIds;
        // Rebuilds contactId to member ids from the remaining pairs, keeping only surviving
        // contacts; a contact reachable through two members maps to both.
        Map<String, List<String>> contactId2UserIds = remainContactWeworkList.stream()
                .filter(pair -> finalNewContactIds.contains(pair.getContactId()))
                .collect(Collectors.groupingBy(
                        ContactWeworkPair::getContactId,
                        Collectors.mapping(ContactWeworkPair::getWeworkUserId, Collectors.toList())
                ));

        // The arranged rows, not the raw pairs, are what get sorted, stored and paged.
        List<SelectedContact2WeworkUserDto> resultList = arrangeService.arrangeAvailableWeworkUserId(corpId, contactId2UserIds);
        resultList = resultList.stream().sorted(Comparator.comparing(SelectedContact2WeworkUserDto::getContactId)).collect(Collectors.toList());

        for (SelectedContact2WeworkUserDto contact2WeworkUserDto : resultList) {
            // quotaUsed is true exactly when the contact is absent from this month's over-quota
            // set.
            contact2WeworkUserDto.setQuotaUsed(!overQuotaContactIds.contains(contact2WeworkUserDto.getContactId()));
        }

        String requestId = UUID.randomUUID().toString();
        // Stored with query type QRCODE, which queryMultiSelectSendPair reads back with the
        // contact DTO.
        WeworkTmpStore tmpStore = buildTmpStore(operatorId, corpId, resultList, requestId, QueryType.QRCODE.getType());
        tmpStoreMapper.insertSelective(tmpStore);

        if (!returnAll) {
            Function<SelectedContact2WeworkUserDto, String> function = SelectedContact2WeworkUserDto::getContactId;
            resultList = pageResult(req.getPageDto(), resultList, function);
        }

        result.setList(resultList);
        result.setRequestId(requestId);
        return result;
    }

    /**
     * Appends one TagGroupPair per tag to the caller's list, carrying the group id of its group; a
     * null or empty list adds nothing, and group 7 with tags 1 and 2 adds (1,7) and (2,7).
     */
    private void fillGroupTags(List<TagGroupPair> groupTags, List<TagGroupParams> tagGroupParamList) {
        if (CollectionUtils.isNotEmpty(tagGroupParamList)) {
            for (TagGroupParams tagsDto : tagGroupParamList) {
                for (WeworkTagParams tagItem : tagsDto.getWeworkTags()) {
                    TagGroupPair item = new TagGroupPair();
                    item.setTagId(tagItem.getId());
                    item.setGroupId(tagsDto.getGroupId());
                    groupTags.add(item);
                }
            }
        }
    }

    /**
     * 对结果排序后进行内存分页
     */
    @Override
    public <T, U extends Comparable<? super U>> List<T> pageResult(PageDto pageDto, List<T> resultList, Function<T, U> function) {
        // Always sorts into a new list by the given key, so callers may pass lists in any order;
        // the stream sort is stable, so equal keys keep their incoming order.
        List<T> sorted = resultList.stream()
                .sorted(Comparator.comparing(function))
                .collect(Collectors.toList());

        List<T> page;

        // 计算分页
        if (pageDto != null) {
            int count = sorted.size();
            int pageSize = pageDto.getPageSize();

            // The offset is clamped to the list size and the page length to what remains: with 25
            // rows, offset 20 and page size 10 the page holds rows 20 to 24 (5 rows); with offset
            // 30 the offset becomes 25 and the page is empty.
            int offset = Math.min(pageDto.getOffset(), count);

            int currentPageSize = Math.min((count - offset), pageSize);

            // subList is a view over sorted, which is a fresh list, so the page does not share
            // storage with the caller's list.
            page = sorted.subList(offset, offset + currentPageSize);

            // pageDto is mutated: count becomes the full filtered total and curPageCount the size
            // of this page, and the caller reads them back from the same object.
            pageDto.setCount(count);
            pageDto.setCurPageCount(currentPageSize);
        } else {
            // Without a pageDto the whole sorted list is returned and nothing is counted.
            page = sorted;
        }
        return page;
    }

    /**
     * 构建临时表对象
     */
    private <T> WeworkTmpStore buildTmpStore(Long operatorId, String corpId, List<T> resultList, String requestId, Integer queryType) {
        WeworkTmpStore tmpStore = new WeworkTmpStore();
        tmpStore.setCreateTime(new Date());
        tmpStore.setIsDeleted(0);
        tmpStore.setCreateBy(operatorId);
        tmpStore.setRequestId(requestId);
        tmpStore.setCorpId(corpId);
        tmpStore.setQueryType(queryType);
        try {
            // The list is serialized with Jackson; on failure the error is only logged and the row
            // comes back without a store body, and the caller inserts it as is.
            tmpStore.setStoreBody(JacksonUtils.getInstance().writeValueAsString(resultList));
        } catch (JsonProcessingException e) {
            log.error("生成json失败", e);
        }
        return tmpStore;
    }

    /**
     * Assembles the final relation query for searchContactByCondition: corp, member scope and
     * narrowed contactIds, the request's sex, add-time range, name query and VIP flag, plus the
     * merged exclude set.
     */
    private RelationQueryParams buildRelationQueryParams(String corpId, Collection<String> weworkUserIds, Set<String> contactIds, MultiSearchContactReq params, Set<String> excludeContactIds) {
        RelationQueryParams relationQueryParams = new RelationQueryParams();
        relationQueryParams.setCorpId(corpId);
        relationQueryParams.setWeworkUserIds(weworkUserIds);
        relationQueryParams.setContactIds(contactIds);
        relationQueryParams.setSex(params.getSex());
        relationQueryParams.setAddStartTime(params.getAddStartTime());
        relationQueryParams.setAddEndTime(params.getAddEndTime());
        relationQueryParams.setExcludeContactIds(excludeContactIds);
        relationQueryParams.setQuery(params.getQuery());
        relationQueryParams.setOnlyVip(params.getOnlyVip());
        return relationQueryParams;
    }

    /**
     * Resolves the members to search, from explicit member numbers plus members of the chosen org
     * nodes and their descendants. When the caller manages no nodes it narrows them to the
     * caller's own member. It then fetches relations for all contacts or by conditions and, when
     * CRM is on, filters them by batch and leads data. Finally it applies the quota filter,
     * arranges and sorts the rows, and stores them with query type CONTACT.
     */
    private MultiSearchContactResp searchAndStoreContact(MultiSearchContactReq params, boolean returnAll, Long operatorId) {
        log.info("searchAndStoreContact,params:{},returnAll:{},operatorId:{}", params, returnAll, operatorId);
        MultiSearchContactResp result = new MultiSearchContactResp();

        // Two number-to-id maps are merged; a member named directly and through a department
        // appears once, keyed by its number.
        Map<String, String> totalMap = Maps.newHashMap();
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(params.getWeworkUserNums());
        if (MapUtils.isNotEmpty(weworkUserNum2IdMap)) {
            totalMap.putAll(weworkUserNum2IdMap);
        }
        if (CollectionUtils.isNotEmpty(params.getNodeIds())) {
            // Node ids expand to all descendant nodes in the biz, then to department ids, then to
            // member numbers in those departments, then to member ids.
            Set<Long> allNodeIds = nodeService.getPosterityIds(params.getNodeIds(), params.getBizId());
            // 节点ID 转为 部门ID
            Set<Integer> deptIds = orgService.getDepartmentIds(allNodeIds);
            // 查询 企微成员user_num
            Set<String> weworkUserNums = weworkDepartmentUserMapper.queryUserNumByDeptIds(params.getCorpId(), deptIds);
            // 根据 user_num 查询 企微成员ID和user_num 关系
            Map<String, String> wuNumAndIdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
            log.info("根据部门查询成员，部门ID:{},成员数量:{},成员ID:{}", deptIds, wuNumAndIdMap.size(), wuNumAndIdMap.keySet());
            if (MapUtils.isNotEmpty(wuNumAndIdMap)) {
                totalMap.putAll(wuNumAndIdMap);
            }
        }
        // values() is a view over totalMap, which is not changed after this point.
        Collection<String> weworkUserIds = totalMap.values();

        // The logged-in user, not operatorId, decides the visibility scope below.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        UserRoleReqDto userRoleReqDto = new UserRoleReqDto();
        userRoleReqDto.setUserId(userInfo.getId());
        List<UserRoleRespDto> userRoles = userService.userRoleDetail(userRoleReqDto);
        log.info("searchAndStoreContact get userRoles info : {}, userId: {}", userRoles, userInfo.getId());
        // 该admin用户的 管辖节点集合
        Set<Long> managerNodeIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(userRoles)) {
            for (UserRoleRespDto userRole : userRoles) {
                if (CollectionUtils.isNotEmpty(userRole.getManageNodeIds())) {
                    for (Long nodeId : userRole.getManageNodeIds()) {
                        // 管辖节点排除0或null的节点
                        if (nodeId != null && nodeId != 0) {
                            managerNodeIds.add(nodeId);
                        }
                    }
                }
            }
        }
        log.info("searchAndStoreContact get managerNodeIds : {}, userId: {}", managerNodeIds, userInfo.getId());
        // 没有管辖节点时只查当前员工自己的客户
        if (CollectionUtils.isEmpty(managerNodeIds)) {
            // Without managed nodes the member list built from the request is replaced by the
            // user's own member id; if the user has none, an empty response is returned.
            String ownerWeworkUserId = userMapper.queryWeworkUserIdOfUser(userInfo.getId());
            //当前员工自己的
            if (StringUtils.isNotBlank(ownerWeworkUserId)) {
                weworkUserIds = Sets.newHashSet(ownerWeworkUserId);
            } else {
                return new MultiSearchContactResp();
            }
        }

        log.info("searchAndStoreContact get weworkUserIds: {}", weworkUserIds);

        List<WeworkContactRelation> relations;
        // selectContactType 0 takes every contact of the members, minus excludeContactIds and by
        // VIP flag; any other value, null included, goes through searchContactByCondition.
        if (NumberUtils.INTEGER_ZERO.equals(params.getSelectContactType())) {
            // 选全部客户
            relations = searchAllContact(params.getCorpId(), weworkUserIds, params.getExcludeContactIds(), params.getOnlyVip());
        } else {
            // 根据条件筛选客户
            relations = searchContactByCondition(params, weworkUserIds);
        }

        // 获取到的联系人ID集合
        if (CollectionUtils.isEmpty(relations)) {
            log.info("根据条件params:{}未获取到记录", params);
            return new MultiSearchContactResp();
        }
        // The list may repeat a contact reachable through several members; it feeds the CRM
        // conversion and the over-quota lookup.
        List<String> contactIds = relations.stream().map(WeworkContactRelation::getContactId).collect(Collectors.toList());

        Long bizId = params.getBizId();

        // Neither CRM filter runs unless the biz has CRM enabled, and relations pass through
        // untouched when no batchId and no leadsTypes are given.
        Boolean openCrm = scrmBizService.isOpenCrm(bizId);
        if (openCrm) {
            Set<String> filterResultSets = Sets.newHashSet();
            boolean filterEnable = false;
            // 存在批次ID
            if (StringUtils.isNotBlank(params.getBatchId())) {
                filterEnable = true;
                // 根据 批次id 找到 customerNums
                List<String> customerNums = batchCacheService.getCacheDataByBatchId(params.getBatchId());
                if (CollectionUtils.isEmpty(customerNums)) {
                    return new MultiSearchContactResp();
                }
                // 根据 customerNums 批量转为 contactId
                collectContactIds(convertService.execConvert(bizId, customerNums, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.WEWORK_CONTACT_ID), filterResultSets);
            }
            if (CollectionUtils.isNotEmpty(params.getLeadsTypes())) {
                filterEnable = true;
                // The leads filter goes contactId to customerNum, then to the main customer
                // number, then to every leads customer number of that main number. It asks the CRM
                // service which of those match leadsTypes and converts the survivors back to
                // contactIds. Empty numbers are dropped at each step.
                Map<String, String> contactId2CustomerNum = convertService.execConvert(bizId, contactIds, OperatorResultCustomerType.WEWORK_CONTACT_ID, OperatorResultCustomerType.CUSTOMER_NUM);
                // 过滤出 customerNum
                Set<String> customerNums = contactId2CustomerNum.values().stream().filter(customerNum -> StringUtils.isNotEmpty(customerNum)).collect(Collectors.toSet());
                Map<String, String> customerNum2MainNum = ccCustomerNumService.getMainNumByCustomerNum(bizId, customerNums);
                // 根据 主客户号 查询 其所有客户节点
                Map<String, List<String>> mainNum2LeadsCustomerNums = ccCustomerNumService.getLeadsCustomerNumByMainNums(bizId, customerNum2MainNum.values().stream().filter(mainNum -> StringUtils.isNotEmpty(mainNum)).collect(Collectors.toList()));
                CrmGroupSendFilterQuery query = new CrmGroupSendFilterQuery();
                query.setBizId(bizId);
                query.setCustomerNums(mainNum2LeadsCustomerNums.values().stream().flatMap(customerNums2 -> customerNums2.stream()).filter(customerNum -> StringUtils.isNotEmpty(customerNum)).collect(Collectors.toSet()));
                query.setLeadsTypes(params.getLeadsTypes());
                // 使用 crm 服务的方法进行过滤
                Set<String> finalCustomerNums = crmCustomerService.filterCustomerNumByLeadsTypes(query);
                collectContactIds(convertService.execConvert(bizId, finalCustomerNums, OperatorResultCustomerType.CUSTOMER_NUM, OperatorResultCustomerType.WEWORK_CONTACT_ID), filterResultSets);
            }

            // The allowed set is the union of the batch and leads results, not their overlap:
            // batch {a,b} and leads {c} with relations for a, c and d keep a and c.
            if (filterEnable) {
                relations = relations.stream().filter(relation -> filterResultSets.contains(relation.getContactId())).collect(Collectors.toList());
            }
        }
        Set<String> overQuotaContactIds = null;
        String month = DateUtil.getCurTimeString("yyyyMM");
        //本月没超多少条，下月群发数量还原
        overQuotaContactIds = msgStatMapper.queryOverQuotaContactIds(params.getCorpId(), month, contactIds);

        if (Objects.nonNull(params.getQuotaType())) {
            Set<String> finalOverQuotaContactIds = overQuotaContactIds;
            if (params.getQuotaType().equals(1)) {
                relations = relations.stream().filter(relation -> !finalOverQuotaContactIds.contains(relation.getContactId())).collect(Collectors.toList());
            } else {
                relations = relations.stream().filter(relation -> finalOverQuotaContactIds.contains(relation.getContactId())).collect(Collectors.toList());
            }
        }
        // Surviving relations are grouped into contactId to member ids for arrangement.
        Map<String, List<String>> contactId2UserIdsMap = relations.stream()
                .collect(Collectors.groupingBy(WeworkContactRelation::getContactId,
                        Collectors.mapping(WeworkContactRelation::getWeworkUserId, Collectors.toList())));

        List<SelectedContact2WeworkUserDto> resultList = arrangeService.arrangeAvailableWeworkUserId(params.getCorpId(), contactId2UserIdsMap);
        resultList = resultList.stream().sorted(Comparator.comparing(SelectedContact2WeworkUserDto::getContactId)).collect(Collectors.toList());

        for (SelectedContact2WeworkUserDto contact2WeworkUserDto : resultList) {
            // Same rule as searchAndStore: true when the contact is not over quota this month.
            contact2WeworkUserDto.setQuotaUsed(!overQuotaContactIds.contains(contact2WeworkUserDto.getContactId()));
        }

        String requestId = UUID.randomUUID().toString();
        // Stored with query type CONTACT, read back through the contact DTO by search and
        // queryMultiSelectSendPair.
        WeworkTmpStore tmpStore = buildTmpStore(operatorId, params.getCorpId(), resultList, requestId, QueryType.CONTACT.getType());
        tmpStoreMapper.insertSelective(tmpStore);

        if (!returnAll) {
            Function<SelectedContact2WeworkUserDto, String> function = SelectedContact2WeworkUserDto::getContactId;
            resultList = pageResult(params.getPageDto(), resultList, function);
        }

        result.setList(resultList);
        result.setRequestId(requestId);
        return result;
    }

    /**
     * Adds every contactId value of a customerNum-to-contactId conversion result to the shared
     * filter set; duplicates collapse and an empty map adds nothing.
     */
    private void collectContactIds(Map<String, String> customerNum2ContactIdMap, Set<String> filterResultSets) {
        Map<String, String> customerNum2ContactId = customerNum2ContactIdMap;
        // 取出 contactId
        Set<String> matchContactIds = customerNum2ContactId.values().stream().collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(matchContactIds)) {
            filterResultSets.addAll(matchContactIds);
        }
    }

    /**
     * 全部客户 从关系表里找出 contactId corpId
     */
    @Override
    public List<WeworkContactRelation> searchAllContact(String corpId, Collection<String> weworkUserIds, Collection<String> excludeContactIds, Integer onlyVip) {
        // A null or empty corpId, or no member ids, returns an empty list without querying, which
        // is how a caller with no resolvable members gets no contacts.
        if (StringUtils.isEmpty(corpId) || CollectionUtils.isEmpty(weworkUserIds)) {
            return Lists.newArrayList();
        }
        return weworkContactRelationMapper.selectByCorpIdAndWeworkUserIds(corpId, weworkUserIds, excludeContactIds, onlyVip);
    }

    /**
     * Intersects contact-id sources in this order: chat-room members, marketing-plan contacts,
     * customer-stage contacts, tag conditions. An empty contactIds set means no source has applied
     * yet, so the first source fills it and each later one retains only the overlap. Any source
     * that yields nothing, or an empty overlap, returns an empty list at once. Exclusions come
     * last, and the final relation query runs with the narrowed ids.
     */
    @Override
    public List<WeworkContactRelation> searchContactByCondition(MultiSearchContactReq params, Collection<String> weworkUserIds) {
        log.info("searchContactByCondition,params:{},weworkUserIds:{}", params, weworkUserIds);
        params.validateParams();
        // Member ids are turned into member numbers because the marketing and stage queries take
        // numbers.
        List<String> weworkUserNums = weworkUserMapper.queryWeworkUserNumByIds(params.getCorpId(), weworkUserIds);
        List<WeworkContactRelation> relations = Lists.newArrayList();
        String corpId = params.getCorpId();
        //有交集源
        Set<String> contactIds = Sets.newHashSet();

        //群聊成员与员工好友交集
        if (CollectionUtils.isNotEmpty(params.getRoomIds())) {
            // Room members are gathered by corp and room only; the member restriction comes from
            // the final relation query.
            Set<String> memberIds = weworkChatRoomRelationMapper.selectMemberIdsByCorpIdAndRoomIds(corpId, params.getRoomIds());
            if (CollectionUtils.isEmpty(memberIds)) {
                log.info("根据corpId:{},roomIds:{}未获取到成员", corpId, params.getRoomIds());
                return relations;
            }
            contactIds.addAll(memberIds);
        }

        //营销计划发送的好友与员工好友交集
        //判断是否要联查营销计划
        if (CollectionUtils.isNotEmpty(params.getMarketingPlanNums())) {
            Set<String> marketingContactIds = weworkContactLogMapper.selectContactIdsByParams(corpId, weworkUserNums, params.getMarketingPlanNums());
            if (CollectionUtils.isEmpty(marketingContactIds)) {
                log.info("根据corpId:{},marketingPlanIds:{}, weworkUserNums:{}未获取到记录", corpId, params.getMarketingPlanNums(), weworkUserNums);
                return relations;
            }
            // If rooms gave {a,b,c} and marketing gives {b,c,d}, {b,c} remains; had no rooms been
            // chosen, contactIds would become {b,c,d}.
            if (CollectionUtils.isEmpty(contactIds)) {
                contactIds.addAll(marketingContactIds);
            } else {
                contactIds.retainAll(marketingContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    log.info("marketing 没有交集");
                    return relations;
                }
            }
        }

        //客户阶段与员工好友交集
        //判断是否联查客户阶段
        if (CollectionUtils.isNotEmpty(params.getStageIds())) {
            Set<Long> stageIds = params.getStageIds();
            log.info("stageIds:{}", stageIds);
            // Stage ids are split by stored type, 1 for the following query and 2 for the finish
            // query; ids of other types or unknown ids fall in neither, and if nothing is
            // collected the search ends.
            Set<Long> followingStageIds = customerStageMapper.selectIdsByIdsAndType(stageIds, 1);
            Set<Long> finishStageIds = customerStageMapper.selectIdsByIdsAndType(stageIds, 2);
            Set<String> stageContactIds = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(followingStageIds)) {
                //跟进中阶段
                Set<String> followingContactIds = weworkContactStageMapper.selectContactIdsByFollowingStageIds(corpId, weworkUserNums, followingStageIds);
                // If a split set is non-empty but its query returns nothing, the whole search
                // ends, even when the other type would have matched.
                if (CollectionUtils.isEmpty(followingContactIds)) {
                    log.info("根据followingStageIds:{}未查询到记录", followingStageIds);
                    return relations;
                }
                stageContactIds.addAll(followingContactIds);
            }
            if (CollectionUtils.isNotEmpty(finishStageIds)) {
                //跟进完成阶段
                Set<String> finishContactIds = weworkContactStageMapper.selectContactIdsByFinishStageIds(corpId, weworkUserNums, finishStageIds);
                if (CollectionUtils.isEmpty(finishContactIds)) {
                    log.info("根据finishContactIds:{}未查询到记录", finishContactIds);
                    return relations;
                }
                // Following and finish results are united before the overlap with earlier sources.
                stageContactIds.addAll(finishContactIds);
            }
            if (CollectionUtils.isEmpty(stageContactIds)) {
                log.info("根据stageIds:{}未获取到客户", stageIds);
                return relations;
            }
            if (CollectionUtils.isEmpty(contactIds)) {
                contactIds.addAll(stageContactIds);
            } else {
                contactIds.retainAll(stageContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    log.info("stage 没有交集");
                    return relations;
                }
            }
        }

        if (Objects.nonNull(params.getTagCondition())) {
            Set<String> includeTagContactIds = Sets.newHashSet();
            // tagCondition 2 uses selectNoneTagContact, 1 selectSameMeetTagContactIds and 0
            // selectMeetOneOfTageContactIds with includeTags; any other value leaves
            // includeTagContactIds empty and ends the search.
            if (params.getTagCondition().intValue() == 2) {
                //无任何标签客户
                Set<String> noneTagContactIds = weworkContactRelationMapper.selectNoneTagContact(corpId, weworkUserIds);
                //查询无任何标签的客户
                if (CollectionUtils.isEmpty(noneTagContactIds)) {
                    log.info("未获取到无任何标签的客户");
                    return relations;
                }

                includeTagContactIds.addAll(noneTagContactIds);
            } else if (params.getTagCondition().intValue() == 1) {
                //同时满足多个标签客户
                Set<String> sameMeetTagContactIds = weworkContactTagMapper.selectSameMeetTagContactIds(corpId, weworkUserIds, params.getIncludeTags());
                if (CollectionUtils.isEmpty(sameMeetTagContactIds)) {
                    log.info("未获取到同时满足以下标签:{}的客户", params.getIncludeTags());
                    return relations;
                }
                includeTagContactIds.addAll(sameMeetTagContactIds);
            } else if (params.getTagCondition().intValue() == 0) {
                //满足标签其中之一客户
                Set<String> meetOneOfTagContactIds = weworkContactTagMapper.selectMeetOneOfTageContactIds(corpId, weworkUserIds, params.getIncludeTags());
                if (CollectionUtils.isEmpty(meetOneOfTagContactIds)) {
                    log.info("未获取到满足以下标签{}其中之一的客户", params.getIncludeTags());
                    return relations;
                }
                includeTagContactIds.addAll(meetOneOfTagContactIds);
            }
            if (CollectionUtils.isEmpty(includeTagContactIds)) {
                log.info("根据包含的标签：{}未获取到客户", params.getIncludeTags());
                return relations;
            }
            if (CollectionUtils.isEmpty(contactIds)) {
                contactIds.addAll(includeTagContactIds);
            } else {
                contactIds.retainAll(includeTagContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    log.info("includeTag 没有交集");
                    return relations;
                }
            }
        }

        // The explicit excludes are copied, so merging tag exclusions below leaves the request's
        // own set unchanged.
        Set<String> excludeContactIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(params.getExcludeContactIds())) {
            excludeContactIds.addAll(params.getExcludeContactIds());
        }
        Set<String> excludeTagContactIds = null;
        //exclude tag contactIds
        if (CollectionUtils.isNotEmpty(params.getExcludeTags())) {
            // Exclude mapping: null or 1 uses selectSameMeetTagContactIds, 0
            // selectMeetOneOfTageContactIds; type 2 below replaces either with
            // selectNoneTagContact whether or not excludeTags is set.
            if (Objects.isNull(params.getExcludeFilterType()) || params.getExcludeFilterType().intValue() == 1) {
                excludeTagContactIds = weworkContactTagMapper.selectSameMeetTagContactIds(corpId, weworkUserIds, params.getExcludeTags());
            } else if (params.getExcludeFilterType().intValue() == 0) {
                excludeTagContactIds = weworkContactTagMapper.selectMeetOneOfTageContactIds(corpId, weworkUserIds, params.getExcludeTags());
            }
        }

        if (Objects.nonNull(params.getExcludeFilterType()) && params.getExcludeFilterType().intValue() == 2) {
            excludeTagContactIds = weworkContactRelationMapper.selectNoneTagContact(corpId, weworkUserIds);
        }

        // Subtracts only when include conditions produced ids; otherwise contactIds stays empty.
        if (CollectionUtils.isNotEmpty(contactIds) && CollectionUtils.isNotEmpty(excludeTagContactIds)) {
            contactIds.removeAll(excludeTagContactIds);
            if (CollectionUtils.isEmpty(contactIds)) {
                log.info("移除不包含的客户后集合为空");
                return relations;
            }
        }

        // Tag exclusions also join the query's exclude set, so they take effect even when no
        // include condition ran and contactIds is empty.
        if (CollectionUtils.isNotEmpty(excludeTagContactIds)) {
            excludeContactIds.addAll(excludeTagContactIds);
        }

        RelationQueryParams queryParams = buildRelationQueryParams(corpId, weworkUserIds, contactIds, params, excludeContactIds);
        return weworkContactRelationMapper.selectRelationsByQueryParams(queryParams);
    }

    /**
     * Resolves a send task into 'weworkNum##id' strings. With a queryRequestId the snapshot is
     * used exactly as stored. Without one, the saved request params are re-run with returnAll, so
     * the result reflects current data and each run writes a new snapshot row. The Set drops
     * duplicate pairs.
     */
    @Override
    public Set<String> queryMultiSelectSendPair(MessageGroupSendTask task) {
        // 结果格式：weworkNum##contactId 或 weworkNum##chatroomId
        Set<String> resultSet = Sets.newHashSet();
        if (StringUtils.isNotBlank(task.getQueryRequestId())) {
            WeworkTmpStore weworkTmpStore = tmpStoreMapper.queryByRequestId(task.getQueryRequestId());
            // CONTACT and QRCODE snapshots share SelectedContact2WeworkUserDto, so one branch
            // parses both; any other type adds nothing.
            switch (QueryType.getByType(weworkTmpStore.getQueryType())) {
                case CONTACT:
                case QRCODE:
                    List<SelectedContact2WeworkUserDto> contact2List = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedContact2WeworkUserDto.class);
                    Set<String> contactSet = contact2List.stream().map(contact -> StringUtils.join(new String[]{contact.getWeworkNum(), contact.getContactId()}, "##")).collect(Collectors.toSet());
                    resultSet.addAll(contactSet);
                    break;
                case CHAT_ROOM:
                    List<SelectedChatroom2WeworkUserDto> chatroom2List = JSONArray.parseArray(weworkTmpStore.getStoreBody(), SelectedChatroom2WeworkUserDto.class);
                    Set<String> chatroomSet = chatroom2List.stream().map(chatroom -> StringUtils.join(new String[]{chatroom.getWeworkNum(), chatroom.getChatroomId()}, "##")).collect(Collectors.toSet());
                    resultSet.addAll(chatroomSet);
                    break;
                default:
                    break;
            }
        } else {
            // paramsJson is parsed with fastjson into AddOrModReq, and only the sub-request
            // matching the task's query type is used.
            AddOrModReq req = JSON.parseObject(task.getParamsJson(), AddOrModReq.class);
            switch (QueryType.getByType(task.getQueryType())) {
                case CONTACT:
                    MultiSearchContactResp contactResp = multiSearchContact(req.getGroupsendContact(), true);
                    Set<String> contactSet = contactResp.getList().stream().map(contact -> StringUtils.join(new String[]{contact.getWeworkNum(), contact.getContactId()}, "##")).collect(Collectors.toSet());
                    resultSet.addAll(contactSet);
                    break;
                case QRCODE:
                    MultiSearchContactResp qrCodeResp = multiSearchQrcode(req.getGroupsendQrCodeContact(), true);
                    Set<String> qrCodeSet = qrCodeResp.getList().stream().map(contact -> StringUtils.join(new String[]{contact.getWeworkNum(), contact.getContactId()}, "##")).collect(Collectors.toSet());
                    resultSet.addAll(qrCodeSet);
                    break;
                case CHAT_ROOM:
                    // 侧边栏群发按条件重新查询群聊
                    if (task.getTaskType().equals(GroupSendTaskType.SIDEBAR.getValue())) {
                        MultiSearchChatroomRespDto chatroomResp = multiSearchChatroom(req.getGroupsendChatRoom(), true);
                        Set<String> chatroomSet = chatroomResp.getList().stream().map(chatroom -> StringUtils.join(new String[]{chatroom.getWeworkNum(), chatroom.getChatroomId()}, "##")).collect(Collectors.toSet());
                        resultSet.addAll(chatroomSet);
                    } else {
                        // 其他群发按成员生成空接收者
                        Set<String> emptyChatroomSet = req.getWeworkUserNums().stream().map(weworkUserNum -> StringUtils.join(new String[]{weworkUserNum, "emptyReceiverId"}, "##")).collect(Collectors.toSet());
                        resultSet.addAll(emptyChatroomSet);
                    }
                    break;
                default:
                    break;
            }
        }
        return resultSet;
    }
}
