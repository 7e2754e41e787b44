/*
 * Lists a member's external contacts, hands chosen contacts from their current members to a
 * takeover member through TransferClient, and pages through the stored allocation records. Callers
 * name members by a per-member number. allocate first rewrites those numbers in the request into
 * weworkUserId values, then runs the checks, calls the transfer API in batches and saves one
 * InJobAllocateRecord per returned customer, keyed by numbers again. allocateRecords maps the
 * stored numbers back to ids so it can join contacts, relations, mobiles, tags, names and
 * department paths. Joins use the key weworkUserId + ":" + contactId, and every public method
 * starts from the logged-in user's corpId and bizId.
 */
package com.syrizo.scrm.tranfer.service.impl;

import cn.mirevo.wework.sdk.api.external.TransferClient;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerParams;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerResp;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.TakeoverStatus;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.transfer.dto.InJobAllocateQueryParams;
import com.syrizo.scrm.dal.transfer.entity.InJobAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.InJobAllocateRecordMapper;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.tranfer.dto.request.ContactReqDto;
import com.syrizo.scrm.tranfer.dto.request.InJobAllocateRecordReqDto;
import com.syrizo.scrm.tranfer.dto.request.InJobAllocateReqDto;
import com.syrizo.scrm.tranfer.dto.request.TransferListReqDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateResultRespDto;
import com.syrizo.scrm.tranfer.dto.response.ContactRespDto;
import com.syrizo.scrm.tranfer.dto.response.InJobAllocateRecordRespDto;
import com.syrizo.scrm.tranfer.service.InJobService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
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
 * Holds no state of its own beyond the injected mappers and clients; every public method starts
 * with validateCurrentOperateUser, so all of them depend on LoginUtils.getCurrentUser returning a
 * user with a bizId and a non-blank corpId.
 */
@Service
public class InJobServiceImpl implements InJobService {
    private static final Logger log = LoggerFactory.getLogger(InJobServiceImpl.class);
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private InJobAllocateRecordMapper inJobAllocateRecordMapper;
    @Autowired
    private WeworkContactMobileMapper weworkContactMobileMapper;
    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;
    /**
     * Read once per allocateRecords call to decide whether remark mobiles are passed through
     * MobileUtils.encryptMobile before they are returned.
     */
    @Autowired
    private SettingService settingService;
    /**
     * Performs the remote transfer; allocate calls it once for each batch of at most 50 contacts
     * that belong to one handover member.
     */
    @Autowired
    private TransferClient transferClient;
    /**
     * Supplies the set of wework user ids that allocateRecords limits its results to; an empty set
     * ends that method with an empty list.
     */
    @Autowired
    private WeworkUserService weworkUserService;

    /**
     * Returns one page of contact relations for the request, each filled with member name, tag
     * names, remark and add time; the page total is written back into reqDto's page object, and an
     * empty page returns an empty list without setting that total.
     */
    @Override
    public List<ContactRespDto> contactList(ContactReqDto reqDto) {
        CurrentUserInfo userInfo = validateCurrentOperateUser();

        log.info("contactList,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateBaseParams();

        // The query carries the corp, the search text, the member number, tag ids, a paging offset
        // and a one-day allocation window; see buildContactQueryParams for how the offset and
        // window are derived.
        ContactQueryParams contactQueryParams = buildContactQueryParams(userInfo.getCorpId(), reqDto);
        List<ContactRelationDto> contactRelations = weworkContactRelationMapper.selectByContactQueryParams(contactQueryParams);
        if (CollectionUtils.isEmpty(contactRelations)) {
            log.info("根据queryParams:{}未获取到记录", contactQueryParams);
            return Collections.emptyList();
        }

        // The count query runs only when the page has rows, so a request past the last page
        // returns an empty list and leaves the count unset.
        int count = weworkContactRelationMapper.getCountByQueryParams(contactQueryParams);
        reqDto.getPageDto().setCount(count);

        // Both lists are parallel, one entry per relation row, and may repeat values when a member
        // or contact appears on several rows.
        List<String> contactIds = Lists.newArrayList();
        List<String> weworkUserIds = Lists.newArrayList();
        for (ContactRelationDto relationDto : contactRelations) {
            contactIds.add(relationDto.getContactId());
            weworkUserIds.add(relationDto.getWeworkUserId());
        }

        // One user query fills two lookups: id to number, used to rewrite the returned member
        // field, and id to full user, used for the display name.
        Map<String, String> weworkUserId2NumMap = Maps.newHashMap();
        Map<String, WeworkUser> weworkUserId2WeworkUserMap = Maps.newHashMap();
        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(weworkUserIds, userInfo.getCorpId());
        for (WeworkUser weworkUser : weworkUsers) {
            weworkUserId2NumMap.put(weworkUser.getWeworkUserId(), weworkUser.getNum());
            weworkUserId2WeworkUserMap.put(weworkUser.getWeworkUserId(), weworkUser);
        }

        Map<String, List<String>> uniqKey2TagNamesMap = null;
        // Tags are fetched for the page's contact ids and member ids as two separate lists, so
        // rows for a contact under another member of the same page can come back too; only an
        // exact uniqKey match below attaches tags to a row.
        List<WeworkContactTag> tags = weworkContactTagMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(userInfo.getCorpId(),
                contactIds, weworkUserIds);
        if (CollectionUtils.isNotEmpty(tags)) {
            // Stamps each tag with its pair key so tags group per member and contact; e.g. member
            // u1 and contact c9 give "u1:c9", the same form built as uniqKey below.
            tags.forEach(weworkContactTag -> weworkContactTag.setWeworkUserAndContactId(weworkContactTag.getWeworkUserId()
                    + ":" + weworkContactTag.getContactId()));
            // Stays null when no tags came back; the MapUtils.isNotEmpty checks below treat null
            // as empty, so rows then get no tag names.
            uniqKey2TagNamesMap = tags.stream()
                    .collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserAndContactId,
                            Collectors.mapping(WeworkContactTag::getTagName, Collectors.toList())));
        }

        List<ContactRespDto> contactRespDtos = Lists.newArrayList();
        for (ContactRelationDto contactRelation : contactRelations) {
            String weworkUserId = contactRelation.getWeworkUserId();
            String contactId = contactRelation.getContactId();
            String uniqKey = weworkUserId + ":" + contactId;

            ContactRespDto contactRespDto = new ContactRespDto();
            // Added to the result before it is filled; the list holds the same reference, so the
            // setters that follow still show up in the returned list.
            contactRespDtos.add(contactRespDto);
            contactRespDto.setWeworkUserId(weworkUserId);
            contactRespDto.setContactId(contactId);
            contactRespDto.setAvatar(contactRelation.getAvatar());
            contactRespDto.setName(contactRelation.getName());
            contactRespDto.setCorpName(contactRelation.getCorpName());
            if (MapUtils.isNotEmpty(weworkUserId2WeworkUserMap) && weworkUserId2WeworkUserMap.containsKey(weworkUserId)) {
                contactRespDto.setWeworkUserName(weworkUserId2WeworkUserMap.get(weworkUserId).getName());
            }
            if (MapUtils.isNotEmpty(uniqKey2TagNamesMap) && uniqKey2TagNamesMap.containsKey(uniqKey)) {
                contactRespDto.setTagNames(uniqKey2TagNamesMap.get(uniqKey));
            }
            contactRespDto.setRemark(contactRelation.getRemark());
            contactRespDto.setAddTime(contactRelation.getAddTime());

            // Replaces the wework user id on the response with the member number, so the returned
            // weworkUserId field carries the number callers use in other requests; when no user
            // row matched, the raw id stays. The name lookup above reads the local weworkUserId,
            // so it is unaffected by this rewrite.
            if (MapUtils.isNotEmpty(weworkUserId2NumMap)
                    && weworkUserId2NumMap.containsKey(contactRespDto.getWeworkUserId())) {
                contactRespDto.setWeworkUserId(weworkUserId2NumMap.get(contactRespDto.getWeworkUserId()));
            }
        }

        return contactRespDtos;
    }

    /**
     * Transfers the listed contacts to the takeover member and returns success and failure counts.
     * The steps run in a fixed order because the conversion call rewrites member numbers in reqDto
     * into wework user ids, and every later check, the count query and the transfer call expect
     * ids.
     */
    @Override
    public AllocateResultRespDto allocate(InJobAllocateReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();

        // Read before the conversion so it still holds the first item's member number, which
        // checkIsCanTransfer compares with the number stored in allocation records.
        String weworkUserNum = reqDto.getList().get(0).getWeworkUserId();
        // 校验参数和转换userNum2WeworkUserId
        log.info("allocate,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(), bizId, corpId);
        reqDto.validateParams();
        // From here on reqDto.getTakeoverUserId and each item's getWeworkUserId hold wework user
        // ids instead of numbers.
        changeWeworkUserNum2WeworkUserId(reqDto);
        
        // 校验接替成员和原跟进人不相同
        validateTakeoverUserAndWeworkUserIsSame(reqDto, corpId);
        // 校验接替成员合法性
        validateTakeoverUser(reqDto.getTakeoverUserId(), corpId);

        int contactCount = weworkContactRelationMapper.getContactCountByCorpIdAndWeworkUserId(corpId, reqDto.getTakeoverUserId());
        log.info("成员takeoverUserId:{}的好友数:{},待接替数:{}", reqDto.getTakeoverUserId(), contactCount, reqDto.getList().size());
        // The takeover member's current contact count plus the number of requested items must not
        // exceed 50000; e.g. 49990 existing contacts and 20 requested items give 50010 and the
        // request is rejected before any transfer.
        if (reqDto.getList().size() + contactCount > 50000) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "单个成员的好友数最多只能为50000");
        }

        // Limits per contact are applied only when exactly one item is requested; multi-item
        // requests pass through unchecked here.
        checkIsCanTransfer(corpId, reqDto, weworkUserNum);

        List<TransferListReqDto> transferListReqDtos = reqDto.getList();
        // Groups contact ids by handover member, because each transfer call names a single
        // handover member; e.g. items (u1,c1),(u2,c2),(u1,c3) give u1 -> [c1,c3] and u2 -> [c2].
        Map<String, List<String>> weworkUserId2ContactIdsMap = transferListReqDtos.stream()
                .collect(Collectors.groupingBy(TransferListReqDto::getWeworkUserId,
                        Collectors.mapping(TransferListReqDto::getWeworkContactId, Collectors.toList())));
        // Atomic counters are used because the lambda below cannot assign to local ints; the
        // forEach over the partitioned list runs sequentially.
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failCount = new AtomicInteger(0);

        List<InJobAllocateRecord> inJobAllocateRecords = Lists.newArrayList();
        // One params object is shared by every call: the takeover id and optional success message
        // are set once, while the handover id and contact list are overwritten for each member and
        // each batch just before the call.
        TransferCustomerParams transferCustomerParams = new TransferCustomerParams();
        transferCustomerParams.setTakeoverUserId(reqDto.getTakeoverUserId());
        if (StringUtils.isNotBlank(reqDto.getTransferSuccessMsg())) {
            transferCustomerParams.setTransferSuccessMsg(reqDto.getTransferSuccessMsg());
        }
        for (Map.Entry<String, List<String>> entry : weworkUserId2ContactIdsMap.entrySet()) {
            String weworkUserId = entry.getKey();
            transferCustomerParams.setHandoverUserId(weworkUserId);
            List<String> contactIds = entry.getValue();
            // Splits each member's contacts into batches of at most 50 ids; e.g. 120 contacts
            // become three calls with 50, 50 and 20 ids.
            Lists.partition(contactIds, 50)
                    .forEach(partitionContactIds -> {
                        try {
                            transferCustomerParams.setExternalUserIdList(partitionContactIds);
                            log.info("transferCustomerParams:{}", transferCustomerParams);
                            TransferCustomerResp transferCustomerResp = transferClient.transferCustomer(corpId, transferCustomerParams);
                            log.info("transferCustomerResp:{}", transferCustomerResp);

                            List<TransferCustomerResp.Customer> customers = transferCustomerResp.getCustomer();
                            // Each customer in the response gets one record; errCode equal to "0"
                            // counts as success with status WAIT_TAKEOVER, any other code counts
                            // as failure with status FAIL and keeps that code on the record.
                            for (TransferCustomerResp.Customer customer : customers) {
                                int status = TakeoverStatus.WAIT_TAKEOVER.getValue();
                                if (!String.valueOf(NumberUtils.INTEGER_ZERO).equals(customer.getErrCode())) {
                                    status = TakeoverStatus.FAIL.getValue();
                                    failCount.addAndGet(NumberUtils.INTEGER_ONE);
                                } else {
                                    successCount.addAndGet(NumberUtils.INTEGER_ONE);
                                }

                                InJobAllocateRecord inJobAllocateRecord = buildAllocateRecord(weworkUserId, customer.getExternalUserId(),
                                        reqDto.getTakeoverUserId(), reqDto.getTransferSuccessMsg(), status, customer.getErrCode(), currentUserInfo);
                                inJobAllocateRecords.add(inJobAllocateRecord);
                            }
                        } catch (Exception ex) {
                            log.error("分配在职成员客户异常,异常信息:", ex);
                            failCount.addAndGet(partitionContactIds.size());
                        }
                    });
        }

        // Records are written only after every transfer call has finished, in insert batches of at
        // most 100 rows; e.g. 250 records become inserts of 100, 100 and 50.
        if (CollectionUtils.isNotEmpty(inJobAllocateRecords)) {
            Lists.partition(inJobAllocateRecords, 100)
                    .forEach(partitionRecords -> inJobAllocateRecordMapper.batchInsert(partitionRecords));
        }

        AllocateResultRespDto allocateResultRespDto = new AllocateResultRespDto();
        allocateResultRespDto.setContactSuccessCount(successCount.get());
        allocateResultRespDto.setContactFailCount(failCount.get());
        return allocateResultRespDto;
    }

    /**
     * Returns one page of allocation records visible to the current user, each joined with contact
     * profile, remark, mobiles, tags, member names and the takeover member's department paths; the
     * page total is written into reqDto's page object.
     */
    @Override
    public List<InJobAllocateRecordRespDto> allocateRecords(InJobAllocateRecordReqDto reqDto) {
        CurrentUserInfo currentUserInfo = validateCurrentOperateUser();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();

        log.info("allocateRecords,params:{}, operatorId:{},bizId:{},corpId:{}", reqDto, currentUserInfo.getId(), bizId, corpId);
        reqDto.validateParams();

        // 查询当前用户管理成员(企微id)
        Set<String> managedWeworkUserIds = weworkUserService.queryCurManagerWeworkUserContainDel();
        // No managed members means no record is visible, so the method returns before any record
        // query.
        if (CollectionUtils.isEmpty(managedWeworkUserIds)) {
            log.info("当前用户没有管辖的企微成员");
            return Collections.emptyList();
        }
        // 获取成员唯一标识
        Collection<String> managedWeworkUserNums = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, managedWeworkUserIds).values();
        if (CollectionUtils.isEmpty(managedWeworkUserNums)) {
            log.info("根据corpId和成员userIds未获取到成员记录唯一标识");
            return Collections.emptyList();
        }

        // When the caller names one member number, the visible numbers shrink to that number if it
        // is managed, otherwise to nothing and the call ends; e.g. managed numbers {101, 102} with
        // request 103 return an empty list.
        if (StringUtils.isNotBlank(reqDto.getWeworkUserId())) {
            managedWeworkUserNums.retainAll(Sets.newHashSet(reqDto.getWeworkUserId()));
            if (CollectionUtils.isEmpty(managedWeworkUserNums)) {
                log.info("管辖的成员和前端传入的没有交集");
                return Collections.emptyList();
            }
        }

        // The query params carry corpId, paging and filters from the request, and the allowed
        // member numbers computed above.
        InJobAllocateQueryParams queryParams = reqDto.convert2QueryParams(corpId, managedWeworkUserNums);
        if (StringUtils.isNotBlank(reqDto.getQuery())) {
            // 查询微信昵称或备注名模糊搜索
            // 查记录表数据原跟进人nums
            Set<String> weworkUserNums = inJobAllocateRecordMapper.selectWeworkUserNumsByCorpId(corpId);
            if (CollectionUtils.isEmpty(weworkUserNums)) {
                return Collections.emptyList();
            }
            // Numbers are turned into wework user ids because contact relations, which hold
            // nicknames and remarks, are keyed by user id.
            Set<String> handoverUserIds = weworkUserMapper.getWeworkUserIdsByNums(weworkUserNums);
            //根据handoverUserIds和query查符合条件的客户
            Set<String> contactIds = weworkContactRelationMapper.selectContactIdsByCorpIdAndQuery(corpId, reqDto.getQuery(), handoverUserIds);
            // No contact matches the search text, so no record can match and the page is empty.
            if (CollectionUtils.isEmpty(contactIds)) {
                log.info("根据corpId:{}, query:{}未查询到记录", corpId, reqDto.getQuery());
                return Collections.emptyList();
            }
            // Records must now match both the allowed member numbers and these contact ids.
            queryParams.setContactIds(contactIds);
        }

        List<InJobAllocateRecord> allocateRecords = inJobAllocateRecordMapper.selectByQueryParams(queryParams);
        if (CollectionUtils.isEmpty(allocateRecords)) {
            log.info("根据queryParams:{}未查询到记录", queryParams);
            return Collections.emptyList();
        }

        // The count is taken only when the page has rows, so an empty page leaves it unset.
        int count = inJobAllocateRecordMapper.getCountByQueryParams(queryParams);
        reqDto.getPageDto().setCount(count);

        // These lists keep one entry per record, so ids and numbers repeat when a contact or
        // member appears in several records.
        List<String> contactIds = allocateRecords.stream()
                .map(InJobAllocateRecord::getWeworkContactId).collect(Collectors.toList());
        List<String> weworkUserNums = allocateRecords.stream()
                .map(InJobAllocateRecord::getWeworkUserNum).collect(Collectors.toList());
        // Handover numbers mapped to wework user ids; relations, mobiles and tags below are
        // fetched for these members.
        Collection<String> weworkUserIds = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums).values();
        List<String> takeoverUserNums = allocateRecords.stream()
                .map(InJobAllocateRecord::getTakeoverUserNum).collect(Collectors.toList());
        // Takeover numbers mapped to wework user ids, used for department paths and names.
        Collection<String> takeoverUserIds = weworkUserMapper.selectWeworkUserNumAndIdByNums(takeoverUserNums).values();

        List<WeworkContact> contacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
        // Collectors.toMap throws IllegalStateException on a repeated key, so this needs the
        // mapper to return at most one contact per contact id.
        Map<String, WeworkContact> contactId2ObjMap = contacts.stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, Function.identity()));

        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, contactIds, weworkUserIds);
        Map<String, WeworkContactRelation> contactId2RelationMap = null;
        if (CollectionUtils.isNotEmpty(contactRelations)) {
            // Keyed by weworkUserId:contactId and left null when no relations match; toMap again
            // needs each pair to occur once in the result.
            contactId2RelationMap = contactRelations.stream()
                    .collect(Collectors.toMap(it -> it.getWeworkUserId() + ":" + it.getContactId(), Functions.identity()));

        }

        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
        List<WeworkContactMobile> contactMobiles = weworkContactMobileMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, contactIds, weworkUserIds);
        // Starts as an empty map, unlike the relation and tag maps, which start as null;
        // buildAllocatedRecordList handles both through its isNotEmpty checks.
        Map<String, List<String>> contactId2MobilesMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(contactMobiles)) {
            contactMobiles.forEach(contactMobile -> {
                contactMobile.setWeworkUserAndContactId(contactMobile.getWeworkUserId() + ":" + contactMobile.getContactId());
            });

            // Groups remark mobiles per member and contact pair; e.g. two mobile rows for u1 and
            // c9 give "u1:c9" -> [m1, m2].
            contactId2MobilesMap = contactMobiles.stream()
                    .collect(Collectors.groupingBy(WeworkContactMobile::getWeworkUserAndContactId,
                            Collectors.mapping(WeworkContactMobile::getRemarkMobile, Collectors.toList())));
            for (Map.Entry<String, List<String>> entry : contactId2MobilesMap.entrySet()) {
                List<String> remarkMobiles = entry.getValue();
                if (mobileEncrypt) {
                    MobileUtils.encryptMobile(remarkMobiles);
                }
                // Writes back under a key that already exists, which replaces the value without a
                // structural change, so the ongoing entrySet iteration is not disturbed.
                contactId2MobilesMap.put(entry.getKey(), remarkMobiles);
            }
        }

        List<WeworkContactTag> contactTags = weworkContactTagMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, contactIds, weworkUserIds);
        Map<String, List<String>> contactId2TagNamesMap = null;
        if (CollectionUtils.isNotEmpty(contactTags)) {
            contactTags.forEach(contactTag -> contactTag.setWeworkUserAndContactId(contactTag.getWeworkUserId() + ":" + contactTag.getContactId()));
            // Left null when no tags match, in which case no record gets tag names.
            contactId2TagNamesMap = contactTags.stream()
                    .collect(Collectors.groupingBy(WeworkContactTag::getWeworkUserAndContactId,
                            Collectors.mapping(WeworkContactTag::getTagName, Collectors.toList())));
        }

        // Both maps may come back null when nothing is found; buildAllocatedRecordList checks them
        // before use.
        Map<String, List<Integer>> takeoverUserId2DepartmentIdsMap = getWeworkUserId2DepartmentIdsMap(corpId, takeoverUserIds);
        // Loads every department of the corp up front so getAllNode can walk parent links without
        // more queries.
        Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap = getWeworkDepartmentMap(corpId);

        // One user query serves both handover and takeover members for the name lookup.
        Set<String> wwUserIds = Sets.newHashSet();
        wwUserIds.addAll(weworkUserIds);
        wwUserIds.addAll(takeoverUserIds);

        List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(wwUserIds, corpId);
        // toMap needs each weworkUserId to occur once in the result and a non-null name, since
        // Collectors.toMap rejects null values.
        Map<String, String> weworkUserId2NameMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getWeworkUserId, WeworkUser::getName));

        return buildAllocatedRecordList(allocateRecords, contactId2ObjMap, contactId2RelationMap,
                contactId2MobilesMap, contactId2TagNamesMap, takeoverUserId2DepartmentIdsMap,
                weworkDepartmentId2ObjMap, weworkUserId2NameMap);
    }

    /**
     * 校验当前操作用户合法性并返回
     */
    private CurrentUserInfo validateCurrentOperateUser() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // Preconditions.checkArgument throws IllegalArgumentException with the given message, so a
        // missing user, a null bizId or a blank corpId stops the call before any query runs.
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户商户id为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id为空");
        return currentUserInfo;
    }

    /**
     * 校验接替成员合法性
     */
    private void validateTakeoverUser(String takeoverUserId, String corpId) {
        // Rejects the takeover member in this order: no row for the corp, isDeleted equal to 1,
        // isAgentAuth equal to 0, status other than 1; a null isAgentAuth passes its check, while
        // a null status fails the last one.
        WeworkUser weworkUser = weworkUserMapper.selectByWeworkUserIdAndCorpId(takeoverUserId, corpId);
        if (Objects.isNull(weworkUser)) {
            log.warn("根据接替成员userId:{}未查询到记录", takeoverUserId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "接替成员不合法");
        }

        if (NumberUtils.INTEGER_ONE.equals(weworkUser.getIsDeleted())) {
            log.warn("接替成员:{}已被删除", takeoverUserId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "接替成员不合法");
        }

        if (NumberUtils.INTEGER_ZERO.equals(weworkUser.getIsAgentAuth())) {
            log.warn("takeoverUserId:{}, isAgentAuth:{}", takeoverUserId, weworkUser.getIsAgentAuth());
            throw new BusinessException(CommonErrorCode.SIGN_INVALIDATE, "接替成员必须在应用的可见范围内");
        }

        if (!NumberUtils.INTEGER_ONE.equals(weworkUser.getStatus())) {
            log.warn("takeoverUserId:{},status:{}", takeoverUserId, weworkUser.getStatus());
            throw new BusinessException(CommonErrorCode.SIGN_INVALIDATE, "接替成员需要在企业微信激活");
        }
    }

    /**
     * Builds one record per returned customer and stores handover and takeover members as numbers,
     * not ids; each call runs its own user query to find those numbers.
     */
    private InJobAllocateRecord buildAllocateRecord(String weworkUserId, String contactId, String takeoverUserId,
                                                    String transferSuccessMsg, Integer status, String errorCode,
                                                    CurrentUserInfo currentUserInfo) {
        // A set, so equal ids are queried once; an id without a user row leaves its number null on
        // the record.
        Set<String> weworkUserIds = Sets.newHashSet(weworkUserId, takeoverUserId);
        Map<String, String> weworkUserId2NumMap = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(currentUserInfo.getCorpId(), weworkUserIds);
        InJobAllocateRecord inJobAllocateRecord = new InJobAllocateRecord();
        inJobAllocateRecord.setWeworkUserNum(weworkUserId2NumMap.get(weworkUserId));
        inJobAllocateRecord.setWeworkContactId(contactId);
        inJobAllocateRecord.setTakeoverUserNum(weworkUserId2NumMap.get(takeoverUserId));
        inJobAllocateRecord.setTransferSuccessMsg(transferSuccessMsg);
        inJobAllocateRecord.setStatus(status);
        inJobAllocateRecord.setErrorCode(errorCode);
        inJobAllocateRecord.setBizId(currentUserInfo.getBizId());
        inJobAllocateRecord.setCreateBy(currentUserInfo.getId());
        inJobAllocateRecord.setUpdateBy(currentUserInfo.getId());
        // Create, update and allocate times come from separate new Date calls, so they can differ
        // by a few milliseconds.
        inJobAllocateRecord.setCreateTime(new Date());
        inJobAllocateRecord.setUpdateTime(new Date());
        inJobAllocateRecord.setCorpId(currentUserInfo.getCorpId());
        inJobAllocateRecord.setAllocateTime(new Date());

        // Any errorCode other than "0" gets a message from WeworkException.getErrorMsg; the code
        // must be numeric, since Integer.parseInt throws NumberFormatException for a null or
        // non-numeric code, which in allocate lands in the batch catch.
        if (!String.valueOf(NumberUtils.INTEGER_ZERO).equals(errorCode)) {
            inJobAllocateRecord.setErrorMsg(WeworkException.getErrorMsg(Integer.parseInt(errorCode)));
        }
        return inJobAllocateRecord;
    }

    /**
     * Groups department ids per member; e.g. rows (u1,2) and (u1,5) give u1 -> [2,5]. Returns
     * null, not an empty map, when no rows match.
     */
    private Map<String, List<Integer>> getWeworkUserId2DepartmentIdsMap(String corpId, Collection<String> weworkUserIds) {
        List<WeworkDepartmentUser> weworkDepartmentUsers = weworkDepartmentUserMapper.selectByCorpIdAndWwUserIds(corpId, weworkUserIds);
        Map<String, List<Integer>> weworkUserId2DepartmentIdsMap = null;
        if (CollectionUtils.isNotEmpty(weworkDepartmentUsers)) {
            weworkUserId2DepartmentIdsMap = weworkDepartmentUsers.stream()
                    .collect(Collectors.groupingBy(WeworkDepartmentUser::getWeworkUserId,
                            Collectors.mapping(WeworkDepartmentUser::getDepartmentId, Collectors.toList())));
        }
        return weworkUserId2DepartmentIdsMap;
    }

    /**
     * Maps department id to department for the whole corp; returns null when the corp has none,
     * and toMap needs unique department ids.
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
     * Appends the given department and then each ancestor by following parentId until an id is
     * missing from the map, so the list runs from child to top; e.g. 7 with parent 3, 3 with
     * parent 1, 1 with a parent not in the map gives [7,3,1]. Parent links must end at such a
     * missing id, as the recursion has no other stop.
     */
    private void getAllNode(List<IdAndNameDto> nodes, Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap, Integer departmentId) {
        if (MapUtils.isNotEmpty(weworkDepartmentId2ObjMap) && weworkDepartmentId2ObjMap.containsKey(departmentId)) {
            IdAndNameDto idAndNameDto = new IdAndNameDto();
            nodes.add(idAndNameDto);

            WeworkDepartment weworkDepartment = weworkDepartmentId2ObjMap.get(departmentId);
            idAndNameDto.setId((long) weworkDepartment.getDepartmentId());
            idAndNameDto.setName(weworkDepartment.getName());

            getAllNode(nodes, weworkDepartmentId2ObjMap, weworkDepartment.getParentId());
        }
    }

    private List<InJobAllocateRecordRespDto> buildAllocatedRecordList(List<InJobAllocateRecord> allocateRecords,
                                                                      Map<String, WeworkContact> contactId2ObjMap,
                                                                      Map<String, WeworkContactRelation> contactId2RelationMap,
                                                                      Map<String, List<String>> contactId2MobilesMap,
                                                                      Map<String, List<String>> contactId2TagNamesMap,
                                                                      Map<String, List<Integer>> takeoverUserId2DepartmentIdsMap,
                                                                      Map<Integer, WeworkDepartment> weworkDepartmentId2ObjMap,
                                                                      Map<String, String> weworkUserId2NameMap) {
        List<InJobAllocateRecordRespDto> allocateRecordRespDtos = Lists.newArrayList();
        // Handover and takeover numbers are resolved in one query; a number without a user leaves
        // its id null and the key becomes "null:" plus the contact id, which matches no map entry.
        Set<String> weworkUserNums = allocateRecords.stream().map(InJobAllocateRecord::getWeworkUserNum).collect(Collectors.toSet());
        weworkUserNums.addAll(allocateRecords.stream().map(InJobAllocateRecord::getTakeoverUserNum).collect(Collectors.toSet()));
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
        for (InJobAllocateRecord allocateRecord : allocateRecords) {
            String weworkUserNum = allocateRecord.getWeworkUserNum();
            String contactId = allocateRecord.getWeworkContactId();
            String takeoverUserNum = allocateRecord.getTakeoverUserNum();

            String weworkUserId = weworkUserNum2IdMap.get(weworkUserNum);
            String takeoverUserId = weworkUserNum2IdMap.get(takeoverUserNum);

            String weworkUserAndContactId = weworkUserId + ":" + contactId;

            InJobAllocateRecordRespDto inJobAllocateRecordRespDto = new InJobAllocateRecordRespDto();
            allocateRecordRespDtos.add(inJobAllocateRecordRespDto);
            inJobAllocateRecordRespDto.setAllocateTime(allocateRecord.getAllocateTime());
            inJobAllocateRecordRespDto.setWeworkContactId(contactId);

            // Contact profile is joined by contact id alone, while remark, mobiles and tags below
            // are joined by the member and contact pair.
            if (MapUtils.isNotEmpty(contactId2ObjMap) && contactId2ObjMap.containsKey(contactId)) {
                inJobAllocateRecordRespDto.setAvatar(contactId2ObjMap.get(contactId).getAvatar());
                inJobAllocateRecordRespDto.setNickname(contactId2ObjMap.get(contactId).getName());
                inJobAllocateRecordRespDto.setCorpName(contactId2ObjMap.get(contactId).getCorpName());
            }
            if (MapUtils.isNotEmpty(contactId2RelationMap) && contactId2RelationMap.containsKey(weworkUserAndContactId)) {
                inJobAllocateRecordRespDto.setRemark(contactId2RelationMap.get(weworkUserAndContactId).getRemark());
            }
            if (MapUtils.isNotEmpty(contactId2MobilesMap) && contactId2MobilesMap.containsKey(weworkUserAndContactId)) {
                inJobAllocateRecordRespDto.setRemarkMobiles(contactId2MobilesMap.get(weworkUserAndContactId));
            }
            if (MapUtils.isNotEmpty(contactId2TagNamesMap) && contactId2TagNamesMap.containsKey(weworkUserAndContactId)) {
                inJobAllocateRecordRespDto.setWeworkTagNames(contactId2TagNamesMap.get(weworkUserAndContactId));
            }

            // The weworkUserId and takeoverUserId fields carry numbers, while the names below are
            // looked up by the resolved ids.
            inJobAllocateRecordRespDto.setTakeoverUserId(takeoverUserNum);
            inJobAllocateRecordRespDto.setWeworkUserId(weworkUserNum);
            if (MapUtils.isNotEmpty(weworkUserId2NameMap)) {
                inJobAllocateRecordRespDto.setWeworkUserName(weworkUserId2NameMap.get(weworkUserId));
                inJobAllocateRecordRespDto.setTakeoverUserName(weworkUserId2NameMap.get(takeoverUserId));
            }

            inJobAllocateRecordRespDto.setStatus(allocateRecord.getStatus());
            // When TakeoverStatus.get yields null for the stored status, statusDesc is left unset.
            TakeoverStatus takeoverStatus = TakeoverStatus.get(inJobAllocateRecordRespDto.getStatus());
            if (Objects.nonNull(takeoverStatus)) {
                inJobAllocateRecordRespDto.setStatusDesc(takeoverStatus.getDesc());
            }

            // nodes is set only when the takeover member has department rows; each department
            // contributes one path.
            if (MapUtils.isNotEmpty(takeoverUserId2DepartmentIdsMap) && takeoverUserId2DepartmentIdsMap.containsKey(takeoverUserId)) {
                List<List<IdAndNameDto>> nodes = Lists.newArrayList();
                inJobAllocateRecordRespDto.setNodes(nodes);
                List<Integer> departmentIds = takeoverUserId2DepartmentIdsMap.get(takeoverUserId);
                for (Integer departmentId : departmentIds) {
                    List<IdAndNameDto> idAndNameDtos = Lists.newArrayList();
                    getAllNode(idAndNameDtos, weworkDepartmentId2ObjMap, departmentId);
                    // getAllNode yields child-to-top order and the reverse makes each path
                    // top-down; e.g. [7,3,1] becomes [1,3,7].
                    Collections.reverse(idAndNameDtos);
                    nodes.add(idAndNameDtos);
                }
            }
        }

        return allocateRecordRespDtos;
    }

    private ContactQueryParams buildContactQueryParams(String corpId, ContactReqDto reqDto) {
        ContactQueryParams contactQueryParams = new ContactQueryParams();
        contactQueryParams.setCorpId(corpId);
        contactQueryParams.setQuery(reqDto.getQuery());
        contactQueryParams.setWeworkUserNum(reqDto.getWeworkUserId());
        contactQueryParams.setTagIds(reqDto.getTagIds());
        // Offset is (pageNum - 1) * pageSize, treating pages as 1-based; e.g. page 3 with size 20
        // gives offset 40.
        contactQueryParams.setOffset((reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize());
        contactQueryParams.setPageSize(reqDto.getPageDto().getPageSize());
        // The allocation window runs from one day before now, as computed by
        // DateUtil.getDateAddDay, up to now.
        Date curDate = new Date();
        contactQueryParams.setAllocEndTime(curDate);
        contactQueryParams.setAllocStartTime(DateUtil.getDateAddDay(curDate, -1));
        return contactQueryParams;
    }

    /********************************* params转化逻辑 ***********************************/
    // weworkUserId为成员唯一数字标识, 转化为企微id
    private void changeWeworkUserNum2WeworkUserId(InJobAllocateReqDto reqDto) {
        // Gathers the takeover number and every handover number into one set so a single query
        // resolves them all.
        Set<String> weworkUserNums = Sets.newHashSet();
        weworkUserNums.add(reqDto.getTakeoverUserId());
        for (TransferListReqDto transferListReqDto : reqDto.getList()) {
            weworkUserNums.add(transferListReqDto.getWeworkUserId());
        }

        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);
        // An empty result fails the whole request before anything is rewritten.
        if (MapUtils.isEmpty(weworkUserNum2IdMap)) {
            log.error("根据weworkUserNums:{}未查询到记录", weworkUserNums);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // The takeover number must resolve to a non-blank id, otherwise the request fails with a
        // takeover-specific message.
        String takeoverUserId = weworkUserNum2IdMap.get(reqDto.getTakeoverUserId());
        if (StringUtils.isBlank(takeoverUserId)) {
            log.error("根据takeoverUserNum:{}未查询到记录", reqDto.getTakeoverUserId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "接替者参数不合法");
        }

        // Rewrites reqDto in place; an unresolved handover number fails the request partway, after
        // the takeover id and earlier items were already rewritten.
        reqDto.setTakeoverUserId(weworkUserNum2IdMap.get(reqDto.getTakeoverUserId()));
        for (TransferListReqDto transferListReqDto : reqDto.getList()) {
            if (weworkUserNum2IdMap.containsKey(transferListReqDto.getWeworkUserId())) {
                transferListReqDto.setWeworkUserId(weworkUserNum2IdMap.get(transferListReqDto.getWeworkUserId()));
            } else {
                log.error("根据weworkUserNum:{}未获取到对应的weworkUserId", transferListReqDto.getWeworkUserId());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
            }
        }
    }

    /**
     * 校验接替成员和原跟进人不相同
     */
    private void validateTakeoverUserAndWeworkUserIsSame(InJobAllocateReqDto reqDto, String corpId) {
        // Expects ids, so it must run after the number-to-id conversion; it throws whenever any
        // item's handover member equals the takeover member and returns normally only when none
        // does.
        String takeoverUserId = reqDto.getTakeoverUserId();
        Set<String> contactIds = Sets.newHashSet();
        Set<String> weworkUserIds = Sets.newHashSet();
        List<TransferListReqDto> transferListReqDtos = Lists.newArrayList();
        reqDto.getList().forEach(transferListReqDto -> {
            if (takeoverUserId.equals(transferListReqDto.getWeworkUserId())) {
                transferListReqDtos.add(transferListReqDto);
                contactIds.add(transferListReqDto.getWeworkContactId());
                weworkUserIds.add(transferListReqDto.getWeworkUserId());
            }
        });
        // No item names the takeover member as its handover member, so the check passes.
        if (CollectionUtils.isEmpty(contactIds)) {
            return;
        }
        // 查询客户昵称
        List<WeworkContact> weworkContacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
        // toMap needs each contact id once and a non-null name in the result.
        Map<String, String> contactId2NameMap = weworkContacts.stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, WeworkContact::getName));
        // 查询客户备注
        List<WeworkContactRelation> weworkContactRelations = weworkContactRelationMapper
                .selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, contactIds, weworkUserIds);
        Map<String, String> uniqKey2RemarkMap = null;
        if (CollectionUtils.isNotEmpty(weworkContactRelations)) {
            weworkContactRelations.forEach(relation -> relation.setWeworkUserAndContactId(relation.getWeworkUserId() + ":" + relation.getContactId()));
            // Every relation here needs a non-null remark, since Collectors.toMap rejects null
            // values.
            uniqKey2RemarkMap = weworkContactRelations.stream().collect(Collectors.toMap(WeworkContactRelation::getWeworkUserAndContactId, WeworkContactRelation::getRemark));
        }

        // The error message lists each offending contact by its remark for that member, falling
        // back to the contact name; e.g. remarks r1 and r2 give "客户r1,r2," followed by the fixed
        // tail.
        StringBuilder stringBuilder = new StringBuilder(32);
        stringBuilder.append("客户");
        for (TransferListReqDto transferListReqDto : transferListReqDtos) {
            String uniqKey = transferListReqDto.getWeworkUserId() + ":" + transferListReqDto.getWeworkContactId();
            if (MapUtils.isNotEmpty(uniqKey2RemarkMap) && uniqKey2RemarkMap.containsKey(uniqKey)) {
                stringBuilder.append(uniqKey2RemarkMap.get(uniqKey)).append((','));
            } else {
                stringBuilder.append(contactId2NameMap.get(transferListReqDto.getWeworkContactId())).append(',');
            }
        }
        String errMsg = stringBuilder.append("原跟进人与接替者相同，不可继承").toString();
        throw new BusinessException(CommonErrorCode.PARAM_ERROR, errMsg);
    }

    /**
     * 校验接口调用次数限制
     *
     * @param weworkUserNum 成员唯一标识
     */
    private void checkIsCanTransfer(String corpId, InJobAllocateReqDto reqDto, String weworkUserNum) {
        // Limits apply only to a single-item request; with two or more items every check below is
        // skipped.
        List<TransferListReqDto> transferListReqDtos = reqDto.getList();
        if (transferListReqDtos.size() > 1) {
            return;
        }

        // 根据corpId/weworkUserNum/contactId查询分配记录列表
        String contactId = transferListReqDtos.get(0).getWeworkContactId();
        // weworkUserNum is the number captured before conversion, matching the numbers stored in
        // records; the first item's contact id picks the records.
        List<InJobAllocateRecord> inJobAllocateRecords = inJobAllocateRecordMapper.selectByCorpIdWeworkUserNumAndContactId(corpId, weworkUserNum, contactId);
        if (CollectionUtils.isEmpty(inJobAllocateRecords)) {
            return;
        }
        // 每位客户最多1次正在接替中
        List<InJobAllocateRecord> waitRecords = inJobAllocateRecords.stream()
                .filter(inJobAllocateRecord -> inJobAllocateRecord.getStatus().intValue() == TakeoverStatus.WAIT_TAKEOVER.getValue())
                .collect(Collectors.toList());
        // Any record still in WAIT_TAKEOVER blocks another transfer of this contact by this
        // member.
        if (CollectionUtils.isNotEmpty(waitRecords)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前客户正在转接中");
        }
        // 同一个成员交接同一个客户，90天可再交接一次，且每位在职成员的每位客户最多交接2次(客户在成员间流动情况不作考虑)
        List<InJobAllocateRecord> finishRecords = inJobAllocateRecords.stream()
                .filter(inJobAllocateRecord -> inJobAllocateRecord.getStatus().intValue() == TakeoverStatus.FINISH.getValue())
                .collect(Collectors.toList());
        // Two or more finished records block the transfer outright; exactly one blocks it until 90
        // days after that record's allocateTime, e.g. allocated on day 0 it is allowed again from
        // day 90. Records in other statuses, such as FAIL, are not counted.
        if (finishRecords.size() >= 2) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "在职成员的每位客户最多被分配2次");
        } else if (finishRecords.size() == 1) {
            Date allocateTime = finishRecords.get(0).getAllocateTime();
            if (new Date().before(DateUtil.getDateAddDay(allocateTime, 90))) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "90天内只允许转接一次");
            }
        }
    }
}
