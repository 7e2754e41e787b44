/*
 * Keeps an external contact's remark, mobiles and corp tags in step across the external-contact
 * API client, local tables, the follow-record log and the customer center. modifyRemark sends the
 * remark remotely, updates the relation's region and fills the customer's two mobile slots from
 * the remark mobiles. modifyTag marks tags remotely, logs a before/after snapshot built by
 * buildFollowTagInfo, pushes the change to the customer center and syncs the full resulting tag
 * set. saveContactTag and updateTagCount maintain local tag rows and the relation's cached tag
 * count; repairTagCount recomputes those counts in bulk, and modMobileByAllWeworkUserIds applies
 * one mobile diff to every staff member bound to a contact. Each remote API failure is only
 * logged, so the local steps after it still run.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;
import cn.mirevo.wework.sdk.api.external.ExternalTagClient;
import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactRemark;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;
import com.syrizo.scrm.follow.dto.CustomerTagInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import com.syrizo.scrm.wework.contact.dto.ModifyMobileReq;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.scrm.wework.contact.service.ContactTagSyncService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContactOpServiceImpl implements ContactOpService {

    private static final Logger log = LoggerFactory.getLogger(ContactOpServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private ExternalTagClient externalTagClient;
    @Autowired
    private ExternalContactClient externalContactClient;
    /**
     * Relation rows are keyed by corp, staff member and contact, and carry the region, bizId and
     * cached tag count used throughout.
     */
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Resource
    private WeworkContactMobileMapper weworkContactMobileMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    /**
     * Local contact-tag rows, read for snapshots, counts and the CRM sync, and written by
     * saveContactTag.
     */
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private FollowService followService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private CustomerCenterService customerCenterService;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private ContactTagSyncService contactTagSyncService;

    @Override
    public void modifyRemark(ModifyRemarkDto params) {
        // Without a logged-in user the operator falls back to -1, which is then written as
        // updateBy on the relation.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        final Long operatorId = userInfo == null ? -1L : userInfo.getId();
        log.info("modify contact remark, params:{}, operatorId:{}, mod:{}", params, operatorId, params.getMod());

        // Only non-null fields are copied, so a null remark, description or mobile list is left
        // off the request, while an empty list is still sent.
        ExternalContactRemark req = new ExternalContactRemark();
        req.setUserId(params.getWeworkUserId());
        req.setExternalUserId(params.getContactId());
        if (params.getRemark() != null) {
            req.setRemark(params.getRemark());
        }
        if (params.getDescription() != null) {
            req.setDescription(params.getDescription());
        }
        if (params.getRemarkMobiles() != null) {
            req.setRemarkMobiles(params.getRemarkMobiles());
        }
        // A failed remote call is only logged; the region and customer-mobile updates below still
        // run.
        try {
            externalContactClient.remark(params.getCorpId(), req);
        } catch (Exception e) {
            log.error("修改客户备注信息失败, {}, params:{}", e.getMessage(), params);
        }

        String corpId = params.getCorpId();
        String weworkUserId = params.getWeworkUserId();
        String contactId = params.getContactId();
        // The row is read without a null check below, so a relation for this corp, staff member
        // and contact is expected to exist; its bizId feeds the customer-center calls.
        WeworkContactRelation exist = weworkContactRelationMapper.get(corpId, weworkUserId, contactId);
        // Region is written only when supplied and different from the stored value, so an
        // unchanged region causes no update.
        if (params.getRegion() != null && !Objects.equal(params.getRegion(), exist.getRegion())) {
            exist.setRegion(params.getRegion());
            exist.setUpdateBy(operatorId);
            exist.setUpdateTime(new Date());
            weworkContactRelationMapper.updateByPrimaryKey(exist);
        }

        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        // 更新 customer的mobile, 记录跟进手机号
        if (CollectionUtils.isNotEmpty(params.getRemarkMobiles())) {
            // The customer center holds two mobile slots; the branches below only fill slots that
            // are blank.
            CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(exist.getBizId(), contact.getCustomerNum());
            log.info("query customer detail mobile1 : {}, mobile2: {}", detailResp.getMobile1(), detailResp.getMobile2());
            // With both slots filled the method returns here, so neither the customer center nor
            // the mod branch is reached.
            if (StringUtils.isNotBlank(detailResp.getMobile1()) && StringUtils.isNotBlank(detailResp.getMobile2())) {
                log.info("query customer detail has two mobile, no need update");
                return;
            }
            String mobile1 = "";
            String mobile2 = "";
            // Slot 1 filled and slot 2 blank: slot 1 is kept and the first remark mobile goes to
            // slot 2 unless it equals slot 1, then the second is used. With mobile1 A: [A,B] gives
            // (A,B), [C,D] gives (A,C), [A] gives (A, blank).
            if (StringUtils.isNotBlank(detailResp.getMobile1()) && StringUtils.isBlank(detailResp.getMobile2())) {
                mobile1 = detailResp.getMobile1();
                String followMobile = params.getRemarkMobiles().get(0);
                if (mobile1.equals(followMobile)) {
                    if (params.getRemarkMobiles().size() > 1) {
                        mobile2 = params.getRemarkMobiles().get(1);
                    }
                } else {
                    mobile2 = followMobile;
                }
            }

            // Both blank: the first two remark mobiles fill the slots, so [X] gives (X, blank). If
            // slot 1 is blank but slot 2 filled, neither branch applies and both values stay
            // empty.
            if (StringUtils.isBlank(detailResp.getMobile1()) && StringUtils.isBlank(detailResp.getMobile2())) {
                mobile1 = params.getRemarkMobiles().get(0);
                if (params.getRemarkMobiles().size() > 1) {
                    mobile2 = params.getRemarkMobiles().get(1);
                }
            }
            modMobileToCustomer(exist.getBizId(), contact.getCustomerNum(), mobile1, mobile2, params);
        } else if (params.getMod()) {
            log.info("delete and unbind mobile, customerNum : {}", contact.getCustomerNum());
            modMobileToCustomer(exist.getBizId(), contact.getCustomerNum(), "", "", params);
        }
    }

    /**
     * Builds the customer-center update tagged with the remark-mobile module type and source
     * "scrm"; blank mobiles are left unset rather than sent as empty strings, so the customer
     * center's handling of an absent slot decides the outcome.
     */
    private void modMobileToCustomer(Long bizId, String customerNum, String mobile1, String mobile2, ModifyRemarkDto params) {
        log.info("modMobileToCustomer bizId:{}, customerNum: {}, mobile1: {}, mobile2: {}", bizId, customerNum, mobile1, mobile2);
        ModMobileReq req = new ModMobileReq();
        req.setBizId(bizId);
        if (StringUtils.isNotBlank(mobile1)) {
            req.setMobile1(mobile1);
        }
        if (StringUtils.isNotBlank(mobile2)) {
            req.setMobile2(mobile2);
        }
        req.setCustomerNum(customerNum);
        req.setModuleType(ModuleType.REMARK_MOBILE.getCode());
        req.setSource("scrm");
        // syncToCustomer is unboxed and must be non-null; when true the remark also goes across as
        // the customer name, together with the channel and description.
        if (params.getSyncToCustomer()) {
            req.setName(params.getRemark());
            req.setChannelId(params.getChannelNum());
            req.setDescription(params.getDescription());
        }
        // delOldMobile is forwarded only when set, so otherwise the customer center's own default
        // applies.
        if (java.util.Objects.nonNull(params.getDelOldMobile())) {
            req.setDelOldMobile(params.getDelOldMobile());
        }

        ccCustomerInfoService.modCustomerMobiles(req);
    }

    @Override
    @Transactional(rollbackFor=Exception.class, propagation= Propagation.NESTED)
    public void modifyTag(ModifyTagDto params) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        final Long operatorId = userInfo == null ? -1L : userInfo.getId();
        log.info("modify contact tag, params:{}, operatorId:{}", params, operatorId);
        MarkTagParams req = new MarkTagParams();
        req.setUserId(params.getWeworkUserId());
        req.setExternalUserId(params.getContactId());
        req.setAddTagIds(params.getAddTagIds());
        req.setRemoveTagIds(params.getRemoveTagIds());
        //1.构造保存跟进记录参数
        CustomerTagInfo customerTagInfo = buildFollowTagInfo(params);

        try {
            externalTagClient.markTag(params.getCorpId(), req);
        } catch (Exception e) {
            log.error("修改客户企业标签失败, {}, params:{}", e.getMessage(), params);
        }
        try {
            // A null tagNotLog or the NO value writes the follow record, any other value
            // suppresses it; exceptions from saving are logged and swallowed.
            if (java.util.Objects.isNull(params.getTagNotLog()) || YnEnum.NO.getValue().equals(params.getTagNotLog())) {
                //2.保存信息
                addFollowRecord(params, customerTagInfo, operatorId);
            } else {
                log.info("系统指定不添加跟进记录：{}", JSON.toJSONString(params));
            }
        } catch (Exception e) {
            log.error("保存跟进轨迹失败", e);
        }

        /// 推送CRM

        String weworkUserNum = weworkUserMapper.getNumByCorpIdAndWeworkUserId(params.getCorpId(), params.getWeworkUserId());
        // A missing contact ends the method here, after the remote call and follow record have
        // already happened, so no customer-center push is made.
        WeworkContact contact = weworkContactMapper.queryWeworkContact(params.getBizId(), params.getCorpId(), params.getContactId());
        if(contact == null){
            log.warn("根据bizId:{},contactId:{}未查询到contact", params.getBizId(), params.getContactId());
            return;
        }
        String customerNum = contact.getCustomerNum();
        // A contact without a customer number is pushed first, and customerNum is re-read from the
        // same object so any number set by the push is the one used.
        if (StringUtils.isEmpty(customerNum)) {
            customerCenterService.pushContactCustomer(contact);
            customerNum = contact.getCustomerNum();
        }

        // Sends only the delta (added and removed IDs) along with the staff member's number
        // resolved above.
        customerCenterService.pushTagRelation(params.getBizId(), weworkUserNum, customerNum,
                params.getAddTagIds(), params.getRemoveTagIds());

        // Only corpId and the one contact ID are passed, so the stored rows are not narrowed to
        // the operating staff member by these arguments.
        List<WeworkContactTag> contactTags = weworkContactTagMapper
                .queryByCorpIdAndContactIdsFilterWeworkUserIds(params.getCorpId(),
                        Lists.newArrayList(params.getContactId()));
        Set<String> existTagIds = contactTags.stream().map(WeworkContactTag::getTagId).collect(Collectors.toSet());
        // Full set is adds plus stored tags, minus removals applied last, so a tag in both lists
        // ends absent. Stored {t1,t2}, add [t3], remove [t1,t3] gives {t2}.
        Set<String> allTagIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(params.getAddTagIds())) {
            allTagIds.addAll(params.getAddTagIds());
        }
        // 原有的标签ids与请求出入
        allTagIds.addAll(existTagIds);

        if (CollectionUtils.isNotEmpty(params.getRemoveTagIds())) {
            allTagIds.removeAll(params.getRemoveTagIds());
        }
        log.info("modify contact tag,  existTagIds: {}, addTag: {}, rmTag: {}, allTag: {}", existTagIds, params.getAddTagIds(), params.getRemoveTagIds(), allTagIds);
        //同步标签到CRM
        contactTagSyncService.syncTag2Crm(params.getBizId(), params.getContactId(), allTagIds, params.getWeworkUserId());

    }

    /**
     * Writes a tag delta for one staff member and contact into the local table, then refreshes the
     * cached count. addTagIds is iterated directly so it must be non-null (it may be empty);
     * removeTagIds may be null.
     */
    @Override
    public void saveContactTag(ModifyTagDto params, Long operatorId) {
        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        String weworkUserId = params.getWeworkUserId();
        String contactId = params.getContactId();
        List<String> addTagIds = params.getAddTagIds();
        List<String> removeTagIds = params.getRemoveTagIds();
        // curTags is read once and not updated in the loop, so an ID repeated in addTagIds yields
        // one row per occurrence.
        List<String> curTags = weworkContactTagMapper.queryWeworkTagIds(corpId, weworkUserId, contactId);
        List<WeworkContactTag> addTagList = Lists.newArrayList();
        for (String tagId : addTagIds) {
            if (curTags.contains(tagId)) {
                continue;
            }
            WeworkContactTag weworkContactTag = new WeworkContactTag();
            // Each new row takes a fresh number from idGen; operator and timestamps are set for
            // both create and update.
            weworkContactTag.setNum(idGen.getNum());
            weworkContactTag.setBizId(bizId);
            weworkContactTag.setCorpId(corpId);
            weworkContactTag.setWeworkUserId(weworkUserId);
            weworkContactTag.setContactId(contactId);
            weworkContactTag.setTagId(tagId);
            weworkContactTag.setType(1);
            weworkContactTag.setCreateBy(operatorId);
            weworkContactTag.setCreateTime(new Date());
            weworkContactTag.setUpdateBy(operatorId);
            weworkContactTag.setUpdateTime(new Date());
            addTagList.add(weworkContactTag);
        }
        // Delete runs before insert. A tag in both lists that is already stored is skipped on add
        // and then deleted, ending absent; one not stored is inserted after the delete, ending
        // present.
        if (CollectionUtils.isNotEmpty(removeTagIds)) {
            weworkContactTagMapper.delTags(corpId, weworkUserId, contactId, removeTagIds, operatorId);
        }
        if (CollectionUtils.isNotEmpty(addTagList)) {
            weworkContactTagMapper.batchInsert(addTagList);
        }
        // The count is recomputed from the table after both writes rather than adjusted by the
        // delta sizes.
        updateTagCount(corpId, weworkUserId, contactId);
    }

    @Override
    public void updateTagCount(String corpId, String weworkUserId, String contactId) {
        List<String> tagIds = weworkContactTagMapper.queryWeworkTagIds(corpId, weworkUserId, contactId);
        // CollectionUtils.size returns 0 for a null list, so a contact with no tags gets a count
        // of 0.
        weworkContactRelationMapper.updateTagCount(corpId, weworkUserId, contactId, CollectionUtils.size(tagIds));
        log.info("updateTagCount corpId={},weworkUserId={},contactId={},tagCount={}", corpId, weworkUserId, contactId, CollectionUtils.size(tagIds));
    }

    /**
     * A null snapshot (nothing to record) is skipped, and a staff member whose number can't be
     * resolved is logged and skipped without throwing.
     */
    private void addFollowRecord(ModifyTagDto params, CustomerTagInfo info, Long operatorId) {
        if (info == null) {
            return;
        }

        String weworkUserNum = weworkUserMapper.queryWeworkUserNumById(params.getCorpId(), params.getWeworkUserId());
        if (StringUtils.isBlank(weworkUserNum)) {
            log.error("根据corpId:{}, weworkUserId:{}未获取到weworkUserNum", params.getCorpId(), params.getWeworkUserId());
            return;
        }
        //2.保存信息
        FollowReqDto follow = new FollowReqDto();
        follow.setBizId(params.getBizId());
        follow.setCorpId(params.getCorpId());
        follow.setOperatorId(operatorId);
        // The record is typed as a tag edit and carries the old/new tag lists from
        // buildFollowTagInfo.
        follow.setType(FollowRecordType.EDIT_CONTACT_TAG.getValue());
        follow.setWeworkUserNum(weworkUserNum);
        follow.setContactId(params.getContactId());
        follow.setCustomerTagInfo(info);
        followService.saveFollowRecord(follow);
    }

    /**
     * 构造跟进参数
     */
    private CustomerTagInfo buildFollowTagInfo(ModifyTagDto params) {
        // Old side is the stored tags plus every removed ID, even unstored ones; new side is
        // stored plus added minus removed. Stored {a,b}, add [c], remove [a,d] gives old {a,b,d},
        // new {b,c}.
        String corpId = params.getCorpId();
        String weworkUserId = params.getWeworkUserId();
        String contactId = params.getContactId();
        List<String> addTagIds = params.getAddTagIds();
        List<String> removeTagIds = params.getRemoveTagIds();
        //1.获取微信端标签的数据
        Set<String> oldTagIds = Sets.newHashSet();
        Set<String> newTagIds = Sets.newHashSet();
        Set<String> tagIds = weworkContactTagMapper.selectTagIdsByParams(corpId, weworkUserId, contactId);
        if (CollectionUtils.isNotEmpty(tagIds)) {
            oldTagIds.addAll(tagIds);
            newTagIds.addAll(tagIds);
        }
        // 增加的标签，需要过滤，原来不含有的ID，下次修改不能随意修改
        if (CollectionUtils.isNotEmpty(addTagIds)) {
            for (String tagId : addTagIds) {
                if (!tagIds.contains(tagId)) {
                    oldTagIds.remove(tagId);
                }
            }
            newTagIds.addAll(addTagIds);
        }

        if (CollectionUtils.isNotEmpty(removeTagIds)) {
            oldTagIds.addAll(removeTagIds);
            removeTagIds.forEach(newTagIds::remove);
        }
        log.info("addFollowRecord,weworkUserId:{},contactId:{},tagIds:{},oldTagIds:{},newTagIds:{}",weworkUserId,contactId,tagIds,oldTagIds,newTagIds);
        // Returning null when both sides are empty makes addFollowRecord skip the record.
        if (CollectionUtils.isEmpty(oldTagIds) && CollectionUtils.isEmpty(newTagIds)) {
            log.info("weworkUserId:{},contactId:{}修改前后的标签都为空",weworkUserId,contactId);
            return null;
        }
        Set<String> allTagIds = Sets.newHashSet();
        allTagIds.addAll(oldTagIds);
        allTagIds.addAll(newTagIds);
        //2.根据oldTagIds,newTagIds获取所有的微信标签
        Map<String, String> tagId2NameMap = weworkTagMapper.selectTagIdAndNameByCorpIdAndTagIds(corpId, allTagIds);
        if (MapUtils.isEmpty(tagId2NameMap)) {
            log.warn("根据corpId:{}, allTagIds:{}未获取到记录", corpId, allTagIds);
            return null;
        }
        //3.封装数据
        List<CorpTagDto> oldCorpTagDtos = null;
        List<CorpTagDto> newCorpTagDtos = null;
        if (CollectionUtils.isNotEmpty(oldTagIds)) {
            oldCorpTagDtos = Lists.newArrayList();
            for (String tagId : oldTagIds) {
                CorpTagDto corpTagDto = new CorpTagDto();
                oldCorpTagDtos.add(corpTagDto);
                corpTagDto.setTagId(tagId);
                corpTagDto.setTagName(tagId2NameMap.get(tagId));
            }
        }
        if (CollectionUtils.isNotEmpty(newTagIds)) {
            newCorpTagDtos = Lists.newArrayList();
            for (String tagId : newTagIds) {
                CorpTagDto corpTagDto = new CorpTagDto();
                newCorpTagDtos.add(corpTagDto);
                corpTagDto.setTagId(tagId);
                corpTagDto.setTagName(tagId2NameMap.get(tagId));
            }
        }
        CustomerTagInfo info = new CustomerTagInfo();
        info.setOldTags(oldCorpTagDtos);
        info.setNewTags(newCorpTagDtos);
        return info;
    }

    /**
     * Recomputes the cached tag count on relations for every authorised corp, one staff member at
     * a time, issuing one batch update per staff member that has entries.
     */
    @Override
    public void repairTagCount() {
        log.info("repairTagCount start");
        List<WeworkCorp> weworkCorps = weworkCorpMapper.selectAllAuthed();
        for (WeworkCorp weworkCorp : weworkCorps) {
            String corpId = weworkCorp.getCorpId();
            List<WeworkUser> weworkUsers = weworkUserMapper.queryByCorpId(weworkCorp.getCorpId());
            for (WeworkUser weworkUser : weworkUsers) {
                String weworkUserId = weworkUser.getWeworkUserId();
                // Each key joins corpId, staff ID and contact ID with "##" and is split by
                // position; "c1##u1##x9" mapped to 4 becomes relation (c1, u1, x9) with count 4,
                // so no part may contain "##".
                Map<String, Integer> key2Count = weworkContactTagMapper.queryByTagCount(corpId, weworkUserId);
                List<WeworkContactRelation> list = Lists.newArrayList();
                key2Count.forEach((key, count) -> {
                    String[] arr = key.split("##");
                    WeworkContactRelation relation = new WeworkContactRelation();
                    relation.setCorpId(arr[0]);
                    relation.setWeworkUserId(arr[1]);
                    relation.setContactId(arr[2]);
                    relation.setTagCount(count);
                    list.add(relation);
                });
                if (CollectionUtils.isNotEmpty(list)) {
                    weworkContactRelationMapper.batchUpdateTagCount(list);
                }
            }
            log.info("repair tagCount finish,corpId={}", corpId);
        }
        log.info("repairTagCount end");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modMobileByAllWeworkUserIds (ModifyMobileReq reqDto) {
        log.info("modify contact remark, reqDto:{}", reqDto);

       // 取出客户的所有banding的客服
        List<WeworkContactRelation> relations = weworkContactRelationMapper.queryListByContactId(reqDto.getCorpId(), reqDto.getContactId());
        if (CollectionUtils.isEmpty(relations)) {
            log.info("modMobileByAllWeworkUserIds relations get is empty, contactId: {}, corpId: {}", reqDto.getContactId(), reqDto.getCorpId());
            return;
        }
        // subtract keeps element counts; new [A,B] against existing [B,C] gives add [A] and delete
        // [C]. The diff comes from the request once and is applied to each staff member's own
        // stored list.
        Collection<String> addMobiles = CollectionUtils.subtract(reqDto.getNewMobiles(), reqDto.getExistMobiles());
        Collection<String> delMobiles = CollectionUtils.subtract(reqDto.getExistMobiles(), reqDto.getNewMobiles());
        log.info("modMobileByAllWeworkUserIds addMobiles: {}, delMobiles: {}", addMobiles, delMobiles);

        for (WeworkContactRelation relation : relations) {
            // 获取各自的weworkUserID获取的手机号n，做增量更新
            Set<String> existMobiles = weworkContactMobileMapper.selectContactMobilesByParams(reqDto.getCorpId(), relation.getWeworkUserId(), reqDto.getContactId());
            log.info("modMobileByAllWeworkUserIds get existMobile: {}, weworkUserId: {}, contactId: {}", existMobiles, relation.getWeworkUserId(), reqDto.getContactId());
            List<String> newMobiles = Lists.newArrayList();
            if (existMobiles != null) {
                // Empty-string entries are dropped before merging so they don't take a slot.
                existMobiles.remove("");
                newMobiles.addAll(existMobiles);
            }
            // Added mobiles are appended without a check, so one already on this staff member's
            // list appears twice; List.remove then drops only one occurrence per deleted mobile.
            if (CollectionUtils.isNotEmpty(addMobiles)) {
               newMobiles.addAll(addMobiles);
            }
            if (CollectionUtils.isNotEmpty(delMobiles)) {
                for (String mo : delMobiles) {
                    newMobiles.remove(mo);
                }
            }
            // The list is capped at five, keeping stored mobiles first, so additions past the cap
            // are dropped. Four stored plus [A,B] keeps A and drops B.
            if (newMobiles.size() > 5) {
                newMobiles = newMobiles.subList(0, 5);
            }
            log.info("modMobileByAllWeworkUserIds existMobile: {}, newMobiles: {}", existMobiles, newMobiles);
            ExternalContactRemark remark = new ExternalContactRemark();
            remark.setUserId(relation.getWeworkUserId());
            remark.setExternalUserId(reqDto.getContactId());
            remark.setRemarkMobiles(newMobiles);
            log.info("modMobileByAllWeworkUserIds externalContactClient req: {}, corpId: {}", remark, reqDto.getCorpId());
            // A failure for one staff member is logged and the loop moves on to the next relation.
            try {
                externalContactClient.remark(reqDto.getCorpId(), remark);
            } catch (Exception e) {
                log.error("修改客户备注信息失败, {}, params:{}", e.getMessage(), remark);
            }
        }
    }
}
