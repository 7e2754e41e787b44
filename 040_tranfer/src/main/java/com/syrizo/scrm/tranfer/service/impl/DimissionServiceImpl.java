/*
 * Serves the screens for handing over the customers and group chats of departed wework members. It
 * lists departed members, their customers and rooms that are waiting or already allocated, and
 * past allocation records, and it performs allocations by calling TransferClient with batches of
 * at most 50 ids. Every public method first resolves the operator through
 * validateCurrentOperateUser and takes corpId and bizId from it. The list methods filter by member
 * numbers, department trees, time ranges, tags, channels or search text, read one page and write
 * the total into the request's PageDto. They collect related rows into maps keyed by contact id,
 * room id, member number or a composite "userId:contactId" key. The private build methods then
 * turn those maps into DTOs, and getAllNode supplies each department path.
 */
package com.syrizo.scrm.tranfer.service.impl;

import cn.mirevo.wework.sdk.api.external.TransferClient;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerParams;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerResp;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferGroupChatFailMsg;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferGroupChatResp;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.RoomStatus;
import com.syrizo.scrm.common.enums.TakeoverStatus;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.transfer.dto.DimissionWeworkUserQueryParams;
import com.syrizo.scrm.dal.transfer.dto.RoomQueryParams;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUser;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserRoom;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserCustomerMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.tranfer.dto.request.AllocateContactReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateCountReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateRoomReqDto;
import com.syrizo.scrm.tranfer.dto.request.CustomerReqDto;
import com.syrizo.scrm.tranfer.dto.request.DimissionWeworkUserListReqDto;
import com.syrizo.scrm.tranfer.dto.request.RoomReqDto;
import com.syrizo.scrm.tranfer.dto.request.SelectParams;
import com.syrizo.scrm.tranfer.dto.response.AllocateCountRespDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateResultRespDto;
import com.syrizo.scrm.tranfer.dto.response.CustomerRespDto;
import com.syrizo.scrm.tranfer.dto.response.DimissionWeworkUserRespDto;
import com.syrizo.scrm.tranfer.dto.response.RoomRespDto;
import com.syrizo.scrm.tranfer.service.DimissionService;
import com.syrizo.scrm.wework.department.service.DepartmentService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;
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

@Service
public class DimissionServiceImpl implements DimissionService {

    private static final Logger log = LoggerFactory.getLogger(DimissionServiceImpl.class);
    /**
     * Matches strings made only of the digits 0 to 9. isMobile uses it to choose between the
     * mobile search and the nickname search. Because the star also accepts zero digits, isMobile
     * rejects blank input before applying the pattern, so an empty query never counts as a mobile.
     */
    private static final Pattern NUM_PATTERN = Pattern.compile("[0-9]*");

    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;
    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private DimissionWeworkUserMapper dimissionWeworkUserMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;
    @Autowired
    private WeworkContactMobileMapper weworkContactMobileMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;

    /**
     * This field has the same mapper type as dimissionWeworkUserCustomerMapper further down. The
     * list queries go through this field and the allocation paths go through the other, so both
     * reach the customer-per-departed-member mapper.
     */
    @Autowired
    private DimissionWeworkUserCustomerMapper customerMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private DimissionAllocateRecordMapper dimissionAllocateRecordMapper;
    @Autowired
    private DimissionWeworkUserRoomMapper dimissionWeworkUserRoomMapper;
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private DimissionWeworkUserCustomerMapper dimissionWeworkUserCustomerMapper;
    @Autowired
    private WeworkRoomJoinQuitLogMapper weworkRoomJoinQuitLogMapper;

    @Autowired
    private DepartmentService departmentService;

    /**
     * Client for the wework transfer endpoints. allocateContact, allocateRoom and
     * allocateCustomerAndRoom call it with at most 50 customer or chat ids per request.
     */
    @Autowired
    private TransferClient transferClient;

    /**
     * Used only by isNeedEncryptMobile, which decides per business whether remark mobiles are
     * masked in the customer lists.
     */
    @Autowired
    private SettingService settingService;

    /**
     * Supplies the wework user ids the current operator manages, deleted ones included. The member
     * list and both record lists start from this set.
     */
    @Autowired
    private WeworkUserService weworkUserService;
    @Resource
    private NodeService nodeService;
    @Resource
    private OrgService orgService;

    /**
     * Returns one page of departed members the operator manages. The managed user ids are
     * intersected with an optional filter set, then converted to member numbers for the
     * departed-member query. The filter set is the union of the ids resolved from the requested
     * member numbers and the members of all descendant org nodes of the requested departments.
     * Example: managed {a,b,c}, a requested number resolving to b, and a department holding c and
     * d give the filter {b,c,d} and the intersection {b,c}.
     */
    @Override
    public List<DimissionWeworkUserRespDto> weworkUserList(DimissionWeworkUserListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("weworkUserList,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(), bizId, corpId);
        // validateParams runs after the operator check and the log line, so a rejected request is
        // still logged with its params.
        reqDto.validateParams();

        // These are user ids, not member numbers. The set is narrowed in place by retainAll below,
        // so it has to be a mutable set.
        Set<String> managedWeworkUserIds = weworkUserService.queryCurManagerWeworkUserContainDel();
        if (CollectionUtils.isEmpty(managedWeworkUserIds)) {
            log.info("当前用户没有管辖的企微成员");
            return Collections.emptyList();
        }
        // Union of both filters. A member given by number and the members of the chosen
        // departments each widen this set; only the later intersection with the managed set
        // narrows it.
        Set<String> weworkUserIdsByParams = new HashSet<>();
        if (CollectionUtils.isNotEmpty(reqDto.getWeworkUserIds())) {
            Map<String, String> weworkUserNumAndWeworkUserIdMap = weworkUserService.getWeworkUserIdMapByNums(reqDto.getWeworkUserIds());
            Collection<String> weworkUserIdByParams = weworkUserNumAndWeworkUserIdMap.values();
            weworkUserIdsByParams.addAll(weworkUserIdByParams);
        }
        if (CollectionUtils.isNotEmpty(reqDto.getDeptIds())) {
            // Org node ids are expanded to all their descendants within the current business, then
            // mapped to wework department ids. The members of those departments are then read; the
            // false flag is passed through to the mapper unchanged.
            Set<Long> subOrgIds = nodeService.getPosterityIds(reqDto.getDeptIds(), currentUserInfo.getBizId());
            Set<Integer> deptIds = orgService.getDepartmentIds(subOrgIds);
            Set<String> weworkUserIdByDeptParams = weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(currentUserInfo.getCorpId(), deptIds,false);
            weworkUserIdsByParams.addAll(weworkUserIdByDeptParams);
        }
        // Applied only when at least one filter was sent. With no filter the full managed set is
        // used, while a filter that resolves to nothing empties the intersection and ends the call
        // with an empty list.
        if (CollectionUtils.isNotEmpty(reqDto.getWeworkUserIds()) || CollectionUtils.isNotEmpty(reqDto.getDeptIds())) {
            managedWeworkUserIds.retainAll(weworkUserIdsByParams);
            if (CollectionUtils.isEmpty(managedWeworkUserIds)) {
                log.info("管辖的和前端传入的企微成员没有交集");
                return Collections.emptyList();
            }
        }

        // buildQueryParamsObj converts the user ids to member numbers, because the departed-member
        // query filters by number.
        DimissionWeworkUserQueryParams queryParams = buildQueryParamsObj(managedWeworkUserIds, reqDto, corpId);
        // This query is paged through the offset and pageSize that buildQueryParamsObj set.
        List<DimissionWeworkUser> dimissionWeworkUsers = dimissionWeworkUserMapper.selectByQueryParams(queryParams);
        if (CollectionUtils.isEmpty(dimissionWeworkUsers)) {
            log.info("根据queryParams:{}未获取到记录", queryParams);
            return Collections.emptyList();
        }
        // The count uses the same params as the page query, so it reports the total across all
        // pages. It is skipped when the page is empty, which leaves the PageDto count as the
        // client sent it.
        int count = dimissionWeworkUserMapper.getCountByQueryParams(queryParams);
        reqDto.getPageDto().setCount(count);
        // Member details are loaded only for the members on this page. Numbers are mapped to user
        // ids, then the ids to WeworkUser rows.
        Set<String> pagedWeworkUserNums = dimissionWeworkUsers.stream().map(DimissionWeworkUser::getWeworkUserNum)
                .collect(Collectors.toSet());
        Collection<String> pagedWeworkUserIds = weworkUserMapper
                .selectWeworkUserNumAndIdByNums(pagedWeworkUserNums).values();
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(pagedWeworkUserIds, corpId);
        // Stays null when no WeworkUser rows are found. buildWeworkUserList checks the map with
        // MapUtils.isNotEmpty first, so name and avatar are simply left unset.
        Map<String, WeworkUser> weworkUserNum2WeworkUserMap = null;
        if (CollectionUtils.isNotEmpty(weworkUsers)) {
            // Collectors.toMap throws IllegalStateException on a repeated key, so each member
            // number is expected to match a single WeworkUser in the corp.
            weworkUserNum2WeworkUserMap = weworkUsers.stream()
                    .collect(Collectors.toMap(WeworkUser::getNum, Functions.identity()));
        }

        // Department paths need two lookups: the department ids each paged user belongs to, and
        // every department of the corp keyed by id, so that getAllNode can walk up through
        // parents.
        Map<String, List<Integer>> weworkUserId2DepartmentIdsMap = getWeworkUserId2DepartmentIdsMap(corpId,
                pagedWeworkUserIds);
        // Loads all departments of the corp, not only those of the page, because a user's ancestor
        // departments are not in the user's own membership rows.
        Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap = getWeworkDepartmentMap(corpId);

        return buildWeworkUserList(dimissionWeworkUsers, weworkUserNum2WeworkUserMap, weworkUserId2DepartmentIdsMap,
                weworkDepartmentId2ObjMap);
    }

    /**
     * Returns one page of a single departed member's customers that are still waiting for
     * allocation. The request's weworkUserId field carries the member number, which must resolve
     * to a user id or the call fails with PARAM_ERROR. The filters are folded into a contact id
     * set by getWeworkContactIds, and the page is read through customerMapper with status -1.
     * Contact, relation, mobile, tag and channel data are then added before
     * buildWaitAllocateCustomerList runs.
     */
    @Override
    public List<CustomerRespDto> waitAllocateCustomerList(CustomerReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("waitAllocateCustomerList,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);
        // Request validation runs after the operator check and the log line.
        reqDto.validateParams();
        String weworkUserNum = reqDto.getWeworkUserId();
        // queryWeworkUserIdByNum turns a member number into a wework user id. A blank result means
        // the number is unknown.
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        if (StringUtils.isBlank(weworkUserId)) {
            log.error("根据weworkUserNum:{}未获取到记录", weworkUserNum);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "weworkUserId参数不合法");
        }

        // Carries both the user id and the number, because the helper queries and the customer
        // table identify the same member in different ways.
        ContactQueryParams contactQueryParams = new ContactQueryParams();
        contactQueryParams.setCorpId(corpId);
        contactQueryParams.setWeworkUserId(weworkUserId);
        contactQueryParams.setWeworkUserNum(weworkUserNum);

        Set<String> contactIds = Sets.newHashSet();
        // getWeworkContactIds fills contactIds with the intersection of every filter that was
        // given, and returns true as soon as one filter finds nothing. With no filters it returns
        // false and leaves contactIds empty, which means no contact restriction.
        boolean isNeedReturn = getWeworkContactIds(contactQueryParams, reqDto.getStartTime(), reqDto.getEndTime(),
                reqDto.getTagIds(), reqDto.getChannelId(), reqDto.getQuery(), contactIds);

        if (isNeedReturn) {
            log.info("根据条件未获取到contactIds");
            return Collections.emptyList();
        }
        // contactIds is set only when it is non-empty, so the no-filter case stays unrestricted.
        // An empty set never means "match nothing" here, because that case has already returned.
        if (CollectionUtils.isNotEmpty(contactIds)) {
            contactQueryParams.setContactIds(contactIds);
        }
        PageDto pageDto = reqDto.getPageDto();
        // Page numbers start at 1. For example, pageNum 3 with pageSize 20 gives offset (3 - 1) *
        // 20 = 40, so rows 41 to 60 are read.
        contactQueryParams
                .setOffset((pageDto.getPageNum().intValue() - 1) * pageDto.getPageSize().intValue());
        contactQueryParams.setPageSize(pageDto.getPageSize());
        // Status -1 is the value this list and the select-all path of allocateContact use for
        // customers that are not yet allocated. buildAllocateRecord also stores -1 for a failed
        // transfer.
        contactQueryParams.setStatus(NumberUtils.INTEGER_MINUS_ONE);
        // Returns contact ids only. All display data is loaded afterwards for exactly these ids.
        Set<String> pagedContactIds = customerMapper.selectByQueryParams(contactQueryParams);
        if (CollectionUtils.isEmpty(pagedContactIds)) {
            log.info("根据查询条件未获取到满足条件的记录");
            return Collections.emptyList();
        }
        // The time bounds are cleared before counting. When they were given, getWeworkContactIds
        // has already applied them, and the result is in contactIds.
        contactQueryParams.setStartTime(null);
        contactQueryParams.setEndTime(null);
        int count = customerMapper.getCountByQueryParams(contactQueryParams);
        reqDto.getPageDto().setCount(count);
        // Collectors.toMap keyed by contact id needs each contact id to appear only once among the
        // returned WeworkContact rows.
        List<WeworkContact> contacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, pagedContactIds);
        Map<String, WeworkContact> contactId2ObjMap = contacts.stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));

        // Contains only the contact ids that exist in WeworkContact, so customer numbers are
        // looked up only for those.
        Set<String> weworkContactIds = contacts.stream()
                .map(WeworkContact::getContactId)
                .collect(Collectors.toSet());
        // Maps contact id to customer number. It stays null when no contacts were found, and the
        // builder treats that the same as a missing key.
        Map<String, String> contactCustomerMap = null;
        if (CollectionUtils.isNotEmpty(weworkContactIds)) {
            contactCustomerMap = weworkContactMapper.queryContactCustomerNum(corpId, weworkContactIds);
        }

        // Relations, mobiles and tags are read for this one member, so keying these maps by
        // contact id alone is enough. The allocated lists key by "userId:contactId" instead,
        // because several members are involved there.
        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper.selectByCorpIdAndContactIds(corpId,
                pagedContactIds, weworkUserId);
        Map<String, WeworkContactRelation> contactId2RelationMap = contactRelations.stream().collect(
                Collectors.toMap(WeworkContactRelation::getContactId, Functions.identity()));

        List<WeworkContactMobile> contactMobiles = weworkContactMobileMapper.selectByCorpIdContactIds(corpId, pagedContactIds,
                weworkUserId);
        Map<String, List<String>> contactId2MobilesMap = null;
        if (CollectionUtils.isNotEmpty(contactMobiles)) {
            // groupingBy puts every remark mobile of a contact into one list, so a contact with
            // two mobiles yields a two-element list.
            contactId2MobilesMap = contactMobiles.stream()
                    .collect(Collectors.groupingBy(WeworkContactMobile::getContactId, Collectors.mapping(
                            WeworkContactMobile::getRemarkMobile, Collectors.toList())));
        }

        // Tags are read for this member's relation to each contact. A contact without tags has no
        // key in the resulting map.
        List<WeworkContactTag> contactTags = weworkContactTagMapper.selectByCorpIdContactIds(corpId, pagedContactIds,
                weworkUserId);
        Map<String, List<String>> contactId2TagNamesMap = null;
        if (CollectionUtils.isNotEmpty(contactTags)) {
            contactId2TagNamesMap = contactTags.stream().collect(Collectors.groupingBy(WeworkContactTag::getContactId,
                    Collectors.mapping(WeworkContactTag::getTagName, Collectors.toList())));
        }

        Map<String, Long> contactId2ChannelIdMap = null;
        Map<Long, String> channelId2NameMap = null;
        Set<Long> channelIds = Sets.newHashSet();
        // Without a channel filter, each contact's channel is read from this member's contact log.
        // With a filter, getWeworkContactIds has already stored the resolved channel id in
        // contactQueryParams, so only that one channel name is fetched.
        if (Objects.isNull(reqDto.getChannelId())) {
            List<WeworkContactLog> weworkContactLogs = weworkContactLogMapper.selectByCorpIdContactIds(corpId, pagedContactIds, weworkUserNum);
            if (CollectionUtils.isNotEmpty(weworkContactLogs)) {
                // Collectors.toMap needs a single log row per contact here. Two log rows for the
                // same contact and member would make it throw IllegalStateException.
                contactId2ChannelIdMap = weworkContactLogs.stream().collect(Collectors.toMap(WeworkContactLog::getContactId, WeworkContactLog::getChannelId));
                channelIds = weworkContactLogs.stream().map(WeworkContactLog::getChannelId).collect(Collectors.toSet());
            }
        } else {
            channelIds.add(contactQueryParams.getChannelId());
        }
        // channelIds starts as an empty set, so the name lookup is skipped when neither route
        // produced a channel id.
        if (CollectionUtils.isNotEmpty(channelIds)) {
            channelId2NameMap = channelMapper.selectIdAndNameByIds(bizId, channelIds);
        }

        return buildWaitAllocateCustomerList(pagedContactIds, contactId2ObjMap, contactId2RelationMap,
                contactId2MobilesMap, contactId2TagNamesMap, contactId2ChannelIdMap, channelId2NameMap, reqDto,
                contactCustomerMap);
    }

    /**
     * Returns one page of a departed member's customers whose takeover is finished. The query is
     * limited to takeover members that have at least one finished takeover in the corp, then
     * narrowed by optional tag ids and search text. The page is read with status FINISH, an
     * optional takeover member and the allocation time bounds. Relation, mobile and tag data are
     * keyed by "takeoverUserId:contactId", because those rows are read for the takeover users and
     * must be matched to the user each customer went to.
     */
    @Override
    public List<CustomerRespDto> allocatedCustomerList(CustomerReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        String weworkUserNum = reqDto.getWeworkUserId();
        log.info("allocatedCustomerList,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);
        reqDto.validateParams();
        // The request's weworkUserId field holds the departed member's number. A number with no
        // user id is rejected with PARAM_ERROR.
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        if (StringUtils.isBlank(weworkUserId)) {
            log.error("根据weworkUserNum:{}未获取到记录", weworkUserNum);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        ContactQueryParams contactQueryParams = new ContactQueryParams();
        contactQueryParams.setCorpId(corpId);
        contactQueryParams.setWeworkUserId(weworkUserId);
        contactQueryParams.setWeworkUserNum(weworkUserNum);

        // Corp-wide set of member numbers with at least one FINISH takeover. When it is empty
        // nothing can be listed, so the method returns before running any other query.
        Set<String> finishTakeoverUserNums = dimissionWeworkUserCustomerMapper
                .getTakeoverUserNumsByCorpIdAndStatus(corpId, TakeoverStatus.FINISH.getValue());
        if (CollectionUtils.isEmpty(finishTakeoverUserNums)) {
            return Collections.emptyList();
        }
        // Stored on the params as takeover user ids, which the tag, mobile and nickname searches
        // below receive.
        Set<String> finishTakeoverUserIds = weworkUserMapper.getWeworkUserIdsByNums(finishTakeoverUserNums);
        contactQueryParams.setTakeoverUserIds(finishTakeoverUserIds);

        // contactIds is still empty when the tag step runs, so the tag result is added as is; the
        // search step below then intersects with it.
        Set<String> contactIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(reqDto.getTagIds())) {
            contactQueryParams.setTagIds(reqDto.getTagIds());
            Set<String> tagContactIds = weworkContactTagMapper.selectTakeoverContactIdsByQueryParams(contactQueryParams);
            if (CollectionUtils.isEmpty(tagContactIds)) {
                log.info("根据查询条件:{}查询weworkContactTag表未查询到记录", contactQueryParams);
                return Collections.emptyList();
            }
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactIds.retainAll(tagContactIds);
            } else {
                contactIds.addAll(tagContactIds);
            }
        }

        if (StringUtils.isNotBlank(reqDto.getQuery())) {
            contactQueryParams.setQuery(reqDto.getQuery());
            Set<String> queryContactIds = Sets.newHashSet();
            // A digits-only query searches remark mobiles and any other text searches nicknames.
            // Either search returning nothing ends the method with an empty list. For example,
            // "13800" goes to the mobile search and "Li" goes to the nickname search.
            if (isMobile(reqDto.getQuery())) {
                Set<String> mobileContactIds = weworkContactMobileMapper
                        .selectTakeoverContactIdsByQueryParams(contactQueryParams);
                if (CollectionUtils.isEmpty(mobileContactIds)) {
                    log.info("根据查询条件:{}查询weworkContactMobile表未查询到记录", contactQueryParams);
                    return Collections.emptyList();
                }
                queryContactIds.addAll(mobileContactIds);
            } else {
                Set<String> nicknameContactIds = weworkContactMapper
                        .selectTakeoverContactIdsByQueryParams(contactQueryParams);
                if (CollectionUtils.isEmpty(nicknameContactIds)) {
                    log.info("根据查询条件:{}查询weworkContact、weworkContactRelation表未查询到记录", contactQueryParams);
                    return Collections.emptyList();
                }
                queryContactIds.addAll(nicknameContactIds);
            }
            // Intersects with the tag result when tags were given. For example, tags matching
            // {c1,c2,c3} and a query matching {c2,c4} leave only c2.
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactIds.retainAll(queryContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    log.info("没有交集");
                    return Collections.emptyList();
                }
            } else {
                contactIds.addAll(queryContactIds);
            }
        }
        // Left unset when neither tags nor query were given, so all finished customers of the
        // member are eligible.
        if (CollectionUtils.isNotEmpty(contactIds)) {
            contactQueryParams.setContactIds(contactIds);
        }
        PageDto pageDto = reqDto.getPageDto();
        // Same offset rule as the other lists: pageNum 2 with pageSize 10 gives offset 10.
        contactQueryParams
                .setOffset((pageDto.getPageNum().intValue() - 1) * pageDto.getPageSize().intValue());
        contactQueryParams.setPageSize(pageDto.getPageSize());
        contactQueryParams.setStatus(TakeoverStatus.FINISH.getValue());
        // The takeover filter arrives as a member number. It is stored as is and also resolved to
        // a user id, and both are placed on the params.
        if (StringUtils.isNotBlank(reqDto.getTakeoverUserId())) {
            contactQueryParams.setTakeoverUserNum(reqDto.getTakeoverUserId());
            contactQueryParams.setTakeoverUserId(weworkUserMapper.queryWeworkUserIdByNum(reqDto.getTakeoverUserId()));
        }
        // Unlike the waiting list, the time bounds stay on the params for both the page query and
        // the count.
        contactQueryParams.setStartTime(reqDto.getStartTime());
        contactQueryParams.setEndTime(reqDto.getEndTime());
        List<DimissionWeworkUserCustomer> dimissionWeworkUserCustomers = customerMapper
                .selectCustomerByQueryParams(contactQueryParams);
        if (CollectionUtils.isEmpty(dimissionWeworkUserCustomers)) {
            log.info("根据查询条件未获取到满足条件的记录");
            return Collections.emptyList();
        }
        int count = customerMapper.getCountByQueryParams(contactQueryParams);
        reqDto.getPageDto().setCount(count);
        // Contact ids are taken from the page rows, so the extra data is read only for the
        // customers actually shown.
        Set<String> pagedContactIds = dimissionWeworkUserCustomers.stream().map(
                DimissionWeworkUserCustomer::getWeworkContactId).collect(Collectors.toSet());
        List<WeworkContact> contacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, pagedContactIds);
        Map<String, WeworkContact> contactId2ObjMap = contacts.stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));
        Set<String> weworkContactIds = contacts.stream()
                .map(WeworkContact::getContactId)
                .collect(Collectors.toSet());
        Map<String, String> contactCustomerMap = null;
        if (CollectionUtils.isNotEmpty(weworkContactIds)) {
            contactCustomerMap = weworkContactMapper.queryContactCustomerNum(corpId, weworkContactIds);
        }
        // The departed member's own number is added, so a single user lookup returns names for the
        // previous owner and for every new owner.
        Set<String> takeoverUserNums = dimissionWeworkUserCustomers.stream()
                .map(DimissionWeworkUserCustomer::getTakeoverUserNum).collect(Collectors.toSet());
        takeoverUserNums.add(weworkUserNum);
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(takeoverUserNums);
        Collection<String> takeoverUserIds = weworkUserNum2IdMap.values();
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(takeoverUserIds, corpId);
        // Collectors.toMap rejects null values and repeated keys, so every loaded user needs a
        // non-null name and a unique number.
        Map<String, String> weworkUserNum2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getName));

        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, pagedContactIds, takeoverUserIds);
        Map<String, WeworkContactRelation> contactId2RelationMap = null;
        if (CollectionUtils.isNotEmpty(contactRelations)) {
            // The key has the form "userId:contactId", for example "u7:wm123". It matches the
            // unqKey the builder forms from each customer's takeover user id and contact id.
            contactId2RelationMap = contactRelations.stream().collect(Collectors.toMap(
                    it -> it.getWeworkUserId() + ":" + it.getContactId(), Functions.identity()));
        }

        List<WeworkContactMobile> contactMobiles = weworkContactMobileMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, pagedContactIds, takeoverUserIds);
        Map<String, List<String>> contactId2MobilesMap = null;
        if (CollectionUtils.isNotEmpty(contactMobiles)) {
            // Each mobile row is stamped with the same composite key before grouping, so a
            // contact's mobiles are kept apart for each takeover member.
            contactMobiles.forEach(contactMobile -> contactMobile
                    .setWeworkUserAndContactId(contactMobile.getWeworkUserId() + ":" + contactMobile.getContactId()));
            contactId2MobilesMap = contactMobiles.stream()
                    .collect(Collectors.groupingBy(WeworkContactMobile::getWeworkUserAndContactId, Collectors.mapping(
                            WeworkContactMobile::getRemarkMobile, Collectors.toList())));
        }

        // Tags are keyed the same way, so a contact passed to two members shows only the tags of
        // the member named on its row.
        List<WeworkContactTag> contactTags = weworkContactTagMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, pagedContactIds, takeoverUserIds);
        Map<String, List<String>> contactId2TagNamesMap = null;
        if (CollectionUtils.isNotEmpty(contactTags)) {
            contactTags.forEach(contactTag -> contactTag
                    .setWeworkUserAndContactId(contactTag.getWeworkUserId() + ":" + contactTag.getContactId()));
            contactId2TagNamesMap = contactTags.stream()
                    .collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserAndContactId,
                            Collectors.mapping(WeworkContactTag::getTagName, Collectors.toList())));
        }

        // Department paths are built for the takeover members only. The departed member's
        // departments are not looked up.
        Map<String, List<Integer>> weworkUserId2DepartmentIdsMap = getWeworkUserId2DepartmentIdsMap(corpId,
                takeoverUserIds);
        Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap = getWeworkDepartmentMap(corpId);

        return buildAllocatedCustomerList(dimissionWeworkUserCustomers, contactId2ObjMap, contactId2RelationMap,
                weworkUserNum2NameMap, contactId2MobilesMap, contactId2TagNamesMap, weworkUserId2DepartmentIdsMap,
                weworkDepartmentId2ObjMap, weworkUserNum2IdMap, contactCustomerMap);
    }

    /**
     * Returns one page of customer allocation records for departed members the operator manages.
     * The managed user ids are converted to numbers and optionally narrowed to the single
     * requested member. Search text is matched against the nicknames of the contacts of all
     * departed members in the corp. Records are read with target type 1, and the page is filled in
     * from the previous owners' relations, mobiles and tags.
     */
    @Override
    public List<CustomerRespDto> allocateCustomerRecords(CustomerReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("allocateCustomerRecords,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);
        // This list and allocatedRoomRecords call baseValidate, not validateParams.
        reqDto.baseValidate();
        Set<String> managedWeworkUserIds = weworkUserService.queryCurManagerWeworkUserContainDel();
        if (CollectionUtils.isEmpty(managedWeworkUserIds)) {
            log.info("当前用户没有管辖的企微成员");
            return Collections.emptyList();
        }
        // The values of the returned id-to-number map serve as the collection of numbers. The
        // retainAll below narrows this collection in place.
        Collection<String> managedWeworkUserNums = weworkUserMapper
                .selectWeworkUserIdAndNumByWeworkUserIds(corpId, managedWeworkUserIds).values();
        if (CollectionUtils.isEmpty(managedWeworkUserNums)) {
            log.info("根据corpId和成员userIds未获取到成员记录唯一标识");
            return Collections.emptyList();
        }
        if (StringUtils.isNotBlank(reqDto.getWeworkUserId())) {
            // For example, managed numbers {n1,n2,n3} with request n2 leave {n2}. A request for n9
            // empties the collection and the method returns an empty list.
            managedWeworkUserNums.retainAll(Sets.newHashSet(reqDto.getWeworkUserId()));
            if (CollectionUtils.isEmpty(managedWeworkUserNums)) {
                log.info("管辖的成员和前端传入的没有交集");
                return Collections.emptyList();
            }
        }
        Set<String> contactIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(reqDto.getQuery())) {
            // The search is limited to contacts of members in the corp's departed-member table.
            // Those members are read as numbers and converted to user ids for the contact query.
            Set<String> weworkUserNums = dimissionWeworkUserMapper.selectDimissionWorkUserNumsByCorpId(corpId);
            if (CollectionUtils.isEmpty(weworkUserNums)) {
                log.info("商户还没有离职成员");
                return Collections.emptyList();
            }
            Set<String> weworkUserIds = weworkUserMapper.getWeworkUserIdsByNums(weworkUserNums);
            Set<String> nicknameContactIds = weworkContactMapper.selectByCorpIdAndQuery(corpId, reqDto.getQuery(),
                    weworkUserIds);
            if (CollectionUtils.isEmpty(nicknameContactIds)) {
                log.info("根据参数corpId:{}, query:{}查询weworkContact、weworkContactRelation表未查询到记录", corpId,
                        reqDto.getQuery());
                return Collections.emptyList();
            }
            contactIds.addAll(nicknameContactIds);
        }

        // convert2QueryParams receives the contact id set, which may be empty. Paging and the
        // remaining request filters are set inside it.
        ContactQueryParams queryParams = reqDto.convert2QueryParams(contactIds);
        // Target type 1 selects customer records. In this class buildAllocateRecord is given 1 for
        // customers and 2 for rooms.
        queryParams.setTargetType(NumberUtils.INTEGER_ONE);
        queryParams.setCorpId(corpId);
        // Restricts the records to departed members the operator manages, after the optional
        // single-member narrowing.
        queryParams.setWeworkUserNums(managedWeworkUserNums);
        List<DimissionAllocateRecord> allocateRecords = dimissionAllocateRecordMapper.selectByQueryParams(queryParams);
        if (CollectionUtils.isEmpty(allocateRecords)) {
            log.info("根据条件params:{}未查询到记录", queryParams);
            return Collections.emptyList();
        }
        // The count uses the same params as the page query, so it covers every matching record.
        int count = dimissionAllocateRecordMapper.getCountByParams(queryParams);
        reqDto.getPageDto().setCount(count);
        // Three sets come from the paged records: contacts, previous owners and new owners.
        // Numbers are converted to user ids because relations, mobiles, tags and departments are
        // queried by user id.
        Set<String> pagedContactIds = allocateRecords.stream().map(DimissionAllocateRecord::getTargetId)
                .collect(Collectors.toSet());
        Set<String> weworkUserNums = allocateRecords.stream().map(DimissionAllocateRecord::getWeworkUserNum)
                .collect(Collectors.toSet());
        Set<String> weworkUserIds = weworkUserMapper.getWeworkUserIdsByNums(weworkUserNums);
        Set<String> takeoverUserNums = allocateRecords.stream().map(DimissionAllocateRecord::getTakeoverUserNum)
                .collect(Collectors.toSet());
        Set<String> takeoverUserIds = weworkUserMapper.getWeworkUserIdsByNums(takeoverUserNums);

        List<WeworkContact> contacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, pagedContactIds);
        Map<String, WeworkContact> contactId2ObjMap = contacts.stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));
        Set<String> weworkContactIds = contacts.stream()
                .map(WeworkContact::getContactId)
                .collect(Collectors.toSet());
        Map<String, String> contactCustomerMap = null;
        if (CollectionUtils.isNotEmpty(weworkContactIds)) {
            contactCustomerMap = weworkContactMapper.queryContactCustomerNum(corpId, weworkContactIds);
        }
        // Relations, mobiles and tags are read for the previous owners. The composite key is
        // therefore "previousOwnerUserId:contactId", the same key buildAllocateCustomerRecordList
        // forms from each record's weworkUserNum.
        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, pagedContactIds, weworkUserIds);
        Map<String, WeworkContactRelation> contactId2RelationMap = null;
        if (CollectionUtils.isNotEmpty(contactRelations)) {
            contactId2RelationMap = contactRelations.stream().collect(Collectors.toMap(
                    it -> it.getWeworkUserId() + ":" + it.getContactId(), Functions.identity()));
        }

        List<WeworkContactMobile> contactMobiles = weworkContactMobileMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, pagedContactIds, weworkUserIds);
        Map<String, List<String>> contactId2MobilesMap = null;
        if (CollectionUtils.isNotEmpty(contactMobiles)) {
            contactMobiles.forEach(contactMobile -> contactMobile
                    .setWeworkUserAndContactId(contactMobile.getWeworkUserId() + ":" + contactMobile.getContactId()));
            contactId2MobilesMap = contactMobiles.stream()
                    .collect(Collectors.groupingBy(WeworkContactMobile::getWeworkUserAndContactId, Collectors.mapping(
                            WeworkContactMobile::getRemarkMobile, Collectors.toList())));
        }

        List<WeworkContactTag> contactTags = weworkContactTagMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, pagedContactIds, weworkUserIds);
        Map<String, List<String>> contactId2TagNamesMap = null;
        if (CollectionUtils.isNotEmpty(contactTags)) {
            contactTags.forEach(contactTag -> contactTag
                    .setWeworkUserAndContactId(contactTag.getWeworkUserId() + ":" + contactTag.getContactId()));
            contactId2TagNamesMap = contactTags.stream()
                    .collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserAndContactId,
                            Collectors.mapping(WeworkContactTag::getTagName, Collectors.toList())));
        }

        // Department paths are built for the new owners, who are shown with their departments.
        Map<String, List<Integer>> takeoverUserId2DepartmentIdsMap = getWeworkUserId2DepartmentIdsMap(corpId,
                takeoverUserIds);
        Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap = getWeworkDepartmentMap(corpId);

        // Both sets are merged so that one query loads names and user ids for previous and new
        // owners. The builder reads both through a single map keyed by number.
        weworkUserIds.addAll(takeoverUserIds);
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(weworkUserIds, corpId);
        // Collectors.toMap throws on a repeated number, so each number must belong to a single
        // user of the corp.
        Map<String, WeworkUser> weworkUserNum2WeworkUserMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, Function.identity()));

        return buildAllocateCustomerRecordList(allocateRecords, contactId2ObjMap, contactId2RelationMap,
                contactId2MobilesMap, contactId2TagNamesMap, takeoverUserId2DepartmentIdsMap,
                weworkDepartmentId2ObjMap, weworkUserNum2WeworkUserMap, contactCustomerMap);
    }

    /**
     * Returns one page of a departed member's group chats that are still waiting for allocation,
     * ordered by build_room_time. The member number must resolve to a user id, or the call fails
     * with PARAM_ERROR. Status 0 and the build-time range select the rooms. Member counts and
     * today's join and quit counts are then looked up per room.
     */
    @Override
    public List<RoomRespDto> waitAllocateRoomList(RoomReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("waitAllocateRoomList,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);
        // allocateParams is the request check both room lists for a single departed member use.
        reqDto.allocateParams();
        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(reqDto.getWeworkUserId());
        if (StringUtils.isBlank(weworkUserId)) {
            log.error("根据weworkUserNum:{}未查询到记录", reqDto.getWeworkUserId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // convert2QueryParams carries the member, the paging and the other request filters.
        // Status, time range and sort order are set on top of it.
        RoomQueryParams roomQueryParams = reqDto.convert2QueryParams(corpId);
        // allocateRoom's select-all path also uses status 0 to mean waiting; allocatedRoomList
        // uses 1.
        roomQueryParams.setStatus(NumberUtils.INTEGER_ZERO);
        roomQueryParams.setBuildRoomStartTime(reqDto.getStartTime());
        roomQueryParams.setBuildRoomEndTime(reqDto.getEndTime());
        // The waiting list is sorted by room build time; allocatedRoomList sorts by allocate_time
        // instead.
        roomQueryParams.setOrderByFiled("build_room_time");
        List<DimissionWeworkUserRoom> chatRooms = dimissionWeworkUserRoomMapper.selectByRoomQueryParams(roomQueryParams);
        if (CollectionUtils.isEmpty(chatRooms)) {
            log.info("根据条件:{}未查询到记录", roomQueryParams);
            return Collections.emptyList();
        }
        // The count uses the same params as the page query, so it covers all waiting rooms, not
        // just this page.
        int count = dimissionWeworkUserRoomMapper.getCountByQueryParams(roomQueryParams);
        reqDto.getPageDto().setCount(count);
        Set<String> roomIds = chatRooms.stream().map(DimissionWeworkUserRoom::getWeworkRoomId)
                .collect(Collectors.toSet());
        // Join and quit counts start from the beginning of the current day as DateUtil computes
        // it, so a room joined only yesterday shows 0 joins.
        Date beginOfToday = new Date(DateUtil.getTheDateBegin(new Date()));
        // Member counts come from room relations. A room with no relation rows is absent from the
        // map.
        Map<String, Integer> roomId2MemberCountMap = weworkChatRoomRelationMapper.getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, roomIds);
        Map<String, Integer> roomId2JoinCountMap = weworkRoomJoinQuitLogMapper.getRoomIdAndTodayJoinCountByCorpIdAndRoomIds(
                corpId, roomIds, beginOfToday);
        Map<String, Integer> roomId2QuitCountMap = weworkRoomJoinQuitLogMapper.getRoomIdAndTodayQuitCountByCorpIdAndRoomIds(
                corpId, roomIds, beginOfToday);
        // Only the departed member's own name is needed, because every room in this list is still
        // owned by that member.
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(Lists.newArrayList(weworkUserId),
                corpId);
        Map<String, String> weworkUserNum2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getName));

        return buildWaitAllocateRoomList(chatRooms, roomId2MemberCountMap, roomId2JoinCountMap, roomId2QuitCountMap, weworkUserNum2NameMap);
    }

    /**
     * Returns one page of a departed member's rooms that are already allocated (status 1), ordered
     * by allocate_time and filtered by allocation time. For each room it reports the takeover
     * member's number, name and department paths. Takeover numbers are resolved to user ids so
     * that department memberships can be read.
     */
    @Override
    public List<RoomRespDto> allocatedRoomList(RoomReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("allocatedRoomList,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);
        reqDto.allocateParams();
        RoomQueryParams roomQueryParams = reqDto.convert2QueryParams(corpId);
        // Status 1 selects allocated rooms, and the date range applies to allocation time instead
        // of build time.
        roomQueryParams.setStatus(NumberUtils.INTEGER_ONE);
        roomQueryParams.setAllocateStartTime(reqDto.getStartTime());
        roomQueryParams.setAllocateEndTime(reqDto.getEndTime());
        roomQueryParams.setOrderByFiled("allocate_time");
        List<DimissionWeworkUserRoom> chatRooms = dimissionWeworkUserRoomMapper.selectByRoomQueryParams(roomQueryParams);
        if (CollectionUtils.isEmpty(chatRooms)) {
            log.info("根据条件:{}未查询到记录", roomQueryParams);
            return Collections.emptyList();
        }
        int count = dimissionWeworkUserRoomMapper.getCountByQueryParams(roomQueryParams);
        reqDto.getPageDto().setCount(count);
        Set<String> roomIds = chatRooms.stream().map(DimissionWeworkUserRoom::getWeworkRoomId)
                .collect(Collectors.toSet());
        Set<String> takeoverUserNums = chatRooms.stream().map(
                DimissionWeworkUserRoom::getTakeoverUserNum).collect(Collectors.toSet());
        // Maps takeover number to user id. Its values feed both the user lookup and the department
        // lookup, and the builder uses the map to find each room's takeover user id.
        Map<String, String> takeoverUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(takeoverUserNums);
        Collection<String> takeoverUserIds = takeoverUserNum2IdMap.values();
        Map<String, Integer> roomId2MemberCountMap = weworkChatRoomRelationMapper
                .getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, roomIds);
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(takeoverUserIds, corpId);
        // Collectors.toMap rejects null names and repeated numbers among the loaded takeover
        // users.
        Map<String, String> takeoverUserNum2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getName));
        Map<String, List<Integer>> weworkUserId2DepartmentIdsMap = getWeworkUserId2DepartmentIdsMap(corpId,
                takeoverUserIds);
        Map<Integer, WeworkDepartment> departmentId2ObjMap = getWeworkDepartmentMap(corpId);

        return buildAllocatedRoomList(chatRooms, roomId2MemberCountMap, takeoverUserNum2NameMap,
                weworkUserId2DepartmentIdsMap, departmentId2ObjMap, takeoverUserNum2IdMap);
    }

    /**
     * Returns one page of group-chat allocation records for departed members the operator manages.
     * It narrows the managed members the same way allocateCustomerRecords does. Names of previous
     * owners and takeover members come from one user query and are looked up by number. Department
     * paths are built for the takeover members only.
     */
    @Override
    public List<RoomRespDto> allocatedRoomRecords(RoomReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("allocatedRoomList,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);
        reqDto.baseValidate();
        Set<String> managedWeworkUserIds = weworkUserService.queryCurManagerWeworkUserContainDel();
        if (CollectionUtils.isEmpty(managedWeworkUserIds)) {
            log.info("当前用户没有管辖的企微成员");
            return Collections.emptyList();
        }
        Collection<String> managedWeworkUserNums = weworkUserMapper
                .selectWeworkUserIdAndNumByWeworkUserIds(corpId, managedWeworkUserIds).values();
        if (CollectionUtils.isEmpty(managedWeworkUserNums)) {
            log.info("根据corpId和成员userIds未获取到成员记录唯一标识");
            return Collections.emptyList();
        }
        if (StringUtils.isNotBlank(reqDto.getWeworkUserId())) {
            // For example, managed numbers {n1,n2} with request n2 leave {n2}; any number outside
            // the managed set returns an empty list.
            managedWeworkUserNums.retainAll(Sets.newHashSet(reqDto.getWeworkUserId()));
            if (CollectionUtils.isEmpty(managedWeworkUserNums)) {
                log.info("管辖的成员和前端传入的没有交集");
                return Collections.emptyList();
            }
        }

        RoomQueryParams roomQueryParams = reqDto.convert2QueryParams(corpId);
        // The same managed-member restriction as in allocateCustomerRecords, applied to the room
        // records.
        roomQueryParams.setWeworkUserNums(managedWeworkUserNums);
        // selectAllocatedRoomRecords and getAllocatedRoomCount take the same params, so the count
        // matches the filtered set.
        List<DimissionAllocateRecord> allocatedRoomRecords = dimissionAllocateRecordMapper
                .selectAllocatedRoomRecords(roomQueryParams);
        if (CollectionUtils.isEmpty(allocatedRoomRecords)) {
            log.info("根据条件:{}未查询到已分配客户群记录", roomQueryParams);
            return Collections.emptyList();
        }
        int count = dimissionAllocateRecordMapper.getAllocatedRoomCount(roomQueryParams);
        reqDto.getPageDto().setCount(count);
        Set<String> roomIds = allocatedRoomRecords.stream().map(DimissionAllocateRecord::getTargetId)
                .collect(Collectors.toSet());
        Set<String> takeoverUserNums = allocatedRoomRecords.stream().map(
                DimissionAllocateRecord::getTakeoverUserNum).collect(Collectors.toSet());
        // Two number-to-id maps are kept: takeover members for the department lookup, and previous
        // owners so their names can be loaded as well.
        Map<String, String> takeoverUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(takeoverUserNums);
        Set<String> weworkUserNums = allocatedRoomRecords.stream().map(
                DimissionAllocateRecord::getWeworkUserNum).collect(Collectors.toSet());
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
        Map<String, Integer> roomId2MemberCountMap = weworkChatRoomRelationMapper
                .getRoomIdAndMemberCountByCorpIdAndRoomIds(corpId, roomIds);
        Map<String, List<Integer>> takeoverUserId2DepartmentIdsMap = getWeworkUserId2DepartmentIdsMap(corpId,
                takeoverUserNum2IdMap.values());
        Map<Integer, WeworkDepartment> departmentId2ObjMap = getWeworkDepartmentMap(corpId);
        // A set drops a user who appears both as an owner and as a takeover member, so each user
        // is loaded only once.
        Set<String> weworkUserIds = Sets.newHashSet();
        weworkUserIds.addAll(takeoverUserNum2IdMap.values());
        weworkUserIds.addAll(weworkUserNum2IdMap.values());
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(weworkUserIds, corpId);
        Map<String, String> weworkUserNum2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getNum, WeworkUser::getName));

        return buildAllocatedRoomRecords(allocatedRoomRecords, roomId2MemberCountMap,
                takeoverUserId2DepartmentIdsMap, departmentId2ObjMap, weworkUserNum2NameMap, takeoverUserNum2IdMap);
    }

    /**
     * Counts the customers and rooms still waiting for allocation among the members an allocation
     * would cover. With isSelectAll and no select params the whole corp is counted. With select
     * params the scope is a member number, the members of a department and its children, or both,
     * combined by intersection. Without isSelectAll the explicit member list in the request is
     * used.
     */
    @Override
    public AllocateCountRespDto getWaitAllocateCount(AllocateCountReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("getWaitAllocateCount,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto,
                currentUserInfo.getId(), bizId, corpId);

        reqDto.validateParams();
        AllocateCountRespDto allocateCountRespDto = new AllocateCountRespDto();
        int customerCount = 0;
        int roomCount = 0;
        // getIsSelectAll is unboxed here, so a null value would throw NullPointerException.
        if (reqDto.getIsSelectAll()) {
            if (Objects.isNull(reqDto.getSelectParams())) {
                // Corp-wide totals with no member or time filter.
                customerCount = dimissionWeworkUserMapper.getCustomerCountByCorpId(corpId);
                roomCount = dimissionWeworkUserMapper.getRoomCountByCorpId(corpId);
            } else {
                SelectParams selectParams = reqDto.getSelectParams();
                Collection<String> weworkUserNums = Sets.newHashSet();
                Collection<String> weworkUserIds = Sets.newHashSet();
                // The member filter arrives as a number. It is kept in weworkUserNums and also
                // resolved to user ids, so it can be intersected with the department members,
                // which are user ids.
                if (StringUtils.isNotBlank(selectParams.getWeworkUserId())) {
                    weworkUserNums.add(selectParams.getWeworkUserId());
                    weworkUserIds.addAll(weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums).values());
                }

                if (Objects.nonNull(selectParams.getWeworkDepartmentId())) {
                    Set<Integer> departmentIds = departmentService.getChildDepartment(corpId,
                            selectParams.getWeworkDepartmentId(), true);
                    Set<String> departmentUserIds = weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(corpId,
                            departmentIds,false);
                    // A department without members leaves nothing to count, so both counts are
                    // returned as 0.
                    if (CollectionUtils.isEmpty(departmentUserIds)) {
                        log.info("根据corpId:{},departmentIds:{}未查询到记录", corpId, departmentIds);
                        allocateCountRespDto.setCustomerCount(customerCount);
                        allocateCountRespDto.setRoomCount(roomCount);
                        return allocateCountRespDto;
                    }
                    if (CollectionUtils.isEmpty(weworkUserIds)) {
                        weworkUserIds.addAll(departmentUserIds);
                    } else {
                        // For example, a member filter resolving to {u1} and a department holding
                        // {u1,u2} give {u1}. A department holding {u2,u3} gives an empty set, and
                        // both counts are 0.
                        weworkUserIds.retainAll(departmentUserIds);
                        if (CollectionUtils.isEmpty(weworkUserIds)) {
                            log.info("weworkUserIds和departmentUserIds没有交集");
                            allocateCountRespDto.setCustomerCount(customerCount);
                            allocateCountRespDto.setRoomCount(roomCount);
                            return allocateCountRespDto;
                        }
                    }
                }

                // When a member or department filter produced user ids, they are converted back to
                // numbers, replacing the first number set. With neither filter, weworkUserNums
                // stays an empty set and only the corp and time bounds are set.
                if (CollectionUtils.isNotEmpty(weworkUserIds)) {
                    weworkUserNums = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds)
                            .values();
                }
                DimissionWeworkUserQueryParams queryParams = new DimissionWeworkUserQueryParams();
                queryParams.setCorpId(corpId);
                queryParams.setWeworkUserNums(weworkUserNums);
                queryParams.setStartTime(selectParams.getStartTime());
                queryParams.setEndTime(selectParams.getEndTime());
                customerCount = dimissionWeworkUserMapper.getCustomerCountByQueryParams(queryParams);
                roomCount = dimissionWeworkUserMapper.getRoomCountByQueryParams(queryParams);
            }
        } else {
            // The explicit member numbers are passed to both count queries as given.
            customerCount = dimissionWeworkUserMapper.getCustomerCountByCorpIdAndWeworkUserIds(corpId,
                    reqDto.getWeworkUserIds());
            roomCount = dimissionWeworkUserMapper.getRoomCountByCorpIdAndWeworkUserIds(corpId,
                    reqDto.getWeworkUserIds());
        }
        allocateCountRespDto.setCustomerCount(customerCount);
        allocateCountRespDto.setRoomCount(roomCount);

        return allocateCountRespDto;
    }

    /**
     * Transfers customers of one departed member to a takeover member. The departed member must be
     * in the departed-member table and the takeover member must pass validateAllocateParams. The
     * customers are either the explicit ids, which must all belong to the departed member, or
     * every waiting customer that matches the select params. Transfers run in batches of 50.
     * Afterwards the accepted customers move to WAIT_TAKEOVER, the member's customer count is
     * updated, and one record per reported customer is inserted in chunks of 500.
     */
    @Override
    public AllocateResultRespDto allocateContact(AllocateContactReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("allocateContact,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(),
                bizId, corpId);
        reqDto.validateParams();
        DimissionWeworkUser dimissionWeworkUser = dimissionWeworkUserMapper.selectByCorpIdAndWeworkUserNum(corpId,
                reqDto.getWeworkUserId());

        // Null means the number is not a departed member of this corp, so the request is rejected
        // before any transfer.
        if (Objects.isNull(dimissionWeworkUser)) {
            log.error("根据corpId:{},weworkUserId:{}未查询到记录", corpId, reqDto.getWeworkUserId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "离职成员唯一标识不合法");
        }

        // Runs before any selection or transfer. Its returned WeworkUser is not kept, because the
        // API params below are built from ids resolved separately.
        validateAllocateParams(reqDto.getTakeoverUserId(), corpId);

        AllocateResultRespDto allocateResultRespDto = new AllocateResultRespDto();
        Set<String> contactIds = Sets.newHashSet();
        AtomicInteger contactSuccessCount = new AtomicInteger(0);
        AtomicInteger contactFailCount = new AtomicInteger(0);
        // getIsSelectAll is unboxed by the negation, so a null value throws NullPointerException.
        if (!reqDto.getIsSelectAll()) {
            contactIds = reqDto.getContactIds();
            Set<String> weworkContactIds = dimissionWeworkUserCustomerMapper
                    .selectContactIdsByCorpIdWeworkUserIdAndContactIds(corpId, reqDto.getWeworkUserId(),
                            reqDto.getContactIds());
            // Set equality is exact. For example, sending {c1,c2} when only c1 belongs to the
            // member fails with SIGN_INVALIDATE before any transfer, so a partial selection is
            // rejected rather than trimmed.
            if (!contactIds.equals(weworkContactIds)) {
                throw new BusinessException(CommonErrorCode.SIGN_INVALIDATE, "传入的客户必须是离职成员的客户");
            }
        } else {
            ContactQueryParams contactQueryParams = new ContactQueryParams();
            contactQueryParams.setCorpId(corpId);
            contactQueryParams.setWeworkUserNum(reqDto.getWeworkUserId());
            // On the select-all path the filter helpers need the member's user id as well as its
            // number.
            contactQueryParams.setWeworkUserId(weworkUserMapper.queryWeworkUserIdByNum(reqDto.getWeworkUserId()));
            if (Objects.nonNull(reqDto.getSelectParams())) {
                SelectParams selectParams = reqDto.getSelectParams();
                boolean isNeedReturn = getWeworkContactIds(contactQueryParams, selectParams.getStartTime(),
                        selectParams.getEndTime(), selectParams.getTagIds(), selectParams.getChannelId(),
                        selectParams.getQuery(), contactIds);
                if (isNeedReturn) {
                    log.warn("根据weworkUserId:{}, selectParams:{}未查询到记录", reqDto.getWeworkUserId(), selectParams);
                    allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());
                    allocateResultRespDto.setContactFailCount(contactFailCount.get());
                    return allocateResultRespDto;
                }
                if (CollectionUtils.isNotEmpty(contactIds)) {
                    contactQueryParams.setContactIds(contactIds);
                }
            }
            // Status -1 limits the final selection to customers not yet allocated. contactIds is
            // replaced by that result whether or not any filter ran.
            contactQueryParams.setStatus(NumberUtils.INTEGER_MINUS_ONE);
            contactIds = dimissionWeworkUserCustomerMapper.selectByQueryParams(contactQueryParams);
            if (CollectionUtils.isEmpty(contactIds)) {
                log.warn("根据weworkUserId:{}, contactQueryParams:{}未查询到记录", reqDto.getWeworkUserId(), contactQueryParams);
                allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());
                allocateResultRespDto.setContactFailCount(contactFailCount.get());
                return allocateResultRespDto;
            }
        }

        TransferCustomerParams transferCustomerParams = new TransferCustomerParams();
        // The API takes user ids, so both the departed member's number and the takeover member's
        // number are resolved here. The stored records keep the numbers.
        transferCustomerParams.setHandoverUserId(weworkUserMapper.queryWeworkUserIdByNum(reqDto.getWeworkUserId()));
        transferCustomerParams.setTakeoverUserId(weworkUserMapper.queryWeworkUserIdByNum(reqDto.getTakeoverUserId()));
        // These collect results across all batches: one record per reported customer, the success
        // total for the member row, and the ids that move to WAIT_TAKEOVER.
        List<DimissionAllocateRecord> dimissionAllocateRecords = Lists.newArrayList();
        final AtomicInteger allocatedSuccessNum = new AtomicInteger(NumberUtils.INTEGER_ZERO);
        List<String> ongoingTakeoverContactIds = Lists.newArrayList();
        // For example, 120 customers split into batches of 50, 50 and 20, which means three API
        // calls. The same params object is reused with only the external user list replaced, and
        // List.forEach runs the batches one after another.
        Lists.partition(Lists.newArrayList(contactIds), 50).forEach(partitionContactIds -> {
            transferCustomerParams.setExternalUserIdList(partitionContactIds);
            try {
                TransferCustomerResp transferCustomerResp = transferClient
                        .dimissionTransferCustomer(corpId, transferCustomerParams);
                log.info("dimissionTransferCustomer,transferCustomerResp:{}", transferCustomerResp);
                // A null response or a top-level errCode other than 0 counts the whole batch as
                // failed and writes no record for it; records come only from per-customer results.
                if (Objects.isNull(transferCustomerResp) || !NumberUtils.INTEGER_ZERO
                        .equals(transferCustomerResp.getErrCode())) {
                    contactFailCount.addAndGet(partitionContactIds.size());
                } else {
                    // Reached only when the response has errCode 0. Each listed customer then
                    // carries its own errCode.
                    List<TransferCustomerResp.Customer> customers = transferCustomerResp.getCustomer();
                    for (TransferCustomerResp.Customer customer : customers) {
                        DimissionAllocateRecord dimissionAllocateRecord = buildAllocateRecord(bizId, corpId,
                                reqDto.getWeworkUserId(), NumberUtils.INTEGER_ONE, customer.getExternalUserId(),
                                reqDto.getTakeoverUserId(), customer.getErrCode(), currentUserInfo.getId());
                        dimissionAllocateRecords.add(dimissionAllocateRecord);
                        // The per-customer errCode is compared with the string "0". Any other
                        // value, including null, counts as a failure.
                        if (String.valueOf(NumberUtils.INTEGER_ZERO).equals(customer.getErrCode())) {
                            allocatedSuccessNum.getAndIncrement();
                            ongoingTakeoverContactIds.add(customer.getExternalUserId());
                            contactSuccessCount.addAndGet(NumberUtils.INTEGER_ONE);
                        } else {
                            contactFailCount.addAndGet(NumberUtils.INTEGER_ONE);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in one batch counts all of its customers as failed, and the loop
                // moves on to the next batch.
                contactFailCount.addAndGet(partitionContactIds.size());
                log.error("离职分配发生异常, transferCustomerParams:{}, 异常信息:", transferCustomerParams, e);
            }
        });

        // Only customers the API accepted move to WAIT_TAKEOVER, stored with the takeover member's
        // number and the operator id.
        if (CollectionUtils.isNotEmpty(ongoingTakeoverContactIds)) {
            Lists.partition(ongoingTakeoverContactIds, 500).forEach(partitionContactIds -> {
                dimissionWeworkUserCustomerMapper.updateByWeworkUserIdAndContactIds(corpId, reqDto.getWeworkUserId(),
                        reqDto.getTakeoverUserId(), ongoingTakeoverContactIds,
                        TakeoverStatus.WAIT_TAKEOVER.getValue(), currentUserInfo.getId());
            });
        }

        // The member's customer count is updated with the number of customers accepted in this
        // call, and only when that number is positive.
        if (allocatedSuccessNum.get() > 0) {
            dimissionWeworkUserMapper.updateCustomerCountByWeworkUserId(allocatedSuccessNum.get(), corpId,
                    reqDto.getWeworkUserId());
        }
        // Records of failed customers are inserted too, with status -1 from buildAllocateRecord,
        // so the record list shows both outcomes.
        if (CollectionUtils.isNotEmpty(dimissionAllocateRecords)) {
            Lists.partition(dimissionAllocateRecords, 500)
                    .forEach(partitionRecords -> dimissionAllocateRecordMapper.batchInsert(partitionRecords));
        }

        allocateResultRespDto.setContactFailCount(contactFailCount.get());
        allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());

        return allocateResultRespDto;
    }

    /**
     * Transfers group chats of one departed member to a validated takeover member. The rooms are
     * either every waiting room that matches the request or the explicit ids, which must all
     * belong to the member. Before any API call, rooms already allocated today plus the rooms in
     * this request may not exceed 300. Transfers run in batches of 50. Rooms not reported as
     * failed move to FINISH, the member's room count is updated, and all records are inserted in
     * one batch.
     */
    @Override
    public AllocateResultRespDto allocateRoom(AllocateRoomReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        String weworkUserId = reqDto.getWeworkUserId();
        String takeoverUserId = reqDto.getTakeoverUserId();
        log.info("allocateRoom,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(),
                bizId, corpId);
        reqDto.validateParams();

        // The returned WeworkUser is kept because its user id is what transferGroupChat needs.
        WeworkUser takeoverUser = validateAllocateParams(takeoverUserId, corpId);

        Date beginOfToday = new Date(DateUtil.getTheDateBegin(new Date()));
        // Counts rooms allocated today from this departed member to this takeover member, with the
        // day starting at DateUtil.getTheDateBegin.
        int count = dimissionWeworkUserRoomMapper.getTodayAllocatedCount(corpId, weworkUserId, takeoverUserId,
                beginOfToday);
        log.info("今日已分配的客户群数,weworkUserId:{}, count:{}", weworkUserId, count);

        AllocateResultRespDto allocateResultRespDto = new AllocateResultRespDto();
        AtomicInteger roomSuccessCount = new AtomicInteger(0);
        AtomicInteger roomFailCount = new AtomicInteger(0);
        Set<String> roomIds;
        if (reqDto.getIsSelectAll()) {
            // convert2RoomQueryParams builds the filter from the request, and status 0 limits it
            // to waiting rooms.
            RoomQueryParams roomQueryParams = reqDto.convert2RoomQueryParams(corpId);
            roomQueryParams.setStatus(NumberUtils.INTEGER_ZERO);
            roomIds = dimissionWeworkUserRoomMapper.getRoomIdsByParams(roomQueryParams);
            if (CollectionUtils.isEmpty(roomIds)) {
                log.warn("根据params:{}未获取到待分配的群", roomQueryParams);
                allocateResultRespDto.setRoomFailCount(roomSuccessCount.get());
                allocateResultRespDto.setRoomSuccessCount(roomFailCount.get());
                return allocateResultRespDto;
            }
        } else {
            Set<String> frontendRoomIds = reqDto.getRoomIds();
            roomIds = dimissionWeworkUserRoomMapper.getRoomIdsByCorpIdWeworkUserIdAndRoomIds(corpId, weworkUserId,
                    frontendRoomIds);
            // Preconditions.checkArgument throws IllegalArgumentException when any of the sent
            // rooms is not a room of this member.
            Preconditions.checkArgument(frontendRoomIds.equals(roomIds), "选择的待分配群不合法");
        }

        // For example, 280 rooms already allocated today plus 30 selected make 310, which is over
        // 300, so the check throws and nothing is transferred. 270 plus 30 is exactly 300 and
        // passes.
        if (count + roomIds.size() > 300) {
            log.info("已分配数{}加待分配数{}超过300", count, roomIds.size());
            Preconditions.checkArgument(count + roomIds.size() <= 300,
                    "已分配数" + count + "加待分配数" + roomIds.size() + "超过" + 300);
        }

        List<String> allocatedSuccessRoomIds = Lists.newArrayList();
        List<DimissionAllocateRecord> dimissionAllocateRecords = Lists.newArrayList();
        Lists.partition(Lists.newArrayList(roomIds), 50).forEach(partitionRoomIds -> {
            try {
                TransferGroupChatResp transferGroupChatResp = transferClient
                        .transferGroupChat(corpId, Sets.newHashSet(partitionRoomIds), takeoverUser.getWeworkUserId());
                log.info("transferGroupChatResp:{}", transferGroupChatResp);
                // The response lists only failed chats, which are mapped by chat id to their
                // error. Every room in the batch that is not listed counts as a success. A null
                // response throws inside the try, so the whole batch counts as failed.
                List<TransferGroupChatFailMsg> transferGroupChatFailMsgs = transferGroupChatResp.getFailedChatList();
                Map<String, TransferGroupChatFailMsg> roomId2TransferObjMap = null;
                if (CollectionUtils.isNotEmpty(transferGroupChatFailMsgs)) {
                    roomId2TransferObjMap = transferGroupChatFailMsgs.stream()
                            .collect(Collectors.toMap(TransferGroupChatFailMsg::getChatId, Functions.identity()));
                }
                for (String roomId : partitionRoomIds) {
                    String errorCode = "";
                    String errorMsg = "";
                    int status;
                    // A listed room gets status FAIL with the API's error code and message; any
                    // other room gets FINISH. This overrides the -1 that buildAllocateRecord
                    // derives from the empty error code.
                    if (MapUtils.isNotEmpty(roomId2TransferObjMap) && roomId2TransferObjMap.containsKey(roomId)) {
                        roomFailCount.addAndGet(NumberUtils.INTEGER_ONE);
                        errorCode = String.valueOf(roomId2TransferObjMap.get(roomId).getErrCode());
                        errorMsg = roomId2TransferObjMap.get(roomId).getErrMsg();
                        status = TakeoverStatus.FAIL.getValue();
                    } else {
                        roomSuccessCount.addAndGet(NumberUtils.INTEGER_ONE);
                        allocatedSuccessRoomIds.add(roomId);
                        status = TakeoverStatus.FINISH.getValue();
                    }
                    DimissionAllocateRecord dimissionAllocateRecord = buildAllocateRecord(bizId, corpId,
                            reqDto.getWeworkUserId(), NumberUtils.INTEGER_TWO, roomId, reqDto.getTakeoverUserId(),
                            errorCode, currentUserInfo.getId());
                    dimissionAllocateRecord.setErrorMsg(errorMsg);
                    dimissionAllocateRecord.setStatus(status);
                    dimissionAllocateRecords.add(dimissionAllocateRecord);
                }
            } catch (Exception ex) {
                // An exception counts every room of the batch as failed and writes no record for
                // those rooms.
                roomFailCount.addAndGet(partitionRoomIds.size());
                log.error("分配离职成员:{}的客户群发生异常,异常信息", weworkUserId, ex);
            }
        });

        // Only rooms not reported as failed move to FINISH with the takeover member and operator.
        // The member's room count is then updated by the success total.
        if (CollectionUtils.isNotEmpty(allocatedSuccessRoomIds)) {
            dimissionWeworkUserRoomMapper.updateByWeworkUserIdAndRoomIds(corpId, weworkUserId,
                    allocatedSuccessRoomIds, takeoverUserId, TakeoverStatus.FINISH.getValue(),
                    currentUserInfo.getId());
        }
        if (roomSuccessCount.get() > 0) {
            dimissionWeworkUserMapper.updateRoomCountByWeworkUserId(corpId, weworkUserId, roomSuccessCount.get());
        }
        if (CollectionUtils.isNotEmpty(dimissionAllocateRecords)) {
            // All room records go into one insert. The 300 cap above keeps this list at 300 rows
            // or fewer.
            dimissionAllocateRecordMapper.batchInsert(dimissionAllocateRecords);
        }

        allocateResultRespDto.setRoomSuccessCount(roomSuccessCount.get());
        allocateResultRespDto.setRoomFailCount(roomFailCount.get());

        return allocateResultRespDto;
    }

    /**
     * Transfers all waiting customers and all rooms of one or more departed members to a single
     * takeover member. The member list is either the explicit numbers or, with isSelectAll, the
     * departed members that match the corp, member, department and time filters. Members are
     * processed one at a time: first customers in batches of 50 as in allocateContact, then rooms
     * in batches of 50 as in allocateRoom. The counts in the result are totals across all members.
     */
    @Override
    public AllocateResultRespDto allocateCustomerAndRoom(AllocateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        log.info("allocateCustomerAndRoom,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(),
                bizId, corpId);
        reqDto.validateParams();

        String takeoverUserNum = reqDto.getTakeoverUserId();
        String takeoverUserId = weworkUserMapper.queryWeworkUserIdByNum(takeoverUserNum);
        // The takeover number must resolve to a user id, which both transfer APIs need.
        // validateAllocateParams then checks the takeover member's app visibility and activation.
        if (StringUtils.isEmpty(takeoverUserId)) {
            log.info("根据takeoverUserNum:{}未查询到记录", takeoverUserNum);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "接替者参数不合法");
        }

        AllocateResultRespDto allocateResultRespDto = new AllocateResultRespDto();
        AtomicInteger contactSuccessCount = new AtomicInteger(0);
        AtomicInteger contactFailCount = new AtomicInteger(0);
        AtomicInteger roomSuccessCount = new AtomicInteger(0);
        AtomicInteger roomFailCount = new AtomicInteger(0);

        validateAllocateParams(takeoverUserNum, corpId);
        Collection<String> weworkUserNums = null;
        if (reqDto.getIsSelectAll()) {
            DimissionWeworkUserQueryParams queryParams = new DimissionWeworkUserQueryParams();
            queryParams.setCorpId(corpId);
            if (Objects.nonNull(reqDto.getSelectParams())) {
                Collection<String> weworkUserIds = Sets.newHashSet();
                SelectParams selectParams = reqDto.getSelectParams();
                if (StringUtils.isNotBlank(selectParams.getWeworkUserId())) {
                    // The member number is resolved to a user id, so it can be intersected with
                    // the department members.
                    weworkUserIds.add(weworkUserMapper.queryWeworkUserIdByNum(selectParams.getWeworkUserId()));
                }

                if (Objects.nonNull(selectParams.getWeworkDepartmentId())) {
                    Set<Integer> departmentIds = departmentService.getChildDepartment(corpId,
                            selectParams.getWeworkDepartmentId(), true);
                    Set<String> departmentWeworkUserIds = weworkDepartmentUserMapper
                            .selectByCorpIdAndDepartmentIds(currentUserInfo.getCorpId(), departmentIds,false);
                    // An empty department means no member can match, so all four counts are
                    // returned as 0 without calling any API.
                    if (CollectionUtils.isEmpty(departmentWeworkUserIds)) {
                        log.info("根据企微部门ids:{}未查询到记录", departmentIds);
                        allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());
                        allocateResultRespDto.setContactFailCount(contactFailCount.get());
                        allocateResultRespDto.setRoomSuccessCount(roomSuccessCount.get());
                        allocateResultRespDto.setRoomFailCount(roomFailCount.get());
                        return allocateResultRespDto;
                    }
                    if (CollectionUtils.isEmpty(weworkUserIds)) {
                        weworkUserIds.addAll(departmentWeworkUserIds);
                    } else {
                        // CollectionUtils.retainAll from commons-collections returns a new
                        // collection instead of changing its argument, so the result is assigned
                        // back.
                        weworkUserIds = CollectionUtils.retainAll(weworkUserIds, departmentWeworkUserIds);
                        if (CollectionUtils.isEmpty(weworkUserIds)) {
                            allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());
                            allocateResultRespDto.setContactFailCount(contactFailCount.get());
                            allocateResultRespDto.setRoomSuccessCount(roomSuccessCount.get());
                            allocateResultRespDto.setRoomFailCount(roomFailCount.get());
                            return allocateResultRespDto;
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(weworkUserIds)) {
                    weworkUserNums = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds)
                            .values();
                }

                // When neither a member filter nor a department filter was given, weworkUserNums
                // is still null here, and only the time bounds narrow the query.
                queryParams.setWeworkUserNums(weworkUserNums);
                queryParams.setStartTime(selectParams.getStartTime());
                queryParams.setEndTime(selectParams.getEndTime());
            }
            // Without select params the query holds only corpId, so every departed member of the
            // corp is selected.
            weworkUserNums = dimissionWeworkUserMapper.selectWeworkUserIdsByParams(queryParams);
        } else {
            // The explicit member numbers are used as given. The customer and room queries below
            // find only rows stored for those numbers.
            weworkUserNums = reqDto.getWeworkUserIds();
        }

        // Nothing to allocate, so all four counts are returned as 0.
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());
            allocateResultRespDto.setContactFailCount(contactFailCount.get());
            allocateResultRespDto.setRoomSuccessCount(roomSuccessCount.get());
            allocateResultRespDto.setRoomFailCount(roomFailCount.get());
            return allocateResultRespDto;
        }

        // Only waiting customers are selected. They are grouped by member number so that each
        // member's customers are handed over from that member's own user id.
        List<DimissionWeworkUserCustomer> userCustomers = dimissionWeworkUserCustomerMapper
                .selectWaitAllocateContactByCorpIdAndWeworkUserNums(corpId, weworkUserNums);
        if (CollectionUtils.isNotEmpty(userCustomers)) {
            Map<String, List<DimissionWeworkUserCustomer>> weworkUserId2CustomersMap = userCustomers.stream()
                    .collect(Collectors.groupingBy(DimissionWeworkUserCustomer::getWeworkUserNum));
            // One params object is shared across members and batches. The takeover id is set once,
            // the handover id once per member, and the customer list once per batch.
            TransferCustomerParams transferCustomerParams = new TransferCustomerParams();
            transferCustomerParams.setTakeoverUserId(takeoverUserId);
            for (Map.Entry<String, List<DimissionWeworkUserCustomer>> entry : weworkUserId2CustomersMap.entrySet()) {
                String weworkUserNum = entry.getKey();
                // Resolved per member, because each member's customers must be handed over from
                // that member's user id.
                String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
                transferCustomerParams.setHandoverUserId(weworkUserId);
                List<DimissionAllocateRecord> dimissionAllocateRecords = Lists.newArrayList();
                List<DimissionWeworkUserCustomer> weworkUserCustomers = entry.getValue();
                List<String> contactIds = weworkUserCustomers.stream()
                        .map(DimissionWeworkUserCustomer::getWeworkContactId).collect(Collectors.toList());
                List<String> ongoingTakeoverContactIds = Lists.newArrayList();
                final AtomicInteger allocatedSuccessNum = new AtomicInteger(NumberUtils.INTEGER_ZERO);
                // For example, a member with 75 customers is sent in two batches of 50 and 25.
                Lists.partition(contactIds, 50).forEach(partitionContactIds -> {
                    transferCustomerParams.setExternalUserIdList(partitionContactIds);
                    try {
                        TransferCustomerResp transferCustomerResp = transferClient
                                .dimissionTransferCustomer(corpId, transferCustomerParams);
                        log.info("dimissionTransferCustomer,transferCustomerResp:{}", transferCustomerResp);
                        if (Objects.isNull(transferCustomerResp) || !NumberUtils.INTEGER_ZERO
                                .equals(transferCustomerResp.getErrCode())) {
                            contactFailCount.addAndGet(partitionContactIds.size());
                        } else {
                            List<TransferCustomerResp.Customer> customers = transferCustomerResp.getCustomer();
                            for (TransferCustomerResp.Customer customer : customers) {
                                DimissionAllocateRecord dimissionAllocateRecord = buildAllocateRecord(bizId, corpId,
                                        weworkUserNum, NumberUtils.INTEGER_ONE, customer.getExternalUserId(),
                                        takeoverUserNum, customer.getErrCode(), currentUserInfo.getId());
                                dimissionAllocateRecords.add(dimissionAllocateRecord);
                                // A per-customer errCode of "0" counts as success; any other value
                                // counts as a failure and still produces a record with status -1.
                                if (String.valueOf(NumberUtils.INTEGER_ZERO).equals(customer.getErrCode())) {
                                    allocatedSuccessNum.getAndIncrement();
                                    ongoingTakeoverContactIds.add(customer.getExternalUserId());
                                    contactSuccessCount.addAndGet(NumberUtils.INTEGER_ONE);
                                } else {
                                    contactFailCount.addAndGet(NumberUtils.INTEGER_ONE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        contactFailCount.addAndGet(partitionContactIds.size());
                        log.error("离职分配发生异常, transferCustomerParams:{}, 异常信息:", transferCustomerParams, e);
                    }
                });

                // Post-processing happens per member: customer status, the member's customer count
                // and that member's records are all written before the next member starts.
                if (CollectionUtils.isNotEmpty(ongoingTakeoverContactIds)) {
                    Lists.partition(ongoingTakeoverContactIds, 500).forEach(partitionContactIds -> {
                        dimissionWeworkUserCustomerMapper.updateByWeworkUserIdAndContactIds(corpId,
                                weworkUserNum, takeoverUserNum, ongoingTakeoverContactIds,
                                TakeoverStatus.WAIT_TAKEOVER.getValue(), currentUserInfo.getId());
                    });
                }

                if (allocatedSuccessNum.get() > 0) {
                    dimissionWeworkUserMapper.updateCustomerCountByWeworkUserId(allocatedSuccessNum.get(), corpId,
                            weworkUserNum);
                }
                if (CollectionUtils.isNotEmpty(dimissionAllocateRecords)) {
                    Lists.partition(dimissionAllocateRecords, 500).forEach(partitionRecords ->
                            dimissionAllocateRecordMapper.batchInsert(partitionRecords));
                }
            }
        }

        // Rooms are read by corp and member numbers, grouped by member number, and processed only
        // after every member's customers.
        List<DimissionWeworkUserRoom> weworkUserRooms = dimissionWeworkUserRoomMapper
                .selectByCorpIdAndWeworkUserNums(corpId, weworkUserNums);
        if (CollectionUtils.isNotEmpty(weworkUserRooms)) {
            Map<String, List<DimissionWeworkUserRoom>> weworkUserNum2RoomsMap = weworkUserRooms.stream()
                    .collect(Collectors.groupingBy(DimissionWeworkUserRoom::getWeworkUserNum));
            for (Map.Entry<String, List<DimissionWeworkUserRoom>> entry : weworkUserNum2RoomsMap.entrySet()) {
                String weworkUserNum = entry.getKey();
                // Resolved only for the error log. The room transfer itself takes the room ids and
                // the takeover user id, with no handover id.
                String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
                List<DimissionWeworkUserRoom> userRooms = entry.getValue();
                List<String> roomIds = userRooms.stream().map(DimissionWeworkUserRoom::getWeworkRoomId)
                        .collect(Collectors.toList());
                List<String> allocatedSuccessRoomIds = Lists.newArrayList();
                List<DimissionAllocateRecord> dimissionAllocateRecords = Lists.newArrayList();
                Lists.partition(Lists.newArrayList(roomIds), 50).forEach(partitionRoomIds -> {
                    try {
                        // The takeover user id resolved at the start is used for every batch of up
                        // to 50 rooms.
                        TransferGroupChatResp transferGroupChatResp = transferClient
                                .transferGroupChat(corpId, Sets.newHashSet(partitionRoomIds),
                                        takeoverUserId);
                        log.info("transferGroupChatResp:{}", transferGroupChatResp);
                        List<TransferGroupChatFailMsg> transferGroupChatFailMsgs = transferGroupChatResp
                                .getFailedChatList();
                        Map<String, TransferGroupChatFailMsg> roomId2TransferObjMap = null;
                        if (CollectionUtils.isNotEmpty(transferGroupChatFailMsgs)) {
                            roomId2TransferObjMap = transferGroupChatFailMsgs.stream()
                                    .collect(Collectors.toMap(TransferGroupChatFailMsg::getChatId,
                                            Functions.identity()));
                        }
                        for (String roomId : partitionRoomIds) {
                            String errorCode = "";
                            String errorMsg = "";
                            int status;
                            // Same rule as allocateRoom: rooms listed in failedChatList get FAIL
                            // with the API's code and message, and all other rooms in the batch
                            // get FINISH.
                            if (MapUtils.isNotEmpty(roomId2TransferObjMap)
                                    && roomId2TransferObjMap.containsKey(roomId)) {
                                roomFailCount.addAndGet(NumberUtils.INTEGER_ONE);
                                errorCode = String.valueOf(roomId2TransferObjMap.get(roomId).getErrCode());
                                errorMsg = roomId2TransferObjMap.get(roomId).getErrMsg();
                                status = TakeoverStatus.FAIL.getValue();
                            } else {
                                roomSuccessCount.addAndGet(NumberUtils.INTEGER_ONE);
                                allocatedSuccessRoomIds.add(roomId);
                                status = TakeoverStatus.FINISH.getValue();
                            }
                            // Records store member numbers and target type 2 for rooms, while the
                            // API calls above used user ids.
                            DimissionAllocateRecord dimissionAllocateRecord = buildAllocateRecord(bizId, corpId,
                                    weworkUserNum, NumberUtils.INTEGER_TWO, roomId, takeoverUserNum, errorCode,
                                    currentUserInfo.getId());
                            dimissionAllocateRecord.setErrorMsg(errorMsg);
                            dimissionAllocateRecord.setStatus(status);
                            dimissionAllocateRecords.add(dimissionAllocateRecord);
                        }
                    } catch (Exception ex) {
                        roomFailCount.addAndGet(partitionRoomIds.size());
                        log.error("分配离职成员:{}的客户群发生异常,异常信息", weworkUserId, ex);
                    }
                });

                if (CollectionUtils.isNotEmpty(allocatedSuccessRoomIds)) {
                    dimissionWeworkUserRoomMapper.updateByWeworkUserIdAndRoomIds(corpId,
                            weworkUserNum, allocatedSuccessRoomIds, takeoverUserNum, TakeoverStatus.FINISH.getValue(),
                            currentUserInfo.getId());
                }
                // The count written for this member is allocatedSuccessRoomIds.size(), that
                // member's own successes, while roomSuccessCount is the running total across
                // members.
                if (roomSuccessCount.get() > 0) {
                    dimissionWeworkUserMapper.updateRoomCountByWeworkUserId(corpId, weworkUserNum,
                            allocatedSuccessRoomIds.size());
                }
                if (CollectionUtils.isNotEmpty(dimissionAllocateRecords)) {
                    dimissionAllocateRecordMapper.batchInsert(dimissionAllocateRecords);
                }
            }
        }

        // The totals cover all members and both kinds of target.
        allocateResultRespDto.setContactSuccessCount(contactSuccessCount.get());
        allocateResultRespDto.setContactFailCount(contactFailCount.get());
        allocateResultRespDto.setRoomSuccessCount(roomSuccessCount.get());
        allocateResultRespDto.setRoomFailCount(roomFailCount.get());

        return allocateResultRespDto;
    }

    /**
     * Reads the logged-in user through LoginUtils and requires the user, its business id and a
     * non-blank corp id. Each failed check throws IllegalArgumentException from Preconditions with
     * its own message. Every public method calls this first and takes corpId and bizId from the
     * result.
     */
    private CurrentUserInfo validateCurrentOperateUser() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户商户id为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id为空");
        return currentUserInfo;
    }

    /**
     * Builds the departed-member query. User ids become member numbers through one mapper call,
     * then the time range, corp and paging are copied from the request. An empty id collection
     * sets no number filter. For example, pageNum 1 with pageSize 10 gives offset 0 and page size
     * 10.
     */
    private DimissionWeworkUserQueryParams buildQueryParamsObj(Collection<String> weworkUserIds,
            DimissionWeworkUserListReqDto reqDto, String corpId) {
        DimissionWeworkUserQueryParams queryParams = new DimissionWeworkUserQueryParams();
        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
            Map<String, String> weworkUserId2NumMap = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId,
                    weworkUserIds);
            queryParams.setWeworkUserNums(weworkUserId2NumMap.values());
        }
        queryParams.setStartTime(reqDto.getStartTime());
        queryParams.setEndTime(reqDto.getEndTime());
        queryParams.setCorpId(corpId);
        queryParams.setOffset(
                ((reqDto.getPageDto().getPageNum().intValue() - 1) * reqDto.getPageDto().getPageSize().intValue()));
        queryParams.setPageSize(reqDto.getPageDto().getPageSize());

        return queryParams;
    }

    /**
     * Builds one DTO per departed member, in the order of the query result. The DTO's weworkUserId
     * field receives the member number; the user id serves only as the key for department
     * memberships. Each department the user belongs to yields one path, root first.
     */
    private List<DimissionWeworkUserRespDto> buildWeworkUserList(List<DimissionWeworkUser> dimissionWeworkUsers,
            Map<String, WeworkUser> weworkUserNum2WeworkUserMap, Map<String, List<Integer>> weworkUserId2DepartmentIdsMap,
                                                                 Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap) {
        Set<String> weworkUserNums = dimissionWeworkUsers.stream().map(DimissionWeworkUser::getWeworkUserNum)
                .collect(Collectors.toSet());
        // A second number-to-id lookup for the same page, needed because the department map is
        // keyed by user id.
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
        List<DimissionWeworkUserRespDto> dimissionWeworkUserRespDtos = Lists.newArrayList();
        for (DimissionWeworkUser dimissionWeworkUser : dimissionWeworkUsers) {
            DimissionWeworkUserRespDto dimissionWeworkUserRespDto = new DimissionWeworkUserRespDto();
            dimissionWeworkUserRespDtos.add(dimissionWeworkUserRespDto);
            String weworkUserNum = dimissionWeworkUser.getWeworkUserNum();
            String weworkUserId = weworkUserNum2IdMap.get(weworkUserNum);
            // The member number is exposed under the weworkUserId field, the same value the
            // customer and room requests later send back as weworkUserId.
            dimissionWeworkUserRespDto.setWeworkUserId(weworkUserNum);
            dimissionWeworkUserRespDto.setWaitAllocateCustomerCount(dimissionWeworkUser.getWaitAllocateCustomerCount());
            dimissionWeworkUserRespDto.setWaitAllocateRoomCount(dimissionWeworkUser.getWaitAllocateRoomCount());
            dimissionWeworkUserRespDto.setAllocatedCustomerCount(dimissionWeworkUser.getAllocatedCustomerCount());
            dimissionWeworkUserRespDto.setAllocatedRoomCount(dimissionWeworkUser.getAllocatedRoomCount());
            dimissionWeworkUserRespDto.setDimissionTime(dimissionWeworkUser.getDimissionTime());

            if (MapUtils.isNotEmpty(weworkUserNum2WeworkUserMap)
                    && weworkUserNum2WeworkUserMap.containsKey(weworkUserNum)) {
                dimissionWeworkUserRespDto.setWeworkUserName(weworkUserNum2WeworkUserMap.get(weworkUserNum).getName());
                dimissionWeworkUserRespDto.setAvatar(weworkUserNum2WeworkUserMap.get(weworkUserNum).getAvatar());
            }

            if (MapUtils.isNotEmpty(weworkUserId2DepartmentIdsMap)
                    && weworkUserId2DepartmentIdsMap.containsKey(weworkUserId)) {
                List<List<IdAndNameDto>> nodes = Lists.newArrayList();
                dimissionWeworkUserRespDto.setNodes(nodes);
                List<Integer> departmentIds = weworkUserId2DepartmentIdsMap.get(weworkUserId);
                // For example, a user in departments 7 and 9 gets two paths, such as [1, 3, 7] and
                // [1, 9].
                for (Integer departmentId : departmentIds) {
                    List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
                    getAllNode(idAndNameDtos, weworkDepartmentId2ObjMap, departmentId);
                    // getAllNode appends from the department up toward the root, so reversing puts
                    // the root first: [7, 3, 1] becomes [1, 3, 7].
                    Collections.reverse(idAndNameDtos);
                    nodes.add(idAndNameDtos);
                }
            }
        }
        return dimissionWeworkUserRespDtos;
    }

    /**
     * Builds one DTO per paged contact id. The member number and name are copied from the request.
     * Each optional map is checked with MapUtils.isNotEmpty and a key check, so a null map or a
     * missing entry leaves the matching fields unset instead of failing.
     */
    private List<CustomerRespDto> buildWaitAllocateCustomerList(Set<String> contactIds,
            Map<String, WeworkContact> contactId2ObjMap, Map<String, WeworkContactRelation> contactId2RelationMap,
            Map<String, List<String>> contactId2MobilesMap, Map<String, List<String>> contactId2TagNamesMap,
            Map<String, Long> contactId2ChannelIdMap, Map<Long, String> channelId2NameMap,
            CustomerReqDto reqDto, Map<String, String> contactCustomerMap) {
        List<CustomerRespDto> customerRespDtos = Lists.newArrayList();
        // Read once per call, so the setting is not fetched again for each row.
        boolean encryptMobile = isNeedEncryptMobile();
        for (String contactId : contactIds) {
            CustomerRespDto customerRespDto = new CustomerRespDto();
            customerRespDtos.add(customerRespDto);
            customerRespDto.setWeworkContactId(contactId);
            customerRespDto.setWeworkUserId(reqDto.getWeworkUserId());
            customerRespDto.setWeworkUserName(reqDto.getWeworkUserName());
            if (MapUtils.isNotEmpty(contactCustomerMap) && contactCustomerMap.containsKey(contactId)) {
                String customerNum = contactCustomerMap.get(contactId);
                customerRespDto.setCustomerNum(customerNum);
            }

            if (MapUtils.isNotEmpty(contactId2ObjMap) && contactId2ObjMap.containsKey(contactId)) {
                WeworkContact weworkContact = contactId2ObjMap.get(contactId);
                customerRespDto.setAvatar(weworkContact.getAvatar());
                // The waiting list fills the name field, while both allocated lists put the same
                // WeworkContact name into nickname.
                customerRespDto.setName(weworkContact.getName());
                customerRespDto.setCorpName(weworkContact.getCorpName());
            }

            if (MapUtils.isNotEmpty(contactId2RelationMap) && contactId2RelationMap.containsKey(contactId)) {
                customerRespDto.setRemark(contactId2RelationMap.get(contactId).getRemark());
                customerRespDto.setAddTime(contactId2RelationMap.get(contactId).getAddTime());
            }

            if (MapUtils.isNotEmpty(contactId2MobilesMap) && contactId2MobilesMap.containsKey(contactId)) {
                List<String> remarkMobiles = contactId2MobilesMap.get(contactId);
                // Masking applies only when the business setting is on and the list is non-empty.
                // The list is passed to MobileUtils.encryptMobile, and that same list object is
                // then set on the DTO.
                if (encryptMobile && CollectionUtils.isNotEmpty(remarkMobiles)) {
                    MobileUtils.encryptMobile(remarkMobiles);
                }
                customerRespDto.setRemarkMobiles(remarkMobiles);
            }

            if (MapUtils.isNotEmpty(contactId2TagNamesMap) && contactId2TagNamesMap.containsKey(contactId)) {
                customerRespDto.setWeworkTagNames(contactId2TagNamesMap.get(contactId));
            }

            // A channel name needs two hops: contact to channel id, then channel id to name. A
            // contact with no entry in the first map gets no channel name.
            if (MapUtils.isNotEmpty(contactId2ChannelIdMap) && contactId2ChannelIdMap.containsKey(contactId)) {
                Long channelId = contactId2ChannelIdMap.get(contactId);
                if (MapUtils.isNotEmpty(channelId2NameMap) && channelId2NameMap.containsKey(channelId)) {
                    customerRespDto.setChannelName(channelId2NameMap.get(channelId));
                }
            }
        }

        return customerRespDtos;
    }

    /**
     * Builds one DTO per allocated customer row. The status is fixed to FINISH because the page
     * query selected finished takeovers only. Relation, mobile and tag data are looked up by
     * "takeoverUserId:contactId". When a takeover number has no user id, string concatenation
     * produces a key starting with "null:", which matches nothing, so remark, mobiles and tags
     * stay unset.
     */
    private List<CustomerRespDto> buildAllocatedCustomerList(
            List<DimissionWeworkUserCustomer> dimissionWeworkUserCustomers,
            Map<String, WeworkContact> contactId2ObjMap, Map<String, WeworkContactRelation> contactId2RelationMap,
            Map<String, String> weworkUserNum2NameMap, Map<String, List<String>> contactId2MobilesMap,
            Map<String, List<String>> contactId2TagNamesMap, Map<String, List<Integer>> weworkUserId2DepartmentIdsMap,
            Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap,
            Map<String, String> weworkUserNum2IdMap, Map<String, String> contactCustomerMap) {
        List<CustomerRespDto> customerRespDtos = Lists.newArrayList();
        boolean encryptMobile = isNeedEncryptMobile();
        for (DimissionWeworkUserCustomer weworkUserCustomer : dimissionWeworkUserCustomers) {
            String contactId = weworkUserCustomer.getWeworkContactId();
            String takeoverUserNum = weworkUserCustomer.getTakeoverUserNum();
            String takeoverUserId = weworkUserNum2IdMap.get(takeoverUserNum);
            String unqKey = takeoverUserId + ":" + contactId;
            CustomerRespDto customerRespDto = new CustomerRespDto();
            customerRespDtos.add(customerRespDto);
            customerRespDto.setWeworkContactId(contactId);
            customerRespDto.setStatus(TakeoverStatus.FINISH.getValue());
            customerRespDto.setStatusDesc(TakeoverStatus.FINISH.getDesc());
            customerRespDto.setAllocateTime(weworkUserCustomer.getAllocateTime());
            if (MapUtils.isNotEmpty(contactCustomerMap) && contactCustomerMap.containsKey(contactId)) {
                String customerNum = contactCustomerMap.get(contactId);
                customerRespDto.setCustomerNum(customerNum);
            }

            if (MapUtils.isNotEmpty(contactId2ObjMap) && contactId2ObjMap.containsKey(contactId)) {
                WeworkContact weworkContact = contactId2ObjMap.get(contactId);
                customerRespDto.setAvatar(weworkContact.getAvatar());
                customerRespDto.setNickname(weworkContact.getName());
                customerRespDto.setCorpName(weworkContact.getCorpName());
            }

            if (MapUtils.isNotEmpty(contactId2RelationMap) && contactId2RelationMap.containsKey(unqKey)) {
                customerRespDto.setRemark(contactId2RelationMap.get(unqKey).getRemark());
            }

            if (MapUtils.isNotEmpty(contactId2MobilesMap) && contactId2MobilesMap.containsKey(unqKey)) {
                List<String> remarkMobiles = contactId2MobilesMap.get(unqKey);
                if (encryptMobile && CollectionUtils.isNotEmpty(remarkMobiles)) {
                    MobileUtils.encryptMobile(remarkMobiles);
                }
                customerRespDto.setRemarkMobiles(remarkMobiles);
            }

            if (MapUtils.isNotEmpty(contactId2TagNamesMap) && contactId2TagNamesMap.containsKey(unqKey)) {
                customerRespDto.setWeworkTagNames(contactId2TagNamesMap.get(unqKey));
            }

            customerRespDto.setTakeoverUserId(takeoverUserNum);
            customerRespDto.setWeworkUserId(weworkUserCustomer.getWeworkUserNum());

            // weworkUserNum2NameMap holds both the takeover member and the departed member, so
            // both names come from this one map.
            if (MapUtils.isNotEmpty(weworkUserNum2NameMap) && weworkUserNum2NameMap.containsKey(takeoverUserNum)) {
                customerRespDto.setTakeoverUserName(weworkUserNum2NameMap.get(takeoverUserNum));
            }

            if (MapUtils.isNotEmpty(weworkUserNum2NameMap) && weworkUserNum2NameMap
                    .containsKey(weworkUserCustomer.getWeworkUserNum())) {
                customerRespDto.setWeworkUserName(weworkUserNum2NameMap.get(weworkUserCustomer.getWeworkUserNum()));
            }

            // Department paths use the takeover member's user id, matching the map the caller
            // built for the takeover members.
            if (MapUtils.isNotEmpty(weworkUserId2DepartmentIdsMap)
                    && weworkUserId2DepartmentIdsMap.containsKey(takeoverUserId)) {
                List<List<IdAndNameDto>> nodes = Lists.newArrayList();
                customerRespDto.setNodes(nodes);
                List<Integer> departmentIds = weworkUserId2DepartmentIdsMap.get(takeoverUserId);
                for (Integer departmentId : departmentIds) {
                    List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
                    getAllNode(idAndNameDtos, weworkDepartmentId2ObjMap, departmentId);
                    Collections.reverse(idAndNameDtos);
                    nodes.add(idAndNameDtos);
                }
            }
        }

        return customerRespDtos;
    }

    /**
     * Builds one DTO per allocation record, carrying the stored status and its description. The
     * record's member number and takeover number must both be keys of weworkUserNum2WeworkUserMap:
     * their users are read without a check, and a missing one throws NullPointerException.
     * Relation, mobile and tag data are keyed by the previous owner's user id and the contact id.
     */
    private List<CustomerRespDto> buildAllocateCustomerRecordList(List<DimissionAllocateRecord> allocateRecords,
            Map<String, WeworkContact> contactId2ObjMap, Map<String, WeworkContactRelation> contactId2RelationMap,
            Map<String, List<String>> contactId2MobilesMap, Map<String, List<String>> contactId2TagNamesMap,
            Map<String, List<Integer>> takeoverUserId2DepartmentIdsMap,
            Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap,
            Map<String, WeworkUser> weworkUserNum2WeworkUserMap, Map<String, String> contactCustomerMap) {
        List<CustomerRespDto> customerRespDtos = Lists.newArrayList();
        boolean encryptMobile = isNeedEncryptMobile();
        for (DimissionAllocateRecord dimissionAllocateRecord : allocateRecords) {
            String weworkUserNum = dimissionAllocateRecord.getWeworkUserNum();
            String contactId = dimissionAllocateRecord.getTargetId();
            String takeoverUserNum = dimissionAllocateRecord.getTakeoverUserNum();
            String weworkUserId = weworkUserNum2WeworkUserMap.get(weworkUserNum).getWeworkUserId();
            String takeoverUserId = weworkUserNum2WeworkUserMap.get(takeoverUserNum).getWeworkUserId();
            String weworkUserAndContactId = weworkUserId + ":" + contactId;
            CustomerRespDto customerRespDto = new CustomerRespDto();
            customerRespDtos.add(customerRespDto);
            customerRespDto.setAllocateTime(dimissionAllocateRecord.getAllocateTime());
            customerRespDto.setWeworkContactId(contactId);
            if (MapUtils.isNotEmpty(contactCustomerMap) && contactCustomerMap.containsKey(contactId)) {
                String customerNum = contactCustomerMap.get(contactId);
                customerRespDto.setCustomerNum(customerNum);
            }

            if (MapUtils.isNotEmpty(contactId2ObjMap) && contactId2ObjMap.containsKey(contactId)) {
                customerRespDto.setAvatar(contactId2ObjMap.get(contactId).getAvatar());
                customerRespDto.setNickname(contactId2ObjMap.get(contactId).getName());
                customerRespDto.setCorpName(contactId2ObjMap.get(contactId).getCorpName());
            }

            if (MapUtils.isNotEmpty(contactId2RelationMap) && contactId2RelationMap.containsKey(weworkUserAndContactId)) {
                customerRespDto.setRemark(contactId2RelationMap.get(weworkUserAndContactId).getRemark());
            }

            if (MapUtils.isNotEmpty(contactId2MobilesMap) && contactId2MobilesMap.containsKey(weworkUserAndContactId)) {
                List<String> remarkMobiles = contactId2MobilesMap.get(weworkUserAndContactId);
                if (encryptMobile && CollectionUtils.isNotEmpty(remarkMobiles)) {
                    MobileUtils.encryptMobile(remarkMobiles);
                }
                customerRespDto.setRemarkMobiles(remarkMobiles);
                customerRespDto.setRemarkMobiles(contactId2MobilesMap.get(weworkUserAndContactId));
            }

            if (MapUtils.isNotEmpty(contactId2TagNamesMap) && contactId2TagNamesMap.containsKey(weworkUserAndContactId)) {
                customerRespDto.setWeworkTagNames(contactId2TagNamesMap.get(weworkUserAndContactId));
            }

            customerRespDto.setTakeoverUserId(takeoverUserNum);
            customerRespDto.setWeworkUserId(weworkUserNum);
            customerRespDto.setWeworkUserName(weworkUserNum2WeworkUserMap.get(weworkUserNum).getName());
            customerRespDto.setTakeoverUserName(weworkUserNum2WeworkUserMap.get(takeoverUserNum).getName());
            customerRespDto.setStatus(dimissionAllocateRecord.getStatus());
            // When TakeoverStatus.get finds no constant for the stored status, the description
            // stays unset while the numeric status is still returned.
            TakeoverStatus takeoverStatus = TakeoverStatus.get(dimissionAllocateRecord.getStatus());
            if (Objects.nonNull(takeoverStatus)) {
                customerRespDto.setStatusDesc(takeoverStatus.getDesc());
            }

            // Department paths are built for the takeover member, whose user id comes from the
            // same user map.
            if (MapUtils.isNotEmpty(takeoverUserId2DepartmentIdsMap)
                    && takeoverUserId2DepartmentIdsMap.containsKey(takeoverUserId)) {
                List<List<IdAndNameDto>> nodes = Lists.newArrayList();
                customerRespDto.setNodes(nodes);
                List<Integer> departmentIds = takeoverUserId2DepartmentIdsMap.get(takeoverUserId);
                for (Integer departmentId : departmentIds) {
                    List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
                    getAllNode(idAndNameDtos, weworkDepartmentId2ObjMap, departmentId);
                    Collections.reverse(idAndNameDtos);
                    nodes.add(idAndNameDtos);
                }
            }
        }

        return customerRespDtos;
    }

    /**
     * Builds one DTO per waiting room, with owner number and name, the three counts, build time
     * and status text. A count map that is entirely empty sets 0. A non-empty map that lacks a
     * room sets null for that room.
     */
    private List<RoomRespDto> buildWaitAllocateRoomList(List<DimissionWeworkUserRoom> chatRooms,
            Map<String, Integer> roomId2MemberCountMap, Map<String, Integer> roomId2JoinCountMap,
            Map<String, Integer> roomId2QuitCountMap, Map<String, String> weworkUserNum2NameMap) {
        List<RoomRespDto> roomRespDtos = Lists.newArrayList();
        for (DimissionWeworkUserRoom room : chatRooms) {
            RoomRespDto roomRespDto = new RoomRespDto();
            roomRespDtos.add(roomRespDto);
            roomRespDto.setRoomId(room.getWeworkRoomId());
            roomRespDto.setName(room.getName());
            roomRespDto.setOwner(room.getWeworkUserNum());
            if (MapUtils.isNotEmpty(weworkUserNum2NameMap)) {
                roomRespDto.setOwnerName(weworkUserNum2NameMap.get(room.getWeworkUserNum()));
            }
            if (MapUtils.isNotEmpty(roomId2MemberCountMap)) {
                roomRespDto.setMemberCount(roomId2MemberCountMap.get(room.getWeworkRoomId()));
            } else {
                roomRespDto.setMemberCount(NumberUtils.INTEGER_ZERO);
            }
            if (MapUtils.isNotEmpty(roomId2JoinCountMap)) {
                roomRespDto.setJoinRoomCount(roomId2JoinCountMap.get(room.getWeworkRoomId()));
            } else {
                roomRespDto.setJoinRoomCount(NumberUtils.INTEGER_ZERO);
            }
            if (MapUtils.isNotEmpty(roomId2QuitCountMap)) {
                roomRespDto.setQuitRoomCount(roomId2QuitCountMap.get(room.getWeworkRoomId()));
            } else {
                roomRespDto.setQuitRoomCount(NumberUtils.INTEGER_ZERO);
            }
            roomRespDto.setBuildRoomTime(room.getBuildRoomTime());
            roomRespDto.setStatus(room.getRoomStatus());
            // When RoomStatus.get finds no constant for the room's status code, the status text
            // stays unset.
            if (Objects.nonNull(RoomStatus.get(room.getRoomStatus()))) {
                roomRespDto.setStatusStr(RoomStatus.get(room.getRoomStatus()).getDesc());
            }
        }

        return roomRespDtos;
    }

    /**
     * Builds one DTO per allocated room with takeover number and name, member count, allocate time
     * and the takeover member's department paths. The paths are found by converting the takeover
     * number to a user id.
     */
    private List<RoomRespDto> buildAllocatedRoomList(List<DimissionWeworkUserRoom> chatRooms,
            Map<String, Integer> roomId2MemberCountMap, Map<String, String> takeoverUserNum2NameMap,
            Map<String, List<Integer>> weworkUserId2DepartmentIdsMap,
            Map<Integer, WeworkDepartment> departmentId2ObjMap,
            Map<String, String> takeoverUserNum2IdMap) {
        List<RoomRespDto> roomRespDtos = Lists.newArrayList();
        for (DimissionWeworkUserRoom room : chatRooms) {
            RoomRespDto roomRespDto = new RoomRespDto();
            roomRespDtos.add(roomRespDto);
            roomRespDto.setRoomId(room.getWeworkRoomId());
            roomRespDto.setName(room.getName());
            roomRespDto.setTakeoverUserId(room.getTakeoverUserNum());
            if (MapUtils.isNotEmpty(takeoverUserNum2NameMap)) {
                roomRespDto.setTakeoverUserName(takeoverUserNum2NameMap.get(room.getTakeoverUserNum()));
            }
            if (MapUtils.isNotEmpty(roomId2MemberCountMap)) {
                // No zero default here: an empty member-count map leaves the count unset.
                roomRespDto.setMemberCount(roomId2MemberCountMap.get(room.getWeworkRoomId()));
            }
            roomRespDto.setAllocateTime(room.getAllocateTime());
            String takeoverUserId = takeoverUserNum2IdMap.get(room.getTakeoverUserNum());

            if (MapUtils.isNotEmpty(weworkUserId2DepartmentIdsMap)
                    && weworkUserId2DepartmentIdsMap.containsKey(takeoverUserId)) {
                List<List<IdAndNameDto>> nodes = Lists.newArrayList();
                roomRespDto.setNodes(nodes);
                List<Integer> departmentIds = weworkUserId2DepartmentIdsMap.get(takeoverUserId);
                for (Integer departmentId : departmentIds) {
                    List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
                    getAllNode(idAndNameDtos, departmentId2ObjMap, departmentId);
                    Collections.reverse(idAndNameDtos);
                    nodes.add(idAndNameDtos);
                }
            }
        }

        return roomRespDtos;
    }

    /**
     * Builds one DTO per room allocation record. The map passed as weworkUserId2NameMap is keyed
     * by member number, so owner and takeover names are both read with the record's numbers.
     */
    private List<RoomRespDto> buildAllocatedRoomRecords(List<DimissionAllocateRecord> allocatedRoomRecords,
            Map<String, Integer> roomId2MemberCountMap, Map<String, List<Integer>> takeoverUserId2DepartmentIdsMap,
            Map<Integer, WeworkDepartment> departmentId2ObjMap, Map<String, String> weworkUserId2NameMap,
            Map<String, String> takeoverUserNum2IdMap) {
        List<RoomRespDto> roomRespDtos = Lists.newArrayList();
        for (DimissionAllocateRecord allocateRecord : allocatedRoomRecords) {
            RoomRespDto roomRespDto = new RoomRespDto();
            roomRespDtos.add(roomRespDto);
            roomRespDto.setRoomId(allocateRecord.getTargetId());
            roomRespDto.setName(allocateRecord.getRoomName());
            roomRespDto.setOwner(allocateRecord.getWeworkUserNum());
            roomRespDto.setTakeoverUserId(allocateRecord.getTakeoverUserNum());

            if (MapUtils.isNotEmpty(weworkUserId2NameMap)) {
                roomRespDto.setOwnerName(weworkUserId2NameMap.get(allocateRecord.getWeworkUserNum()));
                roomRespDto.setTakeoverUserName(weworkUserId2NameMap.get(allocateRecord.getTakeoverUserNum()));
            }
            if (MapUtils.isNotEmpty(roomId2MemberCountMap)) {
                roomRespDto.setMemberCount(roomId2MemberCountMap.get(allocateRecord.getTargetId()));
            }
            roomRespDto.setAllocateTime(allocateRecord.getAllocateTime());
            // The takeover number is turned into a user id because the department map is keyed by
            // user id. A number missing from the map gives null, and no paths are added.
            String takeoverUserId = takeoverUserNum2IdMap.get(allocateRecord.getTakeoverUserNum());
            if (MapUtils.isNotEmpty(takeoverUserId2DepartmentIdsMap)
                    && takeoverUserId2DepartmentIdsMap.containsKey(takeoverUserId)) {
                List<List<IdAndNameDto>> nodes = Lists.newArrayList();
                roomRespDto.setNodes(nodes);
                List<Integer> departmentIds = takeoverUserId2DepartmentIdsMap.get(takeoverUserId);
                for (Integer departmentId : departmentIds) {
                    List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
                    getAllNode(idAndNameDtos, departmentId2ObjMap, departmentId);
                    Collections.reverse(idAndNameDtos);
                    nodes.add(idAndNameDtos);
                }
            }
        }

        return roomRespDtos;
    }

    /**
     * Appends the department, then each ancestor, recursing on parentId until an id is not in the
     * map, so the list runs from leaf to root. For example, 7 with parent 3, 3 with parent 1, and
     * 1 whose parent is absent from the map give [7, 3, 1]. A null or empty map adds nothing.
     */
    private void getAllNode(List<IdAndNameDto> nodes, Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap,
            Integer departmentId) {
        if (MapUtils.isNotEmpty(weworkDepartmentId2ObjMap) && weworkDepartmentId2ObjMap.containsKey(departmentId)) {
            IdAndNameDto idAndNameDto = new IdAndNameDto();
            nodes.add(idAndNameDto);
            WeworkDepartment weworkDepartment = weworkDepartmentId2ObjMap.get(departmentId);
            idAndNameDto.setId(weworkDepartment.getDepartmentId().longValue());
            idAndNameDto.setName(weworkDepartment.getName());
            getAllNode(nodes, weworkDepartmentId2ObjMap, weworkDepartment.getParentId());
        }
    }

    /**
     * True for non-blank strings made only of the digits 0 to 9. "13800" passes; "138 00" and
     * "+86" fail because of the space and the plus sign.
     */
    private boolean isMobile(String query) {
        if (StringUtils.isBlank(query)) {
            return false;
        }
        return NUM_PATTERN.matcher(query).matches();
    }

    /**
     * Groups department memberships by user id. For example, rows (u1,3), (u1,7) and (u2,3) give
     * {u1:[3,7], u2:[3]}. Returns null rather than an empty map when there are no rows, and every
     * caller checks with MapUtils.isNotEmpty before reading.
     */
    private Map<String, List<Integer>> getWeworkUserId2DepartmentIdsMap(String corpId,
            Collection<String> weworkUserIds) {
        List<WeworkDepartmentUser> weworkDepartmentUsers = weworkDepartmentUserMapper
                .selectByCorpIdAndWwUserIds(corpId, weworkUserIds);
        Map<String, List<Integer>> weworkUserId2DepartmentIdsMap = null;
        if (CollectionUtils.isNotEmpty(weworkDepartmentUsers)) {
            weworkUserId2DepartmentIdsMap = weworkDepartmentUsers.stream()
                    .collect(Collectors.groupingBy(WeworkDepartmentUser::getWeworkUserId,
                            Collectors.mapping(WeworkDepartmentUser::getDepartmentId, Collectors.toList())));
        }
        return weworkUserId2DepartmentIdsMap;
    }

    /**
     * Loads every department of the corp keyed by department id, so getAllNode can follow parents
     * without more queries. Returns null when the corp has no departments. A repeated department
     * id would make Collectors.toMap throw IllegalStateException.
     */
    private Map<Integer, WeworkDepartment> getWeworkDepartmentMap(String corpId) {
        List<WeworkDepartment> weworkDepartments = weworkDepartmentMapper.selectByCorpId(corpId);
        Map<Integer, WeworkDepartment> departmentId2ObjMap = null;
        if (CollectionUtils.isNotEmpty(weworkDepartments)) {
            departmentId2ObjMap = weworkDepartments.stream()
                    .collect(Collectors.toMap(WeworkDepartment::getDepartmentId, Functions.identity()));
        }
        return departmentId2ObjMap;
    }

    /**
     * Checks that the takeover member, given by number, exists in the corp, has at least one of
     * the two auth flags set, and has status 1; it returns the WeworkUser. For example,
     * isAgentAuth 0 with isSuiteAuth 1 passes. Both flags at 0 fail with SIGN_INVALIDATE, and any
     * status other than 1 fails the same way.
     */
    private WeworkUser validateAllocateParams(String takeoverUserNum, String corpId) {
        log.info("validateAllocateParams,corpId:{}, takeoverUserNum:{}", corpId, takeoverUserNum);
        String takeoverUserId = weworkUserMapper.queryWeworkUserIdByNum(takeoverUserNum);
        WeworkUser weworkUser = weworkUserMapper.selectByWeworkUserIdAndCorpId(takeoverUserId, corpId);
        if (Objects.isNull(weworkUser)) {
            log.error("根据接替成员userId:{}未查询到记录", takeoverUserId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "接替成员userId不合法");
        }
        if (NumberUtils.INTEGER_ZERO.equals(weworkUser.getIsAgentAuth())
                && NumberUtils.INTEGER_ZERO.equals(weworkUser.getIsSuiteAuth())) {
            log.error("takeoverUserId:{}, isAgentAuth:{}, isSuiteAuth:{}", takeoverUserId,
                    weworkUser.getIsAgentAuth(), weworkUser.getIsSuiteAuth());
            throw new BusinessException(CommonErrorCode.SIGN_INVALIDATE, "接替成员必须在第三方应用或自建应用的可见范围内");
        }

        if (!NumberUtils.INTEGER_ONE.equals(weworkUser.getStatus())) {
            log.error("takeoverUserId:{},status:{}", takeoverUserId, weworkUser.getStatus());
            throw new BusinessException(CommonErrorCode.SIGN_INVALIDATE, "接替成员需要在企业微信激活");
        }

        return weworkUser;
    }

    /**
     * Applies up to four filters in order: add time, tag ids, channel and search text. Each result
     * is intersected with the set built so far, or becomes the set while it is still empty.
     * Returns true when a filter finds nothing or an intersection comes out empty, which tells the
     * caller to stop. Returns false with an empty set when no filter was given. The params object
     * is changed along the way, and waitAllocateCustomerList reads back the channel id stored
     * here.
     */
    private boolean getWeworkContactIds(ContactQueryParams contactQueryParams, Date startTime, Date endTime,
            Set<String> tagIds, String channelNum, String query, Set<String> contactIds) {
        // Either bound alone is enough to run the add-time filter. Both bounds are copied onto the
        // params and stay there for the later filter queries.
        if (Objects.nonNull(startTime) || Objects.nonNull(endTime)) {
            contactQueryParams.setStartTime(startTime);
            contactQueryParams.setEndTime(endTime);
            Set<String> addTimeContactIds = weworkContactRelationMapper
                    .selectContactIdByCustomerQueryParams(contactQueryParams);
            if (CollectionUtils.isEmpty(addTimeContactIds)) {
                log.info("根据查询条件:{}查询weworkContactRelation表未查询到记录", contactQueryParams);
                return true;
            }
            contactIds.addAll(addTimeContactIds);
        }

        if (CollectionUtils.isNotEmpty(tagIds)) {
            contactQueryParams.setTagIds(tagIds);
            Set<String> tagContactIds = weworkContactTagMapper.selectContactIdsByQueryParams(contactQueryParams);
            if (CollectionUtils.isEmpty(tagContactIds)) {
                log.info("根据查询条件:{}查询weworkContactTag表未查询到记录", contactQueryParams);
                return true;
            }
            if (CollectionUtils.isNotEmpty(contactIds)) {
                // For example, add time matching {c1,c2} and tags matching {c2,c3} leave {c2}.
                // Tags matching only {c3} empty the set and return true.
                contactIds.retainAll(tagContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    return true;
                }
            } else {
                contactIds.addAll(tagContactIds);
            }
        }

        if (StringUtils.isNotBlank(channelNum)) {
            // The channel arrives as a number and is resolved within the current user's business
            // and corp. An unknown number makes Preconditions throw IllegalArgumentException.
            Channel channel = channelMapper.selectByNum(channelNum, LoginUtils.getCurrentUser().getBizId(),
                    LoginUtils.getCurrentUser().getCorpId());
            Preconditions.checkArgument(Objects.nonNull(channel), "渠道id不合法");
            contactQueryParams.setChannelId(channel.getId());
            Set<String> channelContactIds = weworkContactLogMapper.selectContactIdsByQueryParams(contactQueryParams);
            if (CollectionUtils.isEmpty(channelContactIds)) {
                log.info("根据查询条件:{}查询weworkContactLog表未查询到记录", contactQueryParams);
                return true;
            }
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactIds.retainAll(channelContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    return true;
                }
            } else {
                contactIds.addAll(channelContactIds);
            }
        }

        if (StringUtils.isNotBlank(query)) {
            contactQueryParams.setQuery(query);
            Set<String> queryContactIds = Sets.newHashSet();
            // Digits-only text searches remark mobiles, and any other text searches nicknames; see
            // isMobile for the exact rule.
            if (isMobile(query)) {
                Set<String> mobileContactIds = weworkContactMobileMapper
                        .selectContactIdsByQueryParams(contactQueryParams);
                if (CollectionUtils.isEmpty(mobileContactIds)) {
                    log.info("根据查询条件:{}查询weworkContactMobile表未查询到记录", contactQueryParams);
                    return true;
                }
                queryContactIds.addAll(mobileContactIds);
            } else {
                Set<String> nicknameContactIds = weworkContactMapper.selectContactIdsByQueryParams(contactQueryParams);
                if (CollectionUtils.isEmpty(nicknameContactIds)) {
                    log.info("根据查询条件:{}查询weworkContact、weworkContactRelation表未查询到记录", contactQueryParams);
                    return true;
                }
                queryContactIds.addAll(nicknameContactIds);
            }
            if (CollectionUtils.isNotEmpty(contactIds)) {
                contactIds.retainAll(queryContactIds);
                if (CollectionUtils.isEmpty(contactIds)) {
                    return true;
                }
            } else {
                contactIds.addAll(queryContactIds);
            }
        }

        return false;
    }

    /**
     * Creates a record that is not yet saved, with create and allocate time both set to now.
     * errorCode "0" gives WAIT_TAKEOVER. Any other code, including the empty string the room paths
     * pass, gives -1, which the room callers then overwrite with FINISH or FAIL. Target type is 1
     * for customers and 2 for rooms in this class.
     */
    private DimissionAllocateRecord buildAllocateRecord(Long bizId, String corpId, String weworkUserNum,
            Integer targetType, String targetId, String takeoverUserNum, String errorCode, Long operatorId) {
        DimissionAllocateRecord dimissionAllocateRecord = new DimissionAllocateRecord();
        dimissionAllocateRecord.setBizId(bizId);
        dimissionAllocateRecord.setCorpId(corpId);
        dimissionAllocateRecord.setWeworkUserNum(weworkUserNum);
        dimissionAllocateRecord.setTargetType(targetType);
        dimissionAllocateRecord.setTargetId(targetId);
        dimissionAllocateRecord.setTakeoverUserNum(takeoverUserNum);
        if (String.valueOf(NumberUtils.INTEGER_ZERO).equals(errorCode)) {
            dimissionAllocateRecord.setStatus(TakeoverStatus.WAIT_TAKEOVER.getValue());
        } else {
            dimissionAllocateRecord.setStatus(NumberUtils.INTEGER_MINUS_ONE);
        }
        dimissionAllocateRecord.setErrorCode(errorCode);
        dimissionAllocateRecord.setCreateBy(operatorId);
        dimissionAllocateRecord.setCreateTime(new Date());
        dimissionAllocateRecord.setAllocateTime(new Date());
        return dimissionAllocateRecord;
    }

    /**
     * Asks SettingService for the current business's mobile masking flag, taking the biz id from
     * LoginUtils instead of a parameter.
     */
    private boolean isNeedEncryptMobile() {
        return settingService.getMobileEncrypt(LoginUtils.getCurrentUserBizId());
    }
}
