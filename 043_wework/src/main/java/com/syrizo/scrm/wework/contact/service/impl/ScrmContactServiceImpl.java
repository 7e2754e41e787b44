/*
 * Answers questions about external contacts by reading local tables through mappers and turning
 * the rows into response objects. The tables cover contacts, contact-to-member relations, remark
 * mobiles, tags, deletion logs, business customers, official accounts and applets. Two methods
 * also write to the remote API. markWeworkTag changes tags through ExternalTagClient and then
 * pushes a recomputed tag set to the CRM through ContactTagSyncService, and
 * modMobileByAllWeworkUserIds writes merged remark mobiles through ExternalContactClient. The two
 * id-translation methods chain a local mapper lookup with CcCustomerNumService.
 * BusinessCustomerMapper converts between corpId and bizId where a method is given one and needs
 * the other. Blank or empty input usually returns an empty result or null, except where a method
 * throws on a missing corpId or member number.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;
import cn.mirevo.wework.sdk.api.external.ExternalTagClient;
import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactRemark;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.AddWeworkStatusEnum;
import com.syrizo.scrm.common.service.ExternalContactModService;
import com.syrizo.scrm.common.service.ScrmContactService;
import com.syrizo.scrm.common.service.dto.req.ModMobileSyncReq;
import com.syrizo.scrm.common.service.dto.req.ScrmMarkWeworkTagReqDto;
import com.syrizo.scrm.common.service.dto.resp.AppletResp;
import com.syrizo.scrm.common.service.dto.resp.ContactAssociateResp;
import com.syrizo.scrm.common.service.dto.resp.DeletedWeworkContactResp;
import com.syrizo.scrm.common.service.dto.resp.OfficialResp;
import com.syrizo.scrm.common.service.dto.resp.WeworkContactResp;
import com.syrizo.scrm.common.service.dto.resp.WeworkRoomAssociateDto;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserAssociateDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.wework.contact.dto.ContactAssocaiteReqDto;
import com.syrizo.scrm.wework.contact.dto.ContactAssociateRespDto;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import com.syrizo.scrm.wework.contact.service.ContactCenterService;
import com.syrizo.scrm.wework.contact.service.ContactTagSyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless Spring service; every method reads its data fresh through the injected mappers and
 * clients, so calls do not depend on each other's order.
 */
@Service
public class ScrmContactServiceImpl implements ScrmContactService {

    private static final Logger log = LoggerFactory.getLogger(ScrmContactServiceImpl.class);

    /**
     * Reads contact rows by mobile, union id or contact ids, and maps between digit ids and
     * contact ids in both directions.
     */
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private ContactCenterService contactCenterService;
    @Autowired
    private OfficialAccountMapper officialAccountMapper;
    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private ExternalTagClient externalTagClient;
    @Autowired
    private ExternalContactModService externalContactModService;
    @Resource
    private WeworkContactMobileMapper weworkContactMobileMapper;
    /**
     * Holds the relation rows that link a contact to each member who added it, with deletion and
     * zombie flags and add and delete times.
     */
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private ExternalContactClient externalContactClient;
    @Autowired
    private IdGen idGen;
    /**
     * Maps contact ids to customer numbers and back; only the two id-translation methods use it.
     */
    @Autowired
    private CcCustomerNumService ccCustomerNumService;
    /**
     * Converts between corpId and bizId in both directions for methods that receive one but query
     * by the other.
     */
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    /**
     * Receives the recomputed tag set for each member after markWeworkTag has changed tags
     * remotely.
     */
    @Autowired
    private ContactTagSyncService contactTagSyncService;

    /**
     * Supplies the contact deletion log rows used by queryDeletedByTimeRange.
     */
    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;

    /**
     * Returns null rather than an empty response when either argument is blank or no contact
     * matches. A match is converted by newWeworkContactResp, so only the eight fields copied there
     * are filled.
     */
    @Override
    public WeworkContactResp search(String corpId, String mobile) {
        if (StringUtils.isAnyBlank(corpId, mobile)) {
            return null;
        }
        WeworkContact weworkContact = weworkContactMapper.getByCorpIdAndMobile(corpId, mobile);
        if (weworkContact == null) {
            return null;
        }
        return newWeworkContactResp(weworkContact);
    }

    @Override
    public List<WeworkContactResp> search(String corpId, Collection<String> mobiles) {
        if (StringUtils.isBlank(corpId)) {
            // Every short-circuit in this method returns the shared immutable empty list, so
            // callers must not add to the result.
            return Collections.emptyList();
        }
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }
        // Drops blank mobiles and collapses duplicates into a set before querying, so ["a", "",
        // "a"] becomes {"a"}. This reassigns the local parameter only and leaves the caller's
        // collection as it was.
        mobiles = mobiles.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }

        List<WeworkContact> list = weworkContactMapper.getByCorpIdAndMobiles(corpId, mobiles);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        return list.stream().map(this::newWeworkContactResp).collect(Collectors.toList());
    }

    /**
     * Resolves the bizId for the corp, delegates to ContactCenterService, then copies each
     * returned row into API response types by property name.
     */
    @Override
    public List<ContactAssociateResp> queryContactAssociate(String corpId, String customerNum, List<String> mobiles) {
        ContactAssocaiteReqDto reqDto = new ContactAssocaiteReqDto();
        reqDto.setCorpId(corpId);
        reqDto.setCustomerNum(customerNum);
        reqDto.setMobiles(mobiles);
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByCorpId(corpId);
        // With no business customer for the corp there is no bizId to query by, so the method
        // stops with an empty list.
        if (businessCustomer == null) {
            log.error("queryContactAssociate,businessCustomer is null");
            return Collections.emptyList();
        }
        reqDto.setBizId(businessCustomer.getId());
        List<ContactAssociateRespDto> respDtos = contactCenterService.queryContactAssociate(reqDto);
        if (CollectionUtils.isNotEmpty(respDtos)) {
            List<ContactAssociateResp> associateResps = Lists.newArrayList();
            for (ContactAssociateRespDto respDto : respDtos) {
                ContactAssociateResp associateResp = new ContactAssociateResp();
                // The response is added before it is filled, so every returned row produces an
                // entry even when its contact, rooms or users are absent; those fields then stay
                // unset.
                associateResps.add(associateResp);
                if (respDto.getContactRespDto() != null) {
                    WeworkContactResp contactResp = new WeworkContactResp();
                    // BeanUtils.copyProperties copies only properties whose names and types match;
                    // anything else stays at its default value.
                    BeanUtils.copyProperties(respDto.getContactRespDto(), contactResp);
                    associateResp.setContactResp(contactResp);
                }

                if (CollectionUtils.isNotEmpty(respDto.getWeworkRooms())) {
                    List<WeworkRoomAssociateDto> roomAssociateDtos = Lists.newArrayList();
                    for (WeworkRoomDto roomDto : respDto.getWeworkRooms()) {
                        WeworkRoomAssociateDto roomAssociateDto = new WeworkRoomAssociateDto();
                        BeanUtils.copyProperties(roomDto, roomAssociateDto);
                        roomAssociateDtos.add(roomAssociateDto);
                    }
                    associateResp.setWeworkRooms(roomAssociateDtos);
                }

                if (CollectionUtils.isNotEmpty(respDto.getWeworkUsers())) {
                    List<WeworkUserAssociateDto> userAssociateDtos = Lists.newArrayList();
                    for (WeworkUserDto userDto : respDto.getWeworkUsers()) {
                        WeworkUserAssociateDto userAssociateDto = new WeworkUserAssociateDto();
                        BeanUtils.copyProperties(userDto, userAssociateDto);
                        userAssociateDtos.add(userAssociateDto);
                    }
                    associateResp.setWeworkUsers(userAssociateDtos);
                }
            }
            return associateResps;
        }
        // An empty result from the contact center yields null here, while a missing business
        // customer yields an empty list, so callers must handle both.
        return null;
    }

    /**
     * Always returns a non-null OfficialResp; when no account matches the appId, every field stays
     * at its default. allNotNull with a single argument is simply a null check.
     */
    @Override
    public OfficialResp official(String appId) {
        OfficialAccount officialAccount = officialAccountMapper.getByAppId(appId);
        OfficialResp officialResp = new OfficialResp();
        if (ObjectUtils.allNotNull(officialAccount)) {
            BeanUtils.copyProperties(officialAccount, officialResp);
        }
        return officialResp;
    }

    /**
     * Same pattern as official: the response is never null and stays empty when no applet matches
     * the appId.
     */
    @Override
    public AppletResp miniProgram(String appId) {
        AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
        AppletResp appletResp = new AppletResp();
        if (ObjectUtils.allNotNull(appletInfo)) {
            BeanUtils.copyProperties(appletInfo, appletResp);
        }
        return appletResp;
    }

    /**
     * Sends one tag-change call for each listed member on the same contact, then recomputes that
     * contact's tag set and syncs it to the CRM for that member.
     */
    @Override
    public void markWeworkTag(ScrmMarkWeworkTagReqDto scrmMarkWeworkTagReqDto) {
        log.info("markWeworkTag, scrmMarkWeworkTagReqDto:{}", scrmMarkWeworkTagReqDto);
        // Only a blank corpId is rejected with an exception; an empty tag change, a blank contact
        // or an empty member list just log and return without any remote call.
        if (StringUtils.isBlank(scrmMarkWeworkTagReqDto.getCorpId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "corpId 不能为空");
        }
        List<String> addTagIds = scrmMarkWeworkTagReqDto.getAddTagIds();
        List<String> removeTagIds = scrmMarkWeworkTagReqDto.getRemoveTagIds();
        if (CollectionUtils.isEmpty(addTagIds) && CollectionUtils.isEmpty(removeTagIds)) {
            log.warn("addTagIds and removeTagIds is empty,return");
            return;
        }
        String contactId = scrmMarkWeworkTagReqDto.getContactId();
        List<String> weworkUserIds = scrmMarkWeworkTagReqDto.getWeworkUserIds();
        if (StringUtils.isBlank(contactId)) {
            log.warn("contactId is blank,return");
            return;
        }
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("weworkUserIds is empty,return");
            return;
        }
        String corpId = scrmMarkWeworkTagReqDto.getCorpId();
        // The bizId is looked up once and reused for every member's CRM sync.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        // One try block wraps the whole loop, so a failure for one member logs the error and skips
        // every later member; no exception reaches the caller.
        try {
            for (String weworkUserId : weworkUserIds) {
                MarkTagParams req = new MarkTagParams();
                req.setUserId(weworkUserId);
                req.setExternalUserId(contactId);
                req.setAddTagIds(addTagIds);
                req.setRemoveTagIds(removeTagIds);
                externalTagClient.markTag(corpId, req);

                //同步标签关系给crm
                List<WeworkContactTag> contactTags = weworkContactTagMapper.queryByCorpIdAndContactIdsFilterWeworkUserIds(corpId, Lists.newArrayList(contactId));
                Set<String> existTagIds = contactTags.stream().map(WeworkContactTag::getTagId).collect(Collectors.toSet());

                //会打上的标签  = 即将打的标签  +  原有的标签（两者并集） -  即将移除的标签
                Set<String> allTagIds = Sets.newHashSet();
                if (CollectionUtils.isNotEmpty(addTagIds)) {
                    allTagIds.addAll(addTagIds);
                }
                allTagIds.addAll(existTagIds);
                if (CollectionUtils.isNotEmpty(removeTagIds)) {
                    allTagIds.removeAll(removeTagIds);
                }
                contactTagSyncService.syncTag2Crm(bizId, contactId, allTagIds, weworkUserId);
            }
        } catch (Exception e) {
            log.error("修改客户企业标签失败, {}, params:{}", e.getMessage(), scrmMarkWeworkTagReqDto);
        }
    }

    /**
     * Keeps only the given contact ids that have a relation with the member identified by
     * weworkUserNum, looked up within that member's own corp.
     */
    @Override
    public List<String> filterContactIdByWeworkUserNum(String weworkUserNum, List<String> contactIds) {
        if (StringUtils.isBlank(weworkUserNum)) {
            // A blank member number is a caller error and throws, while empty contact ids or an
            // unknown member return an empty list.
            throw new IllegalArgumentException("weworkUserNum 不能为空");
        }
        if (CollectionUtils.isEmpty(contactIds)) {
            return Collections.emptyList();
        }
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
        if (weworkUser == null) {
            return Collections.emptyList();
        }
        List<WeworkContactRelation> relationList = weworkContactRelationMapper.selectByCorpIdAndContactIds(weworkUser.getCorpId(), contactIds, weworkUser.getWeworkUserId());
        List<String> result = Lists.newArrayList();
        for (WeworkContactRelation rel : relationList) {
            // Only relations flagged 0 (not deleted) are kept. Ids with no relation row are
            // dropped, and the order and duplicates follow the mapper's rows.
            if (rel.getIsDeleted() == 0) {
                result.add(rel.getContactId());
            }
        }
        return result;
    }

    /**
     * Copies exactly eight fields from the contact row; any other fields of WeworkContactResp stay
     * unset. Both search methods and queryContactInfoByContactIds use this mapping.
     */
    private WeworkContactResp newWeworkContactResp(WeworkContact weworkContact) {
        WeworkContactResp resp = new WeworkContactResp();
        resp.setCorpId(weworkContact.getCorpId());
        resp.setContactId(weworkContact.getContactId());
        resp.setName(weworkContact.getName());
        resp.setAvatar(weworkContact.getAvatar());
        resp.setMobile(weworkContact.getMobile());
        resp.setGender(weworkContact.getGender());
        resp.setType(weworkContact.getType());
        resp.setCorpName(weworkContact.getCorpName());
        return resp;
    }

    /**
     * 同步客户手机号
     *
     * @param req
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void modMobileByAllWeworkUserIds(ModMobileSyncReq req) {
        // For each member related to the contact, merges that member's stored remark mobiles with
        // the requested ones, caps the list at five and writes it through the remote remark call.
        // The transaction covers database work only, so remote calls already made are not undone
        // on rollback.
        String corpId = req.getCorpId();
        String contactId = req.getContactId();
        List<String> mobiles = req.getMobiles();
        log.info("modMobileByAllWeworkUserIds corpId: {}, contactId: {}, mobile: {}", corpId, contactId, mobiles);
        List<WeworkContactRelation> relations = weworkContactRelationMapper.queryListByContactId(corpId, contactId);
        // A contact with no relations has no member to write remarks under, so nothing is sent.
        if (CollectionUtils.isEmpty(relations)) {
            log.info("modMobileByAllWeworkUserIds relations get is empty, contactId: {}, corpId: {}", contactId, corpId);
            return;
        }

        for (WeworkContactRelation relation : relations) {
            Set<String> existMobiles = weworkContactMobileMapper.selectContactMobilesByParams(corpId, relation.getWeworkUserId(), contactId);
            List<String> newMobiles = Lists.newArrayList();
            if (existMobiles != null) {
                log.info("modMobileByAllWeworkUserIds get existMobile: {}, weworkUserId: {}, contactId: {}", existMobiles, relation.getWeworkUserId(), contactId);
                // Removes an empty-string entry before counting so it does not use up one of the
                // five slots. This changes the set returned by the mapper.
                existMobiles.remove("");
                // A member who already has five or more stored mobiles is skipped entirely, and no
                // remote call is made for them.
                if (existMobiles.size() >= 5) {
                    continue;
                }
                newMobiles.addAll(existMobiles);
            }
            // Requested mobiles are appended after the existing ones, so when truncation happens
            // the existing ones are kept. Existing {a, b} plus request [c, d, e, f] gives six
            // entries, truncated to [a, b, c, d, e], so f is dropped.
            newMobiles.addAll(mobiles);
            if (newMobiles.size() > 5) {
                newMobiles = newMobiles.subList(0, 5);
            }
            // 调用企微接口同步手机号
            ExternalContactRemark remark = new ExternalContactRemark();
            remark.setUserId(relation.getWeworkUserId());
            remark.setExternalUserId(contactId);
            remark.setRemarkMobiles(newMobiles);
            log.info("modMobileByAllWeworkUserIds externalContactClient req: {}, corpId: {}", remark, corpId);
            try {
                // A remote failure for one member is logged and the loop moves on to the next
                // member, so the other members are still updated.
                externalContactClient.remark(corpId, remark);
            } catch (Exception e) {
                log.error("修改客户备注信息失败, {}, params:{}", e.getMessage(), remark);
            }
        }
    }

    /**
     * Translates in two steps, digit id to contact id through the local mapper and then contact id
     * to customer number through CcCustomerNumService, joined on contact id. For example, {d1: c1}
     * and {c1: n1} give {d1: n1}. A digit id whose contact has no customer number stays in the
     * result with a null value.
     */
    @Override
    public Map<String, String> getCustomerNumByWeworkDigitIds(Long bizId, Collection<String> weworkDigitIds) {
        log.info("getCustomerNumByWeworkDigitIds bizId: {}, weworkDigitIds: {}", bizId, weworkDigitIds);
        if (CollectionUtils.isEmpty(weworkDigitIds)) {
            return Maps.newHashMap();
        }
        Map<String, String> contactIdMap = weworkContactMapper.queryContactIdByWeworkDigitId(bizId, weworkDigitIds);
        if (MapUtils.isEmpty(contactIdMap)) {
            return Maps.newHashMap();
        }
        Map<String, String> customerNumMap = ccCustomerNumService.butchGetCustomerNumByContactId(bizId, contactIdMap.values());
        if (MapUtils.isEmpty(customerNumMap)) {
            return Maps.newHashMap();
        }
        Map<String, String> result = Maps.newHashMap();
        for (Map.Entry<String, String> item : contactIdMap.entrySet()) {
            result.put(item.getKey(), customerNumMap.get(item.getValue()));
        }
        return result;
    }

    /**
     * Reverse of getCustomerNumByWeworkDigitIds: customer number to contact id through
     * CcCustomerNumService, then contact id to digit id through the local mapper. {n1: c1} and
     * {c1: d1} give {n1: d1}, and a number with no digit id maps to null. Empty paths return a new
     * mutable map.
     */
    @Override
    public Map<String, String> getWeworkDigitIdsByCustomerNum(Long bizId, Collection<String> customerNums) {
        log.info("getWeworkDigitIdsByCustomerNum bizId: {}, customerNums: {}", bizId, customerNums);
        if (CollectionUtils.isEmpty(customerNums)) {
            return Maps.newHashMap();
        }
        Map<String, String> weworkContactIdMap = ccCustomerNumService.getWeworkContactId(bizId, customerNums);
        if (MapUtils.isEmpty(weworkContactIdMap)) {
            return Maps.newHashMap();
        }
        Map<String, String> weworkDigitIdMap = weworkContactMapper.queryWeworkDigitIdByContactId(bizId, weworkContactIdMap.values());
        if (MapUtils.isEmpty(weworkDigitIdMap)) {
            return Maps.newHashMap();
        }
        Map<String, String> result = Maps.newHashMap();
        for (Map.Entry<String, String> item : weworkContactIdMap.entrySet()) {
            result.put(item.getKey(), weworkDigitIdMap.get(item.getValue()));
        }
        return result;
    }

    /**
     * Returns the contact id for a union id within the corp, or null when either argument is blank
     * or no contact matches.
     */
    @Override
    public String getContactIdByUnionId(String corpId, String unionId) {
        log.info("getContactIdByUnionId corpId:{},unionId:{}", corpId, unionId);
        if (StringUtils.isAnyBlank(corpId, unionId)) {
            return null;
        }
        WeworkContact weworkContact = weworkContactMapper.selectByCorpIdAndUnionId(corpId, unionId);
        return weworkContact == null ? null : weworkContact.getContactId();
    }

    /**
     * Returns one entry per contact row found, pairing the contact with the list of members
     * related to it.
     */
    @Override
    public List<ContactAssociateResp> queryContactInfoByContactIds(Long bizId, Collection<String> contactIds) {
        log.info("queryContactInfoByContactIds,bizId:{},contactIds:{}", bizId, contactIds);
        if (CollectionUtils.isEmpty(contactIds)) {
            return Collections.emptyList();
        }
        if (bizId == null) {
            return Collections.emptyList();
        }

        // 根据bizId和contactIds查询WeworkContact
        List<WeworkContact> weworkContacts = weworkContactMapper.queryWeworkContactByContactIds(bizId, contactIds);
        if (CollectionUtils.isEmpty(weworkContacts)) {
            return Collections.emptyList();
        }
        // 根据bizId和contactIds查询WeworkContactRelation
        Map<String, List<WeworkUserAssociateDto>> contactIdAssociateMap = new HashMap<>();
        List<WeworkContactRelation> weworkContactRelations = weworkContactRelationMapper.queryByBizIdAndContactIds(bizId, contactIds);
        if (CollectionUtils.isNotEmpty(weworkContactRelations)) {
            Set<String> weworkUserIds = weworkContactRelations.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toSet());
            // The corp of the first relation is used for every member-number lookup, so all
            // relations under this bizId are expected to belong to one corp.
            String corpId = weworkContactRelations.get(0).getCorpId();
            // 根据corpId和weworkUserIds查询成员编号（weworkUserId -> weworkUserNum）
            Map<String, String> weworkUserIdAndNumMap = weworkUserMapper.queryUserNumIdMap(corpId, weworkUserIds);
            // contactIdAssociateMap的key是contactId，value是添加了该客户的成员列表
            for (WeworkContactRelation weworkContactRelation : weworkContactRelations) {
                String contactId = weworkContactRelation.getContactId();
                List<WeworkUserAssociateDto> orDefault = contactIdAssociateMap.getOrDefault(contactId,new ArrayList<>());
                WeworkUserAssociateDto dto = new WeworkUserAssociateDto();
                dto.setWeworkUserId(weworkContactRelation.getWeworkUserId());
                dto.setWeworkUserNum(weworkUserIdAndNumMap.get(weworkContactRelation.getWeworkUserId()));
                int addWeworkStatus = AddWeworkStatusEnum.ADD.getValue();
                // Integer.equals against ONE treats a null flag as not set. A relation counts as
                // DEL when it is deleted or marked zombie, and as ADD otherwise.
                if (NumberUtils.INTEGER_ONE.equals(weworkContactRelation.getIsDeleted())
                        || NumberUtils.INTEGER_ONE.equals(weworkContactRelation.getIsZombieFans())) {
                    addWeworkStatus = AddWeworkStatusEnum.DEL.getValue();
                }
                dto.setAddWeworkStatus(addWeworkStatus);
                dto.setAddTime(weworkContactRelation.getAddTime());
                dto.setDelTime(weworkContactRelation.getDeletedTime());
                orDefault.add(dto);
                contactIdAssociateMap.put(contactId, orDefault);
            }
        }
        List<ContactAssociateResp> respList = new ArrayList<>();
        for (WeworkContact weworkContact : weworkContacts) {
            String contactId = weworkContact.getContactId();
            ContactAssociateResp resp = new ContactAssociateResp();

            WeworkContactResp contactResp = newWeworkContactResp(weworkContact);
            // A contact without relations gets null for weworkUsers, not an empty list.
            List<WeworkUserAssociateDto> weworkUserAssociateDtoList = contactIdAssociateMap.get(contactId);

            resp.setContactResp(contactResp);
            resp.setWeworkUsers(weworkUserAssociateDtoList);
            respList.add(resp);
        }
        return respList;
    }

    /**
     * Resolves the corp from the bizId, then returns the member id of every relation from
     * queryListByContactIdIncloudZoomFans in row order, without removing duplicates. Returns an
     * empty mutable list when there are no relations.
     */
    @Override
    public List<String> queryWeworkUserIdsByContactId(Long bizId, String contactId) {
        log.info("getTagIdsByContact bizId: {}, contactId: {}", bizId, contactId);
        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        List<String> weworkUserIds = Lists.newArrayList();
        List<WeworkContactRelation> relationList = weworkContactRelationMapper.queryListByContactIdIncloudZoomFans(corpId, contactId);
        if (CollectionUtils.isNotEmpty(relationList)) {
            weworkUserIds = relationList.stream().map(WeworkContactRelation::getWeworkUserId).collect(Collectors.toList());
        }
        return weworkUserIds;
    }

    /**
     * @param bizId      业务Id
     * @param contactIds 外部联系人Id
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return contactId -> 去重后的成员Id集合
     */
    @Override
    public Map<String, Set<String>> queryIsAddedFriendByContactIdsAndAddTime(Long bizId, Collection<String> contactIds, Date startTime, Date endTime) {
        log.info("queryIsAddedFriendByContactIdsAndAddTime,bizId:{},contactIds:{},startTime:{},endTime:{}", bizId, contactIds, startTime, endTime);
        // Requires a bizId, at least one contact id and at least one of the two bounds. A single
        // null bound is passed to the mapper as it is.
        if (bizId == null || CollectionUtils.isEmpty(contactIds) || (startTime == null && endTime == null)) {
            return Collections.emptyMap();
        }
        List<WeworkContactRelation> weworkContactRelations = weworkContactRelationMapper.queryIsAddedFriendByContactIdsAndAddTime(bizId, contactIds, startTime, endTime);
        if (CollectionUtils.isEmpty(weworkContactRelations)) {
            return Collections.emptyMap();
        }
        // 去重
        Map<String, Set<String>> contactIdWeworkUserIdsMap = new HashMap<>();
        for (WeworkContactRelation weworkContactRelation : weworkContactRelations) {
            String contactId = weworkContactRelation.getContactId();
            String weworkUserId = weworkContactRelation.getWeworkUserId();
            Set<String> orDefault = contactIdWeworkUserIdsMap.getOrDefault(contactId, new HashSet<>());
            orDefault.add(weworkUserId);
            contactIdWeworkUserIdsMap.put(contactId, orDefault);
        }
        return contactIdWeworkUserIdsMap;
    }

    /**
     * Lists one response per deletion log row in the time window, adding the member id found for
     * the log's member number.
     */
    @Override
    public List<DeletedWeworkContactResp> queryDeletedByTimeRange(Long bizId, Date startTime, Date endTime, Collection<String> weworkUserNums) {
        log.info("queryDeletedByTimeRange,bizId:{},startTime:{},endTime:{},weworkUserNums:{}", bizId, startTime, endTime, weworkUserNums);

        if (bizId == null || startTime == null || endTime == null) {
            return Collections.emptyList();
        }

        // weworkUserNums is passed through unchanged, and any narrowing by member happens in the
        // mapper.
        List<WeworkContactLog> weworkContactLogs = weworkContactLogMapper.queryDeletedByTime(bizId, startTime, endTime, weworkUserNums);

        if (CollectionUtils.isEmpty(weworkContactLogs)) {
            log.info("queryDeletedByTimeRange,bizId:{},weworkContactLogs is empty", bizId);
            return Collections.emptyList();
        }

        Set<String> queryWeworkUserNums = weworkContactLogs.stream().map(WeworkContactLog::getWeworkUserNum).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(queryWeworkUserNums)) {
            log.info("queryDeletedByTimeRange,bizId:{},queryWeworkUserNums is empty", bizId);
            return Collections.emptyList();
        }

        // One batch lookup maps every member number in the logs to its member id, so the query
        // count does not depend on the number of rows.
        Map<String, String> weworkUserNumMap = weworkUserMapper.queryWeworkUserIdMapByNums(queryWeworkUserNums);

        List<DeletedWeworkContactResp> respList = new ArrayList<>();
        for (WeworkContactLog weworkContactLog : weworkContactLogs) {
            String weworkUserNum = weworkContactLog.getWeworkUserNum();
            String contactId = weworkContactLog.getContactId();
            // Log rows missing a member number or a contact id are skipped.
            if (StringUtils.isAnyBlank(weworkUserNum, contactId)) {
                continue;
            }
            // The member id is null when the number has no matching member, and the row is still
            // returned. A contact deleted several times in the window appears once per log row.
            String weworkUserId = weworkUserNumMap.get(weworkUserNum);
            DeletedWeworkContactResp resp = new DeletedWeworkContactResp();
            resp.setContactId(contactId);
            resp.setWeworkUserNum(weworkUserNum);
            resp.setWeworkUserId(weworkUserId);
            respList.add(resp);
        }
        return respList;
    }
}
